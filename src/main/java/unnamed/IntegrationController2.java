/*
 * Gathers every light-frame integration setting from the main window's static controls when the
 * "stackLights" action fires, then starts an IntegrationTask on IntegrationController's shared
 * executor. Before starting, it runs a chain of confirmation dialogs that can change the
 * integration mode, the LNC settings and the object name. The same object listens for the button
 * actions and for the task's "progress" events, which drive the static progress panel. Settings
 * are held in package-private instance fields of the controller that is passed to the task, while
 * run-wide status such as the save directory and pending flags sits in static fields shared with
 * other panels. A "setIntegrationDirectory" action only updates the save directory and its button
 * tooltip.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Acts only on the action commands "setIntegrationDirectory" and "stackLights"; any other command
 * falls through both branches and does nothing.
 */
public class IntegrationController2 extends JPanel implements ActionListener, PropertyChangeListener {
  /**
   * Static, so every instance shares one progress panel. propertyChange uses it without a null
   * check, so it must be assigned before the task reports progress. Its type is the ConsolePanel
   * of this package, not the imported one whose writeLine logs messages in
   * warnMosaicCompositionMode.
   */
  public static unnamed.ConsolePanel progressMonitor;

  String normalizationMethod;
  String scaleEstimator;
  /**
   * Set to false on every stackLights run.
   */
  boolean analysisMode;
  String normalizationMode;
  /**
   * Read by warnMosaicCompositionMode; stackLights sets the static RegistrationPanel.mosaicMode,
   * not this field.
   */
  boolean mosaicMode;

  boolean cometMode;
  /**
   * Holds the boolean returned by IntegrationController.setControlsEnabled at the start of a run;
   * nothing in this class reads it afterwards.
   */
  boolean useLightFrames;
  /**
   * True once at least one frame-table row is ticked in column 0 and its column 1 contains the
   * first frame type.
   */
  boolean lightsAvailable;
  /**
   * Set only when the object-name dialog is not answered with OK; it blocks the automatic
   * normalization step.
   */
  boolean processingCancelled;

  /**
   * White balance gains, each equal to its slider value divided by 1000, so a slider at 1000 gives
   * 1.0 and one at 1250 gives 1.25. They stay 1.0 until the first run.
   */
  double redMultiplier = 1.0, greenMultiplier = 1.0, blueMultiplier = 1.0;
  boolean useBayerCfa;
  /**
   * Starts as the debayer drop-down selection and, in Bayer Drizzle mode, is replaced by a fixed
   * Bayer Drizzle variant name before the task starts.
   */
  String debayerAlgorithm;
  String cfaPattern;
  boolean bayerDataOnly;
  public boolean neutralizeBackground;

  boolean adaptivePedestal;
  boolean saveNormalizationMap;
  double coldColumnKappa;

  boolean hotColumnCorrection;
  double hotColumnKappa;
  boolean hotPixelCorrection;
  double hotPixelKappa;

  String integrationAlgorithm;
  /**
   * Kappa thresholds unboxed from the items of the kappa drop-downs, which therefore must hold
   * Float objects.
   */
  float lowRejection;
  float highRejection;
  /**
   * Forced to false whenever the first rejection filter is selected, whatever the checkbox says.
   */
  boolean useLnRejection;
  String diffractionProtection;
  /**
   * Both drizzle flags are set together from the integration mode: regular gives false/false,
   * Drizzle gives true/false and Bayer Drizzle gives true/true for
   * drizzleIntegration/bayerDrizzle.
   */
  boolean drizzleIntegration = false;
  boolean bayerDrizzle = false;
  double integrationScale;
  /**
   * Read only in Drizzle and Bayer Drizzle modes, so a regular run keeps the value from the
   * previous run or the initial 1.0.
   */
  double dropSize = 1.0;
  /** Free disk space in GB the running integration needs; IntegrationTask works it out. */
  double requiredGb;
  /**
   * Cleared at the start of each run and set when a Bayer Drizzle warning is answered with CANCEL
   * or closed; later dialogs in the same run still appear.
   */
  boolean cancelledByUser = false;
  String drizzleKernel;

  boolean createWeightMap;
  String rejectionFilter;
  String compositionMode;
  /**
   * Registration kernel name; "-NUOS" is appended for kernels past the first two when the NUOS box
   * is ticked.
   */
  String interpolationKernel;
  String weights;
  /**
   * Task of the latest run; it is replaced, and its listener removed, each time stackLights fires.
   */
  private IntegrationTask integrationTask;
  String projectionMethod;

  boolean useMultiBandBlending;
  /**
   * Raw slider value while blending is on, and 0 otherwise.
   */
  double multiBandBlendingPercent;

  /**
   * Static text shared across instances and reset to an empty string at the start of every run.
   */
  public static String projectionLog;
  /**
   * Coefficient tables taken from the first and second planes of
   * CalibrationSetup.buildProjection's result.
   */
  double[][] xCoefficients;
  double[][] yCoefficients;
  boolean createRejectionMap;
  boolean coldColumnCorrection;

  boolean lncEnabled;
  String lncDegree;
  Integer iterationCount;
  boolean lncConfirmed;
  String lncDegreeSelected;
  Integer lncIterationsSelected;
  /**
   * Either the sentinel "noMultiChannel" when the channel drop-down is disabled, or that
   * drop-down's selection; multiSessionSetting follows the same rule.
   */
  String multiChannelSetting;
  String multiSessionSetting;
  ArrayList pendingIntegrations;

