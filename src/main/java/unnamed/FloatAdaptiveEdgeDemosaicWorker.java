/*
 * Fills in the missing colour samples for one band of rows of an interleaved float image held by
 * AdaptiveEdgeDemosaic, on a Swing background thread. The constructor trims the requested rows so
 * that reads two rows or two pixels away stay inside the image. doInBackground runs demosaic, and
 * done reports any failure. demosaic overwrites image.floatData in place in two passes over 2x2
 * cells. The first pass estimates the element at pixel0 + 1 and pixel3 - 1 with a filter that
 * follows the weaker gradient. The second pass fills the remaining elements from neighbours,
 * corrected by a reference value, so it must run after the first has finished.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so get() yields an Object; the result is always null and the
 * real output is what gets written into image.floatData.
 */
class FloatAdaptiveEdgeDemosaicWorker extends SwingWorker
{
    /**
     * Pixel-row bounds of the band, with endRow exclusive; after the constructor startRow is at
     * least 2 and endRow at most height - 2.
     */
    private int startRow, endRow;
    /**
     * Image whose floatData is read and overwritten in place; height, rowStride, pixelStride and
     * the four cell offsets are all taken from it.
     */
    final AdaptiveEdgeDemosaic image;
    
    FloatAdaptiveEdgeDemosaicWorker(AdaptiveEdgeDemosaic inImage, int inStartRow, int inEndRow)
    {
        super();
        image = inImage;
        startRow = inStartRow;
        // Reads reach two rows up, so rows 0 and 1 are never centre rows; a requested band 0..64
        // becomes 2..64.
        if (startRow < 2) {startRow = 2;}
        endRow = inEndRow;
        // Two rows are likewise kept free at the bottom; with height 480 a requested endRow of 480
        // becomes 478. If the trimmed start is not below the end, both passes write nothing in the
        // band.
        if (endRow > image.height - 2) {endRow = image.height - 2;}
    }

