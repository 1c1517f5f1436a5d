package unnamed;

/**
 * 
 * Opens the vignetting correction task frame in the AWT thread
 * 
 */
class VignettingFrameOpener implements Runnable {

	/**
	 * Panel that the task frame is opened for.
	 */
	final ImageTaskPanel worker;

	VignettingFrameOpener(ImageTaskPanel worker) {

		this.worker = worker;

	}

	@Override
	public void run() {
		// The string must match the showTaskFrame case, or no frame is made.
		worker.showTaskFrame("Remove Vignetting Task");

	}

}
