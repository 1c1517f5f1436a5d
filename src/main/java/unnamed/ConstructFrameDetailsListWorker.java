/*
 * Rebuilds the frame list on a SwingWorker background thread. The constructor snapshots the shared
 * IntegrationController tables. buildFrameDetails can re-sort the frame rows by a chosen key,
 * regroup the files by frame type into the controller's per-type arrays, and rewrite each row's
 * description with a per-type number, note words, calibration references and STAR, REG, NORM and
 * FAILED marks. It then re-indexes the notes, calibration, star, registration and normalization
 * tables so that row i of each belongs to frames row i, and returns all six tables together.
 * done() then runs on the event thread: it publishes the tables back to the controller, restores
 * the selected and last file positions and submits an UpdateNumberOfLightsWorker. Unless
 * panel.closeAfter is set, runs are serialized through the static FrameListPanel.visible flag: a
 * run waits for it to be true and clears it, and done() sets it true again as its very last step.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Used as a raw SwingWorker, so get() in done() yields a plain Object. done() casts it to the
 * six-slot Object array that buildFrameDetails returns and unpacks it by position.
 */
class ConstructFrameDetailsListWorker extends SwingWorker {

    /**
     * Per-frame registration results, copied from IntegrationController.registrationResults. Only
     * block 0 of each frame is read here: column 3 holds the frame's File, column 5 the
     * translation text, column 12 a Double, column 13 a double[] and column 14 an Integer, the
     * last four used as sort keys.
     */
    Object[][][] registrationData;
    /**
     * Five-slot copy of IntegrationController.normalizationResults. Slots 0 and 1 are two-column
     * tables keyed by the File in column 1, slot 2 is a five-column table keyed by the File in
     * column 4, and slots 3 and 4 are Booleans carried through unchanged.
     */
    Object[] normalizationData;

    /**
     * Working copy of the frame table rows. Column 1 is the description text this worker rewrites
     * and column 2 the File that every other table is matched against. Columns 6, 7 and 11 hold
     * the status texts checked for star analysis, normalization and registration failure.
     */
    Object[][] frames = null;
    /**
     * Copy of IntegrationController.filterSessionRows, and written back there by done(). Column 0
     * is a File; columns 1 and 2 are optional String arrays whose words are appended to the
     * matching row's description.
     */
    Object[][] frameNotes;
    /**
     * Copy of IntegrationController.calibrationDetails with eleven columns per row. Column 0 is a
     * light's File, and columns 1, 3, 5 and 7 are Files matched against rows of frameTypes 9, 8, 7
     * and 6. Column 9 is a Boolean that adds _SCALE to the column 3 reference.
     */
    Object[][] calibrationFrames;
    /**
     * Copy of IntegrationController.starAnalysisResults. Column 7 is the File and column 8 a
     * Boolean failure flag. Columns 0 (Integer), 1 (Float) and 2 (float[]) serve as sort keys.
     */
    Object[][] starData;

    /**
     * Owning panel. It supplies the sort choice (selectItem, selectedName, sortDirection), the
     * useSelection and closeAfter switches, and the progress panel that this worker starts and
     * done() disposes.
     */
    final FrameListPanel panel;

    ConstructFrameDetailsListWorker(FrameListPanel local) {
        super();
        this.panel = local;
        // Snapshots are taken at construction, before doInBackground starts, so the background
        // pass works on what MatrixOperations.copy returned. The controller's fields keep their
        // contents until done() replaces them. frameRows is copied unconditionally; every other
        // source is copied only when non-null, and a null field switches off the stage that would
        // use it.
        frames = MatrixOperations.copy(IntegrationController.frameRows);

        calibrationFrames = null;
        if (IntegrationController.calibrationDetails != null) {
            calibrationFrames = MatrixOperations.copy(IntegrationController.calibrationDetails);
        }

        normalizationData = null;
        if (IntegrationController.normalizationResults != null) {
            normalizationData = MatrixOperations.copy(IntegrationController.normalizationResults);
        }

        starData = null;
        if (IntegrationController.starAnalysisResults != null) {
            starData = MatrixOperations.copy(IntegrationController.starAnalysisResults);
        }

        registrationData = null;
        if (IntegrationController.registrationResults != null) {
            registrationData = MatrixOperations.copy(IntegrationController.registrationResults);
        }

        frameNotes = null;
        if (IntegrationController.filterSessionRows != null) {
            frameNotes = MatrixOperations.copy(IntegrationController.filterSessionRows);
        }
    }

    /**
     * Background entry point. Its result becomes what get() returns in done(): the six-slot array,
     * or null when cancellation ended the run.
     */
    @Override
    protected Object doInBackground() {
        return buildFrameDetails();
    }

