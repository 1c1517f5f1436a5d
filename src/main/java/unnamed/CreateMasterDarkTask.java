package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * CreateMasterDarkTask creates one or more MasterDark or MasterDarkFlat frames
 * and, depending on the calibration type, bad pixel maps from the selected frames.
 */
public class CreateMasterDarkTask extends SwingWorker implements PropertyChangeListener {

    /*
     * Global declarations
     */

    private String calibrationType;

    /**
     * integrationMode is the value IntegrationWorker actually receives. For the automatic request,
     * configureParams overwrites it for every stack from that stack's frame count, so two stacks
     * of one run can be integrated with different modes.
     */
    private String integrationMode;
    /**
     * requestedIntegrationMode is assigned only in the constructor, so configureParams can test it
     * for the automatic choice on every stack, even after integrationMode has been overwritten by
     * an earlier stack.
     */
    private String requestedIntegrationMode;
    /**
     * rejectionFilter, sigmaLow and sigmaHigh start with the caller's values and are replaced only
     * in the automatic branch of configureParams. Whether or not they were replaced, the sigmas
     * are rounded again on each stack, given to IntegrationWorker and, with an active filter,
     * stored in params slots 10 and 11.
     */
    private String rejectionFilter;
    private float sigmaLow;
    private float sigmaHigh;
    /**
     * Set once in the constructor and only read afterwards, so each stack starts from the caller's
     * choice.
     */
    private boolean initialRejectionMap;
    /**
     * rejectionMap controls three things per stack: the flag handed to IntegrationWorker, whether
     * the disk estimate adds getMegaPixels() times the frame count, and whether a second file
     * ending in "-rm" is saved after the master.
     */
    private boolean rejectionMap;
    /**
     * When true, stacks are also split by an exposure window of plus or minus 5% around each
     * stack's first frame, and the file name carries a rounded stack exposure. When false,
     * exposure plays no part in grouping and every name carries the minimum to maximum exposure of
     * all selected frames.
     */
    private boolean exactExposure;
    /**
     * A 23-slot array rebuilt by configureParams for each stack, of which only slots 6 to 11 are
     * written. The master saver receives it, and it is set to null right after that save, so the
     * rejection map saver is given null params.
     */
    private Object[] params;

    /**
     * Not read by the grouping code; it is only handed on to BadPixelMapCFACreator and
     * BadPixelMapCreator.
     */
    private ArrayList frameList;

    /**
     * Like frameList, only passed on to the two bad pixel map creators.
     */
    private boolean saveIntermediate;
    /**
     * Directory argument of both GeneralFrameSaver runs, the master frame and its rejection map.
     */
    private File outputDir;

    /*
     * Constructor
     */

    public CreateMasterDarkTask(String calibrationType, String requestedIntegrationMode,
                                String rejectionFilter,
                                float sigmaLow, float sigmaHigh,
                                boolean rejectionMap, boolean exactExposure,
                                ArrayList frameList,
                                boolean saveIntermediate, File outputDir) {
        super();
        this.calibrationType = calibrationType;

        this.requestedIntegrationMode = requestedIntegrationMode;
        // integrationMode starts as the requested integration mode. configureParams may replace it from the
        // frame count.
        this.integrationMode = requestedIntegrationMode;
        this.rejectionFilter = rejectionFilter;
        this.sigmaLow = sigmaLow;
        this.sigmaHigh = sigmaHigh;
        this.rejectionMap = rejectionMap;
        this.initialRejectionMap = rejectionMap;

        // Cleared here and set to true again only in done(), and there only when
        // CalibrationPanel.flatModesTask, and for the dark types also darkFlatCalibrationTask, is
        // null.
        CalibrationPanel.calibrationsFinished = false;

        this.exactExposure = exactExposure;

        // The three dark-based types clear useFlatFrames and the dark flat type clears
        // useBiasFrames. done() sets the cleared flag back to true whichever way the task ends, so
        // it stays false from construction until this task finishes. A type that equals none of
        // the four options clears neither flag.
        if (this.calibrationType.equals(CalibrationPanel.onlyHotPixelModeOption)) {
            CalibrationPanel.useFlatFrames = false;
        } else if (this.calibrationType.equals(CalibrationPanel.onlyDarkModeOption)) {
            CalibrationPanel.useFlatFrames = false;
        } else if (this.calibrationType.equals(CalibrationPanel.bothDarkModesOption)) {
            CalibrationPanel.useFlatFrames = false;
        } else if (this.calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            CalibrationPanel.useBiasFrames = false;
        }

        // Stored as given; the stack grouping reads IntegrationController.frameRows instead of
        // this list.
        this.frameList = frameList;
        this.saveIntermediate = saveIntermediate;
        this.outputDir = outputDir;
    }

    /*
     * Handles the propertyChange for progress and
     * cancels this task when the progress monitor is cancelled.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only progress events are handled. The new value is the int passed to setProgress in
        // calibrate, which every call there caps at 100 with Math.min.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            IntegrationController2.progressMonitor.setProgress(progress);
            // For example a progress of 40 sets the status text "Completed 40% \n" on the monitor.
            String message =
                    String.format("Completed %d%% \n", progress);
            IntegrationController2.progressMonitor.setStatusText(message);

            // A cancel pressed on the progress monitor is noticed here only when a progress event
            // arrives. The polling loops in calibrate also check progressMonitor.isCancelled() on
            // their own, so a cancel is picked up even while no progress is being reported.
            if (IntegrationController2.progressMonitor.isCancelled() || isDone()) {
                if (IntegrationController2.progressMonitor.isCancelled()) {
                    // cancel(true) interrupts the background thread, so a Thread.sleep in the
                    // waiting loops at the start of calibrate throws and calibrate returns null;
                    // in the later loops the isCancelled checks end the run.
                    cancel(true);
                } else if (isDone()) {
                    ;
                }

            }
        }
    }

    /*
     * Sets the stacking parameters for a stack with the given number of frames.
     */

