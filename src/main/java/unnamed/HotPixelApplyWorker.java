/*
 * Replaces each pixel flagged 0 or 255 in a band of rows with the kernel-weighted mean of the
 * nearest pixel flagged 127 in each of the four directions. The search window steps two pixels at
 * a time, so neighbours keep the centre's row and column parity. It takes no coefficient grid and
 * applies no thresholds. Results go to the corrector's channelBuffer and, when present,
 * monoSamples, and the work runs on a SwingWorker background thread with progress 1 to 100.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A worker that replaces every flagged pixel of a color filter array frame
 * with the weighted mean of its nearest good neighbours.
 *
 */
class HotPixelApplyWorker extends SwingWorker {
    /**
     * Half-open band [startRow, endRow); endRow is not clamped, so it must not exceed calibHeight.
     */
    private int startRow;
    private int endRow;

    /**
     * Shared buffers, flags and kernel; writes land in its channelBuffer and monoSamples.
     */
    private final CalibrationWorker2 corrector;

    /**
     * Constructs the worker.
     *
     * @param cc The corrector whose buffers are processed.
     * @param sR A start row for the object.
     * @param eR A end row for the object.
     */
    HotPixelApplyWorker(CalibrationWorker2 cc, int sR, int eR) {
        corrector = cc;
        startRow = sR;
        endRow = eR;
    }

