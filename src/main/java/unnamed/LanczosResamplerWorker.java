/*
 * Resamples a multi-band float image into an output raster through a coordinate transform,
 * weighting source pixels with a Lanczos windowed-sinc kernel, as a cancellable SwingWorker.
 * resample() sizes the kernel from the lobe count and scale and tabulates it. It then gives each
 * executor thread a LanczosRowWorker for one block of output rows, passing this object so that
 * worker can reach the shared kernel, source samples and transforms. The coordinating thread polls
 * the row workers in order, relays progress, spreads cancellation or failure to all of them, and
 * releases the large inputs once they have finished.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LanczosResamplerWorker extends SwingWorker {
    /**
     * Receives the resampled pixels from the row workers; resample() returns it when no
     * cancellation was seen.
     */
    WritableRaster outputRaster;
    Object[][] inverseTransforms;
    /**
     * Its length is compared with bandCount to decide whether each band gets its own transform.
     */
    Object[][] transforms;
    int sourceWidth;
    int sourceHeight;
    int outputWidth;
    int outputHeight;
    /**
     * Taken from sourceSamples.length, whose first index is the band.
     */
    int bandCount;
    
    double calibrationA;
    double calibrationB;
    double calibrationC;
    
    private double maxValue;
    private int lanczosLobes;
    double transformParams[];
    String projectionType;
    /**
     * Kernel table filled by buildKernel: entry i is the weight at (i / kernelSamplesPerUnit -
     * kernelHalfWidth) / scale.
     */
    double kernelWeights[];
    private double kernelHalfWidth;
    double kernelSamplesPerUnit;
    int kernelSize;
    /**
     * Equals kernelHalfWidth because kernelSize is always made odd.
     */
    int kernelCenter;
    
    boolean clampOutput;
    private double scale;
    
    float sourceSamples[][][];
    
    double[][] inverseParams;
    double[][] forwardParams;
    
    public LanczosResamplerWorker(float[][][] sourceSamples, WritableRaster outputRaster, int sourceWidth, int sourceHeight, int outputWidth, int outputHeight, 
                                  double calibrationA, double calibrationB, double calibrationC,
                                  Object[][] inverseTransforms, Object[][] transforms, String projectionType, double maxValue, int lanczosLobes, 
                                  double[] transformParams, boolean clampOutput, double scale, double inverseParams[][], double forwardParams[][]) {
        this.inverseTransforms = inverseTransforms;
        this.transforms = transforms;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.calibrationC = calibrationC;
        this.calibrationA = calibrationA;
        this.calibrationB = calibrationB;
        this.transformParams = transformParams;
        this.projectionType = projectionType;
        this.sourceSamples = sourceSamples;
        this.outputRaster = outputRaster;
        this.bandCount = sourceSamples.length;
        this.maxValue = maxValue;
        this.lanczosLobes = lanczosLobes;
        this.clampOutput = clampOutput;
        this.scale = scale;
        this.inverseParams = inverseParams;
        this.forwardParams = forwardParams;
    }

    
    /**
     * Called from doInBackground on the worker thread. Returns null as soon as cancellation is
     * seen, otherwise the filled outputRaster. The kernel fields must be set before any row worker
     * is submitted, because the row workers are handed this object.
     */
    protected WritableRaster resample() {
        if (isCancelled()) { return null; }
        setProgress(Math.min(0 + 1, 100));
        int imageTransforms = transforms.length;
        // one transform per band when the counts match
        boolean optimized = false;
        if (bandCount == imageTransforms && bandCount != 1) { optimized = true; }
        
        // kernel spans lobes * scale on each side, forced to an odd size
        kernelSize = (int)Math.ceil(2 * lanczosLobes * (scale));
        // With 3 lobes at scale 1 the size is ceil(6) = 6, made 7, so half width and centre are 3;
        // at scale 1.25 it is ceil(7.5) = 8, made 9.
        if ((kernelSize & 1) == 0) { kernelSize++; }
        kernelHalfWidth = (double)(kernelSize - 1) / 2;
        kernelCenter = (kernelSize - 1) / 2;
        buildKernel(lanczosLobes, scale);
        int workers = AstroPixelProcessor.threadCount;
        if (isCancelled()) { return null; }
        setProgress(Math.min(0 + 10, 100));
        // One row more than the even share, so the blocks cover every row: 1000 rows on 8 threads
        // gives blocks of 126, the last running from 882 to 1008, past outputHeight.
        int rows = (outputHeight / workers) + 1;
        int[][] rowRanges = new int[workers][2];
        for (int i = 0; i < workers; i++) {
            rowRanges[i][0] = i * rows;
            rowRanges[i][1] = (i * rows) + rows;
        } 
        LanczosRowWorker[] workerArray = new LanczosRowWorker[workers];
        for (int rn = 0; rn < workers; rn++) {
            workerArray[rn] = new LanczosRowWorker(this, rowRanges[rn][0], rowRanges[rn][1], maxValue, optimized);
            AstroPixelProcessor.executorA.submit(workerArray[rn]); 
        }
        // Waits for the workers one at a time, in submission order, sleeping 1 ms between checks
        // so that cancelling this worker is noticed while waiting.
        for (int w = 0; w < workerArray.length; w++) {
            while (!workerArray[w].isDone()) {
                // An interrupt during the sleep becomes cancellation of this worker, which the
                // check below acts on.
                try { Thread.sleep(1); } catch (InterruptedException ie) { cancel(true); }
                if (isCancelled()) {
                    for (int i = 0; i < workerArray.length; i++) {
                        if (workerArray[i] != null) {
                            if (!workerArray[i].isDone()) { workerArray[i].cancel(true); }
                            workerArray[i] = null;
                        }
                    }
                    workerArray = null; return null; }
                // Only the first worker's progress is shown, mapped onto 10..95; 60 percent
                // reports 61.
                if (w == 0) { setProgress(Math.min((int)(workerArray[w].getProgress() * 0.85) + 10, 100)); }
            }
            try {
                // A row worker's exception arrives here as ExecutionException, shows an error
                // dialog and cancels the whole resample; a cancelled row worker throws
                // CancellationException instead.
                workerArray[w].get();
                workerArray[w] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("LanczosResamplerWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            if (isCancelled()) {
                for (int i = 0; i < workerArray.length; i++) {
                    if (workerArray[i] != null) {
                        if (!workerArray[i].isDone()) { workerArray[i].cancel(true); }
                        workerArray[i] = null;
                    }
                }
                workerArray = null; return null;
            }
        }
        workerArray = null;
        if (isCancelled()) { return null; }
        setProgress(Math.min(95 + 0, 100));
        kernelWeights = null;
        sourceSamples = null;
        
        transforms = null;
        inverseTransforms = null;
        inverseParams = null;
        forwardParams = null;
        setProgress(Math.min(100 + 0, 100));
        return outputRaster;
    }
    
    
    /**
     * Runs on the event dispatch thread after doInBackground ends. get() shows a dialog only when
     * resample() itself threw; interruption and cancellation are ignored. Nulling outputRaster
     * afterwards does not lose the result, because SwingWorker keeps the returned value for get().
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("LanczosResampler"));
        } catch (CancellationException ce) {
        }
        transforms = null;
        inverseTransforms = null;
        inverseParams = null;
        forwardParams = null;
        sourceSamples = null;
        outputRaster = null;
        projectionType = null;
        transformParams = null;
        kernelWeights = null;
    }
    
               
    /**
     * Limits value to 0..maxValue; with maxValue 1, -3 becomes 0 and 1.2 becomes 1.
     */
    static double clamp(double value, double maxValue) {
        if (value > maxValue) { value = maxValue; }
        if (value < 0) { value = 0; }
        return value;
    }
    
    
    
    // samples L(x) = a * sin(pi x) * sin(pi x / a) / (pi^2 x^2) over the kernel width,
    // kernelSamplesPerUnit entries per pixel, x scaled by the given scale
    private void buildKernel(int lobes, double scale) {
        kernelSamplesPerUnit = 100000;
        // Covers offsets from 0 to twice the half width inclusive; a half width of 3 gives 600001
        // entries.
        kernelWeights = new double[(int)Math.ceil(kernelHalfWidth * 2.0 * kernelSamplesPerUnit + 1.0)];
        double pi2 = Math.PI * Math.PI;
        for (int i = 0; i < kernelWeights.length; i++) {
            double x = (-kernelHalfWidth + ((double)i / kernelSamplesPerUnit)) / scale;
            // x = 0 is the removable singularity of the formula, whose limit is 1. It is reached
            // exactly at the middle entry, because i / kernelSamplesPerUnit equals the integer
            // half width there.
            if (x == 0.0) { kernelWeights[i] = 1.0; continue; }
            kernelWeights[i] = (lobes * Math.sin(Math.PI * x) * Math.sin(Math.PI * x / lobes)) / (pi2 * x * x);
        }
    }
    
    
    @Override
    protected Object doInBackground() {
        return resample();
    }
}
