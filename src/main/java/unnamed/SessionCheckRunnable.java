/*
 * When the session box at the stored index is ticked, unticks every other session box, empties the
 * custom field and unticks the single-session box. Unticking that box changes nothing else.
 */
package unnamed;

class SessionCheckRunnable implements Runnable {
	final SessionCheckListener owner;
	
	SessionCheckRunnable(SessionCheckListener theOwner){
		owner = theOwner;
	}

	@Override
	public void run() {
		int j = 0;
		int count = owner.owner.sessionBoxes.length;
		if(owner.owner.sessionBoxes[owner.index].isSelected()){
			for(j=0; j<count; j++){
				if(j != owner.index){
					owner.owner.sessionBoxes[j].setSelected(false);
				}
			}
			owner.owner.customSessionField.setText("");
			owner.owner.singleSessionBox.setSelected(false);
		}
	}
	
}
