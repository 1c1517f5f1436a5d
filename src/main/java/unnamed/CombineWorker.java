/*
 * Combines up to nine equally sized source images into one RGB image on a SwingWorker background
 * thread, then shows it as a preview or saves it. combineImages branches on the item count, checks
 * that all images share width, height and DataBuffer type, copies slider settings and per-entry
 * statistics into fields, and splits the pixels into contiguous slices handled by Combine workers
 * on AstroPixelProcessor.executorA. The workers are built with this instance, so those fields are
 * their shared state and are set before submission. done then runs on the event thread, queues a
 * FrameDetailsUpdater after a save, restores the viewer and closes the wait dialog.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Background task that merges one to nine images from items into one image made by
 * ColorImages.createRgbImage, spreads the pixel work over AstroPixelProcessor.executorA, then
 * either shows the result as a temporary preview or saves it, as saveResult selects. It is a raw
 * SwingWorker: doInBackground returns an Object[] of file, names and authors only after a
 * successful save, and null in every other case.
 */
class CombineWorker extends SwingWorker {

    /**
     * Rows from the caller. Each row is an Object[] whose element 2 is itself the Object[] entry
     * for one image, and rows are read in list order as first, second and so on. The list size
     * picks the combine branch, and done drops this reference once the run is over.
     */
    private ArrayList items;
    /**
     * When true, the finished image goes to GeneralFrameSaver and done queues a
     * FrameDetailsUpdater for the written file. When false, it is passed to
     * ImageLoaderTask.showResults as a temporary preview and nothing is queued afterwards.
     */
    private boolean saveResult;
    
    /**
     * Output image from ColorImages.createRgbImage. It is reset to null at the start of
     * combineImages and stays null when the images are incompatible or no image can be created,
     * which is how the final step knows to only close the dialog. On success it is moved into the
     * result data item and this field is cleared.
     */
    BufferedImage combinedImage;
    /**
     * items.size() captured at the start of combineImages. Only the values 1 to 9 lead to a
     * combine: 0 returns at once, and any count above 9 matches no branch and reaches the common
     * ending with combinedImage still null.
     */
    private int imageCount;
    /**
     * Entry arrays taken from element 2 of the rows, in list order; only the first imageCount of
     * them are assigned in a run. Within each entry the code reads slot 1 as the BufferedImage,
     * slots 6 and 9 as double arrays whose first element is used, slot 23 as a Double and slot 48
     * as a Double or null.
     */
    Object[] firstEntry, secondEntry, thirdEntry, fourthEntry, fifthEntry, sixthEntry, seventhEntry, eighthEntry, ninthEntry;
    /**
     * Width of the first image, used by the branches for one to three images; the branches for
     * four or more images keep their widths in the widths array instead.
     */
    int width1;
    /**
     * Widths of the second and third images, compared with width1 only in the two- and three-image
     * branches.
     */
    private int width2, width3;
    /**
     * Largest slot-23 value among the combined entries, found by a running comparison with a
     * strict greater-than. It is copied into slot 23 of the result item, so inputs of 300, 600 and
     * 120 give a result carrying 600.
     */
    double maxExposure;
    /**
     * Per-run parameters, all assigned before the workers are submitted with this instance. Image
     * n (1..9) uses the mixer's red/green/bluePercent(n-1) as weight/gain 3n-2..3n (weight1..weight6,
     * then gain7..gain27), its n-th bg slider value for background n, its n-th x slider value for
     * scale n, and lightnessPercent(n-1) for weightPct n (the slider order is listed in ColorMixer).
     */
    float weight1, weight2, weight3, weight4, weight5, weight6, gain7, gain8, gain9, gain10, gain11, gain12, gain13,
          gain14, gain15, gain16, gain17, gain18, gain19, gain20, gain21, gain22, gain23, gain24, gain25, gain26, gain27,
          shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5, shiftedMin6, shiftedMin7, shiftedMin8, shiftedMin9, minShifted, offsetOfMin,
          offset1, offset2, offset3, offset4, offset5, offset6, offset7, offset8, offset9, peak1, peak2, peak3, peak4, peak5, peak6,
          peak7, peak8, peak9, combinedPeak, background1, background2, background3, background4, background5, background6, background7, background8,
          background9, weightPct1, weightPct2, weightPct3, weightPct4, weightPct5, weightPct6, weightPct7, weightPct8, weightPct9,
          remainderWeight, scale1, scale2, scale3, scale4, scale5, scale6, scale7, scale8, scale9;
    /**
     * Per-image sizes and DataBuffer type codes, used only by the branches for four to nine
     * images, one slot per image in list order. They are nulled once those branches finish
     * uncancelled; a rejected input or a cancelled run leaves them set.
     */
    int[] widths, heights, dataTypes;
    /**
     * Assigned only in branches that got past their compatibility and createRgbImage checks, so it
     * is meaningful only once a combined image exists for this run.
     */
    boolean hasExtraWeight;

    /**
     * Wait dialog opened at the start of combineImages. The normal exits close it and set it to
     * null; the cancellation exits inside the branches leave it open, and done closes it when it
     * is still non-null, so a cancelled run also ends with it closed.
     */
    WaitDialog progressDialog;
 
    /**
     * Live backing arrays used only on the float path. DataBufferFloat.getData returns the
     * buffer's own array rather than a copy, so values written into combinedFloats land directly
     * in combinedImage. All of them are nulled once every slice has finished.
     */
    float[] combinedFloats, floats1, floats2, floats3, floats4, floats5, floats6, floats7, floats8, floats9;

