/*
 * Runs a parallel pass over a Bayer-patterned raster by splitting its rows into overlapping bands
 * and giving each band to a task suited to the raster's buffer type, all submitted to a shared
 * executor. The worker reads the raster's size and works out where the red, the two green and the
 * blue samples sit inside a 2x2 cell of a three-sample interleaved array. It also places the
 * raster's backing array in one of its package-visible fields. Each task receives this worker and
 * its row range, so those fields and offsets are the state the tasks share. Tasks are waited on in
 * index order, and only the first task's progress is forwarded. Interruption, cancellation or a
 * failed task stops the remaining tasks, and done() reports any failure and releases the raster
 * and arrays.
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
 * SwingWorker whose background step is demosaic; the task classes it creates are handed this
 * instance and read its package-visible fields, so width, height, strides, offsets and the data
 * array must all be set before any task is submitted.
 */
public class OiiiDemosaicWorker extends SwingWorker
{
    // "Constants"
    static final short BYTE_MAX = (short) (Math.pow(2.0, 8.0) - 1.0d);
    /**
     * USHORT_MAX is 65535 and UINT_MAX is 4294967295, the tops of the unsigned 16 and 32 bit
     * ranges; as with BYTE_MAX (255 in a short), each is held in a wider signed type because the
     * value does not fit the signed type of the same width.
     */
    static final int USHORT_MAX = (int) (Math.pow(2.0, 16.0) - 1.0d);
    static final long UINT_MAX = (long) (Math.pow(2.0, 32.0) - 1.0d);
    /**
     * Evaluates to 2^32 / 4000, about 1073741.824.
     */
    static final double INT_SCALE = Math.pow(2.0, 32.0) / 4000.0;
    
    // Private Member Variables
    private WritableRaster raster;
    /**
     * Compared with case-sensitive equals in demosaic, so it must be non-null by then or equals
     * throws NullPointerException.
     */
    private String bayerPattern;

    // Data variables used by the demosaic tasks
    private int width;
    /**
     * Rows the tasks work over; demosaic lowers an odd height by one, so 1001 rows become 1000 and
     * the last row lies outside every 2x2 cell.
     */
    int height;
    private int dataType;
    /**
     * Samples per pixel in the interleaved array, fixed at 3 by demosaic; the offsets below add 0,
     * 1 or 2 to a pixel's index to pick its red, green or blue sample.
     */
    int pixelStride;
    int rowStride;
    /**
     * Only the array matching the raster's buffer type is filled for a run; signed and unsigned 16
     * bit buffers both use shortData.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    
    /**
     * Array offsets from the first sample of a 2x2 cell's top-left pixel, each built as row *
     * rowStride + column * pixelStride + channel, with channel 0 for red, 1 for green and 2 for
     * blue.
     */
    int greenOffsetA = 0;
    int redOffset = 0;
    int greenOffsetB = 0;
    int blueOffset = 0;
   
    // Constructors
    // raster - The raster to process
    // bayerPattern - The Bayer pattern of the raster (RGGB, GBRG, BGGR or GRBG)
    public OiiiDemosaicWorker(WritableRaster raster, String bayerPattern)
    {
	// Only stores the arguments; size, strides and offsets are derived when demosaic runs, so the
	// raster's dimensions are read at that time.
	this.raster = raster;
        this.bayerPattern = bayerPattern;
    }

