package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel that reads the normalization settings from the main window, then runs a NormalizeTask on
 * the pipeline executor and shows its progress in a ConsolePanel.
 */
public class NormalizationState extends JPanel implements ActionListener, PropertyChangeListener{
	String filterName;
	double[][] lightOffsets;
	double[][] lightMatrix;
	boolean lightsAvailable;
	int threadCount = 8;
	public static boolean pendingSaveFlag;
	public static boolean resetFlag;
	boolean useCalibration;
	boolean useBackgroundNorm;
	boolean useDarkFrame;
	protected boolean useDrizzle;
	public NormalizeTask normalizeTask;

	ConsolePanel progressDialog;
	double threshold;
	boolean useMedian;
	double sigmaLow;
	double sigmaHigh;
	double blackPoint;
	double whitePoint;
	double offsetValue;
	double scaleFactor;
	double gammaValue;
	String stretchName;
	String outputName;
	String colorSpace;
	String outputPath;
	boolean useBilinear;
	boolean keepOriginals;
	boolean pipelineOk;
	boolean hasRegisteredLights;
	boolean hasDarkFrames;
	boolean isSingleFrame;
	String modeName;
	String integrationMode;
	public static boolean verboseMode;
	public static boolean debugMode;
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("progress" == event.getPropertyName()) {
			int progress = (Integer)event.getNewValue();
			progressDialog.setProgress(progress);
			String message =
				String.format("Completed %d%% \n", progress);
				progressDialog.setStatusText(message);
	
			// Cancel is checked first, so a cancelled task is interrupted rather than treated as
			// finished. The dialog is disposed only on the done branch.
			if (progressDialog.isCancelled() || normalizeTask.isDone()) {
				if (progressDialog.isCancelled()) {
					// Passing true interrupts the worker thread if it is already running.
					normalizeTask.cancel(true);
				}else if(normalizeTask.isDone()){
					progressDialog.dispose();
				}
			} 
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		if("fixNormalization".equals(evt.getActionCommand())) {
			// The whole action is skipped when no frame table is loaded.
			if(ProcessingPipeline.frameRows != null) {
				CalibrationStage.calibrationReady = true;
				CalibrationStage.stopRequested = false;
				AnalysisStage.cancelRequested = true;
				AnalysisStage.analysisCanceled = false;
				MosaicStage.mosaicMode = true;
				MosaicStage.showError = false;
				pendingSaveFlag = false;
				resetFlag = false;
				ProcessingPipeline.startProcessing(new String ("5) NORMALIZE"));
				ProcessingPipeline.cancelWorkers();
				pipelineOk = ProcessingPipeline.setControlsEnabled(false, false,  false,  true,  true);
				ProcessingPipeline.currentTask = null;
				BackgroundStage.backgroundAllowed = true;
				// The spinners hold values scaled by 1000. For example, a spinner value of 250
				// becomes 0.25.
				blackPoint = ProcessingPipeline.blackPointSpinners.blackPointSpinner.getValue() / 1000.0;
				whitePoint = ProcessingPipeline.blackPointSpinners.whitePointSpinner.getValue() / 1000.0;
				gammaValue = ProcessingPipeline.blackPointSpinners.gammaSpinner.getValue() / 1000.0;
				if(AstroPixelProcessor.calibrationCheckBox.isSelected()) {
					useCalibration = true;
				}else {
					useCalibration = false;
				}
				filterName = (String)AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
				stretchName = (String)AstroPixelProcessor.stretchComboBox.getItemAt(AstroPixelProcessor.stretchComboBox.getSelectedIndex());
				useMedian = false;
				if(AstroPixelProcessor.medianCheckBox.isSelected()) {
					useMedian = true;
				}
				sigmaLow = (double)AstroPixelProcessor.sigmaLowComboBox.getItemAt(AstroPixelProcessor.sigmaLowComboBox.getSelectedIndex());
				useBilinear = false;
				
				if(AstroPixelProcessor.bilinearCheckBox.isSelected()) {
					useBilinear = true;
				}
				sigmaHigh = (double)AstroPixelProcessor.sigmaHighComboBox.getItemAt(AstroPixelProcessor.sigmaHighComboBox.getSelectedIndex());
				useBackgroundNorm = false;
				if(AstroPixelProcessor.backgroundNormCheckBox.isSelected()) {
					useBackgroundNorm = true;
				}
				threshold = (double)AstroPixelProcessor.thresholdComboBox.getItemAt(AstroPixelProcessor.thresholdComboBox.getSelectedIndex());
				keepOriginals = false;
				if(AstroPixelProcessor.keepOriginalsCheckBox.isSelected()) {
					keepOriginals = true;
				}else {
					keepOriginals = false;
				}
				if(AstroPixelProcessor.darkFrameCheckBox.isSelected()) {
					useDarkFrame = true;
				}else {
					useDarkFrame = false;
				}
				modeName = (String)AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
				colorSpace = (String)AstroPixelProcessor.colorSpaceComboBox.getItemAt(AstroPixelProcessor.colorSpaceComboBox.getSelectedIndex());
				hasRegisteredLights = false;
				hasDarkFrames = false;
				if(AstroPixelProcessor.drizzleCheckBox.isSelected()) {
					useDrizzle = true;
				}else {
					useDrizzle = false;
				}
				integrationMode = (String)AstroPixelProcessor.integrationComboBox.getItemAt(AstroPixelProcessor.integrationComboBox.getSelectedIndex());
				if(AstroPixelProcessor.verboseCheckBox.isSelected()) {
					verboseMode = true;
				}else {
					verboseMode = false;
				}
				// Index 0 holds the matrices and index 1 holds the offsets.
				double[][][] lightData = CalibrationSetup.buildMatrices();
				lightMatrix = lightData[0];
				lightOffsets = lightData[1];
				// Only the mode at modeNames[1] resets offset, scale and output. Other modes keep
				// whatever these fields held from earlier runs.
				if(modeName.equals(AstroPixelProcessor.modeNames[1])) {
					offsetValue = 0.0;
					scaleFactor = 1.0;
					outputName = (String)AstroPixelProcessor.scaleComboBox.getItemAt(AstroPixelProcessor.scaleComboBox.getSelectedIndex());
					outputPath = AstroPixelProcessor.outputNames[0];
					isSingleFrame = false;
				}
				 CompositionStage.cachedComposition = null;
				 boolean allNormalized = true;
				 lightsAvailable = false;
				 //Check if anything to do
					if(ProcessingPipeline.frameRows != null) {
						for(int i = 0; i < ProcessingPipeline.frameRows.length; i ++) {
							//Light
							if(((String)ProcessingPipeline.frameRows[i][1]).contains(AstroPixelProcessor.lightTags[0])) {
								if((boolean)ProcessingPipeline.frameRows[i][0]) {
									lightsAvailable = true;
									// A selected light counts as not ready when its label lacks "
									// REG" or column 11 says "not selected". One such row is
									// enough to run the earlier step.
									if(!(((String)ProcessingPipeline.frameRows[i][1]).contains(" REG")) || ((String)ProcessingPipeline.frameRows[i][11]).contains("not selected")) {
										allNormalized = false;
									}
								}
							}
						}
					}
					// This only warns. The task below is still created and submitted.
					if(!lightsAvailable) {
						JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
					}
					// run the previous step first for lights that are not ready yet
					if(lightsAvailable && !allNormalized) {
						// Swing's doClick fires no action on a disabled button, so the button is
						// enabled just for the click. The click's listeners run on this thread
						// before the button is disabled again.
						AstroPixelProcessor.normalizeButton.setEnabled(true);
						AstroPixelProcessor.normalizeButton.doClick();
						AstroPixelProcessor.normalizeButton.setEnabled(false);
					}
				progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, AstroPixelProcessor.progressOwner);
			
				normalizeTask = new NormalizeTask(this);
				// The listener is registered before submit, so no progress event can be missed.
				normalizeTask.addPropertyChangeListener(this);		
				ProcessingPipeline.taskExecutor.submit(normalizeTask);
			}
		}
	}
}
