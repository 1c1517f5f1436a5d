/*
 * Resamples a multi-band float image into an output raster through a coordinate transform,
 * weighting source pixels with a Mitchell-Netravali cubic, as a cancellable SwingWorker.
 * resample() sizes the kernel from the scale and tabulates it. It then gives each executor thread
 * a MitchellNetravaliRowWorker for a block of output rows; those workers read the table, samples
 * and transforms straight from this object's fields and write rows into outputRaster. This worker
 * waits on them in order, relays progress, spreads cancellation or failure to all of them, and
 * afterwards drops its references to the large inputs.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MitchellNetravaliResamplerWorker extends SwingWorker {
    WritableRaster outputRaster;
    Object[][] inverseTransforms;
    Object[][] transforms;
    
    int sourceWidth;
    int sourceHeight;
    int outputWidth;
    int outputHeight;
    int bandCount;
    
    double calibrationA;
    double calibrationB;
    double calibrationC;
    
    private double maxValue;
    double transformParams[];
    /**
     * Passed unchanged into every CoordinateTransforms call the row workers make.
     */
    String projectionType;
    /**
     * Entry i holds the cubic at (i / kernelSamplesPerUnit - kernelHalfWidth) / scale; row workers
     * index it by tap number minus the fractional source position.
     */
    double kernelWeights[];
    private double kernelHalfWidth;
    double kernelSamplesPerUnit;
    /**
     * B and C of the cubic; they are used only while filling the table.
     */
    private double mitchellB;
    private double mitchellC;
    int kernelSize;
    int kernelCenter;
    
    /**
     * When set, row workers limit each result to the range of the four nearest source pixels; this
     * is separate from the flag those workers store under the same name.
     */
    boolean clampOutput;
    private double scale;
    
    /**
     * Indexed [band][row][column].
     */
    float sourceSamples[][][];
    
    double[][] inverseParams;
    double[][] forwardParams;
    
    
    public MitchellNetravaliResamplerWorker(float[][][] sourceSamples, WritableRaster outputRaster, int sourceWidth, int sourceHeight, int outputWidth, int outputHeight, 
                                            double calibrationA, double calibrationB, double calibrationC,
                                            Object[][] inverseTransforms, Object[][] transforms, String projectionType, 
                                            double maxValue, double[] transformParams, boolean clampOutput, double scale, double mitchellB, 
                                            double mitchellC, double inverseParams[][], double forwardParams[][]) {
        this.inverseTransforms = inverseTransforms;
        this.transforms = transforms;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.calibrationA = calibrationA;
        this.calibrationB = calibrationB;
        this.calibrationC = calibrationC;
        this.transformParams = transformParams;
        this.projectionType = projectionType;
        this.sourceSamples = sourceSamples;
        this.outputRaster = outputRaster;
        this.bandCount = sourceSamples.length;
        this.maxValue = maxValue;
        this.mitchellB = mitchellB;
        this.mitchellC = mitchellC;
        this.clampOutput = clampOutput;
        this.scale = scale;
        this.inverseParams = inverseParams;
        this.forwardParams = forwardParams;
    }
    
    
    protected WritableRaster resample() {
        if (isCancelled()) { return null; }
        setProgress(Math.min(0 + 1, 100));
        int imageTransforms = transforms.length;
        // one transform per band when the counts match
        boolean optimized = false;
        if (bandCount == imageTransforms && bandCount != 1) { optimized = true; }
        
        // cubic support is 2 * scale on each side, forced to an odd size
        kernelSize = (int)Math.ceil(4 * scale);
        // At scale 1, ceil(4) = 4 becomes 5, giving half width and centre 2; at scale 1.5, ceil(6)
        // = 6 becomes 7, half width 3, which divided by scale again reaches x = 2.
        if ((kernelSize & 1) == 0) { kernelSize++; }
        kernelHalfWidth = (double)(kernelSize - 1) / 2;
        kernelCenter = (kernelSize - 1) / 2;
        buildMitchellKernel(mitchellB, mitchellC, scale);
        int workers = AstroPixelProcessor.threadCount;
        if (isCancelled()) { return null; }
        setProgress(Math.min(0 + 5, 100));
        // One row above the even share so every row is covered; the row worker trims an end past
        // outputHeight.
        int rows = (outputHeight / workers) + 1;
        int[][] rowRanges = new int[workers][2];
        for (int i = 0; i < workers; i++) {
            rowRanges[i][0] = i * rows;
            rowRanges[i][1] = (i * rows) + rows;
            
        } 
        MitchellNetravaliRowWorker[] workerArray = new MitchellNetravaliRowWorker[workers];
        for (int rn = 0; rn < workers; rn++) {
            // The last argument is the per-band flag, which the row worker keeps in its field
            // named clampOutput.
            workerArray[rn] = new MitchellNetravaliRowWorker(this, rowRanges[rn][0], rowRanges[rn][1], maxValue, optimized);
            AstroPixelProcessor.executorA.submit(workerArray[rn]);
        }
        // Polls each worker in turn every millisecond, so cancelling this worker is noticed
        // without waiting for the current block to finish.
        for (int w = 0; w < workerArray.length; w++) {
            while (!workerArray[w].isDone()) {
                // An interrupt while sleeping is turned into cancellation, which the check below
                // handles.
                try { Thread.sleep(1); } catch (InterruptedException ie) { cancel(true); }
                // Cancels every row worker still running and drops all of them before returning
                // null.
                if (isCancelled()) {
                    for (int i = 0; i < workerArray.length; i++) {
                        if (workerArray[i] != null) {
                            if (!workerArray[i].isDone()) { workerArray[i].cancel(true); }
                            workerArray[i] = null;
                        }
                    }
                    workerArray = null; return null; }
                // Only the first worker drives progress, mapped onto 10..95, so the bar jumps from
                // 5 to at least 10; 40 percent reports 44.
                if (w == 0) { setProgress(Math.min((int)(workerArray[w].getProgress() * 0.85) + 10, 100)); }
            }
            try {
                // A failed row worker shows an error dialog and cancels the whole resample; a
                // cancelled one throws CancellationException, which also cancels it.
                workerArray[w].get();
                workerArray[w] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("MitchelNetravaliResamplerWorker"));
                cancel(true);
            } catch (CancellationException ce) {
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
        // Once every row is written, only outputRaster still needs to be referenced.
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
     * Runs on the event dispatch thread when doInBackground ends. Only an exception thrown by
     * resample() itself is shown; interruption and cancellation are ignored. The raster stays
     * available from get() after outputRaster is nulled, since SwingWorker keeps the result
     * separately.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("MitchellNetravaliCubicFilterResampler"));
        } catch (CancellationException ce) {}
        sourceSamples = null;
        outputRaster = null;
        transforms = null;
        inverseTransforms = null;
        inverseParams = null;
        forwardParams = null;
        projectionType = null;
        transformParams = null;
        kernelWeights = null;
    }
    
    
    /**
     * Limits value to 0..maxValue; a negative overshoot becomes 0.
     */
    static double clamp(double value, double maxValue) {
        if (value > maxValue) { value = maxValue; }
        if (value < 0) { value = 0; }
        return value;
    }
    
    
    //The Mitchell-Netravali cubic, sampled kernelSamplesPerUnit times per pixel:
    //k(x) = (1 / 6) * ((12 - 9B - 6C) * |x ^ 3| + (-18 + 12B + 6C) * x * x + (6 - 2B)), where |x| < 1;
    //k(x) = (1 / 6) * ((-B - 6C) * |x ^ 3| + (6B + 30C) * x * x + (-12B - 48C)|x| + (8B + 24C)), where 1 <= |x| < 2;
    //0, otherwise
    private void buildMitchellKernel(double B, double C, double scale) {
        int partitionFactor = 100000;
        kernelSamplesPerUnit = partitionFactor;
        // Offsets from 0 to twice the half width at 100000 entries per pixel; half width 2 gives
        // 400001 entries.
        kernelWeights = new double[(int)Math.ceil((kernelHalfWidth * 2.0 * partitionFactor) + 1.0)];
        
        for (int i = 0; i < kernelWeights.length; i++) {
            // Entry 0 is x = -kernelHalfWidth / scale, and the middle entry is x = 0.
            double x = (-kernelHalfWidth + ((double)i / partitionFactor)) / scale;
            // With B = C = 1/3 the centre weight is (6 - 2/3) / 6 ≈ 0.889. Both pieces give B / 6
            // ≈ 0.056 at |x| = 1, so the table is continuous there.
            if (Math.abs(x) < 1) {
                kernelWeights[i] = (1d / 6d) * ((12 - (9 * B) - (6 * C)) * Math.abs(x * x * x) + 
                                                (-18 + (12 * B) + (6 * C)) * (x * x) +
                                                6 - (2 * B));
            } else if (Math.abs(x) >= 1 && Math.abs(x) < 2) {
                kernelWeights[i] = (1d / 6d) * ((-B - (6 * C)) * Math.abs(x * x * x) + (6 * B + 30 * C) * (x * x) +
                                                ((-12 * B) - (48 * C)) * Math.abs(x) + (8 * B) + (24 * C));
            } else {
                // Entries at |x| >= 2, such as both ends of the table at scale 1, weigh nothing.
                kernelWeights[i] = 0;
            }
        }
    }
    
    
    
    
    @Override
    protected Object doInBackground() {
        return resample();
    }
}
