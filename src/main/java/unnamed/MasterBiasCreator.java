/*
 * Builds one master frame per group of selected frameTypes[3] frames in the shared frame table and
 * writes each to outputDirectory, with an optional rejection map beside it. doInBackground runs
 * createMasterBiasFrames, which polls CalibrationPanel, FrameListPanel and the task pools until
 * earlier work settles, then copies the tables and gives every selected frame a group number. For
 * each group it runs an IntegrationWorker, a NoiseAnalysisWorker and one or two GeneralFrameSaver
 * workers in turn, waiting on each. configureForFrameCount must run for a group before its
 * integrator is built, because it rewrites the mode, filter, sigma and rejection-map fields that
 * the integrator and saver read. done() walks the result, which has four slots per group, submits
 * a FrameDetailsUpdater for each saved file, and sets back the CalibrationPanel flags that the
 * constructor cleared.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Progress is scaled into the share of the overall calibrate bar given by
 * CalibrationPanel.progressStep and currentStep, and propertyChange copies it to
 * IntegrationController2.progressMonitor; the raw SwingWorker result is the Object[] built by
 * createMasterBiasFrames.
 */
public class MasterBiasCreator extends SwingWorker implements PropertyChangeListener {
    /**
     * Method handed to the IntegrationWorker and recorded in masterMetadata slot 6 for the group
     * being built.
     */
    private String integrationMode;
    /**
     * The caller's choice, never reassigned, so each group is compared against it again in
     * configureForFrameCount.
     */
    private String selectedIntegrationMode;
    /**
     * Rejection method for the current group; rejectionFilters[0] turns off both the sigma entries
     * in the metadata and the rejection map.
     */
    private String rejectionFilter;
    /**
     * Sigma limits passed to the integrator and stored in masterMetadata slots 10 and 11; rounded
     * to five decimals for each group.
     */
    private float lowSigma;
    private float highSigma;
    /**
     * The caller's rejection-map setting; it is assigned only in the constructor, and
     * useRejectionMap is derived from it again for each group.
     */
    private boolean rejectionEnabled;
    /**
     * Recomputed in configureForFrameCount for each group; read by the IntegrationWorker
     * constructor, by the disk-space estimate and by the decision to save a second file ending in
     * -rm.
     */
    private boolean useRejectionMap;
    /**
     * A new 23-slot array for each group; only slots 6 to 11 are written here, and it is handed to
     * the master's saver, then dropped.
     */
    private Object[] masterMetadata;
    /**
     * Target directory for both the master save and the rejection-map save.
     */
    private File outputDirectory;

    /**
     * Clears CalibrationPanel.calibrationsFinished and useDarkFrames; done() sets useDarkFrames
     * back to true on every path, and sets calibrationsFinished only when the flat, dark and
     * dark-flat tasks are null.
     */
    public MasterBiasCreator(String selectedIntegrationMode, String rejectionFilter,
                             float lowSigma, float highSigma, boolean useRejectionMap, File outputDirectory) {
        this.selectedIntegrationMode = selectedIntegrationMode;
        // integrationMode starts out equal to selectedIntegrationMode. configureForFrameCount replaces it only when
        // selectedIntegrationMode is integrationMethods[3]; otherwise the value given here is used for every
        // group.
        this.integrationMode = selectedIntegrationMode;
        this.rejectionFilter = rejectionFilter;
        this.lowSigma = lowSigma;
        this.highSigma = highSigma;
        this.useRejectionMap = useRejectionMap;
        // Both start from the same argument, but only useRejectionMap is rewritten per group, so
        // rejectionEnabled keeps the original choice for the later groups.
        this.rejectionEnabled = useRejectionMap;
        CalibrationPanel.calibrationsFinished = false;
        CalibrationPanel.useDarkFrames = false;
        this.outputDirectory = outputDirectory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        if ("progress" == propertyName) {
            int progress = (int)e.getNewValue();
            // The new value is the worker's 0 to 100 progress, used both for the bar and for the
            // status text.
            IntegrationController2.progressMonitor.setProgress(progress);
            // For example, a progress of 42 gives the text "Completed 42% " followed by a line
            // break.
            String m = String.format("Completed %d%% \n", progress);
            IntegrationController2.progressMonitor.setStatusText(m);
            // A cancel on the monitor is passed on with cancel(true), which interrupts the
            // background thread; once the worker is done, nothing further happens here.
            if(IntegrationController2.progressMonitor.isCancelled() || isDone()) {
                if(IntegrationController2.progressMonitor.isCancelled()) {
                    cancel(true);
                }
                else if(isDone()) {
                }
            }
        }
    }