    /**
     * Returns null on every path; a cancel stops at the next cell-row boundary and leaves the rows
     * already written as they are.
     */
    protected Void demosaic()
    {
        if (isCancelled()) return(null);
        // Progress is reported only as 1 here and 100 at the end, so listeners see the start and
        // the finish, and a cancelled run never reports 100.
        setProgress(1);
        
        int centerRow, centerCol;
        int pixel0, pixel1, pixel2, pixel3;
        double horizontalGradient, verticalGradient;
        // The first pass also covers the cell row on each side of the band, so that the second
        // pass reads only greens this worker has written.
        for (centerRow = Math.max(2, startRow - 2); centerRow < Math.min(image.height - 2, endRow + 2); centerRow += 2)
        {
            // rowStride counts array elements per image row, so this is the index of the row's
            // first element; rows step by 2 because each iteration handles one 2x2 cell.
            int centerRowStartIndex = centerRow * image.rowStride;
            // centerCol is an element offset, not a pixel count; it starts two pixels in and stops
            // two pixels before the row end so the ±2 * pixelStride reads stay in the row. With
            // pixelStride 3 and rowStride 30 it takes 6, 12 and 18.
            for (centerCol = 2 * image.pixelStride; centerCol < image.rowStride - 2 * image.pixelStride; centerCol += 2 * image.pixelStride)
            {
                int centerStartIndex = centerRowStartIndex + centerCol;
                // This pass reads the sample at pixel0 and pixel3 and writes the element beside
                // each one: after pixel0 and before pixel3.
                pixel0 = centerStartIndex + image.offset0;
                pixel1 = centerStartIndex + image.offset1;
                pixel2 = centerStartIndex + image.offset2;
                pixel3 = centerStartIndex + image.offset3;

                // green0 at pixel0
                // horiz & vert
                horizontalGradient = Math.abs(image.floatData[pixel0 - image.pixelStride + 1] - 
                            image.floatData[pixel0 + image.pixelStride + 1]) +
                        Math.abs(2.0f * image.floatData[pixel0] -
                            image.floatData[pixel0 - 2 * image.pixelStride] -
                            image.floatData[pixel0 + 2 * image.pixelStride]);
                // Each gradient is the difference between the two adjacent values of the estimated
                // element plus the second difference of the site's own value at distance two.
                // Adjacent values 0.4 and 0.6 with own values 0.3, 0.5, 0.5 (far, centre, far)
                // give |0.4 - 0.6| + |1.0 - 0.3 - 0.5| = 0.4.
                verticalGradient = Math.abs(image.floatData[pixel0 - image.rowStride + 1] -
                            image.floatData[pixel0 + image.rowStride + 1]) +
                        Math.abs(2.0f * image.floatData[pixel0] -
                            image.floatData[pixel0 - 2 * image.rowStride] -
                            image.floatData[pixel0 + 2 * image.rowStride]);

                // The smaller gradient picks the direction, so the filter runs along an edge
                // rather than across it; exact ties, including flat areas where both are zero,
                // fall to the last branch.
                if (horizontalGradient > verticalGradient) // horizontal gradient larger, filter vertically
                {
                    // The weights -0.25, 0.5, 0.5, 0.5, -0.25 sum to 1, so a flat area keeps its
                    // level: all inputs 0.4 give 0.4. This is the mean of the two adjacent values
                    // plus a quarter of the own value's second difference along the column.
                    image.floatData[pixel0 + 1] = AdaptiveEdgeDemosaic.clampToFloat(-0.25 * image.floatData[pixel0 - 2 * image.rowStride] +
                            0.5 * image.floatData[pixel0 - image.rowStride + 1] +
                            0.5 * image.floatData[pixel0] +
                            0.5 * image.floatData[pixel0 + image.rowStride + 1] -
                            0.25 * image.floatData[pixel0 + 2 * image.rowStride], 1.0);
                }
                else if (verticalGradient > horizontalGradient) // vertical gradient larger, filter horizontally
                {
                    // Same weights taken along the row instead of the column.
                    image.floatData[pixel0 + 1] = AdaptiveEdgeDemosaic.clampToFloat(-0.25 * image.floatData[pixel0 - 2 * image.pixelStride] +
                            0.5 * image.floatData[pixel0 - image.pixelStride + 1] +
                            0.5 * image.floatData[pixel0] +
                            0.5 * image.floatData[pixel0 + image.pixelStride + 1] -
                            0.25 * image.floatData[pixel0 + 2 * image.pixelStride], 1.0);
                }
                else  // no dominant direction, use both
                {
                    // Weights 0.5 + 4 * 0.25 - 4 * 0.125 = 1: the mean of the four adjacent values
                    // plus one eighth of the sum of the row and column second differences.
                    image.floatData[pixel0 + 1] = AdaptiveEdgeDemosaic.clampToFloat(0.5 * image.floatData[pixel0] +
                            0.25 * (image.floatData[pixel0 - image.rowStride + 1] +
                                image.floatData[pixel0 + image.rowStride + 1] +
                                image.floatData[pixel0 - image.pixelStride + 1] +
                                image.floatData[pixel0 + image.pixelStride + 1]) -
                            0.125 * (image.floatData[pixel0 - 2 * image.rowStride] +
                                image.floatData[pixel0 + 2 * image.rowStride] +
                                image.floatData[pixel0 - 2 * image.pixelStride] +
                                image.floatData[pixel0 + 2 * image.pixelStride]), 1.0);
                }


                // green1 at pixel3, same as pixel0
                // horiz & vert
                horizontalGradient = Math.abs(image.floatData[pixel3 - image.pixelStride - 1] -
                            image.floatData[pixel3 + image.pixelStride - 1]) +
                        Math.abs(2.0f * image.floatData[pixel3] -
                            image.floatData[pixel3 - 2 * image.pixelStride] -
                            image.floatData[pixel3 + 2 * image.pixelStride]);
                // Mirror of the pixel0 case: the estimated element lies one before pixel3, so
                // adjacent reads use -1 where pixel0 used +1.
                verticalGradient = Math.abs(image.floatData[pixel3 - image.rowStride - 1] -
                            image.floatData[pixel3 + image.rowStride - 1]) +
                        Math.abs(2.0f * image.floatData[pixel3] -
                            image.floatData[pixel3 - 2 * image.rowStride] -
                            image.floatData[pixel3 + 2 * image.rowStride]);

                if (horizontalGradient > verticalGradient)// horizontal gradient larger, filter vertically
                {
                    image.floatData[pixel3 - 1] = AdaptiveEdgeDemosaic.clampToFloat(-0.25 * image.floatData[pixel3 - 2 * image.rowStride] +
                            0.5 * image.floatData[pixel3 - image.rowStride - 1] +
                            0.5 * image.floatData[pixel3] +
                            0.5 * image.floatData[pixel3 + image.rowStride - 1] -
                            0.25 * image.floatData[pixel3 + 2 * image.rowStride], 1.0);
                }
                else if (verticalGradient > horizontalGradient)// vertical gradient larger, filter horizontally
                {
                    image.floatData[pixel3 - 1] = AdaptiveEdgeDemosaic.clampToFloat(-0.25 * image.floatData[pixel3 - 2 * image.pixelStride] +
                            0.5 * image.floatData[pixel3 - image.pixelStride - 1] +
                            0.5 * image.floatData[pixel3] +
                            0.5 * image.floatData[pixel3 + image.pixelStride - 1] -
                            0.25 * image.floatData[pixel3 + 2 * image.pixelStride], 1.0);
                }
                else  // no dominant direction, use both
                {

                    image.floatData[pixel3 - 1] = AdaptiveEdgeDemosaic.clampToFloat(0.5 * image.floatData[pixel3] +
                            0.25 * (image.floatData[pixel3 - image.rowStride - 1] +
                                image.floatData[pixel3 + image.rowStride - 1] +
                                image.floatData[pixel3 - image.pixelStride - 1] +
                                image.floatData[pixel3 + image.pixelStride - 1]) -
                            0.125 * (image.floatData[pixel3 - 2 * image.rowStride] +
                                image.floatData[pixel3 + 2 * image.rowStride] +
                                image.floatData[pixel3 - 2 * image.pixelStride] +
                                image.floatData[pixel3 + 2 * image.pixelStride]), 1.0);
                }
            }

            // Cancellation is checked once per cell row; returning here leaves the band partly
            // filled and skips the second pass entirely.
            if (isCancelled()) return (null);
        }


        // Each estimate: two neighbour values corrected by the reference channel's
        // differences, averaged and clamped to the range of the two neighbours.
        double neighborA, neighborB, refA, refCenter, refB, refSum, neighborSum,
                 estimateA, estimateB, high, low, range, interpolated, firstDiagonal,
                 alpha, beta;

        // alpha and beta set the lower and upper clamp of each estimate as fractions of its
        // neighbours' range, and beta also scales the reference correction; with 0 and 1 the full
        // correction is applied and the result stays between the two neighbour values.
        alpha = 0.0;
        beta = 1.0;
        
        // Only cells whose rows run from startRow up to endRow are written here, but the diagonal
        // cases read first-pass values from the cell rows just above and below.
        for (centerRow = startRow; centerRow < endRow; centerRow += 2)
        {
            int centerRowStartIndex = centerRow * image.rowStride;
            for (centerCol = 2 * image.pixelStride; centerCol < image.rowStride - 2 * image.pixelStride; centerCol += 2 * image.pixelStride)
            {
                int centerStartIndex = centerRowStartIndex + centerCol;
                pixel0 = centerStartIndex + image.offset0;
                pixel1 = centerStartIndex + image.offset1;
                pixel2 = centerStartIndex + image.offset2;
                pixel3 = centerStartIndex + image.offset3;

                // pixel1 - 1 from horizontal neighbours
                neighborA = image.floatData[pixel1 - image.pixelStride - 1];
                neighborB = image.floatData[pixel1 + image.pixelStride - 1];
                refA = image.floatData[pixel1 - image.pixelStride];
                refCenter = image.floatData[pixel1];
                refB = image.floatData[pixel1 + image.pixelStride];
                // The 0.00025 added to each sum keeps the division finite: references that are
                // both zero give refSum 0.00025 instead of 0.
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                // Each neighbour is shifted by the reference difference between the centre and
                // that neighbour's side, rescaled from the reference level to the neighbour level
                // by neighborSum / refSum. Neighbours 0.2 and 0.4 with references 0.3, 0.5, 0.5
                // give estimates of about 0.350 and 0.400, so interpolated is about 0.375.
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                // high and low become the larger and smaller neighbour; equal neighbours give a
                // range of 0.
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                // With alpha 0 and beta 1 this clamps to [low, high]; if both neighbours are 0.3
                // the result is 0.3 whatever the reference differences are.
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                // Stored one element before pixel1, the same element index the horizontal
                // neighbours were read from.
                image.floatData[pixel1 - 1] = AdaptiveEdgeDemosaic.clampToFloat(interpolated, 1.0);


                // pixel2 - 1 from vertical neighbours
                neighborA = image.floatData[pixel2 - image.rowStride - 1];
                // Same estimate taken along the column: neighbours and references come from one
                // row above and one row below pixel2.
                neighborB = image.floatData[pixel2 + image.rowStride - 1];
                refA = image.floatData[pixel2 - image.rowStride];
                refCenter = image.floatData[pixel2];
                refB = image.floatData[pixel2 + image.rowStride];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                image.floatData[pixel2 - 1] = AdaptiveEdgeDemosaic.clampToFloat(interpolated, 1.0);


                // pixel3 - 2 from both diagonals
                neighborA = image.floatData[pixel3 - image.pixelStride - image.rowStride - 2];
                neighborB = image.floatData[pixel3 + image.pixelStride + image.rowStride - 2];
                refA = image.floatData[pixel3 - image.pixelStride - image.rowStride - 1];
                // The reference here is the value at pixel3 - 1 written in the first pass. The
                // neighbours are the up-left and down-right pixels, and their result is clamped to
                // that pair's own range.
                refCenter = image.floatData[pixel3 - 1];
                refB = image.floatData[pixel3 + image.pixelStride + image.rowStride - 1];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                // This first diagonal's result is kept aside while the same variables are reused
                // for the other diagonal.
                firstDiagonal = 0.5 * (estimateA + estimateB);
                if (firstDiagonal > low + beta * range) {
                    firstDiagonal = low + beta * range;
                } else if (firstDiagonal < low + alpha * range) {
                    firstDiagonal = low + alpha * range;
                }

                // Other diagonal: the down-left and up-right pixels, with the same centre
                // reference.
                neighborA = image.floatData[pixel3 - image.pixelStride + image.rowStride - 2];
                neighborB = image.floatData[pixel3 + image.pixelStride - image.rowStride - 2];
                refA = image.floatData[pixel3 - image.pixelStride + image.rowStride - 1];
                refCenter = image.floatData[pixel3 - 1];
                refB = image.floatData[pixel3 + image.pixelStride - image.rowStride - 1];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                // The two diagonal results are averaged without a further range clamp; results of
                // 0.30 and 0.50 store 0.40.
                image.floatData[pixel3 - 2] = AdaptiveEdgeDemosaic.clampToFloat(0.5 * (firstDiagonal + interpolated), 1.0);


                // pixel2 + 1 from horizontal neighbours
                neighborA = image.floatData[pixel2 - image.pixelStride + 1];
                // Horizontal estimate for the element after pixel2, with pixel2's own value and
                // its row neighbours as reference.
                neighborB = image.floatData[pixel2 + image.pixelStride + 1];
                refA = image.floatData[pixel2 - image.pixelStride];
                refCenter = image.floatData[pixel2];
                refB = image.floatData[pixel2 + image.pixelStride];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                image.floatData[pixel2 + 1] = AdaptiveEdgeDemosaic.clampToFloat(interpolated, 1.0);


                // pixel1 + 1 from vertical neighbours
                neighborA = image.floatData[pixel1 - image.rowStride + 1];
                // Vertical estimate for the element after pixel1, with references one row above
                // and below pixel1.
                neighborB = image.floatData[pixel1 + image.rowStride + 1];
                refA = image.floatData[pixel1 - image.rowStride];
                refCenter = image.floatData[pixel1];
                refB = image.floatData[pixel1 + image.rowStride];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                image.floatData[pixel1 + 1] = AdaptiveEdgeDemosaic.clampToFloat(interpolated, 1.0);


                // pixel0 + 2 from both diagonals
                neighborA = image.floatData[pixel0 - image.pixelStride - image.rowStride + 2];
                neighborB = image.floatData[pixel0 + image.pixelStride + image.rowStride + 2];
                refA = image.floatData[pixel0 - image.pixelStride - image.rowStride + 1];
                // Mirror of the pixel3 diagonal case: the reference is the first-pass value at
                // pixel0 + 1, and the averaged result goes to pixel0 + 2.
                refCenter = image.floatData[pixel0 + 1];
                refB = image.floatData[pixel0 + image.pixelStride + image.rowStride + 1];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                firstDiagonal = 0.5 * (estimateA + estimateB);
                if (firstDiagonal > low + beta * range) {
                    firstDiagonal = low + beta * range;
                } else if (firstDiagonal < low + alpha * range) {
                    firstDiagonal = low + alpha * range;
                }

                neighborA = image.floatData[pixel0 - image.pixelStride + image.rowStride + 2];
                neighborB = image.floatData[pixel0 + image.pixelStride - image.rowStride + 2];
                refA = image.floatData[pixel0 - image.pixelStride + image.rowStride + 1];
                refCenter = image.floatData[pixel0 + 1];
                refB = image.floatData[pixel0 + image.pixelStride - image.rowStride + 1];
                refSum = refA + refB + 0.00025;
                neighborSum = neighborA + neighborB + 0.00025;
                estimateA = neighborA + beta * (refCenter - refA) / refSum * neighborSum;
                estimateB = neighborB + beta * (refCenter - refB) / refSum * neighborSum;
                high = neighborA;
                low = neighborB;
                if (neighborB > high) {high = neighborB; low = neighborA;}
                range = high - low;
                interpolated = 0.5 * (estimateA + estimateB);
                if (interpolated > low + beta * range) {
                    interpolated = low + beta * range;
                } else if (interpolated < low + alpha * range) {
                    interpolated = low + alpha * range;
                }
                image.floatData[pixel0 + 2] = AdaptiveEdgeDemosaic.clampToFloat(0.5 * (firstDiagonal + interpolated), 1.0);
            }

            // Same per-row cancellation check as the first pass; the rows already finished keep
            // their values.
            if (isCancelled()) return (null);
        }

        // A cancel that arrives after the last row still skips the final progress report.
        if (isCancelled()) return (null);
        setProgress(100);
        return(null);
    }

    @Override
    public void done()
    {
        // done runs on the Swing event thread after the background work ends; get() rethrows any
        // exception thrown inside demosaic, wrapped in an ExecutionException.
        try 
        {            
            get();
        } 
        catch (InterruptedException e) 
        {
        } 
        catch (ExecutionException e) 
        {
            // Only failures raised while demosaicing reach the user through this dialog;
            // interruption and cancellation are caught and passed over silently.
            WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveEdgeDemosaicWorker"));            
        } 
        catch (CancellationException e) 
        {            
        }
    }

    @Override
    protected Object doInBackground()
    {
        // Runs off the event thread; the null returned by demosaic becomes the worker's result.
        return(demosaic());
    }
}
