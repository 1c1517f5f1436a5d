/*
 * Handles the panel's button commands: choosing the directory for calibration masters, and
 * starting a calibration run. A run either creates masters (createCalibrationFrames) or only
 * reassigns calibration frames (reAssignCalibrationFrames). A launch resets shared static state
 * and builds a fresh calibrationDetails table. It collects unique frame sizes according to the
 * frame list option, reads the settings from the main window's controls and submits
 * master-creation tasks to IntegrationController.taskExecutor. Next it submits a CalibrationWorker
 * and a CalibrationFinishedChecker, which read the static finish flags and task references
 * declared here. started is set last so the checker does not act before the launch is complete.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Panel action handler that starts the creation of the calibration master frames.
 */
public class CalibrationPanel extends JPanel implements ActionListener
{
    /**
     * Mode strings passed as the first constructor argument of CreateMasterDarkTask and
     * MasterFlatCreator, chosen from whether dark calibration and a prepared frame list are in
     * use.
     */
    protected static String onlyDarkModeOption = "onlyDarkMode";
    protected static String onlyHotPixelModeOption = "onlyHotPixelMode";
    protected static String bothDarkModesOption = "bothDarkModes";
    protected static String darkFlatModeOption = "darkFlatMode";
    protected static String onlyFlatModeOption = "onlyFlatMode";
    protected static String onlyColdPixelModeOption = "onlyColdPixelMode";
    protected static String bothFlatModesOption = "bothFlatModes";
    /**
     * References to the submitted tasks, kept static so cancelRunningTasks and
     * CalibrationFinishedChecker.done() can reach them; done() detaches each one and sets it back
     * to null.
     */
    protected static MasterBiasCreator biasCalibrationTask;
    protected static CreateMasterDarkTask darkCalibrationTask;
    protected static CreateMasterDarkTask darkFlatCalibrationTask;
    protected static MasterFlatCreator flatModesTask;
    protected static CreateBadPixelMapTask lightCalibrationTask;
    protected static CreateBadPixelMapTask hotPixelTask;
    protected static CalibrationWorker calibrationWatcher;
    protected static CalibrationFinishedChecker finishedChecker;
    protected static final String sessionTag = IntegrationController.sessionNames[0];
    protected static String bayerPattern;
    protected static boolean forceCfa;
    protected static final Object[] emptyOptions = null;
    protected static final String frameTypeLabel = AstroPixelProcessor.frameTypes[0];
    protected static final String frameModeLabel = AstroPixelProcessor.frameModeLabels[1];
    protected static boolean higherPrecisionMasters;
    protected static String flatBlur;
    protected static String flatNormalizationMethod;
    /**
     * Cleared when a run launches and set again by CalibrationFinishedChecker.done(), so it is
     * false for the whole of a run.
     */
    public static boolean readyToRun = true;
    /**
     * Reset to false at each launch and set by cancelRunningTasks; when it is true the checker
     * logs the step name again during cleanup.
     */
    public static boolean cancelRequested = false;
    /**
     * Finish flags awaited by CalibrationFinishedChecker in the order lights, calibrations,
     * masters. Each is reset to false at launch, and this class sets them true for any part that
     * gets no task.
     */
    protected static boolean calibrationsFinished = false;
    protected static boolean lightsFinished = false;
    protected static boolean mastersFinished = false;
    /**
     * Read by CalibrationFinishedChecker, which waits for it to become true before it watches the
     * single-task pool queue.
     */
    boolean tasksQueued = false;
    protected static boolean useDarkFrames = true;
    protected static boolean useFlatFrames = true;
    protected static boolean useBiasFrames = true;
    /**
     * True for the second and third frame list options, which fill the unique size list and add
     * bad pixel map tasks.
     */
    protected static boolean usePreparedList = false;
    protected static boolean colorOptionOne;
    protected static boolean darkScaling;
    protected static ArrayList calibrationPairs;
    protected static double hotPixelKappa;
    protected static double percentScale;
    /**
     * Result of IntegrationController.setControlsEnabled at launch, later handed by the checker to
     * FrameDetailsUpdater.
     */
    boolean flatsSelected;
    protected static double workloadWeight;
    protected static int frameCount = 0;
    protected static int completedCount = 0;
    private boolean useDarkCalibration = true;
    /**
     * Number of tasks submitted in the current launch; copied into totalTasks to work out
     * progressStep.
     */
    private int pendingTaskCount;
    protected static int currentStep;
    private int totalTasks;
    protected static double progressStep;
    /**
     * Gate for CalibrationFinishedChecker: false during setup and true only after both watchers
     * have been submitted.
     */
    protected static boolean started;
    public static boolean useDefaultDirectory;
    public static File calibrationMastersDirectory;

