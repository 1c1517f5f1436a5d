/*
 * Runs on the event thread, unticks every channel box and empties the custom channel field. The
 * all-channels box is unticked only if it exists, because light-frame dialogs leave it null.
 */
package unnamed;

class ClearChannelRunnable implements Runnable {
	final ClearChannelListener owner;
	
	ClearChannelRunnable(ClearChannelListener theOwner){
		owner = theOwner;
	}

	@Override
	public void run() {
		int i = 0;
		int count = owner.owner.channelBoxes.length;
		for(i=0; i<count; i++){
			owner.owner.channelBoxes[i].setSelected(false);
		}
		owner.owner.customChannelField.setText("");
		if(owner.owner.allChannelsBox != null){
			owner.owner.allChannelsBox.setSelected(false);
		}
	}
	
}
