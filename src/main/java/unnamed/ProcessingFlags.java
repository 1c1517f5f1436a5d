/*
 * Starts the star-analysis stage from a Swing action and later writes its results back into the
 * shared frame table. actionPerformed resets static flags held by other panels and clears
 * downstream result tables. It then copies the current calibration and debayer settings from the
 * main window's controls into this panel's fields and submits a StarAnalysisWorker built with this
 * panel to the shared executor. propertyChange mirrors the worker's progress into a console dialog
 * and links its cancel button to the worker. The static updateStarResults reads
 * IntegrationController.starAnalysisResults, fills columns of IntegrationController.frameRows and
 * raises analysisFailed when a selected light frame failed.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ProcessingFlags extends JPanel implements ActionListener, PropertyChangeListener {
   ConsolePanel progressDialog;
   private StarAnalysisWorker analysisWorker;
   /**
    * Static and so shared across all instances and classes; actionPerformed clears it at the start
    * of each run.
    */
   public static boolean starAnalysisFinished = false;
   /**
    * updateStarResults raises it when a selected light failed; only a new run started by
    * actionPerformed resets it.
    */
   public static boolean analysisFailed = false;
   boolean loadSucceeded;
   boolean lightsAvailable;
   boolean skipStarAnalysis;
   boolean saveIntermediate;
   boolean overwriteOutput;

   /**
    * These stay 1.0 until the first run replaces them with slider values.
    */
   double redValue = 1.0d;
   double greenValue = 1.0d;
   double blueValue = 1.0d;
   boolean useDebayer;
   String debayerAlgorithm;
   String bayerPattern;
   boolean forceCfa;
   boolean useAdaptivePedestal;
   boolean correctColdColumns;
   double coldColumnSigma;
   boolean correctHotColumns;
   double hotColumnSigma;
   boolean correctHotPixels;
   double hotPixelSigma;
   Object[] cachedResults;
   String referenceFrame;
   String referenceFile;
   boolean limitStars;
   int maxStars;

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      // Only progress events are handled, so the cancel and done checks also run only when a
      // progress event arrives.
      if ("progress" == evt.getPropertyName()) {
         int loadProgress = ((Integer) evt.getNewValue()).intValue();
         this.progressDialog.setProgress(loadProgress);
         // For progress 45 the status reads Completed 45% followed by a newline; %% yields the
         // literal percent sign.
         String statusMessage = String.format("Completed %d%% \n", new Object[]{Integer.valueOf(loadProgress)});
         this.progressDialog.setStatusText(statusMessage);
         statusMessage = null;
         if (this.progressDialog.isCancelled() || this.analysisWorker.isDone()) {
            if (this.progressDialog.isCancelled()) {
               // Passing true lets the running worker thread be interrupted; if the dialog was
               // cancelled, this branch wins even when the worker is already done.
               this.analysisWorker.cancel(true);
            } else if (this.analysisWorker.isDone()) {
               this.progressDialog.dispose();
            }
         }
      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // Acts only on the startStarAnalysis command and only when a frame table exists; any other
      // event is ignored.
      if ("startStarAnalysis".equals(event.getActionCommand()) && IntegrationController.frameRows != null) {
         // Static flags owned by other panels are reset first so state from a previous or aborted
         // run does not carry into this one.
         CalibrationPanel.readyToRun = true;
         CalibrationPanel.cancelRequested = false;
         starAnalysisFinished = false;
         analysisFailed = false;
         RegistrationPanel.mosaicMode = false;
         RegistrationPanel.failureReported = false;
         NormalizationState.pendingSaveFlag = false;
         NormalizationState.resetFlag = false;
         IntegrationController.startProcessing(new String("3) ANALYSE STARS"));
         IntegrationController.cancelWorkers();
         this.loadSucceeded = IntegrationController.setControlsEnabled(false, false, false, true, true);
         // Later-stage results are cleared so they are rebuilt from the new star analysis rather
         // than kept from an older one.
         IntegrationController.starAnalysisResults = null;
         IntegrationController.registrationResults = null;
         IntegrationController.normalizationResults = null;
         // Sliders hold integers scaled by 1000; a slider at 1250 gives 1.25.
         this.redValue = ((double) IntegrationController.whiteBalancePanel.redSlider.getValue()) / 1000.0d;
         this.greenValue = ((double) IntegrationController.whiteBalancePanel.greenSlider.getValue()) / 1000.0d;
         this.blueValue = ((double) IntegrationController.whiteBalancePanel.blueSlider.getValue()) / 1000.0d;
         if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
            this.useDebayer = true;
         } else {
            this.useDebayer = false;
         }
         this.debayerAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
         this.bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
         this.correctColdColumns = false;
         if (AstroPixelProcessor.coldColumnCheckBox.isSelected()) {
            this.correctColdColumns = true;
         }
         // The selected item is unboxed with doubleValue, and each sigma is read even when its
         // correction checkbox is off.
         this.coldColumnSigma = (AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex())).doubleValue();
         this.correctHotColumns = false;
         if (AstroPixelProcessor.hotColumnCheckBox.isSelected()) {
            this.correctHotColumns = true;
         }
         this.hotColumnSigma = (AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex())).doubleValue();
         this.correctHotPixels = false;
         if (AstroPixelProcessor.hotPixelCheckBox.isSelected()) {
            this.correctHotPixels = true;
         }
         this.hotPixelSigma = (AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex())).doubleValue();
         this.useAdaptivePedestal = false;
         if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
            this.useAdaptivePedestal = true;
         } else {
            this.useAdaptivePedestal = false;
         }
         if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
            this.forceCfa = true;
         } else {
            this.forceCfa = false;
         }
         this.cachedResults = null;
         // Every run starts from the first reference frame entry, no reference file and no
         // intermediate saving or overwriting, whatever was set before.
         this.referenceFrame = AstroPixelProcessor.referenceFrames[0];
         this.referenceFile = null;
         this.saveIntermediate = false;
         this.overwriteOutput = false;
         if (AstroPixelProcessor.limitStarsCheckBox.isSelected()) {
            this.limitStars = true;
         } else {
            this.limitStars = false;
         }
         this.maxStars = (AstroPixelProcessor.maxStarsComboBox.getItemAt(AstroPixelProcessor.maxStarsComboBox.getSelectedIndex())).intValue();
         if (AstroPixelProcessor.skipStarAnalysisToggle.isSelected()) {
            this.skipStarAnalysis = true;
         } else {
            this.skipStarAnalysis = false;
         }
         // The dialog is created before the worker is submitted, so propertyChange has a dialog to
         // update from the first progress event.
         this.progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, "3) ANALYSE STARS", "3) ANALYSE STARS: loading and analysing frames", true, AstroPixelProcessor.defaultTimeoutMs);
         boolean allLightsAreCalibrated = true;
         this.lightsAvailable = false;
         if (IntegrationController.frameRows != null) {
            // A row counts as an available light when column 1 contains the first frame type and
            // column 0 is true; any such row whose column 1 lacks " CA" marks the set as not fully
            // calibrated.
            for (int rowIndex = 0; rowIndex < IntegrationController.frameRows.length; rowIndex++) {
               if (((String) IntegrationController.frameRows[rowIndex][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) IntegrationController.frameRows[rowIndex][0]).booleanValue()) {
                  this.lightsAvailable = true;
                  if (!((String) IntegrationController.frameRows[rowIndex][1]).contains(" CA")) {
                     allLightsAreCalibrated = false;
                  }
               }
            }
         }
         // The method does not return here, so the worker below is still created and submitted.
         if (!this.lightsAvailable) {
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
         }
         if (this.lightsAvailable && !allLightsAreCalibrated) {
            // The button is enabled only long enough for doClick, which runs its action listeners
            // synchronously on the current thread before it is disabled again.
            AstroPixelProcessor.createMastersButton.setEnabled(true);
            AstroPixelProcessor.createMastersButton.doClick();
            AstroPixelProcessor.createMastersButton.setEnabled(false);
         }
         if (this.analysisWorker != null) {
            this.analysisWorker = null;
         }
         // All settings fields are filled before the worker is built with this panel.
         this.analysisWorker = new StarAnalysisWorker(this);
         // The listener is attached before submission so no progress event from the worker is
         // missed.
         this.analysisWorker.addPropertyChangeListener(this);
         IntegrationController.taskExecutor.submit(this.analysisWorker);
      }
   }

   public static void updateStarResults() {
      // Does nothing until results exist. Rows of starAnalysisResults are indexed like frameRows:
      // column 6 is success, 8 means analysis disabled, 0 is a percentage, 1 is a Float and 2 is a
      // float[] of at least two values.
      if (IntegrationController.starAnalysisResults != null) {
         boolean analysisFailedOnAtLeastOneFrame = false;
         float[] signalToNoise = new float[IntegrationController.frameRows.length];
         for (int rowIndex = 0; rowIndex < IntegrationController.frameRows.length; rowIndex++) {
            // Only light rows get analysis values; every other row gets "-" in columns 6, 9 and
            // 10, whether or not it is selected.
            if (((String) IntegrationController.frameRows[rowIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
               if (((Boolean) IntegrationController.starAnalysisResults[rowIndex][6]).booleanValue()) {
                  // For a frame with analysis disabled, column 10 still shows the value from
                  // result column 1.
                  if (((Boolean) IntegrationController.starAnalysisResults[rowIndex][8]).booleanValue()) {
                     IntegrationController.frameRows[rowIndex][6] = "star analysis disabled";
                     IntegrationController.frameRows[rowIndex][9] = "star analysis disabled";
                     IntegrationController.frameRows[rowIndex][10] = AstroPixelProcessor.valueFormat.format(IntegrationController.starAnalysisResults[rowIndex][1]);
                  } else {
                     IntegrationController.frameRows[rowIndex][6] = AstroPixelProcessor.percentFormat.format(IntegrationController.starAnalysisResults[rowIndex][0]);
                     float[] starFwhmArray = (float[]) IntegrationController.starAnalysisResults[rowIndex][2];
                     float starFwhmRatio = RatioUtil.normalisedRatio(starFwhmArray);
                     // Column 9 becomes the first two array values and the value from
                     // RatioUtil.normalisedRatio, separated by single spaces.
                     IntegrationController.frameRows[rowIndex][9] = AstroPixelProcessor.valueFormat.format(Float.valueOf(starFwhmArray[0])) + " " + AstroPixelProcessor.valueFormat.format(Float.valueOf(starFwhmArray[1])) + " " + AstroPixelProcessor.valueFormat.format(Float.valueOf(starFwhmRatio));
                     starFwhmArray = null;
                     // Each slot of signalToNoise starts at zero, so this sum equals result column
                     // 1.
                     signalToNoise[rowIndex] = signalToNoise[rowIndex] + ((Float) IntegrationController.starAnalysisResults[rowIndex][1]).floatValue();
                     IntegrationController.frameRows[rowIndex][10] = AstroPixelProcessor.valueFormat.format(Float.valueOf(signalToNoise[rowIndex]));
                  }
               } else {
                  signalToNoise[rowIndex] = 0.0f;
                  // A failure counts only for a selected row; unselected lights are labelled not
                  // selected and do not trigger the warning.
                  if (((Boolean) IntegrationController.frameRows[rowIndex][0]).booleanValue()) {
                     IntegrationController.frameRows[rowIndex][6] = "star analysis failed";
                     IntegrationController.frameRows[rowIndex][9] = "star analysis failed";
                     IntegrationController.frameRows[rowIndex][10] = "star analysis failed";
                     analysisFailedOnAtLeastOneFrame = true;
                  } else {
                     IntegrationController.frameRows[rowIndex][6] = "not selected";
                     IntegrationController.frameRows[rowIndex][9] = "not selected";
                     IntegrationController.frameRows[rowIndex][10] = "not selected";
                  }
               }
            } else {
               IntegrationController.frameRows[rowIndex][10] = "-";
               IntegrationController.frameRows[rowIndex][9] = "-";
               IntegrationController.frameRows[rowIndex][6] = "-";
            }
            // Columns 7, 8 and 11 are reset to "-" on every row, light or not.
            IntegrationController.frameRows[rowIndex][7] = "-";
            IntegrationController.frameRows[rowIndex][8] = "-";
            IntegrationController.frameRows[rowIndex][11] = "-";
         }
         if (analysisFailedOnAtLeastOneFrame) {
            // This method only ever sets analysisFailed to true; it is cleared when
            // actionPerformed starts the next run.
            analysisFailed = true;
            JTextArea warnMessage = new JTextArea();
            warnMessage.append(System.lineSeparator() + System.lineSeparator());
            warnMessage.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
            warnMessage.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
            warnMessage.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
            warnMessage.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
            warnMessage.append("support@imaging-suite.example" + System.lineSeparator() + System.lineSeparator());
            // One warning is shown per call, however many frames failed.
            new WarningDialog().showWarning(warnMessage);
            warnMessage = null;
            signalToNoise = null;
         }
         signalToNoise = null;
         // The log line is written whenever results exist, including after a failure warning.
         com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("3) ANALYSE STARS: received all results");
      }
   }
}
