/*
 * Swing panel that handles two commands: choosing where calibrated light frames go and starting
 * their save. The save command first checks IntegrationController.frameRows for at least one
 * enabled light row. It then cancels running workers and copies the current UI settings into this
 * panel's fields. Next it may prompt again for a directory and clicks the create-masters button
 * when an enabled light is not yet marked calibrated. Finally it opens a ConsolePanel progress
 * dialog and submits a SaveCalibratedLightsTask built from this panel. propertyChange feeds that
 * task's progress into the dialog and either cancels the task or closes the dialog. The save
 * directory and its cancelled flag are static, so every instance shares them.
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
 *
 * This Panel handles saving of calibrated light frames.
 */
public class CalibrateLightsPanel extends JPanel implements ActionListener, PropertyChangeListener {
    
    /**
     * Created anew for every save command; propertyChange relies on it being set before the task
     * reports progress.
     */
    ConsolePanel progressDialog;
    private SaveCalibratedLightsTask saveTask;
    /**
     * Holds the value returned by IntegrationController.setControlsEnabled when the save starts.
     */
    boolean framesPrepared;
    boolean hasLightFrames;
    boolean removeLightPollution;
    boolean alignChannels, splitChannels;
    
    /**
     * Element 1 of the loaded distortion parameters, or null when the combo box shows no
     * distortion model.
     */
    double[] distortionModel;
    private boolean hasDistortionModel;
    boolean applyDistortion;
    String outputSuffix;
    
    /**
     * The sigma values below come from combo box items and are read together with their check
     * boxes at the moment of saving.
     */
    boolean useAdaptivePedestal, correctColdColumns;
    double coldColumnSigma;
    boolean correctHotColumns;
    double hotColumnSigma;
    boolean correctHotPixels;
    double hotPixelSigma;
    
    /**
     * White balance factors, the slider values divided by 1000.
     */
    double redValue, greenValue, blueValue;
    boolean useDebayer = true;
    String debayerAlgorithm, bayerPattern ;
    boolean forceCfa;

    /**
     * Reset to null at every save command.
     */
    Object[] frameTable;

    String outputFormat, calibrationTarget;
    boolean alignFrames;
    
    /**
     * Static and shared by all instances; false by default, so a save only prompts for a directory
     * after a prompt was cancelled.
     */
    public static boolean saveDirectoryCancelled;
    public static File saveDirectory;
    