    /**
     * Runs on the background thread through doInBackground: fills the shared fields, splits the
     * rows into bands, submits one task per band for the raster's buffer type, then waits on them
     * in index order. It returns null on every path, so callers learn the outcome from progress,
     * cancellation and done().
     */
    protected Void demosaic()
    {
        
	// Skips all setup when the worker was cancelled before it started.
	if(isCancelled())
            return null;
        
        // Progress 1 marks the start; the next value set is at least 35, once polling of the first
        // task begins.
        setProgress(1);
        
        width = raster.getWidth();
        height = raster.getHeight();
        
        // If height is odd, make even
        if((height % 2) == 1)
            height--;
        
        pixelStride = 3;
        // For example, width 4000 gives rowStride 12000, so moving one row down adds 12000 to an
        // array index.
        rowStride = pixelStride * width;    // Stride is the horizontal width translated into coordinates in the array
        // Starts as RGGB, so a pattern string matching none of the four names below is processed
        // as RGGB.
        String bayerPatternStandard = "RGGB";
        
        if(bayerPattern.equals("RGGB"))
        {
            bayerPatternStandard = "RGGB";
        }
        
        else if(bayerPattern.equals("GBRG"))
        {
            bayerPatternStandard = "GBRG";
        }
        
        else if(bayerPattern.equals("BGGR"))
        {
            bayerPatternStandard = "BGGR";
        }
        
        else if(bayerPattern.equals("GRBG"))
        {
            bayerPatternStandard = "GRBG";
        }
        
        // Offsets of the color channels within a 2x2 Bayer cell, depending on the pattern
        if(bayerPatternStandard.equals("RGGB"))
        {
            // Red at the top-left pixel, green at bottom-left and top-right, blue at bottom-right;
            // with width 4000 these offsets are 0, 12001, 4 and 12005.
            redOffset = 0;
            greenOffsetA = rowStride + 1;
            greenOffsetB = pixelStride + 1;
            blueOffset = rowStride + pixelStride + 2;
        }
        
        else if(bayerPatternStandard.equals("GBRG"))
        {
            // Red at bottom-left, green at top-left and bottom-right, blue at top-right
            // (pixelStride + 2 = 5).
            redOffset = rowStride;
            greenOffsetA = 1;
            greenOffsetB = rowStride + pixelStride + 1;
            blueOffset = pixelStride + 2;
        }
        
        else if(bayerPatternStandard.equals("BGGR"))
        {
            // Red at bottom-right, green at top-right and bottom-left, blue at the top-left pixel
            // (offset 2).
            redOffset = rowStride + pixelStride;
            greenOffsetA = pixelStride + 1;
            greenOffsetB = rowStride + 1;
            blueOffset = 2;
        }
        
        else if(bayerPatternStandard.equals("GRBG"))
        {
            // Red at top-right (offset 3), green at bottom-right and top-left, blue at
            // bottom-left.
            redOffset = pixelStride;
            greenOffsetA = rowStride + pixelStride + 1;
            greenOffsetB = 1;
            blueOffset = rowStride + 2;
        }
        
        // The buffer type decides which array field is filled and which task class runs below.
        dataType = raster.getDataBuffer().getDataType();
        
        // The number of parallel tasks comes from AstroPixelProcessor.threadCount. Each task gets one horizontal band of
        // rows.
        int taskCount = AstroPixelProcessor.threadCount;
        int[][] rows;
        // Integer division plus one makes taskCount * rowsPer exceed height, so the bands reach
        // past the last row: height 1000 over 8 tasks gives 125 + 1 = 126, covering 1008 rows.
        // taskCount must be at least 1, or this division throws ArithmeticException.
        int rowsPer = (height / taskCount) + 1;
        
        // Make sure rows per task are even
        if(rowsPer % 2 != 0)
        {
            // An even band size keeps every band start on an even row, the top of a 2x2 cell;
            // height 498 over 4 tasks gives 125, raised to 126.
            rowsPer++;
        }
        
        rows = new int[taskCount][2];
        
        // Divide rows into pieces
        for(int i = 0; i < taskCount; i++)
        {
            // Each band is widened by 2 rows on both sides, so neighbours overlap and the first
            // band starts at row -2: with rowsPer 126, task 0 gets -2 to 128, task 1 gets 124 to
            // 254, and with 8 tasks the last gets 880 to 1010. These raw bounds, below 0 or past
            // height, are passed to the tasks as they are.
            rows[i][0] = (i * rowsPer) - 2;
            rows[i][1] = ((i + 1) * rowsPer) + 2;
        }
        
        if(dataType == DataBuffer.TYPE_BYTE)
        {
            // Get the actual data buffer to directly manipulate it
            byteData = ((DataBufferByte) raster.getDataBuffer()).getData();
            
            // One task per band, each given this worker, whose byteData field holds the raster's
            // array.
            ByteDemosaicTask[] byteOIIIDemosaicTasks = new ByteDemosaicTask[taskCount];
            
            for(int i = 0; i < taskCount; i++)
            {
                byteOIIIDemosaicTasks[i] = new ByteDemosaicTask(this, rows[i][0], rows[i][1]);
                // All tasks are queued on executorA before any is waited on, so they can run
                // concurrently.
                AstroPixelProcessor.executorA.submit(byteOIIIDemosaicTasks[i]);
            }
            
            // Tasks are waited on in index order; a later task that finished early is simply found
            // done when its turn comes.
            for(int i = 0; i < taskCount; i++)
            {
                // Polls every millisecond instead of blocking in get, which lets the loop forward
                // the first task's progress while it runs.
                while(!byteOIIIDemosaicTasks[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException e)
                    {
                        // An interrupt while sleeping cancels every task not yet finished and
                        // returns at once, without marking this worker cancelled and without
                        // setting progress to 100.
                        if(byteOIIIDemosaicTasks != null)
                        {
                            for(int k = 0; k < taskCount; k++)
                            {
                                if(byteOIIIDemosaicTasks[k] != null)
                                {
                                    if(!byteOIIIDemosaicTasks[k].isDone())
                                        byteOIIIDemosaicTasks[k].cancel(true);

                                    byteOIIIDemosaicTasks[k] = null;
                                }
                            }
                            
                            byteOIIIDemosaicTasks = null;
                        }
                        
                        return null;
                    }
                    
                    if(i == 0)
                    {
                        // Task 0's progress is mapped to 35 plus 60 percent of it, truncated: a
                        // task progress of 50 gives 35 + 30 = 65, and 33 gives 35 + 19 = 54. Later
                        // tasks do not move the shown progress.
                        setProgress(35 + (int) (0.60 * byteOIIIDemosaicTasks[i].getProgress()));
                    }
                }
                
                try
                {
                    // get rethrows a failure inside the task as ExecutionException; the reference
                    // is cleared after a clean finish so the cancellation sweep below skips it.
                    byteOIIIDemosaicTasks[i].get();
                    byteOIIIDemosaicTasks[i] = null;
                }

                catch(InterruptedException e)
                {
                    cancel(true);
                }

                catch(ExecutionException e)
                {
                    // A failed task is reported with a label for the byte path, and then the whole
                    // worker is cancelled so the remaining tasks are stopped by the sweep below.
                    WorkerErrorDialog.showWorkerError(e, new String("ByteOIIIDemosaicWorker"));
                    cancel(true);
                }

                catch(CancellationException e)
                {
                    cancel(true);
                }
                
                // Each of the three catches marks this worker cancelled; the sweep then cancels
                // tasks still running and returns, leaving the data fields for done to clear.
                if(isCancelled())
                {
                    if(byteOIIIDemosaicTasks != null)
                    {
                        for(int k = 0; k < taskCount; k++)
                        {
                            if(byteOIIIDemosaicTasks[k] != null)
                            {
                                if(!byteOIIIDemosaicTasks[k].isDone())
                                    byteOIIIDemosaicTasks[k].cancel(true);
                                
                                byteOIIIDemosaicTasks[k] = null;
                            }
                        }

                        byteOIIIDemosaicTasks = null;
                    }

                    return null;
                }
            }
            
            // Reached only when every byte task has returned from get without error.
            byteOIIIDemosaicTasks = null;
        }
        
        else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT)
        {
            // Signed and unsigned 16 bit buffers both end up in shortData, so one task class
            // handles either.
            if(dataType == DataBuffer.TYPE_USHORT)
            {
                // Get the actual data buffer to directly manipulate it
                shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
            }
            
            else if(dataType == DataBuffer.TYPE_SHORT)
            {
                // Get the actual data buffer to directly manipulate it
                shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
            }
            
            // Same submit, poll, get and cancel sequence as the byte path, with ShortDemosaicTask
            // over shortData.
            ShortDemosaicTask[] shortOIIIDemosaicTasks = new ShortDemosaicTask[taskCount];
            
            for(int i = 0; i < taskCount; i++)
            {
                shortOIIIDemosaicTasks[i] = new ShortDemosaicTask(this, rows[i][0], rows[i][1]);
                AstroPixelProcessor.executorA.submit(shortOIIIDemosaicTasks[i]);
            }
            
            for(int i = 0; i < taskCount; i++)
            {
                while(!shortOIIIDemosaicTasks[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException e)
                    {
                        if(shortOIIIDemosaicTasks != null)
                        {
                            for(int k = 0; k < taskCount; k++)
                            {
                                if(shortOIIIDemosaicTasks[k] != null)
                                {
                                    if(!shortOIIIDemosaicTasks[k].isDone())
                                        shortOIIIDemosaicTasks[k].cancel(true);
                                
                                    shortOIIIDemosaicTasks[k] = null;
                                }
                            }
                            
                            shortOIIIDemosaicTasks = null;
                        }
                        
                        return null;
                    }
                    
                    if(i == 0)
                    {
                        setProgress(35 + (int) (0.60 * shortOIIIDemosaicTasks[i].getProgress()));
                    }
                }
                
                try
                {
                    shortOIIIDemosaicTasks[i].get();
                    shortOIIIDemosaicTasks[i] = null;
                }

                catch(InterruptedException e)
                {
                    cancel(true);
                }

                catch(ExecutionException e)
                {
                    // The label passed to the error dialog identifies the 16 bit path.
                    WorkerErrorDialog.showWorkerError(e, new String("ShortOIIIDemosaicWorker"));
                    cancel(true);
                }

                catch(CancellationException e)
                {
                    cancel(true);
                }
                
                if(isCancelled())
                {
                    if(shortOIIIDemosaicTasks != null)
                    {
                        for(int k = 0; k < taskCount; k++)
                        {
                            if(shortOIIIDemosaicTasks[k] != null)
                            {
                                if(!shortOIIIDemosaicTasks[k].isDone())
                                    shortOIIIDemosaicTasks[k].cancel(true);
                                
                                shortOIIIDemosaicTasks[k] = null;
                            }
                        }

                        shortOIIIDemosaicTasks = null;
                    }

                    return null;
                }
            }
            
            shortOIIIDemosaicTasks = null;
        }
        