    /**
     * Both paths that show the directory chooser read element 0 as the chosen File and element 1
     * as the default-directory flag. A launch runs in a fixed order: frame check, state reset,
     * size collection, settings capture, task submission, the two watchers, and finally the
     * started gate.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        int[] sizeKey;
        Object[] sizeEntry;
        if ("setCalibrationMastersDirectory".equals(evt.getActionCommand()))
        {
            // The chooser is keyed by the string createCalibrationMastersSource and its result
            // replaces both static directory fields at once.
            Object[] analysisSaveTarget = GeneralFrameSaver.showSaveDirectoryChooser("createCalibrationMastersSource");
            calibrationMastersDirectory = (File)analysisSaveTarget[0];
            useDefaultDirectory = (Boolean)analysisSaveTarget[1];
            // The tooltip is updated only for an explicitly chosen, non-null directory; otherwise
            // the old text stays.
            if ((useDefaultDirectory == false) && (calibrationMastersDirectory != null))
            {
                AstroPixelProcessor.saveMastersDirectoryButton.setToolTipText(
                "<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">" +
                "\r\nCurrent Save Directory:<br><br><b>" + calibrationMastersDirectory +  "</b><br><br>Click this button to choose where to save the calibration master frames.<br><br>" + 
                "\r\n</font>" +
                "\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
            }
        }
        else if ("createCalibrationFrames".equals(evt.getActionCommand()) | "reAssignCalibrationFrames".equals(evt.getActionCommand()))
        {
            // Both run commands reach this branch. The default-directory flag is cleared here, and
            // the chooser further down runs only if the flag is true again by then.
            useDefaultDirectory = false;
            // With no frame table there is nothing to calibrate, so a message is shown and the
            // method returns before any shared state or readyToRun changes.
            if (IntegrationController.frameRows == null)
            {
                JTextArea dialogText = new JTextArea();
                dialogText.setEditable(false);
                dialogText.setFont(AstroPixelProcessor.messageFont);
                dialogText.setBackground(Color.DARK_GRAY);
                dialogText.setForeground(new Color(204, 255, 255));
                dialogText.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                dialogText.append("No frames available, so nothing to do...");
                dialogText.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, 
                dialogText, "No frames available", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                evt = null;
                sizeEntry = null;
                return;
            }
            // Counters and the started gate are reset before the progress console is created and
            // the watchers are submitted.
            frameCount = 0;
            completedCount = 0;
            started = false;
            pendingTaskCount = 0;
            currentStep = 0;
            // The console is stored where CalibrationFinishedChecker.done() disposes of it and
            // sets it back to null.
            IntegrationController2.progressMonitor = new ConsolePanel(AstroPixelProcessor.mainFrame, "2) CALIBRATE", 
            "2) CALIBRATE: starting data calibration", true, AstroPixelProcessor.defaultTimeoutMs);
            readyToRun = false;
            cancelRequested = false;
            // Flags held in ProcessingFlags, RegistrationPanel and NormalizationState are reset
            // for the new run.
            ProcessingFlags.starAnalysisFinished = false;
            ProcessingFlags.analysisFailed = false;
            RegistrationPanel.mosaicMode = false;
            RegistrationPanel.failureReported = false;
            NormalizationState.pendingSaveFlag = false;
            NormalizationState.resetFlag = false;
            IntegrationController.startProcessing(new String("2) CALIBRATE"));
            IntegrationController.cancelWorkers();
            flatsSelected = IntegrationController.setControlsEnabled(false, false, false, true, true);
            // All three frame-use switches start as true on every launch.
            useFlatFrames = true;
            useBiasFrames = true;
            useDarkFrames = true;
            // These must be false before the checker is submitted, or its waits would pass on
            // values left over from the previous run.
            calibrationsFinished = false;
            lightsFinished = false;
            mastersFinished = false;
            // Cached files and master frames held in CalibrationWorker2 are cleared for bias,
            // dark, flat and bad pixel map, so nothing loaded in an earlier run is reused.
            CalibrationWorker2.lastBiasFile = null;
            CalibrationWorker2.masterBias = null;
            CalibrationWorker2.lastDarkFile = null;
            CalibrationWorker2.masterDark = null;
            CalibrationWorker2.lastFlatFile = null;
            CalibrationWorker2.masterFlat = null;
            CalibrationWorker2.lastBadPixelFile = null;
            CalibrationWorker2.masterBadPixelMap = null;
            // Results of later stages are dropped together with the calibration details, which are
            // rebuilt just below.
            IntegrationController.calibrationDetails = null;
            IntegrationController.starAnalysisResults = null;
            IntegrationController.registrationResults = null;
            IntegrationController.normalizationResults = null;
            // One row per frame row, 11 columns each: column 0 holds a File with an empty path,
            // column 9 holds false, and the rest are null.
            IntegrationController.calibrationDetails = new Object[IntegrationController.frameRows.length][11];
            for (int j = 0; j < IntegrationController.frameRows.length; j++)
            {
                IntegrationController.calibrationDetails[j][0] = new File("");
                IntegrationController.calibrationDetails[j][1] = null;
                IntegrationController.calibrationDetails[j][2] = null;
                IntegrationController.calibrationDetails[j][3] = null;
                IntegrationController.calibrationDetails[j][4] = null;
                IntegrationController.calibrationDetails[j][5] = null;
                IntegrationController.calibrationDetails[j][6] = null;
                IntegrationController.calibrationDetails[j][7] = null;
                IntegrationController.calibrationDetails[j][8] = null;
                IntegrationController.calibrationDetails[j][9] = false;
                IntegrationController.calibrationDetails[j][10] = null;
            }
            // The selected frame list option sets usePreparedList and uniqueIDs and decides how
            // uniqueSizes is filled; the first option leaves the list empty.
            String frameListOption = AstroPixelProcessor.frameListOptionCombo.getItemAt(AstroPixelProcessor.frameListOptionCombo.getSelectedIndex());
            ArrayList uniqueSizes = new ArrayList();
            boolean uniqueIDs = false;
            if (frameListOption.equals(AstroPixelProcessor.frameListOptions[0]) == true)
            {
                usePreparedList = false;
                uniqueIDs = false;
            }
            else if (frameListOption.equals(AstroPixelProcessor.frameListOptions[1]) == true)
            {
                usePreparedList = true;
                uniqueIDs = false;
                for (int i = 0; i < IntegrationController.frameRows.length; i++)
                {
                    // Only rows selected in column 0 whose column 1 type starts with frame type 0,
                    // 1, 2, 7 or 8 contribute a size.
                    if ((((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[0]) == true) || (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[1]) == true) ||
                    (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[2]) == true) || (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[7]) == true) ||
                    (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[8]) == true))
                    {
                        if ((boolean)((Boolean)IntegrationController.frameRows[i][0]) == true)
                        {
                            // Count unique image sizes
                            int[] lightSize = (int[])IntegrationController.frameRows[i][14];
                            // The size comes from column 14. A 2-element array is used as it
                            // stands, and a 4-element array contributes elements 2 and 3, e.g. {0,
                            // 0, 3000, 2000} gives 3000 x 2000. A null array or any other length
                            // leaves 0 x 0.
                            sizeKey = new int[2];
                            if (lightSize != null)
                            {
                                if (lightSize.length == 2)
                                {
                                    sizeKey[0] = lightSize[0];
                                    sizeKey[1] = lightSize[1];
                                }
                                else if (lightSize.length == 4)
                                {
                                    sizeKey[0] = lightSize[2];
                                    sizeKey[1] = lightSize[3];
                                }
                            }
                            sizeEntry = null;
                            boolean sizeExists = false;
                            // Linear search for an equal pair; each Integer entry is unboxed
                            // against an int, so the comparison is numeric.
                            for (int j = 0; j < uniqueSizes.size(); j++)
                            {
                                sizeEntry = (Object[])uniqueSizes.get(j);
                                if (((Integer)sizeEntry[0] == sizeKey[0]) && ((Integer)sizeEntry[1] == sizeKey[1]))
                                {
                                    sizeExists = true;
                                    break;
                                }
                            }
                            // New sizes are stored as a two-element Object array of boxed ints, so
                            // each size appears once, in first-seen order.
                            if (sizeExists == false)
                            {
                                sizeEntry = new Object[2];
                                sizeEntry[0] = sizeKey[0];
                                sizeEntry[1] = sizeKey[1];
                                uniqueSizes.add(sizeEntry);
                                sizeEntry = null;
                            }
                            sizeEntry = null;
                        }
                    }
                }
            }
            else if (frameListOption.equals(AstroPixelProcessor.frameListOptions[2]) == true)
            {
                usePreparedList = true;
                uniqueIDs = true;
                // Third option: selected light frames are gathered first, then only calibration
                // frame sizes that match no light frame size are kept.
                ArrayList lightFrames = new ArrayList();
                // First, create a list of the light frames
                for (int i = 0; i < IntegrationController.frameRows.length; i++)
                {
                    if (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[6]) == true)
                    {
                        if ((boolean)((Boolean)IntegrationController.frameRows[i][0]) == true)
                        {
                            // Each light entry holds the file from column 2, columns 16 and 12,
                            // and the size pair in slots 3 and 4; the pair stays 0 x 0 when column
                            // 14 is null or of another length.
                            sizeEntry = new Object[5];
                            sizeEntry[0] = (File)IntegrationController.frameRows[i][2];
                            sizeEntry[1] = (String)IntegrationController.frameRows[i][16];
                            sizeEntry[2] = (String)IntegrationController.frameRows[i][12];
                            int[] lightSize = (int[])IntegrationController.frameRows[i][14];
                            sizeEntry[3] = Integer.valueOf(0);
                            sizeEntry[4] = Integer.valueOf(0);
                            if (lightSize != null)
                            {
                                if (lightSize.length == 2)
                                {
                                    sizeEntry[3] = lightSize[0];
                                    sizeEntry[4] = lightSize[1];
                                }
                                else if (lightSize.length == 4)
                                {
                                    sizeEntry[3] = lightSize[2];
                                    sizeEntry[4] = lightSize[3];
                                }
                            }
                            lightFrames.add(sizeEntry);
                            sizeEntry = null;
                        }
                    }
                }
                // Fixed before the second pass, which only reads lightFrames.
                int sizeCount = lightFrames.size();
                // now go through the calibration frames and collect the unique sizes
                // that match none of the light frame sizes
                for (int i = 0; i < IntegrationController.frameRows.length; i++)
                {
                    if ((((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[0]) == true) || (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[1]) == true) ||
                    (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[2]) == true) || (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[7]) == true) ||
                    (((String)IntegrationController.frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[8]) == true))
                    {
                        if ((boolean)((Boolean)IntegrationController.frameRows[i][0]) == true)
                        {
                            boolean matchFound = false;
                            int[] lightSize = (int[])IntegrationController.frameRows[i][14];
                            sizeKey = new int[2];
                            if (lightSize != null)
                            {
                                if (lightSize.length == 2)
                                {
                                    sizeKey[0] = lightSize[0];
                                    sizeKey[1] = lightSize[1];
                                }
                                else if (lightSize.length == 4)
                                {
                                    sizeKey[0] = lightSize[2];
                                    sizeKey[1] = lightSize[3];
                                }
                            }
                            sizeEntry = null;
                            // A calibration frame is dropped as soon as any light frame has the
                            // same size. With lights at 3000 x 2000, a dark of that size is
                            // skipped while one at 1500 x 1000 is added to uniqueSizes.
                            for (int lightRow = 0; lightRow < sizeCount; lightRow++)
                            {
                                sizeEntry = (Object[])lightFrames.get(lightRow);
                                int lightWidth = (Integer)sizeEntry[3];
                                int lightHeight = (Integer)sizeEntry[4];
                                if ((lightWidth == sizeKey[0]) && (lightHeight == sizeKey[1]))
                                {
                                    matchFound = true;
                                    sizeEntry = null;
                                    break;
                                }
                                sizeEntry = null;
                            }
                            if (matchFound == false)
                            {
                                // Check for duplicate size entries
                                boolean sizeExists = false;
                                // Same duplicate check as for the second option, written as a
                                // while loop.
                                int j = 0;
                                while (j < uniqueSizes.size())
                                {
                                    sizeEntry = (Object[])uniqueSizes.get(j);
                                    if (((Integer)sizeEntry[0] == sizeKey[0]) && ((Integer)sizeEntry[1] == sizeKey[1]))
                                    {
                                        // Duplicate found, so stop
                                        sizeExists = true;
                                        break;
                                    }
                                    j++;
                                }
                                if (sizeExists == false)
                                {
                                    sizeEntry = new Object[2];
                                    sizeEntry[0] = sizeKey[0];
                                    sizeEntry[1] = sizeKey[1];
                                    uniqueSizes.add(sizeEntry);
                                    sizeEntry = null;
                                }
                                sizeEntry = null;
                            }
                        }
                    }
                }
                sizeEntry = null;
            }
            // Settings are read from the main window once at launch; later changes to the controls
            // reach neither the static fields nor the locals until the next launch.
            if (AstroPixelProcessor.useDarkCalibrationCheckBox.isSelected() == true)
            {
                useDarkCalibration = true;
            }
            else
            {
                useDarkCalibration = false;
            }
            if (AstroPixelProcessor.darkModeCheckBox.isSelected() == true)
            {
                higherPrecisionMasters = true;
            }
            else
            {
                higherPrecisionMasters = false;
            }
            bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            if (AstroPixelProcessor.forceCfaCheckBox.isSelected() == true)
            {
                forceCfa = true;
            }
            else
            {
                forceCfa = false;
            }
            String biasIntegrationMethod = AstroPixelProcessor.masterBiasIntegrationComboBox.getItemAt(AstroPixelProcessor.masterBiasIntegrationComboBox.getSelectedIndex());
            float biasKappaLow = AstroPixelProcessor.biasKappaLowComboBox.getItemAt(AstroPixelProcessor.biasKappaLowComboBox.getSelectedIndex());
            float biasKappaHigh = AstroPixelProcessor.biasKappaHighComboBox.getItemAt(AstroPixelProcessor.biasKappaHighComboBox.getSelectedIndex());
            String biasRejection = AstroPixelProcessor.biasRejectionComboBox.getItemAt(AstroPixelProcessor.biasRejectionComboBox.getSelectedIndex());
            colorOptionOne = false;
            if (AstroPixelProcessor.colorOptionOneCheckBox.isSelected() == true)
            {
                colorOptionOne = true;
            }
            else
            {
                colorOptionOne = false;
            }
            String darkFlatIntegrationMethod = AstroPixelProcessor.masterDarkFlatIntegrationComboBox.getItemAt(AstroPixelProcessor.masterDarkFlatIntegrationComboBox.getSelectedIndex());
            float darkFlatKappaLow = AstroPixelProcessor.darkFlatKappaLowComboBox.getItemAt(AstroPixelProcessor.darkFlatKappaLowComboBox.getSelectedIndex());
            float darkFlatKappaHigh = AstroPixelProcessor.darkFlatKappaHighComboBox.getItemAt(AstroPixelProcessor.darkFlatKappaHighComboBox.getSelectedIndex());
            String darkFlatRejection = AstroPixelProcessor.darkFlatRejectionComboBox.getItemAt(AstroPixelProcessor.darkFlatRejectionComboBox.getSelectedIndex());
            darkScaling = false;
            if (AstroPixelProcessor.darkScalingBox.isSelected() == true)
            {
                darkScaling = true;
            }
            else
            {
                darkScaling = false;
            }
            String darkIntegrationMethod = AstroPixelProcessor.masterDarkIntegrationComboBox.getItemAt(AstroPixelProcessor.masterDarkIntegrationComboBox.getSelectedIndex());
            float darkKappaLow = AstroPixelProcessor.darkKappaLowComboBox.getItemAt(AstroPixelProcessor.darkKappaLowComboBox.getSelectedIndex());
            float darkKappaHigh = AstroPixelProcessor.darkKappaHighComboBox.getItemAt(AstroPixelProcessor.darkKappaHighComboBox.getSelectedIndex());
            String darkRejection = AstroPixelProcessor.darkRejectionComboBox.getItemAt(AstroPixelProcessor.darkRejectionComboBox.getSelectedIndex());
            String flatIntegrationMethod = AstroPixelProcessor.masterFlatIntegrationComboBox.getItemAt(AstroPixelProcessor.masterFlatIntegrationComboBox.getSelectedIndex());
            float flatKappaLow = AstroPixelProcessor.flatKappaLowComboBox.getItemAt(AstroPixelProcessor.flatKappaLowComboBox.getSelectedIndex());
            float flatKappaHigh = AstroPixelProcessor.flatKappaHighComboBox.getItemAt(AstroPixelProcessor.flatKappaHighComboBox.getSelectedIndex());
            String flatRejection = AstroPixelProcessor.flatRejectionComboBox.getItemAt(AstroPixelProcessor.flatRejectionComboBox.getSelectedIndex());
            flatBlur = AstroPixelProcessor.flatBlurComboBox.getItemAt(AstroPixelProcessor.flatBlurComboBox.getSelectedIndex());
            flatNormalizationMethod = AstroPixelProcessor.flatNormalizationMethodComboBox.getItemAt(AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedIndex());
            int colorIndex = 1;
            boolean matchDarkExposures = false;
            boolean biasRejectionMap = false;
            boolean darkFlatRejectionMap = false;
            boolean darkRejectionMap = false;
            boolean flatRejectionMap = false;
            // Each of the four rejection-map switches below goes only to the master of the same
            // kind.
            if (AstroPixelProcessor.greenAlpha2CheckBox.isSelected() == true)
            {
                matchDarkExposures = true;
            }
            else
            {
                matchDarkExposures = false;
            }
            if (AstroPixelProcessor.masterBiasCheckBox.isSelected() == true)
            {
                biasRejectionMap = true;
            }
            else
            {
                biasRejectionMap = false;
            }
            if (AstroPixelProcessor.masterDarkFlatCheckBox.isSelected() == true)
            {
                darkFlatRejectionMap = true;
            }
            else
            {
                darkFlatRejectionMap = false;
            }
            if (AstroPixelProcessor.masterDarkCheckBox.isSelected() == true)
            {
                darkRejectionMap = true;
            }
            else
            {
                darkRejectionMap = false;
            }
            if (AstroPixelProcessor.masterFlatCheckBox.isSelected() == true)
            {
                flatRejectionMap = true;
            }
            else
            {
                flatRejectionMap = false;
            }
            hotPixelKappa = AstroPixelProcessor.hotPixelKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelKappaComboBox.getSelectedIndex());
            // The selected percentage is cast to int and divided by 100f, e.g. 25 becomes 0.25.
            percentScale = (((int)AstroPixelProcessor.coldPixelPercentageComboBox.getItemAt(AstroPixelProcessor.coldPixelPercentageComboBox.getSelectedIndex()))/100f);
            calibrationPairs = null;
            // Fresh list for this run; CalibrationFinishedChecker.done() sets it back to null.
            calibrationPairs = new ArrayList();
            IntegrationController.recountFrames();
            // If the default-directory flag is true again at this point, the chooser is shown
            // before any task is made. Its result then decides the directory passed to every task.
            if (useDefaultDirectory == true)
            {
                Object[] analysisSaveTarget = GeneralFrameSaver.showSaveDirectoryChooser("createCalibrationMastersSource");
                calibrationMastersDirectory = (File)analysisSaveTarget[0];
                useDefaultDirectory = (Boolean)analysisSaveTarget[1];
                if ((useDefaultDirectory == false) && (calibrationMastersDirectory != null))
                {
                    AstroPixelProcessor.saveMastersDirectoryButton.setToolTipText(
                    "<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">" +
                    "\r\nCurrent Save Directory:<br><br><b>" + calibrationMastersDirectory +  "</b><br><br>Click this button to choose where to save the calibration master frames.<br><br>" + 
                    "\r\n</font>" +
                    "\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
                }
            }
            // Only createCalibrationFrames submits tasks, and each submission adds one to
            // pendingTaskCount.
            if ("createCalibrationFrames".equals(evt.getActionCommand()))
            {
                // Create bad pixel maps and master frames
                if (usePreparedList == true)
                {
                    // The bad pixel map task gets its first two flags from which kinds of master
                    // are selected. With neither kind selected, no task is made and lightsFinished
                    // is set directly.
                    if ((IntegrationController.selectedMasterDarkCount != 0) && (IntegrationController.selectedMasterFlatCount == 0))
                    {
                        // Dark frames
                        pendingTaskCount++;
                        lightCalibrationTask = new CreateBadPixelMapTask(true, false, false,
                        uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                        lightCalibrationTask.addPropertyChangeListener(lightCalibrationTask);
                        IntegrationController.taskExecutor.submit(lightCalibrationTask);
                    }
                    else if ((IntegrationController.selectedMasterFlatCount != 0) && (IntegrationController.selectedMasterDarkCount == 0))
                    {
                        // Flat frames
                        pendingTaskCount++;
                        lightCalibrationTask = new CreateBadPixelMapTask(false, true, false,
                        uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                        lightCalibrationTask.addPropertyChangeListener(lightCalibrationTask);
                        IntegrationController.taskExecutor.submit(lightCalibrationTask);
                    }
                    else if ((IntegrationController.selectedMasterDarkCount != 0) && (IntegrationController.selectedMasterFlatCount != 0))
                    {
                        // Dark and flat frames
                        pendingTaskCount++;
                        lightCalibrationTask = new CreateBadPixelMapTask(true, true, false,
                        uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                        lightCalibrationTask.addPropertyChangeListener(lightCalibrationTask);
                        IntegrationController.taskExecutor.submit(lightCalibrationTask);
                    }
                    else
                    {
                        lightsFinished = true;
                    }
                }
                else
                {
                    // Without a prepared list no bad pixel map task is made, so both matching
                    // flags are set here.
                    lightsFinished = true;
                    mastersFinished = true;
                }
                // Already true when the master tasks below are submitted; the branch just after
                // sets it again when no calibration frames are selected.
                calibrationsFinished = true;
                if ((IntegrationController.selectedBiasCount == 0) && (IntegrationController.selectedDarkCount == 0)
                && (IntegrationController.selectedDarkFlatCount == 0) && (IntegrationController.selectedFlatCount == 0))
                {
                    calibrationsFinished = true;
                }
                else
                {
                    // Generate a master bias file, if bias frames exist and dark
                    // calibration is being used
                    if ((IntegrationController.selectedBiasCount != 0) && (useDarkCalibration == true))
                    {
                        pendingTaskCount++;
                        biasCalibrationTask = new MasterBiasCreator(biasIntegrationMethod, 
                        biasRejection, biasKappaLow, biasKappaHigh, biasRejectionMap, calibrationMastersDirectory);
                        biasCalibrationTask.addPropertyChangeListener(biasCalibrationTask);
                        IntegrationController.taskExecutor.submit(biasCalibrationTask);
                    }
                    // The dark mode follows two switches. With both useDarkCalibration and
                    // usePreparedList it is bothDarkModes, with dark calibration alone
                    // onlyDarkMode, and with the prepared list alone onlyHotPixelMode. When both
                    // are off no dark task is submitted.
                    if (IntegrationController.selectedDarkCount != 0)
                    {
                        if ((useDarkCalibration == true) && (usePreparedList == true))
                        {
                            pendingTaskCount++;
                            darkCalibrationTask = new CreateMasterDarkTask(bothDarkModesOption, 
                            darkIntegrationMethod, darkRejection, darkKappaLow, darkKappaHigh, darkRejectionMap, matchDarkExposures,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            darkCalibrationTask.addPropertyChangeListener(darkCalibrationTask);
                            IntegrationController.taskExecutor.submit(darkCalibrationTask);
                        }
                        else if ((useDarkCalibration == true) && (usePreparedList == false))
                        {
                            pendingTaskCount++;
                            darkCalibrationTask = new CreateMasterDarkTask(onlyDarkModeOption,
                            darkIntegrationMethod, darkRejection, darkKappaLow, darkKappaHigh, darkRejectionMap, matchDarkExposures,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            darkCalibrationTask.addPropertyChangeListener(darkCalibrationTask);
                            IntegrationController.taskExecutor.submit(darkCalibrationTask);
                        }
                        else if ((useDarkCalibration == false) && (usePreparedList == true))
                        {
                            pendingTaskCount++;
                            darkCalibrationTask = new CreateMasterDarkTask(onlyHotPixelModeOption,
                            darkIntegrationMethod, darkRejection, darkKappaLow, darkKappaHigh, darkRejectionMap, matchDarkExposures,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            darkCalibrationTask.addPropertyChangeListener(darkCalibrationTask);
                            IntegrationController.taskExecutor.submit(darkCalibrationTask);
                        }
                    }
                    // The dark-flat master is submitted whenever dark-flat frames are selected,
                    // whatever the two switches above are.
                    if (IntegrationController.selectedDarkFlatCount != 0)
                    {
                        pendingTaskCount++;
                        // The dark-flat master uses the darkFlatRejectionMap setting, while the dark
                        // master above uses darkRejectionMap. Both use matchDarkExposures.
                        darkFlatCalibrationTask = new CreateMasterDarkTask(darkFlatModeOption, 
                        darkFlatIntegrationMethod, darkFlatRejection, darkFlatKappaLow, darkFlatKappaHigh, darkFlatRejectionMap, matchDarkExposures,
                        uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                        darkFlatCalibrationTask.addPropertyChangeListener(darkFlatCalibrationTask);
                        IntegrationController.taskExecutor.submit(darkFlatCalibrationTask);
                    }
                    // Flats follow the same two switches: bothFlatModes, onlyFlatMode or
                    // onlyColdPixelMode, and no flat task when both are off.
                    if (IntegrationController.selectedFlatCount != 0)
                    {
                        if ((useDarkCalibration == true) && (usePreparedList == true))
                        {
                            pendingTaskCount++;
                            flatModesTask = new MasterFlatCreator(bothFlatModesOption, 
                            flatIntegrationMethod, flatRejection, flatKappaLow, flatKappaHigh, flatRejectionMap,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            flatModesTask.addPropertyChangeListener(flatModesTask);
                            IntegrationController.taskExecutor.submit(flatModesTask);
                        }
                        else if ((useDarkCalibration == true) && (usePreparedList == false))
                        {
                            pendingTaskCount++;
                            flatModesTask = new MasterFlatCreator(onlyFlatModeOption, 
                            flatIntegrationMethod, flatRejection, flatKappaLow, flatKappaHigh, flatRejectionMap,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            flatModesTask.addPropertyChangeListener(flatModesTask);
                            IntegrationController.taskExecutor.submit(flatModesTask);
                        }
                        else if ((useDarkCalibration == false) && (usePreparedList == true))
                        {
                            pendingTaskCount++;
                            flatModesTask = new MasterFlatCreator(onlyColdPixelModeOption, 
                            flatIntegrationMethod, flatRejection, flatKappaLow, flatKappaHigh, flatRejectionMap,
                            uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                            flatModesTask.addPropertyChangeListener(flatModesTask);
                            IntegrationController.taskExecutor.submit(flatModesTask);
                        }
                    }
                }
                if (usePreparedList == true)
                {
                    pendingTaskCount++;
                    // A second bad pixel map task, with only its third flag set, is added to every
                    // prepared-list run.
                    hotPixelTask = new CreateBadPixelMapTask(false, false, true,
                    uniqueSizes, uniqueIDs, calibrationMastersDirectory);
                    hotPixelTask.addPropertyChangeListener(hotPixelTask);
                    IntegrationController.taskExecutor.submit(hotPixelTask);
                }
                else
                {
                    lightsFinished = true;
                    mastersFinished = true;
                }
            }
            else
            {
                // reAssignCalibrationFrames: no master frames are created
                lightsFinished = true;
                // With all three flags set, the checker passes these waits and is held only by
                // tasksQueued, the task queue and the frame list.
                mastersFinished = true;
                calibrationsFinished = true;
            }
            evt = null;
            sizeEntry = null;
            // progressStep is the share of progress each task accounts for, e.g. 4 tasks gives
            // 0.25; with no tasks the double division yields positive infinity rather than an
            // exception.
            totalTasks = pendingTaskCount;
            progressStep = 1.0/((double)totalTasks);
            // The console starts only after every task has been submitted; the two watchers then
            // go to the same executor as the tasks.
            IntegrationController2.progressMonitor.startWorker();
            calibrationWatcher = null;
            calibrationWatcher = new CalibrationWorker(this);
            IntegrationController.taskExecutor.submit(calibrationWatcher);
            finishedChecker = null;
            finishedChecker = new CalibrationFinishedChecker(this);
            IntegrationController.taskExecutor.submit(finishedChecker);
            // Set only after the checker has been submitted; the checker's first loop waits on
            // this flag, so it cannot act before every task and flag is in place.
            started = true;
            // When the default-directory flag is still true at this point, the run is cancelled
            // through cancelRunningTasks straight after launch.
            if (useDefaultDirectory == true)
            {
                cancelRunningTasks();
            }
        }
    }

    /**
     * Cancels, with interruption, every task that exists and is not yet done, including
     * calibrationWatcher but not finishedChecker, and then sets cancelRequested. The null and
     * isDone checks skip tasks that were never created or have already finished.
     * CalibrationFinishedChecker.done() calls this method on failure, and its cleanup still runs
     * afterwards.
     */
    protected static void cancelRunningTasks()
    {
        if ((lightCalibrationTask != null) && (lightCalibrationTask.isDone() == false))
        {
            lightCalibrationTask.cancel(true);
        }
        if ((biasCalibrationTask != null) && (biasCalibrationTask.isDone() == false))
        {
            biasCalibrationTask.cancel(true);
        }
        if ((darkCalibrationTask != null) && (darkCalibrationTask.isDone() == false))
        {
            darkCalibrationTask.cancel(true);
        }
        if ((darkFlatCalibrationTask != null)  && (darkFlatCalibrationTask.isDone() == false))
        {
            darkFlatCalibrationTask.cancel(true);
        }
        if ((flatModesTask != null) && (flatModesTask.isDone() == false))
        {
            flatModesTask.cancel(true);
        }
        if ((hotPixelTask != null) && (hotPixelTask.isDone() == false))
        {
            hotPixelTask.cancel(true);
        }
        if ((calibrationWatcher != null) && (calibrationWatcher.isDone() == false))
        {
            calibrationWatcher.cancel(true);
        }
        cancelRequested = true;
    }
}
