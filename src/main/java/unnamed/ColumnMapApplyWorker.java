/*
 * Rewrites flagged pixels of one greyscale frame, one band of rows at a time, on a SwingWorker
 * background thread. It handles each pixel in columns 2 to width-3 whose samplesBuffer entry is 0
 * or 255. For each one it finds the nearest pixel flagged 127 in each of the four directions
 * inside a kernelSize window and takes their kernel-weighted mean. A gain and a dampening value
 * from a coarse coefficient grid then decide whether to write that mean, the neighbours' maximum
 * or minimum, or a blend of the two. Results go straight into the corrector's channelBuffer,
 * samplesBuffer is only read, and done() reports any exception from the pass.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A class that implements a calibration worker for handling greyscale frames
 * where the bad pixel mapper has flagged "hot" and "cold" pixels.
 *
 */
class ColumnMapApplyWorker extends SwingWorker {

    /**
     * First row processed; the band is half-open, running up to but not including endRow.
     */
    private int startRow;
    /**
     * Exclusive end row, cut back by the constructor to calibHeight so no centre row lies past the
     * image.
     */
    private int endRow;

    /**
     * Spacing and origin of the coefficient grid along x. A column maps to grid column (col -
     * offsetX) / stepX with integer division, so offsetX 8, stepX 16, col 40 gives 2. stepX must
     * be non-zero or the division throws ArithmeticException.
     */
    private int stepX;
    private int offsetX;

    /**
     * Same mapping along y for image rows; stepY must also be non-zero.
     */
    private int stepY;
    private int offsetY;

    /**
     * Grid size; grid column and row are clamped to cols-1 and rows-1, and the flat cell index to
     * cols*rows-1.
     */
    private int cols;
    private int rows;

    /**
     * Indexed [parameter][cell], where cell is gridRow*cols + gridColumn; only parameter rows 2
     * (gain) and 3 (gain dampening) are read.
     */
    private double[][] coefficients;

    /**
     * Holds the shared image buffers, flag map and kernel; every write of the pass lands in its
     * channelBuffer.
     */
    private final CalibrationWorker2 corrector;
    /**
     * Constructs the worker.
     *
     * @param cc The corrector whose buffers are processed.
     * @param sR A start row for the object.
     * @param eR A end row for the object, limited to the image height.
     * @param stX The column step of the coefficient grid.
     * @param stY The row step of the coefficient grid.
     * @param stCX The column offset of the coefficient grid.
     * @param stCY The row offset of the coefficient grid.
     * @param c The number of coefficient grid columns.
     * @param r The number of coefficient grid rows.
     * @param co The coefficient table.
     */
    ColumnMapApplyWorker(CalibrationWorker2 cc, int sR, int eR, int stX, int stY, int stCX, int stCY, int c, int r, double[][] co) {
        corrector = cc;
        startRow = sR;
        endRow = eR;

        // Only the end is clamped; startRow is used as given.
        if (endRow > cc.calibHeight) {
            endRow = cc.calibHeight;
        }

        stepX = stX;
        stepY = stY;
        offsetX = stCX;
        offsetY = stCY;
        cols = c;
        rows = r;
        coefficients = co;
    }