    /**
     * Corrects every calibration pixel in the assigned region of the image.
     *
     * @return A null value.
     */
    protected Void interpolateRows() {
        // Since only 127-flagged pixels are read and only 0- or 255-flagged pixels written,
        // repaired values never feed other repairs in this pass.
        if (this.isCancelled()) {
            return null;
        }
        setProgress(1);

        int k, m, n;
        int row, col;
        int idx;
        int[][] pixelBuffer = new int[corrector.kernelSize][2];
        double sum = 0.0;
        double psfSum = 0.0;
        double val0, val1;
        double wSum;
        double[][] buffer = new double[corrector.kernelSize][corrector.kernelSize];
        
        double xDist, yDist;
        
        for (row = startRow; row < endRow; row++) {
            m = corrector.calibWidth * row;

            for (col = 0; col < corrector.calibWidth; col++) {
                idx = col + m;

                // Every column is visited; only flagged pixels are replaced.
                if (corrector.samplesBuffer[idx] == 255 | corrector.samplesBuffer[idx] == 0) {
                    // xDist and yDist stay 0, so kernel weights depend only on the window slot.
                    yDist = 0.0;
                    xDist = 0.0;
                    sum = 0.0;
                    psfSum = 0.0;
                    
                    // row is the subsample row, col is the subsample column.
                    pixelBuffer[corrector.kernelHalfWidth][0] = col;
                    
                    // Slots step by 2 and clamp at 0; kernelHalfWidth 2 and col 1 give slots 0, 0,
                    // 1, 3, 5.
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        pixelBuffer[k][0] = pixelBuffer[k+1][0] - 2;
                        
                        if (pixelBuffer[k][0] < 0) 
                        {
                            pixelBuffer[k][0] = 0;
                        }
                    }

                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        pixelBuffer[k][0] = pixelBuffer[k-1][0] + 2;
                        
                        if (pixelBuffer[k][0] > corrector.calibWidth - 1) 
                        {
                            pixelBuffer[k][0] = corrector.calibWidth - 1;
                        }
                    }
                    
                    pixelBuffer[corrector.kernelHalfWidth][1] = row;
                    
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        pixelBuffer[k][1] = pixelBuffer[k+1][1] - 2;
                        
                        if (pixelBuffer[k][1] < 0) 
                        {
                            pixelBuffer[k][1] = 0;
                        }
                    }

                    // Rows use the same stride, clamped to calibHeight-1 at the bottom edge.
                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        pixelBuffer[k][1] = pixelBuffer[k-1][1] + 2;
                        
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
                            // Cells landing on the centre pixel, including through clamping, stay
                            // 0.0.
                            idx = pixelBuffer[n][0] + pixelBuffer[k][1] * corrector.calibWidth;

                            // Skip the current center pixel and every pixel
                            // that is not flagged as good.
                            if (idx == col + row * corrector.calibWidth) 
                            {
                                buffer[k][n] = 0.0;
                            } else if (corrector.samplesBuffer[idx] == 127) 
                            {
                                // Values of exactly 0.0 are treated as empty by the searches
                                // below.
                                buffer[k][n] = corrector.channelBuffer[idx];
                            } else 
                            {
                                buffer[k][n] = 0.0;
                            }
                        }
                    }

                    // Apply the kernel (in 1D).
                    wSum = corrector.kernel[(int) ((corrector.kernelHalfWidth - yDist) * corrector.kernelScale)];
                    
                    // Only the nearest good pixel on each side counts, so at most four values
                    // enter the mean.
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        if (buffer[corrector.kernelHalfWidth][k] != 0.0) 
                        {
                            val1 = corrector.kernel[(int)((k - xDist) * corrector.kernelScale)];

                            // wSum starts off at kern(r_0, c_c) so it's already
                            // weighted.
                            val1 *= wSum;
                            psfSum += val1;
                            val0 = buffer[corrector.kernelHalfWidth][k] * val1;
                            sum += val0;

                            break;
                        }
                    }

                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        if (buffer[corrector.kernelHalfWidth][k] != 0.0) 
                        {
                            val1 = corrector.kernel[(int)((k - xDist) * corrector.kernelScale)];

                            // wSum starts off at kern(r_0, c_c) so it's already
                            // weighted.
                            val1 *= wSum;
                            psfSum += val1;
                            val0 = buffer[corrector.kernelHalfWidth][k] * val1;
                            sum += val0;

                            break;
                        }
                    }

                    wSum = corrector.kernel[(int)((corrector.kernelHalfWidth - xDist) * corrector.kernelScale)];
                    
                    for (k = corrector.kernelHalfWidth - 1; k >= 0; k--) 
                    {
                        if (buffer[k][corrector.kernelHalfWidth] != 0.0) 
                        {
                            val1 = corrector.kernel[(int)((k - yDist) * corrector.kernelScale)];
                            
                            val1 *= wSum;
                            psfSum += val1;
                            val0 = buffer[k][corrector.kernelHalfWidth] * val1;
                            sum += val0;

                            break;
                        }
                    }

                    for (k = corrector.kernelHalfWidth + 1; k < corrector.kernelSize; k++) 
                    {
                        if (buffer[k][corrector.kernelHalfWidth] != 0.0) 
                        {
                            val1 = corrector.kernel[(int)((k - yDist) * corrector.kernelScale)];
                            
                            val1 *= wSum;
                            psfSum += val1;
                            val0 = buffer[k][corrector.kernelHalfWidth] * val1;
                            sum += val0;

                            break;
                        }
                    }

                    // For example, 100 at weight 1.0 and 200 at weight 3.0 give 700 / 4.0 = 175.
                    // With no good neighbour the pixel becomes 0.
                    if (psfSum != 0.0) 
                    {
                        sum /= psfSum;
                    } else 
                    {
                        sum = 0.0;
                    }
                    
                    // Now set it.
                    corrector.channelBuffer[col + m] = sum;
                    
                    // monoSamples is optional here; when present it mirrors the corrected value.
                    if (corrector.monoSamples != null) 
                    {
                        corrector.monoSamples[col+m] = corrector.channelBuffer[col+m];
                    }
                }
            }

            if (this.isCancelled()) {
                return null;
            }

            // Rows done map to 1..99; the divisor is never 0 inside the loop.
            this.setProgress((int) (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
        }
        
        buffer = null;
        pixelBuffer = null;
        
        if (this.isCancelled()) {
            return null;
        }
        setProgress(100);

        return null;
    }

    @Override
    public void done() {
        // Exceptions from interpolateRows arrive wrapped in ExecutionException and are shown with
        // this worker's label; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCFACalibratorWorker"));
        } catch (CancellationException ignore) {
        }
    }

    //Main task. Executed in background thread.
    @Override
    protected Object doInBackground() {
        return interpolateRows();
    }
}