  double minimumCoverage = 0.0;

  String registrationMode = null;
  String registrationModel = null;
  String objectName = null;

  /**
   * Reset to false at the start of each stackLights run, together with lastOutputFile.
   */
  public static boolean integrationPending = false;
  public static File lastOutputFile;

  public static boolean starAnalysisDisabled;
  public static boolean registrationEnabled;
  public static boolean normalizationDone;
  /**
   * Second element of the directory chooser's result. While it is true, stackLights shows the
   * chooser again before starting; as a static boolean it starts false.
   */
  public static boolean saveDirectoryCancelled;

  /**
   * First element of the chooser's result, assigned even when the chooser reports a cancel, so the
   * tooltip code checks it for null before use.
   */
  public static File saveDirectory;
  /**
   * Public field; warnMosaicCompositionMode declares a local variable of the same name that
   * shadows it.
   */
  public Object[] dialogItems;

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Reacts only to "progress" events, whose value is an Integer percentage. For example, 42
    // moves the bar to 42 and shows "Completed 42%". Events with any other name are ignored.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();

      progressMonitor.setProgress(progress);
      String message = String.format("Completed %d%% \n", progress);
      progressMonitor.setStatusText(message);

      // Cancellation takes priority: a cancel on the panel interrupts the task and leaves the
      // panel open, and the panel is disposed only on the branch where the task is done and was
      // not cancelled.
      if (progressMonitor.isCancelled() || integrationTask.isDone()) {
        if (progressMonitor.isCancelled()) {
          integrationTask.cancel(true);
        } else if (integrationTask.isDone()) {
          // Close the progress dialog once the task has finished.
          progressMonitor.dispose();
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
    public void actionPerformed(ActionEvent evt) {
    if ("setIntegrationDirectory".equals(evt.getActionCommand())) {
      // The chooser returns a two-element array: the File first and a Boolean cancel flag second.
      // Both are stored in static fields so that a later stackLights run can see a cancelled
      // choice and ask again.
      Object[] results = GeneralFrameSaver.showSaveDirectoryChooser("LightFrameIntegrationSource");
      saveDirectory = (File) results[0];
      saveDirectoryCancelled = (Boolean) results[1];

      // The ! applies before the comparison, so this reads "not cancelled".
      if (!saveDirectoryCancelled == true) {
        if (saveDirectory != null) {
          // The tooltip is rebuilt with the chosen path embedded in its HTML, so hovering the
          // button shows the current save directory.
          AstroPixelProcessor.saveIntegrationDirectoryButton.setToolTipText(
              "<html>\r\n" +
              "<table cellpadding=\"20\">\r\n" +
              "<tr> \r\n" +
              "<td width=\"500\" bgcolor=\"#404040\">  \r\n" +
              "<font color=\"ccffff\">\r\n" +
              "Current Save Directory:<br><br><b>" + saveDirectory + "</b><br><br>" +
              "Click this button to choose where to save the integrations.<br><br>\r\n" +
              "</font>\r\n" +
              "</td> \r\n" +
              "</tr>\r\n" +
              "</table>\r\n" +
              "</html>");
        }
      }
    } else if ("stackLights".equals(evt.getActionCommand())) {
      // Initialization...
      // =================
      integrationPending = false;
      lastOutputFile = null;

      // Resets static flags owned by other panels so that state left from an earlier calibration,
      // analysis, registration or normalization run does not carry into this one.
      CalibrationPanel.readyToRun = true;
      CalibrationPanel.cancelRequested = false;
      ProcessingFlags.starAnalysisFinished = true;
      ProcessingFlags.analysisFailed = false;
      RegistrationPanel.mosaicMode = true;
      RegistrationPanel.failureReported = false;
      NormalizationState.pendingSaveFlag = true;
      NormalizationState.resetFlag = false;

      // Ask user to get lights from frame set in frame selector panel
      // =============================================================
      IntegrationController.startProcessing(new String("6) INTEGRATE"));                                 // Set description
      // These calls run before any frame-table row is read further down, so every scan below sees
      // the table as it stands after recountFrames.
      IntegrationController.cancelWorkers();
      useLightFrames = IntegrationController.setControlsEnabled(false, false, false, true, true);
      IntegrationController.recountFrames();

      // Cleared here so that a new run starts with an empty shared projection log.
      projectionLog = "";

      // Determine the white balance multipliers
      redMultiplier = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
      greenMultiplier = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
      blueMultiplier = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;

      // CFA parameters
      // ==============
      if (AstroPixelProcessor.debayerCheckBox.isSelected()) { useBayerCfa = true; } else { useBayerCfa = false; }
      // getItemAt with the selected index returns the selected element typed by the combo box's
      // element type. With no selection the index is -1, for which the default model returns null.
      // Every setting read below follows this pattern.
      debayerAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
      cfaPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

      coldColumnCorrection = false;
      if (AstroPixelProcessor.coldColumnCheckBox.isSelected()) { coldColumnCorrection = true; }
      // The drop-down items must be Double objects; a different element type throws
      // ClassCastException here.
      coldColumnKappa = AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());

      hotColumnCorrection = false;
      if (AstroPixelProcessor.hotColumnCheckBox.isSelected()) { hotColumnCorrection = true; }
      // Unboxed like the cold-column kappa, so this drop-down and the hot-pixel one must also hold
      // Double objects.
      hotColumnKappa = AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());

      hotPixelCorrection = false;
      if (AstroPixelProcessor.hotPixelCheckBox.isSelected()) { hotPixelCorrection = true; }
      hotPixelKappa = AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());

      if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) { bayerDataOnly = true; } else { bayerDataOnly = false; }

