/*
 * Runs on the event thread and clears the owning task's other session choices: it unticks every
 * session box, empties the custom session field and unticks the single-session box.
 */
package unnamed;

class AllSessionsRunnable implements Runnable {
	final AllSessionsListener owner;
	
	AllSessionsRunnable(AllSessionsListener theOwner){
		owner = theOwner;
	}

	@Override
	public void run() {
		int j = 0;
		int count = owner.owner.sessionBoxes.length;
		for(j=0; j<count; j++){
			owner.owner.sessionBoxes[j].setSelected(false);
		}
		owner.owner.customSessionField.setText("");
		owner.owner.singleSessionBox.setSelected(false);
	}
	
}
