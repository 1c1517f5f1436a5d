/*
 * Appends a line announcing the neutralization step to the calibration panel's shared status area;
 * the calibration task posts it with invokeLater so the text area is touched only on the event
 * thread.
 */
package unnamed;

class CalibrationStatusUpdate implements Runnable {
	final CalibrateBackgroundAndShowResultTask task;

	CalibrationStatusUpdate(CalibrateBackgroundAndShowResultTask task) {
		super();
		this.task = task;
	}

	public void run()
	{
		BackgroundCalibrationPanel.statusMessage = "creating calibrated image using current area select boxes..." + System.lineSeparator();
		BackgroundCalibrationPanel.statusArea.append(BackgroundCalibrationPanel.statusMessage);
	}

}
