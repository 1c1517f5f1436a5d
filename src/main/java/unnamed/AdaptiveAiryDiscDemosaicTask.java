/*
 * Demosaics a Bayer-pattern raster as a background Swing task. It reads the raster size and Bayer
 * layout and works out where the four colour samples of each 2x2 block sit in an interleaved
 * three-channel array. It then splits the rows into overlapping bands and submits one worker per
 * band to the shared executor, choosing the worker class by the raster's data-buffer type. Every
 * worker is built with this task, so the sizes, offsets and data array set here must be in place
 * before submission. The task waits for the workers in index order, forwards the first worker's
 * progress, and cancels any remaining workers on interrupt, failure or cancellation; done() then
 * reports errors and drops every reference.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Produces no result value; progress is 1 at start, 35 to 95 while the first worker runs, and 100
 * on success.
 */
public class AdaptiveAiryDiscDemosaicTask extends SwingWorker<Void, Void>
{
    /**
     * 2^8-1 = 255, the largest unsigned 8-bit sample.
     */
    private static final short MAX_8BIT_VALUE= (short)(Math.pow(2, 8) - 1);
    /**
     * 2^16-1 = 65535, held as int because it exceeds the short range.
     */
    private static final int MAX_16BIT_VALUE= (int)(Math.pow(2, 16) - 1);
    /**
     * 2^32-1 = 4294967295, held as long because it exceeds the int range.
     */
    private static final long MAX_32BIT_VALUE= (long)(Math.pow(2, 32) - 1);
    /**
     * 2^32 divided by 4000, about 1073741.82; package-visible, like the other non-private fields,
     * so other code in the package can read it.
     */
    final static double SCALE_FACTOR= Math.pow(2, 32) / 4000.0;
        
    /**
     * Holds the samples that the workers process; its backing array is taken directly in demosaic
     * and the reference is dropped in done().
     */
    private WritableRaster raster;
    private String bayerPattern;
    
    /**
     * Read from the raster when demosaic starts, not in the constructor.
     */
    private int width;
    /**
     * Raster height rounded down to an even number so that every row belongs to a complete 2x2
     * Bayer block.
     */
    int height;
    private int dataType;
    
    /**
     * Always set to 3 in demosaic; together with width it gives rowStride, the number of array
     * elements per image row.
     */
    int channelCount;
    int rowStride;
    /**
     * Only the array that matches the buffer type is set; the others stay null.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    
    /**
     * Positions, in array elements, of the red, two green and blue samples relative to a block's
     * first element: column times channelCount plus channel index, plus rowStride for the lower
     * row. They are set before any worker is built.
     */
    int offset2= 0;
    int offset0= 0;
    int offset1= 0;
    int offset3= 0;
    
    /**
     * Only stores the arguments; width, height and the buffer are read later, when the task runs.
     */
    public AdaptiveAiryDiscDemosaicTask(WritableRaster raster, String bayerPattern)
    {
        this.raster= raster;
        this.bayerPattern= bayerPattern;
    }
    
