/*
 * Runs a two-pass, multi-threaded job over a three-sample-per-pixel interleaved raster whose
 * sample positions follow a repeating 6x6 tile. It runs as a SwingWorker, so the work stays off
 * the calling thread and reports progress. demosaic reads the image size, fills 36 tile offsets
 * for one of three accepted pattern strings, splits the rows into overlapping ranges, and picks
 * the raster's backing array by buffer data type. For that type it submits one first-pass worker
 * per range to the shared executor and waits for all of them, then does the same with a
 * second-pass worker type. Each worker is handed this object, whose package-visible fields hold
 * the shared sizes, offsets and data array. Cancellation or a failed worker stops the pass in
 * flight, done reports errors and drops the large references, and static helpers clamp values into
 * each buffer type's range.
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
 * The raw SwingWorker type makes doInBackground return Object. demosaic returns null on every
 * path, so get always yields null, and the only outcomes visible here are progress updates and the
 * cancelled state.
 */
public class DemosaicAdaptiveXTransWorker extends SwingWorker
{
    
    /**
     * Equals 4294967296 / 4000 = 1073741.824.
     */
    static final double scaleFactor = Math.pow(2., 32.)/4000.;
    /**
     * Holds 255, the unsigned 8-bit maximum, in a short because a Java byte tops out at 127.
     */
    static final short maxByteValue = (short)(Math.pow(2., 8.) - 1.);
    /**
     * Holds 65535, the unsigned 16-bit maximum, in an int because a Java short tops out at 32767.
     */
    static final int maxShortValue = (int)(Math.pow(2., 16.) - 1.);
    /**
     * Holds 4294967295, the unsigned 32-bit maximum, in a long. A double represents 2^32 - 1
     * exactly, so the cast loses nothing.
     */
    static final long maxIntValue = (long)(Math.pow(2., 32.) - 1.);
    
    /**
     * Supplies the DataBuffer whose array becomes the shared data field. It is set to null in
     * done.
     */
    private WritableRaster raster;
    /**
     * Compared by exact string equality against three 16-character layouts. Any other value leaves
     * every offset at zero.
     */
    private String pattern;
    private int width;
    /**
     * Set by demosaic to the raster height, minus one when that height is odd: 4001 becomes 4000,
     * and 4000 stays 4000.
     */
    int height;
    /**
     * One of the DataBuffer.TYPE_ constants. It selects which data array is filled and which pair
     * of worker classes runs.
     */
    private int dataType;
    
    /**
     * Always 3 once demosaic has run, because three samples per pixel are assumed.
     */
    int channels;
    /**
     * Samples per image row. With width 6000 this is 3 * 6000 = 18000, which assumes rows follow
     * each other with no padding.
     */
    int rowStride;
    
    /**
     * Exactly one of these five arrays is set during a run, the one matching dataType. All five
     * are nulled after the passes and again in done.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    
    // sample offsets inside the 6x6 tile: row * rowStride + column * channels + channel index
    int offset1, offset2, offset3, offset4, offset5, offset6, offset7,
            offset8, offset9, offset10, offset11, offset12, offset13,
            offset14, offset15, offset16, offset17, offset18, offset19,
            offset20, offset21, offset22, offset23, offset24, offset25,
            offset26, offset27, offset28, offset29, offset30, offset31,
            offset32, offset33, offset34, offset35, offset36;
    
    /**
     * Only stores the two arguments. Sizes, offsets and data arrays are worked out when demosaic
     * runs, so a raster resized before execution is measured at that time.
     */
    public DemosaicAdaptiveXTransWorker(WritableRaster raster, String pattern)
    {
        // Every offset starts at zero, which is also what they stay at if the pattern matches none
        // of the three layouts.
        offset1 = 0;
        offset2 = 0;
        offset3 = 0;
        offset4 = 0;
        offset5 = 0;
        offset6 = 0;
        offset7 = 0;
        offset8 = 0;
        offset9 = 0;
        offset10 = 0;
        offset11 = 0;
        offset12 = 0;
        offset13 = 0;
        offset14 = 0;
        offset15 = 0;
        offset16 = 0;
        offset17 = 0;
        offset18 = 0;
        offset19 = 0;
        offset20 = 0;
        offset21 = 0;
        offset22 = 0;
        offset23 = 0;
        offset24 = 0;
        offset25 = 0;
        offset26 = 0;
        offset27 = 0;
        offset28 = 0;
        offset29 = 0;
        offset30 = 0;
        offset31 = 0;
        offset32 = 0;
        offset33 = 0;
        offset34 = 0;
        offset35 = 0;
        offset36 = 0;
        
        // Neither argument is checked here. demosaic calls methods on both, so each must be
        // non-null by the time the worker executes.
        this.raster = raster;
        this.pattern = pattern;
    }
    
