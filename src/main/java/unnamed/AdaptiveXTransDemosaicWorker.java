/*
 * Fills in missing colour channels for one band of rows of an interleaved integer image held by a
 * shared DemosaicAdaptiveXTransWorker, and runs as a Swing background task. The constructor
 * narrows the requested rows so six rows stay clear at the top and bottom. doInBackground then
 * calls demosaic, which walks the band three times in blocks six rows high and six pixels wide:
 * first it estimates channel 1 at four block positions, then channel 2 at eight, then channel 1 at
 * sixteen more, choosing a direction per pixel from channel 0 gradients. Each estimate goes
 * straight back into the demosaicer's intData, so a later walk reads what an earlier one stored.
 * Cancellation is polled after every row of blocks, and done reports failures through
 * WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Both type arguments are Void, so the task yields no result and publishes no chunks. The only
 * feedback is the progress property and the changes made to the demosaicer's array. SwingWorker
 * tasks are designed to run once, so each band of rows needs its own instance, and the clamped row
 * range is fixed when the object is built.
 */
class AdaptiveXTransDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * These are the band's bounds in image rows. startRow is the first row at which a block
     * starts, and endRow is exclusive for block starts only: a block that begins just below endRow
     * still covers the five rows after it. Example: height 100 and a request of 0 to 100 give 6
     * and 94, so blocks start at rows 6, 12 and so on up to 90, and the last block covers rows 90
     * to 95.
     */
    private int startRow, endRow;

    /**
     * This is the shared state for the whole image. The worker reads height, rowStride, channels,
     * the offset fields and the intData samples from it, and writes its estimates into intData in
     * place. Any other worker built on the same demosaicer works on that same array.
     */
    final DemosaicAdaptiveXTransWorker demosaicer;

    /**
     * Accepts any requested range and adjusts it instead of rejecting it, so no argument makes
     * this constructor throw. With height 4000, a request of 0 to 4000 becomes 6 to 3994. The
     * demosaic loops then start blocks at rows 6, 12 and so on up to 3990, because 3996 is not
     * below 3994.
     */
    AdaptiveXTransDemosaicWorker(DemosaicAdaptiveXTransWorker aDemosaicer, int aStartRow,
      int aEndRow) {
        demosaicer=aDemosaicer;
        startRow=aStartRow;
        // The lower limit of six rows leaves room for stencils that read up to two rows above a
        // block position. Blocks are laid out from startRow in steps of six, so raising 0 to 6
        // keeps the same six-row phase. A request such as 3 would also become 6, and there the
        // phase changes by three rows.
        if (startRow<6) {
            startRow=6;
        }
        // height comes from the demosaicer, and endRow is lowered to height-6 only when the
        // request goes past it, so a smaller request is kept as given. If the result is at or
        // below startRow, none of the three walks runs and the task goes straight from progress 1
        // to 100.
        endRow=aEndRow;
        if (endRow>demosaicer.height-6) {
            endRow=demosaicer.height-6;
        }
    }

    /**
     * Runs on a SwingWorker worker thread after execute is called and only delegates, so its
     * result is always null. A runtime exception thrown inside demosaic, such as an index outside
     * intData, ends the task. done then sees it from get() wrapped in an ExecutionException.
     */
    @Override
    protected Void doInBackground() {
        return demosaic();
    }

    /**
     * Runs the three walks strictly one after another, and each walk covers every block row of the
     * band before the next begins. The order matters because the channel 2 walk uses channel 1 as
     * its guide, and the last walk runs only after both. It returns null both on completion and on
     * an early stop, so only isCancelled or the progress value tells the two apart.
     */
    protected Void demosaic() {

        // sample holds the intData index of the first int of the pixel being filled, read as
        // channel 0; sample+1 and sample+2 are its channel 1 and channel 2. offset holds the index
        // at which the current row starts.
        int sample, offset;

        // Returns before touching any data if cancel was requested before the worker thread
        // reached this point.
        if (isCancelled()) {
            return null;
        }

        // Marks the start of work. No other progress value is set until the final 100, so a task
        // cancelled part way stays at 1. SwingWorker rejects values outside 0 to 100 with an
        // IllegalArgumentException.
        setProgress(1);

        //interpolate channel 1 from channel 0 along one direction, clamped to the range of the neighbours
        for (int y=startRow; y<endRow; y+=6) {
            // Each row takes rowStride ints, so rowStride*y is where row y starts; for rowStride
            // 12000 and y 6 that index is 72000. The value is recomputed per row because y
            // advances six rows at a time.
            offset=demosaicer.rowStride*y;
            // x counts ints, not pixels, and advances by 6*channels, which is six whole pixels.
            // With three channels, blocks start at x 18, 36 and so on, and the condition keeps
            // every block start below rowStride-18. The first six pixels of a row and the last six
            // are therefore never block starts.
            for (int x=6*demosaicer.channels; x<demosaicer.rowStride-6*demosaicer.channels;
              x+=6*demosaicer.channels) {
                // i2 is the index of the block's first int. Each offsetN field of the demosaicer
                // is added to it to reach one fixed position inside the block, so a given offset
                // names the same position in every block of the band.
                int i2=x+offset;

                // First channel 1 estimate of the block. The guide pixels are the ones directly
                // above and below, one row away on each side, and channel 0 is read at this pixel
                // and at both guides.
                sample=i2+demosaicer.offset5;
                // Masking with 0xFFFFFFFFL widens the int to long as an unsigned 32-bit value, so
                // an int holding -1 reads as 4294967295. From here on the arithmetic is in double.
                double v1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                double v2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                // w1 and w2 are channel 0 at the upper and lower guides. Their differences from
                // p1, this pixel's channel 0, drive the correction that is added to the guides'
                // channel 1 values.
                double w1=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                double p1=demosaicer.intData[sample]&0xFFFFFFFFL;
                double w2=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                // alphaVal starts from the upper guide's channel 1 and adds the channel 0 step
                // from that guide to this pixel. The step is scaled by the ratio of the guides'
                // channel 1 sum to their channel 0 sum, with scaleFactor added to both sums.
                // Example: v1 100, v2 200, w1 120, w2 180, p1 150. Both sums are 300, so the ratio
                // is 1 whatever scaleFactor is, and alphaVal is 100 + 30 = 130.
                double alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                // betaVal is the same estimate anchored on the lower guide. With the example
                // numbers it is 200 + (150 - 180) = 170, and the mean of the two estimates is 150.
                double betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                               (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                // The smaller and larger of the two guides' channel 1 values set the range the
                // stored result may take.
                double maxVal=v1>v2?v1:v2;
                double minVal=v1<v2?v1:v2;
                // The factors 0.0 and 1.0 make the window exactly minVal to maxVal. Other factors
                // would narrow it: for instance, 0.25 and 0.75 on a range of 100 to 200 would give
                // 125 to 175.
                double minWeight=minVal+0.0*(maxVal-minVal);
                double maxWeight=minVal+1.0*(maxVal-minVal);
                // The mean of the two estimates is kept only if it falls between the guides. With
                // p1 raised to 400 in the example, alphaVal is 380, betaVal is 420, and their mean
                // of 400 is cut back to 200. A sharp channel 0 spike therefore cannot carry
                // channel 1 beyond the brighter guide.
                double val=0.5*(alphaVal+betaVal);
                // One chained test is enough because minWeight cannot exceed maxWeight. When both
                // guides hold the same channel 1 value, the window has zero width and that value
                // is what gets stored, whatever p1 is.
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // The demosaicer's clampToInt turns the double back into an int for storage. This
                // overwrites channel 1 of the pixel, and the later walks may read it as a guide
                // value.
                demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Second position of the first walk. The estimate is the same, but the guides are
                // the pixels immediately left and right, channels ints away, rather than above and
                // below.
                sample=i2+demosaicer.offset6;
                // sample-channels+1 is channel 1 of the left pixel and sample+channels+1 is
                // channel 1 of the right pixel; the matching channel 0 reads drop the +1.
                v1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                // w1 and w2 now hold channel 0 of the left and right pixels, so the correction
                // follows the row instead of the column.
                w1=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                // Left-anchored estimate. The scaling ratio compares the horizontal guides'
                // channel 1 sum with their channel 0 sum, so when the two sums are equal the raw
                // channel 0 step is added unscaled.
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                // Mean of the left- and right-anchored estimates; it is limited below to the
                // horizontal guides' channel 1 range.
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Stores channel 1 at the second position. The first two positions of this block
                // are done before the third is computed.
                demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Third position, again with horizontal guides one pixel to each side.
                sample=i2+demosaicer.offset15;
                v1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                // If this pixel's channel 0 equals the left guide's, the correction is zero and
                // alphaVal is simply the left guide's channel 1.
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Same kind of store as the earlier positions; only channel 1 of this pixel
                // changes.
                demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Fourth and last position of the first walk, with guides directly above and below
                // as for the first position. If w1 and w2 are both zero, the divisor reduces to
                // scaleFactor alone, and alphaVal becomes v1 plus p1 times
                // (v1+v2+scaleFactor)/scaleFactor before the window check.
                sample=i2+demosaicer.offset16;
                // sample-rowStride+1 and sample+rowStride+1 are channel 1 one row up and one row
                // down in the same column.
                v1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Completes the four channel 1 estimates for this block; the loop then moves six
                // pixels to the right.
                demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
            }
            // Cancellation is polled after each full row of blocks, so a cancel takes effect
            // within one block row. The band is then left partly updated: earlier block rows have
            // the new channel 1 values, later ones do not, and neither of the following walks
            // runs.
            if (isCancelled()) {
                return null;
            }
        }

        //interpolate channel 2 from channel 1 along one direction, clamped to the range of the neighbours
        for (int y=startRow; y<endRow; y+=6) {
            // The second walk restarts at startRow and lays out the same blocks, so the block grid
            // and the offsets line up exactly with the first walk.
            offset=demosaicer.rowStride*y;
            // The horizontal bounds are the same as in the first walk, so every block that
            // received channel 1 estimates is visited again.
            for (int x=6*demosaicer.channels; x<demosaicer.rowStride-6*demosaicer.channels;
              x+=6*demosaicer.channels) {
                // i2 is rebuilt from the same row start and column, so offsets from the demosaicer
                // reach the same positions as in the first walk.
                int i2=x+offset;

                // Channel 2 is estimated with channel 1 as the guide. The v values are channel 2
                // of the neighbours, the w values are their channel 1, and p1 is this pixel's
                // channel 1, read at sample+1 rather than sample. This position uses the pixels to
                // the left and right.
                sample=i2+demosaicer.offset23;
                // The +2 selects channel 2 of the left neighbour. Channel 0 is not read anywhere
                // in this walk.
                double v1=demosaicer.intData[sample-demosaicer.channels+2]&0xFFFFFFFFL;
                double v2=demosaicer.intData[sample+demosaicer.channels+2]&0xFFFFFFFFL;
                // w1 and w2 are the neighbours' channel 1, which takes the role channel 0 played
                // in the first walk.
                double w1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                // p1 is this pixel's own channel 1. The first walk may have written it, and it has
                // finished the whole band before this read, as the order in demosaic requires.
                double p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                double w2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                // The same guided formula, shifted up one channel. Example: the neighbours'
                // channel 2 is 50 and 70, their channel 1 is 40 and 80, and this pixel's channel 1
                // is 60. Both sums are 120, so alphaVal is 50 + 20 = 70, betaVal is 70 - 20 = 50,
                // and the mean of 60 lies inside 50 to 70.
                double alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                // Right-anchored counterpart of alphaVal, using the right neighbour's channel 2
                // and channel 1.
                double betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                               (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                // The window comes from the neighbours' channel 2 values, the quantity being
                // estimated, not from the channel 1 guides.
                double maxVal=v1>v2?v1:v2;
                double minVal=v1<v2?v1:v2;
                double minWeight=minVal+0.0*(maxVal-minVal);
                double maxWeight=minVal+1.0*(maxVal-minVal);
                // Unclamped mean of the left- and right-anchored estimates.
                double val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Stores channel 2 of this pixel; channels 0 and 1 here stay as they were.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Second position of this walk, again with left and right neighbours.
                sample=i2+demosaicer.offset22;
                // Channel 2 of the left neighbour; the matching channel 1 reads follow two lines
                // below.
                v1=demosaicer.intData[sample-demosaicer.channels+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.channels+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                // If this pixel's channel 1 equals the left neighbour's, alphaVal is just that
                // neighbour's channel 2.
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Channel 2 store for the second position.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Third position, and the first in this walk to use the pixels one row above and
                // one row below, rowStride ints away.
                sample=i2+demosaicer.offset25;
                // Channel 2 one row up; the lower neighbour's channel 2 is read on the next line.
                v1=demosaicer.intData[sample-demosaicer.rowStride+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.rowStride+2]&0xFFFFFFFFL;
                // Channel 1 of the upper neighbour serves as the guide that channel 0 served in
                // the first walk.
                w1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                // This pixel's channel 1 is read at sample+1 here just as at the horizontal
                // positions.
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                // Upper-anchored estimate. With neighbour channel 1 values 100 and 100 and this
                // pixel's channel 1 at 100, both corrections vanish and the result is the mean of
                // the two channel 2 values.
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                // If the two neighbours' channel 2 values are equal, the window collapses and this
                // mean is replaced by that shared value.
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Channel 2 store for the third position.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Fourth position, with vertical neighbours as for the third.
                sample=i2+demosaicer.offset28;
                v1=demosaicer.intData[sample-demosaicer.rowStride+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.rowStride+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                // Same upper-anchored estimate. A neighbour channel 1 sum much smaller than the
                // channel 2 sum enlarges the correction by that ratio.
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // The write goes straight into intData, so any later position in the block that
                // uses this pixel as a neighbour sees the new channel 2 value.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Fifth position, with vertical neighbours.
                sample=i2+demosaicer.offset21;
                v1=demosaicer.intData[sample-demosaicer.rowStride+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.rowStride+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Channel 2 store for the fifth position.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Sixth position, the last vertical one of this walk.
                sample=i2+demosaicer.offset24;
                v1=demosaicer.intData[sample-demosaicer.rowStride+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.rowStride+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Channel 2 store for the sixth position.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Seventh position, which returns to left and right neighbours.
                sample=i2+demosaicer.offset26;
                // Channel 2 one pixel to the left, channels ints before this pixel.
                v1=demosaicer.intData[sample-demosaicer.channels+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.channels+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Channel 2 store for the seventh position.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);

                // Eighth and final channel 2 position of the block, with left and right
                // neighbours.
                sample=i2+demosaicer.offset27;
                v1=demosaicer.intData[sample-demosaicer.channels+2]&0xFFFFFFFFL;
                v2=demosaicer.intData[sample+demosaicer.channels+2]&0xFFFFFFFFL;
                w1=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                p1=demosaicer.intData[sample+1]&0xFFFFFFFFL;
                w2=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                alphaVal=v1+(p1-w1)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                         (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                betaVal=v2+(p1-w2)/(w1+w2+DemosaicAdaptiveXTransWorker.scaleFactor)*
                        (v1+v2+DemosaicAdaptiveXTransWorker.scaleFactor);
                maxVal=v1>v2?v1:v2;
                minVal=v1<v2?v1:v2;
                minWeight=minVal+0.0*(maxVal-minVal);
                maxWeight=minVal+1.0*(maxVal-minVal);
                val=0.5*(alphaVal+betaVal);
                if (val>maxWeight) {
                    val=maxWeight;
                } else if (val<minWeight) {
                    val=minWeight;
                }
                // Completes channel 2 for the eight positions of this block.
                demosaicer.intData[sample+2]=DemosaicAdaptiveXTransWorker.clampToInt(val);
            }
            // Same per-row cancellation point as in the first walk. Stopping here leaves channel 1
            // complete for the band from the first walk, but channel 2 written only in the block
            // rows already visited.
            if (isCancelled()) {
                return null;
            }
        }

        //interpolate channel 1 from channel 0 along the direction with the smaller gradient,
        //averaging both directions when the gradients are equal
        for (int y=startRow; y<endRow; y+=6) {
            // The third walk restarts at startRow and fills channel 1 at sixteen more positions
            // per block. Unlike the first walk, it decides per pixel whether to use vertical
            // guides, horizontal guides or both.
            offset=demosaicer.rowStride*y;
            // Same block columns as the two earlier walks.
            for (int x=6*demosaicer.channels; x<demosaicer.rowStride-6*demosaicer.channels;
              x+=6*demosaicer.channels) {
                // Block base index, reused for all sixteen positions below.
                int i2=x+offset;

                // At this position the vertical stencil takes one row above and two rows below,
                // and the horizontal stencil takes one pixel left and two right. The same shapes
                // recur at three further positions of this walk.
                sample=i2+demosaicer.offset8;
                // Horizontal activity in channel 0 is the difference between the immediate left
                // and right pixels plus the second difference, 2 times this pixel minus the pixels
                // two away on each side. Example: 100, 110, 120, 130, 140 across the row give |110
                // - 130| + |240 - 100 - 140| = 20 + 0 = 20. The 2L keeps the doubling in long
                // arithmetic, so unsigned values near 4294967295 cannot overflow.
                double Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                                 Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical activity uses the same measure down the column. Example: 100, 150, 120,
                // 90, 140 from two rows up to two rows down give |150 - 90| + |240 - 100 - 140| =
                // 60. Against a horizontal measure of 20, the horizontal branch is taken.
                double Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                                 Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                                 (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // A larger horizontal change suggests an edge running up and down, so guides along
                // the column avoid mixing values from both sides of it. The comparisons are
                // strict, so equal measures, including both zero in a flat patch, fall through to
                // the averaging branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Despite the names, gfLeftLoopValue is channel 1 one row up and
                    // gfRightLoopValue is channel 1 two rows down. sA and sC are channel 0 at
                    // those rows, and sB is channel 0 at this pixel. The two guides carry equal
                    // weight even though their distances differ.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    // The lower guide sits two rows down, at 2*rowStride ints past this pixel.
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    // Same guided estimate as in the first walk, with sA, sB, sC in place of w1,
                    // p1, w2. Example: guides 100 and 140 with channel 0 values 110 and 130, and
                    // sB 120. Both sums are 240, so alphaVal is 100 + 10 = 110, betaVal is 140 -
                    // 10 = 130, and the mean of 120 lies inside 100 to 140.
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    // Lower-anchored estimate, built from the guide two rows down.
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    // The range comes from the two vertical guides only; horizontal neighbours
                    // play no part in this branch.
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    // Mean of the two anchored estimates, before it is pulled into the guides'
                    // range.
                    double val=0.5*(alphaVal+betaVal);
                    // Example of the lower bound: guides 200 and 220 with channel 0 values 210 and
                    // 210, and sB 100. The estimates are 90 and 110, so the mean of 100 is raised
                    // to 200.
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Stores the vertical estimate as channel 1 of this pixel.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Reached when the vertical measure is strictly larger. The guides come from
                    // the same row: one pixel left and two pixels right, channels and 2*channels
                    // ints away, the same one-and-two shape as the vertical stencil.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch: both directions are estimated, each is limited to the range of
                    // its own pair of guides, and the two results are averaged. This first half is
                    // the horizontal estimate, with the same left-one, right-two stencil as the
                    // horizontal branch.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    // HvalAlpha and HvalBeta are the left- and right-anchored estimates; their
                    // mean becomes Hval.
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    // Hval is clamped to the horizontal guides' range before being combined, so
                    // the final value lies between the lower of the two minima and the higher of
                    // the two maxima.
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // The same local variables are reused for the vertical guides, one row up and
                    // two rows down. maxVal, minVal and the weights are recomputed from them
                    // below, so none of the horizontal values carry over.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    // Vval is the vertical counterpart of Hval, clamped to the vertical guides'
                    // range.
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of the two clamped estimates. Example: horizontal guides 100
                    // and 140 give an Hval of 120. Vertical guides 160 and 200, with channel 0
                    // values 170 and 190 and sB 120, give a mean of 120 that is raised to 160. The
                    // stored value is 0.5 * (120 + 160) = 140.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Second gradient-driven position, with the same stencil shapes as the previous
                // one: one row above and two below vertically, one pixel left and two right
                // horizontally.
                sample=i2+demosaicer.offset20;
                // The measures are recomputed for this pixel from channel 0 alone. This worker
                // writes only channels 1 and 2, so estimates stored earlier in this block cannot
                // change the direction chosen here.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Example of a tie: a row of five 50s scores 0, and a column of 50, 60, 50, 60, 50
                // also scores |60 - 60| + |100 - 50 - 50| = 0, so this pixel would take the
                // averaging branch.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // A busier row selects the column guides.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up; its partner two rows down is read next.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice at this position.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides: one pixel left, and two right at 2*channels ints.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch at this position: horizontal half first, with the left-one,
                    // right-two stencil.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    // Left-anchored part of the horizontal half; the right-anchored part follows.
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    // Horizontal half of the tie, limited to its own guides' range.
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Vertical half of the tie, with guides one row up and two rows down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    // Upper-anchored vertical estimate inside the tie branch.
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    // Vertical half of the tie, limited to the vertical guides' range.
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the average of the two clamped directional estimates.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Third position with the one-above, two-below and one-left, two-right stencils.
                sample=i2+demosaicer.offset18;
                // Example: between left neighbour 100 and right neighbour 300, with outer pixels
                // 100 and 300 and this pixel 200, the measure is |100 - 300| + |400 - 100 - 300| =
                // 200.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // If the column is a flat 200 throughout, this measure is 0, so with the row
                // example above the vertical branch is chosen.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch, taken only when the row changes strictly more than the column.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides, one left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half, one pixel left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    // Horizontal half clamped before averaging.
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one row up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    // Vertical half clamped before averaging.
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // The average of both clamped halves is stored as channel 1.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Fourth and last position with the one-above, two-below vertical and one-left,
                // two-right horizontal stencils.
                sample=i2+demosaicer.offset10;
                // Both measures add a first difference across the pixel and a second difference
                // centred on it. A straight ramp therefore scores only its first difference: 100,
                // 110, 120, 130, 140 scores 20, not 40.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // The vertical measure reads the rows two above and two below this pixel, part of
                // what the six-row margin set in the constructor leaves room for.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Strict comparison: the vertical branch needs the horizontal measure to be
                // strictly larger.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides, one left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one row up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of the clamped halves for this position.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Start of the second stencil group. Vertically the guides are now two rows above
                // and one below, the reverse of the previous group, while horizontally they stay
                // one pixel left and two right.
                sample=i2+demosaicer.offset12;
                // The gradient measures stay symmetric, two pixels each side, even though the
                // guides are not.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Same symmetric vertical measure, rows two above to two below.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch, using the two-above, one-below guides.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // gfLeftLoopValue is channel 1 two rows up and gfRightLoopValue is channel 1
                    // one row down; sA and sC are channel 0 at those same rows.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    // Example: guides 80 two rows up and 120 one row down, with channel 0 values
                    // 90 and 110 and sB 100. Both sums are 200, so the upper-anchored estimate is
                    // 80 + 10 = 90, the lower one is 120 - 10 = 110, and the mean is 100.
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    // Lower-anchored estimate from the guide one row down.
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // The horizontal branch keeps the one-left, two-right guides of the first
                    // group.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half, one left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Vertical half of the tie, two rows up and one down, matching the vertical
                    // branch of this position.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of the clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Second position of the two-above, one-below group.
                sample=i2+demosaicer.offset2;
                // Math.abs is applied to long values, and the sum is then widened to double for
                // the comparison below.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // The vertical measure is built the same way from the column.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch when the row is busier.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides, one pixel left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two rows up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Third position of the two-above, one-below group.
                sample=i2+demosaicer.offset4;
                // A pixel at which both measures are zero takes the averaging branch, not either
                // single direction.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure over the same five-row span as elsewhere.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal branch, with guides one left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Last position with the two-above, one-below vertical stencil and the one-left,
                // two-right horizontal stencil.
                sample=i2+demosaicer.offset14;
                // Channel 0 only, two pixels each side, as for every position in this walk.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Symmetric vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides, one left and two right.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Third stencil group: the guides are two rows above and one below vertically, and
                // two pixels left and one right horizontally. Both stencils now reach farther on
                // the upper and left sides.
                sample=i2+demosaicer.offset13;
                // Horizontal measure, unchanged in form from the earlier groups.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure, unchanged in form.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch with the two-above, one-below guides.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides are now two pixels left, at 2*channels ints, and one pixel
                    // right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    // Example: a left guide of 300 two pixels away and a right guide of 100, with
                    // channel 0 values 250 and 150 and sB 150. Both sums are 400, so the
                    // left-anchored estimate is 300 - 100 = 200, the right one is 100 + 0 = 100,
                    // and the mean of 150 lies inside 100 to 300.
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch: the horizontal half uses the same left-two, right-one stencil as
                    // the horizontal branch.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two rows up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Second position of the left-two, right-one group.
                sample=i2+demosaicer.offset3;
                // Horizontal measure for this pixel.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure for this pixel.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half, two left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Third position of the left-two, right-one group.
                sample=i2+demosaicer.offset1;
                // Horizontal measure, two pixels each side.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure, two rows each side.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Fourth and last position of the left-two, right-one group.
                sample=i2+demosaicer.offset11;
                // Horizontal measure.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide two rows up, lower guide one row down.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, two up and one down.
                    gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Last stencil group: the vertical guides are one row up and two down, as in the
                // first group, and the horizontal guides are two pixels left and one right, as in
                // the third.
                sample=i2+demosaicer.offset9;
                // Horizontal measure.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    // If sB sits halfway between sA and sC and the guides' sums match, the two
                    // anchored estimates land the same distance from their guides and the mean is
                    // the guides' midpoint.
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half, two left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one row up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Second position of the last group.
                sample=i2+demosaicer.offset19;
                // Horizontal measure.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Third position of the last group.
                sample=i2+demosaicer.offset7;
                // Horizontal measure.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Stores the mean of both clamped halves.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }

                // Sixteenth and final position of the walk, with the one-above, two-below vertical
                // stencil and the two-left, one-right horizontal stencil.
                sample=i2+demosaicer.offset17;
                // Horizontal measure.
                Hgradient=Math.abs((demosaicer.intData[sample-demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.channels]&0xFFFFFFFFL));
                // Vertical measure.
                Vgradient=Math.abs((demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+demosaicer.rowStride]&0xFFFFFFFFL))+
                          Math.abs(2L*(demosaicer.intData[sample]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample-2*demosaicer.rowStride]&0xFFFFFFFFL)-
                          (demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL));
                // Vertical branch.
                if (Hgradient>Vgradient) { //vertical direction preferred
                    // Upper guide one row up, lower guide two rows down.
                    double gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the vertical choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else if (Vgradient>Hgradient) { //horizontal direction preferred
                    // Horizontal guides two pixels left and one right.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double alphaVal=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double betaVal=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                   (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double val=0.5*(alphaVal+betaVal);
                    if (val>maxWeight) {
                        val=maxWeight;
                    } else if (val<minWeight) {
                        val=minWeight;
                    }
                    // Channel 1 store for the horizontal choice.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(val);
                } else { //average of both directions
                    // Tie branch, horizontal half.
                    double gfLeftLoopValue=demosaicer.intData[sample-2*demosaicer.channels+1]&0xFFFFFFFFL;
                    double gfRightLoopValue=demosaicer.intData[sample+demosaicer.channels+1]&0xFFFFFFFFL;
                    double sA=demosaicer.intData[sample-2*demosaicer.channels]&0xFFFFFFFFL;
                    double sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    double sC=demosaicer.intData[sample+demosaicer.channels]&0xFFFFFFFFL;
                    double HvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double HvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    double minWeight=minVal+0.0*(maxVal-minVal);
                    double maxWeight=minVal+1.0*(maxVal-minVal);
                    double Hval=0.5*(HvalAlpha+HvalBeta);
                    if (Hval>maxWeight) {
                        Hval=maxWeight;
                    } else if (Hval<minWeight) {
                        Hval=minWeight;
                    }
                    // Tie branch, vertical half, one up and two down.
                    gfLeftLoopValue=demosaicer.intData[sample-demosaicer.rowStride+1]&0xFFFFFFFFL;
                    gfRightLoopValue=demosaicer.intData[sample+2*demosaicer.rowStride+1]&0xFFFFFFFFL;
                    sA=demosaicer.intData[sample-demosaicer.rowStride]&0xFFFFFFFFL;
                    sB=demosaicer.intData[sample]&0xFFFFFFFFL;
                    sC=demosaicer.intData[sample+2*demosaicer.rowStride]&0xFFFFFFFFL;
                    double VvalAlpha=gfLeftLoopValue+(sB-sA)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                     (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    double VvalBeta=gfRightLoopValue+(sB-sC)/(sA+sC+DemosaicAdaptiveXTransWorker.scaleFactor)*
                                    (gfLeftLoopValue+gfRightLoopValue+DemosaicAdaptiveXTransWorker.scaleFactor);
                    maxVal=gfLeftLoopValue>gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minVal=gfLeftLoopValue<gfRightLoopValue?gfLeftLoopValue:gfRightLoopValue;
                    minWeight=minVal+0.0*(maxVal-minVal);
                    maxWeight=minVal+1.0*(maxVal-minVal);
                    double Vval=0.5*(VvalAlpha+VvalBeta);
                    if (Vval>maxWeight) {
                        Vval=maxWeight;
                    } else if (Vval<minWeight) {
                        Vval=minWeight;
                    }
                    // Last store of the block; the loop then moves six pixels to the right.
                    demosaicer.intData[sample+1]=DemosaicAdaptiveXTransWorker.clampToInt(0.5*(Hval+Vval));
                }
            }
            // Final per-row cancellation point. Stopping here leaves the first two walks complete
            // for the band, and this walk's channel 1 values only in the block rows already
            // visited.
            if (isCancelled()) {
                return null;
            }
        }

        // Catches a cancel that arrives after the last per-row check, so a cancelled task does not
        // report 100.
        if (isCancelled()) {
            return null;
        }

        // Reports completion; the only other progress value ever set is the 1 at the start.
        setProgress(100);
        // null is the only value the Void result type allows.
        return null;
    }

    /**
     * SwingWorker invokes this on the event dispatch thread after the background work ends,
     * whether it ended normally, by exception or by cancellation.
     */
    @Override
    public void done() {
        // get() does not wait here because the task has already finished. It returns null on
        // success, throws an ExecutionException carrying whatever demosaic threw, or throws a
        // CancellationException if the task was cancelled.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Only a failure inside the background work reaches the error dialog helper, which
            // receives the ExecutionException and a label string. Interruption and cancellation
            // are dropped without any message, and intData keeps whatever the walks had written so
            // far.
            WorkerErrorDialog.showWorkerError(e, new String("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }
}