    /**
     * Does all the work on the background thread and returns null on every path; cancellation or a
     * worker failure ends it early, without setting progress to 100.
     */
    protected Void demosaic()
    {
        // Returns before touching the raster if the task was cancelled before it started.
        if(isCancelled()) return null;
        int progress= 1;
        setProgress(progress);
        
        this.width= raster.getWidth();
        height= raster.getHeight();
        // An odd height such as 1001 becomes 1000, so the last row is left out of every band.
        if(height %2==1) height--;
        channelCount= 3;
        // For example, width 4000 gives 12000 elements per row.
        rowStride= channelCount*width;
        
        // A pattern string that matches none of the four names keeps the default RGGB layout.
        String type= "RGGB";
        if(bayerPattern.equals("RGGB")) type= "RGGB";
        else if(bayerPattern.equals("GBRG")) type= "GBRG";
        else if(bayerPattern.equals("BGGR")) type= "BGGR";
        else if(bayerPattern.equals("GRBG")) type= "GRBG";
        
        if(type.equals("RGGB"))
        {
            // RGGB puts red at pixel (0,0) channel 0, the greens at (1,0) and (0,1) channel 1, and
            // blue at (1,1) channel 2.
            offset0= 0; //RED
            offset1= channelCount+1; //GREEN
            offset2= rowStride+1; //GREEN
            offset3= rowStride+channelCount+2; //BLUE
        }
        else if(type.equals("GBRG"))
        {
            // GBRG puts red in the lower-left pixel and blue in the upper-right pixel.
            offset0= rowStride; //RED
            offset1= rowStride+channelCount+1; //GREEN
            offset2= 1; //GREEN
            offset3= channelCount+2; //BLUE
        }
        else if(type.equals("BGGR"))
        {
            // BGGR puts red in the lower-right pixel and blue at the block's first pixel.
            offset0= rowStride+channelCount; //RED
            offset1= rowStride+1; //GREEN
            offset2= channelCount+1; //GREEN
            offset3= 2; //BLUE
        }
        else if(type.equals("GRBG"))
        {
            // GRBG puts red in the upper-right pixel and blue in the lower-left pixel.
            offset0= channelCount; //RED
            offset1= 1; //GREEN
            offset2= rowStride+channelCount+1; //GREEN
            offset3= rowStride+2; //BLUE
        }
        
        // The buffer type alone picks the worker class and the data array below.
        dataType= this.raster.getDataBuffer().getDataType();
        
        AdaptiveAiryDiscDemosaicWorker[] byteWorkers= null;
        AdaptiveDemosaicWorker2[] shortWorkers= null;
        AdaptiveDemosaicWorker[] intWorkers= null;
        AiryDemosaicWorker[] floatWorkers= null;
        AiryDemosaicWorker2[] doubleWorkers= null;
        // One band and one worker per configured thread.
        int THREAD_COUNT= AstroPixelProcessor.threadCount;
        
        // each worker gets an even-sized band of rows, overlapping its neighbours by 2 rows
        int rowsPerWorker= (height/THREAD_COUNT)+1;
        // Keeping the band size even means every band starts, and with the 2-row margins every
        // range starts, on an even row, which is the top of a Bayer block.
        if(rowsPerWorker%2!=0) rowsPerWorker++;
        int[][] startStop= new int[THREAD_COUNT][2];
        for(int ii=0;ii<THREAD_COUNT;ii++)
        {
            // Example: height 1000 and 8 threads give 126 rows per worker. Worker 0 gets rows -2
            // to 128, worker 1 gets 124 to 254, and worker 7 gets 880 to 1010. So the first start
            // is below 0, the last stop can pass height, and adjacent ranges share 4 rows.
            startStop[ii][0]= (ii*rowsPerWorker)-2;
            startStop[ii][1]= ((ii+1)*rowsPerWorker)+2;
        }
        
        if(dataType == DataBuffer.TYPE_BYTE)
        {
            // getData returns the raster's own backing array rather than a copy, so anything
            // written to it changes the raster.
            this.byteData= ((DataBufferByte)this.raster.getDataBuffer()).getData();
            
            byteWorkers= new AdaptiveAiryDiscDemosaicWorker[THREAD_COUNT];
            
            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Each worker gets this task and its row range; all workers are submitted before
                // any of them is waited on.
                byteWorkers[ii]= new AdaptiveAiryDiscDemosaicWorker(this, startStop[ii][0], startStop[ii][1]);
                AstroPixelProcessor.executorA.submit(byteWorkers[ii]);
            }

            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Polls every millisecond instead of blocking, so the first worker's progress can
                // be forwarded while it runs.
                while(!byteWorkers[ii].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        // An interrupt during the sleep cancels every worker that is not yet done
                        // and returns at once, without calling this task's own cancel.
                        if(byteWorkers!=null)
                        {
                            for(int jj=0;jj<byteWorkers.length;jj++)
                            {
                                if(byteWorkers[jj]!=null)
                                {
                                    if(!byteWorkers[jj].isDone()) byteWorkers[jj].cancel(true);
                                    byteWorkers[jj]= null;
                                }
                            }
                            byteWorkers= null;
                        }
                        return null;
                    }
                    // Only worker 0 is tracked: its 0 to 100 maps to 35 to 95, so a worker
                    // progress of 50 gives 65.
                    if(ii==0) setProgress((int)((byteWorkers[ii].getProgress() * 0.6) + 35.0));
                }