    /**
     * Runs the rebuild in stages and reports progress on the way. Sorting and regrouping take it
     * up to 80, numbering and marking up to 96, then an optional reorder repeats the marking
     * stages, and re-indexing finishes at 100. The returned array holds frames, notes,
     * calibration, star, registration and normalization data in the order done() unpacks them.
     */
    protected Object[] buildFrameDetails() {
        // Math.min caps every reported value at 100; setProgress rejects values outside 0 to 100
        // with IllegalArgumentException. Every value used in this method already lies within that
        // range.
        setProgress(Math.min(1, 100));

        // With closeAfter set the run starts at once. Otherwise it polls the static flag every
        // millisecond and claims it, so two runs never rebuild the list at the same time while
        // this protocol is followed.
        if (!panel.closeAfter) {
            // wait until the previous run has released the flag
            while (!FrameListPanel.visible) {
                try {
                    // Sleeping one millisecond per round keeps the wait from spinning a core while
                    // the previous worker's done() finishes on the event thread.
                    Thread.sleep(1);
                } catch (java.lang.InterruptedException e) {
                    // An interrupt during the wait ends the run with null before the flag is
                    // claimed or the progress panel is started.
                    return null;
                }
            }

            // Clearing the flag makes any later worker block in the same loop. It stays false
            // until this worker's done() sets it back to true.
            FrameListPanel.visible = false;
        }

        // The progress panel is started before the first console message, and the same text is
        // sent both to the progress panel and to ConsolePanel.
        panel.progressPanel.startWorker();
        panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: starting...", null, 0, 0);

        ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: starting...");
        // Cancellation is polled in two steps throughout. A cancel request on the progress panel
        // becomes cancel(true) on this worker, and isCancelled() then ends the run with null,
        // which makes get() in done() throw CancellationException.
        if (panel.progressPanel.isCancelled()) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        // The first progress steps are coarse: 1 at start, 2 here, then 25 once the optional
        // regrouping call has returned.
        setProgress(Math.min(2, 100));
        // With useSelection the controller regroups its files by filter through groupFilesByFilter
        // before any sorting. The rows sorted below are the ones copied in the constructor.
        if (panel.useSelection) {
            panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: fixing file arrays...", null, 0, 0);

            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: fixing file arrays...");

            IntegrationController.groupFilesByFilter();
        }
        // Progress moves to 25 whether or not the regrouping call ran.
        setProgress(Math.min(25, 100));
        if (panel.progressPanel.isCancelled()) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        // sort frames next
        if (frames != null && panel.selectItem) {
            // Sorting and the per-type regrouping that follows it run only when a sort was
            // selected. Without selectItem the rows keep their copied order, and the controller's
            // per-type file arrays and counts are left as they were.
            panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: sorting frames...", null, 0, 0);

            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: sorting frames...");
            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // selectedName is matched against sortOptions by index. Options 0 to 3 sort whole rows
            // with a comparator. Options 4 to 11 build a key table of [original row index, key
            // value], sort that table, and rebuild frames in key order. A name matching no option
            // leaves frames in its copied order, but the regrouping below still runs.
            if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[0])) {
                Arrays.sort(frames, new GroupThenFileComparator(this));
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[1])) {
                Arrays.sort(frames, new ExposureComparator(this));
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[2])) {
                Arrays.sort(frames, new IsoComparator(this));
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[3])) {
                Arrays.sort(frames, new FilterNameComparator(this));
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[4])) {

                // Key table for option 4: column 0 keeps the row position in frames and column 1
                // an int score. registrationData and starData are read at the same position x as
                // frames, so they must be row-aligned with it; the re-indexing step at the end of
                // this method leaves them that way for the next run.
                int[][] standardDeviationKey = new int[frames.length][2];
                String tempString;
                Object tempObject;
                for (int x = 0; x < frames.length; x++) {

                    // The description read here still carries the STAR, REG and NORM marks
                    // appended on the previous run, because done() stores frames back into the
                    // rows the constructor copies. Those marks decide which table supplies the
                    // key.
                    tempString = (String) frames[x][1];

                    // contains is used because a light description holds the type label followed
                    // by a number, notes and marks. Non-light rows only ever receive a sentinel
                    // key in this option.
                    if (tempString.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        standardDeviationKey[x][0] = x;

                        // A STAR row that is also REG takes its score from registration column 14;
                        // a STAR row without REG takes it from star column 0. Either value is used
                        // only when its class is exactly Integer.
                        if (tempString.contains(" STAR")) {
                            if (tempString.contains(" REG")) {
                                // Placeholder registration rows from the re-indexing step hold the
                                // Integer -1 here, so they pass the class check and sort with
                                // score -1.
                                tempObject = registrationData[x][0][14];
                                if (tempObject.getClass() == Integer.class) {
                                    Integer tempInt = (Integer) registrationData[x][0][14];
                                    standardDeviationKey[x][1] = tempInt;
                                } else {
                                    // When no score exists, the sentinel depends on sortDirection:
                                    // -1 for 1, and Integer.MAX_VALUE for -1. These lie below
                                    // every non-negative score and at the top of the int range, so
                                    // scoreless rows gather at one extreme; the comparator decides
                                    // which.
                                    if (panel.sortDirection == 1) {
                                        standardDeviationKey[x][1] = -1;
                                    } else if (panel.sortDirection == -1) {
                                        standardDeviationKey[x][1] = Integer.MAX_VALUE;
                                    }
                                }
                            } else {
                                // Star column 0 is read at the frame's own position. Placeholder
                                // star rows carry the Integer -1, which passes the check just as a
                                // real score would.
                                tempObject = starData[x][0];
                                if (tempObject.getClass() == Integer.class) {
                                    Integer tempInt = (Integer) starData[x][0];
                                    standardDeviationKey[x][1] = tempInt;
                                } else {
                                    if (panel.sortDirection == 1) {
                                        standardDeviationKey[x][1] = -1;
                                    } else if (panel.sortDirection == -1) {
                                        standardDeviationKey[x][1] = Integer.MAX_VALUE;
                                    }
                                }
                            }
                        } else {
                            // Light rows without STAR have no measured score and take the same
                            // sentinels as the branches above.
                            if (panel.sortDirection == 1) {
                                standardDeviationKey[x][1] = -1;
                            } else if (panel.sortDirection == -1) {
                                standardDeviationKey[x][1] = Integer.MAX_VALUE;
                            }
                        }
                    } else {
                        // Non-light rows get the same sentinels as scoreless light rows, so all
                        // frame types end up grouped at the same extreme of the sorted order.
                        if (panel.sortDirection == 1) {
                            standardDeviationKey[x][0] = x;
                            standardDeviationKey[x][1] = -1;
                        } else if (panel.sortDirection == -1) {
                            standardDeviationKey[x][0] = x;
                            standardDeviationKey[x][1] = Integer.MAX_VALUE;
                        }
                    }
                }
                // Each [index, score] pair is sorted as a unit, so the original index travels with
                // its score. Ordering and tie handling are left to IntArrayDescComparator.
                Arrays.sort(standardDeviationKey, new IntArrayDescComparator(this));

                // build new data array
                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                // Rebuild: output row i copies every column of the frames row named by key row i.
                // For example, sorted keys [[2, 9], [0, 5], [1, -1]] produce frames rows 2, 0, 1.
                // Only frameTableColumns.length columns are copied per row, so that length defines
                // the row width from here on.
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < standardDeviationKey.length; ++i) {
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[standardDeviationKey[i][0]][z];
                    }
                }
                frames = null;
                // The reordered rows replace frames. The auxiliary tables keep their old order for
                // now and are realigned by File path in the re-indexing step.
                frames = tempData;

                standardDeviationKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[5])) {
// sort key
                Object[][] meanKey = new Object[frames.length][2];
                // Option 5 keys are Object pairs (Integer index, Double value) so that a double
                // score fits. The score is the sum of the double[] in column 0 of
                // normalizationData slot 2 at the row's position.
                double tempDouble;
                String tempString;
                for (int x = 0; x < frames.length; x++) {

                    // Column 1 must be a String, since the cast fails otherwise; the same holds in
                    // every key option below.
                    tempString = (String) frames[x][1];

                    if (tempString.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        meanKey[x][0] = x;

                        if (tempString.contains(" STAR")) {
                            if (tempString.contains(" REG")) {
                                if (tempString.contains(" NORM")) {
                                    // Slot 2 is read at frame position x, so it must be
                                    // row-aligned with frames as the re-indexing step leaves it.
                                    // Column 0 of a row marked NORM must hold a double[].
                                    double[] tempDoublea1d = (double[]) ((Object[][]) normalizationData[2])[x][0];
                                    tempDouble = 0;
                                    for (int y = 0, ylen = tempDoublea1d.length; y < ylen; y++) {
                                        // A zero element adds Double.MAX_VALUE, which drives the
                                        // sum to the top of the range. {2.0, 0.0, 3.0} gives
                                        // MAX_VALUE + 3.0, which rounds back to MAX_VALUE; two
                                        // zeros overflow to Infinity.
                                        if (tempDoublea1d[y] == 0) {
                                            tempDouble = tempDouble + Double.MAX_VALUE;
                                        } else {
                                            tempDouble = tempDouble + tempDoublea1d[y];
                                        }
                                    }
                                    meanKey[x][1] = tempDouble;
                                    tempDoublea1d = null;
                                } else {
                                    // Rows lacking NORM, REG or STAR get Double.MAX_VALUE when
                                    // sortDirection is 1 and -1.0 when it is -1. This is the
                                    // reverse of option 4's sentinel choice.
                                    if (panel.sortDirection == 1) {
                                        meanKey[x][1] = Double.MAX_VALUE;
                                    } else if (panel.sortDirection == -1) {
                                        meanKey[x][1] = -1.0;
                                    }
                                }
                            } else {
                                if (panel.sortDirection == 1) {
                                    meanKey[x][1] = Double.MAX_VALUE;
                                } else if (panel.sortDirection == -1) {
                                    meanKey[x][1] = -1.0;
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                meanKey[x][1] = Double.MAX_VALUE;
                            } else if (panel.sortDirection == -1) {
                                meanKey[x][1] = -1.0;
                            }
                        }
                    } else {
                        // Non-light rows share the same sentinels, so with sortDirection 1 they
                        // sit alongside scoreless lights at the MAX_VALUE end of the key range.
                        if (panel.sortDirection == 1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = Double.MAX_VALUE;
                        } else if (panel.sortDirection == -1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = -1.0;
                        }
                    }
                }
                // DoubleAscComparator orders the pairs. The rebuild after it unboxes column 0 of
                // each pair, so every key row must have its index set.
                Arrays.sort(meanKey, new DoubleAscComparator(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < meanKey.length; ++i) {
                    // keyIndex is the row's position in frames before this sort; the full row is
                    // copied from there.
                    int keyIndex = (Integer) meanKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                meanKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[6])) {
// sort key
                Object[][] meanKey = new Object[frames.length][2];
                // Option 6 mirrors option 5 but sums column 1 of the same slot 2 row and sorts
                // with DoubleAscComparator2. Zeros again count as Double.MAX_VALUE.
                double tempDouble;
                String tempString;
                for (int x = 0; x < frames.length; x++) {

                    tempString = (String) frames[x][1];

                    if (tempString.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        meanKey[x][0] = x;

                        if (tempString.contains(" STAR")) {
                            if (tempString.contains(" REG")) {
                                if (tempString.contains(" NORM")) {
                                    // Column 1 must hold a double[] for every row marked NORM,
                                    // just as column 0 must for option 5.
                                    double[] tempDoublea1d = (double[]) ((Object[][]) normalizationData[2])[x][1];
                                    tempDouble = 0;
                                    for (int y = 0, ylen = tempDoublea1d.length; y < ylen; y++) {
                                        // Zero handling is the same as in option 5: each zero adds
                                        // MAX_VALUE, so a row with two zeros sums to Infinity.
                                        if (tempDoublea1d[y] == 0) {
                                            tempDouble = tempDouble + Double.MAX_VALUE;
                                        } else {
                                            tempDouble = tempDouble + tempDoublea1d[y];
                                        }
                                    }
                                    meanKey[x][1] = tempDouble;
                                    tempDoublea1d = null;
                                } else {
                                    if (panel.sortDirection == 1) {
                                        meanKey[x][1] = Double.MAX_VALUE;
                                    } else if (panel.sortDirection == -1) {
                                        meanKey[x][1] = -1.0;
                                    }
                                }
                            } else {
                                if (panel.sortDirection == 1) {
                                    meanKey[x][1] = Double.MAX_VALUE;
                                } else if (panel.sortDirection == -1) {
                                    meanKey[x][1] = -1.0;
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                meanKey[x][1] = Double.MAX_VALUE;
                            } else if (panel.sortDirection == -1) {
                                meanKey[x][1] = -1.0;
                            }
                        }
                    } else {
                        if (panel.sortDirection == 1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = Double.MAX_VALUE;
                        } else if (panel.sortDirection == -1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = -1.0;
                        }
                    }
                }
                // The rebuild that follows is the same as in option 5; only the comparator
                // differs.
                Arrays.sort(meanKey, new DoubleAscComparator2(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < meanKey.length; ++i) {
                    int keyIndex = (Integer) meanKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                meanKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[7])) {
// sort key
                Object[][] meanKey = new Object[frames.length][2];
                // Option 7 reads the per-frame entry in column 0 of normalizationData slot 1. That
                // entry is an Object[] whose element 3 is a double[], summed as is with zeros
                // included.
                double tempDouble;
                String tempString;
                for (int x = 0; x < frames.length; x++) {
                    tempString = (String) frames[x][1];

                    if (tempString.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        meanKey[x][0] = x;

                        if (tempString.contains(" STAR")) {
                            if (tempString.contains(" REG")) {
                                if (tempString.contains(" NORM")) {
                                    // The entry is looked up at frame position x, which relies on
                                    // slot 1 being row-aligned with frames.
                                    Object[] normalizationEntry = (Object[]) ((Object[][]) normalizationData[1])[x][0];
                                    // A null entry is what the re-indexing step stores for frames
                                    // that had no normalization row, and it falls back to the
                                    // sentinel.
                                    if (normalizationEntry != null) {
                                        double[] tempDoublea1d = (double[]) normalizationEntry[3];
                                        tempDouble = 0;
                                        // Unlike options 5 and 6 there is no substitution for
                                        // zeros: {1.5, 0.0, 2.0} sums to 3.5.
                                        for (double value : tempDoublea1d) {
                                            tempDouble = tempDouble + value;
                                        }
                                        meanKey[x][1] = tempDouble;
                                        tempDoublea1d = null;
                                    } else {
                                        // Sentinels here are -1.0 for sortDirection 1 and
                                        // Double.MAX_VALUE for -1. This matches option 4 and is
                                        // the opposite of options 5, 6 and 8.
                                        if (panel.sortDirection == 1) {
                                            meanKey[x][1] = -1.0;
                                        } else if (panel.sortDirection == -1) {
                                            meanKey[x][1] = Double.MAX_VALUE;
                                        }
                                    }
                                    normalizationEntry = null;
                                } else {
                                    if (panel.sortDirection == 1) {
                                        meanKey[x][1] = -1.0;
                                    } else if (panel.sortDirection == -1) {
                                        meanKey[x][1] = Double.MAX_VALUE;
                                    }
                                }
                            } else {
                                if (panel.sortDirection == 1) {
                                    meanKey[x][1] = -1.0;
                                } else if (panel.sortDirection == -1) {
                                    meanKey[x][1] = Double.MAX_VALUE;
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                meanKey[x][1] = -1.0;
                            } else if (panel.sortDirection == -1) {
                                meanKey[x][1] = Double.MAX_VALUE;
                            }
                        }
                    } else {
                        // Non-light rows use this option's inverted sentinels too, keeping them at
                        // the same extreme as scoreless light rows.
                        if (panel.sortDirection == 1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = -1.0;
                        } else if (panel.sortDirection == -1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = Double.MAX_VALUE;
                        }
                    }
                }
                // DoubleDescComparator orders the pairs before the usual rebuild.
                Arrays.sort(meanKey, new DoubleDescComparator(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < meanKey.length; ++i) {
                    int keyIndex = (Integer) meanKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                meanKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[8])) {
// sort key
                Object[][] meanKey = new Object[frames.length][2];
                // Option 8 sums element 4 of the same slot 1 entry and sorts with
                // DoubleAscComparator3. Its sentinels follow options 5 and 6: Double.MAX_VALUE for
                // sortDirection 1, -1.0 for -1.
                double tempDouble;
                String tempString;
                for (int x = 0; x < frames.length; x++) {
                    tempString = (String) frames[x][1];

                    if (tempString.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        meanKey[x][0] = x;

                        if (tempString.contains(" STAR")) {
                            if (tempString.contains(" REG")) {
                                if (tempString.contains(" NORM")) {
                                    // Same per-position lookup as option 7; a null entry means the
                                    // frame had no normalization row.
                                    Object[] normalizationEntry = (Object[]) ((Object[][]) normalizationData[1])[x][0];
                                    if (normalizationEntry != null) {
                                        // Element 4 must be a double[]. Its plain sum is the key,
                                        // so {1.5, 2.5} gives 4.0.
                                        double[] tempDoublea1d = (double[]) normalizationEntry[4];
                                        tempDouble = 0;
                                        for (double value : tempDoublea1d) {
                                            tempDouble = tempDouble + value;
                                        }
                                        meanKey[x][1] = tempDouble;
                                        tempDoublea1d = null;
                                    } else {
                                        // A missing entry gets this option's sentinel, the
                                        // opposite of option 7's choice for the same
                                        // sortDirection.
                                        if (panel.sortDirection == 1) {
                                            meanKey[x][1] = Double.MAX_VALUE;
                                        } else if (panel.sortDirection == -1) {
                                            meanKey[x][1] = -1.0;
                                        }
                                    }
                                    normalizationEntry = null;
                                } else {
                                    if (panel.sortDirection == 1) {
                                        meanKey[x][1] = Double.MAX_VALUE;
                                    } else if (panel.sortDirection == -1) {
                                        meanKey[x][1] = -1.0;
                                    }
                                }
                            } else {
                                if (panel.sortDirection == 1) {
                                    meanKey[x][1] = Double.MAX_VALUE;
                                } else if (panel.sortDirection == -1) {
                                    meanKey[x][1] = -1.0;
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                meanKey[x][1] = Double.MAX_VALUE;
                            } else if (panel.sortDirection == -1) {
                                meanKey[x][1] = -1.0;
                            }
                        }
                    } else {
                        if (panel.sortDirection == 1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = Double.MAX_VALUE;
                        } else if (panel.sortDirection == -1) {
                            meanKey[x][0] = x;
                            meanKey[x][1] = -1.0;
                        }
                    }
                }
                // The rebuild follows as for the other key options.
                Arrays.sort(meanKey, new DoubleAscComparator3(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < meanKey.length; ++i) {
                    int keyIndex = (Integer) meanKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                meanKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[9])) {
                // Option 9 computes a ratio key with RatioUtil.normalisedRatio. It uses
                // registration column 13 (double[]) when the row is REG and star column 2
                // (float[]) otherwise, and widens the result to double.
                int keyIndex;

// sort key
                Object[][] ratioKey = new Object[frames.length][2];
                Object tempObject;
                for (int x = 0; x < frames.length; x++) {
                    // Only STAR rows get a computed value; all other rows get a sentinel.
                    String bitsNames = (String) frames[x][1];

                    if (bitsNames.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        ratioKey[x][0] = x;

                        if (bitsNames.contains(" STAR")) {
                            if (bitsNames.contains(" REG")) {
                                tempObject = registrationData[x][0][13];
                                // The class check requires exactly double[]; any other type takes
                                // the sentinel path. Placeholder registration rows hold {-1, -1}
                                // here, so they pass and are given to normalisedRatio like
                                // measured data.
                                if (tempObject.getClass() == double[].class) {
                                    double[] tempDWA = (double[]) registrationData[x][0][13];
                                    ratioKey[x][1] = (double) RatioUtil.normalisedRatio(tempDWA);
                                } else {
                                    if (panel.sortDirection == 1) {
                                        ratioKey[x][1] = -1.0;
                                    } else if (panel.sortDirection == -1) {
                                        ratioKey[x][1] = Double.MAX_VALUE;
                                    }
                                }
                            } else {
                                // Star column 2 must be exactly float[]. Placeholder star rows
                                // carry {-1f, -1f}, which also passes.
                                tempObject = starData[x][2];
                                if (tempObject.getClass() == float[].class) {
                                    float[] tempFWA = (float[]) starData[x][2];
                                    // The float overload of normalisedRatio is used for star data
                                    // and the double overload for registration data; both results
                                    // are cast to double for the key.
                                    ratioKey[x][1] = (double) RatioUtil.normalisedRatio(tempFWA);
                                } else {
                                    if (panel.sortDirection == 1) {
                                        ratioKey[x][1] = -1.0;
                                    } else if (panel.sortDirection == -1) {
                                        ratioKey[x][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                ratioKey[x][1] = -1.0;
                            } else if (panel.sortDirection == -1) {
                                ratioKey[x][1] = Double.MAX_VALUE;
                            }
                        }
                    } else {
                        if (panel.sortDirection == 1) {
                            ratioKey[x][0] = x;
                            ratioKey[x][1] = -1.0;
                        } else if (panel.sortDirection == -1) {
                            ratioKey[x][0] = x;
                            ratioKey[x][1] = Double.MAX_VALUE;
                        }
                    }
                }
                // DescendingValueComparator orders the pairs. Rows with the sentinel -1.0
                // (sortDirection 1) or Double.MAX_VALUE (sortDirection -1) land at one extreme.
                Arrays.sort(ratioKey, new DescendingValueComparator(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < ratioKey.length; ++i) {
                    keyIndex = (Integer) ratioKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                ratioKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[10])) {
                int keyIndex;

// sort key
                Object[][] roundnessKey = new Object[frames.length][2];
                // Option 10 picks one Double per light row from the table named by its most
                // advanced mark: the normalization entry's element 0 for NORM, otherwise
                // registration column 12 for REG, otherwise star column 1 for STAR.
                for (int x = 0; x < frames.length; x++) {
                    String bitsNames = (String) frames[x][1];

                    if (bitsNames.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        roundnessKey[x][0] = x;

                        if (bitsNames.contains(" STAR")) {
                            if (bitsNames.contains(" REG")) {
                                if (bitsNames.contains(" NORM")) {
                                    // Slot 1 is read at frame position x; a null entry stands for
                                    // a frame without normalization data.
                                    Object[] tempA = (Object[]) (((Object[][]) normalizationData[1])[x][0]);
                                    if (tempA != null) {
                                        // Element 0 of the entry is cast to Double and unboxed, so
                                        // it must be a Double whenever the entry exists.
                                        roundnessKey[x][1] = ((Double) tempA[0]).doubleValue();
                                    } else {
                                        if (panel.sortDirection == 1) {
                                            roundnessKey[x][1] = -1.0;
                                        } else if (panel.sortDirection == -1) {
                                            roundnessKey[x][1] = Double.MAX_VALUE;
                                        }
                                    }
                                } else {
                                    // Registration column 12 is used only when it is exactly
                                    // Double. Placeholder registration rows carry -1d, so they
                                    // sort as -1.0.
                                    if (registrationData[x][0][12].getClass() == Double.class) {
                                        Double tempDouble = (Double) registrationData[x][0][12];
                                        roundnessKey[x][1] = tempDouble.doubleValue();
                                    } else {
                                        if (panel.sortDirection == 1) {
                                            roundnessKey[x][1] = -1.0;
                                        } else if (panel.sortDirection == -1) {
                                            roundnessKey[x][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                            } else {
                                // Star column 1 must be exactly Float. The value is widened to
                                // double, so 0.85f becomes about 0.8500000238.
                                if (starData[x][1].getClass() == Float.class) {
                                    Float tempFloat = (Float) starData[x][1];
                                    roundnessKey[x][1] = tempFloat.doubleValue();
                                } else {
                                    if (panel.sortDirection == 1) {
                                        roundnessKey[x][1] = -1.0;
                                    } else if (panel.sortDirection == -1) {
                                        roundnessKey[x][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                roundnessKey[x][1] = -1.0;
                            } else if (panel.sortDirection == -1) {
                                roundnessKey[x][1] = Double.MAX_VALUE;
                            }
                        }
                    } else {
                        if (panel.sortDirection == 1) {
                            roundnessKey[x][0] = x;
                            roundnessKey[x][1] = -1.0;
                        } else if (panel.sortDirection == -1) {
                            roundnessKey[x][0] = x;
                            roundnessKey[x][1] = Double.MAX_VALUE;
                        }
                    }
                }
                // DescendingRowValueComparator orders the pairs, then frames is rebuilt as in the
                // other key options.
                Arrays.sort(roundnessKey, new DescendingRowValueComparator(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < roundnessKey.length; ++i) {
                    keyIndex = (Integer) roundnessKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                roundnessKey = null;
                tempData = null;
            } else if (panel.selectedName.equals(AstroPixelProcessor.sortOptions[11])) {
// sort key
                int keyIndex;
                // Option 11 keys STAR and REG light rows by the number at the start of
                // registration column 5; the reference frame gets 0.0.
                Object[][] translationKey = new Object[frames.length][2];
                Object tempObject;
                for (int x = 0; x < frames.length; x++) {
                    String bitsNames = (String) frames[x][1];

                    if (bitsNames.contains(AstroPixelProcessor.frameTypes[0])) {
                        // light frame - include in sorting

                        translationKey[x][0] = x;

                        if (bitsNames.contains(" STAR")) {
                            if (bitsNames.contains(" REG")) {
                                // Column 5 must be a String for the text to be read. Any other
                                // class falls through to the sentinel.
                                tempObject = registrationData[x][0][5];
                                if (tempObject.getClass() == String.class) {
                                    String tempText = (String) registrationData[x][0][5];
                                    String[] stringArray;
                                    // The exact text "ref" marks the reference frame. Any other
                                    // text needs the " - " separator to yield a number.
                                    if (tempText.equals("ref")) {
                                        // reference frame - leave at 0
                                        translationKey[x][1] = 0.0;
                                    } else if (tempText.contains(" - ")) {
                                        // not reference frame
                                        stringArray = tempText.split(" - ");
                                        double primaryTemp;
                                        try {
                                            // Only the text before the first " - " is parsed, with
                                            // commas turned into dots so that a decimal comma is
                                            // accepted. For example, "1,25 - 3,40" gives 1.25.
                                            primaryTemp = Double.parseDouble(stringArray[0].replaceAll(",", "."));
                                            translationKey[x][1] = primaryTemp;
                                        } catch (NumberFormatException e) {
                                            // Unparsable text falls back to the sentinel, so one
                                            // malformed entry does not stop the build.
                                            if (panel.sortDirection == 1) {
                                                translationKey[x][1] = Double.MAX_VALUE;
                                            } else if (panel.sortDirection == -1) {
                                                translationKey[x][1] = -1.0;
                                            }
                                        }
                                    } else {
                                        // Any other text, such as the "N/A" that placeholder
                                        // registration rows carry, also gets the sentinel:
                                        // Double.MAX_VALUE for sortDirection 1 and -1.0 for -1.
                                        if (panel.sortDirection == 1) {
                                            translationKey[x][1] = Double.MAX_VALUE;
                                        } else if (panel.sortDirection == -1) {
                                            translationKey[x][1] = -1.0;
                                        }
                                    }
                                    tempText = null;
                                    stringArray = null;
                                } else {
                                    if (panel.sortDirection == 1) {
                                        translationKey[x][1] = Double.MAX_VALUE;
                                    } else if (panel.sortDirection == -1) {
                                        translationKey[x][1] = -1.0;
                                    }
                                }
                            } else {
                                if (panel.sortDirection == 1) {
                                    translationKey[x][1] = Double.MAX_VALUE;
                                } else if (panel.sortDirection == -1) {
                                    translationKey[x][1] = -1.0;
                                }
                            }
                        } else {
                            if (panel.sortDirection == 1) {
                                translationKey[x][1] = Double.MAX_VALUE;
                            } else if (panel.sortDirection == -1) {
                                translationKey[x][1] = -1.0;
                            }
                        }
                    } else {
                        if (panel.sortDirection == 1) {
                            translationKey[x][0] = x;
                            translationKey[x][1] = Double.MAX_VALUE;
                        } else if (panel.sortDirection == -1) {
                            translationKey[x][0] = x;
                            translationKey[x][1] = -1.0;
                        }
                    }
                }
                // AscendingValueComparator orders the pairs, which puts the reference frame's 0.0
                // below every positive translation.
                Arrays.sort(translationKey, new AscendingValueComparator(this));

                int columnCount = AstroPixelProcessor.frameTableColumns.length;
                Object[][] tempData = new Object[frames.length][columnCount];
                for (int i = 0; i < translationKey.length; ++i) {
                    keyIndex = (Integer) translationKey[i][0];
                    tempData[i] = new Object[columnCount];
                    for (int z = 0; z < columnCount; ++z) {
                        tempData[i][z] = frames[keyIndex][z];
                    }
                }
                frames = null;
                frames = tempData;

                translationKey = null;
                tempData = null;
            }
            // Cancellation is checked once more after the sort, before any controller field is
            // overwritten.
            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // Progress 50 to 75 is spread over the regrouping loop below.
            setProgress(Math.min(50, 100));

            panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...", null, 0, 0);

            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...");

            // Regrouping runs on the freshly sorted frames, so every per-type array and fileTable
            // follow the new row order.
            int frameCount = frames.length;

            ArrayList<File> lightFilesList = new ArrayList<File>();
            ArrayList<File> flatFilesList = new ArrayList<File>();
            ArrayList<File> darkFilesList = new ArrayList<File>();
            ArrayList<File> dfFilesList = new ArrayList<File>();
            ArrayList<File> biasFilesList = new ArrayList<File>();
            ArrayList<File> processedFilesList = new ArrayList<File>();
            ArrayList<File> mDFFilesList = new ArrayList<File>();
            ArrayList<File> mFFilesList = new ArrayList<File>();
            ArrayList<File> mDFilesList = new ArrayList<File>();
            ArrayList<File> integrationFilesList = new ArrayList<File>();
            ArrayList<File> rejectionMapFilesList = new ArrayList<File>();
            ArrayList<File> bPMFilesList = new ArrayList<File>();
            ArrayList<File> normalizationMapFilesList = new ArrayList<File>();
            ArrayList<File> weightMapFilesList = new ArrayList<File>();
            ArrayList<File> MbiasFilesList = new ArrayList<File>();
            // filesList keeps one [File, type label] pair for every row, in row order, to build
            // fileTable.
            ArrayList<Object[]> filesList = new ArrayList<Object[]>();

            for (int xz = 0; xz < frameCount; xz++) {
                if (panel.progressPanel.isCancelled()) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }

                // Column 2 must hold a File. The same object goes into the per-type list and into
                // the pair.
                File fileObject = (File) frames[xz][2];
                // normalizeFilter reduces the row's description to a bare type label, which must
                // equal one of frameTypes exactly. A row that matches none still goes into
                // filesList, with a null type.
                String tempDescriptionString = IntegrationController.normalizeFilter(((String) frames[xz][1]).toString());
                Object[] fileAndType = new Object[2];
                fileAndType[0] = fileObject;
                // Each recognised row lands in exactly one of the fifteen per-type lists. Of the
                // indices 0 to 15, only 5 has no branch here.
                if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[0])) {
                    lightFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[0];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[11])) {
                    dfFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[11];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[12])) {
                    mDFFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[12];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[1])) {
                    flatFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[1];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[2])) {
                    darkFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[2];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[3])) {
                    biasFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[3];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[4])) {
                    processedFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[4];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[6])) {
                    bPMFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[6];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[7])) {
                    mFFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[7];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[8])) {
                    mDFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[8];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[9])) {
                    MbiasFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[9];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[10])) {
                    integrationFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[10];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[13])) {
                    rejectionMapFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[13];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[14])) {
                    normalizationMapFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[14];
                } else if (tempDescriptionString.equals(AstroPixelProcessor.frameTypes[15])) {
                    weightMapFilesList.add(fileObject);
                    fileAndType[1] = AstroPixelProcessor.frameTypes[15];
                }
                filesList.add(fileAndType);
                // The pair has already been added to filesList, so dropping the local reference
                // has no effect on the list.
                fileAndType = null;
                tempDescriptionString = null;

                // Maps the loop position onto 50 to 75. With 4 rows, xz 1 gives (int)(2 / 4 * 25)
                // + 50 = 62, and the last row gives 75. The float literal avoids the integer
                // division that would make 2 / 4 zero.
                setProgress(Math.min(((int) ((xz + 1f) / frameCount * 25f) + 50), 100));
            }

            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // Each list becomes the controller's array and count. An empty list stores null and 0
            // rather than a zero-length array, so code reading these fields must handle null.
            if (lightFilesList.size() > 0) {
                int size = lightFilesList.size();
                IntegrationController.lightFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.lightFiles[i] = lightFilesList.get(i);
                }
                IntegrationController.lightFileCount = size;
            } else {
                IntegrationController.lightFiles = null;
                IntegrationController.lightFileCount = 0;
            }
            // The same list-to-array step repeats for each type; releasing each list afterwards
            // leaves only the controller arrays.
            lightFilesList = null;

            if (flatFilesList.size() > 0) {
                int size = flatFilesList.size();
                IntegrationController.flatFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.flatFiles[i] = flatFilesList.get(i);
                }
                IntegrationController.flatFileCount = size;
            } else {
                IntegrationController.flatFiles = null;
                IntegrationController.flatFileCount = 0;
            }
            flatFilesList = null;

            setProgress(Math.min(76, 100));

            if (darkFilesList.size() > 0) {
                int size = darkFilesList.size();
                IntegrationController.darkFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.darkFiles[i] = darkFilesList.get(i);
                }
                IntegrationController.darkFileCount = size;
            } else {
                IntegrationController.darkFiles = null;
                IntegrationController.darkFileCount = 0;
            }
            darkFilesList = null;

            // dfFilesList holds frameTypes[11] rows and goes to darkFlatFiles. mDFFilesList,
            // holding frameTypes[12] rows, goes to masterDarkFlatFiles further down.
            if (dfFilesList.size() > 0) {
                int size = dfFilesList.size();
                IntegrationController.darkFlatFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.darkFlatFiles[i] = dfFilesList.get(i);
                }
                IntegrationController.darkFlatFileCount = size;
            } else {
                IntegrationController.darkFlatFiles = null;
                IntegrationController.darkFlatFileCount = 0;
            }
            dfFilesList = null;

            if (biasFilesList.size() > 0) {
                int size = biasFilesList.size();
                IntegrationController.biasFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.biasFiles[i] = biasFilesList.get(i);
                }
                IntegrationController.biasFileCount = size;
            } else {
                IntegrationController.biasFiles = null;
                IntegrationController.biasFileCount = 0;
            }
            biasFilesList = null;

            setProgress(Math.min(77, 100));

            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // Rows of frameTypes[4], and of the map types 13, 14 and 15, are published the same
            // way.
            if (processedFilesList.size() > 0) {
                int size = processedFilesList.size();
                IntegrationController.processedFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.processedFiles[i] = processedFilesList.get(i);
                }
                IntegrationController.processedFileCount = size;
            } else {
                IntegrationController.processedFiles = null;
                IntegrationController.processedFileCount = 0;
            }
            processedFilesList = null;

            if (rejectionMapFilesList.size() > 0) {
                int size = rejectionMapFilesList.size();
                IntegrationController.rejectionMapFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.rejectionMapFiles[i] = rejectionMapFilesList.get(i);
                }
                IntegrationController.rejectionMapFileCount = size;
            } else {
                IntegrationController.rejectionMapFiles = null;
                IntegrationController.rejectionMapFileCount = 0;
            }
            rejectionMapFilesList = null;

            if (normalizationMapFilesList.size() > 0) {
                int size = normalizationMapFilesList.size();
                IntegrationController.normalizationMapFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.normalizationMapFiles[i] = normalizationMapFilesList.get(i);
                }
                IntegrationController.normalizationMapFileCount = size;
            } else {
                IntegrationController.normalizationMapFiles = null;
                IntegrationController.normalizationMapFileCount = 0;
            }
            normalizationMapFilesList = null;

            if (weightMapFilesList.size() > 0) {
                int size = weightMapFilesList.size();
                IntegrationController.weightMapFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.weightMapFiles[i] = weightMapFilesList.get(i);
                }
                IntegrationController.weightMapFileCount = size;
            } else {
                IntegrationController.weightMapFiles = null;
                IntegrationController.weightMapFileCount = 0;
            }
            weightMapFilesList = null;

            // Rows of frameTypes[6] go to badPixelMapFiles. Calibration column 7 is later matched
            // against rows of this type.
            if (bPMFilesList.size() > 0) {
                int size = bPMFilesList.size();
                IntegrationController.badPixelMapFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.badPixelMapFiles[i] = bPMFilesList.get(i);
                }
                IntegrationController.badPixelMapFileCount = size;
            } else {
                IntegrationController.badPixelMapFiles = null;
                IntegrationController.badPixelMapFileCount = 0;
            }
            bPMFilesList = null;

            setProgress(Math.min(78, 100));

            // frameTypes[7] and [8] rows go to masterFlatFiles and masterDarkFiles. Their rows are
            // later quoted for calibration columns 5 and 3.
            if (mFFilesList.size() > 0) {
                int size = mFFilesList.size();
                IntegrationController.masterFlatFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.masterFlatFiles[i] = mFFilesList.get(i);
                }
                IntegrationController.masterFlatFileCount = size;
            } else {
                IntegrationController.masterFlatFiles = null;
                IntegrationController.masterFlatFileCount = 0;
            }
            mFFilesList = null;

            if (mDFilesList.size() > 0) {
                int size = mDFilesList.size();
                IntegrationController.masterDarkFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.masterDarkFiles[i] = mDFilesList.get(i);
                }
                IntegrationController.masterDarkFileCount = size;
            } else {
                IntegrationController.masterDarkFiles = null;
                IntegrationController.masterDarkFileCount = 0;
            }
            mDFilesList = null;

            if (mDFFilesList.size() > 0) {
                int size = mDFFilesList.size();
                IntegrationController.masterDarkFlatFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.masterDarkFlatFiles[i] = mDFFilesList.get(i);
                }
                IntegrationController.masterDarkFlatFileCount = size;
            } else {
                IntegrationController.masterDarkFlatFiles = null;
                IntegrationController.masterDarkFlatFileCount = 0;
            }
            mDFFilesList = null;

            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(79, 100));

            // frameTypes[9] rows, quoted for calibration column 1, go to masterBiasFiles, and
            // frameTypes[10] rows go to integrationFiles.
            if (MbiasFilesList.size() > 0) {
                int size = MbiasFilesList.size();
                IntegrationController.masterBiasFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.masterBiasFiles[i] = MbiasFilesList.get(i);
                }
                IntegrationController.masterBiasFileCount = size;
            } else {
                IntegrationController.masterBiasFiles = null;
                IntegrationController.masterBiasFileCount = 0;
            }
            MbiasFilesList = null;

            if (integrationFilesList.size() > 0) {
                int size = integrationFilesList.size();
                IntegrationController.integrationFiles = new File[size];
                for (int i = 0; i < size; ++i) {
                    IntegrationController.integrationFiles[i] = integrationFilesList.get(i);
                }
                IntegrationController.integrationFileCount = size;
            } else {
                IntegrationController.integrationFiles = null;
                IntegrationController.integrationFileCount = 0;
            }
            integrationFilesList = null;

            // IntegrationController.fileTable is column-major: row 0 holds the files, row 1 their type labels, both
            // in display order.
            if (filesList.size() > 0) {
                int size = filesList.size();
                // The table has one column per frame row, including rows whose type slot is null.
                IntegrationController.fileTable = new Object[2][size];
                for (int i = 0; i < size; ++i) {
                    Object[] fileAndType = filesList.get(i);
                    IntegrationController.fileTable[0][i] = fileAndType[0];
                    IntegrationController.fileTable[1][i] = fileAndType[1];
                    fileAndType = null;
                }
            } else {
                // An empty frame list leaves fileTable null, in line with the null-and-zero
                // convention of the per-type arrays.
                IntegrationController.fileTable = null;
            }
            filesList = null;
        } else {
            // Without a selected sort only cancellation is checked. The controller's earlier
            // per-type arrays and counts stay in place and drive the number formats below.
            if (panel.progressPanel.isCancelled()) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
        }

        // add file IDs
        setProgress(Math.min(80, 100));
        if (panel.progressPanel.isCancelled()) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        if (frames != null) {
            // Numbering rewrites column 1 of every recognised row from scratch, which drops the
            // notes and marks appended on the previous run. The stages after it add them back in a
            // fixed order: notes, calibration, STAR, REG, NORM, then FAILED.
            panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: numbering frames...", null, 0, 0);

            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: numbering frames...");
            // Each type has its own counter starting at 1. The first light row gets 1 and the
            // second 2, while the first dark row starts again at 1.
            int masterBiasIndex = 1;
            int integrationIndex = 1;
            int badPixelMapIndex = 1;
            int darkFlatMasterIndex = 1;
            int flatIndex = 1;
            int masterDarkIndex = 1;
            int lightIndex = 1;
            int masterFlatIndex = 1;
            int biasIndex = 1;
            int processedIndex = 1;
            int darkFlatFrameIndex = 1;
            int darkIndex = 1;
            int weightMapIndex = 1;
            int normalizationMapIndex = 1;
            int rejectionMapIndex = 1;

            // now get file IDs
            NumberFormat lightNumberFormat;
            // The light number format is chosen from the total light count: 9 lights use
            // oneDigitFormat, 12 use twoDigitFormat, and 10000 or more use fiveDigitFormat. The
            // counts come from the controller, and they reflect this run's rows only when the
            // regrouping above ran.
            if (IntegrationController.lightFileCount < 10) {
                lightNumberFormat = AstroPixelProcessor.oneDigitFormat;
            } else if (IntegrationController.lightFileCount >= 10 && IntegrationController.lightFileCount < 100) {
                lightNumberFormat = AstroPixelProcessor.twoDigitFormat;
            } else if (IntegrationController.lightFileCount >= 100 && IntegrationController.lightFileCount < 1000) {
                lightNumberFormat = AstroPixelProcessor.threeDigitFormat;
            } else if (IntegrationController.lightFileCount >= 1000 && IntegrationController.lightFileCount < 10000) {
                lightNumberFormat = AstroPixelProcessor.fourDigitFormat;
            } else {
                lightNumberFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            // Bias, dark, flat and dark-flat numbers get formats chosen the same way from their
            // own counts. The other types use Integer.toString without a format.
            NumberFormat biasNumberFormat;
            if (IntegrationController.biasFileCount < 10) {
                biasNumberFormat = AstroPixelProcessor.oneDigitFormat;
            } else if (IntegrationController.biasFileCount >= 10 && IntegrationController.biasFileCount < 100) {
                biasNumberFormat = AstroPixelProcessor.twoDigitFormat;
            } else if (IntegrationController.biasFileCount >= 100 && IntegrationController.biasFileCount < 1000) {
                biasNumberFormat = AstroPixelProcessor.threeDigitFormat;
            } else if (IntegrationController.biasFileCount >= 1000 && IntegrationController.biasFileCount < 10000) {
                biasNumberFormat = AstroPixelProcessor.fourDigitFormat;
            } else {
                biasNumberFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            NumberFormat darkNumberFormat;
            if (IntegrationController.darkFileCount < 10) {
                darkNumberFormat = AstroPixelProcessor.oneDigitFormat;
            } else if (IntegrationController.darkFileCount >= 10 && IntegrationController.darkFileCount < 100) {
                darkNumberFormat = AstroPixelProcessor.twoDigitFormat;
            } else if (IntegrationController.darkFileCount >= 100 && IntegrationController.darkFileCount < 1000) {
                darkNumberFormat = AstroPixelProcessor.threeDigitFormat;
            } else if (IntegrationController.darkFileCount >= 1000 && IntegrationController.darkFileCount < 10000) {
                darkNumberFormat = AstroPixelProcessor.fourDigitFormat;
            } else {
                darkNumberFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            NumberFormat flatNumberFormat;
            if (IntegrationController.flatFileCount < 10) {
                flatNumberFormat = AstroPixelProcessor.oneDigitFormat;
            } else if (IntegrationController.flatFileCount >= 10 && IntegrationController.flatFileCount < 100) {
                flatNumberFormat = AstroPixelProcessor.twoDigitFormat;
            } else if (IntegrationController.flatFileCount >= 100 && IntegrationController.flatFileCount < 1000) {
                flatNumberFormat = AstroPixelProcessor.threeDigitFormat;
            } else if (IntegrationController.flatFileCount >= 1000 && IntegrationController.flatFileCount < 10000) {
                flatNumberFormat = AstroPixelProcessor.fourDigitFormat;
            } else {
                flatNumberFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            NumberFormat darkFlatNumberFormat;
            if (IntegrationController.darkFlatFileCount < 10) {
                darkFlatNumberFormat = AstroPixelProcessor.oneDigitFormat;
            } else if (IntegrationController.darkFlatFileCount >= 10 && IntegrationController.darkFlatFileCount < 100) {
                darkFlatNumberFormat = AstroPixelProcessor.twoDigitFormat;
            } else if (IntegrationController.darkFlatFileCount >= 100 && IntegrationController.darkFlatFileCount < 1000) {
                darkFlatNumberFormat = AstroPixelProcessor.threeDigitFormat;
            } else if (IntegrationController.darkFlatFileCount >= 1000 && IntegrationController.darkFlatFileCount < 10000) {
                darkFlatNumberFormat = AstroPixelProcessor.fourDigitFormat;
            } else {
                darkFlatNumberFormat = AstroPixelProcessor.fiveDigitFormat;
            }

            // Types missing from this chain (such as frameTypes[5]) keep the description
            // normalizeFilter returned, without a number.
            for (int i = 0; i < frames.length; i++) {
                // The branch is chosen from the label normalizeFilter returns, so the old number
                // and marks in the description do not affect it.
                String tempA = IntegrationController.normalizeFilter(((String) frames[i][1]).toString());

                if (tempA.equals(AstroPixelProcessor.frameTypes[0])) {
                    // lightIndex++ yields the value before incrementing, so the first light row is
                    // formatted from 1. The result is the label, one space and the formatted
                    // number.
                    frames[i][1] = AstroPixelProcessor.frameTypes[0] + " " + lightNumberFormat.format(lightIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[11])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[11] + " " + darkFlatNumberFormat.format(darkFlatFrameIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[12])) {
                    // frameTypes 12, 6, 7, 8 and 9 add a two-space code such as "  MDF-" with an
                    // unpadded number, so the third such row reads its label followed by "
                    // MDF-3". The calibration stage later quotes exactly these tails.
                    frames[i][1] = AstroPixelProcessor.frameTypes[12] + "  MDF-" + Integer.toString(darkFlatMasterIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[1])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[1] + " " + flatNumberFormat.format(flatIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[2])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[2] + " " + darkNumberFormat.format(darkIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[3])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[3] + " " + biasNumberFormat.format(biasIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[4])) {
                    // frameTypes 4, 10, 13, 14 and 15 get a single space and an unpadded number.
                    frames[i][1] = AstroPixelProcessor.frameTypes[4] + " " + Integer.toString(processedIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[6])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[6] + "  BPM-" + Integer.toString(badPixelMapIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[7])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[7] + "  MF-" + Integer.toString(masterFlatIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[8])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[8] + "  MD-" + Integer.toString(masterDarkIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[9])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[9] + "  MB-" + Integer.toString(masterBiasIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[10])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[10] + " " + Integer.toString(integrationIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[13])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[13] + " " + Integer.toString(rejectionMapIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[14])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[14] + " " + Integer.toString(normalizationMapIndex++);
                } else if (tempA.equals(AstroPixelProcessor.frameTypes[15])) {
                    frames[i][1] = AstroPixelProcessor.frameTypes[15] + " " + Integer.toString(weightMapIndex++);
                }
            }

            // clean up
            lightNumberFormat = null;
            biasNumberFormat = null;
            darkNumberFormat = null;
            flatNumberFormat = null;
            darkFlatNumberFormat = null;

            // From here on only isCancelled() is tested; the progress panel's cancel request is
            // not polled again in this method.
            setProgress(Math.min(85, 100));
            if (isCancelled()) {
                return null;
            }

            // add comments
            String tempA, tempB;
            if (frames != null) {
                if (frameNotes != null) {
                    tempA = "";
                    tempB = "";
                    // Note text: for each row, the first notes row with the same path supplies
                    // words from columns 1 and 2. Each list is joined with single spaces and led
                    // by a space, so {"moon", "haze"} gives " moon haze".
                    for (int i = 0; i < frames.length; i++) {
                        tempA = "";
                        tempB = "";
                        // Paths are compared as strings through File.toString, so two distinct
                        // File objects for the same path still match.
                        String temporaryPathString = ((File) frames[i][2]).toString();

                        for (int z = 0; z < frameNotes.length; z++) {
                            if (temporaryPathString.equals(((File) frameNotes[z][0]).toString())) {
                                // found notes for this file
                                if (frameNotes[z][1] != null) {
                                    // get text
                                    String[] stringArray = (String[]) frameNotes[z][1];
                                    // The first word replaces the accumulated text instead of
                                    // appending to it, so no words carry over from an earlier row.
                                    for (int x = 0, xlen = stringArray.length; x < xlen; x++) {
                                        if (x == 0) {
                                            tempA = " " + stringArray[0];
                                        } else {
                                            tempA = tempA + " " + stringArray[x];
                                        }
                                    }
                                    stringArray = null;
                                }
                                if (frameNotes[z][2] != null) {
                                    // get text
                                    String[] stringArray = (String[]) frameNotes[z][2];
                                    for (int x = 0, xlen = stringArray.length; x < xlen; x++) {
                                        if (x == 0) {
                                            tempB = " " + stringArray[0];
                                        } else {
                                            tempB = tempB + " " + stringArray[x];
                                        }
                                    }
                                    stringArray = null;
                                }
                                // The first matching notes row wins and later duplicates for the
                                // same path are ignored. In the re-indexing step, by contrast, the
                                // last match wins.
                                break;
                            }
                        }
                        // Rows without notes get two empty strings, so their description stays as
                        // numbering left it.
                        frames[i][1] = ((String) frames[i][1]) + tempA + tempB;
                    }
                    tempA = null;
                    tempB = null;
                }

                setProgress(Math.min(87, 100));

                // calibration
                if (calibrationFrames != null) {
                    String tempCalibrationDescriptionString, tempCalibrationDescriptionString2, tempCalibrationDescriptionString3, tempCalibrationDescriptionString4;
                    tempCalibrationDescriptionString = "";
                    tempCalibrationDescriptionString2 = "";
                    tempCalibrationDescriptionString3 = "";
                    tempCalibrationDescriptionString4 = "";
                    int darkFlatIndex = 0;
                    boolean tempCalibrationBoolean;
                    // Calibration suffixes are built per row from four lookups. Each lookup scans
                    // frames for a row of the expected type whose path equals the reference and
                    // quotes that row's description without its type label.
                    for (int i = 0; i < frames.length; i++) {
                        tempCalibrationDescriptionString = "";
                        tempCalibrationDescriptionString2 = "";
                        tempCalibrationDescriptionString3 = "";
                        tempCalibrationDescriptionString4 = "";
                        tempCalibrationBoolean = false;
                        // Light rows are recognised by a description that starts with
                        // frameTypes[0], which numbering has just given them.
                        if (((String) frames[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
                            // light frame

                            String temporaryPathString = ((File) frames[i][2]).toString();

                            // The first calibration row with the light's path is used. Finding it
                            // is enough for the "  CA" mark, even if none of its references
                            // resolve.
                            for (int z = 0; z < calibrationFrames.length; z++) {
                                if (temporaryPathString.equals(((File) calibrationFrames[z][0]).toString())) {
                                    tempCalibrationBoolean = true;

                                    if (calibrationFrames[z][1] != null) {
                                        String temporaryPathString2 = ((File) calibrationFrames[z][1]).toString();
                                        for (int y = 0; y < frames.length; y++) {
                                            if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[9])) {
                                                if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                    // The suffix is the matched row's current
                                                    // description, including any notes already appended,
                                                    // with every match of the type label removed;
                                                    // replaceAll treats the label as a regular
                                                    // expression. A frameTypes[9] row numbered 2 with no
                                                    // notes leaves "  MB-2", so the light gains "
                                                    // MB-2".
                                                    tempCalibrationDescriptionString = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[9], "");
                                                    break;
                                                }
                                            }
                                        }
                                        temporaryPathString2 = null;
                                    }
                                    if (calibrationFrames[z][3] != null) {
                                        String temporaryPathString2 = ((File) calibrationFrames[z][3]).toString();
                                        // Column 9 must be a Boolean whenever column 3 is set.
                                        // Placeholder calibration rows from the re-indexing step
                                        // hold false.
                                        boolean temporarily = (Boolean) calibrationFrames[z][9];
                                        for (int y = 0; y < frames.length; y++) {
                                            // Rows whose description contains frameTypes[12]
                                            // are skipped even when they start with
                                            // frameTypes[8], so only the plain master darks
                                            // are matched here.
                                            if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && !((String) frames[y][1]).contains(AstroPixelProcessor.frameTypes[12])) {
                                                if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                    tempCalibrationDescriptionString2 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[8], "");
                                                    // A true flag marks the quoted dark with _SCALE, for
                                                    // example "   MD-1_SCALE".
                                                    if (temporarily) {
                                                        tempCalibrationDescriptionString2 = tempCalibrationDescriptionString2 + "_SCALE";
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        temporaryPathString2 = null;
                                    }
                                    // Column 5 resolves against frameTypes[7] rows, quoting their
                                    // "  MF-" number.
                                    if (calibrationFrames[z][5] != null) {
                                        String temporaryPathString2 = ((File) calibrationFrames[z][5]).toString();
                                        for (int y = 0; y < frames.length; y++) {
                                            if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[7])) {
                                                if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                    tempCalibrationDescriptionString3 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[7], "");
                                                    break;
                                                }
                                            }
                                        }
                                        temporaryPathString2 = null;
                                    }
                                    // Column 7 resolves against frameTypes[6] rows, quoting their
                                    // "  BPM-" number.
                                    if (calibrationFrames[z][7] != null) {
                                        String temporaryPathString2 = ((File) calibrationFrames[z][7]).toString();
                                        for (int y = 0; y < frames.length; y++) {
                                            if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[6])) {
                                                if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                    tempCalibrationDescriptionString4 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[6], "");
                                                    break;
                                                }
                                            }
                                        }
                                        temporaryPathString2 = null;
                                    }
                                    // Only one calibration row is applied per light, even if
                                    // several share its path.
                                    break;
                                }
                            }
                        }
                        if (tempCalibrationBoolean) {
                            // Suffixes are appended in the order of the column 1, 3, 5 and 7
                            // references, then "  CA". A reference that found no row contributes
                            // an empty string.
                            frames[i][1] = ((String) frames[i][1]) + tempCalibrationDescriptionString + tempCalibrationDescriptionString2 + tempCalibrationDescriptionString3 + tempCalibrationDescriptionString4 + "  CA";
                        }
                    }
                    tempCalibrationDescriptionString = null;
                    tempCalibrationDescriptionString2 = null;
                    tempCalibrationDescriptionString3 = null;
                    tempCalibrationDescriptionString4 = null;
                    tempCalibrationBoolean = false;
                }

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(90, 100));

                // add star flag
                if (starData != null) {
                    // A light row gets STAR when its File object is the very one stored in star
                    // column 7. The test is ==, not the path comparison used for notes and
                    // calibration, so an equal path held by a different File object does not
                    // count.
                    for (int i = 0; i < frames.length; i++) {
                        tempA = (String) frames[i][1];

                        if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                            // light frame
                            File tempFile = (File) frames[i][2];
                            for (int z = 0; z < starData.length; ++z) {
                                // The first identical File ends the scan; each row gains at most
                                // one STAR.
                                if (tempFile == ((File) (starData[z][7]))) {
                                    frames[i][1] = frames[i][1] + " STAR";
                                    break;
                                }
                            }
                            tempFile = null;
                        }
                    }
                    tempA = null;
                }

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(92, 100));

                // add registered flag
                if (registrationData != null) {
                    // REG uses the same identity test, against column 3 of registration block 0.
                    for (int i = 0; i < frames.length; i++) {
                        tempA = (String) frames[i][1];

                        if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                            // light frame
                            File tempFile = (File) frames[i][2];
                            for (int z = 0; z < registrationData.length; ++z) {
                                if (tempFile == ((File) (registrationData[z][0][3]))) {
                                    frames[i][1] = frames[i][1] + " REG";
                                    break;
                                }
                            }
                            tempFile = null;
                        }
                    }
                    tempA = null;
                }

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(93, 100));

                // add normalized flag
                if (normalizationData != null) {
                    // NORM is considered only when slot 0 exists; its rows hold the File in column
                    // 1, compared by identity.
                    if (normalizationData[0] != null) {
                        Object[][] dataCheck = (Object[][]) normalizationData[0];
                        for (int i = 0; i < frames.length; i++) {
                            tempA = (String) frames[i][1];

                            if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                // light frame
                                File tempFile = (File) frames[i][2];
                                for (int z = 0; z < dataCheck.length; ++z) {
                                    if (tempFile == ((File) (dataCheck[z][1]))) {
                                        frames[i][1] = frames[i][1] + " NORM";
                                        break;
                                    }
                                }
                                tempFile = null;
                            }
                        }
                        dataCheck = null;
                    }
                }
                tempA = null;

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(94, 100));

                // get problem star analysis
                if (starData != null) {
                    // A light row found by identity in the star table gets " FAILED" when its
                    // column 6 text equals "star analysis failed". The contains check keeps a row
                    // that fails several stages to a single " FAILED".
                    String preString, msgString;
                    for (int i = 0; i < frames.length; i++) {
                        tempA = (String) frames[i][1];

                        if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                            // light frame
                            File tempFile = (File) frames[i][2];
                            for (int z = 0; z < starData.length; ++z) {
                                if (tempFile == ((File) (starData[z][7]))) {

                                    // Column 6 must be a non-null String for every light row
                                    // matched here.
                                    preString = (String) frames[i][6];
                                    msgString = (String) frames[i][1];

                                    if (preString.equals("star analysis failed")) {
                                        if (!msgString.contains(" FAILED")) {
                                            frames[i][1] = frames[i][1] + " FAILED";
                                        }
                                    }

                                    preString = null;
                                    msgString = null;
                                    break;
                                }
                            }
                            tempFile = null;
                        }
                    }
                    tempA = null;
                }

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(95, 100));

                // get problem registrations
                if (registrationData != null) {
                    String preString, msgString;
                    for (int i = 0; i < frames.length; i++) {
                        tempA = (String) frames[i][1];

                        if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                            // light frame
                            File tempFile = (File) frames[i][2];
                            for (int z = 0; z < registrationData.length; ++z) {
                                if (tempFile == ((File) (registrationData[z][0][3]))) {

                                    // The registration check reads column 11 and compares it with
                                    // "registration failed".
                                    preString = (String) frames[i][11];
                                    msgString = (String) frames[i][1];

                                    if (preString.equals("registration failed")) {
                                        if (!msgString.contains(" FAILED")) {
                                            frames[i][1] = frames[i][1] + " FAILED";
                                        }
                                    }

                                    preString = null;
                                    msgString = null;
                                    break;
                                }
                            }
                            tempFile = null;
                        }
                    }
                    tempA = null;
                }

                if (isCancelled()) {
                    return null;
                }

                setProgress(Math.min(96, 100));

                // get problem normalizations
                if (normalizationData != null) {
                    if (normalizationData[0] != null) {
                        String preString, msgString;
                        Object[][] dataCheck = (Object[][]) normalizationData[0];
                        for (int i = 0; i < frames.length; i++) {
                            tempA = (String) frames[i][1];

                            if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                // light frame
                                File tempFile = (File) frames[i][2];
                                for (int z = 0; z < dataCheck.length; ++z) {
                                    if (tempFile == ((File) (dataCheck[z][1]))) {

                                        // The normalization check reads column 7 and compares it
                                        // with "normalization failed".
                                        preString = (String) frames[i][7];
                                        msgString = (String) frames[i][1];

                                        if (preString.equals("normalization failed")) {
                                            if (!msgString.contains(" FAILED")) {
                                                frames[i][1] = frames[i][1] + " FAILED";
                                            }
                                        }

                                        preString = null;
                                        msgString = null;
                                        break;
                                    }
                                }
                                tempFile = null;
                            }
                        }
                        dataCheck = null;
                    }
                }
                tempA = null;

                if (isCancelled()) {
                    return null;
                }
            }
        }

        // Progress jumps to 98 before the optional reorder. Its stages report 85 to 96 again, so
        // the bar can move backwards.
        setProgress(Math.min(98, 100));

        // reorder
        if (!RegistrationPanel.pendingDialog) {
            // The reorder pass runs only when RegistrationPanel.pendingDialog is false and notes
            // exist. It sorts the marked rows again, then repeats numbering and every marking
            // stage, because numbering wipes the marks.
            if (frameNotes != null) {
                if (frames != null) {
                    // Arrays.sort on objects is stable, so rows that FileNameOrderComparator
                    // treats as equal keep the GroupThenPathComparator order. Swapping the two
                    // calls changes which ordering dominates.
                    Arrays.sort(frames, new GroupThenPathComparator(this));
                    Arrays.sort(frames, new FileNameOrderComparator(this));

                    // Counters restart at 1 so that the numbers follow the new order; the first
                    // pass's numbers are discarded.
                    int masterBiasIndex = 1;
                    int integrationIndex = 1;
                    int badPixelMapIndex = 1;
                    int darkFlatMasterIndex = 1;
                    int flatIndex = 1;
                    int masterDarkIndex = 1;
                    int lightIndex = 1;
                    int masterFlatIndex = 1;
                    int biasIndex = 1;
                    int processedIndex = 1;
                    int darkFlatFrameIndex = 1;
                    int darkIndex = 1;
                    int weightMapIndex = 1;
                    int normalizationMapIndex = 1;
                    int rejectionMapIndex = 1;

                    // now get file IDs
                    NumberFormat lightNumberFormat;
                    // Formats are chosen from the same controller counts as in the first pass;
                    // nothing in between changes them.
                    if (IntegrationController.lightFileCount < 10) {
                        lightNumberFormat = AstroPixelProcessor.oneDigitFormat;
                    } else if (IntegrationController.lightFileCount >= 10 && IntegrationController.lightFileCount < 100) {
                        lightNumberFormat = AstroPixelProcessor.twoDigitFormat;
                    } else if (IntegrationController.lightFileCount >= 100 && IntegrationController.lightFileCount < 1000) {
                        lightNumberFormat = AstroPixelProcessor.threeDigitFormat;
                    } else if (IntegrationController.lightFileCount >= 1000 && IntegrationController.lightFileCount < 10000) {
                        lightNumberFormat = AstroPixelProcessor.fourDigitFormat;
                    } else {
                        lightNumberFormat = AstroPixelProcessor.fiveDigitFormat;
                    }
                    NumberFormat biasNumberFormat;
                    if (IntegrationController.biasFileCount < 10) {
                        biasNumberFormat = AstroPixelProcessor.oneDigitFormat;
                    } else if (IntegrationController.biasFileCount >= 10 && IntegrationController.biasFileCount < 100) {
                        biasNumberFormat = AstroPixelProcessor.twoDigitFormat;
                    } else if (IntegrationController.biasFileCount >= 100 && IntegrationController.biasFileCount < 1000) {
                        biasNumberFormat = AstroPixelProcessor.threeDigitFormat;
                    } else if (IntegrationController.biasFileCount >= 1000 && IntegrationController.biasFileCount < 10000) {
                        biasNumberFormat = AstroPixelProcessor.fourDigitFormat;
                    } else {
                        biasNumberFormat = AstroPixelProcessor.fiveDigitFormat;
                    }
                    NumberFormat darkNumberFormat;
                    if (IntegrationController.darkFileCount < 10) {
                        darkNumberFormat = AstroPixelProcessor.oneDigitFormat;
                    } else if (IntegrationController.darkFileCount >= 10 && IntegrationController.darkFileCount < 100) {
                        darkNumberFormat = AstroPixelProcessor.twoDigitFormat;
                    } else if (IntegrationController.darkFileCount >= 100 && IntegrationController.darkFileCount < 1000) {
                        darkNumberFormat = AstroPixelProcessor.threeDigitFormat;
                    } else if (IntegrationController.darkFileCount >= 1000 && IntegrationController.darkFileCount < 10000) {
                        darkNumberFormat = AstroPixelProcessor.fourDigitFormat;
                    } else {
                        darkNumberFormat = AstroPixelProcessor.fiveDigitFormat;
                    }
                    NumberFormat flatNumberFormat;
                    if (IntegrationController.flatFileCount < 10) {
                        flatNumberFormat = AstroPixelProcessor.oneDigitFormat;
                    } else if (IntegrationController.flatFileCount >= 10 && IntegrationController.flatFileCount < 100) {
                        flatNumberFormat = AstroPixelProcessor.twoDigitFormat;
                    } else if (IntegrationController.flatFileCount >= 100 && IntegrationController.flatFileCount < 1000) {
                        flatNumberFormat = AstroPixelProcessor.threeDigitFormat;
                    } else if (IntegrationController.flatFileCount >= 1000 && IntegrationController.flatFileCount < 10000) {
                        flatNumberFormat = AstroPixelProcessor.fourDigitFormat;
                    } else {
                        flatNumberFormat = AstroPixelProcessor.fiveDigitFormat;
                    }
                    NumberFormat darkFlatNumberFormat;
                    if (IntegrationController.darkFlatFileCount < 10) {
                        darkFlatNumberFormat = AstroPixelProcessor.oneDigitFormat;
                    } else if (IntegrationController.darkFlatFileCount >= 10 && IntegrationController.darkFlatFileCount < 100) {
                        darkFlatNumberFormat = AstroPixelProcessor.twoDigitFormat;
                    } else if (IntegrationController.darkFlatFileCount >= 100 && IntegrationController.darkFlatFileCount < 1000) {
                        darkFlatNumberFormat = AstroPixelProcessor.threeDigitFormat;
                    } else if (IntegrationController.darkFlatFileCount >= 1000 && IntegrationController.darkFlatFileCount < 10000) {
                        darkFlatNumberFormat = AstroPixelProcessor.fourDigitFormat;
                    } else {
                        darkFlatNumberFormat = AstroPixelProcessor.fiveDigitFormat;
                    }

                    for (int i = 0; i < frames.length; i++) {
                        // Rewriting every recognised description also drops the notes, calibration
                        // suffixes and marks from the first pass, so none of them are doubled by
                        // the stages below.
                        String tempA = IntegrationController.normalizeFilter(((String) frames[i][1]).toString());

                        if (tempA.equals(AstroPixelProcessor.frameTypes[0])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[0] + " " + lightNumberFormat.format(lightIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[11])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[11] + " " + darkFlatNumberFormat.format(darkFlatFrameIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[12])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[12] + "  MDF-" + Integer.toString(darkFlatMasterIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[1])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[1] + " " + flatNumberFormat.format(flatIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[2])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[2] + " " + darkNumberFormat.format(darkIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[3])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[3] + " " + biasNumberFormat.format(biasIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[4])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[4] + " " + Integer.toString(processedIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[6])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[6] + "  BPM-" + Integer.toString(badPixelMapIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[7])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[7] + "  MF-" + Integer.toString(masterFlatIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[8])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[8] + "  MD-" + Integer.toString(masterDarkIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[9])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[9] + "  MB-" + Integer.toString(masterBiasIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[10])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[10] + " " + Integer.toString(integrationIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[13])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[13] + " " + Integer.toString(rejectionMapIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[14])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[14] + " " + Integer.toString(normalizationMapIndex++);
                        } else if (tempA.equals(AstroPixelProcessor.frameTypes[15])) {
                            frames[i][1] = AstroPixelProcessor.frameTypes[15] + " " + Integer.toString(weightMapIndex++);
                        }
                    }

                    // clean up
                    lightNumberFormat = null;
                    biasNumberFormat = null;
                    darkNumberFormat = null;
                    flatNumberFormat = null;
                    darkFlatNumberFormat = null;

                    String tempA, tempB;

                    // add comments
                    panel.progressPanel.sendToConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: adding frame marks...", null, 0, 0);

                    ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: adding frame marks...");

                    // Progress is set back to 85 for the repeated marking stages.
                    setProgress(Math.min(85, 100));
                    if (isCancelled()) {
                        return null;
                    }

                    if (frames != null) {
                        // Notes are appended exactly as in the first pass: first match by path
                        // wins, and each word list is led by a space.
                        if (frameNotes != null) {
                            tempA = "";
                            tempB = "";
                            for (int i = 0; i < frames.length; i++) {
                                tempA = "";
                                tempB = "";
                                String temporaryPathString = ((File) frames[i][2]).toString();

                                for (int z = 0; z < frameNotes.length; z++) {
                                    if (temporaryPathString.equals(((File) frameNotes[z][0]).toString())) {
                                        // found notes for this file
                                        if (frameNotes[z][1] != null) {
                                            // get text
                                            String[] stringArray = (String[]) frameNotes[z][1];
                                            for (int x = 0, xlen = stringArray.length; x < xlen; x++) {
                                                if (x == 0) {
                                                    tempA = " " + stringArray[0];
                                                } else {
                                                    tempA = tempA + " " + stringArray[x];
                                                }
                                            }
                                            stringArray = null;
                                        }
                                        if (frameNotes[z][2] != null) {
                                            // get text
                                            String[] stringArray = (String[]) frameNotes[z][2];
                                            for (int x = 0, xlen = stringArray.length; x < xlen; x++) {
                                                if (x == 0) {
                                                    tempB = " " + stringArray[0];
                                                } else {
                                                    tempB = tempB + " " + stringArray[x];
                                                }
                                            }
                                            stringArray = null;
                                        }
                                        break;
                                    }
                                }
                                frames[i][1] = ((String) frames[i][1]) + tempA + tempB;
                            }
                            tempA = null;
                            tempB = null;
                        }

                        setProgress(Math.min(87, 100));

                        // calibration
                        if (calibrationFrames != null) {
                            // Calibration suffixes are rebuilt as before. The numbers they quote
                            // are the ones just assigned in the new order.
                            String tempCalibrationDescriptionString, tempCalibrationDescriptionString2, tempCalibrationDescriptionString3, tempCalibrationDescriptionString4;
                            tempCalibrationDescriptionString = "";
                            tempCalibrationDescriptionString2 = "";
                            tempCalibrationDescriptionString3 = "";
                            tempCalibrationDescriptionString4 = "";
                            int darkFlatIndex = 0;
                            boolean tempCalibrationBoolean;
                            for (int i = 0; i < frames.length; i++) {
                                tempCalibrationDescriptionString = "";
                                tempCalibrationDescriptionString2 = "";
                                tempCalibrationDescriptionString3 = "";
                                tempCalibrationDescriptionString4 = "";
                                tempCalibrationBoolean = false;
                                if (((String) frames[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
                                    // light frame

                                    String temporaryPathString = ((File) frames[i][2]).toString();

                                    for (int z = 0; z < calibrationFrames.length; z++) {
                                        if (temporaryPathString.equals(((File) calibrationFrames[z][0]).toString())) {
                                            tempCalibrationBoolean = true;

                                            if (calibrationFrames[z][1] != null) {
                                                String temporaryPathString2 = ((File) calibrationFrames[z][1]).toString();
                                                for (int y = 0; y < frames.length; y++) {
                                                    if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[9])) {
                                                        if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                            tempCalibrationDescriptionString = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[9], "");
                                                            break;
                                                        }
                                                    }
                                                }
                                                temporaryPathString2 = null;
                                            }
                                            if (calibrationFrames[z][3] != null) {
                                                String temporaryPathString2 = ((File) calibrationFrames[z][3]).toString();
                                                boolean temporarily = (Boolean) calibrationFrames[z][9];
                                                for (int y = 0; y < frames.length; y++) {
                                                    // As in the first pass, rows containing
                                                    // frameTypes[12] are left out of the frameTypes[8]
                                                    // lookup.
                                                    if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && !((String) frames[y][1]).contains(AstroPixelProcessor.frameTypes[12])) {
                                                        if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                            tempCalibrationDescriptionString2 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[8], "");
                                                            if (temporarily) {
                                                                tempCalibrationDescriptionString2 = tempCalibrationDescriptionString2 + "_SCALE";
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                temporaryPathString2 = null;
                                            }
                                            if (calibrationFrames[z][5] != null) {
                                                String temporaryPathString2 = ((File) calibrationFrames[z][5]).toString();
                                                for (int y = 0; y < frames.length; y++) {
                                                    if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[7])) {
                                                        if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                            tempCalibrationDescriptionString3 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[7], "");
                                                            break;
                                                        }
                                                    }
                                                }
                                                temporaryPathString2 = null;
                                            }
                                            if (calibrationFrames[z][7] != null) {
                                                String temporaryPathString2 = ((File) calibrationFrames[z][7]).toString();
                                                for (int y = 0; y < frames.length; y++) {
                                                    if (((String) frames[y][1]).startsWith(AstroPixelProcessor.frameTypes[6])) {
                                                        if (temporaryPathString2.equals(((File) frames[y][2]).toString())) {
                                                            tempCalibrationDescriptionString4 = " " + ((String) frames[y][1]).replaceAll(AstroPixelProcessor.frameTypes[6], "");
                                                            break;
                                                        }
                                                    }
                                                }
                                                temporaryPathString2 = null;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (tempCalibrationBoolean) {
                                    frames[i][1] = ((String) frames[i][1]) + tempCalibrationDescriptionString + tempCalibrationDescriptionString2 + tempCalibrationDescriptionString3 + tempCalibrationDescriptionString4 + "  CA";
                                }
                            }
                            tempCalibrationDescriptionString = null;
                            tempCalibrationDescriptionString2 = null;
                            tempCalibrationDescriptionString3 = null;
                            tempCalibrationDescriptionString4 = null;
                            tempCalibrationBoolean = false;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(90, 100));

                        // add star flag
                        if (starData != null) {
                            // STAR, REG and NORM are re-added with the same identity tests, in the
                            // same order the sort options expect.
                            for (int i = 0; i < frames.length; i++) {
                                tempA = (String) frames[i][1];

                                if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                    // light frame
                                    File tempFile = (File) frames[i][2];
                                    for (int z = 0; z < starData.length; ++z) {
                                        if (tempFile == ((File) (starData[z][7]))) {
                                            frames[i][1] = frames[i][1] + " STAR";
                                            break;
                                        }
                                    }
                                    tempFile = null;
                                }
                            }
                            tempA = null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(92, 100));

                        // add registered flag
                        if (registrationData != null) {
                            for (int i = 0; i < frames.length; i++) {
                                tempA = (String) frames[i][1];

                                if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                    // light frame
                                    File tempFile = (File) frames[i][2];
                                    for (int z = 0; z < registrationData.length; ++z) {
                                        if (tempFile == ((File) (registrationData[z][0][3]))) {
                                            frames[i][1] = frames[i][1] + " REG";
                                            break;
                                        }
                                    }
                                    tempFile = null;
                                }
                            }
                            tempA = null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(93, 100));

                        // add normalized flag
                        if (normalizationData != null) {
                            if (normalizationData[0] != null) {
                                Object[][] dataCheck = (Object[][]) normalizationData[0];
                                for (int i = 0; i < frames.length; i++) {
                                    tempA = (String) frames[i][1];

                                    if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                        // light frame
                                        File tempFile = (File) frames[i][2];
                                        for (int z = 0; z < dataCheck.length; ++z) {
                                            if (tempFile == ((File) (dataCheck[z][1]))) {
                                                frames[i][1] = frames[i][1] + " NORM";
                                                break;
                                            }
                                        }
                                        tempFile = null;
                                    }
                                }
                                dataCheck = null;
                            }
                        }
                        tempA = null;

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(94, 100));

                        // get problem star analysis
                        if (starData != null) {
                            String preString, msgString;
                            // The FAILED checks repeat with the same status columns 6, 11 and 7
                            // and the same single-mark rule.
                            for (int i = 0; i < frames.length; i++) {
                                tempA = (String) frames[i][1];

                                if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                    // light frame
                                    File tempFile = (File) frames[i][2];
                                    for (int z = 0; z < starData.length; ++z) {
                                        if (tempFile == ((File) (starData[z][7]))) {

                                            preString = (String) frames[i][6];
                                            msgString = (String) frames[i][1];

                                            if (preString.equals("star analysis failed")) {
                                                if (!msgString.contains(" FAILED")) {
                                                    frames[i][1] = frames[i][1] + " FAILED";
                                                }
                                            }

                                            preString = null;
                                            msgString = null;
                                            break;
                                        }
                                    }
                                    tempFile = null;
                                }
                            }
                            tempA = null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(95, 100));

                        // get problem registrations
                        if (registrationData != null) {
                            String preString, msgString;
                            for (int i = 0; i < frames.length; i++) {
                                tempA = (String) frames[i][1];

                                if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                    // light frame
                                    File tempFile = (File) frames[i][2];
                                    for (int z = 0; z < registrationData.length; ++z) {
                                        if (tempFile == ((File) (registrationData[z][0][3]))) {

                                            preString = (String) frames[i][11];
                                            msgString = (String) frames[i][1];

                                            if (preString.equals("registration failed")) {
                                                if (!msgString.contains(" FAILED")) {
                                                    frames[i][1] = frames[i][1] + " FAILED";
                                                }
                                            }

                                            preString = null;
                                            msgString = null;
                                            break;
                                        }
                                    }
                                    tempFile = null;
                                }
                            }
                            tempA = null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(Math.min(96, 100));

                        // get problem normalizations
                        if (normalizationData != null) {
                            if (normalizationData[0] != null) {
                                String preString, msgString;
                                Object[][] dataCheck = (Object[][]) normalizationData[0];
                                for (int i = 0; i < frames.length; i++) {
                                    tempA = (String) frames[i][1];

                                    if (tempA.startsWith(AstroPixelProcessor.frameTypes[0])) {
                                        // light frame
                                        File tempFile = (File) frames[i][2];
                                        for (int z = 0; z < dataCheck.length; ++z) {
                                            if (tempFile == ((File) (dataCheck[z][1]))) {

                                                preString = (String) frames[i][7];
                                                msgString = (String) frames[i][1];

                                                if (preString.equals("normalization failed")) {
                                                    if (!msgString.contains(" FAILED")) {
                                                        frames[i][1] = frames[i][1] + " FAILED";
                                                    }
                                                }

                                                preString = null;
                                                msgString = null;
                                                break;
                                            }
                                        }
                                        tempFile = null;
                                    }
                                }
                                dataCheck = null;
                            }
                        }
                        tempA = null;

                        if (isCancelled()) {
                            return null;
                        }

                    }
                }
            }
        }

        // Re-indexing: each auxiliary table is rebuilt so that its row i belongs to frames row i,
        // matched by path string. The key sort options of the next run depend on this alignment.
        if (frames != null) {
            // synchronize data
            if (frames.length < 1) {
                // no data
                frames = null;
                // An empty frame list empties all six results, so done() stores null everywhere.
                frameNotes = null;
                calibrationFrames = null;
                starData = null;
                registrationData = null;
                normalizationData = null;
            } else {
                // find matches
                if (frameNotes != null) {
                    // get old frame note data copy
                    Object[][] tempFrameNotes = new Object[frameNotes.length][3];
                    // Old rows are copied into a separate table first, because frameNotes is then
                    // replaced by an array of frames.length rows.
                    for (int i = 0; i < frameNotes.length; i++) {
                        for (int z = 0; z < 3; ++z) {
                            tempFrameNotes[i][z] = frameNotes[i][z];
                        }
                    }

                    frameNotes = new Object[frames.length][3];
                    boolean present;
                    for (int i = 0; i < frames.length; i++) {
                        present = false;
                        // The scan has no break, so when several old rows share a path, the last
                        // one wins.
                        for (int z = 0; z < tempFrameNotes.length; ++z) {
                            if (((File) frames[i][2]).toString().equals(((File) tempFrameNotes[z][0]).toString())) {
                                // found a match row
                                present = true;
                                for (int x = 0; x < 3; ++x) {
                                    frameNotes[i][x] = tempFrameNotes[z][x];
                                }
                            }
                        }
                        // Frames without notes get [File, null, null], so every row has its File
                        // in column 0 for the next path lookup.
                        if (!present) {
                            frameNotes[i][0] = (File) frames[i][2];
                            frameNotes[i][1] = null;
                            frameNotes[i][2] = null;
                        }
                    }

                } else {
                    // With no notes at all, one empty notes row per frame is created. The next run
                    // then finds notes present, which its reorder pass requires.
                    frameNotes = new Object[frames.length][3];
                    for (int i = 0; i < frames.length; i++) {
                        frameNotes[i][0] = (File) frames[i][2];
                        frameNotes[i][1] = null;
                        frameNotes[i][2] = null;
                    }
                }

                // calibration
                if (calibrationFrames != null) {
                    // get old calibration data copy
                    Object[][] tempCalibrationData = new Object[calibrationFrames.length][11];
                    // Calibration rows are treated as eleven columns wide; only columns 0 to 10
                    // are copied.
                    for (int i = 0; i < calibrationFrames.length; i++) {
                        for (int z = 0; z < 11; ++z) {
                            tempCalibrationData[i][z] = calibrationFrames[i][z];
                        }
                    }

                    calibrationFrames = new Object[frames.length][11];
                    boolean present;
                    for (int i = 0; i < frames.length; i++) {
                        present = false;
                        for (int z = 0; z < tempCalibrationData.length; ++z) {
                            // Matching is by path string against column 0, and the last matching
                            // old row wins.
                            if (((File) frames[i][2]).toString().equals(((File) tempCalibrationData[z][0]).toString())) {
                                // found a match row
                                present = true;
                                for (int x = 0; x < 11; ++x) {
                                    calibrationFrames[i][x] = tempCalibrationData[z][x];
                                }
                            }
                        }
                        // Frames without a calibration row, non-light frames included, get a blank
                        // row: a File built from an empty path, null references, and false in
                        // column 9 so that the Boolean cast in the dark lookup succeeds.
                        if (!present) {
                            calibrationFrames[i][0] = new File("");
                            calibrationFrames[i][1] = null;
                            calibrationFrames[i][2] = null;
                            calibrationFrames[i][3] = null;
                            calibrationFrames[i][4] = null;
                            calibrationFrames[i][5] = null;
                            calibrationFrames[i][6] = null;
                            calibrationFrames[i][7] = null;
                            calibrationFrames[i][8] = null;
                            calibrationFrames[i][9] = false;
                            calibrationFrames[i][10] = null;
                        }
                    }
                }

                // star data
                if (starData != null) {
                    // problems is true when any existing star row has a true flag in column 8.
                    // Null rows and null flags are skipped.
                    boolean problems;
                    problems = false;
                    for (int i = 0; i < starData.length; ++i) {
                        if (starData[i] != null) {
                            if (starData[i][8] != null) {
                                if ((Boolean) starData[i][8]) {
                                    // has failed
                                    problems = true;
                                    break;
                                }
                            }
                        }
                    }

                    // get old star data copy
                    Object[][] tempStarData = new Object[starData.length][];
                    // Star rows can differ in length, so each is copied at its own length.
                    for (int i = 0; i < starData.length; i++) {
                        tempStarData[i] = new Object[starData[i].length];
                        for (int z = 0; z < starData[i].length; ++z) {
                            tempStarData[i][z] = starData[i][z];
                        }
                    }

                    starData = new Object[frames.length][];
                    boolean present;
                    for (int i = 0; i < frames.length; i++) {
                        present = false;
                        for (int z = 0; z < tempStarData.length; ++z) {
                            // Star rows are matched through the path of column 7, and the last
                            // match wins.
                            if (((File) frames[i][2]).toString().equals(((File) tempStarData[z][7]).toString())) {
                                // found a match row
                                present = true;
                                starData[i] = new Object[tempStarData[z].length];
                                for (int x = 0; x < tempStarData[z].length; ++x) {
                                    starData[i][x] = tempStarData[z][x];
                                }
                            }
                        }
                        if (!present) {
                            // Placeholder star rows have nine columns: Integer -1, Float -1f,
                            // float[] {-1f, -1f}, "-", 0, 0, false, a File from an empty path, and
                            // the shared problems flag. Their types pass the class checks in the
                            // sort options, so if read they sort with value -1.
                            starData[i] = new Object[9];
                            starData[i][0] = -1;
                            starData[i][1] = -1f;
                            float[] blank = new float[2];
                            blank[0] = -1f;
                            blank[1] = -1f;
                            starData[i][2] = blank;
                            starData[i][3] = "-";
                            starData[i][4] = 0;
                            starData[i][5] = 0;
                            starData[i][6] = false;
                            starData[i][7] = new File("");
                            starData[i][8] = problems;
                        }
                    }
                }

                // registration data
                if (registrationData != null) {
                    // get old registration data copy
                    Object[][][] tempRegData = new Object[registrationData.length][][];
                    // Registration data is three levels deep, and each level is copied at its own
                    // length.
                    for (int i = 0; i < registrationData.length; i++) {
                        tempRegData[i] = new Object[registrationData[i].length][];
                        for (int z = 0; z < registrationData[i].length; ++z) {
                            tempRegData[i][z] = new Object[registrationData[i][z].length];
                            for (int x = 0; x < registrationData[i][z].length; ++x) {
                                tempRegData[i][z][x] = registrationData[i][z][x];
                            }
                        }
                    }

                    registrationData = new Object[frames.length][][];
                    boolean present;
                    for (int i = 0; i < frames.length; i++) {
                        present = false;
                        for (int z = 0; z < tempRegData.length; ++z) {
                            // Registration rows are matched through the path in block 0, column 3.
                            if (((File) frames[i][2]).toString().equals(((File) tempRegData[z][0][3]).toString())) {
                                // found a match row
                                present = true;
                                registrationData[i] = new Object[tempRegData[z].length][];
                                for (int x = 0; x < tempRegData[z].length; ++x) {
                                    registrationData[i][x] = new Object[tempRegData[z][x].length];
                                    for (int y = 0; y < tempRegData[z][x].length; ++y) {
                                        registrationData[i][x][y] = tempRegData[z][x][y];
                                    }
                                }
                            }
                        }
                        if (!present) {
                            // Placeholder registration rows are a single block of 16 columns, with
                            // columns 8 to 11 and 15 left null. Column 2 holds the literal
                            // "notRegisteredString", column 5 "N/A" (which option 11 turns into
                            // its sentinel), column 12 -1d, column 13 {-1, -1} and column 14 -1.
                            registrationData[i] = new Object[1][16];

                            registrationData[i][0][0] = null;
                            registrationData[i][0][1] = null;
                            registrationData[i][0][2] = "notRegisteredString";
                            registrationData[i][0][3] = new File("");
                            registrationData[i][0][4] = false;
                            registrationData[i][0][5] = "N/A";
                            registrationData[i][0][6] = 0;
                            registrationData[i][0][7] = 0;
                            registrationData[i][0][12] = -1d;
                            double[] blank = new double[2];
                            blank[0] = -1d;
                            blank[1] = -1d;
                            registrationData[i][0][13] = blank;
                            registrationData[i][0][14] = -1;
                        }
                    }
                }

                // normalization data
                if (normalizationData != null) {
                    // tempNormData is used only for its length, so the rebuilt slot array has as
                    // many slots as the old one.
                    Object[] tempNormData = new Object[normalizationData.length];
                    // The tables are rebuilt only when slot 0 exists; otherwise the copied
                    // normalizationData is returned in its old row order.
                    if (normalizationData[0] != null) {
                        // get old normalization data copy
                        Object[][] firstTempNormData = (Object[][]) normalizationData[0];
                        Object[][] secondTempNormData = (Object[][]) normalizationData[1];
                        Object[][] thirdTempNormData = (Object[][]) normalizationData[2];
                        // Slots 3 and 4 must be Booleans here; they are unboxed now and stored
                        // back unchanged.
                        boolean fourthTempNormData = (Boolean) normalizationData[3];
                        boolean fifthTempNormData = (Boolean) normalizationData[4];

                        // The old slots are cleared before normalizationData points at a new
                        // array; the three tables are already held in locals.
                        normalizationData[0] = null;
                        normalizationData[1] = null;
                        normalizationData[2] = null;
                        normalizationData[3] = null;
                        normalizationData[4] = null;

                        normalizationData = new Object[tempNormData.length];

                        // Slots 0 and 1 get two columns per frame and slot 2 gets five, each
                        // filled for every frame.
                        Object[][] firstNormData = new Object[frames.length][2];
                        Object[][] secondNormData = new Object[frames.length][2];
                        Object[][] thirdNormData = new Object[frames.length][5];

                        boolean present;
                        for (int i = 0; i < frames.length; i++) {

                            // first data
                            present = false;
                            for (int z = 0; z < firstTempNormData.length; ++z) {
                                // Slots 0 and 1 match on the path in column 1, and the last match
                                // wins.
                                if (((File) frames[i][2]).toString().equals(((File) firstTempNormData[z][1]).toString())) {
                                    // found a match row
                                    present = true;
                                    firstNormData[i][0] = firstTempNormData[z][0];
                                    firstNormData[i][1] = firstTempNormData[z][1];
                                }
                            }
                            // Frames without normalization get a null value and a File from an
                            // empty path. Later lookups in slot 1 then find a null entry, and the
                            // sort options use their sentinel.
                            if (!present) {
                                // had none
                                firstNormData[i][0] = null;
                                firstNormData[i][1] = new File("");
                            }

                            // second data
                            present = false;
                            for (int z = 0; z < secondTempNormData.length; ++z) {
                                if (((File) frames[i][2]).toString().equals(((File) secondTempNormData[z][1]).toString())) {
                                    // found a match row
                                    present = true;
                                    secondNormData[i][0] = secondTempNormData[z][0];
                                    secondNormData[i][1] = secondTempNormData[z][1];
                                }
                            }
                            if (!present) {
                                // had none
                                secondNormData[i][0] = null;
                                secondNormData[i][1] = new File("");
                            }

                            // third data
                            present = false;
                            for (int z = 0; z < thirdTempNormData.length; ++z) {
                                // Slot 2 rows keep their File in column 4, not column 1.
                                if (((File) frames[i][2]).toString().equals(((File) thirdTempNormData[z][4]).toString())) {
                                    // found a match row
                                    present = true;
                                    thirdNormData[i][0] = thirdTempNormData[z][0];
                                    thirdNormData[i][1] = thirdTempNormData[z][1];
                                    thirdNormData[i][2] = thirdTempNormData[z][2];
                                    thirdNormData[i][3] = thirdTempNormData[z][3];
                                    thirdNormData[i][4] = thirdTempNormData[z][4];
                                }
                            }
                            if (!present) {
                                // had none
                                thirdNormData[i][0] = null;
                                thirdNormData[i][1] = null;
                                thirdNormData[i][2] = null;
                                thirdNormData[i][3] = null;
                                thirdNormData[i][4] = new File("");
                            }
                        }

                        // restore normalization data
                        normalizationData[0] = firstNormData;
                        normalizationData[1] = secondNormData;
                        normalizationData[2] = thirdNormData;
                        // Slots 3 and 4 receive the Booleans saved before the clear, so every slot
                        // keeps its index for done() and the sort options.
                        normalizationData[3] = fourthTempNormData;
                        normalizationData[4] = fifthTempNormData;

                        firstTempNormData = null;
                        secondTempNormData = null;
                        thirdTempNormData = null;

                        tempNormData = null;
                    }
                }
            }
        } else {
            // A null frames copy clears every table, so done() stores null for all six.
            frames = null;
            frameNotes = null;
            calibrationFrames = null;
            starData = null;
            registrationData = null;
            normalizationData = null;
        }

        // The result layout matches the unpacking order in done(): 0 frames, 1 notes, 2
        // calibration, 3 star, 4 registration, 5 normalization.
        Object[] returnData = new Object[6];
        returnData[0] = frames;
        returnData[1] = frameNotes;
        returnData[2] = calibrationFrames;
        returnData[3] = starData;
        returnData[4] = registrationData;
        returnData[5] = normalizationData;

        // The fields are cleared only after the result array holds the references, so the worker
        // itself keeps no reference to the tables.
        frames = null;
        calibrationFrames = null;
        normalizationData = null;
        starData = null;
        registrationData = null;
        frameNotes = null;

        // Only a full run reports 100; early exits leave progress at their last stage.
        setProgress(Math.min(100, 100));

        return returnData;
    }

    /**
     * Runs on the event dispatch thread after buildFrameDetails ends. The code after the try block
     * runs whether the try succeeded or ended in one of the three caught exceptions.
     */
    @Override
    public void done() {
        Object[] returnData;
        // get() throws CancellationException after cancel(true) and ExecutionException when
        // buildFrameDetails threw. On either path the controller keeps its previous tables.
        try {
            // get data
            returnData = (Object[]) get();
            // Tables are written back in result order. Notes go to filterSessionRows, which the
            // next run copies into frameNotes again.
            IntegrationController.frameRows = (Object[][]) returnData[0];
            IntegrationController.filterSessionRows = (Object[][]) returnData[1];
            IntegrationController.calibrationDetails = (Object[][]) returnData[2];
            IntegrationController.starAnalysisResults = (Object[][]) returnData[3];
            IntegrationController.registrationResults = (Object[][][]) returnData[4];
            IntegrationController.normalizationResults = (Object[]) returnData[5];
            returnData = null;

            // repopulate details table spots
            IntegrationController.selectedFrameRow = -1;
            // selectedFrameRow is recomputed because rows may have moved; -1 means nothing was
            // selected or the file is gone. File.equals is used here, not the identity test of the
            // marking stages.
            if (IntegrationController.frameRows != null) {
                if (IntegrationController.selectedFile != null) {
                    File fileObject;
                    for (int index = 0; index < IntegrationController.frameRows.length; index++) {
                        fileObject = (File) (IntegrationController.frameRows[index][2]);
                        if (fileObject.equals(IntegrationController.selectedFile)) {
                            IntegrationController.selectedFrameRow = index;
                            break;
                        }
                    }
                    fileObject = null;
                }
            }

            // lastFileIndex is found the same way for lastFile, with -1 when it is absent.
            IntegrationController.lastFileIndex = -1;
            if (IntegrationController.frameRows != null) {
                if (IntegrationController.lastFile != null) {
                    File fileObject;
                    for (int index = 0; index < IntegrationController.frameRows.length; index++) {
                        fileObject = (File) (IntegrationController.frameRows[index][2]);
                        if (fileObject.equals(IntegrationController.lastFile)) {
                            IntegrationController.lastFileIndex = index;
                            break;
                        }
                    }
                    fileObject = null;
                }
            }

            // refreshPending is cleared and the frames are recounted before the follow-up worker
            // is started.
            IntegrationController.refreshPending = false;

            IntegrationController.recountFrames();

            // continue chain
            if (IntegrationController.updateNumberOfLightsWorker != null) {
                // An unfinished earlier UpdateNumberOfLightsWorker is cancelled and replaced by
                // one built from the fresh frameRows.
                if (!IntegrationController.updateNumberOfLightsWorker.isDone()) {
                    IntegrationController.updateNumberOfLightsWorker.cancel(true);
                }
                IntegrationController.updateNumberOfLightsWorker = null;
            }

            IntegrationController.updateNumberOfLightsWorker = new UpdateNumberOfLightsWorker(IntegrationController.frameRows);
            // The follow-up runs on the controller's executor rather than through execute(), so it
            // does not go through this worker's own scheduling.
            IntegrationController.executor.submit(IntegrationController.updateNumberOfLightsWorker);
        } catch (InterruptedException e) {
            // worker thread interrupted
            ConsolePanel.writeLine("Construct Frame Details List: interrupted exception... ");
            // Each failure path logs the worker's name through appendLog; only ExecutionException
            // also shows an error dialog.
            IntegrationController.appendLog(new String("Construct Frame Details List"));
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("Construct Frame Details List: encountered an Execution exception.. ");
            WorkerErrorDialog.showWorkerError(e, new String("ConstructFrameDetailsListWorker"));
            IntegrationController.appendLog(new String("Construct Frame Details List"));
        } catch (CancellationException e) {
            ConsolePanel.writeLine("Construct Frame Details List: was cancelled...");
            IntegrationController.appendLog(new String("Construct Frame Details List"));
        }

        // The fields are cleared again because an early return from buildFrameDetails leaves them
        // set.
        frames = null;
        calibrationFrames = null;
        normalizationData = null;
        starData = null;
        registrationData = null;
        frameNotes = null;

        ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: finished");

        // startProcessing is called on every exit path, including failures and cancellation.
        IntegrationController.startProcessing(new String("Construct Frame Details List..."));

        // panel.progressPanel is null after this. buildFrameDetails uses it without a null check,
        // so a later run on the same panel needs a new progress panel assigned first.
        panel.progressPanel.dispose();
        panel.progressPanel = null;
        FrameListPanel.decrementCounter();

        // Both static flags are set true on every exit path, whatever they held before the run.
        CalibrationVerifyWorker.calibrationRunning = true;
        CalibrationMatchWorker.running = true;
        // Releasing the run flag comes last, so a worker waiting in buildFrameDetails starts only
        // after the progress panel is disposed and the follow-up worker has been submitted.
        FrameListPanel.visible = true;
    }
}
