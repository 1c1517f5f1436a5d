/*
 * Launches the normalization step from a Swing action. On the "fixNormalization" command it resets
 * shared pipeline flags held in other classes and copies the current settings from the main
 * window's controls into this panel's fields. It then checks the frame table for selected lights
 * and runs the registration button first if any are not ready. Finally it submits a NormalizeTask,
 * built with this panel, to the shared executor. The task's progress events come back through
 * propertyChange, which updates the console dialog and either cancels the task or closes the
 * dialog.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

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
	boolean adaptivePedestal;
	protected boolean backgroundNeutralization;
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
		// Only "progress" events are handled; the value is a percentage, so 40 shows "Completed
		// 40%".
		if ("progress" == event.getPropertyName()) {
			int progress = (Integer)event.getNewValue();
			progressDialog.setProgress(progress);
			String message =
				String.format("Completed %d%% \n", progress);
				progressDialog.setStatusText(message);
	
			// This check runs on each progress event. A cancelled dialog interrupts the task
			// through cancel(true); otherwise the dialog is disposed only when a progress event
			// arrives after the task has finished.
			if (progressDialog.isCancelled() || normalizeTask.isDone()) {
				if (progressDialog.isCancelled()) {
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
			// Without a frame table the command does nothing: no flags are reset and no task
			// starts.
			if(IntegrationController.frameRows != null) {
				CalibrationPanel.readyToRun = true;
				CalibrationPanel.cancelRequested = false;
				ProcessingFlags.starAnalysisFinished = true;
				ProcessingFlags.analysisFailed = false;
				RegistrationPanel.mosaicMode = true;
				RegistrationPanel.failureReported = false;
				pendingSaveFlag = false;
				resetFlag = false;
				IntegrationController.startProcessing(new String ("5) NORMALIZE"));
				IntegrationController.cancelWorkers();
				pipelineOk = IntegrationController.setControlsEnabled(false, false,  false,  true,  true);
				// Earlier normalization results are dropped before the new run starts.
				IntegrationController.normalizationResults = null;
				ImageNormalizer.backgroundAllowed = true;
				// Slider positions are divided by 1000, so a slider at 1500 gives 1.5.
				blackPoint = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
				whitePoint = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
				gammaValue = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
				if(AstroPixelProcessor.debayerCheckBox.isSelected()) {
					useCalibration = true;
				}else {
					useCalibration = false;
				}
				filterName = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
				stretchName = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
				useMedian = false;
				if(AstroPixelProcessor.coldColumnCheckBox.isSelected()) {
					useMedian = true;
				}
				// The selected item is unboxed to double, so these combo boxes must hold Double
				// items or the cast throws ClassCastException.
				sigmaLow = (double)AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
				useBilinear = false;
				
				if(AstroPixelProcessor.hotColumnCheckBox.isSelected()) {
					useBilinear = true;
				}
				sigmaHigh = (double)AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
				useBackgroundNorm = false;
				if(AstroPixelProcessor.hotPixelCheckBox.isSelected()) {
					useBackgroundNorm = true;
				}
				threshold = (double)AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
				keepOriginals = false;
				if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
					keepOriginals = true;
				}else {
					keepOriginals = false;
				}
				if(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
					adaptivePedestal = true;
				}else {
					adaptivePedestal = false;
				}
				modeName = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
				colorSpace = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
				hasRegisteredLights = false;
				hasDarkFrames = false;
				if(AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()) {
					backgroundNeutralization = true;
				}else {
					backgroundNeutralization = false;
				}
				integrationMode = AstroPixelProcessor.scaleEstimatorComboBox.getItemAt(AstroPixelProcessor.scaleEstimatorComboBox.getSelectedIndex());
				if(AstroPixelProcessor.normalizeCheckBox.isSelected()) {
					verboseMode = true;
				}else {
					verboseMode = false;
				}
				// The first array returned becomes lightMatrix and the second becomes
				// lightOffsets.
				double[][][] lightData = CalibrationSetup.buildProjection();
				lightMatrix = lightData[0];
				lightOffsets = lightData[1];
				// Only the mode at normalizationModes[1] resets offset, scale and output. Other modes keep
				// whatever these fields held from earlier runs.
				if(modeName.equals(AstroPixelProcessor.normalizationModes[1])) {
					offsetValue = 0.0;
					scaleFactor = 1.0;
					outputName = AstroPixelProcessor.registrationKernelComboBox.getItemAt(AstroPixelProcessor.registrationKernelComboBox.getSelectedIndex());
					outputPath = AstroPixelProcessor.projectionMethods[0];
					isSingleFrame = false;
				}
				 AlignAndResampleTask.cachedComposition = null;
				 boolean allNormalized = true;
				 lightsAvailable = false;
				 //Check if anything to do
					if(IntegrationController.frameRows != null) {
						// Column 0 is the row's selection flag, column 1 its type text and column
						// 11 a status text. A selected light counts as not ready if its type lacks
						// " REG" or its status contains "not selected". For example, a selected
						// light whose type has no " REG" sets allNormalized to false.
						for(int i = 0; i < IntegrationController.frameRows.length; i ++) {
							//Light
							if(((String)IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
								if((boolean)IntegrationController.frameRows[i][0]) {
									lightsAvailable = true;
									if(!(((String)IntegrationController.frameRows[i][1]).contains(" REG")) || ((String)IntegrationController.frameRows[i][11]).contains("not selected")) {
										allNormalized = false;
									}
								}
							}
						}
					}
					// The message does not end the action; the dialog and task below are still
					// created.
					if(!lightsAvailable) {
						JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
					}
					// run the previous step first for lights that are not ready yet
					if(lightsAvailable && !allNormalized) {
						// The button is enabled only for the doClick and disabled again
						// afterwards. doClick runs the button's listeners on this thread before
						// returning, so registration is triggered before normalization is queued.
						AstroPixelProcessor.registerButton.setEnabled(true);
						AstroPixelProcessor.registerButton.doClick();
						AstroPixelProcessor.registerButton.setEnabled(false);
					}
				// A new modal dialog is made for each run. It is assigned before the task starts
				// because propertyChange reads this field.
				progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, AstroPixelProcessor.defaultTimeoutMs);
			
				normalizeTask = new NormalizeTask(this);
				// The listener is attached before the task is submitted, so the task can report
				// progress from its first event.
				normalizeTask.addPropertyChangeListener(this);		
				IntegrationController.taskExecutor.submit(normalizeTask);
			}
		}
	}
}
