/*
 * Recomputes, on a SwingWorker background thread, which Light rows carry the " INTEGRATE" tag in
 * status column 10 and how many Lights the percent slider admits. The constructor copies the
 * incoming rows and raises the static working flag. doInBackground runs computeLightTable on that
 * copy, which snapshots the shared IntegrationController results and picks a scoring source by
 * which of them exist. done() then publishes the rows to IntegrationController.frameRows, writes
 * the count label and rebuilds the table; if loadLastIntegrationPending is set, it also selects
 * and launches the last output file. lightRows and both counters carry state from the background
 * pass to done().
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Background worker that recomputes which Light rows are marked " INTEGRATE" and the "x of y"
 * count shown next to the integration slider. The result replaces IntegrationController.frameRows in done().
 */
public class UpdateNumberOfLightsWorker extends SwingWorker {

    /**
     * Working table for this run. Column 0 is read as a Boolean row flag, column 1 as the tag
     * string holding " STAR", " REG" and " NORM", column 2 as the row's File, and column 10 as the
     * status string that gets " INTEGRATE" and " REF". computeLightTable tags it in place and
     * returns it, and it is set to null at the end of done().
     */
    public Object[][] lightRows;
    /**
     * Shown by done() as "integratedLights of totalLights" and read only after get() returns.
     * totalLights counts every eligible Light; integratedLights counts the ones the percentage
     * admits. With 20 eligible and the slider at 75, the single-pool paths give "15 of 20".
     */
    public int totalLights, integratedLights;

    /**
     * When true, done() calls showLastIntegration, which resets it to false whether or not a
     * matching row is found.
     */
    public static boolean loadLastIntegrationPending = false;
    /**
     * Raised in the constructor and lowered as the last step of done(), even when get() throws.
     */
    public static boolean working = false;

    public UpdateNumberOfLightsWorker(Object[][] lightRows) {

        working = true;
        // Stores whatever MatrixOperations.copy returns for the caller's rows. Every later tag
        // edit goes to this field's array, which reaches IntegrationController.frameRows only
        // through get() in done().
        this.lightRows = MatrixOperations.copy(lightRows);

    }

