/*
 * Runs on the event thread, unticks every session box and empties the custom session field. It
 * does this whether the single-session box ended up ticked or not.
 */
package unnamed;

class OnlyOneSessionRunnable implements Runnable {
	final OnlyOneSessionListener owner;
	
	OnlyOneSessionRunnable(OnlyOneSessionListener theOwner){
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
	}
	
}