    /**
     * Corrects every calibration pixel in the assigned region of the image.
     *
     * @return A null value.
     */
    protected Void correctRows() {
        // Only pixels flagged 127 are read and only those flagged 0 or 255 are written, and
        // samplesBuffer never changes. So a corrected value never feeds another correction, and
        // row order does not change the result. A worker cancelled before it starts touches
        // nothing.
        if (this.isCancelled()) {
            return null;
        }
        // Progress 1 marks the start; per-row updates stay in 1..99 and 100 is set only after an
        // uncancelled pass.
        setProgress(1);

        int k, m, n;
        int row, col;
        int idx, tempInt;
        double weightIdx0;
        int mapIdx = 0;
        float gain, gainDampening;
        // pixelBuffer[k][0] is the image column and pixelBuffer[k][1] the image row of window slot
        // k; it is rebuilt for each flagged pixel.
        int[][] pixelBuffer = new int[corrector.kernelSize][2];
        double sum = 0.0;
        double psfSum = 0.0;
        double maxVal = 0.0;
        double minVal = Double.MAX_VALUE;
        double val0, val1;
        double wSum = 0.0;
        // buffer[row slot][column slot] holds window values: a good pixel's value, or 0.0 for the
        // centre and any non-good pixel.
        double[][] buffer = new double[corrector.kernelSize][corrector.kernelSize];
        
        double xDist, yDist;
        double upper, lower;
        double gridIdx;
        
        int column;
        int nCoeff = cols*rows;
        
        for (row = startRow; row < endRow; row++) {
            m = corrector.calibWidth * row;
            // Grid row is fixed for the whole image row, e.g. offsetY 8, stepY 16, row 40 gives 2;
            // only the upper end is clamped.
            mapIdx = (row - offsetY) / stepY;

            if (mapIdx > rows-1) {
                mapIdx = rows-1;
            }
            
            // Columns 0, 1, width-2 and width-1 are never rewritten by this worker.
            for (col = 2; col < corrector.calibWidth-2; col++) {
                idx = col + m;

                // Only flagged pixels are repaired; pixels flagged 127 are the good neighbours
                // read below.
                if (corrector.samplesBuffer[idx] == 255 | corrector.samplesBuffer[idx] == 0) {
                    
                    column = (col - offsetX) / stepX;
                    if (column > cols-1) {
                        column = cols-1;
                    }
                    
                    // idx is reused here for the coefficient cell and later for window pixels, so
                    // the centre pixel is always re-addressed as col + m.
                    idx = mapIdx * cols + column;
                    if (idx > nCoeff-1) {
                        idx = nCoeff-1;
                    }
                    
                    gain = (float) coefficients[2][idx];
                    gainDampening = (float) coefficients[3][idx];
                    
                    // xDist and yDist stay 0, so each kernel lookup depends only on the window
                    // slot. Resetting per pixel means that with no good neighbour sum and psfSum
                    // stay 0, maxVal 0 and minVal Double.MAX_VALUE.
                    yDist = 0.0;
                    xDist = 0.0;
                    sum = 0.0;
                    psfSum = 0.0;
                    maxVal = 0.0;
                    minVal = Double.MAX_VALUE;
                    val0 = 0.0;
                    val1 = 0.0;
                    wSum = 0.0;
                    
                    // row is the subsample row, col is the subsample column.
                    pixelBuffer[corrector.kernelHalfWidth][0] = col;
                    
                    // Column slots step outward by one pixel, clamped at 0, and later slots
                    // continue from the clamped value. For example, kernelHalfWidth 3 and col 2
                    // give slots 0..3 as 0, 0, 1, 2.
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        pixelBuffer[k][0] = pixelBuffer[k+1][0] - 1;
                        
                        if (pixelBuffer[k][0] < 0) 
                        {
                            pixelBuffer[k][0] = 0;
                        }
                    }

                    // Right-hand slots are clamped to calibWidth-1 the same way, so edge columns
                    // repeat instead of being skipped.
                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        pixelBuffer[k][0] = pixelBuffer[k-1][0] + 1;
                        
                        if (pixelBuffer[k][0] > corrector.calibWidth - 1) 
                        {
                            pixelBuffer[k][0] = corrector.calibWidth - 1;
                        }
                    }
                    
                    pixelBuffer[corrector.kernelHalfWidth][1] = row;
                    
                    // Row slots are built the same way and clamped to 0 and calibHeight-1.
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        pixelBuffer[k][1] = pixelBuffer[k+1][1] - 1;
                        
                        if (pixelBuffer[k][1] < 0) 
                        {
                            pixelBuffer[k][1] = 0;
                        }
                    }

                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        pixelBuffer[k][1] = pixelBuffer[k-1][1] + 1;
                        
                        if (pixelBuffer[k][1] > corrector.calibHeight - 1) 
                        {
                            pixelBuffer[k][1] = corrector.calibHeight - 1;
                        }
                    }

                    // The inner part of the PSF should be empty because this
                    // pixel has already been flagged as hot or cold.
                    
                    // Set up the buffer to hold the pixels within the kernel.
                    for (k = 0; k < buffer.length; k++) 
                    {
                        for (n = 0; n < buffer[0].length; n++) 
                        {
                            // Cell at row slot k, column slot n. Clamping can make several cells
                            // hit the same pixel, and every cell that hits the centre pixel is
                            // zeroed.
                            idx = pixelBuffer[n][0] + pixelBuffer[k][1] * corrector.calibWidth;

                            // Skip the current center pixel and every pixel
                            // that is not flagged as good.
                            if (idx == col + row * corrector.calibWidth) 
                            {
                                buffer[k][n] = 0.0;
                            } else if (corrector.samplesBuffer[idx] == 127) 
                            {
                                // A good pixel whose value is exactly 0.0 looks like an empty cell
                                // and is passed over by the searches below.
                                buffer[k][n] = corrector.channelBuffer[idx];
                            } else 
                            {
                                buffer[k][n] = 0.0;
                            }
                        }
                    }

