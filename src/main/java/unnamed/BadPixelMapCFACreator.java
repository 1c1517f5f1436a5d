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
 * Class to create bad pixel maps from CFA (not yet demosaiced) calibration frames,
 * either hot pixels from a master dark
 * or cold/defect pixels from a master flat.
 * It works like BadPixelMapCreator, but on every site of the colour filter pattern
 * separately: the pixels of one site (the 2x2 cell of a Bayer pattern, the 6x6 cell of an
 * X-Trans pattern) form a sub image of one colour, which is filtered, analysed and
 * thresholded on its own, so a red pixel is only compared with red pixels.
 * The map is only created if one of the given frame dimensions
 * matches the dimensions of the input image.
 * 
 */
public class BadPixelMapCFACreator extends SwingWorker {
    
    /**
     * 
     * inputImages is an Object array with the BufferedImages to operate on,
     *      inputImages[1] is the image the bad pixel map is created from
     */
    private Object[] inputImages;
    private String bayerPattern;
    private double kappa, coldKappa;
    private boolean detectHotPixels, detectColdPixels;
    private ArrayList frameDimensions;
    private boolean automaticKappa;
    
    /**
     * Values in siteColours index this array, so they must lie between 0 and 2.
     */
    private static final String[] colourNames = { "R", "G", "B" };
    
