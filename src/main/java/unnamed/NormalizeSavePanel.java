/*
 * Gathers the normalize-and-save settings from the main window's static controls, checks the frame
 * table for enabled and normalized light frames, and then starts a background NormalizeSaveWorker
 * that is handed this panel. actionPerformed handles two commands. One only chooses the save
 * directory; the other does the full setup and submits the worker to the shared task executor. The
 * worker's "progress" events come back through propertyChange, which shows them in a ConsolePanel
 * and then either cancels the worker or closes the panel. The directory choice is kept in static
 * fields, so every instance shares it and it lasts from one run to the next.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Acts as both the button handler and the worker's progress listener, so one instance receives
 * both kinds of event.
 */
public class NormalizeSavePanel extends JPanel implements ActionListener, PropertyChangeListener
{
	/**
	 * A new monitor is created for each save run, and propertyChange updates it or disposes of it.
	 */
	ConsolePanel progressMonitor;
	String normalizeMethod;
	String scaleMethod;
	boolean neutralizeBackground;
	String pixelFormat;
	boolean registrationApplied;  
	
	boolean lightsAvailable;
	boolean allLightsNormalized;
	
	/**
	 * These start at 1; each save run replaces them with a slider value divided by 1000.
	 */
	double minLevel = 1;
	double midLevel = 1;
	double maxLevel = 1;
    boolean useCompositionMode;
    String stackingMode;
    String rejectionMode;
    boolean useBias;
    boolean useFlat;
    boolean useDark;
    double sigmaLow;
    boolean useOutlierRejection;
    double sigmaHigh;
    boolean useWeights;
    double kappa;
	double[][] lightData;
	double[][] lightWeights;
    boolean skipExisting = false;
    boolean overwrite = false;
    double outputScale;
    double exposure = 1;
    String outputName;
	String compositionMode;
    String interpolationMethod;
    boolean applyRegistration;
    private NormalizeSaveWorker saveTask;
    String projection;
    /**
     * Static, so the custom-directory choice is shared by every panel and survives between runs.
     */
    public static boolean useCustomSaveDir = false;
    public static File saveNormalizedDirectory;