    /**
     * configureForFrameCount determines what parameters to use for the master bias integration and also
     * saves them in masterMetadata
     *
     */
    private void configureForFrameCount(int frameCount) {
        // A new array on each call, so no slot from the previous group carries over; every slot
        // outside 6 to 11 stays null.
        masterMetadata = null;
        masterMetadata = new Object[23];

        // Only integrationMethods[3] derives the settings from the count; for any other mode the
        // fields keep their values and are only rounded and recorded below. Example: 8 frames give
        // integrationMethods[0] (8 is not under 8) with rejectionFilters[2] and sigmas 6 and 2,
        // while 3 frames give integrationMethods[1] with rejectionFilters[0].
        if(selectedIntegrationMode.equals(AstroPixelProcessor.integrationMethods[3])) {
            if(frameCount < 8) {
                integrationMode = AstroPixelProcessor.integrationMethods[1];
            } else {
                integrationMode = AstroPixelProcessor.integrationMethods[0];
            }
            if(frameCount <= 4) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
                lowSigma = 6f;
                highSigma = 2f;
            } else if(frameCount > 4 && frameCount <= 8) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                lowSigma = 6f;
                highSigma = 2f;
            } else if(frameCount > 8 && frameCount <= 12) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                lowSigma = 6f;
                highSigma = 2.1f;
            } else if(frameCount > 12 && frameCount <= 16) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                lowSigma = 6f;
                highSigma = 2.2f;
            } else {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[4];
                if(frameCount < 32) {
                    lowSigma = 6f + (2f * (((float)frameCount - 16f) / 16f));
                    highSigma = 2.5f + (1.5f * (((float)frameCount - 16f) / 16f));
                } else {
                    lowSigma = 8f;
                    highSigma = 4f;
                }
            }
        }

        // Rounding runs in every mode, so sigmas supplied by the caller are also cut to five
        // decimals before they reach the integrator and the metadata.
        this.lowSigma = RoundingUtil.roundToFiveDecimals(lowSigma);
        this.highSigma = RoundingUtil.roundToFiveDecimals(highSigma);

        // A rejection map is produced only when the rejection method is not rejectionFilters[0]
        // and the caller enabled it.
        if(!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            if(rejectionEnabled) {
                useRejectionMap = true;
            } else {
                useRejectionMap = false;
            }
        } else {
            useRejectionMap = false;
        }

        // Slots 6 and 7 record the mode and filter actually used for this group, including any
        // replacement made above.
        masterMetadata[6] = integrationMode;
        masterMetadata[7] = rejectionFilter;
        // Sigma values are stored only when a rejection method other than rejectionFilters[0] is
        // active. Slot 9 is null in both branches because the array is new.
        if(!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            masterMetadata[8] = null;
            masterMetadata[10] = lowSigma;
            masterMetadata[11] = highSigma;
        } else {
            masterMetadata[8] = null;
            masterMetadata[9] = null;
            masterMetadata[10] = null; //lowRejection
            masterMetadata[11] = null; //highRejection
        }

    }

    /**
     * createMasterBiasFrames is the main creation method. It groups the selected bias frames by ISO/gain,
     * dimensions and directory keywords, integrates each group into a master bias, analyses it and writes it to disk.
     *
     * @return Object[] with four entries per master bias: saved file, keywords, keyword values and rejection map file
     */
    protected Object[] createMasterBiasFrames() {

        // Each wait polls a static flag that other code sets; an interrupt while sleeping makes
        // the method return null at once.
        while (CalibrationPanel.started == false) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        String s = "2) CALIBRATE: Creating master bias frame(s)...";
        IntegrationController2.progressMonitor.setSubTaskString(s);
        if(isCancelled()) {
            return null;
        }

        // currentStep is a shared step counter, advanced before the first progress call so that
        // (currentStep-1) × progressStep is the share used by earlier steps. Example with
        // progressStep 0.25 and currentStep 2 after the increment: the start value is (0.0025 +
        // 0.25) × 90 = 22.725, cast to 22 and capped at 100.
        CalibrationPanel.currentStep++;

        // set progress to begin for this step of a calibrate task
        setProgress(Math.min((int)((CalibrationPanel.progressStep*0.01 + CalibrationPanel.progressStep*(CalibrationPanel.currentStep-1.0))*90), 100));

        // Waits for lightsFinished, then for singleTaskPool's queue to empty, then a fixed half
        // second, then for the frame details and frame list to settle; the tables are copied only
        // after all of these hold.
        while (CalibrationPanel.lightsFinished == false) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            return null;
        }

        // All three must hold at once: updating is false, the list is visible and its counter is
        // zero; if any one fails, polling continues every 500 ms.
        while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        // Switched to indeterminate before the table scan; this method never switches it back.
        IntegrationController2.progressMonitor.setIndeterminate(true);

        // All further reads use these copies, and grouping writes only to the new
        // sortedFrameTableData array.
        Object[][] origFrameTableData = MatrixOperations.copy(IntegrationController.frameRows);
        Object[][] origDirectoryTableData = MatrixOperations.copy(IntegrationController.filterSessionRows);
        Object[][] sortedFrameTableData = null;

        int totalLights = 0;

        // Selects rows checked in column 0 whose type in column 1 starts with frameTypes[3]. The
        // copy loop below repeats the same test, so the two must stay identical, or the array
        // sized from this count overflows or keeps null rows.
        for (int i = 0; i < origFrameTableData.length; i++) {
            if(((String) origFrameTableData[i][1]).startsWith(AstroPixelProcessor.frameTypes[3]) && (boolean) origFrameTableData[i][0]) {
                totalLights++;
                if(isCancelled()) {
                    return null;
                }
            }
        }

        // With no such row the task returns null after only the start progress; done() then has
        // nothing to register.
        if(totalLights == 0) {
            return null;
        }

        if(isCancelled()) {
            return null;
        }

        // set progress to 3% for this step of a calibrate task
        setProgress(Math.min((int)((CalibrationPanel.progressStep*0.03 + CalibrationPanel.progressStep*(CalibrationPanel.currentStep-1.0))*90), 100));

        // sortedFrameTableData array format
        // 0 frame type as String
        // 1 frame fileLocation as File
        // 2 isoSetting as double
        // 3 exposureTime as double
        // 4 order value as int
        // 5 order set as boolean
        // 6 cfaPattern as String
        // 7 cosmeticOption as String
        // 8 source string passed to the image loader
        // 9 keyword as String[]
        // 10 keyword value string as String[]
        // 11 height as int
        // 12 width as int

        sortedFrameTableData = new Object[totalLights][13];

        // biasOrder becomes the group counter; every copied row starts with order 0 and with false
        // in column 5, meaning not yet grouped.
        int biasOrder = 0;
        int j = 0;

        for (int i = 0; i < origFrameTableData.length; i++) {
            if(((String) origFrameTableData[i][1]).startsWith(AstroPixelProcessor.frameTypes[3]) && (boolean) origFrameTableData[i][0]) {
                sortedFrameTableData[j][0] = (String) origFrameTableData[i][1];
                sortedFrameTableData[j][1] = (File) origFrameTableData[i][2];
                sortedFrameTableData[j][2] = (double) origFrameTableData[i][3];
                sortedFrameTableData[j][3] = (double) origFrameTableData[i][4];
                sortedFrameTableData[j][4] = biasOrder;
                sortedFrameTableData[j][5] = false;
                sortedFrameTableData[j][6] = (String) origFrameTableData[i][12];
                sortedFrameTableData[j][7] = (String) origFrameTableData[i][15];
                sortedFrameTableData[j][8] = (String) origFrameTableData[i][16];

                // Source column 14 holds either two values, used as height and width, or four, of
                // which the last two are used; any other length, or null, leaves both at 0, and
                // such rows can only group with each other.
                int[] imageDim = (int[]) origFrameTableData[i][14];
                sortedFrameTableData[j][11] = 0;
                sortedFrameTableData[j][12] = 0;
                if (imageDim != null) {
                    if (imageDim.length == 2) {
                        sortedFrameTableData[j][11] = imageDim[0];
                        sortedFrameTableData[j][12] = imageDim[1];
                    } else if (imageDim.length == 4) {
                        sortedFrameTableData[j][11] = imageDim[2];
                        sortedFrameTableData[j][12] = imageDim[3];
                    }
                }

                // Directory keywords are found by comparing the frame's column 2 File string with
                // column 0 of each directory row; the first equal row wins, and with no match
                // columns 9 and 10 stay null.
                if (origDirectoryTableData != null) {
                    String lightDirStr1 = ((File)origFrameTableData[i][2]).toString();
                    for(int k=0; k < origDirectoryTableData.length; k++) {
                        String lightDirStr2 = ((File) origDirectoryTableData[k][0]).toString();
                        if(lightDirStr1.equals(lightDirStr2)) {
                            if (origDirectoryTableData[k][1] != null) {
                                sortedFrameTableData[j][9] = (String[]) origDirectoryTableData[k][1];
                            }
                            if (origDirectoryTableData[k][2] != null) {
                                sortedFrameTableData[j][10] = (String[]) origDirectoryTableData[k][2];
                            }
                            break;
                        }
                    }
                }
                j++;

                if (isCancelled()) {
                    return null;
                }
            }
        }

        String[] keyword1 = null;
        String[] keyword2 = null;
        int aDim;
        int bDim;
        // Records whether the current pass met a later row that did not match the open group.
        boolean noteKeywords = false;

        if(isCancelled()) {
            return null;
        }

        // set progress to 5% for this step of a calibrate task
        setProgress(Math.min((int)((CalibrationPanel.progressStep*0.05 + CalibrationPanel.progressStep*(CalibrationPanel.currentStep-1.0))*90), 100));

        // set all order values

        for(int i=0; i < sortedFrameTableData.length; i++) {
            // The first unflagged row opens group biasOrder+1. Each later unflagged row that
            // matches it joins, and each non-matching one gets biasOrder+1 for now, rewritten when
            // the next group opens. Example: ISO values 100, 200, 100 give orders 1, 2, 1; the
            // pass for row 0 flags row 2 and sets row 1 to 2, then row 1 opens group 2, its only
            // later row is already flagged, and the loop breaks.
            if((sortedFrameTableData[i][5]).equals(true)) continue;
            sortedFrameTableData[i][5] = true;
            biasOrder++;
            sortedFrameTableData[i][4] = biasOrder;
            noteKeywords = false;
            // ISO/gain is matched by exact double equality, and exposure is not compared, so
            // frames with different exposures can share a group.
            double currentIsoSetting = (double) sortedFrameTableData[i][2];
            aDim = (int)sortedFrameTableData[i][11];
            bDim = (int)sortedFrameTableData[i][12];
            // keyword1 and keyword2 are taken from the current frame. When it has none, they stay
            // null.
            keyword1 = null;
            keyword2 = null;
            if((String[]) sortedFrameTableData[i][9] != null) {
                keyword1 = (String[]) sortedFrameTableData[i][9];
            }
            if((String[]) sortedFrameTableData[i][10] != null) {
                keyword2 = (String[]) sortedFrameTableData[i][10];
            }
            for(int k=i+1; k < sortedFrameTableData.length; k++) {
                if(isCancelled()) {
                    return null;
                }

                // && binds tighter than ||, so each branch tests (ISO, height, width and keyword
                // checks) OR row k already flagged; the flag part keeps grouped rows out of the
                // else branch, so their order is never rewritten. When the current row has no
                // keywords, row k's keywords are not compared.
                if(keyword1 == null && keyword2 == null) {
                    if(((double) sortedFrameTableData[k][2] == currentIsoSetting) && ((int)sortedFrameTableData[k][11] == aDim) && ((int)sortedFrameTableData[k][12] == bDim) || (boolean) sortedFrameTableData[k][5]) {
                        if((boolean) sortedFrameTableData[k][5] == false) {
                            sortedFrameTableData[k][5] = true;
                            sortedFrameTableData[k][4] = biasOrder;
                        }
                    } else {
                        sortedFrameTableData[k][4] = biasOrder+1;
                        noteKeywords = true;
                    }
                } else if (keyword1 != null && keyword2 == null) {

                    String[] storedKeywords = null;
                    boolean exactKeywordFound = false;
                    if((String[]) sortedFrameTableData[k][9] != null) {
                        storedKeywords = (String[]) sortedFrameTableData[k][9];
                        // A match needs any entry of row k's column 9 array to equal any entry of
                        // keyword1; the labelled break stops at the first equal pair, and a null
                        // array on row k leaves the result false.
                        outerKw1Loop: for (int m = 0; m < storedKeywords.length; m++) {
                            for (int n = 0; n < keyword1.length; n++) {
                                if (storedKeywords[m].equals(keyword1[n])) {
                                    exactKeywordFound = true;
                                    break outerKw1Loop;
                                } else {
                                    exactKeywordFound = false;
                                }
                            }
                        }
                    }

                    if(((double) sortedFrameTableData[k][2] == currentIsoSetting) && ((int)sortedFrameTableData[k][11] == aDim) && ((int)sortedFrameTableData[k][12] == bDim) && exactKeywordFound || (boolean) sortedFrameTableData[k][5]) {
                        if((boolean) sortedFrameTableData[k][5] == false) {
                            sortedFrameTableData[k][5] = true;
                            sortedFrameTableData[k][4] = biasOrder;
                        }
                    } else {
                        sortedFrameTableData[k][4] = biasOrder+1;
                        noteKeywords = true;
                    }

                } else if (keyword1 == null && keyword2 != null) {

                    // Same rule, applied to column 10 only; row k's column 9 is not looked at in
                    // this branch, just as column 10 is skipped in the branch above.
                    String[] storedKeywords = null;
                    boolean exactKeywordFound = false;
                    if((String[]) sortedFrameTableData[k][10] != null) {
                        storedKeywords = (String[]) sortedFrameTableData[k][10];
                        outerKw2Loop: for (int m = 0; m < storedKeywords.length; m++) {
                            for (int n = 0; n < keyword2.length; n++) {
                                if (storedKeywords[m].equals(keyword2[n])) {
                                    exactKeywordFound = true;
                                    break outerKw2Loop;
                                } else {
                                    exactKeywordFound = false;
                                }
                            }
                        }
                    }

                    if(((double) sortedFrameTableData[k][2] == currentIsoSetting) && ((int)sortedFrameTableData[k][11] == aDim) && ((int)sortedFrameTableData[k][12] == bDim) && exactKeywordFound || (boolean) sortedFrameTableData[k][5]) {
                        if((boolean) sortedFrameTableData[k][5] == false) {
                            sortedFrameTableData[k][5] = true;
                            sortedFrameTableData[k][4] = biasOrder;
                        }
                    } else {
                        sortedFrameTableData[k][4] = biasOrder+1;
                        noteKeywords = true;
                    }

                } else if (keyword1 != null && keyword2 != null) {

                    // Both sets must match: column 9 must share an entry with keyword1, and column
                    // 10 must share one with keyword2.
                    String[] storedKeywords1 = null;
                    boolean exactKeywordFound1 = false;
                    if((String[]) sortedFrameTableData[k][9] != null) {
                        storedKeywords1 = (String[]) sortedFrameTableData[k][9];
                        outerKw11Loop: for (int m = 0; m < storedKeywords1.length; m++) {
                            for (int n = 0; n < keyword1.length; n++) {
                                if (storedKeywords1[m].equals(keyword1[n])) {
                                    exactKeywordFound1 = true;
                                    break outerKw11Loop;
                                } else {
                                    exactKeywordFound1 = false;
                                }
                            }
                        }
                    }

                    String[] storedKeywords2 = null;
                    boolean exactKeywordFound2 = false;
                    if((String[]) sortedFrameTableData[k][10] != null) {
                        storedKeywords2 = (String[]) sortedFrameTableData[k][10];
                        outerKw22Loop: for (int m = 0; m < storedKeywords2.length; m++) {
                            for (int n = 0; n < keyword2.length; n++) {
                                if (storedKeywords2[m].equals(keyword2[n])) {
                                    exactKeywordFound2 = true;
                                    break outerKw22Loop;
                                } else {
                                    exactKeywordFound2 = false;
                                }
                            }
                        }
                    }

                    if(((double) sortedFrameTableData[k][2] == currentIsoSetting) && ((int)sortedFrameTableData[k][11] == aDim) && ((int)sortedFrameTableData[k][12] == bDim) && exactKeywordFound2 && exactKeywordFound1 || (boolean) sortedFrameTableData[k][5]) {
                        if((boolean) sortedFrameTableData[k][5] == false) {
                            sortedFrameTableData[k][5] = true;
                            sortedFrameTableData[k][4] = biasOrder;
                        }
                    } else {
                        sortedFrameTableData[k][4] = biasOrder+1;
                        noteKeywords = true;
                    }

                }
            }
            // Early exit: when no later row failed to match, every row is already flagged, so the
            // remaining passes would only skip.
            if(!noteKeywords) break;

            if(isCancelled()) {
                return null;
            }
        }

        if(isCancelled()) {
            return null;
        }

        // set progress to 10% for this step of a calibrate task
        setProgress(Math.min((int)((CalibrationPanel.progressStep*0.1 + CalibrationPanel.progressStep*(CalibrationPanel.currentStep-1.0))*90), 100));

        double currentMasterBiasISO;
        double currentMasterBiasExp;
        String currentMasterBiasCFA;
        String currentMasterBiasCosmeticOption;
        String currentMasterBiasTemplate;
        int currentMasterBiasHeight;
        int currentMasterBiasWidth;
        String[] currentMasterBiasKey1;
        String[] currentMasterBiasKey2;

        Object[] currentMasterBiasData = null;
        // biasOrder now equals the number of groups, and every selected row has an order from 1 to
        // biasOrder.
        String writeProgressString = "2) CALIBRATE: will create " + biasOrder + " MasterBias frames...";
        ConsolePanel.writeLine(writeProgressString);
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,writeProgressString,null,0,0);

        // Four slots per group, in the order done() reads them: master file, column 9 keywords,
        // column 10 keywords and rejection-map file. With 3 groups that is 12 slots, and a group's
        // fourth slot stays null when no map is saved.
        Object[] savedFiles = new Object[biasOrder*4];

        if(isCancelled()) {
            return null;
        }

        // Share of this step's 80 percent integration band given to one group; for example, 4
        // groups give 0.25.
        double currentWorkerProgress = 1f/(float)biasOrder;

        for(int i=1; i <= biasOrder; i++) {
            // Reset per group, then set from matching rows; ISO/gain and size are equal across a
            // group, but exposure, CFA, cosmetic option and the keyword arrays come from whichever
            // matching row comes last.
            currentMasterBiasISO = 0;
            currentMasterBiasExp = 0f;
            currentMasterBiasCFA = "";
            currentMasterBiasCosmeticOption = "";
            currentMasterBiasTemplate = "";
            currentMasterBiasKey1 = null;
            currentMasterBiasKey2 = null;
            currentMasterBiasHeight = 0;
            currentMasterBiasWidth = 0;
            int matchingFrames = 0;

            for(int k=0; k < sortedFrameTableData.length; k++) {
                if(isCancelled()) {
                    return null;
                }
                if(((int)sortedFrameTableData[k][4]) == i) {
                    matchingFrames++;
                    currentMasterBiasISO = (double)sortedFrameTableData[k][2];
                    currentMasterBiasCFA = (String)sortedFrameTableData[k][6];
                    currentMasterBiasExp = (double)sortedFrameTableData[k][3];
                    currentMasterBiasCosmeticOption = (String)sortedFrameTableData[k][7];

                    // A cosmetic value other than "no" or "yes" is taken as a template string; it
                    // moves into currentMasterBiasTemplate and the option becomes "yes".
                    if(!currentMasterBiasCosmeticOption.equals("no") && !currentMasterBiasCosmeticOption.equals("yes")) {
                        currentMasterBiasTemplate = currentMasterBiasCosmeticOption;
                        currentMasterBiasCosmeticOption = "yes";
                    }

                    // forceCfa overrides the row's values with CalibrationPanel.bayerPattern; only
                    // bayerPatterns[0] is replaced, by the fixed pattern RGGB.
                    if(CalibrationPanel.forceCfa) {
                        currentMasterBiasCosmeticOption = "yes";
                        currentMasterBiasTemplate = CalibrationPanel.bayerPattern;
                        if(currentMasterBiasTemplate.equals(AstroPixelProcessor.bayerPatterns[0])) {
                            currentMasterBiasTemplate = "RGGB";
                        }
                    }

                    currentMasterBiasKey1 = (String[]) sortedFrameTableData[k][9];
                    currentMasterBiasKey2 = (String[]) sortedFrameTableData[k][10];

                    currentMasterBiasHeight = (int)sortedFrameTableData[k][11];
                    currentMasterBiasWidth = (int)sortedFrameTableData[k][12];
                }
            }

            String currentMasterBiasKeyword1 = null;
            String currentMasterBiasKeyword2 = null;

            // Keyword entries are joined with underscores, and each joined part gets a leading
            // dash; for example, {A, B} and {C} give "-A_B-C", and {A} alone gives "-A". The
            // suffix ends the console line and the file name, and it is passed to the integrator.
            if (currentMasterBiasKey1 != null) {
                for(int t=0; t < currentMasterBiasKey1.length; t++) {
                    if(t == 0) {
                        currentMasterBiasKeyword1 = currentMasterBiasKey1[t];
                    } else {
                        currentMasterBiasKeyword1 = currentMasterBiasKeyword1 + "_" + currentMasterBiasKey1[t];
                    }
                }
            }
            if (currentMasterBiasKey2 != null) {
                for(int t=0; t < currentMasterBiasKey2.length; t++) {
                    if(t == 0) {
                        currentMasterBiasKeyword2 = currentMasterBiasKey2[t];
                    } else {
                        currentMasterBiasKeyword2 = currentMasterBiasKeyword2 + "_" + currentMasterBiasKey2[t];
                    }
                }
            }
            String keywordsString = "";
            if (currentMasterBiasKeyword1 == null && currentMasterBiasKeyword2 == null) {
                keywordsString = "";
            } else if (currentMasterBiasKeyword1 != null && currentMasterBiasKeyword2 == null) {
                keywordsString = "-" + currentMasterBiasKeyword1;
            } else if (currentMasterBiasKeyword1 == null && currentMasterBiasKeyword2 != null) {
                keywordsString = "-" + currentMasterBiasKeyword2;
            } else {
                keywordsString = "-" + currentMasterBiasKeyword1 + "-" + currentMasterBiasKeyword2;
            }

            // Height comes first, then width; for example, a frame 3000 high and 4000 wide gives
            // 3000x4000.
            String currentMasterBiasDimensions = Integer.toString(currentMasterBiasHeight) + "x" + Integer.toString(currentMasterBiasWidth);

            // Rounded before it is used in the message and the file name; Double.toString prints
            // an ISO of 100 as 100.0.
            currentMasterBiasISO = RoundingUtil.roundToFiveDecimals(currentMasterBiasISO);
            s = "2) CALIBRATE: creating MasterBias, ISO/gain: " + currentMasterBiasISO + " DIM: " + currentMasterBiasDimensions + keywordsString;
            IntegrationController2.progressMonitor.setSubTaskString(s);
            writeProgressString = s;
            ConsolePanel.writeLine(writeProgressString);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,writeProgressString,null,0,0);

            if(matchingFrames < 1) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please supply more than 0 frame for stacking", "We will not stack zero frame...", JOptionPane.WARNING_MESSAGE);
            } else {
                // This must run before the IntegrationWorker is built, because it sets integrationMode,
                // rejectionFilter, the sigmas and useRejectionMap for this group's frame count.
                configureForFrameCount(matchingFrames);
                // One loader per matching row, filled in table order; loaderIndex ends at
                // matchingFrames because the same order test counted them.
                GeneralImageLoader[] frameLoaders = new GeneralImageLoader[matchingFrames];
                int loaderIndex = 0;

                for(int k=0; k < sortedFrameTableData.length; k++) {
                    if(((int)sortedFrameTableData[k][4]) == i) {
                        if(isCancelled()) {
                            return null;
                        }
                        String lightFileLocation = (String) sortedFrameTableData[k][8];
                        frameLoaders[loaderIndex] = new GeneralImageLoader(lightFileLocation,"rawLinearImage", false, (File)sortedFrameTableData[k][1], 1.0,1.0,1.0,false, CalibrationPanel.sessionTag, currentMasterBiasTemplate,CalibrationPanel.forceCfa,false,false,null,null,false,null,null,false,null,null,false,null, null,false,null,0,CalibrationPanel.emptyOptions,CalibrationPanel.frameTypeLabel, CalibrationPanel.frameModeLabel,false,false,false,1.0,1.0,null,false,IntegrationController.noFlatBlur, null, null, null, "getComposition", false,0.0,AstroPixelProcessor.frameTypes[3],false,null,false,AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix,false,1.0,false,1.0,false,1.0);
                        loaderIndex++;
                    }
                }

                int totalFrames = frameLoaders.length;
                // Built after configureForFrameCount, so it receives this group's integrationMode,
                // sigmas, rejectionFilter, useRejectionMap and keyword suffix.
                IntegrationWorker stackWorker = new IntegrationWorker(frameLoaders, false, null, integrationMode, CalibrationPanel.higherPrecisionMasters, lowSigma, highSigma, false, "none", AstroPixelProcessor.frameTypes[3], rejectionFilter, AstroPixelProcessor.weightOptions[0], null, false, useRejectionMap, false, false,false,-1,null,0,keywordsString,false,null,false,null, 0.0);

                stackWorker.addPropertyChangeListener(stackWorker);
                // Submitted to the shared integration executor; this thread then polls instead of
                // blocking on get(), so it can react to disk space and cancellation while the
                // worker runs.
                IntegrationController.integrationExecutor.submit(stackWorker);

                double spaceNeededForFiles;
                double spaceNeededForRejectionMap;
                // Reset per group, so the estimate covers only this group's frames.
                CalibrationPanel.workloadWeight = 0f;

                // Each pass maps the stack worker's progress p (0 to 100) into the 10 to 90
                // percent part of this step as (p × c + (i−1) × c × 100) × 0.8 + 10, with c =
                // 1/biasOrder. Example: with 2 groups, the second group at p = 50 gives (25 + 50)
                // × 0.8 + 10 = 70, so 0.7 of progressStep is added to the earlier steps' share
                // before scaling by 90.
                while (!stackWorker.isDone()) {
                    // Runs once per stack worker, after frameInfoReady. The estimate is frame size
                    // times frame count, plus megapixels times frame count when a map is made, and
                    // is compared with freeDiskSpaceGB minus 2. Example: 10 free and an estimate
                    // of 8.5 give 8 < 8.5, so both workers are cancelled after the warning.
                    if (stackWorker.frameInfoReady && !stackWorker.setupConfirmed) {
                        // save estimated space needed
                        spaceNeededForFiles = stackWorker.getFrameSize()*(double)totalFrames;
                        spaceNeededForRejectionMap = 0f;

                        if (useRejectionMap) {
                            spaceNeededForRejectionMap = stackWorker.getMegaPixels()*(double)totalFrames;
                        }
                        CalibrationPanel.workloadWeight = spaceNeededForFiles + spaceNeededForRejectionMap;
                        if (AstroPixelProcessor.freeDiskSpaceGB-2 < CalibrationPanel.workloadWeight) {
                            // no disk space left, cancel the workers and show warning notice
                            stackWorker.cancel(true);

                            JTextArea jTextArea1 = new JTextArea();
                            jTextArea1.setEditable(false);
                            jTextArea1.setFont(AstroPixelProcessor.consoleFont);
                            jTextArea1.setBackground(Color.DARK_GRAY);
                            jTextArea1.setForeground(new Color(204, 255, 255));
                            jTextArea1.append(System.lineSeparator());
                            jTextArea1.append("There isn\'t enough free space on this harddisk partition");
                            jTextArea1.append(System.lineSeparator());
                            jTextArea1.append("for APP to perform it\'s task.");
                            jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                            jTextArea1.append("Please make room on your harddrive or");
                            jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                            jTextArea1.append("choose another harddisk partition with enough free space");
                            jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                            jTextArea1.append("                      free space left in GBs: "+AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                            jTextArea1.append(System.lineSeparator());
                            jTextArea1.append("harddisk space required for this task in GBs: "+AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
                            jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, jTextArea1, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
                            jTextArea1 = null;
                            cancel(true);
                        } else {
                            stackWorker.setupConfirmed = true; // disable this notice after popup once
                            // Queued on the event dispatch thread with this worker as its
                            // argument, so the polling loop does not wait for it.
                            SwingUtilities.invokeLater(new StackTaskSpaceNoticeF(this));
                        }
                    }

                    // nested progress binding inside stackWorker progress binding inside masterBias progress
                    // masterBias progress
                    setProgress(Math.min((int) ((((stackWorker.getProgress() * currentWorkerProgress + (i - 1.0) * currentWorkerProgress * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));

                    // kill time
                    try {
                        // An interrupt here is swallowed, so only the cancel flags end the loop.
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }

                    // Checked on every pass, not only once, so free space falling below 2 cancels
                    // the task even after the first estimate passed.
                    if (AstroPixelProcessor.freeDiskSpaceGB-2 < 0) {
                        // no disk space left, cancel the workers and show warning notice
                        stackWorker.cancel(true);

                        JTextArea jTextArea1 = new JTextArea();
                        jTextArea1.setEditable(false);
                        jTextArea1.setFont(AstroPixelProcessor.consoleFont);
                        jTextArea1.setBackground(Color.DARK_GRAY);
                        jTextArea1.setForeground(new Color(204, 255, 255));
                        jTextArea1.append(System.lineSeparator());
                        jTextArea1.append("There isn\'t enough free space on this harddisk partition");
                        jTextArea1.append(System.lineSeparator());
                        jTextArea1.append("for APP to perform it\'s task.");
                        jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                        jTextArea1.append("Please make room on your harddrive or");
                        jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                        jTextArea1.append("choose another harddisk partition with enough free space");
                        jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                        jTextArea1.append("                      free space left in GBs: "+AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                        jTextArea1.append(System.lineSeparator());
                        jTextArea1.append("harddisk space required for this task in GBs: "+AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
                        jTextArea1.append(System.lineSeparator() + System.lineSeparator());
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, jTextArea1, "Not enough free harddisk space", JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
                        jTextArea1 = null;
                        cancel(true);
                    }

                    // A cancel on the monitor becomes a cancel of this worker; the next check then
                    // cancels the stack worker, detaches its listener and returns null.
                    if(IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }

                    if(isCancelled()) {
                        stackWorker.cancel(true);
                        stackWorker.removePropertyChangeListener(stackWorker);
                        stackWorker = null;
                        return null;
                    }
                }
                // Covers a cancel that arrives after the stack worker finished but before its
                // result is read.
                if(isCancelled()) {
                    return null;
                }
                // A failed read cancels this worker, and so does a null result below, so the
                // isCancelled check that follows handles all of them; an ExecutionException also
                // shows its cause in a dialog.
                try {
                    currentMasterBiasData = (Object[]) stackWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("Integrator"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                stackWorker = null;

                if(currentMasterBiasData == null) {
                    cancel(true);
                }

                if(isCancelled()) {
                    return null;
                }

                // analyse data
                String writeProgressString2 = "2) CALIBRATE: analysing MasterBias...";
                ConsolePanel.writeLine(writeProgressString2);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,writeProgressString2,null,0,0);

                // The analysis gets the integrated data with the group's cosmetic option and
                // template; its result is passed to the master's saver.
                NoiseAnalysisWorker naw = new NoiseAnalysisWorker(currentMasterBiasData, currentMasterBiasCosmeticOption, currentMasterBiasTemplate);
                IntegrationController.analysisPool.submit(naw);

                while (!naw.isDone()) {
                    // kill time
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if(IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if(isCancelled()) {
                        naw.cancel(true);
                        naw = null;
                        return null;
                    }
                }
                Object[][] analyser_frameData = null;
                try {
                    analyser_frameData = (Object[][]) naw.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("MasterBiasDarkFrameAnalyser"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                naw=null;
                // Row 0, column 5 of the analysis result is overwritten with the group's frame
                // count before saving.
                analyser_frameData[0][5] = matchingFrames;

                if(isCancelled()) {
                    return null;
                }

                // Rounded to six decimals for the name; for example, 0.1234567 becomes 0.123457,
                // while very small values still print in exponent form, as 0.0001 gives 1.0E-4.
                currentMasterBiasExp = Math.round(currentMasterBiasExp * 1e6) / 1e6;

                // The pattern is MB-IG_<iso>-E_<exp>s-<cfa>-<height>x<width><keywords>; for
                // example, MB-IG_100.0-E_0.5s-RGGB-3000x4000-A_B.
                String masterBiasName = "MB-IG_" + currentMasterBiasISO + "-E_" + currentMasterBiasExp + "s-" + currentMasterBiasCFA + "-" + currentMasterBiasDimensions + keywordsString;

                // Slot 15 gets a new four-element int array before each save; the rejection-map
                // save does the same.
                currentMasterBiasData[15] = new int[4];

                String writeProgressString3 = "2) CALIBRATE: saving MasterBias " + masterBiasName;
                ConsolePanel.writeLine(writeProgressString3);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, writeProgressString3, null, 0, 0);
                // Saved as FITS with frame type frameTypes[9], the analysis result, both keyword
                // arrays and this group's masterMetadata.
                GeneralFrameSaver sw = new GeneralFrameSaver(false,false,false,outputDirectory,false,masterBiasName,false,"FITS",false,null,false,0,false,null,false,72,true,currentMasterBiasData,AstroPixelProcessor.frameTypes[9],currentMasterBiasCosmeticOption,currentMasterBiasTemplate,null,currentMasterBiasISO,currentMasterBiasCFA,currentMasterBiasExp,null,null,null,null,null,null,analyser_frameData,null,null,null,null,null,currentMasterBiasKey1,currentMasterBiasKey2,masterMetadata,false,false);
                sw.addPropertyChangeListener(sw);
                IntegrationController.saveExecutor.submit(sw);

                // Same polling as for the integrator: a cancel here cancels the saver and returns
                // null without recording the file.
                while(!sw.isDone()) {
                    // kill time
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if(IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if(isCancelled()) {
                        sw.cancel(true);
                        sw = null;
                        return null;
                    }
                }
                // The metadata belongs to this group only; configureForFrameCount builds a new array
                // for the next group.
                masterMetadata = null;

                try {
                    // The saver's result fills the group's first slot; done() later casts it to
                    // File.
                    savedFiles[(i-1)*4] = sw.get();
                    savedFiles[(i-1)*4+1] = currentMasterBiasKey1;
                    savedFiles[(i-1)*4+2] = currentMasterBiasKey2;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                // The saver's results and listener are released once its value has been copied
                // out.
                sw.clearResults();
                sw.removePropertyChangeListener(sw);
                sw = null;

                if(isCancelled()) {
                    return null;
                }

                // Runs only when configureForFrameCount enabled the map for this group; the map's
                // name is the master name plus -rm.
                if(useRejectionMap) {

                    masterBiasName = masterBiasName + "-rm";

                    //save rejection map
                    currentMasterBiasData[1] = null;
                    // Slot 1 of the integrated data is replaced by the image from
                    // RawImageReader.readByteImage; this happens only after the master saver has
                    // finished, so the master was written with the original slot.
                    currentMasterBiasData[1] = RawImageReader.readByteImage();

                    String writeProgressString4 = "2) CALIBRATE: saving MasterBias RejectionMap "+masterBiasName;
                    ConsolePanel.writeLine(writeProgressString4);
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,writeProgressString4,null,0,0);
                    currentMasterBiasData[15] = new int[4];
                    // Saved with frame type frameTypes[13], cosmetic option "no", an empty
                    // template and no analysis data or metadata; its result fills the group's
                    // fourth slot.
                    GeneralFrameSaver swrm = new GeneralFrameSaver(false,false,false,outputDirectory,false,masterBiasName,false,"FITS",false,null,false,0,false,null,false,72,true,currentMasterBiasData,AstroPixelProcessor.frameTypes[13],"no","",null,currentMasterBiasISO,currentMasterBiasCFA,currentMasterBiasExp,null,null,null,null,null,null,null,null,null,null,null,null,currentMasterBiasKey1,currentMasterBiasKey2,null,false,false);
                    swrm.addPropertyChangeListener(swrm);
                    IntegrationController.saveExecutor.submit(swrm);

                    while(!swrm.isDone()) {
                        // kill time
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                        if(IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if(isCancelled()) {
                            swrm.cancel(true);
                            swrm = null;
                            return null;
                        }
                    }

                    try {
                        savedFiles[(i-1)*4+3] = swrm.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver"));
                        cancel(true);
                    } catch (CancellationException ce) {
                        cancel(true);
                    }
                    swrm.clearResults();
                    swrm.removePropertyChangeListener(swrm);
                    swrm = null;
                    if(isCancelled()) {
                        return null;
                    }
                }

                // Drops the per-group references before the next group's integration starts.
                currentMasterBiasData = null;
                masterBiasName = null;
                analyser_frameData = null;

                if(isCancelled()) {
                    return null;
                }
            }
        }

        // Final progress for this step is progressStep × currentStep × 90; for example, 0.25 × 2 ×
        // 90 = 45.
        setProgress(Math.min((int)((CalibrationPanel.progressStep*1 + CalibrationPanel.progressStep*(CalibrationPanel.currentStep-1.0))*90), 100));

        return savedFiles;
    }

    @Override
    public void done() {
        // Runs after doInBackground on the event dispatch thread, as SwingWorker defines. A null
        // result from an early return without cancel registers nothing, while after cancel(true),
        // get() throws CancellationException.
        try {
            Object[] allsavedFiles = (Object[])this.get();
            if (allsavedFiles != null) {
                File[] savedFile;
                String[] currentMasterBiasKeywords1;
                String[] currentMasterBiasKeywords2;
                // One pass per group: the master is registered with frameTypes[9], and when the
                // fourth slot is set, the rejection map is registered with frameTypes[13]; both
                // carry the group's keyword arrays.
                int totalStacks = allsavedFiles.length / 4;
                for (int i = 0; i < totalStacks; i++) {
                    savedFile = new File[1];
                    savedFile[0] = (File) allsavedFiles[i * 4 + 0];
                    currentMasterBiasKeywords1 = null;
                    if (allsavedFiles[i * 4 + 1] != null) {
                        currentMasterBiasKeywords1 = (String[]) allsavedFiles[i * 4 + 1];
                    }

                    currentMasterBiasKeywords2 = null;
                    if (allsavedFiles[i * 4 + 2] != null) {
                        currentMasterBiasKeywords2 = (String[]) allsavedFiles[i * 4 + 2];
                    }

                    FrameDetailsUpdater updater = new FrameDetailsUpdater(false, savedFile, AstroPixelProcessor.frameTypes[9], false, false, false, false, currentMasterBiasKeywords1, currentMasterBiasKeywords2);
                    updater.addPropertyChangeListener(updater);
                    IntegrationController.singleTaskPool.submit(updater);
                    savedFile = null;
                    updater = null;

                    if (allsavedFiles[i * 4 + 3] != null) {
                        savedFile = new File[1];
                        savedFile[0] = (File) allsavedFiles[i * 4 + 3];
                        updater = new FrameDetailsUpdater(false, savedFile, AstroPixelProcessor.frameTypes[13], false, false, false, false, currentMasterBiasKeywords1, currentMasterBiasKeywords2);
                        updater.addPropertyChangeListener(updater);
                        IntegrationController.singleTaskPool.submit(updater);
                        updater = null;
                        savedFile = null;
                    }
                }
            }
        }
        catch (InterruptedException e) {
            // Each failure path sets useDarkFrames, cancels the running calibration tasks through
            // CalibrationPanel and appends the log; ExecutionException also shows its cause.
            CalibrationPanel.useDarkFrames = true;
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        catch (ExecutionException e ) {
            CalibrationPanel.useDarkFrames = true;
            CalibrationPanel.cancelRunningTasks();
            WorkerErrorDialog.showWorkerError(e,new String("CreateMasterBiasTask"));
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        catch (CancellationException ce) {
            CalibrationPanel.useDarkFrames = true;
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }

        String displayString = "2) CALIBRATE: MasterBias creation is finished";
        ConsolePanel.writeLine(displayString);

        if (IntegrationController2.progressMonitor != null) {
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, displayString, null, 0, 0);
        }
        displayString = null;
        // calibrationsFinished is set only when flatModesTask, darkCalibrationTask and
        // darkFlatCalibrationTask are all null; the finish message above is written in every case.
        if (CalibrationPanel.flatModesTask == null && CalibrationPanel.darkCalibrationTask == null && CalibrationPanel.darkFlatCalibrationTask == null) {
            CalibrationPanel.calibrationsFinished = true;
        }
        // useDarkFrames ends true on every path, including failures, which undoes the
        // constructor's false.
        CalibrationPanel.useDarkFrames = true;
    }

    @Override
    protected Object doInBackground() {
        // The background work is createMasterBiasFrames alone; its Object[] is what done() reads
        // through get().
        return createMasterBiasFrames();
    }
}
