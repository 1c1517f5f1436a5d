package unnamed;

/**
 * 
 * Dispose the frame in the AWT thread
 * 
 */
class FrameDisposer implements Runnable {

	/**
	 * Holds the panel whose frame is closed when this runs.
	 */
	final ImageTaskPanel worker;

	FrameDisposer(ImageTaskPanel worker) {

		this.worker = worker;

	}

	@Override
	public void run() {

		// dispose of the frame
		worker.frame.dispose();
		worker.frame = null;

	}

}
