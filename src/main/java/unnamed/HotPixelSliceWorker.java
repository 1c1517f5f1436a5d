/*
 * Marks hot pixels in one row slice of the calibrator's single-channel channelBuffer, using
 * per-cell statistics from cellStats. A pixel is flagged when three tests pass: it exceeds its
 * cell's high level by normalizationScale sigmas, it stands above at least one four-pixel group of
 * its neighbours at distance 1 or 2, and the medians of those two rings pass a second threshold. A
 * flagged pixel gets 255 in samplesBuffer, and nextHotPixelCount is called on the calibrator.
 * doInBackground runs correctHotPixels on a worker thread, and done reports failures on the event
 * thread.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * Detects hot pixels for a row slice and marks corrections in the samples buffer.
 *
 */
class HotPixelSliceWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    /**
     * Grid geometry: pixel (x, y) falls in cell ((x - originX) / cellWidth, (y - originY) /
     * cellHeight), clamped to the last column and row.
     */
    private int cellWidth;
    private int originX;
    private int cellHeight;
    private int originY;
    private int gridColumns;
    private int gridRows;
    /**
     * Per-cell statistics indexed by cell number yCell * gridColumns + xCell; only rows 2 and 3
     * are read.
     */
    private double[][] cellStats;
    final CalibrationWorker2 calibrator;

    HotPixelSliceWorker(CalibrationWorker2 calibrator, int startRow, int endRow, int cellWidth, int cellHeight, int originX, int originY,  int gridColumns, int gridRows, double[][] cellStats) {
        this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // Only the end row is clamped to calibHeight; startRow is used as given.
        if ( this.endRow > calibrator.calibHeight ) this.endRow = calibrator.calibHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.originX = originX;
        this.originY = originY;
        this.gridColumns = gridColumns;
        this.gridRows = gridRows;
        this.cellStats = cellStats;
    }

    protected Void correctHotPixels() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        double centerPixel, medianPixel1, medianPixel2;
        // Inner (distance 1) and outer (distance 2) neighbour samples, reused for each pixel; all
        // eight slots are filled before any median or comparison reads them.
        double[] median1 = new double[8];
        double[] median2 = new double[8];
        int widthOffset;
        double cutoff1, cutoff2;
        int xCell, yCell, cellIndex;
        int zoneCount = gridColumns * gridRows;

        // channelBuffer is row-major with lightWidth samples per row, so pixel (x, y) sits at x +
        // y * lightWidth.
        for (int y = startRow, pos = -1; y < endRow; y++) {
            xCell = 0;
            widthOffset = y * calibrator.lightWidth;
            yCell = (y - originY) / cellHeight;
            // Example: originY 0, cellHeight 256, gridRows 4 and y 1100 give 4, clamped to 3, so
            // rows below the last full cell use the bottom row of cells.
            if (yCell > gridRows - 1) {
                yCell = gridRows - 1;
            }

            // Columns 0 and 1 and the last two columns are skipped, so the horizontal neighbours
            // at x - 2 and x + 2 stay in the same row.
            for (int x = 2; x < calibrator.lightWidth - 2; x++) {
                pos = x + widthOffset;
                // The float casts reduce these samples to float precision before they are
                // compared.
                centerPixel = (float) calibrator.channelBuffer[pos];
                median1[0] = (float) calibrator.channelBuffer[pos - 1];
                median1[1] = (float) calibrator.channelBuffer[pos + 1];
                median2[0] = (float) calibrator.channelBuffer[pos - 2];
                median2[1] = (float) calibrator.channelBuffer[pos + 2];
                xCell = (x - originX) / cellWidth;
                if (xCell > gridColumns - 1) {
                    xCell = gridColumns - 1;
                }
                cellIndex = yCell * gridColumns + xCell;
                // A final clamp keeps the index below gridColumns * gridRows.
                if (cellIndex > zoneCount - 1) {
                    cellIndex = zoneCount - 1;
                }
                /**
                 * Per-cell statistics: row 2 is the high threshold, row 3 the sigma.
                 *
                 */

                float high = (float) cellStats[2][cellIndex];
                float sd = (float) cellStats[3][cellIndex];
                // First threshold: e.g. high 1000, sd 50 and normalizationScale 3 give 1150; only
                // brighter pixels are examined further.
                cutoff1 = high + (CalibrationWorker2.normalizationScale * sd);
                if (centerPixel > cutoff1) {
                    // The remaining inner and outer ring samples are gathered only for candidates
                    // above the first threshold, so most pixels need just the four horizontal
                    // reads.
                    median1[2] = calibrator.channelBuffer[pos - calibrator.calibWidth];
                    median1[3] = calibrator.channelBuffer[pos + calibrator.calibWidth];
                    median1[4] = calibrator.channelBuffer[pos - calibrator.calibWidth - 1];
                    median1[5] = calibrator.channelBuffer[pos - calibrator.calibWidth + 1];
                    median1[6] = calibrator.channelBuffer[pos + calibrator.calibWidth - 1];
                    median1[7] = calibrator.channelBuffer[pos + calibrator.calibWidth + 1];
                    median2[2] = calibrator.channelBuffer[pos - 2 * calibrator.lightWidth];
                    median2[3] = calibrator.channelBuffer[pos + 2 * calibrator.lightWidth];
                    median2[4] = calibrator.channelBuffer[pos - 2 * calibrator.lightWidth - 2];
                    median2[5] = calibrator.channelBuffer[pos - 2 * calibrator.lightWidth + 2];
                    median2[6] = calibrator.channelBuffer[pos + 2 * calibrator.lightWidth - 2];
                    median2[7] = calibrator.channelBuffer[pos + 2 * calibrator.lightWidth + 2];

                    // Because && binds tighter than ||, this passes when any one of four groups
                    // lies wholly below the centre: the inner cross, the inner diagonals, the
                    // outer cross at distance 2, or the outer diagonals at distance 2.
                    if (median1[0] < centerPixel && median1[1] < centerPixel && median1[2] < centerPixel
                            && median1[3] < centerPixel || median1[4] < centerPixel && median1[5] < centerPixel
                            && median1[6] < centerPixel && median1[7] < centerPixel || median2[0] < centerPixel
                            && median2[1] < centerPixel && median2[2] < centerPixel && median2[3] < centerPixel
                            || median2[4] < centerPixel && median2[5] < centerPixel && median2[6] < centerPixel
                            && median2[7] < centerPixel) {
                        // The second threshold uses a fixed 1.1 sigma: with high 1000 and sd 50 it
                        // is 1055.
                        cutoff2 = high + (1.1F * sd);
                        // Each median is taken over all eight samples of its ring.
                        medianPixel1 = StatisticsUtils.median(median1,false);
                        medianPixel2 = StatisticsUtils.median(median2,false);
                        /**
                         * Compare the inner and outer ring medians against a second threshold
                         */
                        if (medianPixel1 < (1.1 * medianPixel2) && medianPixel2 < cutoff2) {
                        	// Reached when the inner median is below 1.1 times the outer one and
                        	// the outer median is under the second threshold; e.g. inner 900 and
                        	// outer 1000 pass, since 900 < 1100 and 1000 < 1055.
                        	calibrator.nextHotPixelCount();
                            // samplesBuffer uses the same indexing as channelBuffer; 255 is the
                            // only value this worker writes there, and unflagged entries are left
                            // untouched.
                            calibrator.samplesBuffer[pos] = 255; // mark as hot pixel
                        }
                    }
                }

            }
        }

        medianPixel1 = medianPixel2 = centerPixel = 0;
        median1 = median2 = null;
        
        // Cancellation is checked only before and after the whole slice, so a cancel request does
        // not interrupt the row loop.
        if (isCancelled()) {
            return null;
        }

        // No per-row progress is reported: the value jumps from 1 to 100.
        setProgress(100);
        
        return null;
    }

    @Override
    public void done() {

        // Reports background exceptions with this worker's label; interruption and cancellation
        // are ignored. Runs on the Swing event thread.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CosmeticHotPixelCorrectionCalibratorWorker"));
        } catch (CancellationException ignore) {
        }

    }

    @Override
    protected Object doInBackground() {

        // Runs on the SwingWorker thread; always returns null.
        return correctHotPixels();

    }
}
