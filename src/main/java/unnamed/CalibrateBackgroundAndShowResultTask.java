/*
 * Runs background calibration off the event thread in three stages: location and scale estimates
 * over the panel's area boxes, a background neutralizer on a cloned frame fed with the first row
 * of those estimates, and display of the result while waiting for the preview filter. Each stage
 * is a separate worker that this task polls every millisecond; cancelling this task cancels
 * whichever stage is running. Status lines reach the panel through the three status Runnables
 * posted with invokeLater. The constructor disables the calibrate button and done() re-enables it,
 * so one run must end before the button works again.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CalibrateBackgroundAndShowResultTask extends SwingWorker {

	/**
	 * Input frame; it is cloned before neutralizing and then set to null so this task stops
	 * holding it for the rest of the run.
	 */
	private Object[] data;
	final BackgroundCalibrationPanel owner;

	CalibrateBackgroundAndShowResultTask(BackgroundCalibrationPanel owner, Object[] data) {
		super();
		this.owner = owner;
		this.data = data;
		// Runs on the creating thread before execute(): the viewer refresh is switched off, other
		// integration workers are cancelled and the button is locked until done().
		PreviewFilterWorker.refreshViewer(false);	
		IntegrationController.cancelWorkers();
		owner.calibrateButton.setEnabled(false);
		owner.calibrateButton.setForeground(Color.LIGHT_GRAY);
	}
	
	protected Object[] calibrateInBackground(){
		// Kept in a static panel field so done() can close it; a second task started meanwhile
		// would replace the reference.
		BackgroundCalibrationPanel.progressPanel = new WaitDialog("Please wait, calibrating background...", AstroPixelProcessor.mainFrame);
		// Progress bands used below: 1 at start, 5 after the estimates, 15 after cloning, 15 to 84
		// while neutralizing, 85 to 99 while the preview filter runs, 100 at the end.
		setProgress(Math.min(1, 100));
		double[][] estimates = null;
		int[][] areaBoxCopy = owner.getAreaBoxes();
		
		SwingUtilities.invokeLater(new LocalDataStatusUpdate(this));
		String processingHistory = AstroPixelProcessor.locationEstimators[1];
		String loadedFirst = AstroPixelProcessor.scaleEstimators[1];
		// Only the first location and scale estimator names and the area boxes vary here; every
		// other argument is a fixed value.
		LokationAndScaleEstimateWorker lsa = new LokationAndScaleEstimateWorker( data, null, processingHistory, loadedFirst, false, -1, -1, -1, true, 0, areaBoxCopy, false);
		IntegrationController.locationScaleExecutor.submit(lsa);
		// Interrupting the sleep is ignored; only this task's own cancellation leaves the loop
		// early, and it cancels the estimator with interruption.
		while(!lsa.isDone()){
			try {
				Thread.sleep(1);
			}catch(InterruptedException exc){	
			}
			if (isCancelled()){
				lsa.cancel(true);
				lsa = null;
				return null;
			}		
		}
		// Every failure from get() is turned into a cancel of this task, so the isCancelled check
		// below returns null before estimates, which is still null, is read.
		try {
			estimates = (double[][])lsa.get();
		} catch (InterruptedException interruptedException) {
			cancel(true);
		} catch (ExecutionException exc) {
			WorkerErrorDialog.showWorkerError(exc, new String("LokationAndScaleEstimateWorker"));
			cancel(true);
		} catch(CancellationException exc){
			cancel(true);
		}
		lsa = null;
		if (isCancelled()) return null;
		// Only the first row of the estimates is used, as input to the neutralizer.
		double[] fitRow = estimates[0];
		processingHistory = null;
		loadedFirst = null;
		areaBoxCopy = null;
		if (isCancelled()) return null;
		setProgress(Math.min(5, 100));
		Object[] modeData = FrameCloner.cloneFrame(data, false);
		data = null;
		if (isCancelled()) return null;
		setProgress(Math.min(15, 100));
		SwingUtilities.invokeLater(new CalibrationStatusUpdate(this));
		BackgroundNeutralizer bns = new BackgroundNeutralizer(modeData, fitRow);
		// Slider integer as hundredths, for example 25 gives 0.25.
		bns.magentaGreen = owner.magentaGreenSlider.getValue() / 100.0;
		IntegrationController.backgroundNeutralizerExecutor.submit(bns);
		while(!bns.isDone()){
			try {
				Thread.sleep(1);
			}catch(InterruptedException exc){	
			}
			if (isCancelled()){
				bns.cancel(true);
				bns = null;
				return null;
			}		
			// Maps neutralizer progress 0 to 100 onto 15 to 84, for example 50 gives 15 + 34.5,
			// truncated to 49.
			setProgress(Math.min((int)(15.0+(0.69*bns.getProgress())), 100));
		}
		try {
			modeData = (Object[])bns.get();
		} catch (InterruptedException interruptedException) {
			cancel(true);
		} catch (ExecutionException exc) {
			WorkerErrorDialog.showWorkerError(exc, new String("BackGroundCalibraterWorker"));
			cancel(true);
		} catch(CancellationException exc){
			cancel(true);
		}
		bns = null;
		if (isCancelled()) return null;
		setProgress(Math.min(84, 100));
		// Done before the clone below, so both the frame sent to the viewer and the returned clone
		// carry slot 28 in slot 30.
		modeData[30] = modeData[28]; 
		SwingUtilities.invokeLater(new SendToViewerStatusUpdate(this));
		// The return value is this separate clone, not the array handed to showResults.
		Object[] channelData = FrameCloner.cloneFrame(modeData, false);
		// Cleared before showResults so the wait below is for this display's filter, not for a
		// flag left set by an earlier run.
		PreviewFilterWorker.filterDone = false;
		ImageLoaderTask.showResults(modeData);
		while(!PreviewFilterWorker.filterDone){
			try {
				Thread.sleep(1);
			}catch(InterruptedException exc){
				// Unlike the earlier polling loops, an interrupt here ends the task with null.
				return null;
			}
			// Maps filter progress 0 to 100 onto 85 to 99, for example 50 gives 85 + 7 = 92.
			setProgress(Math.min((int)(85.0+((IntegrationController.previewFilterWorker.getProgress()/100.0)*14.0)),100));
		}			
		setProgress(Math.min(100, 100));
		return channelData;
		
		
	}
	
	@Override
	public void done(){
		// get() rethrows a failure from the background method; on success the OpenGL canvas is
		// redrawn when it is active and available, otherwise the Swing image panel.
		try {
			get();
			if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable){
				IntegrationController.imageCanvas.display();
			}    
			else{
				IntegrationController.imagePanel.repaint();
			}
		} catch (InterruptedException interruptedException) {
		} catch  (ExecutionException exc) {
				WorkerErrorDialog.showWorkerError(exc, new String("CalibrateBackgroundAndShowResultTask"));
		} catch(CancellationException exc){
								
		}
		// Runs after success, failure or cancellation alike, so the dialog is always closed and
		// the button unlocked.
		if (BackgroundCalibrationPanel.progressPanel != null){
			BackgroundCalibrationPanel.progressPanel.close();
			BackgroundCalibrationPanel.progressPanel = null;
		}
		owner.calibrateButton.setEnabled(true);
		owner.calibrateButton.setForeground(Color.BLACK);
		data = null;
		// The status label changes only when the panel has a done message set.
		if (owner.doneMessage!=null) {
			owner.statusLabel.setText(owner.doneMessage);
			owner.statusLabel.setForeground(owner.statusColor);
		}
		System.gc();
	}
	
	@Override
	protected Object doInBackground() {		
		return calibrateInBackground();
		}
}
