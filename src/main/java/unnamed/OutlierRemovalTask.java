/*
 * Runs an iterative, one-sided outlier rejection over a table of rows on a Swing background
 * thread. doInBackground hands off to removeOutliers, which works on a shallow copy of the row
 * array and rejects a row by nulling its slot, so surviving rows keep their original indices. A
 * first pass trims rows on the Double in column 1, and a second trims on two values read from the
 * double[][] in column 0. Both passes use a cutoff factor chosen from sampleSize. done collects
 * the result on the event thread, reports any failure and drops the entries reference.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class OutlierRemovalTask extends SwingWorker {
    final GaussianStarFitter owner;
    private Object[][] entries;
    /**
     * Only chooses the cutoff factor; it is not computed from entries, so the caller decides what
     * sample it describes.
     */
    private int sampleSize;

    OutlierRemovalTask(GaussianStarFitter owner, Object[][] entries, int sampleSize) {
        super();
        this.owner = owner;
        this.entries = entries;
        this.sampleSize = sampleSize;
    }

    /**
     * Returns null if cancellation is seen before any pass or at the start of a round; otherwise
     * returns a copy exactly as long as entries, with rejected slots set to null.
     */
    protected Object[][] removeOutliers() {
        if (isCancelled()) {
            return null;
        }
        int originalCount = 0;
        int rowIndex = 0;
        for (rowIndex = 0; rowIndex < this.entries.length; rowIndex++) {
            if (this.entries[rowIndex] != null) {
                originalCount++;
            }
        }

        // Copying the row references leaves the caller's entries array untouched while slots of
        // the copy are nulled; the row arrays themselves are shared.
        Object[][] questionableEntries = new Object[this.entries.length][];
        for (rowIndex = 0; rowIndex < this.entries.length; rowIndex++) {
            questionableEntries[rowIndex] = this.entries[rowIndex];
        }

        // The rejection factor shrinks from 64 to 8 as the sample grows
        double outlierThreshold = 0.0d;
        // Each band interpolates linearly and meets its neighbour at the boundary: sampleSize 48
        // gives 64 - 32*16/32 = 48, 64 gives 32, 128 gives 16, 256 gives 12 and 512 gives 8.
        if (this.sampleSize <= 32) {
            outlierThreshold = 64.0d;
        } else if (this.sampleSize > 32 && this.sampleSize <= 64) {
            outlierThreshold = 64.0d - (32.0d * (((double) (this.sampleSize - 32)) / 32.0d));
        } else if (this.sampleSize > 64 && this.sampleSize <= 128) {
            outlierThreshold = 32.0d - (16.0d * (((double) (this.sampleSize - 64)) / 64.0d));
        } else if (this.sampleSize > 128 && this.sampleSize <= 256) {
            outlierThreshold = 16.0d - (4.0d * (((double) (this.sampleSize - 128)) / 128.0d));
        } else if (this.sampleSize > 256 && this.sampleSize <= 512) {
            outlierThreshold = 12.0d - (4.0d * (((double) (this.sampleSize - 256)) / 256.0d));
        } else if (this.sampleSize > 512) {
            outlierThreshold = 8.0d;
        }
        int iterations = 3;
        // Three fixed rounds, each recomputing median and spread from the rows still present, so
        // dropping extreme values tightens the next round's cutoff.
        for (int iteration = 0; iteration < iterations; iteration++) {
            if (isCancelled()) {
                return null;
            }
            int remainingCount = 0;
            for (int entryIndex = 0; entryIndex < questionableEntries.length; entryIndex++) {
                if (questionableEntries[entryIndex] != null) {
                    remainingCount++;
                }
            }
            double[] hfrValues = new double[remainingCount];
            int valueIndex = 0;
            for (rowIndex = 0; rowIndex < questionableEntries.length; rowIndex++) {
                if (questionableEntries[rowIndex] != null) {
                    hfrValues[valueIndex] = ((Double) questionableEntries[rowIndex][1]).doubleValue();
                    valueIndex++;
                }
            }
            double hfrMedian = StatisticsUtils.median(hfrValues, false);
            double hfrDeviation = StatisticsUtils.upperSemiDeviation(hfrValues, hfrMedian, false);
            hfrValues = null;
            for (rowIndex = 0; rowIndex < questionableEntries.length; rowIndex++) {
                if (questionableEntries[rowIndex] != null) {
                    // Only values above median + factor * upper semi-deviation are rejected, so
                    // low values survive this pass; with median 2.0, deviation 0.1 and factor 8,
                    // rows above 2.8 are dropped.
                    if (((Double) questionableEntries[rowIndex][1]).doubleValue() > hfrMedian + (outlierThreshold * hfrDeviation)) {
                        questionableEntries[rowIndex] = null;
                    } else {
                        questionableEntries[rowIndex] = questionableEntries[rowIndex];
                    }
                }
            }
        }
        iterations = 3;
        // Runs on the rows left by the first stage and measures spread with the scaled median
        // absolute deviation instead.
        for (int iteration = 0; iteration < iterations; iteration++) {
            if (isCancelled()) {
                return null;
            }
            int remainingCount = 0;
            for (rowIndex = 0; rowIndex < questionableEntries.length; rowIndex++) {
                if (questionableEntries[rowIndex] != null) {
                    remainingCount++;
                }
            }
            double[] starFwhmValues = new double[remainingCount];
            double[] orientationValues = new double[remainingCount];
            int valueIndex2 = 0;
            for (rowIndex = 0; rowIndex < questionableEntries.length; rowIndex++) {
                if (questionableEntries[rowIndex] != null) {
                    double[][] analysisData = (double[][]) questionableEntries[rowIndex][0];
                    // Each row's double[][] needs at least six inner arrays; otherwise this
                    // throws, and done reports the failure.
                    starFwhmValues[valueIndex2] = analysisData[4][0];
                    orientationValues[valueIndex2] = analysisData[5][0];
                    analysisData = null;
                    valueIndex2++;
                }
            }
            double starFwhmMedian = StatisticsUtils.median(starFwhmValues, false);
            double starFwhmDeviation = StatisticsUtils.scaledMedianAbsoluteDeviation(starFwhmValues, starFwhmMedian, false);
            starFwhmValues = null;
            double orientationMedian = StatisticsUtils.median(orientationValues, false);
            double orientationDeviation = StatisticsUtils.scaledMedianAbsoluteDeviation(orientationValues, orientationMedian, false);
            orientationValues = null;
            double starFwhmThreshold = starFwhmMedian + (outlierThreshold * starFwhmDeviation);
            double orientationThreshold = orientationMedian + (outlierThreshold * orientationDeviation);
            for (rowIndex = 0; rowIndex < questionableEntries.length; rowIndex++) {
                if (questionableEntries[rowIndex] != null) {
                    double[][] analysisData = (double[][]) questionableEntries[rowIndex][0];
                    // A row goes if either value passes its own cutoff; both cutoffs are fixed for
                    // the whole round, so removals within a round do not change them.
                    if ((analysisData[4][0] > starFwhmThreshold) | (analysisData[5][0] > orientationThreshold)) {
                        questionableEntries[rowIndex] = null;
                    } else {
                        questionableEntries[rowIndex] = questionableEntries[rowIndex];
                    }
                }
            }
        }
        return questionableEntries;
    }

    @Override
    public void done() {
        // get rethrows anything thrown in removeOutliers wrapped in ExecutionException, which is
        // shown to the user; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e2) {
            WorkerErrorDialog.showWorkerError(e2, new String("OutlierRemoval"));
        } catch (CancellationException e3) {
        }
        // Releasing the input table happens on every outcome, including cancellation and failure.
        this.entries = null;
    }

    @Override
    protected Object doInBackground() {
        // This array, or null after cancellation, is what callers of get receive.
        return removeOutliers();
    }
}
