package unnamed;

/**
 * 
 * Opens the background calibration task frame in the AWT thread
 * 
 */
class BackgroundFrameOpener implements Runnable {

	/**
	 * Panel that the task frame is opened for.
	 */
	final ImageTaskPanel worker;

	BackgroundFrameOpener(ImageTaskPanel worker) {

		this.worker = worker;

	}

	@Override
	public void run() {
		// The string must match the showTaskFrame case, or no frame is made.
		worker.showTaskFrame("Calibrate Background Task");

	}

}