      // Integration parameters
      // ======================
      integrationAlgorithm = AstroPixelProcessor.lightIntegrationComboBox.getItemAt(AstroPixelProcessor.lightIntegrationComboBox.getSelectedIndex());
      rejectionFilter = AstroPixelProcessor.lightRejectionComboBox.getItemAt(AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());
      lowRejection = AstroPixelProcessor.lightKappaLowComboBox.getItemAt(AstroPixelProcessor.lightKappaLowComboBox.getSelectedIndex());
      highRejection = AstroPixelProcessor.lightKappaHighComboBox.getItemAt(AstroPixelProcessor.lightKappaHighComboBox.getSelectedIndex());

      // The checkbox value may still be overridden on the next line by the rejection filter
      // choice.
      if (AstroPixelProcessor.lnRejectionCheckBox.isSelected()) { useLnRejection = true; } else { useLnRejection = false; }
      // The first rejection filter ("no rejection") disables LN rejection regardless of the checkbox, so
      // LN rejection is only used together with some outlier rejection.
      if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) { useLnRejection = false; }

      diffractionProtection = AstroPixelProcessor.diffractionProtectionComboBox.getItemAt(AstroPixelProcessor.diffractionProtectionComboBox.getSelectedIndex());
      adaptivePedestal = false;
      if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) { adaptivePedestal = true; } else { adaptivePedestal = false; }

      if (AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()) { neutralizeBackground = true; } else { neutralizeBackground = false; }

      // May later be replaced by warnMosaicCompositionMode, which compares it with the first
      // composition mode.
      compositionMode = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());

      // Get the interpolation kernel...
      String selectedKernel = AstroPixelProcessor.registrationKernelComboBox.getItemAt(AstroPixelProcessor.registrationKernelComboBox.getSelectedIndex());

      // Flag if NUOS should be used or not...
      String nuos = "";
      // The suffix is only appended to kernels other than the first two (nearest neighbor, bilinear), for
      // example "Lanczos-3" becomes "Lanczos-3-NUOS" while the first two stay unchanged.
      if (AstroPixelProcessor.nuosCheckBox.isSelected()) { nuos = "-NUOS"; }

      // Determine the interpolation kernel
      if (selectedKernel.equals(AstroPixelProcessor.interpolationKernels[0]) | selectedKernel.equals(AstroPixelProcessor.interpolationKernels[1])) {
        interpolationKernel = selectedKernel;
      } else {
        interpolationKernel = selectedKernel + nuos;
      }

      // Unboxed to double, so the scale drop-down must hold Double objects.
      integrationScale = AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex());

      // Get the integration mode...
      // ===========================
      String integrationMode = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());

      // Cleared before the three mode checks below; only a CANCEL in the first two sets it. It
      // does not end this method early; the value stays on the controller that is handed to the
      // task.
      cancelledByUser = false;
      // Give warning to user if Bayer Drizzle is selected but no Bayer CFA frames available.
      // -----------------------------------------------------------------------------------
      if (integrationMode.equals(AstroPixelProcessor.integrationModes[2])) {
        // A row counts as Bayer data when it is ticked in column 0, its column 1 contains the
        // first frame type, and column 15 is non-null and not "no". The scan stops at the first
        // such row. When the force-CFA box is ticked, the scan is skipped and the data counts as
        // Bayer.
        boolean bayerFrameFound = false;
        // If Bayer Data Only is checked, return true for frame found, as the user wants to work on the Bayer data only.
        if (AstroPixelProcessor.forceCfaCheckBox.isSelected() == true) {
          bayerFrameFound = true;
        } else {
          for (int i=0; i<IntegrationController.frameRows.length; i++) {
            if ( ( ((String) IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) ) && ( ((Boolean) IntegrationController.frameRows[i][0]) )) {
              if ((IntegrationController.frameRows[i][15] != null) && (!((String) IntegrationController.frameRows[i][15]).equals("no"))) {
                bayerFrameFound = true;
                break;
              }
            }
          }
        }
        // If no Bayer frame is found, give the user the option to cancel and give warning.
        if (bayerFrameFound == false) {
          // The message is shown in a read-only dark text area, styled like the other prompts in
          // this class.
          JTextArea nonBayerMessage = new JTextArea();
          nonBayerMessage.setFont(AstroPixelProcessor.textFont);
          nonBayerMessage.setForeground(new Color(204,255,255));
          nonBayerMessage.setBackground(Color.DARK_GRAY);
          nonBayerMessage.setEditable(false);
          nonBayerMessage.append("You have set the integration mode to Bayer Drizzle"+System.lineSeparator()+
              "but no Bayer CFA data was loaded."+System.lineSeparator()+System.lineSeparator()+
              "Bayer Drizzle is only possible on Bayer CFA data."+System.lineSeparator()+System.lineSeparator()+
              "If you click on OK, APP will set the"+System.lineSeparator()+
              "integration mode to Drizzle and will continue with"+System.lineSeparator()+
              "the current Drizzle droplet size, kernel and integration scale settings."+System.lineSeparator()+System.lineSeparator()+
              "If you click on CANCEL, APP will not start the integration process.");
          // Closing the dialog counts as CANCEL.
          int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, nonBayerMessage, "Bayer Drizzle is not possible on non-Bayer CFA data...",
              JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
          // OK_OPTION and YES_OPTION share the value 0, so this test matches OK. The drop-down is
          // moved to index 1, the mode the mapping below treats as Drizzle, and integrationMode is
          // re-read so that later checks see the switch.
          if (n == JOptionPane.YES_OPTION) {
            AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
            // Get the new set mode (Drizzle)
            integrationMode = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
          } else {
            cancelledByUser = true;
          }
        }
      }
      // Give warning to user if Bayer Drizzle is selected while the Super Pixel Algorithm is used for debayering...
      if ( (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) && (integrationMode.equals(AstroPixelProcessor.integrationModes[2])) ) {
        // Compares the debayer algorithm as selected, before the Bayer Drizzle remapping further
        // down. If the first check already switched to Drizzle, this test no longer matches. A
        // CANCEL in the first check leaves the mode unchanged, so this dialog can follow it.
        JTextArea superPixelAlgorithmMessage = new JTextArea();
        superPixelAlgorithmMessage.setFont(AstroPixelProcessor.textFont);
        superPixelAlgorithmMessage.setForeground(new Color(204,255,255));
        superPixelAlgorithmMessage.setBackground(Color.DARK_GRAY);
        superPixelAlgorithmMessage.setEditable(false);
        superPixelAlgorithmMessage.append("You have set the integration mode to Bayer Drizzle"+System.lineSeparator()+
            "and the debayer algorithm on Super Pixel." +System.lineSeparator()+System.lineSeparator()+
            "The Super Pixel debayer algorithm does not allow"+System.lineSeparator()+
            "Bayer Drizzle integration." +System.lineSeparator()+System.lineSeparator()+
            "If you want to perform Bayer Drizzle integration,"+System.lineSeparator()+
            "you first need to set the Bayer CFA algorithm to another algorithm"+System.lineSeparator()+
            "and then restart all data processing steps." +System.lineSeparator()+System.lineSeparator()+
            "If you click on OK, APP will set the"+System.lineSeparator()+
            "integration mode to Drizzle and will continue with"+System.lineSeparator()+
            "the current Drizzle droplet size, kernel and integration scale settings."+System.lineSeparator()+System.lineSeparator()+
            "If you click on CANCEL, APP will not start the integration process.");
        int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, superPixelAlgorithmMessage, "Bayer Drizzle is not possible when the Super Pixel Debayer Algorithm is used!",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
        // Same handling as the first warning: OK switches the drop-down to index 1 and re-reads
        // the mode, while CANCEL or closing sets cancelledByUser.
        if (n == JOptionPane.YES_OPTION) {
          AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
          // Get the new set mode (Drizzle)
          integrationMode = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
        } else {
          cancelledByUser = true;
        }
      }

      // Give warning to user if Bayer Drizzle is not selected but Bayer CFA data is used...
      if (integrationMode.equals(AstroPixelProcessor.integrationModes[1])) {
        // This branch runs both when Drizzle was chosen directly and after either warning above
        // switched to it. After the first warning's switch, the scan below again finds no Bayer
        // row. After the Super Pixel switch, this algorithm test excludes the branch. So neither
        // switch leads to an offer to go back.
        if (!debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) { // Super pixel algorithm can in no case be performed with Drizzle or Bayer Drizzle...
          boolean bayerFrameFound = false;
          // If Bayer Data Only is checked, return true for frame found, as the user wants to work on the Bayer data only.
          if (AstroPixelProcessor.forceCfaCheckBox.isSelected() == true) {
            bayerFrameFound = true;
          } else {
            for (int i=0; i<IntegrationController.frameRows.length; i++) {
              if ( ( ((String) IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) ) && ( ((Boolean) IntegrationController.frameRows[i][0]) )) {
                if ((IntegrationController.frameRows[i][15] != null) && (!((String) IntegrationController.frameRows[i][15]).equals("no"))) {
                  bayerFrameFound = true;
                  break;
                }
              }
            }
          }
          // If a Bayer CFA frame is found, give the user the option to choose Bayer Drizzle and give warning.
          if (bayerFrameFound == true) {
            JTextArea bayerDrizzleMessage = new JTextArea();
            bayerDrizzleMessage.setFont(AstroPixelProcessor.textFont);
            bayerDrizzleMessage.setForeground(new Color(204,255,255));
            bayerDrizzleMessage.setBackground(Color.DARK_GRAY);
            bayerDrizzleMessage.setEditable(false);
            bayerDrizzleMessage.append("You are about to perform Drizzle integration on Bayer CFA data" +System.lineSeparator()+
                "and you have set the integration mode to Drizzle." +System.lineSeparator()+System.lineSeparator()+
                "It is recommended that you use Bayer Drizzle integration instead."+System.lineSeparator()+System.lineSeparator()+
                "Otherwise, the data will first be debayered with the " + debayerAlgorithm + " algorithm,"+System.lineSeparator()+
                "and then the debayered data will be integrated with Drizzle integration. "+System.lineSeparator()+System.lineSeparator()+
                "Performing Drizzle integration on debayered data is not the recommended integration mode,"+System.lineSeparator()+
                "because the debayer algorithm will reduce the effectiveness of performing Drizzle integration."+System.lineSeparator()+System.lineSeparator()+
                "Do you want to use Bayer Drizzle integration instead?");
            // YES switches the drop-down to index 2 and re-reads the mode. NO or closing keeps
            // Drizzle without setting cancelledByUser.
            int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                bayerDrizzleMessage, "Do you want to use Bayer Drizzle integration?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                AstroPixelProcessor.dialogIcon);
            // If YES, then complete.
            if (result == JOptionPane.YES_OPTION) {
              AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(2);
              // Get the new set mode (Bayer Drizzle)
              integrationMode = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
            }
            // In case it's No, then just continue...
          }
        }
      }

      // The final mode string decides the drizzle flags. A string matching none of the first three
      // modes leaves both flags and dropSize as they were.
      if (integrationMode.equals(AstroPixelProcessor.integrationModes[0])) { // Regular mode
        bayerDrizzle = false;
        drizzleIntegration = false;
      } else if (integrationMode.equals(AstroPixelProcessor.integrationModes[1])) { // Drizzle
        bayerDrizzle = false;
        drizzleIntegration = true;
        // Unboxed to double, so the drop-size drop-down must hold Double objects.
        dropSize = AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
      } else if (integrationMode.equals(AstroPixelProcessor.integrationModes[2])) { // Bayer Drizzle
        bayerDrizzle = true;
        drizzleIntegration = true; // Bayer Drizzle uses just the Drizzle integration procedure but with Bayer data
        dropSize = AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
        // Map the debayer algorithm to its Bayer Drizzle variant
        if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])| debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          // Bayer Drizzle replaces the debayer algorithm with a fixed variant name. Indexes 5, 7
          // and 9 share one name, indexes 8, 6, 11, 12 and 13 each map to their own, and every
          // other algorithm becomes the entry at index 0. For example, the entry at index 8
          // becomes "Oxygen III Bayer Drizzle".
          debayerAlgorithm = "H-alpha SulfurII NitrogenII Bayer Drizzle";
        } else if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          debayerAlgorithm = "Oxygen III Bayer Drizzle";
        } else if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          debayerAlgorithm = "Hydrogen Beta Bayer Drizzle";
        } else if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          debayerAlgorithm = "Ha-OIII Mono Bayer Drizzle";
        } else if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          debayerAlgorithm = "Ha-OIII Extract H-alpha Bayer Drizzle";
        } else if (debayerAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          debayerAlgorithm = "Ha-OIII Extract OxygenIII Bayer Drizzle";
        } else {
          debayerAlgorithm = AstroPixelProcessor.demosaicAlgorithms[0];
        }
      }

      weights = AstroPixelProcessor.weightsComboBox.getItemAt(AstroPixelProcessor.weightsComboBox.getSelectedIndex());

      // Generate coefficients
      // =====================
      double[][][] coeffs = CalibrationSetup.buildProjection();
      xCoefficients = coeffs[0];
      yCoefficients = coeffs[1];
      coeffs = null;

      projectionMethod = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());

      if (AstroPixelProcessor.multiBandBlendingCheckBox.isSelected() == true) {
        useMultiBandBlending = true;
        // The integer slider value is widened to double; with blending off the percent is stored
        // as 0.
        multiBandBlendingPercent = AstroPixelProcessor.multiBandBlendingSlider.getValue();
      } else {
        useMultiBandBlending = false;
        multiBandBlendingPercent = 0;
      }

      // Do we create the weight map?
      // ===============================================
      if (AstroPixelProcessor.createWeightMapCheckBox.isSelected() == true) {
        // The weight map is only made when drizzling or MBB (useMultiBandBlending) is also on; the
        // checkbox alone is not enough.
        if ((drizzleIntegration | useMultiBandBlending) == true) {
          createWeightMap = true;
        } else {
          createWeightMap = false;
        }
      } else {
        createWeightMap = false;
      }

      // The drizzle kernel is read in every mode, even when drizzleIntegration ends up false.
      drizzleKernel = AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
      normalizationMethod = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
      scaleEstimator = AstroPixelProcessor.scaleEstimatorComboBox.getItemAt(AstroPixelProcessor.scaleEstimatorComboBox.getSelectedIndex());
      analysisMode = false;
      normalizationMode = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
      if (AstroPixelProcessor.rejectionMapCheckBox.isSelected()) { createRejectionMap = true; } else { createRejectionMap = false; }
      if (AstroPixelProcessor.normalizationMapCheckBox.isSelected()) { saveNormalizationMap = true; } else { saveNormalizationMap = false; }

      lncDegree = AstroPixelProcessor.lncDegreeComboBox.getItemAt(AstroPixelProcessor.lncDegreeComboBox.getSelectedIndex());
      // LNC counts as enabled for any degree other than the first entry of Catalog.models, and
      // this flag gates the final-integration LNC dialog below.
      if (lncDegree.equals(Catalog.models[0])) { lncEnabled = false; } else { lncEnabled = true; }

      iterationCount = AstroPixelProcessor.lncIterationsComboBox.getItemAt(AstroPixelProcessor.lncIterationsComboBox.getSelectedIndex());
      // lncConfirmed, lncDegreeSelected and lncIterationsSelected default to the main controls on
      // each run and are overridden only by the final-integration LNC dialog.
      lncConfirmed = true;
      lncDegreeSelected = lncDegree;
      lncIterationsSelected = iterationCount;

      // Each setting defaults to a sentinel string and takes the drop-down value only while that
      // drop-down is enabled, so a disabled control never decides the run.
      multiChannelSetting = "noMultiChannel";
      if (AstroPixelProcessor.channelIntegrationComboBox.isEnabled()) {
        multiChannelSetting = AstroPixelProcessor.channelIntegrationComboBox.getItemAt(AstroPixelProcessor.channelIntegrationComboBox.getSelectedIndex());
      }

      multiSessionSetting = "noMultiSession";
      if (AstroPixelProcessor.sessionIntegrationComboBox.isEnabled()) {
        multiSessionSetting = AstroPixelProcessor.sessionIntegrationComboBox.getItemAt(AstroPixelProcessor.sessionIntegrationComboBox.getSelectedIndex());
      }

      // YES/NO dialog if LNC should be applied again on the final integration of all data
      if ( (multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2]))
           | (multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) ) {
        // The extra LNC dialog appears only when the third channel option or the third session
        // option is chosen and LNC is enabled on the main controls.
        if (lncEnabled) {
          // Dialog asking user if LNC should be applied to the final integration of all data
          String dialogTitle = "Do you want to apply Local Normalization Correction again"
              + " on the integration of all data?";

          Object[] lncDialogItems = new Object[3];
          JTextArea lncMessage = new JTextArea();
          lncMessage.setFont(AstroPixelProcessor.textFont);
          lncMessage.setBackground(Color.DARK_GRAY);
          lncMessage.setForeground(new Color(204,255,255));
          lncMessage.append("We are going to integrate individual" + System.lineSeparator() +
              "channels and/or sessions." + System.lineSeparator() + System.lineSeparator() +
              "And we are going to apply Local Normalization Correction (LNC)" + System.lineSeparator() +
              "on these individual integrations." + System.lineSeparator() + System.lineSeparator() +
              "The last step will be to integrate all data" + System.lineSeparator() +
              "into one integration and this data is already" + System.lineSeparator() +
              "corrected by LNC then." + System.lineSeparator() + System.lineSeparator() +
              "Do you want to apply LNC again on the final integration?" + System.lineSeparator() + System.lineSeparator() +
              "If YES, provide the LNC degree and the number of iterations" + System.lineSeparator() +
              "for the integration of all data and click on YES." + System.lineSeparator() + System.lineSeparator() +
              "If NO, click on NO.");

          lncDialogItems[0] = lncMessage;

          // Raw combo boxes over the same arrays as the main LNC controls, preset to the main
          // controls' indexes. The dialog therefore opens with the current settings, and a YES
          // without changes keeps them.
          JComboBox lncDegreeDialogCombo = new JComboBox(Catalog.models);
          lncDegreeDialogCombo.setFont(AstroPixelProcessor.textFont);
          lncDegreeDialogCombo.setToolTipText("<html>" +
              "<table cellpadding=\"20\">" +
              "<tr>" +
              "<td width=\"800\" bgcolor=\"#404040\">" +
              "<font color=\"ccffff\">" +
              "Choose the degree of Local Normalization Correction (LNC)<br><br>" +
              "LNC will correct the illumination in your frames in such a manner that the illumination" +
              " differences of the separate frames in your stack will be matched locally instead of globally.<br><br>" +
              "Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data" +
              " will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
              "If you are combining data shot at 1 single night then LNC will still help, but the improvement" +
              " will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
              "If you are combining data with deviating gradients (multiple imaging sessions, data from different setups" +
              " and/or photographers) then LNC should give a very clear improvement.<br><br>" +
              "For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there" +
              " if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree." +
              " For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
              "For mosaics, it really depends on the data which degree and the amount of iterations that are" +
              " needed. The user should experiment, but just like for regular integrations, start with 1st degree" +
              " and 1 iteration and then improve from there." +
              "</font>" +
              "</td>" +
              "</tr>" +
              "</table>" +
              "</html>");
          lncDegreeDialogCombo.setSelectedIndex(AstroPixelProcessor.lncDegreeComboBox.getSelectedIndex());

          JComboBox lncIterationsDialogCombo = new JComboBox(AstroPixelProcessor.lncIterationOptions);
          lncIterationsDialogCombo.setFont(AstroPixelProcessor.textFont);
          lncIterationsDialogCombo.setToolTipText("<html>" +
              "<table cellpadding=\"20\">" +
              "<tr>" +
              "<td width=\"800\" bgcolor=\"#404040\">" +
              "<font color=\"ccffff\">" +
              "Choose the amount of Local Normalization Correction (LNC) iterations<br><br>" +
              "LNC will correct the illumination in your frames in such a manner that the illumination" +
              " differences of the separate frames in your stack will be matched locally instead of globally.<br><br>" +
              "Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data" +
              " will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
              "If you are combining data shot at 1 single night then LNC will still help, but the improvement" +
              " will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
              "If you are combining data with deviating gradients (multiple imaging sessions, data from different setups" +
              " and/or photographers) then LNC should give a very clear improvement.<br><br>" +
              "For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there" +
              " if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree." +
              " For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
              "For mosaics, it really depends on the data which degree and the amount of iterations that are" +
              " needed. The user should experiment, but just like for regular integrations, start with 1st degree" +
              " and 1 iteration and then improve from there." +
              "</font>" +
              "</td>" +
              "</tr>" +
              "</table>" +
              "</html>");
          lncIterationsDialogCombo.setSelectedIndex(AstroPixelProcessor.lncIterationsComboBox.getSelectedIndex());

          lncDialogItems[1] = lncDegreeDialogCombo;
          lncDialogItems[2] = lncIterationsDialogCombo;

          // The three array items are stacked as the dialog message: the explanation text first,
          // then the degree and iteration pickers.
          int lncDialogReply = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, lncDialogItems, dialogTitle,
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              AstroPixelProcessor.dialogIcon);
          // On YES the picks are cast back to String and Integer. NO or closing (CLOSED_OPTION)
          // sets lncConfirmed false, while the selected degree and iterations keep the
          // main-control values.
          if (lncDialogReply == JOptionPane.YES_OPTION) {
            lncConfirmed = true;
            lncDegreeSelected = (String) lncDegreeDialogCombo.getItemAt(lncDegreeDialogCombo.getSelectedIndex());
            lncIterationsSelected = (Integer) lncIterationsDialogCombo.getItemAt(lncIterationsDialogCombo.getSelectedIndex());
          } else {
            lncConfirmed = false;
          }
          // Cleanup
          lncDialogItems = null;
          lncMessage = null;
          lncDegreeDialogCombo = null;
          lncIterationsDialogCombo = null;
        }
      }

      // Check if there are normalized frames...
      boolean lightsNormalized = true;
      // lightsNormalized starts true. Any ticked light that lacks " NORM" in column 1, or whose
      // column 7 contains "not selected", turns it false. With no ticked lights it stays true, but
      // lightsAvailable stays false.
      lightsAvailable = false;

      // A null table leaves lightsAvailable false, which leads to the "nothing to do" message
      // below.
      if (IntegrationController.frameRows != null) {
        // Check first if there are lightFilter frames...
        for (int i=0; i<IntegrationController.frameRows.length; i++) {
          if ( ( ((String) IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) ) && ( ((Boolean) IntegrationController.frameRows[i][0]) )) {
            lightsAvailable = true;
            // Check if normalized, else set the result to false.
            if ( !( ((String) IntegrationController.frameRows[i][1]).contains(" NORM") ) || ( ((String) IntegrationController.frameRows[i][7]).contains("not selected") ) ) {
              lightsNormalized = false;
            }
          }
        }
      }

      // Cleared before the object-name prompt, which is the only step in this method that sets it.
      processingCancelled = false;

      if (!lightsAvailable) {
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
      } else {
        // The prompt starts from the name in the main window's object field, and an accepted name
        // is written back there, so the next run opens with it.
        String previousObjectName = AstroPixelProcessor.objectNameField.getText();
        JTextArea objectNamePrompt = new JTextArea();
        objectNamePrompt.setFont(AstroPixelProcessor.textFont);
        objectNamePrompt.setBackground(Color.DARK_GRAY);
        objectNamePrompt.setForeground(new Color(204,255,255));
        String objectMessageTitle = "What is the name of the astronomical object?";
        String objectMessage = "What is the name of the astronomical object?" + System.lineSeparator() + System.lineSeparator();
        objectNamePrompt.append(objectMessage);
        objectNamePrompt.append("For example: M27, IC1396 or Large Magellanic Cloud." + System.lineSeparator() + System.lineSeparator());
        objectNamePrompt.append("The object name will be used to give the final light frame" + System.lineSeparator() + "integration(s)/stack(s) a suitable file name." + System.lineSeparator() + System.lineSeparator());
        objectNamePrompt.append("Enter the (file)name and click on OK to start processing..." + System.lineSeparator() + System.lineSeparator());
        objectNamePrompt.append("If you click on CANCEL, the processing will not start." + System.lineSeparator());

        JTextField objectNameField = new JTextField(32);
        objectNameField.setText(previousObjectName);
        objectNameField.setFont(AstroPixelProcessor.textFont);

        Object[] objectNameDialogItems = new Object[2];
        objectNameDialogItems[0] = objectNamePrompt;
        objectNameDialogItems[1] = objectNameField;

        int objectNameChanged = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, objectNameDialogItems, objectMessageTitle,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            AstroPixelProcessor.dialogIcon);
        if (objectNameChanged == JOptionPane.OK_OPTION) {
          objectName = objectNameField.getText();
          // An empty entry becomes "unknownObject" before sanitizing. A non-empty entry that
          // ImageFormats.sanitize reduces to "_" is also replaced by "unknownObject". The
          // sanitized name, not the typed one, goes back to the main window field.
          if (objectName.equals("") || (objectName.length() == 0)) { objectName = "unknownObject"; }
          objectName = ImageFormats.sanitize(objectName);
          if (objectName.equals("_")) { objectName = "unknownObject"; }
          AstroPixelProcessor.objectNameField.setText(objectName);
        } else {
          // Cancel or closing leaves objectName at its previous value (null before the first
          // accepted name) and blocks the normalization step below.
          processingCancelled = true;
        }
        // Cleanup
        objectMessageTitle = null;
        objectMessage = null;
        objectNamePrompt = null;
        objectNameField = null;
      }
      // Ask the user for a save directory again if needed...
      // ====================================================
      if (saveDirectoryCancelled == true) {
        // Get the correct directory for this process
        Object[] results = GeneralFrameSaver.showSaveDirectoryChooser("LightFrameIntegrationSource");
        // Runs whether or not lights were found. A second cancel leaves saveDirectoryCancelled
        // true, so the chooser appears again on the next run.
        saveDirectory = (File) results[0];
        saveDirectoryCancelled = (Boolean) results[1];

        // Indicate in the button tooltip what the actual save directory is.
        if (!saveDirectoryCancelled == true) {
          if (saveDirectory != null) {
            AstroPixelProcessor.saveIntegrationDirectoryButton.setToolTipText(
                "<html>\r\n" +
                "<table cellpadding=\"20\">\r\n" +
                "<tr> \r\n" +
                "<td width=\"500\" bgcolor=\"#404040\">  \r\n" +
                "<font color=\"ccffff\">\r\n" +
                "Current Save Directory:<br><br><b>" + saveDirectory + "</b><br><br>" +
                "Click this button to choose where to save the integrations.<br><br>\r\n" +
                "</font>\r\n" +
                "</td> \r\n" +
                "</tr>\r\n" +
                "</table>\r\n" +
                "</html>");
          }
        }
      }
      // Normalization is triggered only for a confirmed run with lights and at least one light not
      // yet normalized. The button is enabled first because a disabled button's doClick fires no
      // action, and it is disabled again afterwards whatever its earlier state. doClick calls the
      // button's listeners on this thread and returns after them, so they have run before the task
      // below is created.
      if (!(processingCancelled) & lightsAvailable) {
        if (lightsNormalized == false) { // Normalize lights if needed, else jump to integration...
          AstroPixelProcessor.normalizeButton.setEnabled(true);
          AstroPixelProcessor.normalizeButton.doClick();
          AstroPixelProcessor.normalizeButton.setEnabled(false);
        }
      }
      // A previous task that is still running is cancelled with interruption. Its listener is
      // removed so that its late progress events no longer reach this controller's progress panel.
      if (integrationTask != null) {
        if (!integrationTask.isDone()){
          integrationTask.cancel(true);
        }
        integrationTask.removePropertyChangeListener(this);
        integrationTask = null;
      }
      // This block runs on every stackLights action, whatever the dialogs above returned. The new
      // task gets this controller, whose fields now hold all settings along with the
      // cancelledByUser and processingCancelled outcomes. The listener is attached before
      // submission so the first progress event has a receiver.
      integrationTask = new IntegrationTask(this);
      integrationTask.addPropertyChangeListener(this);
      IntegrationController.taskExecutor.submit(integrationTask);
    }
  }

  /**
   * Offers to switch to the "full" composition mode when the lights were registered in mosaic mode.
   */
  final void warnMosaicCompositionMode() {
    // Asks only when mosaicMode is set and the composition mode differs from the first entry of
    // compositionModes. A YES replaces compositionMode with that first entry, and either answer is
    // logged to the console with the resulting mode.
    if (mosaicMode && !compositionMode.equals(AstroPixelProcessor.compositionModes[0])) {
      JTextArea compositionErrorMessage = new JTextArea();
      compositionErrorMessage.setFont(AstroPixelProcessor.textFont);
      compositionErrorMessage.setBackground(Color.DARK_GRAY);
      compositionErrorMessage.setForeground(new Color(204,255,255));
      compositionErrorMessage.setEditable(false);
      compositionErrorMessage.append("" + System.lineSeparator());
      compositionErrorMessage.append("This is a warning!" + System.lineSeparator() + System.lineSeparator());
      compositionErrorMessage.append("Your light frames were registered in the \"mosaic mode\","+System.lineSeparator());
      compositionErrorMessage.append("and the integration composition mode isn't set at \"full\" "+System.lineSeparator() + System.lineSeparator());
      compositionErrorMessage.append("Do you want to use the \"full\" composition mode, so the" + System.lineSeparator());
      compositionErrorMessage.append("entire field of view of the mosaic is integrated?"+System.lineSeparator()+System.lineSeparator());

      // This local array shadows the public dialogItems field; only the local one is passed to the
      // dialog.
      JComponent[] dialogItems = {
          compositionErrorMessage
      };

      int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
          dialogItems, "Use \"full\" integration composition mode?",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          AstroPixelProcessor.dialogIcon);

      // 0 is JOptionPane.YES_OPTION; NO and closing the dialog (CLOSED_OPTION, -1) fall to the
      // else branch and keep the current mode.
      if (result == 0) { // Yes
        compositionMode = AstroPixelProcessor.compositionModes[0];
        ConsolePanel.writeLine("6) INTEGRATE: adjusted composition mode to: "+compositionMode);
      } else { // No
        ConsolePanel.writeLine("6) INTEGRATE: did not adjust composition mode: "+compositionMode);
      }
      compositionErrorMessage = null;
      dialogItems = null;
    }
  }
}