    /**
     * Strips old " REF" and " INTEGRATE" tags from lightRows and retags them from the current
     * slider value and results; it returns lightRows, or null at any cancellation check. With
     * channels and scores, each channel group is ranked with its own rounded quota. Without
     * channels but with scores, one pool is ranked with a truncated quota. Without scores, the
     * count comes from selectedLightCount and the tags are left alone. The score is scores[i][1]
     * without stats, stats[i][0][12] when registrationData is null or its flag 3 is false, and
     * r[0] from registrationData[1] otherwise.
     */
    protected Object[][] computeLightTable() {

        // After a cancel, get() in done() throws CancellationException, so a null returned from
        // any of these checks is never assigned to frameRows.
        if (isCancelled()) return null;

        // Calculate total number of Lights to include in Integration:
        totalLights = 0;
        // The slider value is divided by 100, so a value of 80 gives 0.8.
        float percentToInclude = AstroPixelProcessor.percentSlider.getValue() / 100.0f;

        // Shared IntegrationController data is copied here so other threads can replace it while this
        // computation runs.
        Object[] registrationData = null;

        // A null source leaves its snapshot null, and the branches below read that as "no results
        // for this stage". scores decides between ranking and plain counting; stats and
        // registrationData choose the score column.
        if (IntegrationController.normalizationResults != null) {

            registrationData = MatrixOperations.copy(IntegrationController.normalizationResults);

        }

        Object[][] scores = null;

        if (IntegrationController.starAnalysisResults != null) {

            scores = MatrixOperations.copy(IntegrationController.starAnalysisResults);

        }

        // stats is indexed [row][0][field]: field 4 is read as a Boolean pass flag and field 12 as
        // a Double score for that Light row.
        Object[][][] stats = null;

        if (IntegrationController.registrationResults != null) {

            stats = MatrixOperations.copy(IntegrationController.registrationResults);

        }

        // masterFiles is only passed to IntegrationController.filterFor, together with a row's
        // File, to get that row's group name for comparison with channelList entries.
        Object[][] masterFiles = null;

        if (IntegrationController.filterSessionRows != null) {

            masterFiles = MatrixOperations.copy(IntegrationController.filterSessionRows);

        }

        if (isCancelled()) return null;

        // Grouped path, taken only when channelList holds at least one entry. Each entry is ranked
        // separately against the rows that filterFor assigns to it.
        if (IntegrationController.channelList != null && !IntegrationController.channelList.isEmpty()) {

            if (scores != null) {

                // Cuts the first status string containing " REF" at that tag, then the break ends
                // the loop, so at most one row loses it here. The tag is added back by file
                // identity after ranking.
                for (int i = 0; i < lightRows.length; i++) {

                    if (isCancelled()) return null;

                    String s = (String) lightRows[i][10];

                    if (((String) lightRows[i][10]).contains(" REF")) {

                        int n = ((String) lightRows[i][10]).indexOf(" REF");
                        s = ((String) lightRows[i][10]).substring(0, n);

                        lightRows[i][10] = s;

                        break;

                    }

                }

                // Cuts each status string at " INTEGRATE", dropping that tag and everything after
                // it, so tags from an earlier run never stack. Strings without the tag are written
                // back unchanged.
                for (int i = 0; i < lightRows.length; i++) {

                    if (isCancelled()) return null;

                    String s = (String) lightRows[i][10];

                    if (s.contains(" INTEGRATE")) {

                        int n = s.indexOf(" INTEGRATE");
                        s = s.substring(0, n);

                    }

                    lightRows[i][10] = s;

                }

                // Without registration stats, a Light qualifies when its column 0 flag is true,
                // normalizeFilter of column 1 equals frameTypes[0], column 1 contains " STAR" and
                // scores[i][6] is true.
                if (stats == null) {

                    // Count Lights only, exclude those not graded above min score:
                    for (int i = 0; i < lightRows.length; i++) {

                        if (isCancelled()) return null;

                        // Because & binds tighter than &&, this reads as flag && (filterMatch &
                        // hasStar) && passed. Both middle tests run whenever the flag is true, and
                        // the row counts only when all four hold.
                        if ((boolean) lightRows[i][0]
                                && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                & ((String) lightRows[i][1]).contains(" STAR") && (boolean) scores[i][6]) {

                            totalLights++;

                        }

                    }

                    // Find top scoring Lights:
                    int fileCount = 0;
                    // integratedLights is summed from per-group quotas, each rounded on its own.
                    // At 0.5, groups of 3 and 5 admit round(1.5) + round(2.5) = 2 + 3 = 5, not the
                    // 4 that 0.5 × 8 would give.
                    integratedLights = 0;

                    for (int j = 0; j < IntegrationController.channelList.size(); j++) {

                        if (isCancelled()) return null;

                        String groupName = (String) IntegrationController.channelList.get(j);
                        // One entry per row: [0] holds the row index and [1] holds the candidate
                        // score or null.
                        Object[][] scores2 = new Object[lightRows.length][2];

                        // In this path k and l both count the group's candidates; k sizes the
                        // candidates array and l feeds fileCount.
                        int k = 0;
                        int l = 0;

                        for (int i = 0; i < lightRows.length; i++) {

                            if (isCancelled()) return null;

                            scores2[i][0] = i;
                            // null marks "not a candidate", so a candidate whose real score is
                            // exactly 0 is still kept when candidates is built.
                            scores2[i][1] = null;

                            if ((boolean) lightRows[i][0]
                                    && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                    & ((String) lightRows[i][1]).contains(" STAR")) {

                                // A row joins this group only if filterFor maps its File to the
                                // current group name and scores[i][6] holds. scores shares its row
                                // numbering with lightRows.
                                if (IntegrationController.filterFor((File) lightRows[i][2], masterFiles).equals(groupName) && (boolean) scores[i][6]) {

                                    l++;
                                    scores2[i][1] = (float) scores[i][1];
                                    k++;

                                }

                                // fileCount takes l after each row that passes the outer test, so
                                // when at least one row passes it ends as this group's candidate
                                // count.
                                fileCount = l;

                            }

                        }

                        // Rounds half up: 7 candidates at 0.8 give round(5.6) = 6. With 0
                        // candidates the quota is 0 and nothing in the group is tagged.
                        int groupQuota = Math.round(percentToInclude * fileCount);
                        integratedLights += groupQuota;

                        // Compacts the non-null scores2 entries into candidates in ascending row
                        // order. k restarts at 0 as the write index and ends equal to the array
                        // length.
                        Object[][] candidates = new Object[k][2];
                        k = 0;

                        for (int i = 0; i < lightRows.length; i++) {

                            if (scores2[i][1] != null) {

                                candidates[k][0] = (int) scores2[i][0];
                                candidates[k][1] = (float) scores2[i][1];
                                k++;

                            }

                        }

                        if (isCancelled()) return null;

                        // Sorts highest score first, so the first groupQuota matching rows
                        // get the tag.
                        Arrays.sort(candidates, new RowScoreDescendingComparator(this));

                        if (isCancelled()) return null;

                        // Caps tagging at groupQuota; candidates past it in sorted order stay
                        // untagged. Arrays.sort on an object array is stable, so equal scores keep
                        // ascending row order and the lower row wins a tie at the cutoff.
                        int alreadyIntegrated = 0;

                        for (int i = 0; i < candidates.length; i++) {

                            if (isCancelled()) return null;

                            // Scans every row for the one whose index equals the candidate's
                            // stored row index, rechecking the same eligibility and group tests.
                            // Cost grows with candidates times rows.
                            for (int m = 0; m < lightRows.length; ++m) {

                                if (isCancelled()) return null;

                                if ((boolean) lightRows[m][0] &&
                                        IntegrationController.normalizeFilter(lightRows[m][1].toString())
                                                .equals(AstroPixelProcessor.frameTypes[0]) & ((String) lightRows[m][1]).contains(" STAR")) {

                                    if (IntegrationController.filterFor((File) lightRows[m][2], masterFiles).equals(groupName)
                                            && (int) candidates[i][0] == m) {

                                        if (alreadyIntegrated < groupQuota) {

                                            // Appends to the already stripped status, so a tagged
                                            // row reads as its base text plus " INTEGRATE"; " REF"
                                            // is added after it later for the reference row.
                                            lightRows[m][10] = (String) lightRows[m][10] + " INTEGRATE";
                                            alreadyIntegrated++;

                                        }

                                    }

                                }

                            }

                        }

                    }

                } else {

                    // registrationData[3] is read as a Boolean. When registrationData is null or
                    // that flag is false, rows are ranked by stats[i][0][12]; otherwise they are
                    // ranked by the per-row values in registrationData[1].
                    boolean registrationPerformed = false;

                    if (registrationData != null) registrationPerformed = (boolean) registrationData[3];

                    if (registrationData == null || registrationPerformed == false) {

                        // Count Lights only, exclude unregistered or not graded above min score:
                        for (int i = 0; i < lightRows.length; i++) {

                            if (isCancelled()) return null;

                            // Besides the earlier tests, a Light here needs " REG" in column 1 and
                            // stats[i][0][4] true. Each & operand is evaluated in full, and the
                            // result matches && for these String and Boolean tests.
                            if ((boolean) lightRows[i][0]
                                    && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                    & ((String) lightRows[i][1]).contains(" STAR") & ((String) lightRows[i][1]).contains(" REG")
                                    && ((boolean) scores[i][6] & (boolean) stats[i][0][4])) {

                                totalLights++;

                            }

                        }

                        // Find top scoring Lights:
                        int fileCount = 0;
                        integratedLights = 0;

                        for (int j = 0; j < IntegrationController.channelList.size(); j++) {

                            if (isCancelled()) return null;

                            String groupName = (String) IntegrationController.channelList.get(j);
                            Object[][] scores2 = new Object[lightRows.length][2];

                            int k = 0;
                            int l = 0;

                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                scores2[i][0] = i;
                                scores2[i][1] = null;

                                if ((boolean) lightRows[i][0]
                                        && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        & ((String) lightRows[i][1]).contains(" STAR") & ((String) lightRows[i][1]).contains(" REG")) {

                                    if (IntegrationController.filterFor((File) lightRows[i][2], masterFiles).equals(groupName)
                                            && (boolean) scores[i][6] && (boolean) stats[i][0][4]) {

                                        l++;
                                        // The value is unboxed as a Double and narrowed to float
                                        // so the Float-casting comparator can order it. A
                                        // non-Double at [i][0][12] throws ClassCastException.
                                        scores2[i][1] = (float) (double) stats[i][0][12];
                                        k++;

                                    }

                                    fileCount = l;

                                }

                            }

                            // Same half-up rounding as the score-only path: 3 candidates at 0.5
                            // give round(1.5) = 2.
                            int groupQuota = Math.round(percentToInclude * fileCount);
                            integratedLights += groupQuota;

                            if (isCancelled()) return null;

                            Object[][] candidates = new Object[k][2];
                            k = 0;

                            for (int i = 0; i < lightRows.length; i++) {

                                if (scores2[i][1] != null) {

                                    candidates[k][0] = (int) scores2[i][0];
                                    candidates[k][1] = (float) scores2[i][1];
                                    k++;

                                }

                            }

                            if (isCancelled()) return null;

                            // Ranks by stats[i][0][12], highest first. Float.compareTo places NaN
                            // above every number, so after the negation a NaN score sorts first.
                            Arrays.sort(candidates, new RowFluxDescendingComparator(this));

                            if (isCancelled()) return null;

                            int alreadyIntegrated = 0;

                            for (int i = 0; i < candidates.length; i++) {

                                if (isCancelled()) return null;

                                for (int m = 0; m < lightRows.length; ++m) {

                                    if (isCancelled()) return null;

                                    // Repeats the " REG" test so this match loop accepts the same
                                    // rows that were collected as candidates.
                                    if ((boolean) lightRows[m][0] &&
                                            IntegrationController.normalizeFilter(lightRows[m][1].toString())
                                                    .equals(AstroPixelProcessor.frameTypes[0]) & ((String) lightRows[m][1]).contains(" STAR")
                                            & ((String) lightRows[m][1]).contains(" REG")) {

                                        if (IntegrationController.filterFor((File) lightRows[m][2], masterFiles).equals(groupName)
                                                && (int) candidates[i][0] == m) {

                                            if (alreadyIntegrated < groupQuota) {

                                                lightRows[m][10] = (String) lightRows[m][10] + " INTEGRATE";
                                                alreadyIntegrated++;

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    } else {

                        // Count Lights only, exclude unregistered, unnormalized or not graded above min score:
                        for (int i = 0; i < lightRows.length; i++) {

                            if (isCancelled()) return null;

                            // Also requires " NORM" but does not look at registrationData[1]. A
                            // row whose entry there is null is therefore counted in totalLights
                            // yet is never a candidate or tagged.
                            if ((boolean) lightRows[i][0]
                                    && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                    && ((String) lightRows[i][1]).contains(" STAR") && ((String) lightRows[i][1]).contains(" REG")
                                    && ((String) lightRows[i][1]).contains(" NORM")
                                    && ((boolean) scores[i][6] & (boolean) stats[i][0][4])) {

                                totalLights++;

                            }

                        }

                        // Find top scoring Lights:
                        int fileCount = 0;
                        integratedLights = 0;

                        // rs is indexed by row. rs[i][0] is read as an Object[] whose first
                        // element is a Double score, and a null entry drops the row from its
                        // group.
                        Object[][] rs = (Object[][]) registrationData[1];
                        Object[] r = null;

                        for (int j = 0; j < IntegrationController.channelList.size(); j++) {

                            if (isCancelled()) return null;

                            String groupName = (String) IntegrationController.channelList.get(j);
                            Object[][] scores2 = new Object[lightRows.length][2];

                            int k = 0;
                            int l = 0;

                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                scores2[i][0] = i;
                                scores2[i][1] = null;

                                if ((boolean) lightRows[i][0]
                                        && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        && ((String) lightRows[i][1]).contains(" STAR") && ((String) lightRows[i][1]).contains(" REG")
                                        && ((String) lightRows[i][1]).contains(" NORM")) {

                                    if (IntegrationController.filterFor((File) lightRows[i][2], masterFiles).equals(groupName)
                                            && (boolean) scores[i][6] && (boolean) stats[i][0][4]) {

                                        // r is shared across the group loop and overwritten for
                                        // each qualifying row; only the current row's null test
                                        // and r[0] are used.
                                        r = (Object[]) rs[i][0];

                                        if (r != null) {

                                            // l counts only rows with a non-null entry, so the
                                            // group quota is based on rows that actually have a
                                            // score.
                                            l++;
                                            scores2[i][1] = (float) (double) r[0];
                                            k++;

                                        }

                                    }

                                    fileCount = l;

                                }

                            }

                            // For example, 10 scored rows at 0.25 give round(2.5) = 3.
                            int groupQuota = Math.round(percentToInclude * fileCount);
                            integratedLights += groupQuota;

                            if (isCancelled()) return null;

                            Object[][] candidates = new Object[k][2];
                            k = 0;

                            for (int i = 0; i < lightRows.length; i++) {

                                if (scores2[i][1] != null) {

                                    candidates[k][0] = (int) scores2[i][0];
                                    candidates[k][1] = (float) scores2[i][1];
                                    k++;

                                }

                            }

                            if (isCancelled()) return null;

                            // Orders by r[0], highest first, with the same stable tie order and
                            // the same NaN placement as the other comparators.
                            Arrays.sort(candidates, new RegisteredScoreDescendingComparator(this));

                            if (isCancelled()) return null;

                            int alreadyIntegrated = 0;

                            for (int i = 0; i < candidates.length; i++) {

                                if (isCancelled()) return null;

                                for (int m = 0; m < lightRows.length; ++m) {

                                    if (isCancelled()) return null;

                                    if ((boolean) lightRows[m][0] &&
                                            IntegrationController.normalizeFilter(lightRows[m][1].toString())
                                                    .equals(AstroPixelProcessor.frameTypes[0]) && ((String) lightRows[m][1]).contains(" STAR")
                                            && ((String) lightRows[m][1]).contains(" REG") && ((String) lightRows[m][1]).contains(" NORM")) {

                                        if (IntegrationController.filterFor((File) lightRows[m][2], masterFiles).equals(groupName)
                                                && (int) candidates[i][0] == m) {

                                            if (alreadyIntegrated < groupQuota) {

                                                lightRows[m][10] = (String) lightRows[m][10] + " INTEGRATE";
                                                alreadyIntegrated++;

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

                // Reference is matched by identity, not equals(), so only the same File object as
                // IntegrationController.referenceFrame gets " REF" back.
                for (int i = 0; i < lightRows.length; i++) {

                    // Runs after all groups are tagged, so " REF" always follows " INTEGRATE" in
                    // the status string. Stripping " REF" first and then " INTEGRATE" removes
                    // both.
                    if (IntegrationController.referenceFrame == (File) lightRows[i][2]) {

                        lightRows[i][10] = (String) lightRows[i][10] + " REF";

                    }

                }

            } else {

                // Without star scores nothing is ranked or retagged. The cast truncates, so 7
                // selected at 0.8 give 5, not the 6 that Math.round gives in the grouped path.
                integratedLights = (int) (percentToInclude * IntegrationController.selectedLightCount);
                totalLights = IntegrationController.selectedLightCount;

                if (isCancelled()) return null;

            }

        } else {

            // Ungrouped path, taken when channelList is null or empty. Without scores it sizes the
            // count the same way as the grouped path without scores.
            if (scores == null) {

                integratedLights = (int) (percentToInclude * IntegrationController.selectedLightCount);
                totalLights = IntegrationController.selectedLightCount;

                if (isCancelled()) return null;

            } else {

                if (scores != null) {

                    // scores1 pairs each row index with its candidate score or null across all
                    // rows as one pool, and k counts its non-null entries.
                    Object[][] scores1 = new Object[lightRows.length][2];

                    int k = 0;

                    if (stats == null) {

                        // Count Lights only, exclude those not graded above min score:
                        for (int i = 0; i < lightRows.length; i++) {

                            if (isCancelled()) return null;

                            if ((boolean) lightRows[i][0] && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                    & ((String) lightRows[i][1]).contains(" STAR") && (boolean) scores[i][6]) {

                                totalLights++;

                            }

                        }

                        // The single-pool quota truncates: 9 eligible at 0.5 give 4.
                        integratedLights = (int) (percentToInclude * totalLights);

                        for (int i = 0; i < lightRows.length; i++) {

                            if (isCancelled()) return null;

                            scores1[i][0] = i;
                            scores1[i][1] = null;

                            // This candidate test omits the column 0 flag that the count uses, so
                            // an unflagged row can enter candidates. The tagging loop checks that
                            // flag and skips such a row without using quota.
                            if (IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                    & ((String) lightRows[i][1]).contains(" STAR") && (boolean) scores[i][6]) {

                                scores1[i][1] = (float) scores[i][1];
                                k++;

                            }

                        }

                    } else {

                        boolean registrationPerformed = false;

                        if (registrationData != null) registrationPerformed = (boolean) registrationData[3];

                        // Chooses between the same two registration score sources as the grouped
                        // path, using the same test on registrationData[3].
                        if (registrationData != null && registrationPerformed == true) {

                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                if ((boolean) lightRows[i][0]
                                        && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        && ((String) lightRows[i][1]).contains(" STAR") && ((String) lightRows[i][1]).contains(" REG")
                                        && ((String) lightRows[i][1]).contains(" NORM") && ((boolean) scores[i][6] & (boolean) stats[i][0][4])) {

                                    totalLights++;

                                }

                            }

                            integratedLights = (int) (percentToInclude * totalLights);

                            Object[] r = null;
                            Object[][] rs = (Object[][]) registrationData[1];

                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                scores1[i][0] = i;
                                scores1[i][1] = null;

                                if (IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        && ((String) lightRows[i][1]).contains(" STAR") && ((String) lightRows[i][1]).contains(" REG")
                                        && ((String) lightRows[i][1]).contains(" NORM") && (boolean) scores[i][6] && (boolean) stats[i][0][4]) {

                                    r = (Object[]) rs[i][0];

                                    if (r != null) {

                                        scores1[i][1] = (float) (double) r[0];
                                        k++;

                                    }

                                }

                            }

                        } else {

                            // Count Lights only, exclude unregistered or not graded above min score:
                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                if ((boolean) lightRows[i][0]
                                        && IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        & ((String) lightRows[i][1]).contains(" STAR") & ((String) lightRows[i][1]).contains(" REG")
                                        && ((boolean) scores[i][6] & (boolean) stats[i][0][4])) {

                                    totalLights++;

                                }

                            }

                            integratedLights = (int) (percentToInclude * totalLights);

                            for (int i = 0; i < lightRows.length; i++) {

                                if (isCancelled()) return null;

                                scores1[i][0] = i;
                                scores1[i][1] = null;

                                if (IntegrationController.normalizeFilter(lightRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[0])
                                        & ((String) lightRows[i][1]).contains(" STAR") & ((String) lightRows[i][1]).contains(" REG")
                                        && (boolean) scores[i][6] && (boolean) stats[i][0][4]) {

                                    scores1[i][1] = (float) (double) stats[i][0][12];
                                    k++;

                                }

                            }

                        }

                    }

                    // Unlike the grouped path, this loop has no break, so " REF" is removed from
                    // every row carrying it. Stripping after score collection does not change
                    // candidates, because the candidate tests read column 1, not column 10.
                    for (int i = 0; i < lightRows.length; i++) {

                        if (isCancelled()) return null;

                        String s = (String) lightRows[i][10];

                        if (((String) lightRows[i][10]).contains(" REF")) {

                            int n = ((String) lightRows[i][10]).indexOf(" REF");
                            s = ((String) lightRows[i][10]).substring(0, n);

                            lightRows[i][10] = s;

                        }

                    }

                    for (int i = 0; i < lightRows.length; i++) {

                        if (isCancelled()) return null;

                        String s = (String) lightRows[i][10];

                        if (s.contains(" INTEGRATE")) {

                            int n = s.indexOf(" INTEGRATE");
                            s = s.substring(0, n);

                        }

                        lightRows[i][10] = s;

                    }

                    if (isCancelled()) return null;

                    Object[][] candidates = new Object[k][2];
                    k = 0;

                    for (int i = 0; i < lightRows.length; i++) {

                        if (scores1[i][1] != null) {

                            candidates[k][0] = (int) scores1[i][0];
                            candidates[k][1] = (float) scores1[i][1];
                            k++;

                        }

                    }

                    if (isCancelled()) return null;

                    // One comparator serves all three score sources here; the ranking is highest
                    // first, with ties left in row order.
                    Arrays.sort(candidates, new NormalizedScoreDescendingComparator(this));

                    if (isCancelled()) return null;

                    int alreadyIntegrated = 0;

                    for (int i = 0; i < candidates.length; i++) {

                        if (isCancelled()) return null;

                        // m runs to scores.length and indexes both scores and lightRows, which
                        // share row numbering.
                        for (int m = 0; m < scores.length; m++) {

                            if (isCancelled()) return null;

                            if ((int) candidates[i][0] == m && (boolean) lightRows[m][0]) {

                                // The cap is integratedLights, computed from flagged rows only. A
                                // skipped unflagged candidate therefore leaves room for the next
                                // one in sorted order.
                                if (alreadyIntegrated < integratedLights) {

                                    lightRows[m][10] = (String) lightRows[m][10] + " INTEGRATE";
                                    alreadyIntegrated++;

                                }

                            }

                        }

                    }

                    for (int i = 0; i < lightRows.length; i++) {

                        if (isCancelled()) return null;

                        if (IntegrationController.referenceFrame == (File) lightRows[i][2]) {

                            lightRows[i][10] = (String) lightRows[i][10] + " REF";

                        }

                    }

                }

            }

        }

        // Returns the same array held in the lightRows field; done() publishes it through get()
        // before clearing the field.
        return lightRows;

    }

    /**
     * Runs on the Swing event thread after doInBackground ends. frameRows, the label, the table
     * and the pending load are updated only when get() succeeds. Interruption and cancellation are
     * swallowed, leaving the previous frameRows and label in place, and an ExecutionException from
     * computeLightTable is reported through WorkerErrorDialog.
     */
    @Override
    public void done() {

        try {

            // Must come before updateTable and showLastIntegration, which both read
            // IntegrationController.frameRows.
            IntegrationController.frameRows = (Object[][]) get();

            AstroPixelProcessor.integrationCountLabel.setText(integratedLights + " of " + totalLights);

            // Update Table of Lights:
            updateTable();

            if (loadLastIntegrationPending) {

                showLastIntegration();

            }

        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

            WorkerErrorDialog.showWorkerError(e, new String("UpdateNumberOfLightsToStackWorker"));

        } catch (CancellationException e) {

        }

        // Runs whether or not get() succeeded, dropping this worker's reference to the rows;
        // working is lowered last.
        lightRows = null;

        working = false;

    }

    /**
     * Rebuilds the table from IntegrationController.frameRows; a null result shows an empty table with the
     * same columns.
     */
    private synchronized void updateTable() {

        if (IntegrationController.frameRows != null) {

            // Remove old Table of Lights:
            IntegrationController.frameTable.removeAll();

            // Generate new Table of Lights:
            ResultTableModel tableModel = new ResultTableModel(IntegrationController.frameRows, AstroPixelProcessor.frameTableColumns);
            // addTableModelListener takes a TableModelListener, so ResultTableModel is one, and
            // here it receives its own change events.
            tableModel.addTableModelListener(tableModel);
            IntegrationController.frameTable.setModel(tableModel);

            // Follows setModel because JTable, by default, recreates its columns from a newly set
            // model, which would discard any column setup applied earlier.
            IntegrationController.configureTable(IntegrationController.frameTable);

            IntegrationController.frameTable.repaint();

        } else {

            // A null frameRows gives a DefaultTableModel with no rows but the same column headers.
            IntegrationController.frameTable.setModel(new DefaultTableModel(null, AstroPixelProcessor.frameTableColumns));

            IntegrationController.configureTable(IntegrationController.frameTable);

            IntegrationController.frameTable.repaint();

        }

    }

    /**
     * Selects and loads every row whose File equals IntegrationController2.lastOutputFile, using
     * equals() rather than the identity test used for the reference frame. The loop does not stop
     * at a match, so each matching row is launched and the last one stays selected. The three
     * pending fields are cleared at the end whatever the outcome, so a request is acted on at most
     * once.
     */
    private synchronized void showLastIntegration() {

        if (IntegrationController2.integrationPending && IntegrationController2.lastOutputFile != null && IntegrationController.frameRows != null) {

            // Clear current selection:
            IntegrationController.clearFileSelection();

            int fileCount = IntegrationController.frameRows.length;

            for (int i = 0; i < fileCount; ++i) {

                if (IntegrationController2.lastOutputFile.equals((File) IntegrationController.frameRows[i][2])) {

                    ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: loading last integration: " + ((File) IntegrationController.frameRows[i][2]).toString() + " into image viewer...");

                    // All four selection fields are set to the same row before launchIntegration
                    // receives that row's File and its column 16 value as text.
                    IntegrationController.selectedFrameRow = i;
                    IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
                    IntegrationController.lastFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
                    IntegrationController.lastFileIndex = IntegrationController.selectedFrameRow;

                    // Sets forceReload when the OpenGL viewer is inactive or unavailable; when
                    // both are true the flag keeps its value.
                    if ((!AstroPixelProcessor.openGlViewerActive || !AstroPixelProcessor.openGlAvailable)) IntegrationController.forceReload = true;

                    IntegrationController.launchIntegration((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2], IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString());

                    IntegrationController.frameTable.setRowSelectionInterval(IntegrationController.lastFileIndex, IntegrationController.lastFileIndex);

                    IntegrationController.frameTable.revalidate();
                    IntegrationController.frameTable.repaint();

                    int rowCount = IntegrationController.frameRows.length;

                    // Scroll pane to selected file's position:
                    int max = (AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getMaximum() - AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getExtent());
                    // Maps the row to a scrollbar value from 0 to max: y = round(max × (row +
                    // row/rowCount) / rowCount). With max 900 and 10 rows, row 0 gives 0, row 4
                    // gives round(900 × 4.4 / 10) = 396 and row 9 gives 891.
                    int y = Math.round((float) max * ((float) IntegrationController.selectedFrameRow + (float) IntegrationController.selectedFrameRow / (float) rowCount) / (float) rowCount);

                    AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().setValue(y);

                }

            }

        }

        // Cleared after the search whether or not a row matched.
        loadLastIntegrationPending = false;
        IntegrationController2.integrationPending = false;
        IntegrationController2.lastOutputFile = null;

    }

    /**
     * Background half of the worker. It runs computeLightTable off the Swing thread, and the array
     * it returns reaches done() through get().
     */
    @Override
    protected Object doInBackground() {

        return computeLightTable();

    }

}
