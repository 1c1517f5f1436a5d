/*
 * Estimates colour samples in place for one band of rows of an interleaved, double-valued image,
 * running as a background SwingWorker. The constructor narrows the requested rows so that no tile
 * starts within 6 rows of the top or bottom edge. doInBackground hands control to demosaic, which
 * sweeps the band in steps of six rows and six pixels three times: channel 1 at four fixed tile
 * positions guided by channel 0, then channel 2 at eight positions guided by channel 1, then
 * channel 1 at sixteen more positions along the direction where channel 0 changes least. Every
 * read and write goes through the shared image object's doubleData array, addressed with its
 * rowStride, channels and offsetN fields, and each sweep covers the whole band before the next one
 * starts. Progress moves from 1 to 100, cancellation is polled after every tile row, and done
 * reports any exception through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * One instance covers one band of rows, and like any SwingWorker it can run only once, so a new
 * band or a rerun needs a new instance. The raw SwingWorker type makes doInBackground return
 * Object. This class never calls publish, so listeners learn about the work only through the
 * progress property and through done.
 */
class DemosaicWorker4 extends SwingWorker {

    /**
     * Half-open band of tile-start rows: demosaic visits startRow, startRow + 6, startRow + 12 and
     * so on while the row is below endRow. Both values are set only in the constructor. If endRow
     * ends up at or below startRow after clamping, every pass loop runs zero times and the worker
     * only moves progress from 1 to 100.
     */
    private int startRow, endRow;

    /**
     * Shared image holder. Its doubleData array is read and overwritten in place, and its
     * rowStride, channels, height and offsetN fields define the geometry. The reference is final,
     * but the array it points to is changed by this worker, so any other code reading the same
     * array sees partly updated values while the worker runs.
     */
    final DemosaicAdaptiveXTransWorker image;

    /**
     * Constructor.
     *
     * @param img image
     * @param startRow starting row
     * @param endRow ending row
     */
    DemosaicWorker4(DemosaicAdaptiveXTransWorker img, int startRow, int endRow) {
        // Stores the image and the requested band, then pulls the band inward when needed.
        // Example: height 4000 with startRow 0 and endRow 4000 becomes startRow 6 and endRow 3994,
        // so tile rows 6, 12, ..., 3990 are processed. No check compares startRow with endRow, so
        // an inverted band is accepted and simply produces no work.
        this.image = img;
        this.startRow = startRow;
        // Only a start below 6 is changed. Any start of 6 or more passes through unchanged, even
        // one that is not a multiple of 6, so the tile rows keep the phase of the given startRow
        // (a start of 8 visits 8, 14, 20 and so on).
        if (startRow < 6){
            this.startRow = 6;
        }
        // endRow is stored first and lowered only if it exceeds height − 6, so an endRow already
        // at or below that limit is kept exactly as passed.
        this.endRow = endRow;
        // The limit uses img.height as read here, at construction. It is copied into the primitive
        // endRow, so a later change to the height field does not move this worker's band.
        if (endRow > img.height - 6){
            this.endRow = img.height - 6;
        }
    }