                try
                {
                    // get() rethrows a worker's failure as ExecutionException and its cancellation
                    // as CancellationException; each of these cancels this task, so the check
                    // below stops the remaining workers.
                    byteWorkers[ii].get();
                    byteWorkers[ii]= null;
                }
                catch(InterruptedException ex)
                {
                    cancel(true);
                }
                catch(ExecutionException ex)
                {
                    // Shows the worker's failure to the user before cancelling this task.
                    WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch(CancellationException ex)
                {
                    cancel(true);
                }

                // Workers after a failed one are cancelled even while running; since workers are
                // joined in index order, a later worker's failure is only noticed once every
                // earlier worker has finished.
                if(isCancelled())
                {
                    if(byteWorkers!=null)
                    {
                        for(int jj=0;jj<byteWorkers.length;jj++)
                        {
                            if(byteWorkers[jj]!=null)
                            {
                                if(!byteWorkers[jj].isDone()) byteWorkers[jj].cancel(true);
                                byteWorkers[jj]= null;
                            }
                        }
                        byteWorkers= null;
                    }
                    return null;
                }
            }
            byteWorkers= null;
        }
        else if(dataType==DataBuffer.TYPE_SHORT | dataType==DataBuffer.TYPE_USHORT)
        {
            if(dataType==DataBuffer.TYPE_USHORT)
            {
                this.shortData= ((DataBufferUShort)this.raster.getDataBuffer()).getData();
            }
            else if(dataType==DataBuffer.TYPE_SHORT)
            {
                this.shortData= ((DataBufferShort)this.raster.getDataBuffer()).getData();
            }
            
            shortWorkers= new AdaptiveDemosaicWorker2[THREAD_COUNT];
            
            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Follows the same submit, poll, join and cancel sequence as the byte branch,
                // using the 16-bit array.
                shortWorkers[ii]= new AdaptiveDemosaicWorker2(this, startStop[ii][0], startStop[ii][1]);
                AstroPixelProcessor.executorA.submit(shortWorkers[ii]);
            }

            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                while(!shortWorkers[ii].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        if(shortWorkers!=null)
                        {
                            for(int jj=0;jj<shortWorkers.length;jj++)
                            {
                                if(shortWorkers[jj]!=null)
                                {
                                    if(!shortWorkers[jj].isDone()) shortWorkers[jj].cancel(true);
                                    shortWorkers[jj]= null;
                                }
                            }
                            shortWorkers= null;
                        }
                        return null;
                    }
                    if(ii==0) setProgress((int)((shortWorkers[ii].getProgress() * 0.6) + 35.0));
                }

                try
                {
                    shortWorkers[ii].get();
                    shortWorkers[ii]= null;
                }
                catch(InterruptedException ex)
                {
                    cancel(true);
                }
                catch(ExecutionException ex)
                {
                    // Only the reported worker name differs from the other branches.
                    WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch(CancellationException ex)
                {
                    cancel(true);
                }

                if(isCancelled())
                {
                    if(shortWorkers!=null)
                    {
                        for(int jj=0;jj<shortWorkers.length;jj++)
                        {
                            if(shortWorkers[jj]!=null)
                            {
                                if(!shortWorkers[jj].isDone()) shortWorkers[jj].cancel(true);
                                shortWorkers[jj]= null;
                            }
                        }
                        shortWorkers= null;
                    }
                    return null;
                }
            }
            shortWorkers= null;
        }
        else if(dataType==DataBuffer.TYPE_INT)
        {
            // Same backing-array access as the byte branch, for 32-bit samples.
            this.intData= ((DataBufferInt)this.raster.getDataBuffer()).getData();
            
            intWorkers= new AdaptiveDemosaicWorker[THREAD_COUNT];
            
            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Same submit, poll, join and cancel sequence as the byte branch.
                intWorkers[ii]= new AdaptiveDemosaicWorker(this, startStop[ii][0], startStop[ii][1]);
                AstroPixelProcessor.executorA.submit(intWorkers[ii]);
            }

            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                while(!intWorkers[ii].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        if(intWorkers!=null)
                        {
                            for(int jj=0;jj<intWorkers.length;jj++)
                            {
                                if(intWorkers[jj]!=null)
                                {
                                    if(!intWorkers[jj].isDone()) intWorkers[jj].cancel(true);
                                    intWorkers[jj]= null;
                                }
                            }
                            intWorkers= null;
                        }
                        return null;
                    }
                    if(ii==0) setProgress((int)((intWorkers[ii].getProgress() * 0.6) + 35.0));
                }

                try
                {
                    intWorkers[ii].get();
                    intWorkers[ii]= null;
                }
                catch(InterruptedException ex)
                {
                    cancel(true);
                }
                catch(ExecutionException ex)
                {
                    WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch(CancellationException ex)
                {
                    cancel(true);
                }

                if(isCancelled())
                {
                    if(intWorkers!=null)
                    {
                        for(int jj=0;jj<intWorkers.length;jj++)
                        {
                            if(intWorkers[jj]!=null)
                            {
                                if(!intWorkers[jj].isDone()) intWorkers[jj].cancel(true);
                                intWorkers[jj]= null;
                            }
                        }
                        intWorkers= null;
                    }
                    return null;
                }
            }
            intWorkers= null;
        }
        else if(dataType==DataBuffer.TYPE_FLOAT)
        {
            // In this class's own naming, float data goes to AiryDemosaicWorker2 and double data
            // goes to AiryDemosaicWorker (doubleWorkers and floatWorkers).
            this.floatData= ((DataBufferFloat)this.raster.getDataBuffer()).getData();
            
            doubleWorkers= new AiryDemosaicWorker2[THREAD_COUNT];
            
            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Same sequence as the byte branch, using the float array.
                doubleWorkers[ii]= new AiryDemosaicWorker2(this, startStop[ii][0], startStop[ii][1]);
                AstroPixelProcessor.executorA.submit(doubleWorkers[ii]);
            }

            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                while(!doubleWorkers[ii].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        if(doubleWorkers!=null)
                        {
                            for(int jj=0;jj<doubleWorkers.length;jj++)
                            {
                                if(doubleWorkers[jj]!=null)
                                {
                                    if(!doubleWorkers[jj].isDone()) doubleWorkers[jj].cancel(true);
                                    doubleWorkers[jj]= null;
                                }
                            }
                            doubleWorkers= null;
                        }
                        return null;
                    }
                    if(ii==0) setProgress((int)((doubleWorkers[ii].getProgress() * 0.6) + 35.0));
                }

                try
                {
                    doubleWorkers[ii].get();
                    doubleWorkers[ii]= null;
                }
                catch(InterruptedException ex)
                {
                    cancel(true);
                }
                catch(ExecutionException ex)
                {
                    WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch(CancellationException ex)
                {
                    cancel(true);
                }

                if(isCancelled())
                {
                    if(doubleWorkers!=null)
                    {
                        for(int jj=0;jj<doubleWorkers.length;jj++)
                        {
                            if(doubleWorkers[jj]!=null)
                            {
                                if(!doubleWorkers[jj].isDone()) doubleWorkers[jj].cancel(true);
                                doubleWorkers[jj]= null;
                            }
                        }
                        doubleWorkers= null;
                    }
                    return null;
                }
            }
            doubleWorkers= null;
        }
        else if(dataType==DataBuffer.TYPE_DOUBLE)
        {
            this.doubleData= ((DataBufferDouble)this.raster.getDataBuffer()).getData();   
            
            floatWorkers= new AiryDemosaicWorker[THREAD_COUNT];
            
            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                // Same sequence as the byte branch, using the double array.
                floatWorkers[ii]= new AiryDemosaicWorker(this, startStop[ii][0], startStop[ii][1]);
                AstroPixelProcessor.executorA.submit(floatWorkers[ii]);
            }

            for(int ii=0;ii<THREAD_COUNT;ii++)
            {
                while(!floatWorkers[ii].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex)
                    {
                        if(floatWorkers!=null)
                        {
                            for(int jj=0;jj<floatWorkers.length;jj++)
                            {
                                if(floatWorkers[jj]!=null)
                                {
                                    if(!floatWorkers[jj].isDone()) floatWorkers[jj].cancel(true);
                                    floatWorkers[jj]= null;
                                }
                            }
                            floatWorkers= null;
                        }
                        return null;
                    }
                    if(ii==0) setProgress((int)((floatWorkers[ii].getProgress() * 0.6) + 35.0));
                }

                try
                {
                    floatWorkers[ii].get();
                    floatWorkers[ii]= null;
                }
                catch(InterruptedException ex)
                {
                    cancel(true);
                }
                catch(ExecutionException ex)
                {
                    WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch(CancellationException ex)
                {
                    cancel(true);
                }

                if(isCancelled())
                {
                    if(floatWorkers!=null)
                    {
                        for(int jj=0;jj<floatWorkers.length;jj++)
                        {
                            if(floatWorkers[jj]!=null)
                            {
                                if(!floatWorkers[jj].isDone()) floatWorkers[jj].cancel(true);
                                floatWorkers[jj]= null;
                            }
                        }
                        floatWorkers= null;
                    }
                    return null;
                }
            }
            floatWorkers= null;
        }
        else
        {
            // Any other buffer type cancels the task, so no worker runs and the check below
            // returns.
            cancel(true);
        }

        if(isCancelled()) return null;
        
        // Drops this task's references to the sample array once all bands are finished; the raster
        // keeps its buffer.
        byteData= null;
        shortData= null;
        intData= null;
        floatData= null;
        doubleData= null;        

        if(isCancelled()) return null;
        
        // Reached only when every worker finished without failure or cancellation.
        progress=100;
        setProgress(progress);
        
        return null;
    }

    @Override
    protected Void doInBackground()
    {
        // SwingWorker calls this on a background thread after execute().
        return demosaic();
    }

    @Override
    public void done()
    {
        try
        {
            // get() rethrows any exception that escaped demosaic; the value itself is always null.
            Void result= get();
        }
        catch(InterruptedException ex)
        {
            // do nothing
        }
        catch(ExecutionException ex)
        {
            WorkerErrorDialog.showWorkerError(ex, new String("DemosaicAdaptiveAiryDisc"));
        }
        catch(CancellationException ex)
        {
            // do nothing
        }
        
        // Releases the raster and the arrays so this task no longer keeps the image reachable.
        raster= null;
        bayerPattern= null;
        shortData= null;
        byteData= null;
        intData= null;
        floatData= null;
        doubleData= null;
    }
    
    /**
     * Limits the value to 0 to 255 and drops the fraction: 300.7 gives 255, -4 gives 0, 12.9 gives
     * 12. 255 casts to byte -1, whose bits 0xFF read as 255 when treated as unsigned. NaN passes
     * both tests and casts to 0.
     */
    static byte clampToByte(double value)
    {
         if(value>MAX_8BIT_VALUE) value=MAX_8BIT_VALUE;
         if(value<0.0d) value=0.0d; 
         return (byte)value;
    }

    /**
     * Limits the value to 0 to 65535; results above 32767 become negative shorts whose bits are
     * the unsigned value, so 65535 gives -1, bits 0xFFFF.
     */
    static short clampToShort(double value)
    {
         if(value >(MAX_16BIT_VALUE)) value=MAX_16BIT_VALUE;
         if(value<0.0d) value=0.0d; 
         return (short)value;
    }

    /**
     * Limits the value to 0 to 4294967295. The cast goes through long because a direct
     * double-to-int cast saturates at 2147483647, whereas (int)(long)4294967295.0 keeps the low 32
     * bits and gives -1, bits 0xFFFFFFFF.
     */
    static int clampToInt(double value)
    {
         if(value>MAX_32BIT_VALUE) value=MAX_32BIT_VALUE;
         if(value<0.0d) value=0.0;
         return (int) (long) value;
    }

    /**
     * Takes the upper bound from the caller, since floating-point samples have no fixed maximum;
     * the lower bound is 0.
     */
    static float clampToFloat(double value, double max_value)
    {
         if(value>max_value) value= max_value;
         if(value<0.0d) value=0.0;
         return (float)value;
    }

    /**
     * Same limits as clampToFloat, without narrowing to float.
     */
    static double clampToDouble(double value, double max_value)
    {
         if(value>max_value) value=max_value;
         if(value<0.0d) value=0.0; 
         return value;
    }
}