                    // Apply the kernel (in 1D).
                    wSum = corrector.kernel[(int) ((corrector.kernelHalfWidth - yDist) * corrector.kernelScale)];
                    
                    // Walk left along the centre row; break keeps only the first non-empty cell,
                    // the nearest good pixel on that side. Its weight is kernel[(int)(k *
                    // kernelScale)] * wSum, so with kernelScale 10 a hit in slot 1 reads
                    // kernel[10].
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        if (buffer[corrector.kernelHalfWidth][k] != 0.0) 
                        {
                            weightIdx0 = corrector.kernel[(int)((k - xDist) * corrector.kernelScale)];

                            // wSum starts off at kern(r_0, c_c) so it's already
                            // weighted.
                            weightIdx0 *= wSum;
                            psfSum += weightIdx0;
                            val0 = buffer[corrector.kernelHalfWidth][k] * weightIdx0;
                            sum += val0;
                            
                            if (buffer[corrector.kernelHalfWidth][k] > maxVal) 
                            {
                                maxVal = buffer[corrector.kernelHalfWidth][k];
                            }
                            
                            if (buffer[corrector.kernelHalfWidth][k] < minVal) 
                            {
                                minVal = buffer[corrector.kernelHalfWidth][k];
                            }

                            break;
                        }
                    }

                    // Same search to the right; at most four neighbours, one per direction, ever
                    // enter the mean.
                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        if (buffer[corrector.kernelHalfWidth][k] != 0.0) 
                        {
                            weightIdx0 = corrector.kernel[(int)((k - xDist) * corrector.kernelScale)];

                            // wSum starts off at kern(r_0, c_c) so it's already
                            // weighted.
                            weightIdx0 *= wSum;
                            psfSum += weightIdx0;
                            val0 = buffer[corrector.kernelHalfWidth][k] * weightIdx0;
                            sum += val0;
                            
                            if (buffer[corrector.kernelHalfWidth][k] > maxVal) 
                            {
                                maxVal = buffer[corrector.kernelHalfWidth][k];
                            }
                            
                            if (buffer[corrector.kernelHalfWidth][k] < minVal) 
                            {
                                minVal = buffer[corrector.kernelHalfWidth][k];
                            }

                            break;
                        }
                    }

                    // Factor for the vertical searches; with xDist 0 it equals the earlier wSum.
                    wSum = corrector.kernel[(int)((corrector.kernelHalfWidth - xDist) * corrector.kernelScale)];
                    
                    // Search upward, then downward, along the centre column.
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        if (buffer[k][corrector.kernelHalfWidth] != 0.0) 
                        {
                            weightIdx0 = corrector.kernel[(int)((k - yDist) * corrector.kernelScale)];
                            
                            weightIdx0 *= wSum;
                            psfSum += weightIdx0;
                            val0 = buffer[k][corrector.kernelHalfWidth] * weightIdx0;
                            sum += val0;
                            
                            if (buffer[k][corrector.kernelHalfWidth] > maxVal) 
                            {
                                maxVal = buffer[k][corrector.kernelHalfWidth];
                            }
                            
                            if (buffer[k][corrector.kernelHalfWidth] < minVal) 
                            {
                                minVal = buffer[k][corrector.kernelHalfWidth];
                            }

                            break;
                        }
                    }

                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        if (buffer[k][corrector.kernelHalfWidth] != 0.0) 
                        {
                            weightIdx0 = corrector.kernel[(int)((k - yDist) * corrector.kernelScale)];
                            
                            weightIdx0 *= wSum;
                            psfSum += weightIdx0;
                            val0 = buffer[k][corrector.kernelHalfWidth] * weightIdx0;
                            sum += val0;
                            
                            if (buffer[k][corrector.kernelHalfWidth] > maxVal) 
                            {
                                maxVal = buffer[k][corrector.kernelHalfWidth];
                            }
                            
                            if (buffer[k][corrector.kernelHalfWidth] < minVal) 
                            {
                                minVal = buffer[k][corrector.kernelHalfWidth];
                            }

                            break;
                        }
                    }

                    // Weighted mean of the neighbours found. For example, 100 and 200 at weight
                    // 0.5 each plus 300 at weight 1.0 give 450 / 2.0 = 225. With none found, the
                    // result is 0.
                    if (psfSum != 0.0) 
                    {
                        sum /= psfSum;
                    } else 
                    {
                        sum = 0.0;
                    }
                    
                    // Now check max/min values.
                    if (corrector.samplesBuffer[col + m] == 0) 
                    {
                        // For positive maxVal and sum, maxVal > val0 holds exactly when sum >
                        // gain, and maxVal >= val1 exactly when sum >= gain - 2*gainDampening. The
                        // choice therefore rests on the mean against gain. With no neighbours,
                        // maxVal/sum is 0/0 = NaN, every test fails, and maxVal, 0, is written.
                        val0 = gain * (maxVal / sum);
                        val1 = (gain - 2.0 * gainDampening) * (maxVal / sum);
                        
                        // Above the upper threshold: use the weighted mean.
                        if (maxVal > val0) 
                        {
                            tempInt = col + m;
                            
                            // Interpolate the cold pixel.
                            corrector.channelBuffer[tempInt] = sum;
                        } // Between the thresholds, blend the maximum toward
                        // the weighted mean.
                        else if (maxVal <= val0 && maxVal >= val1) 
                        {
                            // We'll get values between 0.0 and 1.0
                            upper = val0;
                            lower = val1;

                            if (upper - lower != 0.0) 
                            {
                                // gridIdx reduces to (sum - gain + 2*gainDampening) /
                                // (2*gainDampening). Example: gain 1.0, dampening 0.1, maxVal 1.0,
                                // sum 0.9 give val0 1.111, val1 0.889, gridIdx 0.5 and 1.0 - 0.5 *
                                // 0.1 = 0.95.
                                gridIdx = (maxVal - lower) / (upper - lower);
                                tempInt = col + m;
                                
                                corrector.channelBuffer[tempInt] = maxVal - gridIdx * (maxVal - sum);
                            } else 
                            {
                                // Zero width occurs when gainDampening is 0 or the maxVal/sum
                                // ratio is 0.
                                corrector.channelBuffer[col + m] = sum;
                            }
                        } // Below the lower threshold: use the maximum.
                        else 
                        {
                            corrector.channelBuffer[col + m] = maxVal;
                        }
                    } else 
                    {
                        // For positive minVal and sum, minVal > val0 holds exactly when sum > gain
                        // + 2*gainDampening, and minVal >= val1 exactly when sum >= gain. With no
                        // neighbours the ratio is MAX_VALUE/0 = +Infinity; for positive gain and
                        // dampening both tests then fail and 0 is written.
                        val0 = (gain + 2.0 * gainDampening) * (minVal / sum);
                        val1 = gain * (minVal / sum);
                        
                        // Above the upper threshold: use the minimum.
                        if (minVal > val0) 
                        {
                            corrector.channelBuffer[col + m] = minVal;
                        } 
                        // Between the thresholds, blend the weighted mean
                        // toward the minimum.
                        else if (minVal <= val0 && minVal >= val1) 
                        {
                            // We'll get values between 0.0 and 1.0
                            upper = val0;
                            lower = val1;
                            
                            if (upper - lower != 0.0) 
                            {
                                // gridIdx reduces to (sum - gain) / (2*gainDampening). Example:
                                // gain 1.0, dampening 0.1, sum 1.1, minVal 1.0 give val0 1.091,
                                // val1 0.909, gridIdx 0.5 and 1.1 - 0.5 * 0.1 = 1.05.
                                gridIdx = (minVal - lower) / (upper - lower);
                                corrector.channelBuffer[col + m] = sum - gridIdx * (sum - minVal);
                            } else 
                            {
                                corrector.channelBuffer[col + m] = sum;
                            }
                        } 
                        // Below the lower threshold: use the weighted mean.
                        else 
                        {
                            corrector.channelBuffer[col + m] = sum;
                        }
                    }
                }
            }

            // Checked after each full row, so a cancelled pass leaves finished rows corrected and
            // later rows untouched.
            if (this.isCancelled()) {
                return null;
            }

            // Maps rows done into 1..99: startRow 0, endRow 100, after row 49 gives (int)(1 + 98 *
            // 0.49) = 49. The divisor is never 0 inside the loop.
            this.setProgress((int) (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
        }
        
        buffer = null;
        pixelBuffer = null;
        
        if (this.isCancelled()) {
            return null;
        }
        // Reached only after every assigned row is done.
        setProgress(100);

        return null;
    }

    @Override
    public void done() {
        // get() rethrows a failure of correctRows as ExecutionException, which is shown with this
        // worker's label; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("BadColumnCosmeticCorrectorWorker"));
        } catch (CancellationException ignore) {
        }
    }

    //Main task. Executed in background thread.
    @Override
    protected Object doInBackground() {
        // Runs on a SwingWorker background thread; done() follows on the event dispatch thread.
        return correctRows();
    }
}