        else if(dataType == DataBuffer.TYPE_INT)
        {
            // Get the actual data buffer to directly manipulate it
            intData = ((DataBufferInt) raster.getDataBuffer()).getData();

            // Same sequence as the byte path, with IntDemosaicTask over intData.
            IntDemosaicTask[] intOIIIDemosaicTasks = new IntDemosaicTask[taskCount];
            
            for(int i = 0; i < taskCount; i++)
            {
                intOIIIDemosaicTasks[i] = new IntDemosaicTask(this, rows[i][0], rows[i][1]);
                AstroPixelProcessor.executorA.submit(intOIIIDemosaicTasks[i]);
            }
            
            for(int i = 0; i < taskCount; i++)
            {
                while(!intOIIIDemosaicTasks[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException e)
                    {
                        if(intOIIIDemosaicTasks != null)
                        {
                            for(int k = 0; k < taskCount; k++)
                            {
                                if(intOIIIDemosaicTasks[k] != null)
                                {
                                    if(!intOIIIDemosaicTasks[k].isDone())
                                        intOIIIDemosaicTasks[k].cancel(true);

                                    intOIIIDemosaicTasks[k] = null;
                                }
                            }
                            
                            intOIIIDemosaicTasks = null;
                        }
                        
                        return null;
                    }
                    
                    if(i == 0)
                    {
                        setProgress(35 + (int) (0.60 * intOIIIDemosaicTasks[i].getProgress()));
                    }
                }
                
                try
                {
                    intOIIIDemosaicTasks[i].get();
                    intOIIIDemosaicTasks[i] = null;
                }

                catch(InterruptedException e)
                {
                    cancel(true);
                }

                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("IntegerOIIIDemosaicWorker"));
                    cancel(true);
                }