	@Override public void propertyChange(PropertyChangeEvent evt)
		{
		// Only the "progress" property is handled; events with any other property name are
		// ignored.
		if("progress" == evt.getPropertyName() )
			{
			int progress = (Integer) evt.getNewValue();
			progressMonitor.setProgress(progress);
			// For example, a progress of 42 produces "Completed 42% " followed by a newline.
			String message = String.format("Completed %d%% \n", progress);
			progressMonitor.setStatusText(message);
			message = null;

			// Cancellation is checked first. A cancelled monitor cancels the worker with
			// interruption allowed. If there is no cancel, the monitor is disposed of only once
			// the worker reports that it is done.
			if (progressMonitor.isCancelled() || saveTask.isDone())
				{
				if(progressMonitor.isCancelled() ) {saveTask.cancel(true);}
				else
					{if (saveTask.isDone()){progressMonitor.dispose();}
					}
				}
			}
		}
    @Override public void actionPerformed(ActionEvent e)
    {
		if ("setSaveNormalisedLightsDirectory".equals(e.getActionCommand()))

			{
			// The chooser returns a pair: the chosen File at index 0 and the custom-directory flag
			// at index 1.
			Object[] input = GeneralFrameSaver.showSaveDirectoryChooser("saveNormalizedFramesSource");
			saveNormalizedDirectory = (File) input[0];
			useCustomSaveDir = (boolean) input[1];

			// The tooltip is refreshed only for a fixed, non-null directory; with the custom flag
			// set, the previous tooltip stays.
			if (useCustomSaveDir == false && saveNormalizedDirectory != null)
				{
				AstroPixelProcessor.saveNormalizedDirectoryButton.setToolTipText(
						"<html>\r\n"
						+ "<table cellpadding=\"20\">\r\n"
						+ "<tr> \r\n"
						+ "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
						+ "<font color=\"ccffff\">\r\n"
						+ "Current Save Directory:<br><br><b>"
						+ saveNormalizedDirectory + "</b><br><br>"
						+ "Click this button to choose where to save the normalized frames.<br><br>\r\n"
						+ "</font>\r\n"
						+ "</td> \r\n"
						+ "</tr>\r\n"
						+ "</table>\r\n"
						+ "</html>");
				}
			}
		else if ("saveNormalisedLights".equals(e.getActionCommand()))
    	{									
		// A run starts by announcing the step, stopping other workers and disabling the controls;
		// the flag returned by setControlsEnabled is stored in registrationApplied.
		IntegrationController.startProcessing(new String("5) NORMALIZE : save normalized frames"));
		IntegrationController.cancelWorkers();
		registrationApplied = IntegrationController.setControlsEnabled(false, false, false, true, true);
		IntegrationController.recountFrames();
    	
    	// scale values:
    	minLevel = (double) IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000;
    	// Like minLevel, the green and blue slider values are divided by 1000, so a slider at 1500
    	// gives 1.5.
    	midLevel = (double) IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000;
    	maxLevel = (double) IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000;

		if (AstroPixelProcessor.debayerCheckBox.isSelected()) {useCompositionMode = true;}
		else {useCompositionMode = false;}

        // Each setting below comes from the selected item of a main-window control; the numeric
        // ones cast the item to double, so those combo boxes must hold numeric items.
        stackingMode = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
        rejectionMode = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
        // Each flag is first reset to false and set only when its checkbox is selected, so no
        // value from an earlier run is carried over.
        useDark = false;
        if (AstroPixelProcessor.coldColumnCheckBox.isSelected()) {useDark = true;}
        sigmaLow = (double) AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
        useOutlierRejection = false;
        if (AstroPixelProcessor.hotColumnCheckBox.isSelected()) {useOutlierRejection = true;}
        sigmaHigh = (double) AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
        useWeights = false;
        if (AstroPixelProcessor.hotPixelCheckBox.isSelected()) {useWeights = true;}
        kappa = (double) AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
        useFlat = false;
        if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {useFlat = true;}
		else {useFlat = false;}
        if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {useBias = true;}
		else {useBias = false;}

		// This is always the first composition mode, whatever the composition checkbox read above
		// says.
		compositionMode = AstroPixelProcessor.compositionModes[0];
		
		String methodCombo = AstroPixelProcessor.normalizedSaveKernelComboBox.getItemAt(AstroPixelProcessor.normalizedSaveKernelComboBox.getSelectedIndex());
		// The suffix stays empty unless the checkbox is selected, so a kernel K becomes "K-NUOS"
		// only when the box is ticked and K is not one of the two excluded kernels.
		String nuosString = "";
		if (AstroPixelProcessor.nuosCheckBox.isSelected()) {nuosString = "-NUOS";}
		// Kernels interpolationKernels[0] and [1] never get the "-NUOS" suffix, even when the checkbox
		// is selected.
		if (methodCombo.equals(AstroPixelProcessor.interpolationKernels[0]) | methodCombo.equals(AstroPixelProcessor.interpolationKernels[1])) {interpolationMethod = methodCombo;} 

		else {interpolationMethod = methodCombo + nuosString;}

        // The shared cached composition is cleared before the worker is created, so this run
        // starts without it.
        AlignAndResampleTask.cachedComposition = null;
    	// The combo item is cast to float and then widened to double when it is stored.
    	outputScale = (float) AstroPixelProcessor.normalizedScaleComboBox.getItemAt(AstroPixelProcessor.normalizedScaleComboBox.getSelectedIndex());

    	// Per-run output options are reset: no skipping, no overwriting and no output name.
    	skipExisting = false;
		overwrite = false;
    	outputName = null;

    	double[][][] arrays = null;
    	// buildProjection returns two 2D arrays; index 0 becomes the light data and index 1 the
    	// light weights, and the holder reference is then dropped.
    	arrays = CalibrationSetup.buildProjection();

    	lightData = arrays[0];
    	lightWeights = arrays[1];
    	arrays = null;

		projection = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
		
    	if (AstroPixelProcessor.applyRegistrationCheckBox.isSelected()){applyRegistration = true;}
		else{applyRegistration = false;}

    	normalizeMethod = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
    	scaleMethod = AstroPixelProcessor.scaleEstimatorComboBox.getItemAt(AstroPixelProcessor.scaleEstimatorComboBox.getSelectedIndex());
        pixelFormat = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
    	if (AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()){neutralizeBackground = true;}
		else{neutralizeBackground = false;}
		
		// The monitor is built before the directory prompt and the light checks, so it already
		// exists when the worker is submitted below.
		progressMonitor = new ConsolePanel(AstroPixelProcessor.mainFrame,
									"5) NORMALIZE: Saving normalized lights...",
									"5) NORMALIZE: Saving normalized lights...",
									true, AstroPixelProcessor.defaultTimeoutMs);
		
		// with a custom save directory, ask for the directory again before saving
		if (useCustomSaveDir)
			{
			// This repeats the directory command's chooser and tooltip logic inside the save flow,
			// so a custom directory is chosen again for each run.
			Object[] input = GeneralFrameSaver.showSaveDirectoryChooser("saveNormalizedFramesSource");
			saveNormalizedDirectory = (File) input[0];
			useCustomSaveDir = (boolean) input[1];

			if (useCustomSaveDir == false && saveNormalizedDirectory != null)
				{
				AstroPixelProcessor.saveNormalizedDirectoryButton.setToolTipText(
						"<html>\r\n"
						+ "<table cellpadding=\"20\">\r\n"
						+ "<tr> \r\n"
						+ "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
						+ "<font color=\"ccffff\">\r\n"
						+ "Current Save Directory:<br><br><b>"
						+ saveNormalizedDirectory + "</b><br><br>"
						+ "Click this button to choose where to save the normalized frames.<br><br>\r\n"
						+ "</font>\r\n"
						+ "</td> \r\n"
						+ "</tr>\r\n"
						+ "</table>\r\n"
						+ "</html>");
				}
			}
		
		// If there is no frame table, only lightsAvailable is cleared; no warning is shown and
		// allLightsNormalized keeps its previous value.
		if (IntegrationController.frameRows == null) {lightsAvailable = false;}
		else
			{
			// Each row holds the enabled flag in column 0 and the frame type string in column 1;
			// clone copies only the outer array.
			Object[][] frames = IntegrationController.frameRows.clone();

			allLightsNormalized = true;
			lightsAvailable = false;
			for (int i = 0; i < frames.length; i++)
				{
				// A row counts as a light when its type contains frameTypes[0], and as normalized
				// when the type also contains " NORM"; disabled rows are skipped. For example,
				// with no enabled light rows, allLightsNormalized stays true, so only the
				// no-lights warning appears.
				if(((String) frames[i][1]).contains(AstroPixelProcessor.frameTypes[0]))
					{
					if ((boolean) frames[i][0] == true) 
						{
						lightsAvailable = true;
						if(!((String) frames[i][1]).contains(" NORM")){allLightsNormalized = false;}
						}
					}
				}

			// The warning is shown in a read-only, dark-styled text area inside a modal message
			// dialog.
			if (lightsAvailable == false)
				{
				JTextArea areaMessage = new JTextArea();
				areaMessage.setEditable(false);
				areaMessage.setFont(AstroPixelProcessor.areaFont);
				areaMessage.setBackground(Color.DARK_GRAY);
				areaMessage.setForeground(new Color(204,255,255));
				areaMessage.append(System.lineSeparator() + System.lineSeparator());
				areaMessage.append("No light frames are available, so I can't save any normalized frames");
				areaMessage.append(System.lineSeparator() + System.lineSeparator());

				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, areaMessage, "No lights available", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);            
				areaMessage = null;

				frames = null;
				} 

			// The same styled dialog is used when any enabled light lacks the " NORM" marker.
			if (allLightsNormalized == false)
				{
				JTextArea areaMessage = new JTextArea();
				areaMessage.setEditable(false);
				areaMessage.setFont(AstroPixelProcessor.areaFont);
				areaMessage.setBackground(Color.DARK_GRAY);
				areaMessage.setForeground(new Color(204,255,255));
				areaMessage.append(System.lineSeparator() + System.lineSeparator());
				areaMessage.append("Please normalize all light frames before saving the normalized frames");
				areaMessage.append(System.lineSeparator() + System.lineSeparator());

				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, areaMessage, "Normalize all lights", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);            
				areaMessage = null;

				frames = null;
				} 

			frames = null;
			}

		// All chosen settings are logged as one multi-line entry before the worker starts.
		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(	"5) NORMALIZE: saving normalized frames with settings:"
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: apply registration parameters: " + applyRegistration 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: compostion mode: " + compositionMode 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: interpolation method: " + interpolationMethod 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: scale: " + outputScale 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: projection: " + projection
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: normalize method: " + normalizeMethod 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: scale method: " + scaleMethod 
				+ System.lineSeparator() +
				"5) NORMALIZE: saving normalized frames: neutralize background: " + neutralizeBackground
				);

		// The worker receives this panel, whose fields hold the settings gathered above. The
		// listener is added before submission so that progress events reach propertyChange.
		saveTask = new NormalizeSaveWorker(this);				
		saveTask.addPropertyChangeListener(this);
		IntegrationController.taskExecutor.submit(saveTask);

    	}
    }
	
}
