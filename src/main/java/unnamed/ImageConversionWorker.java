/*
 * Background Swing task that runs a colour conversion over images[1] by splitting it into chunks
 * and running them on the shared executor AstroPixelProcessor.executorA. A float,
 * pixel-interleaved raster is shared through pixelData and given to ColorCalibrationWorker jobs as
 * ranges of whole RGB triplets; any other raster is given to PixelConversionWorker jobs as row
 * ranges. Each job receives this instance, so the matrix, additive terms, background levels,
 * maximum, fullwidth and pixelData fields are state shared with them. The jobs are polled in
 * submission order while progress is reported. Cancellation, interruption or a job failure cancels
 * the unfinished jobs and makes the result null; otherwise the input array is returned.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageConversionWorker extends SwingWorker
{
    /**
     * Only index 1 is read here, and the same array object is the successful result.
     */
    Object[] images;
    double[][] multiplyMatrix;
    double[] additiveTerms;
    double[] backgroundLevels;
    double maxPixelValue;
    /**
     * Set in process before any chunk job is created, so jobs built afterwards can read the image
     * width through the owner.
     */
    int fullwidth;


    public ImageConversionWorker(Object[] input_images, double[][] multiplyMatrix, 
            double[] additiveTerms, double[] backgroundLevels, 
            double maxPixelValue)
    {
        this.images = input_images;
        this.multiplyMatrix = multiplyMatrix;
        this.additiveTerms = additiveTerms;
        this.backgroundLevels = backgroundLevels;
        this.maxPixelValue = maxPixelValue;
    };
    
    /**
     * Runs off the event thread; the value returned here is what get() yields in done().
     */
    @Override
    protected Object doInBackground()
    {
        return process();
    };
    /**
     * The raster's own float array, set only on the float path and cleared once every chunk has
     * finished.
     */
    float[] pixelData;
    
    /**
     * Returns images on success and null when cancelled before or during the work, when
     * interrupted in the float path, or after a chunk failure that cancels this task.
     */
    protected Object[] process()
    {
        if (this.isCancelled()){ return null; };
        // Reports 1 at once so progress is non-zero before any chunk work starts.
        setProgress(1);
        int fullheight = ((BufferedImage)images[1]).getHeight();
        fullwidth = ((BufferedImage)images[1]).getWidth();
        
        // Must be at least 1, because both the pixel count and the row count are divided by it.
        int threadCount = AstroPixelProcessor.threadCount;
        // Only a float buffer can be cast to DataBufferFloat.
        if ((((BufferedImage)images[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) 
            && (((BufferedImage)images[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel))
        {
            pixelData = ((DataBufferFloat)(((BufferedImage)images[1]).getRaster().getDataBuffer())).getData();
            // Treats the buffer as three interleaved floats per pixel, so pixelCount counts RGB
            // triplets and every range boundary is a multiple of 3.
            int pixelCount = pixelData.length / 3;
            
            // split the interleaved buffer into per-thread ranges of whole RGB pixels
            int pixelsPerThread = pixelCount / threadCount;
            // The first extraPixels threads take one extra pixel. Example: 10 pixels on 4 threads give
            // 3,3,2,2 pixels, i.e. float ranges 0-9, 9-18, 18-24, 24-30.
            int extraPixels = pixelCount % threadCount;
            // The loop below always breaks once the ranges reach the buffer end, so the default of
            // 1 only stands for a single-chunk split.
            int nr6, pixelChunkCount = 1;
            int[][] pixelRanges = new int[threadCount][2];
            for (nr6 = 0; nr6 < threadCount; nr6++)
            {
                if (nr6 == 0)
                {
                    pixelRanges[nr6][0] = 0;
                }
                else
                {
                    pixelRanges[nr6][0] = pixelRanges[(nr6 - 1)][1];
                };
                if (extraPixels > 0)
                {
                    pixelRanges[nr6][1] = pixelRanges[nr6][0] + (pixelsPerThread + 1)*3;
                    extraPixels --;
                }
                else
                {
                    pixelRanges[nr6][1] = pixelRanges[nr6][0] + pixelsPerThread*3;
                };
                // Stops once the range reaches the buffer end, so with fewer pixels than threads
                // only pixelChunkCount chunks exist and zero-size chunks are never made.
                if (pixelRanges[nr6][1] == pixelCount*3)
                {
                    // Example: 2 pixels on 4 threads give ranges 0-3 and 3-6; 6 equals 2*3, so
                    // only 2 chunks are made.
                    pixelChunkCount = nr6 + 1;
                    break;
                };
            };
            
            // Sized for threadCount but only the first pixelChunkCount slots are filled; the
            // cleanup loops skip the null slots.
            ColorCalibrationWorker[] calibrationWorkers = new ColorCalibrationWorker[threadCount];
            for (nr6 = 0; nr6 < pixelChunkCount; nr6++)
            {
                calibrationWorkers[nr6] = new ColorCalibrationWorker(this, pixelRanges[nr6][0], pixelRanges[nr6][1]);
                AstroPixelProcessor.executorA.submit(calibrationWorkers[nr6]);
            };
            // Waits for the chunks one after another in submission order, polling every
            // millisecond instead of blocking.
            for (nr6 = 0; nr6 < pixelChunkCount; nr6++)
            {
                while (!calibrationWorkers[nr6].isDone())
                {
                    try {Thread.sleep(1);} 
                    catch (InterruptedException ine){ if (calibrationWorkers != null) {for (int nr7 = 0; nr7 < threadCount; nr7++) {if (calibrationWorkers[nr7] != null) {if (!calibrationWorkers[nr7].isDone()){ calibrationWorkers[nr7].cancel(true); }; calibrationWorkers[nr7] = null; }; }; calibrationWorkers = null; }; return null;};
                    // Progress follows the first chunk only, mapping its 0 to 100 onto 50 to 99;
                    // for example a chunk progress of 40 reports 50 + 19.6, truncated to 69.
                    if (nr6 == 0)
                        setProgress((int)(50 + 0.49*calibrationWorkers[nr6].getProgress()));
                };
                try 
                { 
                    // get() rethrows an exception from the chunk as ExecutionException, which is
                    // reported below.
                    calibrationWorkers[nr6].get(); 
                    calibrationWorkers[nr6] = null; 
                }
                catch (InterruptedException ie) 
                { 
                    cancel(true); 
                }
                catch(ExecutionException ee) 
                { 
                    // After the error dialog, this task is cancelled so the check below stops the
                    // remaining chunks.
                    WorkerErrorDialog.showWorkerError(ee, new String("StarColorCalibrationFloatBufferWorker")); 
                    cancel(true); 
                }
                catch(CancellationException ce) 
                { 
                    cancel(true); 
                };
                // Any of the three catches leaves this task cancelled, so unfinished chunks are
                // cancelled and null is returned.
                if (this.isCancelled())
                {
                    if (calibrationWorkers != null) {for (int nr15 = 0; nr15 < threadCount; nr15++) {if (calibrationWorkers[nr15] != null) {if (!calibrationWorkers[nr15].isDone()){ calibrationWorkers[nr15].cancel(true); }; calibrationWorkers[nr15] = null; }; }; calibrationWorkers = null; }; return null;
                };
            };
            // Drops the references so the chunk objects and the shared float array can be
            // collected.
            calibrationWorkers = null;
            pixelRanges = null;
            pixelData = null;
        }
        else
        {
            // split the image rows into per-thread ranges
            int rowsPerThread = fullheight / threadCount;
            // Same split as the float path, in rows: a height of 10 on 4 threads gives row ranges
            // 0-3, 3-6, 6-8 and 8-10.
            int extraRows = fullheight % threadCount;
            int nr17, rowChunkCount = 1;
            int[][] rowRanges = new int[threadCount][2];
            for (nr17 = 0; nr17 < threadCount; nr17++)
            {
                if (nr17 == 0)
                {
                    rowRanges[nr17][0] = 0;
                }
                else
                {
                    rowRanges[nr17][0] = rowRanges[(nr17 - 1)][1];
                };
                if (extraRows > 0)
                {
                    rowRanges[nr17][1] = rowRanges[nr17][0] + rowsPerThread + 1;
                    extraRows --;
                }
                else
                {
                    rowRanges[nr17][1] = rowRanges[nr17][0] + rowsPerThread;
                };
                // A height of 0 matches on the first pass, so one chunk with the empty range 0-0
                // is still submitted.
                if (rowRanges[nr17][1] == fullheight)
                {
                    rowChunkCount = nr17 + 1; 
                    break;
                };
            };
            
            if (this.isCancelled()){ return null; };
            // Unlike the float path, this array is sized to exactly the number of chunks.
            PixelConversionWorker[] conversionWorkers = new PixelConversionWorker[rowChunkCount];
            for (int i57 = 0; i57 < rowChunkCount; i57++)
            {
                conversionWorkers[i57] = new PixelConversionWorker(this, rowRanges[i57][0], rowRanges[i57][1]);
                AstroPixelProcessor.executorA.submit(conversionWorkers[i57]);
            };
            
            for (int i54 = 0; i54 < rowChunkCount; i54++)
            {
                while (!(conversionWorkers[i54].isDone()))
                {
                    // Here an interrupt is ignored; stopping relies only on the isCancelled check
                    // that follows.
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ir5)
                    {
                        //do nothing
                    };
                    // Checked on every poll, so cancelling this task stops all chunks within about
                    // a millisecond.
                    if (this.isCancelled())
                    { 
                        for (int nr7 = 0; nr7 < conversionWorkers.length; nr7++)
                        {
                            if (conversionWorkers[nr7] != null)
                            {
                                if (!conversionWorkers[nr7].isDone()){ conversionWorkers[nr7].cancel(true); }; 
                                conversionWorkers[nr7] = null;
                            };
                        };
                        conversionWorkers = null; 
                        return null; 
                    };
                    // Scales by chunk index over threadCount: waiting on chunk 1 of 4 threads
                    // reports 5 + 90*0.5 = 50.
                    setProgress((int)(5.0 + 90.0*((i54+1.0)/threadCount)));
                };
                try 
                { 
                    // A failure here cancels this task; the next chunk still pending sees the
                    // cancel in its poll loop and stops all chunks.
                    conversionWorkers[i54].get();
                    conversionWorkers[i54] = null;
                }
                catch (InterruptedException ie3) 
                { 
                    cancel(true); 
                }
                catch(ExecutionException ee3) 
                {
                    WorkerErrorDialog.showWorkerError(ee3, new String("ConvertPixelsWorker")); 
                    cancel(true); 
                }
                catch(CancellationException ce3) 
                {
                    cancel(true); 
                };
            };
            // Catches chunk failures that cancelled this task after the last chunk finished, so
            // null is returned instead of images.
            if (this.isCancelled()){ return null; };
            conversionWorkers = null;
            rowRanges = null;
        };
        return images;
    };
    /**
     * Limits a value to the range 0 to maxval: with maxval 1.0, 1.2 becomes 1.0 and -0.1 becomes
     * 0.0; NaN fails both tests and is returned unchanged.
     */
    static double clampDouble(double inright, double maxval)
    {
        if (inright > maxval)
        {
            inright = maxval;
        }
        else if (inright < 0D)
        {
            inright = 0D;
        };
        return inright;
    };
    /**
     * Float version of clampDouble; the float is widened to double to compare with maxval, and the
     * upper limit is narrowed back to float.
     */
    static float clampFloat(float inright, double maxval)
    {
        if (inright > maxval)
        {
            inright = (float)maxval;
        }
        else if (inright < 0F)
        {
            inright = 0F;
        };
        return inright;
    };

    /**
     * Runs on the event thread after process ends; get() brings up any exception thrown by process
     * so it can be shown, while cancellation is ignored.
     */
    @Override
    public void done()
    {
        try
        {    
           get(); 
        }
        catch (InterruptedException icb)
        {
            //do nothing
        }
        catch (ExecutionException cek)
        {
            WorkerErrorDialog.showWorkerError(cek, new String("StarColorCalibrationImageConverter"));
        }
        catch (CancellationException ecb)
        {
            //cancelled, do nothing
        };
        // The result has already been handed out by get(), so clearing these fields only drops
        // this worker's references.
        images = null;
        multiplyMatrix = null;
        additiveTerms = null;
        backgroundLevels = null;
    };
};
