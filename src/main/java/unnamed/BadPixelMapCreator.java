/*
 * Builds an 8-bit grayscale bad pixel map from the image in inputImages[1]: 127 marks a normal
 * pixel, 255 a hot pixel and 0 a cold or defect pixel. doInBackground runs createBadPixelMap. That
 * method first requires the image width and height to match one entry of frameDimensions, then
 * fills the map with 127. It then either thresholds each channel of a median-flattened dark, or,
 * only when hot detection is off, thresholds each channel of a flat. Median filtering and noise
 * estimation run on shared executors while this worker polls them every millisecond and checks for
 * cancellation. done() reports execution errors and drops the input reference.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * Class to create bad pixel maps from calibration frames,
 * either hot pixels from a master dark
 * or cold/defect pixels from a master flat.
 * The map is only created if one of the given frame dimensions
 * matches the dimensions of the input image.
 * 
 */
public class BadPixelMapCreator extends SwingWorker {
    
    /**
     * 
     * inputImages is an Object array with the BufferedImages to operate on,
     *      inputImages[1] is the image the bad pixel map is created from
     */
    private Object[] inputImages;
    /**
     * kappa multiplies the noise sigma for the fixed hot pixel threshold. coldKappa is the
     * fraction of the clipped flat median below which a pixel is marked cold.
     */
    private double kappa, coldKappa;
    /**
     * Hot detection takes precedence: cold pixels are only searched when detectHotPixels is false,
     * so one run never marks both kinds.
     */
    private boolean detectHotPixels, detectColdPixels;
    /**
     * Each entry is an Object array whose elements 0 and 1 are Integer width and height; the map
     * is built only if one entry equals the image size.
     */
    private ArrayList frameDimensions;
    /**
     * In hot mode this switches to a search for kappa starting at 1.0; in cold mode it replaces
     * coldKappa with a fixed factor of 0.1.
     */
    private boolean automaticKappa;
    
