package unnamed;

/**
 * 
 * Opens the star color calibration task frame in the AWT thread
 * 
 */
class StarColorFrameOpener implements Runnable {

	/**
	 * Panel that the task frame is opened for.
	 */
	final ImageTaskPanel worker;

	StarColorFrameOpener(ImageTaskPanel worker) {

		this.worker = worker;

	}

	@Override
	public void run() {
		// The string must match the showTaskFrame case, or no frame is made.
		worker.showTaskFrame("Star Color Calibration Task");

	}

}