                catch(CancellationException e)
                {
                    cancel(true);
                }
                
                if(isCancelled())
                {
                    if(intOIIIDemosaicTasks != null)
                    {
                        for(int k = 0; k < taskCount; k++)
                        {
                            if(intOIIIDemosaicTasks[k] != null)
                            {
                                if(!intOIIIDemosaicTasks[k].isDone())
                                    intOIIIDemosaicTasks[k].cancel(true);

                                intOIIIDemosaicTasks[k] = null;
                            }
                        }

                        intOIIIDemosaicTasks = null;
                    }

                    return null;
                }
            }
            
            intOIIIDemosaicTasks = null;
        }
        
        else if(dataType == DataBuffer.TYPE_FLOAT)
        {
            // Get the actual data buffer to directly manipulate it
            floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();

            // Same sequence as the byte path, with FloatDemosaicTask over floatData.
            FloatDemosaicTask[] floatOIIIDemosaicTasks = new FloatDemosaicTask[taskCount];
            
            for(int i = 0; i < taskCount; i++)
            {
                floatOIIIDemosaicTasks[i] = new FloatDemosaicTask(this, rows[i][0], rows[i][1]);
                AstroPixelProcessor.executorA.submit(floatOIIIDemosaicTasks[i]);
            }
            
            for(int i = 0; i < taskCount; i++)
            {
                while(!floatOIIIDemosaicTasks[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException e)
                    {
                        if(floatOIIIDemosaicTasks != null)
                        {
                            for(int k = 0; k < taskCount; k++)
                            {
                                if(floatOIIIDemosaicTasks[k] != null)
                                {
                                    if(!floatOIIIDemosaicTasks[k].isDone())
                                        floatOIIIDemosaicTasks[k].cancel(true);

                                    floatOIIIDemosaicTasks[k] = null;
                                }
                            }
                            
                            floatOIIIDemosaicTasks = null;
                        }
                        
                        return null;
                    }
                    
                    if(i == 0)
                    {
                        setProgress(35 + (int) (0.60 * floatOIIIDemosaicTasks[i].getProgress()));
                    }
                }
                
                try
                {
                    floatOIIIDemosaicTasks[i].get();
                    floatOIIIDemosaicTasks[i] = null;
                }

                catch(InterruptedException e)
                {
                    cancel(true);
                }

                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("FloatOIIIDemosaicWorker"));
                    cancel(true);
                }

                catch(CancellationException e)
                {
                    cancel(true);
                }
                
                if(isCancelled())
                {
                    if(floatOIIIDemosaicTasks != null)
                    {
                        for(int k = 0; k < taskCount; k++)
                        {
                            if(floatOIIIDemosaicTasks[k] != null)
                            {
                                if(!floatOIIIDemosaicTasks[k].isDone())
                                    floatOIIIDemosaicTasks[k].cancel(true);

                                floatOIIIDemosaicTasks[k] = null;
                            }
                        }

                        floatOIIIDemosaicTasks = null;
                    }

                    return null;
                }
            }
            
            floatOIIIDemosaicTasks = null;
        }
        
        else if(dataType == DataBuffer.TYPE_DOUBLE)
        {
            // Get the actual data buffer to directly manipulate it
            doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
            
            // Double buffers use DoubleOIIIDemosaicWorker as the task class, driven through the
            // same submit, isDone, getProgress, get and cancel calls as the other task types.
            DoubleOIIIDemosaicWorker[] doubleOIIIDemosaicTasks = new DoubleOIIIDemosaicWorker[taskCount];
            
            for(int i = 0; i < taskCount; i++)
            {
                doubleOIIIDemosaicTasks[i] = new DoubleOIIIDemosaicWorker(this, rows[i][0], rows[i][1]);
                AstroPixelProcessor.executorA.submit(doubleOIIIDemosaicTasks[i]);
            }
            
            for(int i = 0; i < taskCount; i++)
            {
                while(!doubleOIIIDemosaicTasks[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException e)
                    {
                        if(doubleOIIIDemosaicTasks != null)
                        {
                            for(int k = 0; k < taskCount; k++)
                            {
                                if(doubleOIIIDemosaicTasks[k] != null)
                                {
                                    if(!doubleOIIIDemosaicTasks[k].isDone())
                                        doubleOIIIDemosaicTasks[k].cancel(true);

                                    doubleOIIIDemosaicTasks[k] = null;
                                }
                            }
                            
                            doubleOIIIDemosaicTasks = null;
                        }
                        
                        return null;
                    }
                    
                    if(i == 0)
                    {
                        setProgress(35 + (int) (0.60 * doubleOIIIDemosaicTasks[i].getProgress()));
                    }
                }
                
                try
                {
                    doubleOIIIDemosaicTasks[i].get();
                    doubleOIIIDemosaicTasks[i] = null;
                }

                catch(InterruptedException e)
                {
                    cancel(true);
                }

                catch(ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("DoubleOIIIDemosaicWorker"));
                    cancel(true);
                }

                catch(CancellationException e)
                {
                    cancel(true);
                }
                
                if(isCancelled())
                {
                    if(doubleOIIIDemosaicTasks != null)
                    {
                        for(int k = 0; k < taskCount; k++)
                        {
                            if(doubleOIIIDemosaicTasks[k] != null)
                            {
                                if(!doubleOIIIDemosaicTasks[k].isDone())
                                    doubleOIIIDemosaicTasks[k].cancel(true);
                                
                                doubleOIIIDemosaicTasks[k] = null;
                            }
                        }

                        doubleOIIIDemosaicTasks = null;
                    }

                    return null;
                }
            }
            
            doubleOIIIDemosaicTasks = null;
        }
        
        else
        {
            // Any other buffer type submits no tasks and ends the worker as cancelled.
            cancel(true);
        }
        
        // Ends the unsupported-type case, and any cancel from another thread that arrived after
        // the last task finished.
        if(isCancelled())
        {
            return null;
        }
        
        // Setting Class Members to null will allow the Garbage Collector to recover the memory
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
        
        // Checked again because another thread can cancel the worker at any moment; progress 100
        // is only set when it has not.
        if(isCancelled())
        {
            return null;
        }
        
        // Only a full run reaches 100; early returns leave the last value set, such as 1 or a
        // value from task 0's mapping.
        setProgress(100);
        
        return null;
    }
    
    /**
     * Runs after demosaic returns, on the Swing event thread as SwingWorker defines. get()
     * surfaces an exception thrown inside demosaic as ExecutionException, shown with a fixed
     * label; cancellation and interruption are ignored. The raster and arrays are dropped
     * afterwards whatever the outcome.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        }

        catch(InterruptedException e)
        {
            // Swallow
        }

        catch(ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("DemosaicOIII"));
        }

        catch(CancellationException e)
        {
            // Swallow
        }
	
	// Setting Class Members to null will allow the Garbage Collector to recover the memory
	raster = null;
	bayerPattern = null;
        shortData = null;
	byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    /**
     * Limits to 0..255 and keeps the low 8 bits, so values above 127 come back negative: 200.7 is
     * cut to 200 and returned as byte -56, the bit pattern of unsigned 200. NaN fails both tests
     * and casts to 0.
     */
    static byte clampToByte(double value)
    {
	if(value > BYTE_MAX)
            value = BYTE_MAX;

	if(value < 0.0)
            value = 0.0;
        
        return (byte) value;
    }
    
    /**
     * Same as clampToByte for 0..65535: 40000.0 is returned as short -25536, the unsigned 40000
     * pattern a DataBufferUShort holds.
     */
    static short clampToShort(double value)
    {
	if(value > USHORT_MAX)
            value = USHORT_MAX;
        
	if(value < 0.0)
            value = 0.0;
        
        return (short) value;
    }
    
    /**
     * Limits to 0..4294967295 and narrows through long so the low 32 bits carry the unsigned
     * value: 3000000000.0 becomes long 3000000000, then int -1294967296. A direct double-to-int
     * cast would cap at Integer.MAX_VALUE instead.
     */
    static int clampToInt(double value)
    {
	if(value > UINT_MAX)
            value = UINT_MAX;
        
	if(value < 0.0)
            value = 0.0;
        
        return (int) (long) value;
    }
    
    /**
     * Clamps in double before narrowing to float, so a bound such as 1.0 keeps the result at most
     * 1.0f. The lower test runs last, so a negative clampVal yields 0, and NaN fails both tests
     * and stays NaN.
     */
    static float clampToFloat(double value, double clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0.0)
            value = 0.0;
        
        return (float) value;
    }
    
    /**
     * Keeps full double precision with the caller's upper bound; NaN is returned unchanged.
     */
    static double clampToRange(double value, double clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0.0)
            value = 0.0;
        
        return value;
    }
    
    /**
     * The bound comes from the caller, such as BYTE_MAX: 300 with bound 255 gives 255, returned as
     * byte -1.
     */
    private static byte clampIntToByte(int value, short clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0)
            value = 0;
        
        return (byte) value;
    }
    
    /**
     * 70000 with bound 65535 gives 65535, returned as short -1, the unsigned 16 bit maximum.
     */
    private static short clampIntToShort(int value, int clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0)
            value = 0;
        
        return (short) value;
    }
    
    /**
     * With bound UINT_MAX, 4294967295 is returned as int -1, the low 32 bits of the unsigned
     * maximum.
     */
    private static int clampLongToInt(long value, long clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0)
            value = 0L;
        
        return (int) value;
    }
    
    /**
     * The float is widened to double for the upper test, and the bound is narrowed to float when
     * assigned, so a bound that float cannot hold exactly is rounded to the nearest float.
     */
    private static float clampFloatToRange(float value, double clampVal)
    {
	if(value > clampVal)
            value = (float) clampVal;
        
	if(value < 0.0f)
            value = 0.0f;
        
        return value;
    }
    
    /**
     * Upper bound first, then 0, so a negative clampVal forces every non-NaN input to 0.
     */
    static double clampDoubleToRange(double value, double clampVal)
    {
	if(value > clampVal)
            value = clampVal;
        
	if(value < 0.0)
            value = 0.0;
        
        return value;
    }

    /**
     * SwingWorker calls this on a worker thread after execute(); the whole pass, including the
     * polling waits on the tasks, runs there rather than on the event thread.
     */
    @Override
    protected Object doInBackground()
    {
        return demosaic();
    }
}
