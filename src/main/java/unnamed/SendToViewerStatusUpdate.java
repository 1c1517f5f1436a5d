/*
 * Appends a line announcing the hand-off to the image viewer to the calibration panel's shared
 * status area; posted with invokeLater before the calibrated frame is displayed.
 */
package unnamed;

class SendToViewerStatusUpdate implements Runnable {
	final CalibrateBackgroundAndShowResultTask task;

	SendToViewerStatusUpdate(CalibrateBackgroundAndShowResultTask task) {
		super();
		this.task = task;
	}

	public void run()
	{
		BackgroundCalibrationPanel.statusMessage = "sending calibrated image to image viewer..." + System.lineSeparator();
		BackgroundCalibrationPanel.statusArea.append(BackgroundCalibrationPanel.statusMessage);
	}

}