    /**
     * Built from the same frameTypes[0] entry that marks light rows in the frame table.
     */
    public static final String calibratedPrefix = "calibrated-" + AstroPixelProcessor.frameTypes[0];
    

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        
        // Only progress events are handled; other property changes from the task are ignored.
        if ("progress" == evt.getPropertyName()) {
            
            // SwingWorker progress is an Integer from 0 to 100, shown both in the bar and as a
            // percent line.
            int progress = (Integer) evt.getNewValue();

            progressDialog.setProgress(progress);

            String message = String.format("Completed %d%% \n", progress);
            progressDialog.setStatusText(message);
            message = null;
            
            // check if SwingWorker has been cancelled from progress dialog, or is done
            if (progressDialog.isCancelled() || saveTask.isDone()) {

                // If the user cancelled the dialog, the task is interrupted. Only when not
                // cancelled and the task is done is the dialog disposed.
                if (progressDialog.isCancelled()) {
                   
                    // stop saving SwingWorker
                    saveTask.cancel(true);
                }
                else if (saveTask.isDone()) {
                    
                    progressDialog.dispose();
                }
                
            }
        }
    }
    
    
    /**
     * Invoked when the save directory button or the save lights button is pressed.
     */
    @Override
    public void actionPerformed(ActionEvent event) { 
        
        // The chooser returns an array: element 0 is the chosen File and element 1 a Boolean that
        // is true when the user cancelled.
        if ("setSaveCalibratedLightsDirectory".equals(event.getActionCommand())) {
            
            Object[] result = GeneralFrameSaver.showSaveDirectoryChooser("calibratedFramesSaverSource");
            
            saveDirectory = (File)result[0];
            saveDirectoryCancelled = (Boolean)result[1];
            
            // saveDirectory is overwritten even on cancel, but the button tooltip is only
            // refreshed for a real, non-null choice.
            if (!saveDirectoryCancelled) {
                
                // sanity check
                if (saveDirectory != null) {
                    
                    AstroPixelProcessor.saveCalibratedDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>" 
                                + saveDirectory 
                                + "</b><br><br>Click this button to choose where to save the calibrated frames.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>"
                            );
                }
            }
        }
        else if ("saveCalibratedFrames".equals(event.getActionCommand())) {
            
            // check if frames are available
            if (IntegrationController.frameRows == null) {
                
                // The message is built as a read-only text area so it uses the console font and
                // colours inside a plain dialog.
                JTextArea outputStream = new JTextArea();
                outputStream.setEditable(false);
                outputStream.setFont(AstroPixelProcessor.consoleFont);
                outputStream.setBackground(Color.DARK_GRAY);
                outputStream.setForeground(new Color(0xccffff));

                outputStream.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                outputStream.append("No frames available, so nothing to do...");
                outputStream.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, outputStream, "No frames available", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                outputStream = null;
                return;
            }
            
            // check if there are light frames present at all
            hasLightFrames = false;

            // A row counts as a light when column 1 contains frameTypes[0] and column 0, the
            // enabled flag, is true. One such row is enough.
            for (int i = 0; i < IntegrationController.frameRows.length; i++) {

                if ( ((String)IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (boolean)IntegrationController.frameRows[i][0] ) {
                    hasLightFrames = true;
                }
                
            }

            if (!hasLightFrames) {

                JTextArea outputStream = new JTextArea();
                outputStream.setEditable(false);
                outputStream.setFont(AstroPixelProcessor.consoleFont);
                outputStream.setBackground(Color.DARK_GRAY);
                outputStream.setForeground(new Color(0xccffff));

                outputStream.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                outputStream.append("No light frames available, so nothing to do");
                outputStream.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, outputStream, "No light frames available", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                outputStream = null;
                return;
            }
            
            // cancel all workers
            IntegrationController.cancelWorkers();
            
            // getting user parameters etc.
            framesPrepared = IntegrationController.setControlsEnabled(false, false, false, true, true);

            // De-bayer
            redValue = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
            // The sliders hold values scaled by 1000. Example: 1500 becomes 1.5.
            greenValue = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
            // All UI values are copied here, before the task starts, so later UI changes do not
            // affect a running save.
            blueValue = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
            useDebayer = AstroPixelProcessor.debayerCheckBox.isSelected() ? true : false;
            debayerAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

            // cold columns
            correctColdColumns = false;
            // The sigma for cold columns is read even when correction is off.
            if (AstroPixelProcessor.coldColumnCheckBox.isSelected()) {correctColdColumns = true;}

            // column and hot pixel correction
            coldColumnSigma = (double)AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
            correctHotColumns = AstroPixelProcessor.hotColumnCheckBox.isSelected() ? true : false;
            hotColumnSigma = (double)AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
            correctHotPixels = AstroPixelProcessor.hotPixelCheckBox.isSelected() ? true : false;
            hotPixelSigma = (double)AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
            
            // adaptive pedestal
            useAdaptivePedestal = false;
            if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {useAdaptivePedestal = true;} else {useAdaptivePedestal = false;}

            // force Bayer CFA
            if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {forceCfa = true;} else {forceCfa = false;}

            // general parameters
            frameTable = null;
            // Output always uses the first format name, whatever format the UI offers.
            outputFormat = AstroPixelProcessor.formatNames[0];
            calibrationTarget = null;
            removeLightPollution = AstroPixelProcessor.removeLightPollutionCheckBox.isSelected() ? true : false;
            alignChannels = AstroPixelProcessor.alignChannelsCheckBox.isSelected() ? true : false;
            splitChannels = AstroPixelProcessor.splitChannelsCheckBox.isSelected() ? true : false;
            alignFrames = AstroPixelProcessor.saveCalibratedCheckBox.isSelected() ? true : false;
            
            // distortion model, if selected
            String selectedDistortionModelName = AstroPixelProcessor.undistortionProfileComboBox.getItemAt(AstroPixelProcessor.undistortionProfileComboBox.getSelectedIndex());

            distortionModel = null;
            hasDistortionModel = false;

            // The text no distortion model is the combo box entry that means no correction; any
            // other name is loaded from its profile.
            if (selectedDistortionModelName.equals("no distortion model")) {

                distortionModel = null;
                hasDistortionModel = false;
            }
            else {

                Object[] dp = DistortionProfileLoader.loadDistortionParams(selectedDistortionModelName);

                distortionModel = (double[])dp[1];
                dp = null;
                hasDistortionModel = true;
            }

            // Distortion is applied exactly when a model was loaded.
            applyDistortion = (hasDistortionModel == true) ? true : false;
            
            // The output suffix is the interpolation kernel name at index 5 followed by -NUOS.
            outputSuffix = AstroPixelProcessor.interpolationKernels[5] + "-NUOS";
            
            // A second directory prompt appears only when the previous directory prompt was cancelled.
            // It uses the same rules as the button handler above.
            if (saveDirectoryCancelled) {
                
                Object[] result = GeneralFrameSaver.showSaveDirectoryChooser("calibratedFramesSaverSource");
            
                saveDirectory = (File)result[0];
                saveDirectoryCancelled = (Boolean)result[1];

                if (!saveDirectoryCancelled) {

                    // sanity check
                    if (saveDirectory != null) {

                        AstroPixelProcessor.saveCalibratedDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>" 
                                + saveDirectory 
                                + "</b><br><br>Click this button to choose where to save the calibrated frames.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>"
                            );
                    }
                }
            }
            
            // calibrate lights and save
                // check if frames are calibrated
                    boolean allCalibrated = true;
                    // Any enabled light row whose type string lacks the marker " CA" makes
                    // allCalibrated false.
                    for (int i = 0; i < IntegrationController.frameRows.length; i++) {

                        if ( ((String)IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (boolean)IntegrationController.frameRows[i][0] ) {
                            if (!((String)IntegrationController.frameRows[i][1]).contains(" CA")) {
                                allCalibrated = false;
                            }
                        }
                    }

                    if (allCalibrated == false) {
                        AstroPixelProcessor.createMastersButton.setEnabled(true);
                        // The button is enabled only for the click, because doClick on a disabled
                        // button fires no action. Its listeners run on this thread before the
                        // progress dialog opens.
                        AstroPixelProcessor.createMastersButton.doClick();
                        AstroPixelProcessor.createMastersButton.setEnabled(false);
                    }

            // start a Progress Dialog
            if (removeLightPollution) {
                
                // Both branches build the same progress dialog; removeLightPollution does not
                // change it.
                progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, "2) CALIBRATE: Saving calibrated lights...",
                    "2) CALIBRATE: Saving calibrated lights...", true, AstroPixelProcessor.defaultTimeoutMs);
            }
            else {
                
                progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, "2) CALIBRATE: Saving calibrated lights...",
                    "2) CALIBRATE: Saving calibrated lights...", true, AstroPixelProcessor.defaultTimeoutMs);
            }

            // The task receives this panel. The listener is attached before the task is submitted
            // to the executor, so no progress event is lost.
            saveTask = new SaveCalibratedLightsTask(this);

            // add property change listener to the worker
            saveTask.addPropertyChangeListener(this);

            // start the SwingWorker
            IntegrationController.taskExecutor.submit(saveTask);
            
            

        }
        
    }
        
}