    /**
     * Only stores the arguments; nothing is computed until the worker executes and doInBackground
     * calls createBadPixelMap.
     */
    protected BadPixelMapCreator(Object[] inputImages, double kappa, double coldKappa, boolean detectHotPixels, boolean detectColdPixels, ArrayList frameDimensions, boolean automaticKappa) {

        this.inputImages = inputImages;
        this.kappa = kappa;
        this.coldKappa = coldKappa;
        this.detectHotPixels = detectHotPixels;
        this.detectColdPixels = detectColdPixels;
        this.frameDimensions = frameDimensions;
        this.automaticKappa = automaticKappa;
    }

    
    /**
     * Returns null when the worker is cancelled at any checkpoint or when no frame dimension
     * matches the image; otherwise returns the map. When neither detection flag is set, that map
     * is all 127.
     */
    protected BufferedImage createBadPixelMap() {
        
        // check for cancelled
            if (this.isCancelled()) {
                return null;
            }
        
        // preparation
            String message = null;
            BufferedImage bpm = null;
            // Only element 1 of inputImages is read here; its size fixes the map size and the
            // length of every per-channel sample array.
            int width = ((BufferedImage)inputImages[1]).getWidth();
            int height = ((BufferedImage)inputImages[1]).getHeight();
            boolean exists = false;
            Object[] dim = null;
            
        // check the frame dimensions against the image dimensions
            for (int d = 0; d < frameDimensions.size(); d++) {
                
                dim = (Object[])frameDimensions.get(d);
                
                // The Integer casts unbox, so this compares values: a 4656x3520 image matches an
                // entry holding 4656 and 3520 regardless of entry order in the list.
                if ( (((Integer)dim[0]) == width) &&  (((Integer)dim[1]) == height) ) {
                    
                    exists = true;
                    dim = null;
                    break;
                }
                
                dim = null;
            }
        
            // Without a match, the method logs and returns null, so get() in done() yields null
            // and no map is produced.
            if (!exists) {
                message = "2) CALIBRATE: NOT starting BadPixelMap creator..." + System.lineSeparator() + "2) CALIBRATE: because there already is a Bad Pixel Map loaded for the correct sensor dimensions..."; 
                ConsolePanel.writeLine(message);
                // Every status line goes both to the local console and to the integration progress
                // monitor, so both views stay in step.
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
                return null;
            }
            else {
                message = "2) CALIBRATE: starting BadPixelMap creator..."; 
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
            }
        
        // general preparation
            final int n = width * height;
            // Each band of the input is processed in turn, but all bands write into the single
            // band of bpm. Marks from earlier channels therefore stay unless a later pass
            // overwrites them.
            final int channels = ((BufferedImage)inputImages[1]).getRaster().getNumBands();
            // A TYPE_BYTE_GRAY image has one band with samples from 0 to 255, which holds the
            // three marker values 0, 127 and 255.
            bpm = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            
        // initialise
            for (int y = 0; y < height; y++) {

                // check for cancelled
                    if (this.isCancelled()) {
                        return null;
                    }

                for (int x = 0; x < width; x++) {

                   // 127 is the neutral value that later passes raise to 255 or lower to 0; the
                   // hot pass also writes it back for skipped run pixels.
                   bpm.getRaster().setSample(x, y, 0, 127);
                }
            }
            
            // check for cancelled
                if (this.isCancelled()) {
                    return null;
                }
            
        // main part, detect hot pixels from masterdark
            if (detectHotPixels) {
                message = "2) CALIBRATE: BadPixelMap: detecting hot pixels from MasterDark..."; 
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
                
                int hotpixels;
                // One full flatten, noise and threshold cycle per input band; cancellation is
                // checked before each band.
                for (int c = 0; c < channels; c++) {
                    
                    // check for cancelled
                        if (this.isCancelled()) {
                            return null;
                        }
                        
                    // getSamples fills the array row-major, so pixel (x, y) lands at index y *
                    // width + x, the indexing used by all loops below.
                    final double[] masterDark = new double[n];
                    ((BufferedImage)inputImages[1]).getRaster().getSamples(0, 0, width, height, c, masterDark);
                    // The filter gets a copy, so masterDark is not handed to the filter and is
                    // still the raw dark when the median is subtracted from it.
                    final double[] masterDarkOriginal = MatrixOperations.copy(masterDark);
                    
                    // median filtering of the copy
                    message = "2) CALIBRATE: BadPixelMap: filtering masterdark 9x with a 9x9 median filter..."; 
                    ConsolePanel.writeLine(message);
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    message = null;
                    
                    // A 9x9 window median over the whole frame gives the smooth large-scale dark
                    // level at each pixel, which isolated hot pixels barely affect.
                    MedianDoubleFilter theFilterer = new MedianDoubleFilter(masterDarkOriginal, width, height, 9, 9, false);
                    
                    // start filtering thread
                        IntegrationController.medianExecutor.submit(theFilterer);

                    // The worker blocks here, polling the filter every millisecond. Interrupts are
                    // swallowed, and only this worker's own cancellation ends the wait early,
                    // after cancelling and releasing the filter.
                    while (!theFilterer.isDone()) {

                        try {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException ignore) {}


                        // check for cancelled
                            if (this.isCancelled()) {
                                theFilterer.cancel(true);
                                theFilterer.release();
                                theFilterer = null;
                                return null;
                            }
                    }


                    // get filtered array
                        double[] med = null;
                        // get() is called only to surface failures; each failure path cancels this
                        // worker. The filtered data itself is taken from getResult below.
                        try {
                            theFilterer.get();
                        }
                        catch (InterruptedException e) {
                            this.cancel(true);
                        }
                        catch (ExecutionException e) {

                            WorkerErrorDialog.showWorkerError(e, new String("MedianDoubleFilter"));
                            this.cancel(true);
                        }
                        catch (CancellationException e) {
                            this.cancel(true);
                        }

                        med = theFilterer.getResult();
                        theFilterer.release();
                        theFilterer = null;
                        
                    // get background via median of the filtered masterdark
                        final double bkg = StatisticsUtils.median(med, true);
                        
                    // flatten: subtract the filtered masterdark and add the background
                        message = "2) CALIBRATE: BadPixelMap: creating a flattened MasterDark..."; 
                        ConsolePanel.writeLine(message);
                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        message = null;
                        
                        // Subtracting the local median and adding the global median level removes
                        // gradients while keeping the level. Example: raw 120, local median 100,
                        // background 90 gives 110.
                        final double[] dark_flat = new double[n];
                        for (int i = 0; i < n; i++) {
                            
                            dark_flat[i] = masterDark[i] - med[i] + bkg;
                        }
                        
                        // dereference working array for gc
                        med = null;
                        
                        
                    // analyse noise
                        // median of the window filtered flattened masterdark
                            double q = StatisticsUtils.median(ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], dark_flat, 40, 3, 3, true), true);     
                        
                        // check for cancelled
                            if (this.isCancelled()) {
                                return null;
                            }
                        
                        // detect gaussian noise of flattened masterdark        
                            message = "2) CALIBRATE: BadPixelMap: analysing noise in flattened MasterDark..."; 
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            message = null;
                            
                            Object[] usNoise = null;
                            // The noise estimate runs on the flattened dark, so sigma describes
                            // pixel-to-pixel noise without the large-scale structure removed
                            // above.
                            MultiResolutionNoiseEstimateWorker noise = new MultiResolutionNoiseEstimateWorker(null, dark_flat, width, height, 0, true);
                            
                            IntegrationController.noiseExecutor.submit(noise);
                            
                                // Same polling pattern as for the median filter; on cancellation
                                // the noise worker is cancelled and the method returns null.
                                while (!noise.isDone()) {

                                    try {
                                        Thread.sleep(1);
                                    }
                                    catch (InterruptedException ignore) {}

                                    // check for cancelled
                                        if (this.isCancelled()) {

                                            noise.cancel(true);
                                            noise =  null;
                                            return null;
                                        }
                       
                                }
                                
                                // get result
                                    try {
                                        usNoise = (Object[])noise.get();
                                    }
                                    catch (InterruptedException e) {
                                        this.cancel(true);
                                    }
                                    catch (ExecutionException e) {

                                        WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                                        this.cancel(true);
                                    }
                                    catch (CancellationException e) {
                                        this.cancel(true);
                                    }
                                
                                noise = null;
                                
                            // The worker returns an Object array whose first element is a double
                            // array; its element 0 is taken as the noise sigma.
                            final double sigma = ((double[])usNoise[0])[0];
                            usNoise = null;
                        
                        if (!automaticKappa) {
                            
                            // q is the median of the sigma-clipped flattened dark, so the
                            // threshold sits kappa sigmas above the typical level. Example: q 90,
                            // sigma 5, kappa 3 gives 105, and a pixel at 110 is marked.
                            final double t = q + (kappa * sigma);
                            
                            message = "2) CALIBRATE: BadPixelMap: detecting hot pixels..."; 
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            message = null;
                            
                            // pixel thresholding, and mark only every second pixel of hot pixel regions
                            int idx;
                            // Within a horizontal run of hot pixels, every second one is marked.
                            // If the left neighbour already holds 255, the pixel gets 127.
                            // Example: four hot pixels at x 10 to 13 become 255, 127, 255, 127.
                            for (int y = 0; y < height; y++) {
                                    
                                idx = y * width;
                                
                                for (int x = 0; x < width; x++) {
                                    
                                    if (dark_flat[x+idx] > t) {
                                        
                                        if (x > 0) { 
                                            if (bpm.getRaster().getSample(x-1, y, 0) == 255) {
                                                bpm.getRaster().setSample(x, y, 0, 127);
                                            }
                                            else {
                                                bpm.getRaster().setSample(x, y, 0, 255);
                                            }
                                        }
                                        else { 
                                            bpm.getRaster().setSample(x, y, 0, 255);
                                        }
                                    }
                                }
                            }
                            
                            message = "2) CALIBRATE: BadPixelMap: finished detecting hot pixels..."; 
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            message = null;
                        }
                        else {
                        
                            message = "2) CALIBRATE: BadPixelMap: automatic hot pixels kappa detection, aiming to have about 3% of hot pixels...";
                            ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            message = null;
                            
                            // The search starts at kappa 1.0 and moves it in steps of 0.1.
                            double k = 1.0;
                            boolean stopP = false;
                            boolean increase = false;
                            boolean decrease = false;
                            float pr;
                            double t = q + (k * sigma);
                            // Snapshot of the map before this channel, used to undo marks from the
                            // previous pass when the threshold changes.
                            final int[] bpmBefore = bpm.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
                            
                            // Each pass re-thresholds the whole channel with the current t and
                            // counts only pixels that receive 255, so the skipped run pixels are
                            // not counted.
                            while (!stopP) {
                                
                                hotpixels = 0;
                                
                                // pixel thresholding, and mark only every second pixel of hot pixel regions
                                int idx;
                                for (int y = 0; y < height; y++) {

                                    idx = y * width;

                                    for (int x = 0; x < width; x++) {

                                        if (dark_flat[x+idx] > t) {

                                            if (x > 0) { 
                                                if (bpm.getRaster().getSample(x-1, y, 0) == 255) {
                                                    bpm.getRaster().setSample(x, y, 0, 127);
                                                }
                                                else {
                                                    bpm.getRaster().setSample(x, y, 0, 255);
                                                    hotpixels++;
                                                    
                                                }
                                            }
                                            else { 
                                                bpm.getRaster().setSample(x, y, 0, 255);
                                                hotpixels++;
                                            }
                                        }
                                        else {
                                            // Unlike the fixed-kappa path, every pass resets
                                            // non-hot pixels to their value before this channel.
                                            // The map therefore reflects only the last pass of this
                                            // channel, and marks made by earlier channels stay.
                                            bpm.getRaster().setSample(x, y, 0, bpmBefore[x+idx]);
                                        }
                                        
                                    }
                                }
                            
                                // check percentage of hot pixels
                                pr = (float)hotpixels / (float)n;
                            
                                // Example: with n 1,000,000, a pass that marks 30,000 pixels gives
                                // exactly 0.03 and lowers kappa. Any more raises it.
                                if (pr <= 0.03f) { // decrease kappa
                                    
                                    k -= 0.1;
                                    message = "2) CALIBRATE: BadPixelMap: percentage of hot pixels: " + AstroPixelProcessor.percentFormat.format(pr * 100.0f) + " , decreasing kappa to " + AstroPixelProcessor.kappaFormat.format(k); 
                                    ConsolePanel.writeLine(message);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                    message = null;
                                    
                                    decrease = true;
                                    
                                    // stop if both, decrease/increase?
                                    if (increase) {
                                        // Stops on the first change of direction, so the map keeps
                                        // the last pass. After rising, that is the first kappa
                                        // giving at most 3%.
                                        stopP = true;
                                    }
                                }
                                else if (pr > 0.03f) {
                                    
                                    // increase kappa
                                    k += 0.1;
                                    message = "2) CALIBRATE: BadPixelMap: percentage of hot pixels: " + AstroPixelProcessor.percentFormat.format(pr * 100.0f) + " , increasing kappa to " + AstroPixelProcessor.kappaFormat.format(k); 
                                    ConsolePanel.writeLine(message);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                    message = null;
                                    
                                    increase = true;
                                    
                                    // stop if both, decrease/increase?
                                    if (decrease) {
                                        stopP = true;
                                    } 
                                }
                                
                                // If the very first pass at 1.0 already gives at most 3%, k drops
                                // to 0.9 and the search ends with the 1.0 map. Rising stops once k
                                // passes roughly 8.0.
                                if (k < 1.0) {
                                    stopP = true; 
                                }
                                else if (k > 8.0) {
                                    stopP = true;
                                }
                                
                                // make new threshold if thresholding is continued
                                if (!stopP) {
                                    // t is only rebuilt when another pass follows, so the map
                                    // always matches the last threshold actually applied.
                                    t = q + (k * sigma);
                                }
                                else {
                                    
                                    message = "2) CALIBRATE: BadPixelMap: finished with automatic hot pixels kappa detection..."; 
                                    ConsolePanel.writeLine(message);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                    message = null;
                                }
                            }
                        }
                        
                    // check for cancelled
                        if (this.isCancelled()) {
                            // Checked again after each channel so a cancel during thresholding
                            // ends the run before the next band is read.
                            return null;
                        }
                            
                        message = "2) CALIBRATE: BadPixelMap: finished detecting hot pixels from MasterDark..."; 
                        ConsolePanel.writeLine(message);
                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        message = null;
                }
                        
            }
            // otherwise detect cold/defect pixels from the masterflat
            else if (detectColdPixels) {
                
                // cold pixels
                    final double cold = coldKappa;
                    
                    // Cold detection never resets pixels: each channel can only lower pixels to 0,
                    // and the marks of all channels accumulate.
                    message = "2) CALIBRATE: BadPixelMap: detecting cold/defect pixels from MasterFlat..."; 
                    ConsolePanel.writeLine(message);
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    message = null;
                    
                    int idx;
                    for (int c = 0; c < channels; c++) {
                        
                        // check for cancelled
                            if (this.isCancelled()) {
                                return null;
                            }
                        
                        final double[] masterFlat = new double[n];
                        ((BufferedImage)inputImages[1]).getRaster().getSamples(0, 0, width, height, c, masterFlat);
                        // mA holds the sigma-clipped flat values used only for the reference
                        // level. If it is null or has 4096 values or fewer, this channel marks
                        // nothing.
                        final double[] mA = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], masterFlat, 3, 3, 3, true);
                        
                        double threshold;
                        if (mA != null) {
                            if (mA.length > 4096) {
                                
                                // get median of filtered masterflat
                                    final double medi = StatisticsUtils.median(mA, false);
                                        
                                // get threshold
                                    if (!automaticKappa) {
                                        // Example: a clipped median of 20000 and coldKappa 0.5
                                        // give 10000, and any flat pixel below that becomes 0.
                                        threshold = cold * medi; 
                                    }
                                    else {
                                        // Automatic mode uses a fixed factor: with a median of
                                        // 20000 the cut is 2000.
                                        threshold = 0.1f * medi; 
                                    }
                                    
                                // threshold
                                    for (int y = 0; y < height; y++) {
                                        
                                        // check for cancelled
                                            if (this.isCancelled()) {
                                                return null;
                                            }
                                        
                                        idx = y * width;
                                        
                                        for (int x = 0; x < width; x++) {
                                            
                                            // The raw flat value, not a clipped or filtered one,
                                            // is compared against the threshold.
                                            if (masterFlat[x+idx] < threshold) {
                                                bpm.getRaster().setSample(x, y, 0, 0); // cold pixels
                                            }
                                        }
                                    }
                            }
                        }
                    }
                
                message = "2) CALIBRATE: BadPixelMap: finished detecting cold/defect pixels from MasterFlat..."; 
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
            }
        
        
        // The same map object is returned whatever path filled it; the caller receives it through
        // this worker's get().
        return bpm;
    }
     
    /**
     * Runs after doInBackground ends. Interruption and cancellation are silent; only an exception
     * thrown inside the worker reaches the error dialog.
     */
    @Override
    public void done() {
        
        try {
            this.get();
        }
        catch (InterruptedException e) {
        }
        catch (ExecutionException e) {
            
            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCreator"));
        }
        catch (CancellationException e) {           
        }
        
        // Dropping the input array lets the large images be collected once the worker is finished,
        // whatever the outcome.
        inputImages = null;
    }
    
    
    /**
     * The worker's result is the BufferedImage from createBadPixelMap, or null on cancellation or
     * a size mismatch.
     */
    @Override
    protected Object doInBackground() {

        return this.createBadPixelMap();
    }
    
}
