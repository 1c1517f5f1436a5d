/*
 * Resamples float frame data into a WritableRaster as a SwingWorker, using a table of linear
 * (tent) weights sampled at 100000 points per unit. doInBackground calls resample, which first
 * sizes and builds the kernel, then splits the source rows into bands. It submits one
 * ResampleRowBand per configured thread to a shared executor and polls them until all finish. Each
 * band is handed this resampler, so it can reach the frame data, kernel and weight arrays held in
 * the fields. Cancellation is checked between steps and cancels every unfinished band; done
 * reports failures and drops the large references.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BilinearResampler extends SwingWorker<WritableRaster, Void> {
    
    WritableRaster raster;
    Object[][] sourceRows, targetRows;
    int outWidth, outHeight, srcWidth, srcHeight, channels;
    double scaleX, scaleY, offsetX, rowCoords[], kernel[];
    private double filterScale, kernelRadius, kernelSigma;
    double kernelSamplesPerUnit;
    int kernelSize, kernelHalfSize;
    String frameName;
    float sourceData[][][];
    double[][] weights, weightsCache;
    
    /**
     * Parameters are stored under other names: rotSin becomes offsetX, lowClip becomes
     * filterScale, which is passed to each band, and highClip becomes kernelSigma, which sets the
     * kernel width. channels is read from the first dimension of frameData, so frameData must not
     * be null.
     */
    public BilinearResampler(float[][][] frameData, WritableRaster raster, int outWidth, int outHeight, int srcWidth,
            int srcHeight, double scale_X, double scale_y, double rotSin, Object[][] lowBound, Object[][] highBound,
            String transactionName, double lowClip, double[] yGrid, double highClip, double[][] gridThreadA,
            double[][] gridThreadB) {
        sourceRows = lowBound;
        targetRows = highBound;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        scaleX = scale_X;
        scaleY = scale_y;
        offsetX = rotSin;
        rowCoords = yGrid;
        frameName = transactionName;
        sourceData = frameData;
        this.raster = raster;
        channels = frameData.length;
        filterScale = lowClip;
        kernelSigma = highClip;
        weights = gridThreadA;
        weightsCache = gridThreadB;
    }
     
    protected WritableRaster resample() {
        //abort now if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        //
        setProgress(Math.min(1, 100));
        //
        //determine if the same image mode:
        boolean sameMode = false;
        // sameMode is true only when source and target have the same channel count and more than
        // one channel, so a single-channel source never counts as the same mode.
        int colorChannels = targetRows.length;
        if (channels == colorChannels && channels != 1) {
            sameMode = true;
        }
        //
        kernelSize = (int) Math.ceil(2 * kernelSigma);
        if ((kernelSize & 1) == 0) {
            //make kernel size odd:
            kernelSize++;
        }
        // The division is done on ints before the value is stored in a double, but kernelSize is
        // odd here, so nothing is lost.
        kernelRadius = (kernelSize - 1) / 2;
        kernelHalfSize = (kernelSize - 1) / 2;
        //build a numeric interpolation kernel:
        buildKernel(kernelSigma);
        //
        //launch as many calculating workers as the configured thread count:
        int threads = AstroPixelProcessor.threadCount;
        //abort now if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        setProgress(Math.min(4 + 1, 100));        
        //
        //first launch all resampling bands, one per thread:
        int rowsPerThread = (srcHeight / threads) + 1;
        int[][] rowCounters = new int[threads][2];
        for (int i = 0; i < threads; i++) {
            rowCounters[i][0] = i * rowsPerThread;
            rowCounters[i][1] = i * rowsPerThread + rowsPerThread;
        }
        ResampleRowBand[] workers = new ResampleRowBand[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = new ResampleRowBand(this, rowCounters[i][0], rowCounters[i][1], filterScale, sameMode);
            AstroPixelProcessor.executorB.submit(workers[i]);
        }
        for (int i = 0; i < threads; i++) {
            //service the GUI while waiting for the resampling threads to complete:
            while (!workers[i].isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignore) {
                    // An interrupted sleep becomes a cancel of this worker, which the check just
                    // below then handles by stopping every band.
                    this.cancel(true);
                }
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    for (int j = 0; j < workers.length; j++) {
                        if (workers[j] != null) {
                            if (workers[j].isDone() == false) {
                                workers[j].cancel(true);
                            }
                            workers[j] = null;
                        }
                    }
                    workers = null;
                    return null;
                }
                // The displayed progress comes only from the first band, scaled as 0.85 × its
                // progress + 10, so that band at 100 reads as 95.
                if (i == 0) {
                    setProgress(Math.min((int) (workers[i].getProgress() * 0.85) + 10, 100));
                }
            }
            //
            try {
                // get rethrows any failure inside the band. An ExecutionException shows the error
                // dialog and then cancels, so one failed band ends the whole resample with null.
                workers[i].get();
                workers[i] = null;
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("BilinearResamplerWorker"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            //exit gracefully if the user wishes to terminate the operation:
            if (this.isCancelled()) {
                for (int j = 0; j < workers.length; j++) {
                    if (workers[j] != null) {
                        if (workers[j].isDone() == false) {
                            workers[j].cancel(true);
                        }
                        workers[j] = null;
                    }
                }
                workers = null;
                return null;
            }
        }
        workers = null;
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        //
        setProgress(Math.min(95, 100));
        //
        //clean up memory and return:
        sourceData = null;
        targetRows = null;
        sourceRows = null;
        weights = null;
        weightsCache = null;
        //
        setProgress(Math.min(100, 100));
        return raster;
    }
    
    @Override
    public void done() {
        // get surfaces any exception thrown in doInBackground; interruption and cancellation are
        // ignored, and only execution failures are shown.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("BilinearResampler"));
        } catch (CancellationException ignore) {
        }
        //
        //free storage:
        sourceData = null;
        raster = null;
        targetRows = null;
        sourceRows = null;
        weights = null;
        weightsCache = null;
        frameName = null;
        rowCoords = null;
    }

    @Override
    protected WritableRaster doInBackground() {
        return resample();
    }
    
    /**
     * Limits val to the range 0 to keepMaximumBelow, testing the upper bound first. So clamp(5.2,
     * 4) gives 4, clamp(-1, 4) gives 0, and any negative limit gives 0.
     */
    static double clamp(double val, double keepMaximumBelow) {
        if (val > keepMaximumBelow) {
            val = keepMaximumBelow;
        }
        if (val < 0) {
            val = 0;
        }
        return val;
    }
    
    /**
     * Fills kernel with tent weights 1 − |d / aIn| for distances d from −kernelRadius to
     * +kernelRadius in steps of 1/100000, with zero wherever |d| ≥ aIn. With kernelSigma 1.5 and
     * radius 1, the table has 200001 entries: index 100000 holds 1 and both ends hold about 0.333.
     */
    private void buildKernel(double aIn) {
        kernelSamplesPerUnit = 100000.0;
        kernel = new double[(int) Math.ceil(((kernelRadius * 2) * kernelSamplesPerUnit) + 1)];
        for (int i = 0; i < kernel.length; i++) {
            double a = -kernelRadius + i / kernelSamplesPerUnit;
            a /= aIn;
            if (Math.abs(a) < 1.0) {
                kernel[i] = (1.0 - Math.abs(a));
            } else {
                kernel[i] = 0;
            }
        }
    }
    
}
