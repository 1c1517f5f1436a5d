/*
 * Runs on the event thread, unticks every session box and the single-session box, and leaves the
 * typed custom session as the only choice.
 */
package unnamed;

class CustomSessionKeyRunnable implements Runnable {
	final CustomSessionKeyListener owner;
	
	CustomSessionKeyRunnable(CustomSessionKeyListener theOwner){
		owner = theOwner;
	}

	@Override
	public void run() {
		int j = 0;
		int count = owner.owner.sessionBoxes.length;
		for(j=0; j<count; j++){
			owner.owner.sessionBoxes[j].setSelected(false);
		}
		owner.owner.singleSessionBox.setSelected(false);
	}
	
}