    /**
     * Same arguments as BadPixelMapCreator, with the CFA pattern of the frame (for instance "RGGB"
     * or a 16 character X-Trans pattern) in second place.
     */
    protected BadPixelMapCFACreator(Object[] inputImages, String bayerPattern, double kappa, double coldKappa, boolean detectHotPixels, boolean detectColdPixels, ArrayList frameDimensions, boolean automaticKappa) {

        this.inputImages = inputImages;
        this.bayerPattern = bayerPattern;
        this.kappa = kappa;
        this.coldKappa = coldKappa;
        this.detectHotPixels = detectHotPixels;
        this.detectColdPixels = detectColdPixels;
        this.frameDimensions = frameDimensions;
        this.automaticKappa = automaticKappa;
    }

    
    /**
     * Builds a one-band grey map the size of inputImages[1]. 127 means a normal pixel, 255 a hot
     * pixel and 0 a cold or defect pixel. Returns null when the worker is cancelled or when no
     * entry in frameDimensions matches the image size. Hot detection wins when both flags are set.
     */
    protected BufferedImage createBadPixelMap() {
        
        // check for cancelled
            if (this.isCancelled()) {
                return null;
            }
        
        // preparation
            String message = null;
            BufferedImage bpm = null;
            // inputImages[1] must be a BufferedImage. The map gets its width and height.
            int width = ((BufferedImage)inputImages[1]).getWidth();
            int height = ((BufferedImage)inputImages[1]).getHeight();
            boolean exists = false;
            Object[] dim = null;
            
        // check the frame dimensions against the image dimensions
            for (int d = 0; d < frameDimensions.size(); d++) {
                
                dim = (Object[])frameDimensions.get(d);
                
                // Each entry is an Object[] with Integer width at 0 and height at 1. The
                // comparison unboxes them.
                if ( (((Integer)dim[0]) == width) &&  (((Integer)dim[1]) == height) ) {
                    
                    exists = true;
                    dim = null;
                    break;
                }
                
                dim = null;
            }
        
            // No entry matches the image size, so no map is built and null is returned.
            if (!exists) {
                message = "2) CALIBRATE: NOT starting CFA BadPixelMap creator..." + System.lineSeparator() + "2) CALIBRATE: because there already is a Bad Pixel Map loaded for the correct sensor dimensions..."; 
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
                return null;
            }
            else {
                message = "2) CALIBRATE: starting CFA BadPixelMap creator, CFA pattern " + bayerPattern + "..."; 
                ConsolePanel.writeLine(message);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                message = null;
            }
        
        // the CFA cell: 6x6 for the X-Trans patterns, 2x2 for Bayer patterns
            final int period;
            // A pattern containing "GGGG" or "GBRGGBGR" gets the 6x6 cell. Any other pattern, and
            // null, gets 2x2.
            if (bayerPattern != null && (bayerPattern.contains("GGGG") || bayerPattern.contains("GBRGGBGR"))) {
                period = 6;
            }
            else {
                period = 2;
            }
            // A null pattern is read as RGGB for the colour names.
            final int[] siteColours = BayerChannelMap.channelMap(bayerPattern == null ? "RGGB" : bayerPattern);
            
        // general preparation
            final int channels = ((BufferedImage)inputImages[1]).getRaster().getNumBands();
            bpm = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            
        // initialise
            for (int y = 0; y < height; y++) {

                    if (this.isCancelled()) {
                        return null;
                    }

                for (int x = 0; x < width; x++) {
                   bpm.getRaster().setSample(x, y, 0, 127);
                }
            }
            
        if (detectHotPixels) {
            message = "2) CALIBRATE: BadPixelMap: detecting hot pixels from CFA MasterDark..."; 
            ConsolePanel.writeLine(message);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            message = null;
        }
        else if (detectColdPixels) {
            message = "2) CALIBRATE: BadPixelMap: detecting cold/defect pixels from CFA MasterFlat..."; 
            ConsolePanel.writeLine(message);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            message = null;
        }
        else {
            // With neither detection flag set, the map returned is all 127, not null.
            return bpm;
        }
            
        // One buffer is reused for every band of the input.
        final double[] full = new double[width * height];
        
        for (int c = 0; c < channels; c++) {
            
            if (this.isCancelled()) {
                return null;
            }
            
            ((BufferedImage)inputImages[1]).getRaster().getSamples(0, 0, width, height, c, full);
            
            for (int py = 0; py < period; py++) {
                for (int px = 0; px < period; px++) {
                    
                    if (this.isCancelled()) {
                        return null;
                    }
                    
                    // the sub image of this CFA site
                    final int subWidth = (width - px + period - 1) / period;
                    final int subHeight = (height - py + period - 1) / period;
                    // An image smaller than the cell leaves some sites without pixels.
                    if (subWidth <= 0 || subHeight <= 0) {
                        continue;
                    }
                    final double[] site = new double[subWidth * subHeight];
                    for (int sy = 0; sy < subHeight; sy++) {
                        // Row-major index in full of the first pixel of site row sy.
                        int row = (py + sy * period) * width + px;
                        int subRow = sy * subWidth;
                        for (int sx = 0; sx < subWidth; sx++) {
                            site[subRow + sx] = full[row + sx * period];
                        }
                    }
                    
                    // Cell positions are read row by row. The modulo keeps the index inside
                    // siteColours when it holds fewer entries than the cell.
                    String siteName = colourNames[siteColours[(py * period + px) % siteColours.length]] + " (" + px + "," + py + ")";
                    
                    boolean ok;
                    if (detectHotPixels) {
                        ok = detectHotPixels(site, subWidth, subHeight, px, py, period, bpm, siteName);
                    }
                    else {
                        ok = detectColdPixels(site, subWidth, subHeight, px, py, period, bpm);
                    }
                    // False means cancelled, and the whole map is dropped.
                    if (!ok) {
                        return null;
                    }
                }
            }
        }
        
        if (detectHotPixels) {
            message = "2) CALIBRATE: BadPixelMap: finished detecting hot pixels from CFA MasterDark..."; 
        }
        else {
            message = "2) CALIBRATE: BadPixelMap: finished detecting cold/defect pixels from CFA MasterFlat..."; 
        }
        ConsolePanel.writeLine(message);
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        message = null;
        
        return bpm;
    }
    