    /**
     * Runs on a SwingWorker background thread once execute is called. All of the work happens in
     * demosaic, whose null return becomes the worker's result, so a later get returns null
     * whenever no exception was thrown.
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }

    /**
     * Runs the three passes in a fixed order. Each pass finishes every tile row of the band before
     * the next pass begins: pass 2 reads channel 1, which pass 1 may have just written, and pass 3
     * reads channel 1 of neighbours, which earlier writes may also have filled. Every path returns
     * null. An early return on cancellation leaves the band partly processed, with the later
     * passes not applied at all.
     */
    protected Void demosaic() {

        // A worker cancelled before it starts returns here without touching the image or reporting
        // any progress.
        if (isCancelled()) {
            return null;
        }

        // A progress of 1 signals that work has begun. SwingWorker accepts only 0 to 100 and
        // notifies progress listeners through a property change. No update is made between this
        // one and the final 100, however large the band is.
        setProgress(1);

        // idx is the array index where the current tile row begins. center is the index of channel
        // 0 of the pixel at element offset j within that row. Both are recomputed for every tile,
        // in every pass.
        int idx, center;
        // Scratch values shared by every estimate. before and after hold the target-channel
        // samples of two neighbours. refBefore, refCenter and refAfter hold the reference-channel
        // samples of those neighbours and of the position itself. estBefore and estAfter are the
        // two one-sided estimates, hi, lo and range bound the result, gradH and gradV are the
        // pass-3 gradients, and firstValue keeps the first result on a gradient tie. All of them
        // are overwritten for each position, so nothing carries over between estimates.
        double before, after, refBefore, refCenter, refAfter, refSum, sum, estBefore, estAfter, hi, lo, range, value,
                firstValue, gradH, gradV;

        // pass 1: channel 1 from channel 0 at four fixed positions of each 6x6 tile
        for (int i = startRow; i < endRow; i += 6) {
            // rowStride is the number of array elements per image row, so row i starts at
            // rowStride·i. Vertical neighbours are therefore ±rowStride away in the array and
            // horizontal neighbours ±channels away; the whole indexing scheme depends on that
            // layout.
            idx = image.rowStride * i;
            // j is an element offset within the row that advances six pixels at a time. It starts
            // six pixels in and stops before the last six pixels. Example with channels 3 and
            // rowStride 300: j takes the values 18, 36, ..., 270, giving fifteen tiles whose first
            // columns are pixels 6 to 90.
            for (int j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j += 6 * image.channels) {
                // Because j is a multiple of channels, center always lands on channel 0 of a
                // pixel. Each offsetN field is added to it to reach a fixed position in the tile,
                // and posN + 1 and posN + 2 then address channels 1 and 2 of that position.
                center = j + idx;
                // Pass 1 handles only the positions at offset5, offset6, offset15 and offset16.
                // Channel 1 of any other tile position is not written in this pass.
                int pos5 = center + image.offset5;
                int pos6 = center + image.offset6;
                int pos15 = center + image.offset15;
                int pos16 = center + image.offset16;

                // Vertical estimate at pos5. The pixels directly above and below supply channel 1
                // (before, after) and channel 0 (refBefore, refAfter), and the position itself
                // supplies channel 0 (refCenter). Of all these elements, only channel 1 of pos5 is
                // written, and it is not among those read.
                before = image.doubleData[pos5 - image.rowStride + 1];
                after = image.doubleData[pos5 + image.rowStride + 1];
                // refCenter is channel 0 at the position itself, so the position must already hold
                // a channel-0 sample. Nothing in this worker writes channel 0, because every store
                // goes to posN + 1 or posN + 2.
                refBefore = image.doubleData[pos5 - image.rowStride];
                refCenter = image.doubleData[pos5];
                refAfter = image.doubleData[pos5 + image.rowStride];
                // Adding 0.00025 keeps the divisor non-zero when both reference samples are 0. In
                // that case refSum is 0.00025 rather than 0, so the quotient stays finite instead
                // of becoming infinite or NaN.
                refSum = refBefore + refAfter + 0.00025;
                // sum is the total of the two target-channel neighbours, carrying the same 0.00025
                // term. It sets the scale of the correction: a reference difference is multiplied
                // by sum / refSum before it is added.
                sum = before + after + 0.00025;
                // Each one-sided estimate starts from one neighbour's channel 1 and adds that
                // neighbour's channel-0 difference from the centre, scaled by sum / refSum. Worked
                // example: before 0.2, after 0.4, refBefore 0.3, refCenter 0.5, refAfter 0.5 give
                // refSum 0.80025, sum 0.60025 and a ratio of about 0.7501. estBefore is then about
                // 0.2 + 0.2 × 0.7501 = 0.3500 and estAfter is 0.4 + 0 = 0.4.
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                // hi and lo are the larger and smaller of the two neighbours' target samples. When
                // the two are equal, hi keeps before and lo keeps after, which are the same value.
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                // range can never be negative, because hi ≥ lo after the swap above.
                range = hi - lo;
                // The two one-sided estimates are averaged with equal weight before the range
                // check. In the example above the mean is about (0.3500 + 0.4) / 2 = 0.375.
                value = 0.5 * (estBefore + estAfter);
                // Since lo + 1.00·range equals hi and lo + 0.00·range equals lo, this clamps the
                // mean into [lo, hi], so a result never leaves the span of its two neighbours. The
                // earlier 0.375 lies inside [0.2, 0.4] and is kept. With before 0.1, after 0.2,
                // refBefore 0.1, refCenter 0.9 and refAfter 0.1, the estimates are near 1.30 and
                // 1.40 and their mean near 1.35, which is cut to hi = 0.2. Equal neighbours give
                // range 0 and force that shared value.
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                // The clamped value goes through clampToDouble and is stored in channel 1 of pos5.
                // The store is in place, so any later read of that element in this pass or the
                // next ones sees the new value.
                image.doubleData[pos5 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // Same estimate at pos6, but along the row, with neighbours one pixel left and
                // right (±channels). This pass makes no gradient test: pos5 and pos16 always use
                // the column, and pos6 and pos15 always use the row.
                before = image.doubleData[pos6 - image.channels + 1];
                after = image.doubleData[pos6 + image.channels + 1];
                refBefore = image.doubleData[pos6 - image.channels];
                refCenter = image.doubleData[pos6];
                refAfter = image.doubleData[pos6 + image.channels];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                // The old channel-1 content of pos6 is never read in its own block, so whatever it
                // held before has no effect on the value stored here.
                image.doubleData[pos6 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos15 repeats the row-wise form. The estimate is written out inline for every
                // position rather than through a shared helper, so any change to the formula or to
                // the 0.00025 term has to be made in each block to keep all positions consistent.
                before = image.doubleData[pos15 - image.channels + 1];
                after = image.doubleData[pos15 + image.channels + 1];
                refBefore = image.doubleData[pos15 - image.channels];
                refCenter = image.doubleData[pos15];
                refAfter = image.doubleData[pos15 + image.channels];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos15 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos16 uses the column pair, like pos5. Its neighbours are ±rowStride away, so
                // this block reads the rows just above and just below the tile position.
                before = image.doubleData[pos16 - image.rowStride + 1];
                after = image.doubleData[pos16 + image.rowStride + 1];
                refBefore = image.doubleData[pos16 - image.rowStride];
                refCenter = image.doubleData[pos16];
                refAfter = image.doubleData[pos16 + image.rowStride];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                // After this store all four pass-1 positions of the tile hold new channel-1
                // values. The inner loop then moves six pixels to the right.
                image.doubleData[pos16 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
            }

            // Cancellation is polled once per tile row, so a cancel takes effect only after the
            // current row of tiles is done. Returning here skips passes 2 and 3 and the final
            // progress update, leaving the tile rows below without pass-1 values.
            if (isCancelled()) {
                return null;
            }
        }

        // pass 2: channel 2 from channel 1 at eight fixed positions of each tile
        for (int i = startRow; i < endRow; i += 6) {
            // Pass 2 starts again at startRow only after pass 1 has covered the whole band. Every
            // channel-1 value written by pass 1 in this band is therefore already in place before
            // any channel-2 estimate reads channel 1.
            idx = image.rowStride * i;
            // The column range and step are identical to pass 1, so this pass visits exactly the
            // same tiles.
            for (int j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j += 6 * image.channels) {
                center = j + idx;
                // Eight positions are handled, in the order 23, 22, 25, 28, 21, 24, 26, 27.
                // Positions 23, 22, 26 and 27 use the row, while 25, 28, 21 and 24 use the column.
                // Each block reads channel 2 (+2) as the target and channel 1 (+1) as the
                // reference, then writes channel 2 at the position.
                int pos21 = center + image.offset21;
                int pos22 = center + image.offset22;
                int pos23 = center + image.offset23;
                int pos24 = center + image.offset24;
                int pos25 = center + image.offset25;
                int pos26 = center + image.offset26;
                int pos27 = center + image.offset27;
                int pos28 = center + image.offset28;

                // Compared with pass 1, every channel index moves up by one: before and after now
                // read +2, and the three reference reads use +1. The two shifts must stay in step,
                // or the estimate would mix the wrong channels.
                before = image.doubleData[pos23 - image.channels + 2];
                after = image.doubleData[pos23 + image.channels + 2];
                refBefore = image.doubleData[pos23 - image.channels + 1];
                refCenter = image.doubleData[pos23 + 1];
                refAfter = image.doubleData[pos23 + image.channels + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                // Only channel 2 of pos23 is written. Channel 1 at pos23, used as refCenter, is
                // left exactly as it was read.
                image.doubleData[pos23 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos22 uses the same row-wise neighbours. Each estimate writes only channel 2 and
                // reads channel 2 only at its neighbours, so the order within this pass matters
                // only where one position is another position's left, right, upper or lower
                // neighbour.
                before = image.doubleData[pos22 - image.channels + 2];
                after = image.doubleData[pos22 + image.channels + 2];
                refBefore = image.doubleData[pos22 - image.channels + 1];
                refCenter = image.doubleData[pos22 + 1];
                refAfter = image.doubleData[pos22 + image.channels + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos22 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos25 switches to the column: channel 2 is taken from the pixels above and
                // below, with channel 1 of those two pixels and of pos25 as reference.
                before = image.doubleData[pos25 - image.rowStride + 2];
                after = image.doubleData[pos25 + image.rowStride + 2];
                refBefore = image.doubleData[pos25 - image.rowStride + 1];
                refCenter = image.doubleData[pos25 + 1];
                refAfter = image.doubleData[pos25 + image.rowStride + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos25 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos28, column-wise like pos25. As for every position in this pass, the result is
                // clamped to the span of its two channel-2 neighbours, so even a sharp channel-1
                // change cannot push the stored value past them.
                before = image.doubleData[pos28 - image.rowStride + 2];
                after = image.doubleData[pos28 + image.rowStride + 2];
                refBefore = image.doubleData[pos28 - image.rowStride + 1];
                refCenter = image.doubleData[pos28 + 1];
                refAfter = image.doubleData[pos28 + image.rowStride + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos28 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos21, column-wise. Zero input traces cleanly: with all five samples 0, refSum
                // and sum are both 0.00025, both correction terms are 0/0.00025 × 0.00025 = 0,
                // both estimates are 0, and the stored value is clampToDouble(0).
                before = image.doubleData[pos21 - image.rowStride + 2];
                after = image.doubleData[pos21 + image.rowStride + 2];
                refBefore = image.doubleData[pos21 - image.rowStride + 1];
                refCenter = image.doubleData[pos21 + 1];
                refAfter = image.doubleData[pos21 + image.rowStride + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos21 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos24, column-wise. When refBefore, refCenter and refAfter are equal, both
                // correction terms vanish and the result is the plain average of before and after,
                // which always lies inside [lo, hi] and so is never clamped.
                before = image.doubleData[pos24 - image.rowStride + 2];
                after = image.doubleData[pos24 + image.rowStride + 2];
                refBefore = image.doubleData[pos24 - image.rowStride + 1];
                refCenter = image.doubleData[pos24 + 1];
                refAfter = image.doubleData[pos24 + image.rowStride + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos24 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos26 is back on the row. The scale factor can be large: if channel 2 around the
                // position totals 1.0 while channel 1 totals 0.1, a reference difference of 0.05
                // becomes about 0.05 / 0.10025 × 1.00025 ≈ 0.5 before the mean is clamped.
                before = image.doubleData[pos26 - image.channels + 2];
                after = image.doubleData[pos26 + image.channels + 2];
                refBefore = image.doubleData[pos26 - image.channels + 1];
                refCenter = image.doubleData[pos26 + 1];
                refAfter = image.doubleData[pos26 + image.channels + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                image.doubleData[pos26 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);

                // pos27 is the last pass-2 position of the tile. Its row-wise estimate uses
                // channel 1 of the pixels left and right of it as reference.
                before = image.doubleData[pos27 - image.channels + 2];
                after = image.doubleData[pos27 + image.channels + 2];
                refBefore = image.doubleData[pos27 - image.channels + 1];
                refCenter = image.doubleData[pos27 + 1];
                refAfter = image.doubleData[pos27 + image.channels + 1];
                refSum = refBefore + refAfter + 0.00025;
                sum = before + after + 0.00025;
                estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                hi = before;
                lo = after;
                if (after > hi) {
                    hi = after;
                    lo = before;
                }
                range = hi - lo;
                value = 0.5 * (estBefore + estAfter);
                if (value > lo + 1.00 * range) {
                    value = lo + 1.00 * range;
                } else if (value < lo + 0.00 * range) {
                    value = lo + 0.00 * range;
                }
                // Unlike pass 3, pass 2 makes no gradient test, so each of its eight positions
                // always uses the same axis whatever the image content.
                image.doubleData[pos27 + 2] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
            }

            // Per-row cancellation poll for pass 2. Returning here leaves channel 2 updated only
            // for the tile rows processed so far, with pass 3 skipped entirely.
            if (isCancelled()) {
                return null;
            }
        }

        // pass 3: channel 1 from channel 0 along the direction with the smaller gradient,
        // averaging both directions when the gradients are equal
        for (int i = startRow; i < endRow; i += 6) {
            // Pass 3 starts only after pass 2 has covered the band. It reads only channels 0 and 1
            // and writes only channel 1, so it never uses any pass-2 result.
            idx = image.rowStride * i;
            for (int j = 6 * image.channels; j < image.rowStride - 6 * image.channels; j += 6 * image.channels) {
                center = j + idx;
                // Channel 1 is estimated at sixteen positions: pos1 to pos4, pos7 to pos14 and
                // pos17 to pos20. pos5, pos6, pos15 and pos16, written in pass 1, are not written
                // again.
                int pos21 = center + image.offset21;
                int pos22 = center + image.offset22;
                int pos23 = center + image.offset23;
                int pos24 = center + image.offset24;
                int pos25 = center + image.offset25;
                int pos26 = center + image.offset26;
                int pos27 = center + image.offset27;
                int pos28 = center + image.offset28;
                // The sixteen positions fall into four groups of four by the shape of their
                // neighbour pairs. In 8, 20, 18 and 10 the nearer neighbour is before the position
                // on both axes. In 12, 2, 4 and 14 it is after on the column. In 13, 3, 1 and 11
                // it is after on both axes. In 9, 19, 7 and 17 it is after on the row only. The
                // nearer neighbour is always one pixel away and the farther one two pixels away.
                int pos1 = center + image.offset1;
                int pos2 = center + image.offset2;
                int pos3 = center + image.offset3;
                int pos4 = center + image.offset4;
                int pos5 = center + image.offset5;
                int pos6 = center + image.offset6;
                int pos7 = center + image.offset7;
                int pos8 = center + image.offset8;
                int pos9 = center + image.offset9;
                int pos10 = center + image.offset10;
                int pos11 = center + image.offset11;
                int pos12 = center + image.offset12;
                int pos13 = center + image.offset13;
                int pos14 = center + image.offset14;
                int pos15 = center + image.offset15;
                int pos16 = center + image.offset16;
                int pos17 = center + image.offset17;
                int pos18 = center + image.offset18;
                int pos19 = center + image.offset19;
                int pos20 = center + image.offset20;

                // gradH adds the absolute first difference of channel 0 across the position (one
                // pixel left minus one pixel right) to the absolute second difference 2·C − (two
                // left) − (two right). Example: centre 0.5, left 0.4, right 0.6, two left 0.3, two
                // right 0.7 give gradH = 0.2 + |1.0 − 1.0| = 0.2.
                gradH = Math.abs(image.doubleData[pos8 - image.channels] - image.doubleData[pos8 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos8] - image.doubleData[pos8 - 2 * image.channels] - image.doubleData[pos8 + 2 * image.channels]);
                // gradV is the same measure along the column, using ±rowStride and ±2·rowStride. A
                // flat column of 0.5 values gives gradV = 0, so with the gradH above the column
                // branch is chosen. Each gradient reads five channel-0 samples centred on the
                // position.
                gradV = Math.abs(image.doubleData[pos8 - image.rowStride] - image.doubleData[pos8 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos8] - image.doubleData[pos8 - 2 * image.rowStride] - image.doubleData[pos8 + 2 * image.rowStride]);
                // gradH > gradV means channel 0 changes more along the row, so the estimate
                // interpolates down the column. The else-if takes the row in the opposite case.
                // Exact equality, including both being 0 in a flat area, falls through to the
                // third branch.
                if (gradH > gradV) {
                    // At pos8 the column pair is asymmetric: the pixel one row above and the pixel
                    // two rows below. The two one-sided estimates therefore come from different
                    // distances but still get equal weight in the mean.
                    before = image.doubleData[pos8 - image.rowStride + 1];
                    after = image.doubleData[pos8 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos8 - image.rowStride];
                    refCenter = image.doubleData[pos8];
                    refAfter = image.doubleData[pos8 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    // A directional branch stores one estimate, clamped to the span of the two
                    // channel-1 samples it used.
                    image.doubleData[pos8 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row-wise pair at pos8: one pixel left and two pixels right, with channel 0
                    // of the same two pixels as reference.
                    before = image.doubleData[pos8 - image.channels + 1];
                    after = image.doubleData[pos8 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos8 - image.channels];
                    refCenter = image.doubleData[pos8];
                    refAfter = image.doubleData[pos8 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos8 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    // Tie branch. It first computes the row-wise estimate with exactly the pair
                    // used by the branch above and clamps it to that pair's span.
                    before = image.doubleData[pos8 - image.channels + 1];
                    after = image.doubleData[pos8 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos8 - image.channels];
                    refCenter = image.doubleData[pos8];
                    refAfter = image.doubleData[pos8 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    // firstValue keeps the row-wise result, because the scratch variables are
                    // about to be reused for the column-wise estimate.
                    firstValue = value;
                    // The second estimate reuses the column pair of the gradH > gradV branch: one
                    // row above, two rows below.
                    before = image.doubleData[pos8 - image.rowStride + 1];
                    after = image.doubleData[pos8 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos8 - image.rowStride];
                    refCenter = image.doubleData[pos8];
                    refAfter = image.doubleData[pos8 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    // The stored value is the mean of the two clamped directional results, and
                    // clampToDouble is applied once, to that mean. Each result lies in its own
                    // neighbour span, so the mean lies between the smaller of the two lows and the
                    // larger of the two highs. Example: a row result of 0.30 and a column result
                    // of 0.40 store clampToDouble(0.35).
                    image.doubleData[pos8 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos20 has the same neighbour shape as pos8: one pixel before and two after, on
                // both axes.
                gradH = Math.abs(image.doubleData[pos20 - image.channels] - image.doubleData[pos20 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos20] - image.doubleData[pos20 - 2 * image.channels] - image.doubleData[pos20 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos20 - image.rowStride] - image.doubleData[pos20 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos20] - image.doubleData[pos20 - 2 * image.rowStride] - image.doubleData[pos20 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Example for this column branch: before 0.30, after 0.50, refBefore 0.40,
                    // refCenter 0.45, refAfter 0.55 give refSum 0.95025, sum 0.80025 and a ratio
                    // of about 0.842. estBefore ≈ 0.30 + 0.05 × 0.842 = 0.342 and estAfter ≈ 0.50
                    // − 0.10 × 0.842 = 0.416, so about 0.379 is stored, inside [0.30, 0.50].
                    before = image.doubleData[pos20 - image.rowStride + 1];
                    after = image.doubleData[pos20 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos20 - image.rowStride];
                    refCenter = image.doubleData[pos20];
                    refAfter = image.doubleData[pos20 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos20 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Example for this row branch, where the farther neighbour is the smaller one:
                    // before 0.6, after 0.2, refBefore 0.5, refCenter 0.3, refAfter 0.1 give a
                    // ratio of 0.80025 / 0.60025 ≈ 1.333. The estimates are ≈ 0.6 − 0.267 = 0.333
                    // and ≈ 0.2 + 0.267 = 0.467, whose mean 0.4 lies in [0.2, 0.6]; hi stays
                    // before because after is not larger.
                    before = image.doubleData[pos20 - image.channels + 1];
                    after = image.doubleData[pos20 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos20 - image.channels];
                    refCenter = image.doubleData[pos20];
                    refAfter = image.doubleData[pos20 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos20 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    // On a tie at pos20 the row estimate again uses one pixel left and two right,
                    // matching the else-if branch.
                    before = image.doubleData[pos20 - image.channels + 1];
                    after = image.doubleData[pos20 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos20 - image.channels];
                    refCenter = image.doubleData[pos20];
                    refAfter = image.doubleData[pos20 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos20 - image.rowStride + 1];
                    after = image.doubleData[pos20 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos20 - image.rowStride];
                    refCenter = image.doubleData[pos20];
                    refAfter = image.doubleData[pos20 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos20 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos18, same shape as pos8 and pos20. Whichever of the three branches runs,
                // exactly one store to pos18 + 1 happens, so every pass-3 position is written once
                // per tile.
                gradH = Math.abs(image.doubleData[pos18 - image.channels] - image.doubleData[pos18 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos18] - image.doubleData[pos18 - 2 * image.channels] - image.doubleData[pos18 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos18 - image.rowStride] - image.doubleData[pos18 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos18] - image.doubleData[pos18 - 2 * image.rowStride] - image.doubleData[pos18 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Column pair at pos18: one row above and two rows below. All the reads stay
                    // within two rows of the position, the same reach as the gradient test.
                    before = image.doubleData[pos18 - image.rowStride + 1];
                    after = image.doubleData[pos18 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos18 - image.rowStride];
                    refCenter = image.doubleData[pos18];
                    refAfter = image.doubleData[pos18 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos18 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Example where the lower bound applies: before 0.5, after 0.6, refBefore 0.2,
                    // refCenter 0.0, refAfter 0.2 give a ratio of 1.10025 / 0.40025 ≈ 2.749. The
                    // estimates are ≈ 0.5 − 0.550 = −0.050 and ≈ 0.6 − 0.550 = 0.050, with a mean
                    // near 0.0, which is raised to lo = 0.5.
                    before = image.doubleData[pos18 - image.channels + 1];
                    after = image.doubleData[pos18 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos18 - image.channels];
                    refCenter = image.doubleData[pos18];
                    refAfter = image.doubleData[pos18 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos18 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos18 - image.channels + 1];
                    after = image.doubleData[pos18 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos18 - image.channels];
                    refCenter = image.doubleData[pos18];
                    refAfter = image.doubleData[pos18 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos18 - image.rowStride + 1];
                    after = image.doubleData[pos18 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos18 - image.rowStride];
                    refCenter = image.doubleData[pos18];
                    refAfter = image.doubleData[pos18 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos18 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos10 is the last position whose nearer neighbour lies before it on both axes.
                gradH = Math.abs(image.doubleData[pos10 - image.channels] - image.doubleData[pos10 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos10] - image.doubleData[pos10 - 2 * image.channels] - image.doubleData[pos10 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos10 - image.rowStride] - image.doubleData[pos10 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos10] - image.doubleData[pos10 - 2 * image.rowStride] - image.doubleData[pos10 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos10 - image.rowStride + 1];
                    after = image.doubleData[pos10 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos10 - image.rowStride];
                    refCenter = image.doubleData[pos10];
                    refAfter = image.doubleData[pos10 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    // In a directional branch, an estimate taken along a line where channel 0 is
                    // flat (refBefore = refCenter = refAfter) is just the average of the two
                    // channel-1 neighbours, with no correction term.
                    image.doubleData[pos10 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos10 - image.channels + 1];
                    after = image.doubleData[pos10 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos10 - image.channels];
                    refCenter = image.doubleData[pos10];
                    refAfter = image.doubleData[pos10 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos10 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos10 - image.channels + 1];
                    after = image.doubleData[pos10 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos10 - image.channels];
                    refCenter = image.doubleData[pos10];
                    refAfter = image.doubleData[pos10 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos10 - image.rowStride + 1];
                    after = image.doubleData[pos10 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos10 - image.rowStride];
                    refCenter = image.doubleData[pos10];
                    refAfter = image.doubleData[pos10 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos10 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos12 starts the group whose column pair is flipped (two rows above, one row
                // below), while its row pair stays one pixel left and two right.
                gradH = Math.abs(image.doubleData[pos12 - image.channels] - image.doubleData[pos12 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos12] - image.doubleData[pos12 - 2 * image.channels] - image.doubleData[pos12 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos12 - image.rowStride] - image.doubleData[pos12 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos12] - image.doubleData[pos12 - 2 * image.rowStride] - image.doubleData[pos12 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Flipped column pair at pos12: the farther neighbour comes before, at
                    // −2·rowStride, and the nearer one after, at +rowStride.
                    before = image.doubleData[pos12 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos12 + image.rowStride + 1];
                    refBefore = image.doubleData[pos12 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos12];
                    refAfter = image.doubleData[pos12 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos12 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // The row-wise pair at pos12 is unchanged from the first group: one pixel
                    // left, two pixels right.
                    before = image.doubleData[pos12 - image.channels + 1];
                    after = image.doubleData[pos12 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos12 - image.channels];
                    refCenter = image.doubleData[pos12];
                    refAfter = image.doubleData[pos12 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos12 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos12 - image.channels + 1];
                    after = image.doubleData[pos12 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos12 - image.channels];
                    refCenter = image.doubleData[pos12];
                    refAfter = image.doubleData[pos12 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    // The second tie estimate at pos12 uses the same flipped column pair as its
                    // gradH > gradV branch, so a tie result is always the mean of the two
                    // directional branch results.
                    before = image.doubleData[pos12 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos12 + image.rowStride + 1];
                    refBefore = image.doubleData[pos12 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos12];
                    refAfter = image.doubleData[pos12 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos12 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos2, same shape as pos12. The gradient test itself is symmetric (±1 and ±2
                // pixels on each axis) even though the estimates use asymmetric pairs, so the
                // choice of branch does not depend on which side is nearer.
                gradH = Math.abs(image.doubleData[pos2 - image.channels] - image.doubleData[pos2 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos2] - image.doubleData[pos2 - 2 * image.channels] - image.doubleData[pos2 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos2 - image.rowStride] - image.doubleData[pos2 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos2] - image.doubleData[pos2 - 2 * image.rowStride] - image.doubleData[pos2 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Column pair at pos2: two rows above and one row below. Both elements of each
                    // pair, channel 1 and channel 0, come from the same pixel.
                    before = image.doubleData[pos2 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos2 + image.rowStride + 1];
                    refBefore = image.doubleData[pos2 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos2];
                    refAfter = image.doubleData[pos2 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos2 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row pair at pos2: one pixel left, two pixels right, as in the other
                    // positions of this group.
                    before = image.doubleData[pos2 - image.channels + 1];
                    after = image.doubleData[pos2 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos2 - image.channels];
                    refCenter = image.doubleData[pos2];
                    refAfter = image.doubleData[pos2 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos2 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos2 - image.channels + 1];
                    after = image.doubleData[pos2 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos2 - image.channels];
                    refCenter = image.doubleData[pos2];
                    refAfter = image.doubleData[pos2 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos2 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos2 + image.rowStride + 1];
                    refBefore = image.doubleData[pos2 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos2];
                    refAfter = image.doubleData[pos2 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos2 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos4, same shape as pos12. Channel 0 is never written by this worker, so the
                // gradients here are unaffected by any estimate stored earlier in this pass.
                gradH = Math.abs(image.doubleData[pos4 - image.channels] - image.doubleData[pos4 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos4] - image.doubleData[pos4 - 2 * image.channels] - image.doubleData[pos4 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos4 - image.rowStride] - image.doubleData[pos4 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos4] - image.doubleData[pos4 - 2 * image.rowStride] - image.doubleData[pos4 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos4 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos4 + image.rowStride + 1];
                    refBefore = image.doubleData[pos4 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos4];
                    refAfter = image.doubleData[pos4 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos4 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos4 - image.channels + 1];
                    after = image.doubleData[pos4 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos4 - image.channels];
                    refCenter = image.doubleData[pos4];
                    refAfter = image.doubleData[pos4 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos4 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos4 - image.channels + 1];
                    after = image.doubleData[pos4 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos4 - image.channels];
                    refCenter = image.doubleData[pos4];
                    refAfter = image.doubleData[pos4 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos4 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos4 + image.rowStride + 1];
                    refBefore = image.doubleData[pos4 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos4];
                    refAfter = image.doubleData[pos4 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos4 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos14 ends the group with a flipped column pair. Because stores are in place, an
                // estimate here reads updated channel-1 values if one of its neighbours is a
                // position already written in pass 1 or earlier in this pass.
                gradH = Math.abs(image.doubleData[pos14 - image.channels] - image.doubleData[pos14 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos14] - image.doubleData[pos14 - 2 * image.channels] - image.doubleData[pos14 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos14 - image.rowStride] - image.doubleData[pos14 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos14] - image.doubleData[pos14 - 2 * image.rowStride] - image.doubleData[pos14 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos14 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos14 + image.rowStride + 1];
                    refBefore = image.doubleData[pos14 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos14];
                    refAfter = image.doubleData[pos14 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos14 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos14 - image.channels + 1];
                    after = image.doubleData[pos14 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos14 - image.channels];
                    refCenter = image.doubleData[pos14];
                    refAfter = image.doubleData[pos14 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos14 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    // Tie example: in a flat channel-0 area both gradients are 0 and both
                    // correction terms vanish. If the row pair holds 0.2 and 0.4 and the column
                    // pair holds 0.5 and 0.5, the row result is 0.3, the column result 0.5, and
                    // clampToDouble(0.4) is stored.
                    before = image.doubleData[pos14 - image.channels + 1];
                    after = image.doubleData[pos14 + 2 * image.channels + 1];
                    refBefore = image.doubleData[pos14 - image.channels];
                    refCenter = image.doubleData[pos14];
                    refAfter = image.doubleData[pos14 + 2 * image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos14 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos14 + image.rowStride + 1];
                    refBefore = image.doubleData[pos14 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos14];
                    refAfter = image.doubleData[pos14 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos14 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos13 starts the group where both pairs are flipped: two rows above and one
                // below on the column, two pixels left and one right on the row.
                gradH = Math.abs(image.doubleData[pos13 - image.channels] - image.doubleData[pos13 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos13] - image.doubleData[pos13 - 2 * image.channels] - image.doubleData[pos13 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos13 - image.rowStride] - image.doubleData[pos13 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos13] - image.doubleData[pos13 - 2 * image.rowStride] - image.doubleData[pos13 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Column pair at pos13: the farther sample at −2·rowStride and the nearer one
                    // at +rowStride.
                    before = image.doubleData[pos13 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos13 + image.rowStride + 1];
                    refBefore = image.doubleData[pos13 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos13];
                    refAfter = image.doubleData[pos13 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos13 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row pair at pos13: two pixels left (−2·channels) and one pixel right
                    // (+channels).
                    before = image.doubleData[pos13 - 2 * image.channels + 1];
                    after = image.doubleData[pos13 + image.channels + 1];
                    refBefore = image.doubleData[pos13 - 2 * image.channels];
                    refCenter = image.doubleData[pos13];
                    refAfter = image.doubleData[pos13 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos13 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos13 - 2 * image.channels + 1];
                    after = image.doubleData[pos13 + image.channels + 1];
                    refBefore = image.doubleData[pos13 - 2 * image.channels];
                    refCenter = image.doubleData[pos13];
                    refAfter = image.doubleData[pos13 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos13 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos13 + image.rowStride + 1];
                    refBefore = image.doubleData[pos13 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos13];
                    refAfter = image.doubleData[pos13 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos13 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos3, both axes flipped as at pos13. The tie branch computes the row estimate
                // first and the column estimate second, and since both are weighted 0.5 the order
                // does not change the stored mean.
                gradH = Math.abs(image.doubleData[pos3 - image.channels] - image.doubleData[pos3 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos3] - image.doubleData[pos3 - 2 * image.channels] - image.doubleData[pos3 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos3 - image.rowStride] - image.doubleData[pos3 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos3] - image.doubleData[pos3 - 2 * image.rowStride] - image.doubleData[pos3 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos3 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos3 + image.rowStride + 1];
                    refBefore = image.doubleData[pos3 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos3];
                    refAfter = image.doubleData[pos3 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos3 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos3 - 2 * image.channels + 1];
                    after = image.doubleData[pos3 + image.channels + 1];
                    refBefore = image.doubleData[pos3 - 2 * image.channels];
                    refCenter = image.doubleData[pos3];
                    refAfter = image.doubleData[pos3 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos3 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos3 - 2 * image.channels + 1];
                    after = image.doubleData[pos3 + image.channels + 1];
                    refBefore = image.doubleData[pos3 - 2 * image.channels];
                    refCenter = image.doubleData[pos3];
                    refAfter = image.doubleData[pos3 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos3 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos3 + image.rowStride + 1];
                    refBefore = image.doubleData[pos3 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos3];
                    refAfter = image.doubleData[pos3 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos3 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos1, same shape as pos13. With gradH 0.1 and gradV 0.3, for example, the
                // else-if branch runs and only the row pair (two pixels left, one right) is used;
                // no column sample feeds the estimate.
                gradH = Math.abs(image.doubleData[pos1 - image.channels] - image.doubleData[pos1 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos1] - image.doubleData[pos1 - 2 * image.channels] - image.doubleData[pos1 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos1 - image.rowStride] - image.doubleData[pos1 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos1] - image.doubleData[pos1 - 2 * image.rowStride] - image.doubleData[pos1 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos1 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos1 + image.rowStride + 1];
                    refBefore = image.doubleData[pos1 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos1];
                    refAfter = image.doubleData[pos1 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos1 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row-wise estimate at pos1. As in every block, a difference in channel 0 that
                    // is the same for both neighbours shifts both one-sided estimates by opposite
                    // amounts only if the centre differs from them.
                    before = image.doubleData[pos1 - 2 * image.channels + 1];
                    after = image.doubleData[pos1 + image.channels + 1];
                    refBefore = image.doubleData[pos1 - 2 * image.channels];
                    refCenter = image.doubleData[pos1];
                    refAfter = image.doubleData[pos1 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos1 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos1 - 2 * image.channels + 1];
                    after = image.doubleData[pos1 + image.channels + 1];
                    refBefore = image.doubleData[pos1 - 2 * image.channels];
                    refCenter = image.doubleData[pos1];
                    refAfter = image.doubleData[pos1 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos1 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos1 + image.rowStride + 1];
                    refBefore = image.doubleData[pos1 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos1];
                    refAfter = image.doubleData[pos1 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos1 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos11 is the last position with both pairs flipped.
                gradH = Math.abs(image.doubleData[pos11 - image.channels] - image.doubleData[pos11 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos11] - image.doubleData[pos11 - 2 * image.channels] - image.doubleData[pos11 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos11 - image.rowStride] - image.doubleData[pos11 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos11] - image.doubleData[pos11 - 2 * image.rowStride] - image.doubleData[pos11 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Column pair at pos11: two rows above, one row below.
                    before = image.doubleData[pos11 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos11 + image.rowStride + 1];
                    refBefore = image.doubleData[pos11 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos11];
                    refAfter = image.doubleData[pos11 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos11 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos11 - 2 * image.channels + 1];
                    after = image.doubleData[pos11 + image.channels + 1];
                    refBefore = image.doubleData[pos11 - 2 * image.channels];
                    refCenter = image.doubleData[pos11];
                    refAfter = image.doubleData[pos11 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos11 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos11 - 2 * image.channels + 1];
                    after = image.doubleData[pos11 + image.channels + 1];
                    refBefore = image.doubleData[pos11 - 2 * image.channels];
                    refCenter = image.doubleData[pos11];
                    refAfter = image.doubleData[pos11 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos11 - 2 * image.rowStride + 1];
                    after = image.doubleData[pos11 + image.rowStride + 1];
                    refBefore = image.doubleData[pos11 - 2 * image.rowStride];
                    refCenter = image.doubleData[pos11];
                    refAfter = image.doubleData[pos11 + image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos11 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos9 starts the last group: its column pair is one row above and two below, as
                // for pos8, but its row pair is two pixels left and one right.
                gradH = Math.abs(image.doubleData[pos9 - image.channels] - image.doubleData[pos9 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos9] - image.doubleData[pos9 - 2 * image.channels] - image.doubleData[pos9 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos9 - image.rowStride] - image.doubleData[pos9 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos9] - image.doubleData[pos9 - 2 * image.rowStride] - image.doubleData[pos9 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    // Column pair at pos9: the nearer sample at −rowStride and the farther one at
                    // +2·rowStride.
                    before = image.doubleData[pos9 - image.rowStride + 1];
                    after = image.doubleData[pos9 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos9 - image.rowStride];
                    refCenter = image.doubleData[pos9];
                    refAfter = image.doubleData[pos9 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos9 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row pair at pos9: two pixels left and one pixel right.
                    before = image.doubleData[pos9 - 2 * image.channels + 1];
                    after = image.doubleData[pos9 + image.channels + 1];
                    refBefore = image.doubleData[pos9 - 2 * image.channels];
                    refCenter = image.doubleData[pos9];
                    refAfter = image.doubleData[pos9 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos9 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos9 - 2 * image.channels + 1];
                    after = image.doubleData[pos9 + image.channels + 1];
                    refBefore = image.doubleData[pos9 - 2 * image.channels];
                    refCenter = image.doubleData[pos9];
                    refAfter = image.doubleData[pos9 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    // The second tie estimate at pos9 uses the column pair of its gradH > gradV
                    // branch, one row above and two below.
                    before = image.doubleData[pos9 - image.rowStride + 1];
                    after = image.doubleData[pos9 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos9 - image.rowStride];
                    refCenter = image.doubleData[pos9];
                    refAfter = image.doubleData[pos9 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos9 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos19, same shape as pos9.
                gradH = Math.abs(image.doubleData[pos19 - image.channels] - image.doubleData[pos19 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos19] - image.doubleData[pos19 - 2 * image.channels] - image.doubleData[pos19 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos19 - image.rowStride] - image.doubleData[pos19 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos19] - image.doubleData[pos19 - 2 * image.rowStride] - image.doubleData[pos19 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos19 - image.rowStride + 1];
                    after = image.doubleData[pos19 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos19 - image.rowStride];
                    refCenter = image.doubleData[pos19];
                    refAfter = image.doubleData[pos19 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos19 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row pair at pos19: two pixels left and one pixel right, matching the tie
                    // branch's first estimate below.
                    before = image.doubleData[pos19 - 2 * image.channels + 1];
                    after = image.doubleData[pos19 + image.channels + 1];
                    refBefore = image.doubleData[pos19 - 2 * image.channels];
                    refCenter = image.doubleData[pos19];
                    refAfter = image.doubleData[pos19 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos19 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos19 - 2 * image.channels + 1];
                    after = image.doubleData[pos19 + image.channels + 1];
                    refBefore = image.doubleData[pos19 - 2 * image.channels];
                    refCenter = image.doubleData[pos19];
                    refAfter = image.doubleData[pos19 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos19 - image.rowStride + 1];
                    after = image.doubleData[pos19 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos19 - image.rowStride];
                    refCenter = image.doubleData[pos19];
                    refAfter = image.doubleData[pos19 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos19 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos7, same shape as pos9.
                gradH = Math.abs(image.doubleData[pos7 - image.channels] - image.doubleData[pos7 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos7] - image.doubleData[pos7 - 2 * image.channels] - image.doubleData[pos7 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos7 - image.rowStride] - image.doubleData[pos7 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos7] - image.doubleData[pos7 - 2 * image.rowStride] - image.doubleData[pos7 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos7 - image.rowStride + 1];
                    after = image.doubleData[pos7 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos7 - image.rowStride];
                    refCenter = image.doubleData[pos7];
                    refAfter = image.doubleData[pos7 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos7 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    // Row-wise estimate at pos7. The clamp uses only this pair's span, so a row
                    // estimate cannot be pulled out of it by the column samples.
                    before = image.doubleData[pos7 - 2 * image.channels + 1];
                    after = image.doubleData[pos7 + image.channels + 1];
                    refBefore = image.doubleData[pos7 - 2 * image.channels];
                    refCenter = image.doubleData[pos7];
                    refAfter = image.doubleData[pos7 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos7 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos7 - 2 * image.channels + 1];
                    after = image.doubleData[pos7 + image.channels + 1];
                    refBefore = image.doubleData[pos7 - 2 * image.channels];
                    refCenter = image.doubleData[pos7];
                    refAfter = image.doubleData[pos7 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos7 - image.rowStride + 1];
                    after = image.doubleData[pos7 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos7 - image.rowStride];
                    refCenter = image.doubleData[pos7];
                    refAfter = image.doubleData[pos7 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos7 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }

                // pos17 is the last pass-3 position of the tile.
                gradH = Math.abs(image.doubleData[pos17 - image.channels] - image.doubleData[pos17 + image.channels])
                        + Math.abs(2.00 * image.doubleData[pos17] - image.doubleData[pos17 - 2 * image.channels] - image.doubleData[pos17 + 2 * image.channels]);
                gradV = Math.abs(image.doubleData[pos17 - image.rowStride] - image.doubleData[pos17 + image.rowStride])
                        + Math.abs(2.00 * image.doubleData[pos17] - image.doubleData[pos17 - 2 * image.rowStride] - image.doubleData[pos17 + 2 * image.rowStride]);
                if (gradH > gradV) {
                    before = image.doubleData[pos17 - image.rowStride + 1];
                    after = image.doubleData[pos17 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos17 - image.rowStride];
                    refCenter = image.doubleData[pos17];
                    refAfter = image.doubleData[pos17 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos17 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else if (gradV > gradH) {
                    before = image.doubleData[pos17 - 2 * image.channels + 1];
                    after = image.doubleData[pos17 + image.channels + 1];
                    refBefore = image.doubleData[pos17 - 2 * image.channels];
                    refCenter = image.doubleData[pos17];
                    refAfter = image.doubleData[pos17 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    image.doubleData[pos17 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(value);
                } else {
                    before = image.doubleData[pos17 - 2 * image.channels + 1];
                    after = image.doubleData[pos17 + image.channels + 1];
                    refBefore = image.doubleData[pos17 - 2 * image.channels];
                    refCenter = image.doubleData[pos17];
                    refAfter = image.doubleData[pos17 + image.channels];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    firstValue = value;
                    before = image.doubleData[pos17 - image.rowStride + 1];
                    after = image.doubleData[pos17 + 2 * image.rowStride + 1];
                    refBefore = image.doubleData[pos17 - image.rowStride];
                    refCenter = image.doubleData[pos17];
                    refAfter = image.doubleData[pos17 + 2 * image.rowStride];
                    refSum = refBefore + refAfter + 0.00025;
                    sum = before + after + 0.00025;
                    estBefore = before + 1.00 * (refCenter - refBefore) / refSum * sum;
                    estAfter = after + 1.00 * (refCenter - refAfter) / refSum * sum;
                    hi = before;
                    lo = after;
                    if (after > hi) {
                        hi = after;
                        lo = before;
                    }
                    range = hi - lo;
                    value = 0.5 * (estBefore + estAfter);
                    if (value > lo + 1.00 * range) {
                        value = lo + 1.00 * range;
                    } else if (value < lo + 0.00 * range) {
                        value = lo + 0.00 * range;
                    }
                    // This store finishes pass 3 for the tile. The inner loop then moves six
                    // pixels to the right.
                    image.doubleData[pos17 + 1] = DemosaicAdaptiveXTransWorker.clampToDouble(0.5 * (firstValue + value));
                }
            }

            // Per-row cancellation poll for pass 3. Returning here leaves the tile rows below
            // without their pass-3 channel-1 values.
            if (isCancelled()) {
                return null;
            }
        }

        // Checked once more after all three loops. This also covers an empty band, where no
        // per-row check ever ran.
        if (isCancelled()) {
            return null;
        }

        // 100 tells progress listeners the band is complete. It is reached only when none of the
        // cancellation checks returned early.
        setProgress(100);

        // null is the only result. Success shows up as progress 100 and as done finding no
        // exception.
        return null;
    }

    /**
     * SwingWorker calls done on the event dispatch thread after doInBackground ends or the worker
     * is cancelled, so the error dialog is created on that thread.
     */
    @Override
    public void done() {
        // get returns at once here because the background work has already ended. It is called
        // only to surface a failure, and its null value is discarded. InterruptedException and
        // CancellationException are swallowed, so a cancelled worker shows nothing.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // ExecutionException wraps any exception thrown inside demosaic, such as a runtime
            // exception from an array access. It is passed to WorkerErrorDialog.showWorkerError
            // together with a fixed label string.
            WorkerErrorDialog.showWorkerError(e, new String("DoubleAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }
}