    private void configureParams(int frames) {

        // Clean up from previous image stack data.
        params = null;
        // Store params into Array
        params = new Object[23];

        // Integration mode, rejection filter and sigmas are derived from the frame count only for the automatic
        // integration mode. Otherwise the constructor values are used unchanged.
        if (requestedIntegrationMode.equals(AstroPixelProcessor.integrationMethods[3])) {

            // The mode switch at 8 frames doesn't line up with the rejection filter ranges: 8 frames
            // already uses integrationMethods[0] but still takes its filter from the 5 to 8 branch.
            if (frames < 8) {
                // A stack of 7 frames is integrated with integrationMethods[1] and a stack of 8 or
                // more with integrationMethods[0].
                integrationMode = AstroPixelProcessor.integrationMethods[1];
            } else {
                integrationMode = AstroPixelProcessor.integrationMethods[0];
            }

            // By frame count: 1 to 4 frames use rejectionFilters[0], 5 to 16 use
            // rejectionFilters[2], 17 or more use rejectionFilters[4]. Up to 16 frames sigmaLow
            // stays 6 while sigmaHigh steps from 2 to 2.1 above 8 frames and to 2.2 above 12
            // frames.
            if (frames <= 4) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
                sigmaLow = 6f;
                sigmaHigh = 2f;
            } else if (frames > 4 && frames <= 8) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                sigmaLow = 6f;
                sigmaHigh = 2f;
            } else if (frames > 8 && frames <= 12) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                sigmaLow = 6f;
                sigmaHigh = 2.1f;
            } else if (frames > 12 && frames <= 16) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                sigmaLow = 6f;
                sigmaHigh = 2.2f;
            } else {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[4];
                // From 17 to 31 frames both sigmas rise linearly with (frames - 16) / 16. For 20
                // frames that is 6 + 2 * 0.25 = 6.5 and 2.5 + 1.5 * 0.25 = 2.875; for 24 frames
                // 7.0 and 3.25. At 17 frames sigmaHigh is 2.59375, above the 2.2 used at 16. At 32
                // the formula would reach 8 and 4, which the else branch keeps for every larger
                // stack.
                if (frames < 32) {
                    sigmaLow = 6f + 2.0f * ((frames - 16.0f) / 16.0f);
                    sigmaHigh = 2.5f + 1.5f * ((frames - 16.0f) / 16.0f);
                } else {
                    sigmaLow = 8.0f;
                    sigmaHigh = 4.0f;
                }
            }
        }
        // The rounding runs on every call, also when a fixed mode was requested and the caller's
        // sigmas were not recomputed.
        sigmaLow = RoundingUtil.roundToFiveDecimals(sigmaLow);
        sigmaHigh = RoundingUtil.roundToFiveDecimals(sigmaHigh);

        // The rejection map follows the user's original choice, only when rejectionFilter is not
        // rejectionFilters[0]. initialRejectionMap keeps that choice because rejectionMap is
        // overwritten for every stack.
        if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            if (initialRejectionMap) {
                rejectionMap = true;
            } else {
                rejectionMap = false;
            }
        } else {
            // With rejectionFilters[0] no map is requested whatever initialRejectionMap says, so
            // the integrator is asked for none, the disk estimate leaves it out and no "-rm" file
            // is saved for this stack.
            rejectionMap = false;
        }

        // Slots 6 and 7 record the mode and filter actually used, including any automatic change
        // above; params is later handed to the master GeneralFrameSaver together with the frame.
        params[6] = integrationMode;
        params[7] = rejectionFilter;
        // With an active filter slots 10 and 11 carry the sigmas boxed as Float; with
        // rejectionFilters[0] slots 8 to 11 are all null. Slot 9 is null in both cases, since the
        // array is created fresh on each call.
        if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            params[8] = null;
            params[10] = sigmaLow;
            params[11] = sigmaHigh;
        } else {
            params[8] = null;
            params[9] = null;
            params[10] = null;
            params[11] = null;
        }
    }

    /*
     * Groups the selected frames into stacks and creates a master frame for each stack.
     */

    protected Object[] calibrate() {

        // Polls every 250 ms until CalibrationPanel.started is set. An interrupt during the sleep,
        // as caused by cancel(true), ends calibrate with a null result before anything else
        // happens.
        while (!CalibrationPanel.started) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        // The sub-task text depends only on calibrationType; a type matching none of the four
        // options leaves the monitor's previous text in place.
        if (calibrationType.equals(CalibrationPanel.onlyHotPixelModeOption)) {
            IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Collecting hot pixel information from darks...");
        } else if (calibrationType.equals(CalibrationPanel.onlyDarkModeOption)) {
            IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Creating master dark frame(s)...");
        } else if (calibrationType.equals(CalibrationPanel.bothDarkModesOption)) {
            IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Collecting hot pixel information from darks & creating master dark frame(s)...");
        } else if (calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Creating master dark flat frame(s)...");
        }

        if (isCancelled()) return null;

        // currentStep is a shared step counter that this task advances by one. Every progress
        // update below maps a fraction f of this step to (f * progressStep + (currentStep - 1) *
        // progressStep) * 90, capped at 100. With progressStep 0.25 and currentStep 2, f = 0.01
        // gives (0.0025 + 0.25) * 90 = 22.725, cast to 22.
        CalibrationPanel.currentStep = CalibrationPanel.currentStep + 1;
        setProgress(Math.min((int) (((0.01 * CalibrationPanel.progressStep)
                + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                * 90.0), 100));

        // 1 - wait until the lights are finished
        while (!CalibrationPanel.lightsFinished) {
            // Each of the following waits sleeps 500 ms per poll and returns null on interrupt, so
            // a cancel during any of them ends calibrate before the frame table is read.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        // 2 - wait for useDarkFrames to get set
        while (!CalibrationPanel.useDarkFrames) {
            // useDarkFrames is not set anywhere in this class; the task only proceeds once other
            // code has set it.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        // 3 - wait for useFlatFrames to get set
        if (calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            // Only the dark flat type waits on useFlatFrames. For the dark types the constructor
            // cleared that flag itself and their own done() sets it again.
            while (!CalibrationPanel.useFlatFrames) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // 4 - wait for singleTaskPool tasks to complete
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            // Polls until singleTaskPool reports an empty queue, then sleeps one more fixed 500 ms
            // before the idle check below.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException ignore) {
            return null;
        }

        // 5 - wait until the frame loaders and the frame table are idle
        while ((FrameDetailsUpdater.updating)
                || (!FrameListPanel.visible)
                || (FrameListPanel.getCounter() != 0)) {
            // Keeps waiting while FrameDetailsUpdater.updating is true, FrameListPanel.visible is
            // false or FrameListPanel.getCounter() is not 0; all three must show the idle state in
            // the same poll before the frame table is read.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        // indeterminate progress
        IntegrationController2.progressMonitor.setIndeterminate(true);

        // copy the frame table matrices
        Object[][] copyFrameRows = MatrixOperations.copy(IntegrationController.frameRows);
        // Rows of this array are read as [File, String[] tagsA, String[] tagsB]. If the copy is
        // null the tag lookup is skipped and every frame counts as untagged.
        Object[][] copyFrameOverrides = MatrixOperations.copy(IntegrationController.filterSessionRows);

        // a - count the darks or darkflats that we have;
        int sources = 0;
        // handling darks or darkflats?
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            // darks
            for (int i = 0; i < copyFrameRows.length; i++) {
                // filter out non dark frame types
                if (!((String) copyFrameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[2])) {
                    continue;
                }
                // filter out dark flat frames
                if (((String) copyFrameRows[i][1]).contains(AstroPixelProcessor.frameTypes[11])) {
                    // A type that starts with frameTypes[2] but also contains frameTypes[11] is
                    // left out here, because such rows belong to the dark flat branch.
                    continue;
                }
                // do not include unselected frames
                if (!(boolean) copyFrameRows[i][0]) {
                    continue;
                }
                // A row counts only after passing the same filters the copy loop below applies, so
                // sources equals the number of rows that loop fills. Changing a filter in one loop
                // and not the other would leave unfilled null rows in lightFrames or run past its
                // end.
                sources = sources + 1;
                // is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
            }
        } else {
            // darkflats
            for (int i = 0; i < copyFrameRows.length; i++) {
                // filter out non dark flat frame types
                if (!((String) copyFrameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[11])) {
                    continue;
                }
                // do not include unselected frames
                if (!(boolean) copyFrameRows[i][0]) {
                    continue;
                }
                sources = sources + 1;
                // is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
            }
        }

        // b - edge case sources.length == 0 return null
        if (sources == 0) {
            // With no qualifying rows calibrate returns null, so done() gets a null result, queues
            // nothing and only updates the flags and writes its finished message.
            return null;
        }

        // c - edge case task is cancelled
        if (isCancelled()) return null;
        // Same progress formula with f = 0.03, once the rows are counted.
        setProgress(Math.min((int) (((0.03 * CalibrationPanel.progressStep)
                        + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                        * 90.0),
                100)
        );

        // d - create new matrix with size sources x columns
        Object[][] lightFrames = new Object[sources][13];
        // number of stacks
        int stacks = 0;

        // e - populate the matrix with the darks
        int j = 0;
        // handling darks or darkflats?
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            // darks
            for (int i = 0; i < copyFrameRows.length; i++) {
                // filter out non dark frame types
                if (!((String) copyFrameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[2])) {
                    continue;
                }
                // filter out dark flat frames
                if (((String) copyFrameRows[i][1]).contains(AstroPixelProcessor.frameTypes[11])) {
                    continue;
                }
                // do not include unselected frames
                if (!(boolean) copyFrameRows[i][0]) {
                    continue;
                }

                // list type
                lightFrames[j][0] = (String) copyFrameRows[i][1];
                // file
                lightFrames[j][1] = (File) copyFrameRows[i][2];
                // gain value
                lightFrames[j][2] = ((Double) copyFrameRows[i][3]).doubleValue();
                // exposure value
                lightFrames[j][3] = ((Double) copyFrameRows[i][4]).doubleValue();
                // stacks
                lightFrames[j][4] = stacks;
                // is it added to a stack already?
                lightFrames[j][5] = false;
                // name
                lightFrames[j][6] = (String) copyFrameRows[i][12];
                // info if cosmetic is enabled
                lightFrames[j][7] = (String) copyFrameRows[i][15];
                // image name for the image object
                lightFrames[j][8] = (String) copyFrameRows[i][16];
                // get the dimensions
                int[] frameDimensions = (int[]) copyFrameRows[i][14];
                // lightFrames row layout: 0 type, 1 File, 2 gain, 3 exposure, 4 stack id, 5
                // assigned flag, 6 name, 7 cosmetic value, 8 image name, 9 tagsA, 10 tagsB, 11
                // width, 12 height. Width and height default to 0 when the dimensions array is
                // null or has a length other than 2 or 4.
                lightFrames[j][11] = 0;
                lightFrames[j][12] = 0;
                if (frameDimensions != null) {
                    // A 2-element array gives width and height directly; a 4-element array gives
                    // them from its last two entries, so {0, 0, 100, 200} yields 100 and 200.
                    // Frames only share a stack when both values are equal, so 0 by 0 frames group
                    // only with each other.
                    if (frameDimensions.length == 2) {
                        // get the x dimension
                        lightFrames[j][11] = frameDimensions[0];
                        // get the y dimension
                        lightFrames[j][12] = frameDimensions[1];
                    } else if (frameDimensions.length == 4) {
                        // get the x dimension
                        lightFrames[j][11] = frameDimensions[2];
                        // get the y dimension
                        lightFrames[j][12] = frameDimensions[3];
                    }
                }
                // get the tags
                String[][] tags = null;

                // find out if there are tags for this frame
                if (copyFrameOverrides != null) {
                    // Tag overrides are matched by equal File.toString() values and only the first
                    // matching row is used. A null tag array there leaves slot 9 or 10 null, which
                    // the grouping treats as no tags for that group.
                    String filename = ((File) copyFrameRows[i][2]).toString();
                    // 0 = file 1 = tagsA 2 = tagsB
                    for (int c = 0; c < copyFrameOverrides.length; c++) {
                        if (!(filename.equals(((File) copyFrameOverrides[c][0]).toString()))) {
                            continue;
                        }
                        if (copyFrameOverrides[c][1] != null) {
                            lightFrames[j][9] = (String[]) copyFrameOverrides[c][1];
                        }
                        if (copyFrameOverrides[c][2] != null) {
                            lightFrames[j][10] = (String[]) copyFrameOverrides[c][2];
                        }
                        break;
                    }
                }

                j = j + 1;
                // is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
            }
        } else {
            // darkflats
            for (int i = 0; i < copyFrameRows.length; i++) {
                // filter out non dark flat frame types
                if (!((String) copyFrameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[11])) {
                    continue;
                }
                // do not include unselected frames
                if (!(boolean) copyFrameRows[i][0]) {
                    continue;
                }
                // list type
                lightFrames[j][0] = (String) copyFrameRows[i][1];
                // file
                lightFrames[j][1] = (File) copyFrameRows[i][2];
                // gain value
                lightFrames[j][2] = ((Double) copyFrameRows[i][3]).doubleValue();
                // exposure value
                lightFrames[j][3] = ((Double) copyFrameRows[i][4]).doubleValue();
                // stacks
                lightFrames[j][4] = stacks;
                // is it added to a stack already?
                lightFrames[j][5] = false;
                // name
                lightFrames[j][6] = (String) copyFrameRows[i][12];
                // info if cosmetic is enabled
                lightFrames[j][7] = (String) copyFrameRows[i][15];
                // image name for the image object
                lightFrames[j][8] = (String) copyFrameRows[i][16];
                // get the dimensions
                int[] frameDimensions = (int[]) copyFrameRows[i][14];
                // Same column layout and dimension rules as the dark branch; only the type filter
                // differs.
                lightFrames[j][11] = 0;
                lightFrames[j][12] = 0;
                if (frameDimensions != null) {
                    if (frameDimensions.length == 2) {
                        // get the x dimension
                        lightFrames[j][11] = frameDimensions[0];
                        // get the y dimension
                        lightFrames[j][12] = frameDimensions[1];
                    } else if (frameDimensions.length == 4) {
                        // get the x dimension
                        lightFrames[j][11] = frameDimensions[2];
                        // get the y dimension
                        lightFrames[j][12] = frameDimensions[3];
                    }
                }

                String[][] tags = null;

                // find out if there are tags for this frame
                if (copyFrameOverrides != null) {
                    String filename = ((File) copyFrameRows[i][2]).toString();
                    // 0 = file 1 = tagsA 2 = tagsB
                    for (int c = 0; c < copyFrameOverrides.length; c++) {
                        if (!(filename.equals(((File) copyFrameOverrides[c][0]).toString()))) {
                            continue;
                        }
                        if (copyFrameOverrides[c][1] != null) {
                            lightFrames[j][9] = (String[]) copyFrameOverrides[c][1];
                        }
                        if (copyFrameOverrides[c][2] != null) {
                            lightFrames[j][10] = (String[]) copyFrameOverrides[c][2];
                        }
                        break;
                    }
                }

                // j counts filled rows and ends equal to sources, since both loops apply the same
                // filters.
                j = j + 1;
                // is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
            }
        }
        // f - find the match by loop
        double tolerance = 0.05;
        // minExposure and maxExposure span every selected frame, not one stack. They are used only
        // for the name when exactExposure is false, so every stack of such a run carries the same
        // exposure range in its name.
        double minExposure = Double.MAX_VALUE;
        double maxExposure = 0.00;
        for (int i = 0; i < lightFrames.length; i++) {
            double where = ((Double) lightFrames[i][3]).doubleValue();
            if (where > maxExposure) {
                maxExposure = where;
            }
            if (where < minExposure) {
                minExposure = where;
            }
        }
        String[] rowTagsA = null;
        String[] rowTagsB = null;
        boolean newStack = false;
        // task is cancelled while we do this
        if (isCancelled()) return null;
        // Same progress formula with f = 0.05, once lightFrames is filled.
        setProgress(Math.min((int) (((0.05 * CalibrationPanel.progressStep)
                        + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                        * 90.0),
                100)
        );

        // Each unassigned frame, in list order, seeds a new stack; later unassigned frames that
        // match the seed join it, and any that do not are provisionally given stacks + 1. Example
        // with exactExposure, equal gain and size, exposures 60, 60, 120: frame 0 seeds stack 1
        // with a window of about 57 to 63, frame 1 joins, frame 2 gets 2. Frame 1 is skipped,
        // frame 2 seeds stack 2 and nothing follows, so the loop ends with stacks = 2.
        for (int i = 0; i < lightFrames.length; i++) {
            // ignore frames that already have been added to a stack;
            if (lightFrames[i][5].equals(true)) {
                if (isCancelled()) return null;
                continue;
            }
            // set the frame as added to a stack.
            lightFrames[i][5] = true;
            // ok, so we start creating stack.
            stacks = stacks + 1;
            lightFrames[i][4] = stacks;
            // newStack is reset for each seed and is set only by an unassigned later frame that
            // fails the match.
            newStack = false;
            // store the gain value
            double gainNew = ((Double) lightFrames[i][2]).doubleValue();
            // store the exposure value
            double expoNew = ((Double) lightFrames[i][3]).doubleValue();
            // exposure window for matching
            double minExpo = (1.0 - tolerance) * expoNew;
            // The window is plus or minus 5% of the seed's exposure, with inclusive bounds because
            // the tests are written as not below and not above. It is centred on the seed only, so
            // a 62 frame joins a 60 seed without moving the bounds for the frames after it.
            double maxExpo = (1.0 + tolerance) * expoNew;
            rowTagsA = null;
            rowTagsB = null;
            if (lightFrames[i][9] != null) {
                rowTagsA = (String[]) lightFrames[i][9];
            }
            if (lightFrames[i][10] != null) {
                rowTagsB = (String[]) lightFrames[i][10];
            }
            // Width, height and gain of the seed must be matched exactly; gain is compared with ==
            // on doubles, so 800.0 and 800.0000001 fall into different stacks.
            int dimX = (Integer) lightFrames[i][11];
            int dimY = (Integer) lightFrames[i][12];

            for (int c = i + 1; c < lightFrames.length; c++) {
                // The branch is chosen by the seed's tags alone. With no seed tags the candidate's
                // tags are not looked at, so a tagged frame can join an untagged seed. With seed
                // tags, a candidate needs at least one equal string in the same group, or in both
                // groups when the seed has both, and a candidate with null tags in that group
                // never matches.
                if ((rowTagsA == null)
                        && (rowTagsB == null)) { // no tags in use
                    // The trailing assigned-flag term sends frames already in a stack into the
                    // match branch, where the inner test leaves them unchanged. Without it such
                    // frames would be relabelled stacks + 1 and set newStack on every later pass,
                    // overwriting their stack id.
                    if (exactExposure) { // matched exposure values
                        // if exposure, gain, xDim & yDim values match or it is added to a stack already
                        if ((!(((Double) lightFrames[c][3]).doubleValue() < minExpo)
                                && !(((Double) lightFrames[c][3]).doubleValue() > maxExpo)
                                && (((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                && (((Integer) lightFrames[c][12]).intValue() == dimY))
                                || ((boolean) lightFrames[c][5])
                        ) { // added to a stack
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else { // set as new stack
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    } else { // matched gain and dimension values
                        // check values & added to stack
                        if (
                                ((((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                        && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                        && (((Integer) lightFrames[c][12]).intValue() == dimY))
                                        || ((boolean) lightFrames[c][5])
                        ) { // is added to stack
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else {
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    }
                } else if ((rowTagsA != null)
                        && (rowTagsB == null)) { // check tagsA
                    // Any one equal string between the candidate's tagsA and the seed's tagsA is
                    // enough, e.g. {"x", "y"} against {"y"} matches; the labelled break stops at
                    // the first hit.
                    boolean matchingTag = false;
                    if (lightFrames[c][9] != null) {
                        String[] compareTags = (String[]) lightFrames[c][9];
                        tagOuterLoop:
                        for (int tagA1 = 0; tagA1 < compareTags.length; tagA1++) {
                            for (int tagA2 = 0; tagA2 < rowTagsA.length; tagA2++) {
                                if (compareTags[tagA1].equals(rowTagsA[tagA2])) {
                                    matchingTag = true;
                                    break tagOuterLoop;
                                }
                            }
                        }
                    }
                    // Same comparisons as the untagged exact case, plus the tag match.
                    if (exactExposure) { // matched exposure values
                        // if exposure, gain, xDim, yDim & tag values match or it is added to a stack already
                        if ((!(((Double) lightFrames[c][3]).doubleValue() < minExpo)
                                && !(((Double) lightFrames[c][3]).doubleValue() > maxExpo)
                                && (((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                && (matchingTag))
                                || ((boolean) lightFrames[c][5]) // is added to stack
                        ) {
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else { // set as new stack
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    } else { // matched gain and dimension values
                        // check values & added to stack
                        if (
                                ((((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                        && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                        && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                        && (matchingTag))
                                        || ((boolean) lightFrames[c][5]) // is added to stack
                        ) { // is added to stack
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else {
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    }

                } else if ((rowTagsA == null)
                        && (rowTagsB != null)) { // check tagsB
                    // Mirror of the tagsA branch using slot 10 and the seed's tagsB.
                    boolean matchingTag = false;
                    if (lightFrames[c][10] != null) {
                        String[] compareTags = (String[]) lightFrames[c][10];
                        tagOuterLoop:
                        for (int tagB1 = 0; tagB1 < compareTags.length; tagB1++) {
                            for (int tagB2 = 0; tagB2 < rowTagsB.length; tagB2++) {
                                if (compareTags[tagB1].equals(rowTagsB[tagB2])) {
                                    matchingTag = true;
                                    break tagOuterLoop;
                                }
                            }
                        }
                    }
                    if (exactExposure) { // matched exposure values
                        // if exposure, gain, xDim, yDim & tag values match or it is added to a stack already
                        if ((!(((Double) lightFrames[c][3]).doubleValue() < minExpo)
                                && !(((Double) lightFrames[c][3]).doubleValue() > maxExpo)
                                && (((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                && (matchingTag))
                                || ((boolean) lightFrames[c][5]) // is added to stack
                        ) {
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else { // set as new stack
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    } else { // matched gain and dimension values
                        // check values & added to stack
                        if (
                                ((((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                        && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                        && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                        && (matchingTag))
                                        || ((boolean) lightFrames[c][5]) // is added to stack
                        ) { // is added to stack
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else {
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    }
                } else if ((rowTagsA != null)
                        && (rowTagsB != null)) { // check tagsA & tagsB
                    // Both groups are checked separately and each must share at least one string
                    // with the seed's group.
                    boolean matchingTagA = false;
                    if (lightFrames[c][9] != null) {
                        String[] compareTagsA = (String[]) lightFrames[c][9];
                        loop1:
                        for (int tagA1 = 0; tagA1 < compareTagsA.length; tagA1++) {
                            for (int tagA2 = 0; tagA2 < rowTagsA.length; tagA2++) {
                                if (compareTagsA[tagA1].equals(rowTagsA[tagA2])) {
                                    matchingTagA = true;
                                    break loop1;
                                }
                            }
                        }
                    }
                    boolean matchingTagB = false;
                    if (lightFrames[c][10] != null) {
                        String[] compareTagsB = (String[]) lightFrames[c][10];
                        loop2:
                        for (int tagB1 = 0; tagB1 < compareTagsB.length; tagB1++) {
                            for (int tagB2 = 0; tagB2 < rowTagsB.length; tagB2++) {
                                if (compareTagsB[tagB1].equals(rowTagsB[tagB2])) {
                                    matchingTagB = true;
                                    break loop2;
                                }
                            }
                        }
                    }
                    if (exactExposure) { // matched exposure values
                        // if exposure, gain, xDim, yDim & tag values match or it is added to a stack already
                        if ((!(((Double) lightFrames[c][3]).doubleValue() < minExpo)
                                && !(((Double) lightFrames[c][3]).doubleValue() > maxExpo)
                                && (((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                && (matchingTagB) && (matchingTagA))
                                || ((boolean) lightFrames[c][5]) // is added to stack
                        ) {
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else { // set as new stack
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    } else { // matched gain and dimension values
                        // check values & added to stack
                        if (
                                ((((Double) lightFrames[c][2]).doubleValue() == gainNew)
                                        && (((Integer) lightFrames[c][11]).intValue() == dimX)
                                        && (((Integer) lightFrames[c][12]).intValue() == dimY)
                                        && (matchingTagB) && (matchingTagA))
                                        || ((boolean) lightFrames[c][5]) // is added to stack
                        ) { // is added to stack
                            // set the stack number
                            if (lightFrames[c][5].equals(false)) {
                                lightFrames[c][5] = true;
                                lightFrames[c][4] = stacks;
                            }
                        } else {
                            // set the stack
                            lightFrames[c][4] = stacks + 1;
                            // flag that another stack is needed
                            newStack = true;
                        }
                    }
                }
            }

            // if there is no new stack, then break the for loop
            if (!newStack) {
                // When newStack stays false, every frame after the seed was assigned in this pass
                // and every earlier one in a previous pass, so no unassigned frame is left and the
                // outer loop can stop.
                break;
            }
            if (isCancelled()) return null;
        }

// is the task cancelled while we do this heavy iteration?
        if (isCancelled()) return null;

        // Same progress formula with f = 0.10, once the grouping is complete.
        setProgress(Math.min((int) (((0.10 * CalibrationPanel.progressStep)
                        + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                        * 90.0),
                100)
        );

        String message = "";
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            // stacks is the number of groups formed, and the number of masters this run aims to
            // create.
            message = "2) CALIBRATE: will create " + stacks + " MasterDark frames...";
            ConsolePanel.writeLine(message);
            IntegrationController2.progressMonitor.sendToConsole(
                    "writeLineToConsoleString", 0, 0, message, null, 0, 0);
        } else {
            message = "2) CALIBRATE: will create " + stacks + " MasterDarkFlat frames...";
            ConsolePanel.writeLine(message);
            IntegrationController2.progressMonitor.sendToConsole(
                    "writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }

        Object[] work = null;
        // finalReturnArray holds four entries per stack in ID order: the saved master, tagsA,
        // tagsB and the rejection map file or null. done() reads it in the same groups of four, so
        // stack 2 uses indices 4 to 7.
        Object[] finalReturnArray = new Object[(4 * stacks)];

        // stacks is at least 1 here, since sources > 0 and the first frame always seeds stack 1,
        // so the division is defined; each stack then accounts for a 1 / stacks share of the
        // integration progress.
        double subTaskProgress = 1.0f / stacks;

        // For each stack ID, the describing values (gain, name, exposure, cosmetic value, pattern,
        // tags and size) come from the last frame in list order carrying that ID, because each
        // matching row overwrites them.
        for (int ID = 1; ID <= stacks; ID++) {
            double setGainValue = 0;
            String setName = "";
            double setExpoValue = 0;
            String setCosmeticValue = "";
            String setPattern = "";
            String[] setTagsA = null;
            String[] setTagsB = null;
            String fileTag = "EXP: ";
            String filePart = "exp:";
            int sizeX = 0;
            int sizeY = 0;
            int framesInStack = 0;
            for (int j2 = 0; j2 < lightFrames.length; j2++) {
                if (((Integer) lightFrames[j2][4]).intValue() != ID) {
                    continue;
                }
                framesInStack = framesInStack + 1;

                setGainValue = ((Double) lightFrames[j2][2]).doubleValue();

                setName = (String) lightFrames[j2][6];

                if (exactExposure) {
                    double compareGainValue = ((Double) lightFrames[j2][3]).doubleValue();
                    // fix float number
                    compareGainValue = Math.round(compareGainValue * 1000000.0) / 1000000.0;
                    setExpoValue = compareGainValue;
                    fileTag = "EXP: " + setExpoValue + "s";
                    filePart = "E" + setExpoValue + "s";
                } else {
                    // fix minExposure decimal number
                    minExposure = Math.round(minExposure * 1000000.0) / 1000000.0;
                    // fix maxExposure decimal number
                    maxExposure = Math.round(maxExposure * 1000000.0) / 1000000.0;
                    // Without exactExposure the stored exposure is the overall maximum and the
                    // name shows the overall range; e.g. a minimum of 30 and a maximum of 60 give
                    // "EXP: 30.0s to 60.0s" and "E30.0s-60.0s".
                    setExpoValue = maxExposure;
                    fileTag = "EXP: " + minExposure + "s" + " to " + maxExposure + "s";
                    filePart = "E" + minExposure + "s" + "-" + maxExposure + "s";
                }

                setCosmeticValue = (String) lightFrames[j2][7];
                // A cosmetic value other than "no" or "yes" is taken as the pattern itself and the
                // value becomes "yes"; for "yes" or "no" the pattern stays empty unless forceCfa
                // sets one. From here on the value is "yes" or "no".
                if ((setCosmeticValue.equals("no")) || (setCosmeticValue.equals("yes"))) {
                } else {
                    setPattern = setCosmeticValue;
                    setCosmeticValue = "yes";
                }

                // forceCfa overrides whatever the frame said: the cosmetic value becomes "yes" and
                // the pattern CalibrationPanel.bayerPattern, except that bayerPatterns[0] is
                // written as "RGGB".
                if (CalibrationPanel.forceCfa
                ) {
                    setCosmeticValue = "yes";
                    setPattern = CalibrationPanel.bayerPattern;
                    // the first bayer name is written as RGGB
                    if (setPattern.equals(AstroPixelProcessor.bayerPatterns[0])) {
                        setPattern = "RGGB";
                    }
                }

                setTagsA = (String[]) lightFrames[j2][9];
                setTagsB = (String[]) lightFrames[j2][10];
                sizeX = (Integer) lightFrames[j2][11];
                sizeY = (Integer) lightFrames[j2][12];
            }

            if (isCancelled()) return null;

            String setTagA = null;
            String setTagB = null;
            // The tag arrays are joined with underscores, so {"a", "b"} becomes "a_b"; an empty
            // array leaves the joined value null.
            if (setTagsA != null) {
                for (int ii = 0; ii < setTagsA.length; ii++) {
                    if (ii == 0) {
                        setTagA = setTagsA[ii];
                    } else {
                        setTagA = setTagA + "_" + setTagsA[ii];
                    }
                }
            }

            if (setTagsB != null) {
                for (int ii = 0; ii < setTagsB.length; ii++) {
                    if (ii == 0) {
                        setTagB = setTagsB[ii];
                    } else {
                        setTagB = setTagB + "_" + setTagsB[ii];
                    }
                }
            }

            String fileTags = "";
            // fileTags is "", "-A", "-B" or "-A-B" from the joined strings; e.g. tagsA {"a", "b"}
            // and tagsB {"c"} give "-a_b-c". It ends the console line and the saved name and is
            // also passed to IntegrationWorker.
            if ((setTagA == null) && (setTagB == null)) {
                fileTags = "";
            } else if ((setTagA != null) && (setTagB == null)) {
                fileTags = "-" + setTagA;
            } else if ((setTagA == null) && (setTagB != null)) {
                fileTags = "-" + setTagB;
            } else {
                fileTags = "-" + setTagA + "-" + setTagB;
            }

            String dimX = Integer.toString(sizeX);
            String dimY = Integer.toString(sizeY);
            String dimensions = dimX + "x" + dimY;
            // The gain is rounded before it appears in the console message and in the master's
            // file name.
            setGainValue = RoundingUtil.roundToFiveDecimals(setGainValue);

            if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
                message = ("2) CALIBRATE: creating MasterDark, ISO/gain: " + setGainValue + " " + fileTag + " DIM: " + dimensions + fileTags);
                IntegrationController2.progressMonitor.setSubTaskString(message);
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole(
                        "writeLineToConsoleString", 0, 0, message, null, 0, 0);
            } else {
                message = ("2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + setGainValue + " " + fileTag + " DIM: " + dimensions + fileTags);
                IntegrationController2.progressMonitor.setSubTaskString(message);
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole(
                        "writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }

            int numberOfFilesToStack = framesInStack;

            if (numberOfFilesToStack < 1) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        "Please supply more than 0 frame for stacking",
                        "We will not stack zero frame...", JOptionPane.WARNING_MESSAGE);
            } else {

                // Must run before the integrator is built, which reads integrationMode, sigmas,
                // rejectionFilter and rejectionMap. The save below reads params.
                configureParams(framesInStack);

                // One GeneralImageLoader per frame of the stack, filled in list order; matchNum
                // ends equal to framesInStack because both loops test the same stack ID.
                GeneralImageLoader[] imageObject = new GeneralImageLoader[numberOfFilesToStack];

                int matchNum = 0;
                for (int k = 0; k < lightFrames.length; k++) {
                    if (((Integer) lightFrames[k][4]).intValue() == ID) {
                        if (isCancelled()) return null;

                        String imageName = (String) lightFrames[k][8];
                        boolean floatingPoint = false;
                        String dbEntry = null;
                        File orientedFile = null;
                        boolean debayer = false;
                        boolean rgbFloat = false;

                        // Each loader gets the frame's image name and File plus the pattern and
                        // forceCfa chosen above, and frameTypes[2] as its type argument for dark
                        // and dark flat stacks alike; the remaining arguments are fixed values.
                        imageObject[matchNum] =
                                new GeneralImageLoader(imageName, "rawLinearImage", false,
                                        (File) lightFrames[k][1],
                                        1.0d, 1.0d, 1.0d, false,
                                        CalibrationPanel.sessionTag,
                                        setPattern, CalibrationPanel.forceCfa,
                                        false, false, null, null, false, null,
                                        null, false, orientedFile, dbEntry,
                                        false, null,
                                        null, floatingPoint,
                                        null,
                                        0, CalibrationPanel.emptyOptions, CalibrationPanel.frameTypeLabel,
                                        CalibrationPanel.frameModeLabel,
                                        false, false, false, 1.0d, 1.0d, null, debayer,
                                        IntegrationController.noFlatBlur, null, null,
                                        null, "getComposition", false, 0.0,
                                        AstroPixelProcessor.frameTypes[2],
                                        false, null, rgbFloat,
                                        AstroPixelProcessor.identityMatrix,
                                        AstroPixelProcessor.identityMatrix, false, 1.0d,
                                        false, 1.0d, false, 1.0d);
                        matchNum = matchNum + 1;
                    }
                    if (isCancelled()) return null;
                }

// select values based on intent
                work = null;
                // max is the number of frames in this stack and serves as the multiplier in the
                // disk space estimate.
                int max = imageObject.length;

                boolean incremental = false;


                String rejectionFile = "none";
                String currentFrameFileType;
                // The integrator is told frameTypes[11] for dark flat stacks and frameTypes[2]
                // otherwise, the same types used to select the frames.
                if (calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
                    currentFrameFileType = AstroPixelProcessor.frameTypes[11];
                } else {
                    currentFrameFileType = AstroPixelProcessor.frameTypes[2];
                }
                // The mode, sigmas, filter and rejectionMap passed here are the values
                // configureParams just set for this stack; fileTags is passed as well.
                IntegrationWorker integrator =
                        new IntegrationWorker(imageObject, incremental, null,
                                integrationMode,
                                CalibrationPanel.higherPrecisionMasters,
                                sigmaLow, sigmaHigh,
                                false, rejectionFile,
                                currentFrameFileType,
                                rejectionFilter, AstroPixelProcessor.weightOptions[0], null,
                                false,
                                rejectionMap,
                                false, false, false, -1, null, 0, fileTags, false, null,
                                false, null, 0.0);

                integrator.addPropertyChangeListener(integrator);
                work = null;
                // Reset so that the in-run disk warning reports 0 until this integration's
                // estimate has been made.
                CalibrationPanel.workloadWeight = 0.0;
                // Submitted to integrationExecutor; this thread then polls isDone() about every
                // millisecond instead of blocking on get(), so it can check disk space, report
                // progress and react to cancels while the integration runs.
                IntegrationController.integrationExecutor.submit(integrator);

                while (!integrator.isDone()) {

                    // check the disk space once per integration
                    if (integrator.frameInfoReady && !integrator.setupConfirmed) {
                        // Estimate = getFrameSize() * frames, plus getMegaPixels() * frames with a
                        // rejection map, and it must fit within freeDiskSpaceGB minus a 2.0
                        // reserve. Example: free space 10.0 and an estimate of 0.05 * 40 = 2.0
                        // without a map: 10.0 - 2.0 = 8.0 is not below 2.0, so the run continues.
                        // setupConfirmed makes the check run once per integration.
                        double frames2Pixels = integrator.getFrameSize() * max;
                        double rejectionMapSize = 0.0d;
                        if (rejectionMap) {
                            rejectionMapSize = integrator.getMegaPixels() * max;
                        }
                        CalibrationPanel.workloadWeight = frames2Pixels + rejectionMapSize;
                        // When the estimate does not fit, the integrator is cancelled, the warning
                        // dialog is shown and this task is cancelled, so the isCancelled check at
                        // the end of this loop returns null.
                        if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < CalibrationPanel.workloadWeight) {
                            // not enough free disk space for this task
                            integrator.cancel(true);
                            JTextArea textArea = new JTextArea();
                            textArea.setEditable(false);
                            textArea.setFont(AstroPixelProcessor.noticeFont);
                            textArea.setBackground(Color.DARK_GRAY);
                            textArea.setForeground(new Color(204, 255, 255));
                            textArea.append(System.lineSeparator());
                            textArea.append("There isn't enough free space on this harddisk partition");
                            textArea.append(System.lineSeparator());
                            textArea.append("for APP to perform it's task.");
                            textArea.append(System.lineSeparator());
                            textArea.append(System.lineSeparator());
                            textArea.append("Please make room on your harddrive or");
                            textArea.append(System.lineSeparator());
                            textArea.append(System.lineSeparator());
                            textArea.append("choose another harddisk partition with enough free space");
                            textArea.append(System.lineSeparator());
                            textArea.append(System.lineSeparator());
                            textArea.append("                      free space left in GBs: "
                                    + AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                            textArea.append(System.lineSeparator());
                            textArea.append("harddisk space required for this task in GBs: "
                                    + AstroPixelProcessor.gigabyteFormat.format(CalibrationPanel.workloadWeight));
                            textArea.append(System.lineSeparator());
                            textArea.append(System.lineSeparator());
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Not enough free harddisk space",
                                    javax.swing.JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                            cancel(true);
                        } else {
                            // mark the disk space check as done
                            integrator.setupConfirmed = true;
                            // The notice is scheduled on the event dispatch thread with this task
                            // as its argument, only after the estimate has fitted.
                            SwingUtilities.invokeLater(new StackTaskSpaceNoticeH(this));
                        }
                    }

                    // Integration covers 10% to 90% of this step: step fraction = (p * s + (ID -
                    // 1) * s * 100) * 0.8 + 10, over 100. With 2 stacks (s = 0.5), ID 2 and
                    // integrator progress 50: (25 + 50) * 0.8 + 10 = 70, i.e. 0.7; with
                    // progressStep 0.25 and currentStep 2, (0.175 + 0.25) * 90 = 38.25, cast to
                    // 38.
                    setProgress(Math.min((int) (((((integrator.getProgress()
                                    * subTaskProgress + (ID - 1.0) * subTaskProgress * 100.0) * 0.8
                                    + 10.0) / 100.0 * CalibrationPanel.progressStep
                                    + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                                    * 90.0)),
                            100));
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {
                    }

                    // Unlike the one-time estimate, this check runs on every poll: once
                    // freeDiskSpaceGB falls below 2.0, the integrator and this task are cancelled
                    // and the same dialog is shown.
                    if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < 0.0) {
                        // not enough free disk space for this task
                        integrator.cancel(true);
                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setFont(AstroPixelProcessor.noticeFont);
                        textArea.setBackground(Color.DARK_GRAY);
                        textArea.setForeground(new Color(204, 255, 255));
                        textArea.append(System.lineSeparator());
                        textArea.append("There isn't enough free space on this harddisk partition");
                        textArea.append(System.lineSeparator());
                        textArea.append("for APP to perform it's task.");
                        textArea.append(System.lineSeparator());
                        textArea.append(System.lineSeparator());
                        textArea.append("Please make room on your harddrive or");
                        textArea.append(System.lineSeparator());
                        textArea.append(System.lineSeparator());
                        textArea.append("choose another harddisk partition with enough free space");
                        textArea.append(System.lineSeparator());
                        textArea.append(System.lineSeparator());
                        textArea.append("                      free space left in GBs: "
                                + AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                        textArea.append(System.lineSeparator());
                        textArea.append("harddisk space required for this task in GBs: "
                                + AstroPixelProcessor.gigabyteFormat.format(CalibrationPanel.workloadWeight));
                        textArea.append(System.lineSeparator());
                        textArea.append(System.lineSeparator());
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Not enough free harddisk space",
                                javax.swing.JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                        cancel(true);
                    }

                    // Mirrors a cancel on the progress monitor into this task, so the next check
                    // stops the integrator.
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }

                    // On cancel the integrator is cancelled and its self-registered listener
                    // removed before calibrate returns null.
                    if (isCancelled()) {
                        integrator.cancel(true);
                        integrator.removePropertyChangeListener(integrator);
                        return null;
                    }
                }
// is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
                try {
                    // Any failure of get() cancels this task, and an ExecutionException also shows
                    // WorkerErrorDialog. A null result cancels as well, so the isCancelled check
                    // that follows ends calibrate before the integrated frame is used.
                    work = (Object[]) integrator.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ignore) {
                    cancel(true);
                }

                if (work == null) {
                    cancel(true);
                }

                if (isCancelled()) return null;

                // Bad pixel maps are made only for bothDarkModesOption and onlyHotPixelModeOption.
                // The cosmetic value is "yes" or "no" at this point, so exactly one creator runs:
                // the CFA creator with the pattern for "yes", the plain one for "no".
                if (calibrationType.equals(CalibrationPanel.bothDarkModesOption)
                        | calibrationType.equals(CalibrationPanel.onlyHotPixelModeOption)) {

                    BufferedImage CFABadPixelMap = null;

                    // create a CFA CFAbadPixelMAp
                    if (setCosmeticValue.equals("yes")) {
                        BadPixelMapCFACreator creator =
                                new BadPixelMapCFACreator(work,
                                        setPattern, CalibrationPanel.hotPixelKappa, CalibrationPanel.percentScale,
                                        true,
                                        false, frameList, saveIntermediate);
                        // Submitted to badPixelExecutor and polled the same way as the integrator,
                        // with cancels from the monitor or this task passed on to the creator.
                        IntegrationController.badPixelExecutor.submit(creator);

                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {
                            }

                            // manually cancelling and progress bar cancel
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                creator.cancel(true);
                                return null;
                            }
                        }

                        try {
                            CFABadPixelMap =
                                    (BufferedImage) creator.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCFACreator"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ignore) {
                            cancel(true);
                        }
                    } else if (setCosmeticValue.equals("no")) {
                        BadPixelMapCreator creator =
                                new BadPixelMapCreator(work,
                                        CalibrationPanel.hotPixelKappa, CalibrationPanel.percentScale,
                                        true,
                                        false, frameList, saveIntermediate);
                        IntegrationController.badPixelExecutor.submit(creator);

                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {
                            }

                            // manually cancelling and progress bar cancel
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                creator.cancel(true);
                                return null;
                            }
                        }

                        try {
                            CFABadPixelMap =
                                    (BufferedImage) creator.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCreator"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ignore) {
                            cancel(true);
                        }
                    }

                    // Each calibrationPairs entry is [result of FrameCloner.cloneFrame(work, true)
                    // with slot 1 set to the map, stack name, map width, map height]. If the
                    // creator failed the map is null and nothing is added.
                    if (CFABadPixelMap != null) {
                        Object finalDataBadPixel[] = new Object[4];
                        Object pixelData[] = null;
                        pixelData = FrameCloner.cloneFrame(work, true);
                        pixelData[1] = CFABadPixelMap;
                        finalDataBadPixel[0] = pixelData;
                        finalDataBadPixel[1] = setName;
                        finalDataBadPixel[2] = CFABadPixelMap.getWidth();
                        finalDataBadPixel[3] = CFABadPixelMap.getHeight();
                        pixelData = null;
                        CalibrationPanel.calibrationPairs.add(finalDataBadPixel);
                        finalDataBadPixel = null;
                    }

                    // For onlyHotPixelModeOption the integrated frame and the result array are
                    // dropped. That type is not in the saving condition below, so no master is
                    // saved, calibrate returns null and done() queues no files.
                    if (calibrationType.equals(CalibrationPanel.onlyHotPixelModeOption)) {
                        work = null;
                        finalReturnArray = null;
                    }


// is the task cancelled while we do this heavy iteration?
                    if (isCancelled()) return null;
                }

                // Master frames are analysed and saved for onlyDarkModeOption, darkFlatModeOption
                // and bothDarkModesOption.
                if (calibrationType.equals(CalibrationPanel.onlyDarkModeOption)
                        | calibrationType.equals(CalibrationPanel.darkFlatModeOption)
                        | calibrationType.equals(CalibrationPanel.bothDarkModesOption)) {

                    // The analysis gets the integrated frame, cosmetic value and pattern; its
                    // Object[][] result goes to the saver after slot [0][5] is set to the number
                    // of frames stacked.
                    NoiseAnalysisWorker analyzer =
                            new NoiseAnalysisWorker(work, setCosmeticValue, setPattern);
                    IntegrationController.noiseExecutor.submit(analyzer);

                    while (!analyzer.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {
                        }

                        // manually cancelling and progress bar cancel
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            analyzer.cancel(true);
                            return null;
                        }
                    }

                    Object returnValues[][] = null;
                    try {
                        returnValues =
                                (Object[][]) analyzer.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (java.util.concurrent.ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("MasterBiasDarkFrameAnalyser"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ignore) {
                        cancel(true);
                    }

                    // Records the number of stacked frames in the analysis result that the saver
                    // receives.
                    returnValues[0][5] = numberOfFilesToStack;

// is the task cancelled while we do this heavy iteration?
                    if (isCancelled()) return null;

                    String frameType;
                    String setName2;

                    if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
                        frameType = AstroPixelProcessor.frameTypes[8];
                        // Name example: gain 800.0, exact exposure 60.0, stack name N, size
                        // 100x200 and tags "-a" give "MD-IG__800.0-E60.0s-N-100x200-a". Dark flat
                        // masters use the "MDF-IG__" prefix and frameTypes[12] instead of
                        // frameTypes[8].
                        setName2 = "MD-IG__" + setGainValue + "-" + filePart + "-" + setName + "-" + dimensions + fileTags;
                        message = ("2) CALIBRATE: saving MasterDark " + setName2);
                        ConsolePanel.writeLine(message);
                        IntegrationController2.progressMonitor.sendToConsole(
                                "writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    } else {
                        frameType = AstroPixelProcessor.frameTypes[12];
                        setName2 = "MDF-IG__" + setGainValue + "-" + filePart + "-" + setName + "-" + dimensions + fileTags;
                        message = ("2) CALIBRATE: saving MasterDarkFlat " + setName2);
                        ConsolePanel.writeLine(message);
                        IntegrationController2.progressMonitor.sendToConsole(
                                "writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    }

                    // Slot 15 of the frame is set to a fresh int[4] before each save, and again
                    // before the rejection map save.
                    work[15] = new int[4];
                    // The master is saved as FITS to outputDir with the frame type chosen above,
                    // the cosmetic value, pattern, gain, name, exposure, the analysis results,
                    // both tag arrays and params.
                    GeneralFrameSaver saver =
                            new GeneralFrameSaver(false, false, false, outputDir,
                                    false, setName2,
                                    false, "FITS", false,
                                    null, false, 0, false, null,
                                    false, 72, true, work, frameType, setCosmeticValue, setPattern, null,
                                    setGainValue, setName, setExpoValue, null,
                                    null, null, null, null, null,
                                    returnValues, null,
                                    null, null, null, null,
                                    setTagsA, setTagsB, params, false, false);
                    saver.addPropertyChangeListener(saver);
                    IntegrationController.saveExecutor.submit(saver);
                    while (!saver.isDone()) {

                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {
                        }
                        // manually cancelling and progress bar cancel
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        // cancel listeners
                        if (isCancelled()) {
                            saver.cancel(true);
                            return null;
                        }
                    }

                    // params is dropped after the master save; configureParams rebuilds it before
                    // the next stack's integration.
                    params = null;

                    try {
                        // For stack ID the entries go to 4 * ID - 4 to 4 * ID - 2, e.g. ID 1 uses
                        // 0, 1 and 2. done() casts the first of them to File.
                        finalReturnArray[(4 * ID) - 4] = saver.get();
                        finalReturnArray[(4 * ID) - 3] = setTagsA;
                        finalReturnArray[(4 * ID) - 2] = setTagsB;
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (java.util.concurrent.ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ignore) {
                        cancel(true);
                    }
                    // Results are cleared and the self-registered listener removed only after
                    // get() has returned the saved file.
                    saver.clearResults();
                    // remove the property change listener from the task
                    saver.removePropertyChangeListener(saver);
// is the task cancelled while we do this heavy iteration?
                    if (isCancelled()) return null;

                    // The rejection map reuses the frame data with slot 1 replaced by
                    // RawImageReader.readByteImage() and is saved under the master's name plus
                    // "-rm", with frameTypes[13], cosmetic "no", an empty pattern, no analysis
                    // results and null params.
                    if (rejectionMap) {

                        String filename = setName2 + "-rm";
                        // replace the image data for the rejection map
                        work[1] = null;
                        work[1] = RawImageReader.readByteImage();
                        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
                            message = ("2) CALIBRATE: saving MasterDark Rejection Map " + setName2);
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole(
                                    "writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        } else {
                            message = ("2) CALIBRATE: saving MasterDarkFlat Rejection Map " + setName2);
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole(
                                    "writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }

                        work[15] = new int[4];
                        GeneralFrameSaver saver1 =
                                new GeneralFrameSaver(false, false, false, outputDir, false, filename,
                                        false, "FITS", false, null, false, 0,
                                        false, null, false, 72, true, work, AstroPixelProcessor.frameTypes[13], "no", "", null,
                                        setGainValue, setName, setExpoValue, null,
                                        null, null, null, null,
                                        null, null, null, null,
                                        null, null, null,
                                        setTagsA, setTagsB, null, false, false);

                        saver1.addPropertyChangeListener(saver1);
                        IntegrationController.saveExecutor.submit(saver1);
                        while (!saver1.isDone()) {

                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {
                            }
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                saver1.cancel(true);
                                return null;
                            }
                        }

                        try {
                            // Slot 4 * ID - 1 stays null when no map is saved, and done() skips
                            // the second queue entry in that case.
                            finalReturnArray[(4 * ID) - 1] = saver1.get();
                        } catch (
                                InterruptedException ignore) {
                            cancel(true);
                        } catch (java.util.concurrent.ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ignore) {
                            cancel(true);
                        }

                        saver1.clearResults();
                        saver1.removePropertyChangeListener(saver1);
// is the task cancelled while we do this heavy iteration?
                        if (isCancelled()) return null;
                    }
                    // The integrated frame is dropped before the next stack is loaded.
                    work = null;
                }
// is the task cancelled while we do this heavy iteration?
                if (isCancelled()) return null;
            }
        }

        // f = 1.0 gives currentStep * progressStep * 90, the value at which the next step's
        // progress starts, capped at 100.
        setProgress(Math.min(
                (int) (((1.0 * CalibrationPanel.progressStep)
                                + ((CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep))
                                * 90.0),
                100));

        // Null for onlyHotPixelModeOption; otherwise 4 * stacks entries laid out as described
        // above.
        return finalReturnArray;
    }

    /*
     * Loads the created master frames into the frame list.
     */

    @Override
    public void done() {
        Object[] files = null;
        try {
            // All three failure paths restore useFlatFrames and useBiasFrames, call
            // CalibrationPanel.cancelRunningTasks() and append to the log; an ExecutionException
            // also shows the error dialog. files stays null, so nothing is queued.
            files = (Object[]) get();
        } catch (InterruptedException e) {
            CalibrationPanel.useFlatFrames = true;
            CalibrationPanel.useBiasFrames = true;
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
            files = null;
        } catch (java.util.concurrent.ExecutionException e) {
            CalibrationPanel.useFlatFrames = true;
            CalibrationPanel.useBiasFrames = true;
            CalibrationPanel.cancelRunningTasks();
            WorkerErrorDialog.showWorkerError(e, new String("CreateMasterDarkTask"));
            IntegrationController.appendLog(new String("2) CALIBRATE"));
            files = null;
        } catch (java.util.concurrent.CancellationException ignore) {
            CalibrationPanel.useFlatFrames = true;
            CalibrationPanel.useBiasFrames = true;
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
            files = null;
        }

        if (files != null) {

            if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
                // files.length / 4 is the number of stacks. Each master is queued on
                // singleTaskPool with frameTypes[8] and its tags, followed by its rejection map,
                // when present, with frameTypes[13] and the same tags.
                int fileCount = files.length / 4;

                for (int c = 0; c < fileCount; c++) {
                    String[] tagsA = null;
                    String[] tagsB = null;
                    File[] file1 = new File[1];
                    file1[0] = (File) files[(c * 4) + 0];
                    String filePart = AstroPixelProcessor.frameTypes[8];
                    if (files[(c * 4) + 1] != null) {
                        tagsA = (String[]) files[(c * 4) + 1];
                    }
                    if (files[(c * 4) + 2] != null) {
                        tagsB = (String[]) files[(c * 4) + 2];
                    }
                    FrameDetailsUpdater worker =
                            new FrameDetailsUpdater(false, file1, filePart, false, false, false, false, tagsA, tagsB);
                    worker.addPropertyChangeListener(worker);

                    IntegrationController.singleTaskPool.submit(worker);
                    file1 = null;

                    if (files[(c * 4) + 3] != null) {
                        File[] file2 = new File[1];
                        file2[0] = (File) files[(c * 4) + 3];
                        filePart = AstroPixelProcessor.frameTypes[13];

                        worker = new FrameDetailsUpdater(false, file2, filePart, false, false, false, false, tagsA, tagsB);
                        worker.addPropertyChangeListener(worker);
                        IntegrationController.singleTaskPool.submit(worker);
                        file2 = null;
                    }
                    file1 = null;
                    tagsA = null;
                }
            } else {
                // Same queuing for dark flat masters, whose type is frameTypes[12]; rejection maps
                // again use frameTypes[13].
                int fileCount = files.length / 4;

                for (int c = 0; c < fileCount; c++) {
                    String[] tagsA = null;
                    String[] tagsB = null;
                    File[] file1 = new File[1];
                    file1[0] = (File) files[(c * 4) + 0];
                    String filePart = AstroPixelProcessor.frameTypes[12];
                    if (files[(c * 4) + 1] != null) {
                        tagsA = (String[]) files[(c * 4) + 1];
                    }
                    if (files[(c * 4) + 2] != null) {
                        tagsB = (String[]) files[(c * 4) + 2];
                    }
                    FrameDetailsUpdater worker =
                            new FrameDetailsUpdater(false, file1, filePart, false, false, false, false, tagsA, tagsB);
                    worker.addPropertyChangeListener(worker);

                    IntegrationController.singleTaskPool.submit(worker);
                    file1 = null;

                    if (files[(c * 4) + 3] != null) {
                        File[] file2 = new File[1];
                        file2[0] = (File) files[(c * 4) + 3];
                        filePart = AstroPixelProcessor.frameTypes[13];

                        worker = new FrameDetailsUpdater(false, file2, filePart, false, false, false, false, tagsA, tagsB);
                        worker.addPropertyChangeListener(worker);
                        IntegrationController.singleTaskPool.submit(worker);
                        file2 = null;
                    }
                    file1 = null;
                    tagsA = null;
                }
            }
        }

        // Dark types mark the calibrations finished only when neither flatModesTask nor
        // darkFlatCalibrationTask is set; the dark flat type checks only flatModesTask.
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            if ((CalibrationPanel.flatModesTask == null
                    && CalibrationPanel.darkFlatCalibrationTask == null
            )
            ) {
                CalibrationPanel.calibrationsFinished = true;
            }
        } else {
            if (CalibrationPanel.flatModesTask == null
            ) {
                CalibrationPanel.calibrationsFinished = true;
            }
        }

        String message;
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            message = ("2) CALIBRATE: MasterDark creation is finished");
            ConsolePanel.writeLine(message);
            // The monitor is used only if it is not null; the message always goes to ConsolePanel.
            if (IntegrationController2.progressMonitor != null) {
                IntegrationController2.progressMonitor.sendToConsole(
                        "writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }
        } else {
            message = ("2) CALIBRATE: MasterDarkFlat creation is finished");
            ConsolePanel.writeLine(message);
            if (IntegrationController2.progressMonitor != null) {
                IntegrationController2.progressMonitor.sendToConsole(
                        "writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }
        }

        // Sets back the flag the constructor cleared: useFlatFrames for the dark types,
        // useBiasFrames for the dark flat type. On the failure paths above both were already set.
        if (!calibrationType.equals(CalibrationPanel.darkFlatModeOption)) {
            CalibrationPanel.useFlatFrames = true;
        } else {
            CalibrationPanel.useBiasFrames = true;
        }
    }

    /*
     * Background
     */

    @Override
    protected Object doInBackground() {
        // Runs calibrate on the worker thread; its return value is what done() reads through
        // get().
        return calibrate();
    }
}