    /**
     * Hot pixels of one CFA site, as BadPixelMapCreator does for a whole channel: the site image is
     * flattened with its 9x9 median, the noise of the flattened image sets the threshold and pixels
     * above it are marked 255, every second pixel of a run along the row of the site. Returns false
     * when cancelled.
     */
    private boolean detectHotPixels(double[] masterDark, int subWidth, int subHeight, int px, int py, int period, BufferedImage bpm, String siteName) {
        
        String message = null;
        final int n = subWidth * subHeight;
        // The filter is given a copy, so masterDark is not handed to it. It is still needed for
        // the flattening below.
        final double[] masterDarkOriginal = MatrixOperations.copy(masterDark);
        
        MedianDoubleFilter theFilterer = new MedianDoubleFilter(masterDarkOriginal, subWidth, subHeight, 9, 9, false);
        IntegrationController.medianExecutor.submit(theFilterer);

        // Polls every millisecond so a cancel of this worker stops the filter too.
        while (!theFilterer.isDone()) {

            try {
                Thread.sleep(1);
            }
            catch (InterruptedException ignore) {}

                if (this.isCancelled()) {
                    theFilterer.cancel(true);
                    theFilterer.release();
                    theFilterer = null;
                    return false;
                }
        }

        double[] med = null;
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
        
        if (med == null || this.isCancelled()) {
            return false;
        }
        
        // true works on a copy, so med keeps the pixel order the loop below indexes.
        final double bkg = StatisticsUtils.median(med, true);
        
        final double[] dark_flat = new double[n];
        for (int i = 0; i < n; i++) {
            // Flattening: with masterDark 120, local median 110 and background 100, the pixel
            // becomes 110, 10 above background.
            dark_flat[i] = masterDark[i] - med[i] + bkg;
        }
        med = null;
        
        // rearrange true leaves dark_flat in pixel order, which markHotPixels relies on.
        double q = StatisticsUtils.median(ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], dark_flat, 40, 3, 3, true), true);     
        
        if (this.isCancelled()) {
            return false;
        }
        
        Object[] usNoise = null;
        MultiResolutionNoiseEstimateWorker noise = new MultiResolutionNoiseEstimateWorker(null, dark_flat, subWidth, subHeight, 0, true);
        
        IntegrationController.noiseExecutor.submit(noise);
        
        while (!noise.isDone()) {

            try {
                Thread.sleep(1);
            }
            catch (InterruptedException ignore) {}

            if (this.isCancelled()) {
                noise.cancel(true);
                noise =  null;
                return false;
            }
        }
        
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
        
        if (usNoise == null || this.isCancelled()) {
            return false;
        }
        
        // The noise sigma is the first value of the first array in the worker's result.
        final double sigma = ((double[])usNoise[0])[0];
        usNoise = null;
        
        if (!automaticKappa) {
            
            // With q 100, kappa 5 and sigma 4, pixels above 120 are hot.
            final double t = q + (kappa * sigma);
            markHotPixels(dark_flat, t, subWidth, subHeight, px, py, period, bpm, false);
        }
        else {
            
            message = "2) CALIBRATE: BadPixelMap: CFA site " + siteName + ": automatic hot pixels kappa detection, aiming to have about 3% of hot pixels...";
            ConsolePanel.writeLine(message);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            message = null;
            
            // the same search as BadPixelMapCreator, per CFA site
            double k = 1.0;
            boolean stopP = false;
            boolean increase = false;
            boolean decrease = false;
            float pr;
            double t = q + (k * sigma);
            
            while (!stopP) {
                
                if (this.isCancelled()) {
                    return false;
                }
                
                // resetOthers true, because every pass marks the site again at its own threshold.
                int hotpixels = markHotPixels(dark_flat, t, subWidth, subHeight, px, py, period, bpm, true);
                
                // Fraction of site pixels. For example, 300 of 10000 gives 0.03.
                pr = (float)hotpixels / (float)n;
            
                if (pr <= 0.03f) {
                    k -= 0.1;
                    decrease = true;
                    if (increase) {
                        stopP = true;
                    }
                }
                else if (pr > 0.03f) {
                    k += 0.1;
                    increase = true;
                    if (decrease) {
                        stopP = true;
                    } 
                }
                
                if (k < 1.0) {
                    stopP = true; 
                }
                else if (k > 8.0) {
                    stopP = true;
                }
                
                if (!stopP) {
                    t = q + (k * sigma);
                }
                else {
                    message = "2) CALIBRATE: BadPixelMap: CFA site " + siteName + ": percentage of hot pixels: " + AstroPixelProcessor.percentFormat.format(pr * 100.0f) + ", kappa " + AstroPixelProcessor.kappaFormat.format(k); 
                    ConsolePanel.writeLine(message);
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    message = null;
                }
            }
        }
        return !this.isCancelled();
    }
    
    /**
     * Marks the pixels of one site above t with 255; of a run of hot pixels along a site row only
     * every second one is marked. With resetOthers the pixels of the site below t are set back to
     * 127 (automatic kappa: every pass starts over). Returns the number of pixels marked 255.
     */
    private int markHotPixels(double[] dark_flat, double t, int subWidth, int subHeight, int px, int py, int period, BufferedImage bpm, boolean resetOthers) {
        
        int hotpixels = 0;
        for (int sy = 0; sy < subHeight; sy++) {
            
            int idx = sy * subWidth;
            int y = py + sy * period;
            
            for (int sx = 0; sx < subWidth; sx++) {
                
                int x = px + sx * period;
                
                if (dark_flat[sx + idx] > t) {
                    
                    // sx > 0 keeps x - period inside the image. The left neighbour is read after
                    // this pass has set it, so of four hot pixels in a row the 1st and 3rd get
                    // 255.
                    if (sx > 0 && bpm.getRaster().getSample(x - period, y, 0) == 255) {
                        // Set to 127 and not counted.
                        bpm.getRaster().setSample(x, y, 0, 127);
                    }
                    else {
                        bpm.getRaster().setSample(x, y, 0, 255);
                        hotpixels++;
                    }
                }
                else if (resetOthers) {
                    bpm.getRaster().setSample(x, y, 0, 127);
                }
            }
        }
        return hotpixels;
    }
    
    /**
     * Cold/defect pixels of one site: pixels below coldKappa (0.1 with automatic kappa) times the
     * median of the sigma clipped site are marked 0. Returns false when cancelled.
     */
    private boolean detectColdPixels(double[] masterFlat, int subWidth, int subHeight, int px, int py, int period, BufferedImage bpm) {
        
        // Three passes at 3 sigma. rearrange true leaves masterFlat in pixel order for the loop
        // below.
        final double[] mA = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], masterFlat, 3, 3, 3, true);
        
        // With 4096 or fewer samples left, the site gets no cold marks but still counts as done.
        if (mA != null && mA.length > 4096) {
            
            // false sorts mA in place, which is fine because sigmaClip returns a new array.
            final double medi = StatisticsUtils.median(mA, false);
            
            double threshold;
            if (!automaticKappa) {
                threshold = coldKappa * medi; 
            }
            else {
                // With a median of 20000, pixels below 2000 are cold.
                threshold = 0.1f * medi; 
            }
            
            for (int sy = 0; sy < subHeight; sy++) {
                
                if (this.isCancelled()) {
                    return false;
                }
                
                int idx = sy * subWidth;
                int y = py + sy * period;
                
                for (int sx = 0; sx < subWidth; sx++) {
                    
                    if (masterFlat[sx + idx] < threshold) {
                        bpm.getRaster().setSample(px + sx * period, y, 0, 0); // cold pixels
                    }
                }
            }
        }
        return true;
    }
     
    @Override
    public void done() {
        
        // get() surfaces an exception thrown in doInBackground so it can be shown.
        try {
            this.get();
        }
        catch (InterruptedException e) {
        }
        catch (ExecutionException e) {
            
            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCFACreator"));
        }
        catch (CancellationException e) {           
        }
        
        // Drops the input reference once the work has ended, whatever the outcome.
        inputImages = null;
    }
    
    @Override
    protected Object doInBackground() {

        return this.createBadPixelMap();
    }
    
}
