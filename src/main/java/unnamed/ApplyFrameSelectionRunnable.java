/*
 * Calls IntegrationController.setControlsEnabled on the event thread, then clears dialogOpen so
 * the worker polling that flag can return.
 */
package unnamed;

class ApplyFrameSelectionRunnable implements Runnable {
	final OpenImageTask owner;
	
	ApplyFrameSelectionRunnable(OpenImageTask theOwner){
		owner = theOwner;
	}

	@Override
	public void run() {
		IntegrationController.setControlsEnabled(owner.batchMode, false, false, true, false);
		owner.dialogOpen = false;
	}
}