    /**
     * Supplies the percent, bg and x slider settings and the selected name.
     */
    final ColorMixer owner;
    
    
    /**
     * Captures the mixer, the rows and the save flag. Both calls run on the thread that builds
     * this worker, before it is executed: refreshViewer(false) here is paired with the
     * refreshViewer(true) near the end of done, and IntegrationController.cancelWorkers runs
     * before any of this worker's own tasks are submitted.
     */
    protected CombineWorker(ColorMixer op, ArrayList data, boolean save) {
        owner = op;
        items = data;
        saveResult = save;
        PreviewFilterWorker.refreshViewer(false);
        IntegrationController.cancelWorkers();            
    }
    
    
    /**
     * Limits value to the range 0 to max, testing the upper bound first. With max 1.0, an input of
     * 1.3 gives 1.0 and -0.2 gives 0. If max itself is negative, the first test sets value to max
     * and the second test then raises it to 0.
     */
    private double clampDouble(double value, double max) {
        if(value > max)
            value = max;
        if(value < 0)
            value = 0;
        return value;
    }
    
    
    /**
     * Float version of clampDouble. The float value is widened to double for the comparison with
     * max, and max is narrowed to float only when it becomes the result, so 2.5 with max 2.0 gives
     * 2.0f and -1 gives 0.
     */
    private float clampFloat(float value, double max) {
        if(value > max)
            value = (float)max;
        if(value < 0)
            value = 0;
        return value;
    }
    
    
    /**
     * Runs on the background thread and does all the work; its return value becomes the
     * SwingWorker result that done reads. It returns null for an empty list, incompatible images,
     * an unsupported data type, any cancellation, a preview and counts above nine. A successful
     * save returns a three-element array holding the saver's result, the names array and the null
     * authors array.
     */
    protected Object[] combineImages() {
                   
        // Created before any check, so every return below either closes it itself or leaves it for
        // done to close.
        progressDialog = new WaitDialog("Creating temporary RGB combined image, please wait...", AstroPixelProcessor.mainFrame);

        combinedImage = null;

        imageCount = items.size();
        
        // Read once from the mixer's name combo and passed unchanged to every pixel worker of this
        // run; it is read even when the list turns out to be empty.
        String name = (String)owner.nameCombo.getItemAt(owner.nameCombo.getSelectedIndex());
        
        // Nothing to combine. The dialog must be closed here because this return skips the common
        // ending, and done then receives a null result and queues nothing.
        if(imageCount == 0) {
            progressDialog.close();
            progressDialog = null;
            return null;
        }
       
       
        // Single image: there is nothing to compare, and the output takes its size and DataBuffer
        // type from that image alone. Every field the workers may read is assigned in the steps
        // below before the first worker is submitted.
        if(imageCount == 1) {   
            // Each row is cast to Object[] and its element 2 to Object[]. A row or element of
            // another type throws ClassCastException here, which SwingWorker reports to done as an
            // ExecutionException.
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            width1 = ((BufferedImage)firstEntry[1]).getWidth();
            int height = ((BufferedImage)firstEntry[1]).getHeight();
            // This type code decides both the layout createRgbImage builds and, further down,
            // whether the float path can be taken.
            int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();
            combinedImage = ColorImages.createRgbImage(width1, height, dataType);    
                                          
            // Casting the Object straight to double unboxes it, so slot 23 must hold a non-null
            // Double; an Integer there throws ClassCastException and a null throws
            // NullPointerException. With one image the maximum is simply this value.
            maxExposure = (double)firstEntry[23];    
            // The cast binds to redPercent0 before the division, so the division is done in float and
            // keeps fractions: a redPercent0 of 75 gives 0.75.
            weight1 = (float)owner.redPercent0/100;
            weight2 = (float)owner.greenPercent0/100;   
            weight3 = (float)owner.bluePercent0/100;
            // The offset defaults to 0 and is replaced only when slot 48 holds a value. The
            // chained cast requires that value to be a Double, then narrows it to float.
            offset1 = 0;
            if(firstEntry[48] != null)
                offset1 = (float)(double)(Double)firstEntry[48];   
            // First element of the slot-6 array minus the offset; for example 0.03 with an offset
            // of 0.01 gives about 0.02. With one image this value and its offset are the final
            // minShifted and offsetOfMin, so no search is needed.
            shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
            offsetOfMin = offset1;
            minShifted = shiftedMin1;
            // First element of the slot-9 array, narrowed to float; with one image it is also the
            // combined peak.
            peak1 = (float)(((double[])firstEntry[9])[0]);
            combinedPeak = peak1;
            // backgroundValue divided by 1000, so 250 gives 0.25.
            background1 = owner.backgroundValue/(float)1000.0;
            weightPct1 = owner.lightnessPercent0/(float)100.0;
            // hasExtraWeight is set by any non-zero weightPct value, negative ones included.
            // remainderWeight is 1 minus the sum of all weightPct values, floored at 0: a lightnessPercent0 of
            // 30 gives weightPct1 0.3 and remainderWeight 0.7.
            hasExtraWeight = false;
            if(weightPct1 != 0)
                hasExtraWeight = true;
            // Further cases of the floor: a lightnessPercent0 of 120 gives weightPct1 1.2, and 1
            // minus 1.2 is -0.2, which is raised to 0. A lightnessPercent0 of -20 gives -0.2 and a
            // remainder of 1.2, which is kept.
            remainderWeight = (float)1.0 - weightPct1;
            if(remainderWeight < 0)
                remainderWeight = 0;
            // scale1 comes from zoomValue, not backgroundValue.
            scale1 = owner.zoomValue/(float)1000.0;
            
            // The float path casts the buffer to DataBufferFloat and splits its array by index, so
            // it is taken only for TYPE_FLOAT with a PixelInterleavedSampleModel; every other
            // combination uses the row-split path.
            int dataType1 = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();
            boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                                        
            // Number of slices to aim for. It must be at least 1, since both split loops divide by
            // it and zero throws ArithmeticException. Fewer workers than this are created when the
            // data holds fewer elements or rows than threads.
            int threadCount = AstroPixelProcessor.threadCount;
                      
            if(dataType1 == DataBuffer.TYPE_FLOAT && isInterleaved1) {
                // This cast throws ClassCastException unless createRgbImage returned an image
                // backed by a DataBufferFloat for TYPE_FLOAT input.
                combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                
                // split the pixel data into one contiguous range per thread
                int sliceSize = floats1.length/threadCount;
                // Worked split: 10 floats on 4 threads give sliceSize 2 and extra 2, so the first
                // two slices get one more element: [0,3), [3,6), [6,8), [8,10). Since sliceSize
                // times threadCount plus extra equals the length, the end of some slice always
                // lands exactly on it.
                int extra = floats1.length%threadCount;
                int[][] limits = new int[threadCount][2];
                // rc counts the slices used; the break below sets it at the first slice whose end
                // reaches the length. With 3 floats on 4 threads, sliceSize is 0 and extra 3, the
                // slices are [0,1), [1,2), [2,3), and rc is 3, so no empty fourth slice gets a
                // worker. An empty array gives one slice [0,0) and rc 1.
                int rc = 1;
                for(int t = 0; t < limits.length; t++) {
                    if(t == 0)
                        limits[0][0] = 0;
                    else limits[t][0] = limits[t-1][1];
                    if(extra > 0) {
                        limits[t][1] = limits[t][0] + sliceSize + 1;
                        extra--; 
                    } else limits[t][1] = limits[t][0] + sliceSize;
                    if(limits[t][1] == floats1.length) {
                        rc = t + 1;
                        break;
                    }
                }
                               
                // One worker per used slice, each built from this instance, its start and end
                // bounds and the selected name. Consecutive slices share their boundary value:
                // slice t ends where slice t+1 starts.
                CombineOneFloatWorker[] worker = new CombineOneFloatWorker[rc];
                for(int t = 0; t < worker.length; t++) {
                    worker[t] = new CombineOneFloatWorker(this, limits[t][0], limits[t][1], name);

                    // Submission returns immediately and the returned future is not kept; the wait
                    // below polls the worker objects themselves.
                    AstroPixelProcessor.executorA.submit(worker[t]);
                }
                
                // Workers are awaited in slice order, not in order of completion, so a finished
                // later slice is collected only after the earlier ones. Polling with a 1 ms sleep
                // instead of blocking in get lets an interrupt of this thread land in the sleep.
                for(int t = 0; t < worker.length; t++) {  
                    while(!worker[t].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch(InterruptedException e) {
                            // SwingWorker.cancel(true) interrupts the thread running
                            // doInBackground, and on this path that surfaces as the
                            // InterruptedException from the sleep. The handler cancels the
                            // unfinished workers with interruption and clears their slots.
                            if(worker != null) {
                                for(int c2 = 0; c2 < threadCount; c2++) {
                                    if(worker[c2] != null) {
                                        if(!worker[c2].isDone())
                                            worker[c2].cancel(true);
                                        worker[c2] = null;
                                    }
                                }       
                                worker = null;
                            }
                            return null;
                        }
                    }
                    // get rethrows a worker's failure as ExecutionException and its cancellation
                    // as CancellationException. Each of those cases cancels this SwingWorker as
                    // well, so the isCancelled check that follows stops the whole run instead of
                    // collecting the remaining slices.
                    try {
                        worker[t].get();                             
                        worker[t] = null;
                    } catch(InterruptedException e) {
                        // cancel(true) on this worker marks it cancelled and interrupts its own
                        // thread, so done later receives a CancellationException from get.
                        cancel(true);   
                    } catch(ExecutionException e) {
                        // The string names the failing stage for WorkerErrorDialog; the
                        // ExecutionException passed with it carries the worker's own exception as
                        // its cause.
                        WorkerErrorDialog.showWorkerError(e, new String("CombineOneChannelFloatBufferWorker"));
                        cancel(true);                 
                    } catch(CancellationException e) {
                        cancel(true);
                    }
                    // Checked after every get, so a failure in slice 0 stops the run before slices
                    // 1 onward are collected; their workers are cancelled instead of awaited.
                    if(isCancelled()) {
                        if(worker != null) {
                            for(int c2 = 0; c2 < threadCount; c2++) {
                                if(worker[c2] != null) {
                                    if(!worker[c2].isDone())
                                        worker[c2].cancel(true);
                                    worker[c2] = null;
                                }
                            }       
                            worker = null;
                        }
                        return null;
                    }
                }
                // Reached only when every slice completed without cancellation. The written pixels
                // stay in combinedImage, and only these extra references are dropped.
                combinedFloats = floats1 = null;
            } else {                       
                // split the image rows into one contiguous range per thread
                int sliceSize = height/threadCount;
                // Row split for every other layout, with the same rounding as the float path but
                // over the image height: 7 rows on 3 threads give sliceSize 2 and extra 1, so
                // [0,3), [3,5), [5,7). The bounds here are row numbers.
                int extra = height%threadCount;
                int[][] limits = new int[threadCount][2];
                int rc = 1;
                for(int t = 0; t < limits.length; t++) {
                    if(t == 0)
                        limits[0][0] = 0;
                    else limits[t][0] = limits[t-1][1];
                    if(extra > 0) {
                        limits[t][1] = limits[t][0] + sliceSize + 1;
                        extra--; 
                    } else limits[t][1] = limits[t][0] + sliceSize;
                    if(limits[t][1] == height) {
                        rc = t + 1;
                        break;
                    }
                }
                
                // A cancel that arrived while the bounds were being computed stops the run here,
                // before any row worker is started.
                if(isCancelled())
                    return null;
                                                
                CombineOneBufferedWorker[] worker = new CombineOneBufferedWorker[rc];
                for(int t = 0; t < worker.length; t++) {
                    worker[t] = new CombineOneBufferedWorker(this, limits[t][0], limits[t][1], name);

                    AstroPixelProcessor.executorA.submit(worker[t]);
                }
                
                // On this path the sleep's InterruptedException is swallowed and cancellation is
                // read through isCancelled after every 1 ms poll instead. Both an outside
                // cancel(true) and a self-cancel after a failed get are seen here.
                for(int t = 0; t < worker.length; t++) {
                    while(!worker[t].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch(InterruptedException e) {
                        }
                        if(isCancelled()) {
                            for(int c2 = 0; c2 < worker.length; c2++) {
                                if(worker[c2] != null) {
                                    if(!worker[c2].isDone())
                                        worker[c2].cancel(true);
                                }
                                worker[c2] = null;
                            }       
                            worker = null;                    
                            return null;
                        }
                    }
                    // A failure caught here does not end the loop at once. If the next worker is
                    // still running, its poll sees isCancelled and returns; if it has already
                    // finished, it is still collected, and the check after the branch returns
                    // null.
                    try {
                        worker[t].get();                             
                        worker[t] = null;
                    } catch(InterruptedException e) {
                        cancel(true);   
                    } catch(ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("CombineOneChannelBufferedImageWorker"));
                        cancel(true);                 
                    } catch(CancellationException e) {
                        cancel(true);
                    }
                }
            }
            
            // Catches a cancel that arrives after the last worker has been collected, and the
            // self-cancel from a failure in the last row worker, which the row loop above does not
            // check after get.
            if(isCancelled())
                return null;
             
        } else if(imageCount == 2) {   
            // Two images: the first row's entry fixes the reference width, height and type, which
            // the second must match before anything is allocated.
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            width1 = ((BufferedImage)firstEntry[1]).getWidth();
            int height1 = ((BufferedImage)firstEntry[1]).getHeight();
            int dataType1 = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            width2 = ((BufferedImage)secondEntry[1]).getWidth();
            int height2 = ((BufferedImage)secondEntry[1]).getHeight();
            int dataType2 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            // The non-short-circuit | evaluates all three comparisons, and any single mismatch,
            // such as 4000 against 3999 pixels wide, rejects the pair. No output image is created
            // then, so the method reaches its common ending with combinedImage null and returns
            // null.
            if(width1 != width2 | height1 != height2 | dataType1 != dataType2) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                // The warning is shown from this background thread. No return follows, so control
                // passes to the final null check on combinedImage, which closes the wait dialog.
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Both inputs share the first image's size and type after the check, so one
                // createRgbImage call sizes the output; a null result is reported as an
                // unsupported data type.
                combinedImage = ColorImages.createRgbImage(width1, height1, dataType1);
                      
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    // dataType1 is the raw DataBuffer int constant, so the message shows a number
                    // rather than a type name.
                    errorText.append("    datatype " + dataType1 + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                    
                    new WarningDialog().showWarning(errorText);
                } else {     
                    // Both slot-23 values must be non-null Doubles. The running maximum keeps the
                    // first image's value on a tie, and with 120 and 300 it ends at 300.
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
            
                    // Two images use weight1..weight6, three percent values per image.
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    // Offsets are read per image, each defaulting to 0 when its slot 48 is null,
                    // so one image may carry an offset while the other has none.
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];             
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];                  
                    // Each shifted minimum subtracts its own image's offset: with minimums 0.02
                    // and 0.05 and offsets 0.01 and 0, the values are about 0.01 and 0.05.
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    
                    // Shifted values and offsets sit at matching indices, so the image picked by
                    // its shifted value also supplies its offset.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[]  offsets = new float[] { offset1, offset2 };
                    // ref is set to the index whose shifted value equals what ColorMixer.minOf
                    // returned. The loop never breaks, so on a tie the later image wins: values
                    // 0.01 and 0.01 with offsets 0.01 and 0 give ref 1 and an offsetOfMin of 0.
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    // Only this chosen offset, not the per-image ones, is written to slot 48 of
                    // the result item.
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    // combinedPeak is whatever StatisticsUtils.max returns for the two peaks;
                    // peak1 and peak2 remain set in their own fields as well.
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    // Each image reads its own bg slider: a secondBackgroundValue of 400 gives
                    // background2 0.4, and the matching secondZoomValue of 1500 below gives scale2
                    // 1.5.
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0)
                        hasExtraWeight = true;
                    // Both lightness fractions are subtracted: 30 and 50 percent leave about 0.2,
                    // while 60 and 70 percent would give -0.3 and are floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                                         
                    // The types are read again though the check has already made them equal; what
                    // can still differ between the images is the sample model, so each image's
                    // layout is tested separately below.
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    
                    int threadCount = AstroPixelProcessor.threadCount;
                    
                    // The float path needs both inputs as TYPE_FLOAT with a
                    // PixelInterleavedSampleModel; if either image has any other sample model,
                    // both go through the row-split workers.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && isInterleaved1 && isInterleaved2) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Same split as the other float branches, over floats1.length: 1,000,003
                        // floats on 8 threads give sliceSize 125000 and extra 3, so slices 0 to 2
                        // hold 125001 elements and the other five hold 125000.
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineTwoFloatWorker per used slice, each constructed with this
                        // instance, its array bounds and the selected name; all are submitted
                        // before the first one is awaited.
                        CombineTwoFloatWorker[] worker = new CombineTwoFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineTwoFloatWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    // An outside cancel(true) interrupts this thread mid-sleep;
                                    // the unfinished two-image workers are cancelled with
                                    // interruption and their slots cleared.
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a two-image float slice fails;
                                // the exception passed alongside holds the worker's exception as
                                // its cause.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineTwoChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        // Every slice has completed; the three array references are dropped
                        // together and the written values remain in combinedImage.
                        combinedFloats = floats1 = floats2 = null;
                    } else {                       
                        // Row split over height1, which equals height2 after the check: 1080 rows
                        // on 8 threads give sliceSize 135 and extra 0, so eight slices of 135
                        // rows.
                        int sliceSize = height1/threadCount;
                        int extra = height1%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == height1) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        // A cancel that arrived during setup stops the run here, before any
                        // two-image row worker starts.
                        if(isCancelled())
                            return null;
                                                    
                        // CombineTwoBufferedWorker instances receive row bounds rather than array
                        // indices, together with this instance and the name.
                        CombineTwoBufferedWorker[] worker = new CombineTwoBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineTwoBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                // Read after each 1 ms poll; when set, every slot is visited,
                                // unfinished workers are cancelled with interruption, all slots
                                // are cleared, and null is returned with the wait dialog left for
                                // done.
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a two-image row slice fails;
                                // the self-cancel that follows is seen by the next poll or by the
                                // check after the loop.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineTwoChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                        // Ends a two-image row-split run cancelled after its last poll, including
                        // by a failed get on the last slice; this check sits inside the row-split
                        // path only.
                        if(isCancelled())
                            return null;  
                    }
                }
            }
        } else if(imageCount == 3) {   
            // Three images follow the same steps as two, adding gain7..gain9, thirdBackgroundValue, thirdZoomValue and lightnessPercent2.
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            width1 = ((BufferedImage)firstEntry[1]).getWidth();
            int height1 = ((BufferedImage)firstEntry[1]).getHeight();
            int dataType1 = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            width2 = ((BufferedImage)secondEntry[1]).getWidth();
            int height2 = ((BufferedImage)secondEntry[1]).getHeight();
            int dataType2 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            // The third row's entry supplies width3, height3 and dataType3 for the check; the
            // output is still sized from the first image.
            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            width3 = ((BufferedImage)thirdEntry[1]).getWidth();
            int height3 = ((BufferedImage)thirdEntry[1]).getHeight();
            int dataType3 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            // Six comparisons, each against the first image: widths of 2000, 2000 and 1999 fail on
            // width1 != width3 even when all types are equal.
            if(width1 != width2 | width1 != width3 | height1 != height2 | height1 != height3 | dataType1 != dataType2 | dataType1 != dataType3) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Reached only when the second and third images both match the first, so the first
                // image's size and type serve for all three.
                combinedImage = ColorImages.createRgbImage(width1, height1, dataType1);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataType1 + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                    
                    new WarningDialog().showWarning(errorText);
                } else {
                    // Running maximum over three slot-23 values: 200, 600 and 600 give 600, the
                    // strict > keeping the second image's value over the equal third.
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    // gain7 to gain9 are the third image's red, green and blue percents scaled the
                    // same way as the weights, so 50 gives 0.5.
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;

                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48]; 
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];                 
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];                  
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3;               
                    
                    // Three shifted minimums go to ColorMixer.minOf. For 0.04, 0.01 and 0.02 with
                    // minOf returning 0.01, the search below ends with ref 1 and offsetOfMin takes
                    // offset2.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[]  offsets = new float[] { offset1, offset2, offset3 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0)
                        hasExtraWeight = true;
                    // With 20, 30 and 40 percent lightness the remainder is about 0.1; at 40, 40
                    // and 40 percent it would be about -0.2 and is floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();            
                    // Layouts are tested for each of the three images, since the compatibility
                    // check compared sizes and types but not sample models.
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                                        
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // The float path needs all six conditions; && stops at the first false one, so
                    // a single non-float or non-interleaved image sends all three images to the
                    // row workers.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && isInterleaved1 && isInterleaved2 && isInterleaved3) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Same split over floats1.length: 12 floats on 5 threads give sliceSize 2
                        // and extra 2, so [0,3), [3,6), [6,8), [8,10), [10,12).
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineThreeFloatWorker per slice; every slice is submitted to
                        // executorA before the first get, so no slice waits for another to be
                        // handed out.
                        CombineThreeFloatWorker[] worker = new CombineThreeFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineThreeFloatWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a three-image float slice
                                // fails, followed by a self-cancel that the next check turns into
                                // a null return.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineThreeChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        // All four array references are dropped together once the last slice has
                        // been collected.
                        combinedFloats = floats1 = floats2 = floats3 = null;
                    } else {                       
                        // Row split for three images over height1: 5 rows on 8 threads give
                        // sliceSize 0 and extra 5, so five one-row slices and rc 5.
                        int sliceSize = height1/threadCount;
                        int extra = height1%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == height1) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
            
                        // One CombineThreeBufferedWorker per row slice; the polling loop below
                        // treats cancellation the same way as the other row-split branches.
                        CombineThreeBufferedWorker[] worker = new CombineThreeBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineThreeBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineThreeChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Covers both three-image paths after their loops, catching a cancel or
                    // last-slice failure that arrived after the final poll.
                    if(isCancelled())
                        return null; 
                }
            }
        } else if(imageCount == 4) {   
            // From four images on, the sizes and types are collected into arrays and compared
            // pairwise. Four images add gain10..gain12, fourthBackgroundValue, fourthZoomValue and lightnessPercent3.
            widths = new int[4];
            heights = new int[4];
            dataTypes = new int[4];
            
            // Each entry's width, height and type go into slot n-1 of the arrays, so index 0
            // always belongs to the first row's image.
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // Assumed true until some pair differs.
            boolean compatible = true;
            // Every pair (t, c2) with c2 greater than t is compared once, 6 pairs for four images.
            // The labelled break leaves both loops at the first mismatch: heights of 3000, 3000,
            // 2999 and 3000 stop at pair (0, 2).
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            // A mismatch shows the same warning as the smaller branches and leaves combinedImage
            // null, so the common ending closes the dialog and returns null.
            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Output sized from index 0; after the pairwise check every other index holds the
                // same width, height and type.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                        
                    new WarningDialog().showWarning(errorText);
                } else {
                    // Four slot-23 reads; for 60, 180, 180 and 90 the running maximum below ends
                    // at 180.
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    // gain10 to gain12 carry the fourth image's percents; with four images weight1
                    // to gain12 are assigned in this run, and gain13 onward are not touched.
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    // Four offsets, each 0 unless its slot 48 is set; only the offset of the image
                    // picked by the shifted-minimum search reaches the result item.
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48];          
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    
                    // For shifted minimums 0.05, 0.02, 0.02 and 0.07 with minOf returning 0.02,
                    // the search passes both matches and keeps ref 2, so offsetOfMin is offset3.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[]  offsets = new float[] { offset1, offset2, offset3, offset4 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0)
                        hasExtraWeight = true;
                    // Four lightness values of 25 percent each leave exactly 0, since 0.25 is
                    // exact in float; any larger total is floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;

                    // The local names run dataType, dataType_1, dataType_2 and dataType_3 for
                    // images one to four.
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();                
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Eight conditions must hold: four TYPE_FLOAT buffers and four
                    // PixelInterleavedSampleModel layouts.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT && dataType_3 == DataBuffer.TYPE_FLOAT
                       && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 100 floats on 6 threads give sliceSize 16 and
                        // extra 4, so four slices of 17 and two of 16.
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineFourFloatWorker per used slice, each built from this
                        // instance, its bounds and the name.
                        CombineFourFloatWorker[] worker = new CombineFourFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineFourFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        // Awaited in slice order, so a slow slice 0 holds up collection of later
                        // slices that may already be finished.
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a four-image float slice fails;
                                // the self-cancel that follows ends the run at the next check.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineFourChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = null;
                    } else {                       
                        // Row split over heights[0]: 4 rows on 8 threads give sliceSize 0 and
                        // extra 4, so four single-row slices and rc 4.
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineFourBufferedWorker per row slice, submitted only after the
                        // cancellation check above.
                        CombineFourBufferedWorker[] worker = new CombineFourBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineFourBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a four-image row slice fails.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineFourChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Shared check after both four-image paths, catching a cancel that arrived
                    // after the last poll.
                    if(isCancelled())
                        return null; 
                    // The size arrays are cleared only on this successful route; the
                    // rejected-input and cancellation exits keep them.
                    widths = heights = dataTypes = null;
                }
            }
        } else if(imageCount == 5) {   
            // Same steps as four images, adding gain13..gain15, fifthBackgroundValue, fifthZoomValue and lightnessPercent4.
            widths = new int[5];
            heights = new int[5];
            dataTypes = new int[5];
            
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // The fifth row's entry fills index 4 of the size arrays, the last slot for this
            // branch.
            fifthEntry = (Object[])(((Object[])items.get(4))[2]);
            widths[4] = ((BufferedImage)fifthEntry[1]).getWidth();
            heights[4] = ((BufferedImage)fifthEntry[1]).getHeight();
            dataTypes[4] = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // Pairwise check over five images, at most 10 comparisons; the first mismatch ends
            // both loops.
            boolean compatible = true;
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Created only after all ten pairs matched; a null result shows the
                // unsupported-type warning instead.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                            
                    new WarningDialog().showWarning(errorText);
                } else {
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    double imageExposure5 = (double)fifthEntry[23];
                    // Five-way running maximum of slot 23; for 30, 90, 45, 90 and 10 it ends at
                    // 90, taken from the second image.
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    if(imageExposure5 > maxExposure)
                        maxExposure = imageExposure5;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    // gain13 to gain15 carry the fifth image's percents divided by 100, so 80
                    // gives 0.8.
                    gain13 = (float)owner.redPercent4/100;
                    gain14 = (float)owner.greenPercent4/100;
                    gain15 = (float)owner.bluePercent4/100;  
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48]; 
                    offset5 = 0;
                    if(fifthEntry[48] != null)
                        offset5 = (float)(double)(Double)fifthEntry[48];           
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    shiftedMin5 = (float)(((double[])fifthEntry[6])[0]) - offset5;
                    
                    // Five shifted minimums; the last index whose value equals the minOf result
                    // supplies offsetOfMin.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[] offsets = new float[] { offset1, offset2, offset3, offset4, offset5 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    peak5 = (float)(((double[])fifthEntry[9])[0]);
                    // StatisticsUtils.max over five peaks; peak1 to peak5 are also kept in their
                    // own fields.
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4, peak5 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    background5 = owner.fifthBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    weightPct5 = owner.lightnessPercent4/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0 | weightPct5 != 0)
                        hasExtraWeight = true;
                    // Five lightness values of 10 percent each leave about 0.5; five of 30 percent
                    // would give about -0.5 and are floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4 - weightPct5;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;
                    scale5 = owner.fifthZoomValue/(float)1000.0;
                     
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();    
                    int dataType_4 = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();     
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved5 = (((BufferedImage)fifthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Ten conditions must hold: five TYPE_FLOAT buffers and five interleaved
                    // layouts; otherwise the row-split path is used.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && dataType_3 == DataBuffer.TYPE_FLOAT && dataType_4 == DataBuffer.TYPE_FLOAT
                       && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4 && isInterleaved5) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats5 = ((DataBufferFloat)((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 50 floats on 4 threads give sliceSize 12 and
                        // extra 2, so [0,13), [13,26), [26,38), [38,50).
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineFiveFloatWorker per used slice, each sharing this instance's
                        // fields.
                        CombineFiveFloatWorker[] worker = new CombineFiveFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineFiveFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a five-image float slice fails.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineFiveChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = floats5 = null;
                    } else {                       
                        // Row split over heights[0]: 3000 rows on 16 threads give sliceSize 187
                        // and extra 8, so eight slices of 188 rows and eight of 187.
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineFiveBufferedWorker per row slice.
                        CombineFiveBufferedWorker[] worker = new CombineFiveBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineFiveBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineFiveChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Shared check after both five-image paths.
                    if(isCancelled())
                        return null; 
                    // Size arrays cleared only when the five-image combine finished uncancelled.
                    widths = heights = dataTypes = null;
                }
            }
        } else if(imageCount == 6) {   
            // Same steps as four images, adding gain16..gain18, sixthBackgroundValue, sixthZoomValue and lightnessPercent5.
            widths = new int[6];
            heights = new int[6];
            dataTypes = new int[6];
            
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            fifthEntry = (Object[])(((Object[])items.get(4))[2]);
            widths[4] = ((BufferedImage)fifthEntry[1]).getWidth();
            heights[4] = ((BufferedImage)fifthEntry[1]).getHeight();
            dataTypes[4] = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // The sixth row's entry fills index 5 of the size arrays.
            sixthEntry = (Object[])(((Object[])items.get(5))[2]);
            widths[5] = ((BufferedImage)sixthEntry[1]).getWidth();
            heights[5] = ((BufferedImage)sixthEntry[1]).getHeight();
            dataTypes[5] = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // Pairwise check over six images, at most 15 comparisons.
            boolean compatible = true;
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Created only after all fifteen pairs matched, sized from index 0.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                            
                    new WarningDialog().showWarning(errorText);
                } else {
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    double imageExposure5 = (double)fifthEntry[23];
                    double imageExposure6 = (double)sixthEntry[23];
                    // Six-way running maximum of slot 23; equal later values never replace an
                    // earlier one.
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    if(imageExposure5 > maxExposure)
                        maxExposure = imageExposure5;
                    if(imageExposure6 > maxExposure)
                        maxExposure = imageExposure6;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    gain13 = (float)owner.redPercent4/100;
                    gain14 = (float)owner.greenPercent4/100;
                    gain15 = (float)owner.bluePercent4/100;  
                    // gain16 to gain18 carry the sixth image's percents divided by 100.
                    gain16 = (float)owner.redPercent5/100;
                    gain17 = (float)owner.greenPercent5/100;
                    gain18 = (float)owner.bluePercent5/100;
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48]; 
                    offset5 = 0;
                    if(fifthEntry[48] != null)
                        offset5 = (float)(double)(Double)fifthEntry[48];           
                    offset6 = 0;
                    if(sixthEntry[48] != null)
                        offset6 = (float)(double)(Double)sixthEntry[48];  
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    shiftedMin5 = (float)(((double[])fifthEntry[6])[0]) - offset5;
                    shiftedMin6 = (float)(((double[])sixthEntry[6])[0]) - offset6;
                    
                    // Six shifted minimums; the matching index, last one on a tie, picks the
                    // offset written to the result.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5, shiftedMin6 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[] offsets = new float[] { offset1, offset2, offset3, offset4, offset5, offset6 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    peak5 = (float)(((double[])fifthEntry[9])[0]);
                    peak6 = (float)(((double[])sixthEntry[9])[0]);
                    // StatisticsUtils.max over six peaks; each peak also stays in its own field.
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4, peak5, peak6 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    background5 = owner.fifthBackgroundValue/(float)1000.0;
                    background6 = owner.sixthBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    weightPct5 = owner.lightnessPercent4/(float)100.0;
                    weightPct6 = owner.lightnessPercent5/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0 | weightPct5 != 0 | weightPct6 != 0)
                        hasExtraWeight = true;
                    // Six lightness values of 10 percent each leave about 0.4; any total above 1
                    // is floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4 - weightPct5 - weightPct6;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;
                    scale5 = owner.fifthZoomValue/(float)1000.0;
                    scale6 = owner.sixthZoomValue/(float)1000.0;
                    
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_4 = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();    
                    int dataType_5 = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();   
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved5 = (((BufferedImage)fifthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved6 = (((BufferedImage)sixthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                                        
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Twelve conditions: six TYPE_FLOAT buffers and six interleaved layouts.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && dataType_3 == DataBuffer.TYPE_FLOAT && dataType_4 == DataBuffer.TYPE_FLOAT && dataType_5 == DataBuffer.TYPE_FLOAT
                       && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4 
                       && isInterleaved5 && isInterleaved6) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats5 = ((DataBufferFloat)((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats6 = ((DataBufferFloat)((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 7 floats on 2 threads give sliceSize 3 and
                        // extra 1, so [0,4) and [4,7).
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineSixFloatWorker per used slice.
                        CombineSixFloatWorker[] worker = new CombineSixFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineSixFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineSixChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = floats5 = floats6 = null;
                    } else {                       
                        // Row split over heights[0]: 2 rows on 4 threads give sliceSize 0 and
                        // extra 2, so [0,1), [1,2) and rc 2.
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineSixBufferedWorker per row slice.
                        CombineSixBufferedWorker[] worker = new CombineSixBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineSixBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                // Label for WorkerErrorDialog when a six-image row slice fails.
                                WorkerErrorDialog.showWorkerError(e, new String("CombineSixChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    if(isCancelled())
                        return null; 
                    // Size arrays cleared only after an uncancelled six-image combine.
                    widths = heights = dataTypes = null;
                }
            }
        } else if(imageCount == 7) {   
            // Same steps as four images, adding gain19..gain21, seventhBackgroundValue, seventhZoomValue and lightnessPercent6.
            widths = new int[7];
            heights = new int[7];
            dataTypes = new int[7];
            
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            fifthEntry = (Object[])(((Object[])items.get(4))[2]);
            widths[4] = ((BufferedImage)fifthEntry[1]).getWidth();
            heights[4] = ((BufferedImage)fifthEntry[1]).getHeight();
            dataTypes[4] = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            sixthEntry = (Object[])(((Object[])items.get(5))[2]);
            widths[5] = ((BufferedImage)sixthEntry[1]).getWidth();
            heights[5] = ((BufferedImage)sixthEntry[1]).getHeight();
            dataTypes[5] = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // The seventh row's entry fills index 6 of the size arrays.
            seventhEntry = (Object[])(((Object[])items.get(6))[2]);
            widths[6] = ((BufferedImage)seventhEntry[1]).getWidth();
            heights[6] = ((BufferedImage)seventhEntry[1]).getHeight();
            dataTypes[6] = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // Pairwise check over seven images, at most 21 comparisons.
            boolean compatible = true;
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Created only after all twenty-one pairs matched.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                            
                    new WarningDialog().showWarning(errorText);
                } else {
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    double imageExposure5 = (double)fifthEntry[23];
                    double imageExposure6 = (double)sixthEntry[23];
                    double imageExposure7 = (double)seventhEntry[23];
                    // Seven-way running maximum of slot 23 with a strict >, so ties keep the
                    // earliest image's value.
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    if(imageExposure5 > maxExposure)
                        maxExposure = imageExposure5;
                    if(imageExposure6 > maxExposure)
                        maxExposure = imageExposure6;                            
                    if(imageExposure7 > maxExposure)
                        maxExposure = imageExposure7;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    gain13 = (float)owner.redPercent4/100;
                    gain14 = (float)owner.greenPercent4/100;
                    gain15 = (float)owner.bluePercent4/100;  
                    gain16 = (float)owner.redPercent5/100;
                    gain17 = (float)owner.greenPercent5/100;
                    gain18 = (float)owner.bluePercent5/100;
                    // gain19 to gain21 carry the seventh image's percents divided by 100.
                    gain19 = (float)owner.redPercent6/100;
                    gain20 = (float)owner.greenPercent6/100;
                    gain21 = (float)owner.bluePercent6/100;
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48]; 
                    offset5 = 0;
                    if(fifthEntry[48] != null)
                        offset5 = (float)(double)(Double)fifthEntry[48];           
                    offset6 = 0;
                    if(sixthEntry[48] != null)
                        offset6 = (float)(double)(Double)sixthEntry[48];    
                    offset7 = 0;
                    if(seventhEntry[48] != null)
                        offset7 = (float)(double)(Double)seventhEntry[48];     
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    shiftedMin5 = (float)(((double[])fifthEntry[6])[0]) - offset5;
                    shiftedMin6 = (float)(((double[])sixthEntry[6])[0]) - offset6;
                    shiftedMin7 = (float)(((double[])seventhEntry[6])[0]) - offset7;
                    
                    // Seven shifted minimums; the last index equal to the minOf result supplies
                    // offsetOfMin.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5, shiftedMin6, shiftedMin7 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[] offsets = new float[] { offset1, offset2, offset3, offset4, offset5, offset6, offset7 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    peak5 = (float)(((double[])fifthEntry[9])[0]);
                    peak6 = (float)(((double[])sixthEntry[9])[0]);
                    peak7 = (float)(((double[])seventhEntry[9])[0]);
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4, peak5, peak6, peak7 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    background5 = owner.fifthBackgroundValue/(float)1000.0;
                    background6 = owner.sixthBackgroundValue/(float)1000.0;
                    background7 = owner.seventhBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    weightPct5 = owner.lightnessPercent4/(float)100.0;
                    weightPct6 = owner.lightnessPercent5/(float)100.0;  
                    weightPct7 = owner.lightnessPercent6/(float)100.0;  
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0 | weightPct5 != 0 | weightPct6 != 0 | weightPct7 != 0)
                        hasExtraWeight = true;
                    // Seven lightness values of 20 percent each total 1.4, giving about -0.4,
                    // which is floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4 - weightPct5 - weightPct6 - weightPct7;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;
                    scale5 = owner.fifthZoomValue/(float)1000.0;
                    scale6 = owner.sixthZoomValue/(float)1000.0; 
                    scale7 = owner.seventhZoomValue/(float)1000.0; 
                    // Types read again per image; the locals run dataType and dataType_1 to
                    // dataType_6 for images one to seven.
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_4 = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();    
                    int dataType_5 = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_6 = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType();  
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved5 = (((BufferedImage)fifthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved6 = (((BufferedImage)sixthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved7 = (((BufferedImage)seventhEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                                        
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Fourteen conditions: seven TYPE_FLOAT buffers and seven interleaved layouts.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && dataType_3 == DataBuffer.TYPE_FLOAT && dataType_4 == DataBuffer.TYPE_FLOAT && dataType_5 == DataBuffer.TYPE_FLOAT
                    && dataType_6 == DataBuffer.TYPE_FLOAT
                       && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4 
                       && isInterleaved5 && isInterleaved6 && isInterleaved7) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats5 = ((DataBufferFloat)((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats6 = ((DataBufferFloat)((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats7 = ((DataBufferFloat)((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 9 floats on 3 threads give sliceSize 3 and
                        // extra 0, so [0,3), [3,6), [6,9).
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineSevenFloatWorker per used slice.
                        CombineSevenFloatWorker[] worker = new CombineSevenFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineSevenFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineSevenChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = floats5 = floats6 = floats7 = null;
                    } else {                       
                        // Row split over heights[0]: 11 rows on 4 threads give sliceSize 2 and
                        // extra 3, so [0,3), [3,6), [6,9), [9,11).
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineSevenBufferedWorker per row slice.
                        CombineSevenBufferedWorker[] worker = new CombineSevenBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineSevenBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineSevenChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Shared check after both seven-image paths.
                    if(isCancelled())
                        return null; 
                    // Size arrays cleared only after an uncancelled seven-image combine.
                    widths = heights = dataTypes = null;
                }
            }
        } else if(imageCount == 8) {   
            // Same steps as four images, adding gain22..gain24, eighthBackgroundValue, eighthZoomValue and lightnessPercent7.
            widths = new int[8];
            heights = new int[8];
            dataTypes = new int[8];
            
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            fifthEntry = (Object[])(((Object[])items.get(4))[2]);
            widths[4] = ((BufferedImage)fifthEntry[1]).getWidth();
            heights[4] = ((BufferedImage)fifthEntry[1]).getHeight();
            dataTypes[4] = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            sixthEntry = (Object[])(((Object[])items.get(5))[2]);
            widths[5] = ((BufferedImage)sixthEntry[1]).getWidth();
            heights[5] = ((BufferedImage)sixthEntry[1]).getHeight();
            dataTypes[5] = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            seventhEntry = (Object[])(((Object[])items.get(6))[2]);
            widths[6] = ((BufferedImage)seventhEntry[1]).getWidth();
            heights[6] = ((BufferedImage)seventhEntry[1]).getHeight();
            dataTypes[6] = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // The eighth row's entry fills index 7 of the size arrays.
            eighthEntry = (Object[])(((Object[])items.get(7))[2]);
            widths[7] = ((BufferedImage)eighthEntry[1]).getWidth();
            heights[7] = ((BufferedImage)eighthEntry[1]).getHeight();
            dataTypes[7] = ((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // Pairwise check over eight images, at most 28 comparisons.
            boolean compatible = true;
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Created only after all twenty-eight pairs matched.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                            
                    new WarningDialog().showWarning(errorText);
                } else {
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    double imageExposure5 = (double)fifthEntry[23];
                    double imageExposure6 = (double)sixthEntry[23];
                    double imageExposure7 = (double)seventhEntry[23];
                    double imageExposure8 = (double)eighthEntry[23];
                    // Eight-way running maximum of slot 23, each value must be a non-null Double.
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    if(imageExposure5 > maxExposure)
                        maxExposure = imageExposure5;
                    if(imageExposure6 > maxExposure)
                        maxExposure = imageExposure6;                            
                    if(imageExposure7 > maxExposure)
                        maxExposure = imageExposure7;
                    if(imageExposure8 > maxExposure)
                        maxExposure = imageExposure8;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    gain13 = (float)owner.redPercent4/100;
                    gain14 = (float)owner.greenPercent4/100;
                    gain15 = (float)owner.bluePercent4/100;  
                    gain16 = (float)owner.redPercent5/100;
                    gain17 = (float)owner.greenPercent5/100;
                    gain18 = (float)owner.bluePercent5/100;
                    gain19 = (float)owner.redPercent6/100;
                    gain20 = (float)owner.greenPercent6/100;
                    gain21 = (float)owner.bluePercent6/100;
                    // gain22 to gain24 carry the eighth image's percents divided by 100.
                    gain22 = (float)owner.redPercent7/100;
                    gain23 = (float)owner.greenPercent7/100;
                    gain24 = (float)owner.bluePercent7/100;
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48]; 
                    offset5 = 0;
                    if(fifthEntry[48] != null)
                        offset5 = (float)(double)(Double)fifthEntry[48];           
                    offset6 = 0;
                    if(sixthEntry[48] != null)
                        offset6 = (float)(double)(Double)sixthEntry[48];    
                    offset7 = 0;
                    if(seventhEntry[48] != null)
                        offset7 = (float)(double)(Double)seventhEntry[48];  
                    offset8 = 0;
                    if(eighthEntry[48] != null)
                        offset8 = (float)(double)(Double)eighthEntry[48];     
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    shiftedMin5 = (float)(((double[])fifthEntry[6])[0]) - offset5;
                    shiftedMin6 = (float)(((double[])sixthEntry[6])[0]) - offset6;
                    shiftedMin7 = (float)(((double[])seventhEntry[6])[0]) - offset7;
                    shiftedMin8 = (float)(((double[])eighthEntry[6])[0]) - offset8;
                    
                    // Eight shifted minimums searched against the minOf result; the last match
                    // wins.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5, shiftedMin6, shiftedMin7, shiftedMin8 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[] offsets = new float[] { offset1, offset2, offset3, offset4, offset5, offset6, offset7, offset8 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    peak5 = (float)(((double[])fifthEntry[9])[0]);
                    peak6 = (float)(((double[])sixthEntry[9])[0]);
                    peak7 = (float)(((double[])seventhEntry[9])[0]);
                    peak8 = (float)(((double[])eighthEntry[9])[0]);
                    // StatisticsUtils.max over eight peaks; peak1 to peak8 stay in their own
                    // fields too.
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4, peak5, peak6, peak7, peak8 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    background5 = owner.fifthBackgroundValue/(float)1000.0;
                    background6 = owner.sixthBackgroundValue/(float)1000.0;
                    background7 = owner.seventhBackgroundValue/(float)1000.0;
                    background8 = owner.eighthBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    weightPct5 = owner.lightnessPercent4/(float)100.0;     
                    weightPct6 = owner.lightnessPercent5/(float)100.0;
                    weightPct7 = owner.lightnessPercent6/(float)100.0;
                    weightPct8 = owner.lightnessPercent7/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0 | weightPct5 != 0 
                    | weightPct6 != 0 | weightPct7 != 0 | weightPct8 != 0)
                        hasExtraWeight = true;
                    // Eight lightness values of 12.5 percent each leave exactly 0, since 0.125 is
                    // exact in float.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4 - weightPct5 - weightPct6 - weightPct7 - weightPct8;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;
                    scale5 = owner.fifthZoomValue/(float)1000.0;
                    scale6 = owner.sixthZoomValue/(float)1000.0; 
                    scale7 = owner.seventhZoomValue/(float)1000.0; 
                    scale8 = owner.eighthZoomValue/(float)1000.0; 
                    // Types read again for each of the eight images, alongside their layouts
                    // below.
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_4 = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();    
                    int dataType_5 = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_6 = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_7 = ((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved5 = (((BufferedImage)fifthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved6 = (((BufferedImage)sixthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved7 = (((BufferedImage)seventhEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved8 = (((BufferedImage)eighthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);                    

                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Sixteen conditions: eight TYPE_FLOAT buffers and eight interleaved layouts.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && dataType_3 == DataBuffer.TYPE_FLOAT && dataType_4 == DataBuffer.TYPE_FLOAT && dataType_5 == DataBuffer.TYPE_FLOAT
                    && dataType_6 == DataBuffer.TYPE_FLOAT && dataType_7 == DataBuffer.TYPE_FLOAT
                       && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4 
                       && isInterleaved5 && isInterleaved6 && isInterleaved7 && isInterleaved8) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats5 = ((DataBufferFloat)((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats6 = ((DataBufferFloat)((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats7 = ((DataBufferFloat)((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer()).getData();
                        floats8 = ((DataBufferFloat)((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 1 float on 8 threads gives sliceSize 0 and
                        // extra 1, so one slice [0,1) and rc 1.
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineEightFloatWorker per used slice.
                        CombineEightFloatWorker[] worker = new CombineEightFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineEightFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineEightChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = floats5 = floats6 = floats7 = floats8 = null;
                    } else {                       
                        // Row split over heights[0]: 100 rows on 12 threads give sliceSize 8 and
                        // extra 4, so four slices of 9 rows and eight of 8.
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineEightBufferedWorker per row slice.
                        CombineEightBufferedWorker[] worker = new CombineEightBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineEightBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineEightChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Shared check after both eight-image paths.
                    if(isCancelled())
                        return null; 
                    // Size arrays cleared only after an uncancelled eight-image combine.
                    widths = heights = dataTypes = null;
                }
            }
        } else if(imageCount == 9) {   
            // Same steps as four images, adding gain25..gain27, ninthBackgroundValue, ninthZoomValue and lightnessPercent8.
            widths = new int[9];
            heights = new int[9];
            dataTypes = new int[9];
            
            firstEntry = (Object[])(((Object[])items.get(0))[2]);
            widths[0] = ((BufferedImage)firstEntry[1]).getWidth();
            heights[0] = ((BufferedImage)firstEntry[1]).getHeight();
            dataTypes[0] = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType();

            secondEntry = (Object[])(((Object[])items.get(1))[2]);
            widths[1] = ((BufferedImage)secondEntry[1]).getWidth();
            heights[1] = ((BufferedImage)secondEntry[1]).getHeight();
            dataTypes[1] = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType();

            thirdEntry = (Object[])(((Object[])items.get(2))[2]);
            widths[2] = ((BufferedImage)thirdEntry[1]).getWidth();
            heights[2] = ((BufferedImage)thirdEntry[1]).getHeight();
            dataTypes[2] = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            fourthEntry = (Object[])(((Object[])items.get(3))[2]);
            widths[3] = ((BufferedImage)fourthEntry[1]).getWidth();
            heights[3] = ((BufferedImage)fourthEntry[1]).getHeight();
            dataTypes[3] = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            fifthEntry = (Object[])(((Object[])items.get(4))[2]);
            widths[4] = ((BufferedImage)fifthEntry[1]).getWidth();
            heights[4] = ((BufferedImage)fifthEntry[1]).getHeight();
            dataTypes[4] = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            sixthEntry = (Object[])(((Object[])items.get(5))[2]);
            widths[5] = ((BufferedImage)sixthEntry[1]).getWidth();
            heights[5] = ((BufferedImage)sixthEntry[1]).getHeight();
            dataTypes[5] = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            seventhEntry = (Object[])(((Object[])items.get(6))[2]);
            widths[6] = ((BufferedImage)seventhEntry[1]).getWidth();
            heights[6] = ((BufferedImage)seventhEntry[1]).getHeight();
            dataTypes[6] = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType();
            
            eighthEntry = (Object[])(((Object[])items.get(7))[2]);
            widths[7] = ((BufferedImage)eighthEntry[1]).getWidth();
            heights[7] = ((BufferedImage)eighthEntry[1]).getHeight();
            dataTypes[7] = ((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer().getDataType();
            
            // The ninth row's entry fills index 8, the last slot the branches use.
            ninthEntry = (Object[])(((Object[])items.get(8))[2]);
            widths[8] = ((BufferedImage)ninthEntry[1]).getWidth();
            heights[8] = ((BufferedImage)ninthEntry[1]).getHeight();
            dataTypes[8] = ((BufferedImage)ninthEntry[1]).getRaster().getDataBuffer().getDataType();            

            // Pairwise check over nine images, at most 36 comparisons.
            boolean compatible = true;
            outerloop:
            for(int t = 0; t < widths.length; t++) {
               for(int c2 = t + 1; c2 < widths.length; c2++) {
                  if((widths[t] != widths[c2]) | (heights[t] != heights[c2]) | (dataTypes[t] != dataTypes[c2])) { 
                     compatible = false;
                     break outerloop;
                  }
               }
            }

            if(!compatible) {
                
                JTextArea errorText = new JTextArea();
                errorText.append("     " + System.lineSeparator());
                errorText.append("      The images aren't compatible!       ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("        please make sure that the         ");
                errorText.append("     " + System.lineSeparator());
                errorText.append("  data has same dimensions and bit depth  ");
                errorText.append("     " + System.lineSeparator());
                
                new WarningDialog().showWarning(errorText);
                                 
            } else {

                // Created only after all thirty-six pairs matched.
                combinedImage = ColorImages.createRgbImage(widths[0], heights[0], dataTypes[0]);
                
                if(combinedImage == null) {
                    JTextArea errorText = new JTextArea();
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("      The images aren't compatible!       ");
                    errorText.append("     " + System.lineSeparator());
                    errorText.append("    datatype " + dataTypes[0] + " unsupported    ");
                    errorText.append("     " + System.lineSeparator());
                            
                    new WarningDialog().showWarning(errorText);
                } else {
                    double imageExposure1 = (double)firstEntry[23];
                    double imageExposure2 = (double)secondEntry[23];
                    double imageExposure3 = (double)thirdEntry[23];
                    double imageExposure4 = (double)fourthEntry[23];
                    double imageExposure5 = (double)fifthEntry[23];
                    double imageExposure6 = (double)sixthEntry[23];
                    double imageExposure7 = (double)seventhEntry[23];
                    double imageExposure8 = (double)eighthEntry[23];
                    double imageExposure9 = (double)ninthEntry[23];
                    // Nine-way running maximum of slot 23, ties keeping the earlier image's value.
                    maxExposure = imageExposure1;
                    if(imageExposure2 > maxExposure)
                        maxExposure = imageExposure2;
                    if(imageExposure3 > maxExposure)
                        maxExposure = imageExposure3;
                    if(imageExposure4 > maxExposure)
                        maxExposure = imageExposure4;
                    if(imageExposure5 > maxExposure)
                        maxExposure = imageExposure5;
                    if(imageExposure6 > maxExposure)
                        maxExposure = imageExposure6;                            
                    if(imageExposure7 > maxExposure)
                        maxExposure = imageExposure7;
                    if(imageExposure8 > maxExposure)
                        maxExposure = imageExposure8;
                    if(imageExposure9 > maxExposure)
                        maxExposure = imageExposure9;
                    weight1 = (float)owner.redPercent0/100;
                    weight2 = (float)owner.greenPercent0/100;   
                    weight3 = (float)owner.bluePercent0/100;
                    weight4 = (float)owner.redPercent1/100;
                    weight5 = (float)owner.greenPercent1/100;   
                    weight6 = (float)owner.bluePercent1/100;
                    gain7 = (float)owner.redPercent2/100;
                    gain8 = (float)owner.greenPercent2/100;
                    gain9 = (float)owner.bluePercent2/100;  
                    gain10 = (float)owner.redPercent3/100;
                    gain11 = (float)owner.greenPercent3/100;
                    gain12 = (float)owner.bluePercent3/100; 
                    gain13 = (float)owner.redPercent4/100;
                    gain14 = (float)owner.greenPercent4/100;
                    gain15 = (float)owner.bluePercent4/100;  
                    gain16 = (float)owner.redPercent5/100;
                    gain17 = (float)owner.greenPercent5/100;
                    gain18 = (float)owner.bluePercent5/100;
                    gain19 = (float)owner.redPercent6/100;
                    gain20 = (float)owner.greenPercent6/100;
                    gain21 = (float)owner.bluePercent6/100;
                    gain22 = (float)owner.redPercent7/100;
                    gain23 = (float)owner.greenPercent7/100;
                    gain24 = (float)owner.bluePercent7/100;
                    // gain25 to gain27 carry the ninth image's percents, so in this branch all 27
                    // weight and gain fields are assigned.
                    gain25 = (float)owner.redPercent8/100;
                    gain26 = (float)owner.greenPercent8/100;
                    gain27 = (float)owner.bluePercent8/100;
                    offset1 = 0;
                    if(firstEntry[48] != null)
                        offset1 = (float)(double)(Double)firstEntry[48];
                    offset2 = 0;
                    if(secondEntry[48] != null)
                        offset2 = (float)(double)(Double)secondEntry[48];
                    offset3 = 0;
                    if(thirdEntry[48] != null)
                        offset3 = (float)(double)(Double)thirdEntry[48];           
                    offset4 = 0;
                    if(fourthEntry[48] != null)
                        offset4 = (float)(double)(Double)fourthEntry[48]; 
                    offset5 = 0;
                    if(fifthEntry[48] != null)
                        offset5 = (float)(double)(Double)fifthEntry[48];           
                    offset6 = 0;
                    if(sixthEntry[48] != null)
                        offset6 = (float)(double)(Double)sixthEntry[48];    
                    offset7 = 0;
                    if(seventhEntry[48] != null)
                        offset7 = (float)(double)(Double)seventhEntry[48];   
                    offset8 = 0;
                    if(eighthEntry[48] != null)
                        offset8 = (float)(double)(Double)eighthEntry[48];  
                    offset9 = 0;
                    if(ninthEntry[48] != null)
                        offset9 = (float)(double)(Double)ninthEntry[48];  
                    shiftedMin1 = (float)(((double[])firstEntry[6])[0]) - offset1;
                    shiftedMin2 = (float)(((double[])secondEntry[6])[0]) - offset2;
                    shiftedMin3 = (float)(((double[])thirdEntry[6])[0]) - offset3; 
                    shiftedMin4 = (float)(((double[])fourthEntry[6])[0]) - offset4; 
                    shiftedMin5 = (float)(((double[])fifthEntry[6])[0]) - offset5;
                    shiftedMin6 = (float)(((double[])sixthEntry[6])[0]) - offset6;
                    shiftedMin7 = (float)(((double[])seventhEntry[6])[0]) - offset7;
                    shiftedMin8 = (float)(((double[])eighthEntry[6])[0]) - offset8;  
                    shiftedMin9 = (float)(((double[])ninthEntry[6])[0]) - offset9;  
                    
                    // Nine shifted minimums; the last index equal to the minOf result supplies
                    // offsetOfMin.
                    float[] shifted = new float[] { shiftedMin1, shiftedMin2, shiftedMin3, shiftedMin4, shiftedMin5, shiftedMin6, shiftedMin7, shiftedMin8, shiftedMin9 };
                    minShifted = ColorMixer.minOf(shifted);
                    float[] offsets = new float[] { offset1, offset2, offset3, offset4, offset5, offset6, offset7, offset8, offset9 };
                    int ref = -1;
                    for(int t = 0; t < shifted.length; t++) {
                        if(shifted[t] == minShifted)
                            ref = t;
                    }
                    
                    offsetOfMin = offsets[ref];
                    
                    peak1 = (float)(((double[])firstEntry[9])[0]);
                    peak2 = (float)(((double[])secondEntry[9])[0]);
                    peak3 = (float)(((double[])thirdEntry[9])[0]);
                    peak4 = (float)(((double[])fourthEntry[9])[0]);
                    peak5 = (float)(((double[])fifthEntry[9])[0]);
                    peak6 = (float)(((double[])sixthEntry[9])[0]);
                    peak7 = (float)(((double[])seventhEntry[9])[0]);
                    peak8 = (float)(((double[])eighthEntry[9])[0]);
                    peak9 = (float)(((double[])ninthEntry[9])[0]);
                    // StatisticsUtils.max over all nine peaks.
                    combinedPeak = StatisticsUtils.max(new float[] { peak1, peak2, peak3, peak4, peak5, peak6, peak7, peak8, peak9 });
                    background1 = owner.backgroundValue/(float)1000.0;
                    background2 = owner.secondBackgroundValue/(float)1000.0;
                    background3 = owner.thirdBackgroundValue/(float)1000.0;
                    background4 = owner.fourthBackgroundValue/(float)1000.0;
                    background5 = owner.fifthBackgroundValue/(float)1000.0;
                    background6 = owner.sixthBackgroundValue/(float)1000.0;
                    background7 = owner.seventhBackgroundValue/(float)1000.0;
                    background8 = owner.eighthBackgroundValue/(float)1000.0;
                    background9 = owner.ninthBackgroundValue/(float)1000.0;
                    weightPct1 = owner.lightnessPercent0/(float)100.0;
                    weightPct2 = owner.lightnessPercent1/(float)100.0;
                    weightPct3 = owner.lightnessPercent2/(float)100.0;
                    weightPct4 = owner.lightnessPercent3/(float)100.0;
                    weightPct5 = owner.lightnessPercent4/(float)100.0;     
                    weightPct6 = owner.lightnessPercent5/(float)100.0;
                    weightPct7 = owner.lightnessPercent6/(float)100.0;
                    weightPct8 = owner.lightnessPercent7/(float)100.0;
                    weightPct9 = owner.lightnessPercent8/(float)100.0;
                    hasExtraWeight = false;
                    if(weightPct1 != 0 | weightPct2 != 0 | weightPct3 != 0 | weightPct4 != 0 | weightPct5 != 0 
                     | weightPct6 != 0 | weightPct7 != 0 | weightPct8 != 0 | weightPct9 != 0)
                        hasExtraWeight = true;
                    // Nine lightness values of 10 percent each leave about 0.1; a total above 1 is
                    // floored to 0.
                    remainderWeight = (float)1.0 - weightPct1 - weightPct2 - weightPct3 - weightPct4 - weightPct5 - weightPct6 - weightPct7 - weightPct8 - weightPct9;
                    if(remainderWeight < 0)
                        remainderWeight = 0;
                    scale1 = owner.zoomValue/(float)1000.0;
                    scale2 = owner.secondZoomValue/(float)1000.0;
                    scale3 = owner.thirdZoomValue/(float)1000.0;
                    scale4 = owner.fourthZoomValue/(float)1000.0;
                    scale5 = owner.fifthZoomValue/(float)1000.0;
                    scale6 = owner.sixthZoomValue/(float)1000.0; 
                    scale7 = owner.seventhZoomValue/(float)1000.0;
                    scale8 = owner.eighthZoomValue/(float)1000.0;
                    scale9 = owner.ninthZoomValue/(float)1000.0;
                    // Types read again for each of the nine images; their layouts follow.
                    int dataType = ((BufferedImage)firstEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_1 = ((BufferedImage)secondEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_2 = ((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_3 = ((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer().getDataType();   
                    int dataType_4 = ((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer().getDataType();    
                    int dataType_5 = ((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_6 = ((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer().getDataType(); 
                    int dataType_7 = ((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer().getDataType();  
                    int dataType_8 = ((BufferedImage)ninthEntry[1]).getRaster().getDataBuffer().getDataType();  
                    boolean isInterleaved1 = (((BufferedImage)firstEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved2 = (((BufferedImage)secondEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved3 = (((BufferedImage)thirdEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved4 = (((BufferedImage)fourthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved5 = (((BufferedImage)fifthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved6 = (((BufferedImage)sixthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved7 = (((BufferedImage)seventhEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved8 = (((BufferedImage)eighthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                    boolean isInterleaved9 = (((BufferedImage)ninthEntry[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
                                        
                    int threadCount = AstroPixelProcessor.threadCount;
                                        
                    // Eighteen conditions: nine TYPE_FLOAT buffers and nine interleaved layouts.
                    if(dataType == DataBuffer.TYPE_FLOAT && dataType_1 == DataBuffer.TYPE_FLOAT && dataType_2 == DataBuffer.TYPE_FLOAT 
                    && dataType_3 == DataBuffer.TYPE_FLOAT && dataType_4 == DataBuffer.TYPE_FLOAT && dataType_5 == DataBuffer.TYPE_FLOAT
                    && dataType_6 == DataBuffer.TYPE_FLOAT && dataType_7 == DataBuffer.TYPE_FLOAT && dataType_8 == DataBuffer.TYPE_FLOAT 
                    && isInterleaved1 && isInterleaved2 && isInterleaved3 && isInterleaved4 
                    && isInterleaved5 && isInterleaved6 && isInterleaved7 && isInterleaved8 && isInterleaved9) {
                        combinedFloats = ((DataBufferFloat)(combinedImage.getRaster().getDataBuffer())).getData();
                        floats1 = ((DataBufferFloat)((BufferedImage)firstEntry[1]).getRaster().getDataBuffer()).getData();
                        floats2 = ((DataBufferFloat)((BufferedImage)secondEntry[1]).getRaster().getDataBuffer()).getData();
                        floats3 = ((DataBufferFloat)((BufferedImage)thirdEntry[1]).getRaster().getDataBuffer()).getData();
                        floats4 = ((DataBufferFloat)((BufferedImage)fourthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats5 = ((DataBufferFloat)((BufferedImage)fifthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats6 = ((DataBufferFloat)((BufferedImage)sixthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats7 = ((DataBufferFloat)((BufferedImage)seventhEntry[1]).getRaster().getDataBuffer()).getData();
                        floats8 = ((DataBufferFloat)((BufferedImage)eighthEntry[1]).getRaster().getDataBuffer()).getData();
                        floats9 = ((DataBufferFloat)((BufferedImage)ninthEntry[1]).getRaster().getDataBuffer()).getData();
                        
                        // Split over floats1.length: 20 floats on 6 threads give sliceSize 3 and
                        // extra 2, so two slices of 4 and four of 3.
                        int sliceSize = floats1.length/threadCount;
                        int extra = floats1.length%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == floats1.length) {
                                rc = t + 1;
                                break;
                            }
                        }
                                       
                        // One CombineNineFloatWorker per used slice.
                        CombineNineFloatWorker[] worker = new CombineNineFloatWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineNineFloatWorker(this, limits[t][0], limits[t][1], name);
                        
                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {  
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                    if(worker != null) {
                                        for(int c2 = 0; c2 < threadCount; c2++) {
                                            if(worker[c2] != null) {
                                                if(!worker[c2].isDone())
                                                    worker[c2].cancel(true);
                                                worker[c2] = null;
                                            }
                                        }       
                                        worker = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineNineChannelFloatBufferWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                            if(isCancelled()) {
                                if(worker != null) {
                                    for(int c2 = 0; c2 < threadCount; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                            worker[c2] = null;
                                        }
                                    }       
                                    worker = null;
                                }
                                return null;
                            }
                        }
                        combinedFloats = floats1 = floats2 = floats3 = floats4 = floats5 = floats6 = floats7 = floats8 = floats9 = null;
                    } else {                       
                        // Row split over heights[0]: 9 rows on 9 threads give sliceSize 1 and
                        // extra 0, so nine one-row slices.
                        int sliceSize = heights[0]/threadCount;
                        int extra = heights[0]%threadCount;
                        int[][] limits = new int[threadCount][2];
                        int rc = 1;
                        for(int t = 0; t < limits.length; t++) {
                            if(t == 0)
                                limits[0][0] = 0;
                            else limits[t][0] = limits[t-1][1];
                            if(extra > 0) {
                                limits[t][1] = limits[t][0] + sliceSize + 1;
                                extra--; 
                            } else limits[t][1] = limits[t][0] + sliceSize;
                            if(limits[t][1] == heights[0]) {
                                rc = t + 1;
                                break;
                            }
                        }
                        
                        if(isCancelled())
                            return null;
                                                    
                        // One CombineNineBufferedWorker per row slice.
                        CombineNineBufferedWorker[] worker = new CombineNineBufferedWorker[rc];
                        for(int t = 0; t < worker.length; t++) {
                            worker[t] = new CombineNineBufferedWorker(this, limits[t][0], limits[t][1], name);

                            AstroPixelProcessor.executorA.submit(worker[t]);
                        }
                        
                        for(int t = 0; t < worker.length; t++) {
                            while(!worker[t].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch(InterruptedException e) {
                                }
                                if(isCancelled()) {
                                    for(int c2 = 0; c2 < worker.length; c2++) {
                                        if(worker[c2] != null) {
                                            if(!worker[c2].isDone())
                                                worker[c2].cancel(true);
                                        }
                                        worker[c2] = null;
                                    }       
                                    worker = null;                    
                                    return null;
                                }
                            }
                            try {
                                worker[t].get();                             
                                worker[t] = null;
                            } catch(InterruptedException e) {
                                cancel(true);   
                            } catch(ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("CombineNineChannelBufferedImageWorker"));
                                cancel(true);                 
                            } catch(CancellationException e) {
                                cancel(true);
                            }
                        }
                    }
                    // Shared check after both nine-image paths.
                    if(isCancelled())
                        return null; 
                    // Size arrays cleared only after an uncancelled nine-image combine.
                    widths = heights = dataTypes = null;
                }
            }
        }  
        // Common ending for every run that did not return early: a non-null combinedImage means a
        // branch finished its pixel work uncancelled. After a rejected input, an unsupported type
        // or a count above nine it is null and the dialog is just closed.
        if(combinedImage != null) {
            // The object name and the selected filter label the result. When both are non-null the
            // label and file name are built from them; a null from either switches to fixed
            // generic names.
            String path = AstroPixelProcessor.objectNameField.getText();
            String filter = (String)ColorMixer.filterCombo.getItemAt(ColorMixer.filterCombo.getSelectedIndex());
            // Preview route: the image is packaged as a temporary item for the viewer and the
            // method returns null, so done queues nothing.
            if(!saveResult) {

                String temporaryFilePath;
                // A 51-slot item with most slots left null; this route sets slots 0, 1, 2, 3, 16,
                // 43 and 44 here and slots 23 and 48 after the branch.
                Object[] dataItem = new Object[51];
                String[] names = new String[1];
                if(path != null && filter != null) {
                    // With path "target" and filter "Ha", the temporary path is "target-Ha", slot
                    // 0 reads "temporary result of target-Ha composite" and the single name is "Ha
                    // composite". Creating the File only wraps the path and writes nothing to
                    // disk.
                    temporaryFilePath = path + "-" + filter;
                    dataItem[0] = "temporary result of " + path + "-" + filter + " composite";
                    dataItem[1] = combinedImage;
                    // The image moves into the item and the field is cleared, so this worker no
                    // longer references the result.
                    combinedImage = null;
                    dataItem[2] = 0;
                    dataItem[3] = "RGB";    
                    dataItem[16] = new File(temporaryFilePath);
                    dataItem[43] = names;
                    // names is already stored in slot 43, so setting its element afterwards still
                    // reaches the item; both refer to the same array.
                    names[0] = filter + " composite";
                    dataItem[44] = null;
                } else {
                    // Fallback when the name or filter is null; the path has no extension and is
                    // only wrapped in the File in slot 16.
                    temporaryFilePath = "current-combine-RGB-tool-image";
                    dataItem[0] = "temporary result of RGB combine";
                    dataItem[1] = combinedImage;
                    combinedImage = null;
                    dataItem[2] = 0;
                    dataItem[3] = "RGB";
                    dataItem[16] = new File(temporaryFilePath);
                    dataItem[43] = names;
                    names[0] = "RGB composite";
                    dataItem[44] = null;
                }             
                // The largest input slot-23 value is autoboxed to Double, the same type the
                // branches expect when reading slot 23 with a double cast.
                dataItem[23] = maxExposure;    
                // offsetOfMin is widened to double and boxed to Double, the type the branches
                // require when reading slot 48.
                dataItem[48] = (double)offsetOfMin;    
    
                // Cleared before showResults so that a true left over from an earlier preview
                // cannot end the wait below at once.
                PreviewFilterWorker.filterDone = false;
                ImageLoaderTask.showResults(dataItem);
                dataItem = null;
         
                // wait until the preview has taken the result
                while(!PreviewFilterWorker.filterDone) {
                    try {
                       Thread.sleep(10);
                    } catch(InterruptedException e) {
                    }
                }
                // Reached only after PreviewFilterWorker.filterDone turned true; the wait above
                // ignores both interruption and isCancelled, so that flag is its only exit.
                progressDialog.close();
                progressDialog = null;
                // A null result for a preview: done sees ret as null and queues no frame update.
                return null;
       
            } else {

                // Save route: the same packaging as the preview but labelled as a final result,
                // then written by GeneralFrameSaver and handed back to done.
                String fullFilePath, frameType;
                Object[] dataItem = new Object[51];
                String[] names = new String[1];
                // authors stays null throughout; it goes into slot 44, to the saver and into the
                // returned array, and done passes it on as null.
                String[] authors = null;
                if(path != null && filter != null) {
                    // With path "target" and filter "Ha", the save path is "target-Ha" and slot 0
                    // reads "final result of target-Ha composite"; without them the fixed name
                    // "combine-RGB-image.fits" is used.
                    fullFilePath = path + "-" + filter;
                    dataItem[0] = "final result of " + path + "-" + filter + " composite";
                    dataItem[1] = combinedImage;
                    combinedImage = null;
                    dataItem[2] = 0; 
                    dataItem[3] = "RGB";       
                    dataItem[16] = new File(fullFilePath);
                    dataItem[43] = names;
                    names[0] = filter + " composite";
                } else {
                    fullFilePath = "combine-RGB-image.fits";
                    dataItem[0] = "final result of RGB combine";
                    dataItem[1] = combinedImage;
                    combinedImage = null;
                    dataItem[2] = 0; 
                    dataItem[3] = "RGB";  
                    dataItem[16] = new File(fullFilePath);
                    dataItem[43] = names;
                    names[0] = "RGB composite";
                }         
                // frameTypes[4] is also the type done passes to FrameDetailsUpdater, so the save
                // and the later update use the same entry.
                frameType = AstroPixelProcessor.frameTypes[4];
                dataItem[23] = maxExposure;
                dataItem[48] = (double)offsetOfMin;                
                dataItem[44] = authors;

                // The saver receives IntegrationController.previousWorkDirectory, the save path,
                // the "FITS" and "32 bits floats" strings, the data item, the frame type and the
                // names and authors arrays; the remaining arguments are constants.
                GeneralFrameSaver saver = new GeneralFrameSaver(false, true, true, IntegrationController.previousWorkDirectory, true, fullFilePath, true, "FITS", true, "32 bits floats", true, 0, true, null, true, 72, true, dataItem, frameType, "no", "", null, 0.0, 
                                                                null, 0.0, null, null, null, null, null, null, null, null, null, null, null, null, names, authors, null, false, true);
                // The saver is registered as a listener on itself and removed again after its
                // result is read, so the registration lasts only for this save.
                saver.addPropertyChangeListener(saver);
                dataItem = null;                
                // The save runs on IntegrationController.saveExecutor rather than executorA, while
                // this thread polls for completion.
                IntegrationController.saveExecutor.submit(saver);
    
                // Polled every 1 ms; sleep interrupts are swallowed and cancellation is read
                // through isCancelled, which cancels the saver with interruption and returns null.
                while(!saver.isDone()) {
                     try {
                         Thread.sleep(1);
                     } catch(InterruptedException e) {
                     }          
                     if(isCancelled()) {
                         saver.cancel(true);
                         saver = null;
                         return null;
                     }
                }
                
                // data[0] becomes whatever the saver returns; done casts it to File, so that
                // result must be a File or null.
                Object[] data = new Object[3];
                try {
                    data[0] = saver.get();
                    data[1] = names;
                    data[2] = authors;
                } catch(InterruptedException e) {
                    cancel(true);   
                } catch(ExecutionException e) {
                    // A failed save is reported under this label and this worker then cancels
                    // itself, so the isCancelled check below discards data and returns null.
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                    cancel(true);                 
                } catch(CancellationException e) {
                    cancel(true);
                }
                // Runs after every outcome of get above and before the cancel check, so the
                // saver's self-listener is removed even when the save failed.
                saver.clearResults();
                saver.removePropertyChangeListener(saver);
                saver = null; 
                if(isCancelled())
                    return null; 
                progressDialog.close();
                progressDialog = null;
                // Successful save: the dialog is closed here and the three-element array becomes
                // the result done reads.
                return data;
            }
        } else progressDialog.close();
        // Reached when no image was built; the dialog was closed just before, and the null result
        // tells done there is nothing to update.
        progressDialog = null;
        return null;       
    }


    /**
     * Runs on the event dispatch thread once doInBackground ends or the worker is cancelled; on
     * cancel SwingWorker can call it before combineImages has returned. It reads the result,
     * queues a frame-details update when a file was saved, restores the viewer on cancellation,
     * then re-enables the viewer refresh and closes any dialog still open.
     */
    @Override
    public void done() {
        try {
            // get does not block here because the task has completed; a cancelled run throws
            // CancellationException and one that threw throws ExecutionException. The raw result
            // is cast to Object[], matching the array combineImages returns after a save.
            Object[] ret = (Object[])get();
            if(ret != null) {
                // ret[0] is the saver's result; a null there, like a null ret from a preview or a
                // failed run, skips the update.
                if(ret[0] != null) {
                    // The saved file is wrapped in a one-element array for FrameDetailsUpdater;
                    // the names and authors slots are cast back to String[], a null staying null.
                    File[] files = new File[1];
                    files[0] = (File)ret[0];
                    String[] targetTitles = null;
                    if(ret[1] != null)
                        targetTitles = (String[])ret[1];
                    String[] targetAuthors = null;
                    if(ret[2] != null)
                        targetAuthors = (String[])ret[2];
                    // Uses frameTypes[4], the same frame type given to the saver, along with the
                    // file, titles and authors; the boolean arguments are constants.
                    FrameDetailsUpdater loader = new FrameDetailsUpdater(false, files, AstroPixelProcessor.frameTypes[4], false, false, false, true, targetTitles, targetAuthors);
                    // Self-registration as in the save step; the updater is queued on
                    // IntegrationController.singleTaskPool and this method does not wait for it.
                    loader.addPropertyChangeListener(loader);
       
                    IntegrationController.singleTaskPool.submit(loader);
                    files = null;
                    targetTitles = targetAuthors = null;
                    loader = null;
                }
            }                        
        } catch (InterruptedException e) { 
        } catch (ExecutionException e) {
            // Label for an exception thrown inside combineImages, such as a ClassCastException
            // from a malformed entry, which is the cause of this ExecutionException.
            WorkerErrorDialog.showWorkerError(e, new String("CombineNewBufferedImage"));
        } catch(CancellationException e){
            // A cancelled run clears the viewer and asks for a relayout, through
            // ChartLayoutManager when the OpenGL viewer is active and otherwise through
            // LayoutResizeListener.
            IntegrationController.clearViewer();
            if(AstroPixelProcessor.openGlViewerActive)
                ChartLayoutManager.relayout(true);
            else LayoutResizeListener.scheduleRefresh(true);
        }
        // Pairs with refreshViewer(false) in the constructor and runs after a normal result as
        // well as after any of the three caught exceptions.
        PreviewFilterWorker.refreshViewer(true);   
        // Still open only when combineImages left it through a cancellation exit; the null check
        // keeps a dialog that was already closed from being closed twice.
        if(progressDialog != null) {
            progressDialog.close();
            progressDialog = null;
        }
        // Drops the input rows once the run is over.
        items = null;
        
    }


    /**
     * SwingWorker entry point on the background thread; all work is in combineImages, and its
     * return value is what get yields in done.
     */
    @Override
    protected Object doInBackground() {
        return combineImages();
    }
}
