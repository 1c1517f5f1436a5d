package unnamed;

/**
 * 
 * Opens the light pollution task frame in the AWT thread
 * 
 */
class LightPollutionFrameOpener implements Runnable {

	/**
	 * Panel that the task frame is opened for.
	 */
	final ImageTaskPanel worker;

	LightPollutionFrameOpener(ImageTaskPanel worker) {

		this.worker = worker;

	}

	@Override
	public void run() {

		// The string must match the showTaskFrame case, or no frame is made.
		worker.showTaskFrame("Remove Light Pollution/ Gradients Task");

	}

}
