/*
 * Resamples a source image, held as float samples per band, into a writable raster of outWidth by
 * outHeight. resample splits the output rows among ResampleBandWorker tasks on the shared
 * executor. Before submitting them, it decides whether each band has its own transform, sizes an
 * odd-width window from filterScale and builds the window weight table; the tasks read all of this
 * through their owner reference. It then waits on the tasks in order, cancels them all if this
 * worker is cancelled or a task fails, and returns the filled raster, or null on cancellation.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ResampleWorker extends SwingWorker {
    double[][] inverseTransform;
    double[][] inverseDistortionTransform;
    private double maxValue;
    int bandCount;
    /**
     * Source samples indexed [band][row][column]; the array's length fixes bandCount.
     */
    float[][][] pixelData;
    double[] distortionCoefficients;
    /**
     * Window width in source pixels, always odd, with kernelCenterIndex as its middle position.
     */
    int kernelSize;
    /**
     * Weight table sampled kernelSamplesPerUnit times per pixel; entry i stands for the offset
     * -halfKernelSize + i/kernelSamplesPerUnit.
     */
    double[] windowKernel;
    private double filterScale;
    double kernelSamplesPerUnit;
    private double halfKernelSize;
    int kernelCenterIndex;
    double centerX;
    double centerY;
    double radialScale;
    int height;
    WritableRaster raster;
    Object[][] undistortionTransform;
    /**
     * Either one transform per band or a single shared one; entry [i][0] is read as a String
     * naming the transform kind.
     */
    Object[][] transform;
    String transformType;
    int outHeight;
    int outWidth;
    int width;

    public ResampleWorker(
            float[][][] pixelData,
            WritableRaster raster,
            int width,
            int height,
            int outWidth,
            int outHeight,
            double centerX,
            double centerY,
            double radialScale,
            Object[][] undistortionTransform,
            Object[][] transform,
            String transformType,
            double maxValue,
            double[] distortionCoefficients,
            double filterScale,
            double[][] inverseDistortionTransform, double[][] inverseTransform)
    {
        this.undistortionTransform = undistortionTransform;
        this.transform = transform;
        this.width = width;
        this.height = height;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radialScale = radialScale;
        this.distortionCoefficients = distortionCoefficients;
        this.transformType = transformType;
        this.pixelData = pixelData;
        this.raster = raster;
        this.bandCount = pixelData.length;
        this.maxValue = maxValue;
        this.filterScale = filterScale;
        this.inverseDistortionTransform = inverseDistortionTransform;
        this.inverseTransform = inverseTransform;
    }

    protected WritableRaster resample()
    {
        if (this.isCancelled())
        {
            return null;
        }
        else
        {
            this.setProgress(Math.min(1, 100));
            boolean multiBand;
            int threadCount = this.transform.length;
            // Per-band mode needs exactly one transform per band and more than one band, so a
            // single-band image always takes the shared path.
            if (this.bandCount == threadCount && this.bandCount != 1)
            {
                multiBand = true;
            }
            else
            {
                multiBand = false;
            }

            // Window width is ceil(2 * filterScale), raised to the next odd number when even: 1.2
            // gives 3, while 2.0 gives 4 and then 5.
            this.kernelSize = (int)Math.ceil(2.0 * this.filterScale);
            if ((this.kernelSize & 1) == 0)
            {
                ++this.kernelSize;
            }

            // Integer division happens before widening: kernelSize 5 gives halfKernelSize 2.0 and
            // centre index 2.
            this.halfKernelSize = (double)((this.kernelSize - 1) / 2);
            this.kernelCenterIndex = (this.kernelSize - 1) / 2;
            this.buildKernel(this.filterScale);
            // threadCount is reused here: it now counts the tasks, no longer the transforms.
            threadCount = AstroPixelProcessor.threadCount;
            if (this.isCancelled())
            {
                return null;
            }
            else
            {
                this.setProgress(Math.min(5, 100));
                // One extra row per chunk ensures full coverage: 1000 rows on 8 threads give
                // chunks of 126, the last spanning 882..1008, which its task trims to outHeight.
                int chunkSize = this.outHeight / threadCount + 1;
                int startRow;
                int[][] chunkRanges = new int[threadCount][2];

                for (startRow = 0; startRow < threadCount; ++startRow)
                {
                    chunkRanges[startRow][0] = startRow * chunkSize;
                    chunkRanges[startRow][1] = startRow * chunkSize + chunkSize;
                }
                ResampleBandWorker[] workers = new ResampleBandWorker[threadCount];
                for (startRow = 0; startRow < workers.length; ++startRow) {
                    workers[startRow] =
                            new ResampleBandWorker(this, chunkRanges[startRow][0],
                                    chunkRanges[startRow][1], this.maxValue, multiBand);
                    AstroPixelProcessor.executorA.submit(workers[startRow]);
                }
                // Tasks are awaited in order with a poll every millisecond; an interrupt here
                // cancels this worker, and any cancel cancels every unfinished task and returns
                // null.
                for (startRow = 0; startRow < workers.length; ++startRow) {
                    while (!workers[startRow].isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            for (int i = 0; i < workers.length; ++i) {
                                if (workers[i] != null) {
                                    if (!workers[i].isDone()) {
                                        workers[i].cancel(true);
                                    }

                                    workers[i] = null;
                                }
                            }

                            return null;
                        }
                        // Progress follows only the first task, mapped to 10 + 0.85 times its
                        // progress.
                        if (startRow == 0) {
                            this.setProgress(Math.min((int) ((double) workers[startRow].getProgress() * 0.85D) + 10, 100));
                        }
                    }
                    try {
                        // get rethrows a task's failure; an interrupt, a task exception (after the
                        // error dialog) or a cancelled task cancels the whole resample.
                        workers[startRow].get();
                        workers[startRow] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("BilinearResamplerWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        for (int i = 0; i < workers.length; ++i) {
                            if (workers[i] != null) {
                                if (!workers[i].isDone()) {
                                    workers[i].cancel(true);
                                }

                                workers[i] = null;
                            }
                        }

                        return null;
                    }
                }
                workers = null;
                if (this.isCancelled()) {
                    return null;
                } else {
                    this.setProgress(Math.min(95, 100));
                    // Input arrays are released on success, while the raster is kept and returned.
                    this.pixelData = null;
                    this.transform = null;
                    this.undistortionTransform = null;
                    this.inverseDistortionTransform = null;
                    this.inverseTransform = null;
                    this.windowKernel = null;
                    this.setProgress(Math.min(100, 100));
                    return this.raster;
                }
            }
        }
    }

    /**
     * Called on completion in every outcome; get turns an exception from resample into an error
     * dialog. All references, including the raster, are then dropped, so callers take the result
     * from get.
     */
    @Override
    public void done()
    {
        try
        {
            this.get();
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("NearestNeighbourResampler"));
        }
        catch (CancellationException e)
        {
        }

        this.pixelData = null;
        this.raster = null;
        this.transform = null;
        this.undistortionTransform = null;
        this.inverseDistortionTransform = null;
        this.inverseTransform = null;
        this.transformType = null;
        this.distortionCoefficients = null;
        this.windowKernel = null;
    }

    /**
     * Clamps to 0..max, upper bound first: 12 with max 10 gives 10 and -3 gives 0, and with a
     * negative max every value ends up 0.
     */
    static double clamp(double value, double max)
    {
        if (value > max)
        {
            value = max;
        }

        if (value < 0.0D)
        {
            value = 0.0D;
        }

        return value;
    }

    // Box kernel sampled kernelSamplesPerUnit times per pixel across the kernel width
    private void buildKernel(double scale)
    {
        // With 100 samples per unit and kernelSize 5, halfKernelSize 2 gives a table of ceil(4 *
        // 100 + 1) = 401 entries covering offsets -2 to 2.
        this.kernelSamplesPerUnit = 100.0D;
        double depth = (this.halfKernelSize * 2.0D);
        int kernelLength = (int)Math.ceil(depth * this.kernelSamplesPerUnit + 1.0D);
        this.windowKernel = new double[kernelLength];

        for (int index = 0; index < this.windowKernel.length; ++index)
        {
            double offset = -this.halfKernelSize + (double) index / this.kernelSamplesPerUnit;
            // Offsets are divided by scale, so entries are 1 where the distance is within scale/2:
            // with scale 1.5 and halfKernelSize 2, that is indexes 125 through 275.
            offset /= scale;

            if (Math.abs(offset) <= 0.5D)
            {
                this.windowKernel[index] = 1.0D;
            }
            else
            {
                this.windowKernel[index] = 0.0D;
            }
        }
    }

    @Override
    protected Object doInBackground()
    {
        return this.resample();
    }
}