    /**
     * Sets up the shared geometry, then runs two passes of worker tasks for the raster's data
     * type. Each pass waits for all of its tasks before the next step begins. The method returns
     * null whether it finishes, is cancelled or fails.
     */
    protected Void demosaic()
    {
        // Returns before touching the raster if the worker was cancelled while still queued.
        if(isCancelled())
        {
            return null;
        }
        // A progress of 1 marks the start. The first pass then reports in the band 1 to 40, the
        // second in 40 to 99, and completion sets 100.
        setProgress(1);
        
        width = raster.getWidth();
        height = raster.getHeight();
        // Odd heights drop their last row from the height used for chunking, so 3001 rows are
        // treated as 3000.
        if(height % 2 == 1)
        {
            height--;
        }
        
        // Fixed at three interleaved samples per pixel. The raster's own band count is never
        // consulted.
        channels = 3;
        rowStride = channels * width;
        
        {
            // Offsets depend on rowStride, so they can only be filled after width is known. Each
            // branch places all 36 cells of the tile exactly once: 20 offsets select sample index
            // 1, 8 select index 0, and 8 select index 2.
            String bp = pattern;
            // As a worked value, with width 6000 (rowStride 18000) the first offset here is 5 *
            // 18000 + 4 * 3 + 1 = 90013, i.e. tile row 5, column 4, sample 1.
            if(bp.equals("RBGGGGBRGGGGRBGG"))
            {
                // Offsets 1 to 20 always carry +1 and land on sample index 1 of their pixel.
                // Offsets 21 to 28 carry no addend and land on index 0, and offsets 29 to 36 carry
                // +2 and land on index 2. The same grouping holds in all three branches.
                offset1 = (5 * rowStride) + (4 * channels) + 1;
                offset2 = (5 * rowStride) + (0 * channels) + 1;
                offset3 = (5 * rowStride) + (1 * channels) + 1;
                offset4 = (5 * rowStride) + (3 * channels) + 1;
                offset5 = (0 * rowStride) + (5 * channels) + 1;
                offset6 = (0 * rowStride) + (2 * channels) + 1;
                offset7 = (1 * rowStride) + (4 * channels) + 1;
                offset8 = (1 * rowStride) + (0 * channels) + 1;
                offset9 = (1 * rowStride) + (1 * channels) + 1;
                offset10 = (1 * rowStride) + (3 * channels) + 1;
                offset11 = (2 * rowStride) + (4 * channels) + 1;
                offset12 = (2 * rowStride) + (0 * channels) + 1;
                offset13 = (2 * rowStride) + (1 * channels) + 1;
                offset14 = (2 * rowStride) + (3 * channels) + 1;
                offset15 = (3 * rowStride) + (5 * channels) + 1;
                offset16 = (3 * rowStride) + (2 * channels) + 1;
                offset17 = (4 * rowStride) + (4 * channels) + 1;
                offset18 = (4 * rowStride) + (0 * channels) + 1;
                offset19 = (4 * rowStride) + (1 * channels) + 1;
                offset20 = (4 * rowStride) + (3 * channels) + 1;
                offset21 = (5 * rowStride) + (2 * channels);
                offset22 = (0 * rowStride) + (4 * channels);
                offset23 = (0 * rowStride) + (0 * channels);
                offset24 = (1 * rowStride) + (2 * channels);
                offset25 = (2 * rowStride) + (5 * channels);
                offset26 = (3 * rowStride) + (1 * channels);
                offset27 = (3 * rowStride) + (3 * channels);
                offset28 = (4 * rowStride) + (5 * channels);
                offset29 = (5 * rowStride) + (5 * channels) + 2;
                offset30 = (0 * rowStride) + (1 * channels) + 2;
                offset31 = (0 * rowStride) + (3 * channels) + 2;
                offset32 = (1 * rowStride) + (5 * channels) + 2;
                offset33 = (2 * rowStride) + (2 * channels) + 2;
                offset34 = (3 * rowStride) + (4 * channels) + 2;
                offset35 = (3 * rowStride) + (0 * channels) + 2;
                offset36 = (4 * rowStride) + (2 * channels) + 2;
            } else if(bp.equals("GBRGGBGRBGGRGBRG"))
            {
                offset1 = (0 * rowStride) + (0 * channels) + 1;
                offset2 = (0 * rowStride) + (2 * channels) + 1;
                offset3 = (0 * rowStride) + (3 * channels) + 1;
                offset4 = (0 * rowStride) + (5 * channels) + 1;
                offset5 = (1 * rowStride) + (1 * channels) + 1;
                offset6 = (1 * rowStride) + (4 * channels) + 1;
                offset7 = (2 * rowStride) + (0 * channels) + 1;
                offset8 = (2 * rowStride) + (2 * channels) + 1;
                offset9 = (2 * rowStride) + (3 * channels) + 1;
                offset10 = (2 * rowStride) + (5 * channels) + 1;
                offset11 = (3 * rowStride) + (0 * channels) + 1;
                offset12 = (3 * rowStride) + (2 * channels) + 1;
                offset13 = (3 * rowStride) + (3 * channels) + 1;
                offset14 = (3 * rowStride) + (5 * channels) + 1;
                offset15 = (4 * rowStride) + (1 * channels) + 1;
                offset16 = (4 * rowStride) + (4 * channels) + 1;
                offset17 = (5 * rowStride) + (0 * channels) + 1;
                offset18 = (5 * rowStride) + (2 * channels) + 1;
                offset19 = (5 * rowStride) + (3 * channels) + 1;
                offset20 = (5 * rowStride) + (5 * channels) + 1;
                offset21 = (0 * rowStride) + (4 * channels);
                offset22 = (1 * rowStride) + (0 * channels);
                offset23 = (1 * rowStride) + (2 * channels);
                offset24 = (2 * rowStride) + (4 * channels);
                offset25 = (3 * rowStride) + (1 * channels);
                offset26 = (4 * rowStride) + (3 * channels);
                offset27 = (4 * rowStride) + (5 * channels);
                offset28 = (5 * rowStride) + (1 * channels);
                offset29 = (0 * rowStride) + (1 * channels) + 2;
                offset30 = (1 * rowStride) + (3 * channels) + 2;
                offset31 = (1 * rowStride) + (5 * channels) + 2;
                offset32 = (2 * rowStride) + (1 * channels) + 2;
                offset33 = (3 * rowStride) + (4 * channels) + 2;
                offset34 = (4 * rowStride) + (0 * channels) + 2;
                offset35 = (4 * rowStride) + (2 * channels) + 2;
                offset36 = (5 * rowStride) + (4 * channels) + 2;
            } else if(bp.equals("GGGGBRGGGGRBGGGG"))
            {
                offset1 = (4 * rowStride) + (4 * channels) + 1;
                offset2 = (4 * rowStride) + (0 * channels) + 1;
                offset3 = (4 * rowStride) + (1 * channels) + 1;
                offset4 = (4 * rowStride) + (3 * channels) + 1;
                offset5 = (5 * rowStride) + (5 * channels) + 1;
                offset6 = (5 * rowStride) + (2 * channels) + 1;
                offset7 = (0 * rowStride) + (4 * channels) + 1;
                offset8 = (0 * rowStride) + (0 * channels) + 1;
                offset9 = (0 * rowStride) + (1 * channels) + 1;
                offset10 = (0 * rowStride) + (3 * channels) + 1;
                offset11 = (1 * rowStride) + (4 * channels) + 1;
                offset12 = (1 * rowStride) + (0 * channels) + 1;
                offset13 = (1 * rowStride) + (1 * channels) + 1;
                offset14 = (1 * rowStride) + (3 * channels) + 1;
                offset15 = (2 * rowStride) + (5 * channels) + 1;
                offset16 = (2 * rowStride) + (2 * channels) + 1;
                offset17 = (3 * rowStride) + (4 * channels) + 1;
                offset18 = (3 * rowStride) + (0 * channels) + 1;
                offset19 = (3 * rowStride) + (1 * channels) + 1;
                offset20 = (3 * rowStride) + (3 * channels) + 1;
                offset21 = (4 * rowStride) + (2 * channels);
                offset22 = (5 * rowStride) + (4 * channels);
                offset23 = (5 * rowStride) + (0 * channels);
                offset24 = (0 * rowStride) + (2 * channels);
                offset25 = (1 * rowStride) + (5 * channels);
                offset26 = (2 * rowStride) + (1 * channels);
                offset27 = (2 * rowStride) + (3 * channels);
                offset28 = (3 * rowStride) + (5 * channels);
                offset29 = (4 * rowStride) + (5 * channels) + 2;
                offset30 = (5 * rowStride) + (1 * channels) + 2;
                offset31 = (5 * rowStride) + (3 * channels) + 2;
                offset32 = (0 * rowStride) + (5 * channels) + 2;
                offset33 = (1 * rowStride) + (2 * channels) + 2;
                offset34 = (2 * rowStride) + (4 * channels) + 2;
                offset35 = (2 * rowStride) + (0 * channels) + 2;
                offset36 = (3 * rowStride) + (2 * channels) + 2;
            }
        }
        // Read once and used to pick exactly one branch below. A type not listed there cancels the
        // run.
        dataType = raster.getDataBuffer().getDataType();
        
        
        // Sets both the number of row ranges and the number of tasks submitted per pass.
        int threads = AstroPixelProcessor.threadCount;
        
        // row chunks are rounded up to whole 6-row tiles and overlap by 6 rows
        int chunkSize = (height/threads) + 1;
        // Worked example with height 4000 and 8 threads: 4000 / 8 + 1 = 501, 501 % 6 = 3, so 3 is
        // added for 504. The +1 makes chunkSize * threads always exceed height, so the ranges
        // reach past the last row.
        if(chunkSize % 6 != 0)
        {
            chunkSize += 6 - (chunkSize % 6);
        }
        
        // Each row holds a start and end row for one task. With chunkSize 504, range 0 is -6 to
        // 510, range 1 is 498 to 1014, and range 7 is 3522 to 4038. The first start is negative
        // and the last end lies past height, and both are passed on unchanged.
        int range[][] = new int[threads][2];
        for(int i = 0; i < threads; i++)
        {
            range[i][0] = (chunkSize)*i - 6;
            range[i][1] = (chunkSize)*(i + 1) + 6;
        }
        
        // Used only for the final progress value, reached only when every pass succeeds.
        int maxProgress = 100;
        if(dataType == DataBuffer.TYPE_BYTE)
        {
            // getData hands back the buffer's own array rather than a copy, so this field and the
            // raster share storage.
            byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
            
            // One first-pass task per row range, each given this object and its two bounds.
            ByteAdaptiveXTransGreenDemosaicWorker2 mw[] = new ByteAdaptiveXTransGreenDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                mw[i] = new ByteAdaptiveXTransGreenDemosaicWorker2(this, range[i][0], range[i][1]);
                // The Future returned by submit is not kept. Completion, result and cancellation
                // are all queried on the task object itself. All tasks are submitted before any
                // waiting begins, so they can run concurrently as the executor allows.
                AstroPixelProcessor.executorA.submit(mw[i]);
            }
            // Tasks are awaited in index order. A later task that finishes early is simply seen as
            // done when its turn comes.
            for(int i = 0; i < threads; i++)
            {
                // Polls every millisecond. The sleep is also where an interrupt of this thread is
                // noticed.
                while(!mw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        // On interrupt, every task not yet done is cancelled and every reference
                        // dropped before returning. This path does not set this worker's own
                        // cancelled flag.
                        if(mw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(mw[j] != null)
                                {
                                    if(!mw[j].isDone())
                                    {
                                        mw[j].cancel(true);
                                    }
                                    mw[j] = null;
                                }
                            }
                            mw = null;
                        }
                        return null;
                    }
                    // Only task 0's progress is shown, standing in for the whole pass. Its 0 to
                    // 100 maps to 1 to 40, e.g. 50 * 0.39 + 1 = 20.5, which truncates to 20.
                    if(i == 0)
                    {
                        setProgress((int)(mw[i].getProgress()*0.39 + 1.));
                    }
                }
                try
                {
                    // get rethrows a task failure as ExecutionException and a cancelled task as
                    // CancellationException. The reference is cleared only when the task
                    // succeeded.
                    mw[i].get();
                    mw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // Reports the wrapped failure in a dialog with this label, then cancels this
                    // worker so the check below stops the remaining tasks.
                    WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // Reached after any catch above has cancelled this worker, or after it was
                // cancelled from another thread. Any task still running is cancelled before
                // returning.
                if(isCancelled())
                {
                    if(mw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(mw[j] != null)
                            {
                                if(!mw[j].isDone())
                                {
                                    mw[j].cancel(true);
                                }
                                mw[j] = null;
                            }
                        }
                        mw = null;
                    }
                    return null;
                }
            }
            // Pass one is fully finished here.
            mw = null;
            
            // Pass two is submitted only after every pass-one task has completed successfully, so
            // the two passes never run at the same time.
            EdgeDemosaicWorker2 edw[] = new EdgeDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                edw[i] = new EdgeDemosaicWorker2(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(edw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                while(!edw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(edw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(edw[j] != null)
                                {
                                    if(!edw[j].isDone())
                                    {
                                        edw[j].cancel(true);
                                    }
                                    edw[j] = null;
                                }
                            }
                            edw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Maps task 0's progress into 40 to 99: 50 gives 50 * 0.59 + 40 = 69.5,
                        // shown as 69, and 100 gives 99.
                        setProgress((int)(edw[i].getProgress()*0.59 + 40.));
                    }
                }
                try
                {
                    edw[i].get();
                    edw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a second-pass failure in the 8-bit branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                if(isCancelled())
                {
                    if(edw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(edw[j] != null)
                            {
                                if(!edw[j].isDone())
                                {
                                    edw[j].cancel(true);
                                }
                                edw[j] = null;
                            }
                        }
                        edw = null;
                    }
                    return null;
                }
            }
            // Both passes have succeeded for 8-bit data.
            edw = null;
        }
        else if((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT))
        {
            // Both 16-bit buffer kinds expose a short[], so either one ends up in shortData. Only
            // dataType records whether the buffer was the unsigned or the signed kind.
            if(dataType == DataBuffer.TYPE_USHORT)
            {
                shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
            }
            else if(dataType == DataBuffer.TYPE_SHORT)
            {
                shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
            }
            
            // Same submit, wait and cancel sequence as the 8-bit branch, with the 16-bit task
            // classes.
            ShortAdaptiveXTransGreenDemosaicWorker2 mw[] = new ShortAdaptiveXTransGreenDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                mw[i] = new ShortAdaptiveXTransGreenDemosaicWorker2(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(mw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                // Waits on each task in turn, sleeping one millisecond between checks.
                while(!mw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        // An interrupt here cancels every unfinished 16-bit first-pass task and
                        // leaves without running pass two.
                        if(mw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(mw[j] != null)
                                {
                                    if(!mw[j].isDone())
                                    {
                                        mw[j].cancel(true);
                                    }
                                    mw[j] = null;
                                }
                            }
                            mw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Shows task 0's progress in the 1 to 40 band.
                        setProgress((int)(mw[i].getProgress()*0.39 + 1.));
                    }
                }
                try
                {
                    // Surfaces the task's exception, if any. Success clears the slot so a later
                    // cleanup skips it.
                    mw[i].get();
                    mw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a first-pass failure in the 16-bit branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // After a failure or an outside cancel, stops the other 16-bit tasks and returns.
                if(isCancelled())
                {
                    if(mw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(mw[j] != null)
                            {
                                if(!mw[j].isDone())
                                {
                                    mw[j].cancel(true);
                                }
                                mw[j] = null;
                            }
                        }
                        mw = null;
                    }
                    return null;
                }
            }
            mw = null;
            
            // The 16-bit second pass, started only after every first-pass task has completed.
            XTransDemosaicWorker4 rdw[] = new XTransDemosaicWorker4[threads];
            for(int i = 0; i < threads; i++)
            {
                rdw[i] = new XTransDemosaicWorker4(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(rdw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                while(!rdw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(rdw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(rdw[j] != null)
                                {
                                    if(!rdw[j].isDone())
                                    {
                                        rdw[j].cancel(true);
                                    }
                                    rdw[j] = null;
                                }
                            }
                            rdw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Second-pass progress for task 0, mapped to 40 to 99.
                        setProgress((int)(rdw[i].getProgress()*0.59 + 40.));
                    }
                }
                try
                {
                    rdw[i].get();
                    rdw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a second-pass failure in the 16-bit branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // Cancels the 16-bit second-pass tasks still running and returns.
                if(isCancelled())
                {
                    if(rdw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(rdw[j] != null)
                            {
                                if(!rdw[j].isDone())
                                {
                                    rdw[j].cancel(true);
                                }
                                rdw[j] = null;
                            }
                        }
                        rdw = null;
                    }
                    return null;
                }
            }
            rdw = null;
        } else if(dataType == DataBuffer.TYPE_INT)
        {
            // The 32-bit integer array, shared with the raster rather than copied.
            intData = ((DataBufferInt)raster.getDataBuffer()).getData();
            
            // Same two-pass sequence, using the integer task classes.
            IntegerAdaptiveXTransGreenDemosaicWorker2 mw[] = new IntegerAdaptiveXTransGreenDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                mw[i] = new IntegerAdaptiveXTransGreenDemosaicWorker2(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(mw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                // Polls task completion, one millisecond per check.
                while(!mw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(mw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(mw[j] != null)
                                {
                                    if(!mw[j].isDone())
                                    {
                                        mw[j].cancel(true);
                                    }
                                    mw[j] = null;
                                }
                            }
                            mw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 1 to 40 for the integer first pass.
                        setProgress((int)(mw[i].getProgress()*0.39 + 1.));
                    }
                }
                try
                {
                    mw[i].get();
                    mw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a first-pass failure in the integer branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                if(isCancelled())
                {
                    if(mw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(mw[j] != null)
                            {
                                if(!mw[j].isDone())
                                {
                                    mw[j].cancel(true);
                                }
                                mw[j] = null;
                            }
                        }
                        mw = null;
                    }
                    return null;
                }
            }
            mw = null;
            
            // The integer second pass, submitted only once the first pass has fully finished.
            AdaptiveXTransDemosaicWorker rdw[] = new AdaptiveXTransDemosaicWorker[threads];
            for(int i = 0; i < threads; i++)
            {
                rdw[i] = new AdaptiveXTransDemosaicWorker(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(rdw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                while(!rdw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(rdw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(rdw[j] != null)
                                {
                                    if(!rdw[j].isDone())
                                    {
                                        rdw[j].cancel(true);
                                    }
                                    rdw[j] = null;
                                }
                            }
                            rdw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 40 to 99 for the integer second pass.
                        setProgress((int)(rdw[i].getProgress()*0.59 + 40.));
                    }
                }
                try
                {
                    rdw[i].get();
                    rdw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // Stops the remaining integer second-pass tasks once this worker is cancelled.
                if(isCancelled())
                {
                    if(rdw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(rdw[j] != null)
                            {
                                if(!rdw[j].isDone())
                                {
                                    rdw[j].cancel(true);
                                }
                                rdw[j] = null;
                            }
                        }
                        rdw = null;
                    }
                    return null;
                }
            }
            // Both integer passes are complete.
            rdw = null;
        } else if(dataType == DataBuffer.TYPE_FLOAT)
        {
            // The float array, shared with the raster.
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            
            // Same two-pass sequence, using the float task classes.
            FloatAdaptiveXTransGreenDemosaicWorker2 mw[] = new FloatAdaptiveXTransGreenDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                mw[i] = new FloatAdaptiveXTransGreenDemosaicWorker2(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(mw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                // Waits on each float first-pass task in index order.
                while(!mw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(mw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(mw[j] != null)
                                {
                                    if(!mw[j].isDone())
                                    {
                                        mw[j].cancel(true);
                                    }
                                    mw[j] = null;
                                }
                            }
                            mw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 1 to 40 for the float first pass.
                        setProgress((int)(mw[i].getProgress()*0.39 + 1.));
                    }
                }
                try
                {
                    mw[i].get();
                    mw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a first-pass failure in the float branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                if(isCancelled())
                {
                    if(mw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(mw[j] != null)
                            {
                                if(!mw[j].isDone())
                                {
                                    mw[j].cancel(true);
                                }
                                mw[j] = null;
                            }
                        }
                        mw = null;
                    }
                    return null;
                }
            }
            mw = null;
            
            // The float second pass, started only once the first pass has fully finished.
            DemosaicWorker5 rdw[] = new DemosaicWorker5[threads];
            for(int i = 0; i < threads; i++)
            {
                rdw[i] = new DemosaicWorker5(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(rdw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                while(!rdw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(rdw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(rdw[j] != null)
                                {
                                    if(!rdw[j].isDone())
                                    {
                                        rdw[j].cancel(true);
                                    }
                                    rdw[j] = null;
                                }
                            }
                            rdw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 40 to 99 for the float second pass.
                        setProgress((int)(rdw[i].getProgress()*0.59 + 40.));
                    }
                }
                try
                {
                    rdw[i].get();
                    rdw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // Stops the remaining float second-pass tasks once this worker is cancelled.
                if(isCancelled())
                {
                    if(rdw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(rdw[j] != null)
                            {
                                if(!rdw[j].isDone())
                                {
                                    rdw[j].cancel(true);
                                }
                                rdw[j] = null;
                            }
                        }
                        rdw = null;
                    }
                    return null;
                }
            }
            rdw = null;
        } else if(dataType == DataBuffer.TYPE_DOUBLE)
        {
            // The double array, shared with the raster.
            doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
            
            // Same two-pass sequence, using the double task classes.
            DoubleAdaptiveXTransGreenDemosaicWorker2 mw[] = new DoubleAdaptiveXTransGreenDemosaicWorker2[threads];
            for(int i = 0; i < threads; i++)
            {
                mw[i] = new DoubleAdaptiveXTransGreenDemosaicWorker2(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(mw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                // Waits on each double first-pass task in index order.
                while(!mw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(mw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(mw[j] != null)
                                {
                                    if(!mw[j].isDone())
                                    {
                                        mw[j].cancel(true);
                                    }
                                    mw[j] = null;
                                }
                            }
                            mw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 1 to 40 for the double first pass.
                        setProgress((int)(mw[i].getProgress()*0.39 + 1.));
                    }
                }
                try
                {
                    mw[i].get();
                    mw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a first-pass failure in the double branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                if(isCancelled())
                {
                    if(mw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(mw[j] != null)
                            {
                                if(!mw[j].isDone())
                                {
                                    mw[j].cancel(true);
                                }
                                mw[j] = null;
                            }
                        }
                        mw = null;
                    }
                    return null;
                }
            }
            mw = null;
            
            // The double second pass, started only after all first-pass tasks completed.
            DemosaicWorker4 rdw[] = new DemosaicWorker4[threads];
            for(int i = 0; i < threads; i++)
            {
                rdw[i] = new DemosaicWorker4(this, range[i][0], range[i][1]);
                AstroPixelProcessor.executorA.submit(rdw[i]);
            }
            for(int i = 0; i < threads; i++)
            {
                while(!rdw[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    } catch (InterruptedException e)
                    {
                        if(rdw != null)
                        {
                            for(int j = 0; j < threads; j++)
                            {
                                if(rdw[j] != null)
                                {
                                    if(!rdw[j].isDone())
                                    {
                                        rdw[j].cancel(true);
                                    }
                                    rdw[j] = null;
                                }
                            }
                            rdw = null;
                        }
                        return null;
                    }
                    if(i == 0)
                    {
                        // Progress band 40 to 99 for the double second pass.
                        setProgress((int)(rdw[i].getProgress()*0.59 + 40.));
                    }
                }
                try
                {
                    rdw[i].get();
                    rdw[i] = null;
                } catch (InterruptedException ex)
                {
                    cancel(true);
                } catch (ExecutionException ex)
                {
                    // The dialog label for a second-pass failure in the double branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException ex)
                {
                    cancel(true);
                }
                // Stops the remaining double second-pass tasks once this worker is cancelled.
                if(isCancelled())
                {
                    if(rdw != null)
                    {
                        for(int j = 0; j < threads; j++)
                        {
                            if(rdw[j] != null)
                            {
                                if(!rdw[j].isDone())
                                {
                                    rdw[j].cancel(true);
                                }
                                rdw[j] = null;
                            }
                        }
                        rdw = null;
                    }
                    return null;
                }
            }
            rdw = null;
        } else
        {
            // Any other buffer type runs no tasks, and cancelling here makes the check below
            // return at once.
            cancel(true);
        }
        
        if(isCancelled())
        {
            return null;
        }
        
        // Drops this object's hold on the shared array now that no task of this run needs it. The
        // raster itself still owns the data.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
        
        // cancel can be called from another thread at any moment, so the flag is checked again
        // before completion is reported.
        if(isCancelled())
        {
            return null;
        }
        
        // Reached only when both passes succeeded for a supported type.
        setProgress(maxProgress);
        
        return null;
    }
    
    /**
     * SwingWorker calls this on the event dispatch thread once the background work has ended,
     * whether normally, by failure or by cancellation.
     */
    @Override
    public void done()
    {
        try
        {
            // get rethrows whatever ended the run. Interruption and cancellation are ignored, and
            // only a thrown exception inside the background work reaches the dialog.
            this.get();
        } catch (InterruptedException ex)
        {
            
        } catch (ExecutionException ex)
        {
            // An exception escaping demosaic itself, rather than one from a task, is reported
            // under this label.
            WorkerErrorDialog.showWorkerError(ex, new String("DemosaicAdaptiveXTrans"));
        } catch(CancellationException ex)
        {
            
        }
        
        // Clearing these lets the raster and its arrays be reclaimed even while this worker object
        // is still referenced somewhere.
        raster = null;
        pattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }
    
    /**
     * Clamps to 0 to 255 and stores the low 8 bits. 255 becomes byte -1, bit pattern 0xFF, and
     * 200.7 becomes int 200, then byte -56. Fractions are truncated toward zero, and NaN passes
     * both tests and casts to 0.
     */
    static byte clampToByte(double value)
    {
        if(value > maxByteValue)
        {
            value = maxByteValue;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((byte)value);
    }
    
    /**
     * Clamps to 0 to 65535, then narrows. 65535 becomes short -1, bit pattern 0xFFFF, and 40000
     * becomes -25536, which keeps the unsigned value in 16 bits.
     */
    static short clampToShort(double value)
    {
        if(value > maxShortValue)
        {
            value = maxShortValue;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((short)value);
    }
    
    /**
     * Clamps to 0 to 4294967295 and casts through long, so values above 2147483647 wrap rather
     * than saturate. 3000000000 becomes -1294967296, the same 32 bits read as signed, whereas a
     * direct double-to-int cast would stop at 2147483647.
     */
    static int clampToInt(double value)
    {
        if(value > maxIntValue)
        {
            value = maxIntValue;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((int) (long) value);
    }
    
    /**
     * Clamps to the 0 to 1 range, then rounds to the nearest float.
     */
    static float clampToFloat(double value)
    {
        if(value > 1)
        {
            value = 1;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((float)value);
    }
    
    /**
     * Clamps to the 0 to 1 range. A NaN input fails both tests and is returned unchanged.
     */
    static double clampToDouble(double value)
    {
        if(value > 1)
        {
            value = 1;
        }
        if(value < 0)
        {
            value = 0;
        }
        return value;
    }
    
    /**
     * The caller supplies the upper bound, which should stay within 0 to 255 for the low-8-bit
     * cast to read back as the clamped value. For example, 300 with max 255 gives 255, stored as
     * byte -1.
     */
    private static byte clampIntToByte(int value, short max)
    {
        if(value > max)
        {
            value = max;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((byte)value);
    }
    
    /**
     * Clamps to 0 to max, then keeps the low 16 bits. 70000 with max 65535 gives 65535, stored as
     * short -1.
     */
    private static short clampIntToShort(int value, int max)
    {
        if(value > max)
        {
            value = max;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((short)value);
    }
    
    /**
     * Clamps to 0 to max, then keeps the low 32 bits. With max 4294967295, 5000000000 becomes
     * 4294967295, stored as int -1.
     */
    private static int clampLongToInt(long value, long max)
    {
        if(value > max)
        {
            value = max;
        }
        if(value < 0)
        {
            value = 0;
        }
        return ((int)value);
    }
    
    /**
     * Clamps to 0 to limit, with the limit rounded to float when it is applied. NaN passes through
     * unchanged.
     */
    private static float clampFloatToLimit(float value, double limit)
    {
        if(value > limit)
        {
            value = (float)limit;
        }
        if(value < 0)
        {
            value = 0;
        }
        return value;
    }
    
    /**
     * Clamps to 0 to limit. If limit is negative, every value ends up at 0, because the lower test
     * runs second.
     */
    private static double clampDoubleToLimit(double value, double limit)
    {
        if(value > limit)
        {
            value = limit;
        }
        if(value < 0)
        {
            value = 0;
        }
        return value;
    }
    
    /**
     * SwingWorker runs this on a background thread once execute is called.
     */
    @Override
    protected Object doInBackground()
    {
        // All the work and every cancellation path live in demosaic, which always returns null.
        return demosaic();
    }
}
