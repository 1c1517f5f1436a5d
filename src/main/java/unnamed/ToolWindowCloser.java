package unnamed;

/**
 * Closes the open correction or background calibration window on the event thread when the
 * worker that waits for it is cancelled.
 */
class ToolWindowCloser implements Runnable {
	final CorrectionPanel correctionPanel;
	final BackgroundCalibrationPanel calibrationPanel;

	/**
	 * Either panel may be null; only the non-null ones are closed.
	 */
	ToolWindowCloser(CorrectionPanel correctionPanel, BackgroundCalibrationPanel calibrationPanel) {
		this.correctionPanel = correctionPanel;
		this.calibrationPanel = calibrationPanel;
	}

	/**
	 * Meant to be posted to the event thread, since closing touches Swing windows.
	 */
	@Override
	public void run() {
		if (correctionPanel != null) correctionPanel.close();
		if (calibrationPanel != null) calibrationPanel.close();
	}
}
