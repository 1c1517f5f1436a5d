/*
 * Appends a line announcing the area-box data step to the calibration panel's shared status area;
 * posted with invokeLater by the calibration task before its estimator starts.
 */
package unnamed;

class LocalDataStatusUpdate implements Runnable {
	final CalibrateBackgroundAndShowResultTask task;

	LocalDataStatusUpdate(CalibrateBackgroundAndShowResultTask task) {
		super();
		this.task = task;
	}

	public void run()
	{
		BackgroundCalibrationPanel.statusMessage = "getting local background data from current area select boxes..." + System.lineSeparator();
		BackgroundCalibrationPanel.statusArea.append(BackgroundCalibrationPanel.statusMessage);
	}

}
