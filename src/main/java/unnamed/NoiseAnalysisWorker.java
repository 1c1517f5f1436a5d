/*
 * Computes per-channel statistics and a noise estimate for an image on a background Swing thread,
 * returning one result row per channel. computeNoise first builds a sample array for each channel.
 * In plain mode each band is copied from the bordered crop. In colour-filter mode band 0 is read
 * once and its samples are split by their position in a repeating 2x2 or 6x6 block. For each array
 * it takes mean, median and standard deviation from StatisticsUtils, then submits a
 * MultiResolutionNoiseEstimateWorker to the shared executor and polls it to completion. The child
 * tasks run one at a time, and cancelling this worker cancels the running child and makes
 * computeNoise return null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Estimates mean, median, standard deviation and multi-resolution noise for the colour channels of an image.
 * Plain frames are analysed band by band; colour filter frames are split into their R, G and B samples first,
 * using either a 2x2 Bayer pattern or a 6x6 pattern.
 */
public class NoiseAnalysisWorker extends SwingWorker { 
    
    /**
     * Positional inputs: index 1 must hold the BufferedImage to analyse and index 15 an int[] of
     * four border widths in the order left, right, top, bottom. No other index is read here.
     */
    Object[] arguments;
    /**
     * Selects the decoding mode: "no" analyses every raster band directly, "yes" splits band 0 by
     * colour-filter position. Any other value leaves the result null.
     */
    String bayerFlag;
    /**
     * Read only when bayerFlag is "yes". It chooses between the 2x2 and 6x6 layouts and then the
     * sample offsets inside a block, matched by exact string equality.
     */
    String bayerPattern;
    
    
    
    /**
     * Creates the worker.
     */
    public NoiseAnalysisWorker(Object[] arguments, String bayerFlag, String bayerPattern) {
        // The array, image and border array are kept by reference, so they must not change while
        // the task runs. done() clears all three fields.
        this.arguments = arguments;
        this.bayerFlag = bayerFlag;
        this.bayerPattern = bayerPattern;
    }
    
    
    
    /**
     * Method for noise statistical estimation, calling and managing {@link MultiResolutionNoiseEstimateWorker} tasks
     * according to the input from the Bayer checkbox button.
     * 
     * @return An array with one row per analysed channel containing the noise analysis results
     * @see MultiResolutionNoiseEstimateWorker
     */
    protected Object[][] computeNoise() {
            
        // A worker cancelled before it starts returns at once, without reporting any progress.
        if (isCancelled()) {
            return null;
        }
        
        // SwingWorker accepts progress only in the range 0 to 100. The value 1 signals that work
        // has started, and 100 is set just before a successful return.
        setProgress(1);
        // Stays null when bayerFlag is neither "no" nor "yes", so in that case the method reaches
        // the end and returns null with progress 100.
        Object[][] noise = null;      
        
//*******************************************************************************************************************************
//************************************************************ NO BAYER *********************************************************
//*******************************************************************************************************************************
        
        if (this.bayerFlag.equals("no")) {
            int imageWidth = ((BufferedImage) this.arguments[1]).getWidth();
            int imageHeight = ((BufferedImage) this.arguments[1]).getHeight();
            // The number of raster bands fixes the number of result rows, one per band, each
            // analysed in turn.
            int imageBands = ((BufferedImage) this.arguments[1]).getRaster().getNumBands();
            
            noise = new Object[imageBands][6];                                                                                  // rows: bands; columns: mean, median, st. dev., noise, label suffix
            
            // Border widths are used as given here, with no rounding or minimum, unlike the
            // colour-filter branches below.
            int[] intBorder = (int[]) this.arguments[15];
            int leftBorder = intBorder[0];
            int rightBorder = intBorder[1];
            int topBorder = intBorder[2];
            int bottomBorder = intBorder[3];
            intBorder = null;
            // Counts the pixels inside the borders so each band buffer can be sized exactly. For a
            // 640x480 image with borders 10, 10, 20, 20 the loops count 620 * 440 = 272800 pixels.
            // If the borders meet or exceed the image size, the count is 0.
            int pixelCount = 0;
            
            for (int y = topBorder; y < imageHeight - bottomBorder; y++) {
                for (int x = leftBorder; x < imageWidth - rightBorder; x++) {
                    pixelCount++;
                }
            }
            
            for (int nb = 0; nb < imageBands; nb++) {
                // A fresh buffer is allocated per band, so each child task gets its own array.
                double[] bandBuffer = new double[pixelCount];
                int bandBufferIndex = 0;
                
                for (int j = topBorder; j < imageHeight - bottomBorder; j++) {
                    for (int i = leftBorder; i < imageWidth - rightBorder; i++) {
                        // Samples are appended row by row across the crop, so the buffer is a
                        // row-major image exactly (width - left - right) samples wide, which
                        // matches the width passed to the noise worker.
                        bandBuffer[bandBufferIndex] = ((BufferedImage) this.arguments[1]).getRaster().getSampleDouble(i, j, nb);
                        bandBufferIndex++;
                    }
                }
                
                // The three statistics are computed on this thread before the child task is
                // submitted; only the noise estimate runs in the executor.
                double mean = StatisticsUtils.mean(bandBuffer);
                double median = StatisticsUtils.median(bandBuffer, true);
                double stdDev = StatisticsUtils.standardDeviation(bandBuffer, mean, false);
                
                // Width and height describe the cropped region and must agree with the row-major
                // order in which bandBuffer was filled.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker = new MultiResolutionNoiseEstimateWorker(
                            null, bandBuffer, imageWidth - leftBorder - rightBorder, imageHeight - topBorder - bottomBorder, 0, true);                                          
                // The task goes to the application-wide executor rather than a thread of its own,
                // and this thread then waits for it before starting the next band.
                IntegrationController.executorService.submit(noiseEstimateWorker);
                // Polls every millisecond instead of blocking in get(), so a cancellation of this
                // worker is noticed while the child is still running.
                while (!noiseEstimateWorker.isDone()) {
                    try {
                        // An interrupt during the sleep is swallowed and the loop keeps polling.
                        // Leaving the loop early depends on isCancelled becoming true.
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    // Cancelling this worker cancels the child with interruption and abandons the
                    // whole computation. Rows already filled are discarded along with the null
                    // return.
                    if (isCancelled()) {
                        noiseEstimateWorker.cancel(true);
                        bandBuffer = null;     
                        return null;
                    }
                }
                
                Object[] outputBundle = null;
                try {
                    // The child's result is an Object[] whose first element is a double[]. Each
                    // failure path here calls cancel(true) on this worker, which is then caught by
                    // the isCancelled check below.
                    outputBundle = (Object[]) noiseEstimateWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    // A failure inside the child is shown to the user before this worker cancels
                    // itself.
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker = null; 
                bandBuffer = null;     
                
                // Must stay before outputBundle is used: after any failure above outputBundle is
                // still null, and dereferencing it would throw.
                if (isCancelled()) {
                    return null;
                }
                    
                // Only element 0 of the first array in the bundle is used as the band's noise
                // value.
                double[] noiseEstimate = (double[]) outputBundle[0];
                
                outputBundle = null;
                
                noise[nb][0] = mean;
                noise[nb][1] = median;
                noise[nb][2] = stdDev;
                noise[nb][3] = noiseEstimate[0];
                noiseEstimate = null; 
                
                // Suffixes are set only for one band (empty) or three bands (-R, -G, -B in band
                // order). Any other band count, such as 2 or 4, leaves column 4 null.
                if (imageBands == 1) {
                    noise[nb][4] = "";
                } else if (imageBands == 3) {
                    if (nb == 0) {
                        noise[nb][4] = "-R";
                    } else if (nb == 1) {
                        noise[nb][4] = "-G";
                    } else if (nb == 2) {
                        noise[nb][4] = "-B";
                    }
                }
                
                // Column 5 is always set to null, in every branch.
                noise[nb][5] = null;
                
            }
            
//*******************************************************************************************************************************
//************************************************************* BAYER ***********************************************************
//*******************************************************************************************************************************
            
        } else if (this.bayerFlag.equals("yes")) {
            
            // Any pattern containing "GGGG" or "GBRGGBGR" is taken as a 6x6 layout; everything
            // else, such as "RGGB", falls into the 2x2 branch. For example "GBRGGBGRBGGRGBRG"
            // contains "GBRGGBGR" and goes to the 6x6 branch.
            if (!this.bayerPattern.contains("GGGG") && !this.bayerPattern.contains("GBRGGBGR")) {                                 // it's a 2x2 decoded Bayer
                int[] intBorder = (int[]) this.arguments[15];
                int leftBorder = intBorder[0];
                
                // Rounds the left border up to an even column so every block starts on the first
                // column of the 2x2 pattern: 3 becomes 4, 5 becomes 6, and even values are kept.
                if (leftBorder % 2 != 0) {
                    leftBorder = leftBorder + (2 - leftBorder % 2);
                }
                
                int rightBorder = intBorder[1];
                int topBorder = intBorder[2];
                
                // Same rounding for the top border, so block rows stay aligned with the pattern's
                // first row.
                if (topBorder % 2 != 0) {
                    topBorder = topBorder + (2 - topBorder % 2);
                }
                
                int bottomBorder = intBorder[3];
                intBorder = null;
                
                // Every border is raised to at least 4 pixels. Together with the even zone size
                // below, this keeps the +1 column and +imageWidth row offsets inside the raster.
                if (leftBorder < 4) {
                    leftBorder = 4;
                }
                if (rightBorder < 4) {
                    rightBorder = 4;
                }
                if (topBorder < 4) {
                    topBorder = 4;
                }
                if (bottomBorder < 4) {
                    bottomBorder = 4;
                }
                
                // Unlike the plain branch, the row count is fixed at four whatever the raster's
                // band count.
                noise = new Object[4][6];                                                                                       // rows: R, G1, G2, B; columns: mean, median, st. dev., noise, label suffix
            
                int imageWidth = ((BufferedImage) this.arguments[1]).getWidth();
                int imageHeight = ((BufferedImage) this.arguments[1]).getHeight();
                
                int position1 = 0;                                                                                                  // reference R position
                int position2 = 0;                                                                                                  // reference Gb position
                int position3 = 0;                                                                                                  // reference Gr position
                int position4 = 0;                                                                                                  // reference B position
                
                // Each offset is a column step (0 or 1) plus a row step (0 or imageWidth) from the
                // top-left pixel of a block into the row-major bayerBuffer. For "RGGB" the R
                // sample sits at the block origin and B at one row down, one column right. A
                // pattern that matches none of the four names leaves all offsets 0, so all four
                // buffers would receive the same top-left sample.
                if (this.bayerPattern.equals("RGGB")) {
                    position1 = 0;
                    position2 = 1;
                    position3 = imageWidth;
                    position4 = imageWidth + 1;
                } else if (this.bayerPattern.equals("GBRG")) {
                    position1 = imageWidth;
                    position2 = imageWidth + 1;
                    position3 = 0;
                    position4 = 1;
                } else if (this.bayerPattern.equals("BGGR")) {
                    position1 = imageWidth + 1;
                    position2 = imageWidth;
                    position3 = 1;
                    position4 = 0;
                } else if (this.bayerPattern.equals("GRBG")) {
                    position1 = 1;
                    position2 = 0;
                    position3 = imageWidth + 1;
                    position4 = imageWidth;
                }
                
                // The analysed zone is trimmed to an even size so it holds whole 2x2 blocks: a
                // 93x73 zone becomes 92x72.
                int zoneHeight = imageHeight - bottomBorder - topBorder;
                int zoneWidth = imageWidth - rightBorder - leftBorder;
                if (zoneHeight % 2 != 0) {
                    zoneHeight = zoneHeight - 1;
                }
                if (zoneWidth % 2 != 0) {
                    zoneWidth = zoneWidth - 1;
                }
                
                // Band 0 of the whole raster is copied once into a row-major array, where the
                // pixel at (x, y) sits at index x + y * imageWidth.
                double bayerBuffer[] = new double[imageWidth * imageHeight]; 
                ((BufferedImage) this.arguments[1]).getRaster().getSamples(0, 0, imageWidth, imageHeight, 0, bayerBuffer);
                
                int decodedPixelCount = 0;
                // Counts the 2x2 blocks in the zone, so each channel buffer holds (zoneWidth / 2)
                // * (zoneHeight / 2) samples. A 100x80 image with zero borders is raised to
                // borders of 4, giving a 92x72 zone and 46 * 36 = 1656 samples per channel.
                for (int j = topBorder; j < topBorder + zoneHeight; j = j + 2) {
                    int position = j * imageWidth;
                    for (int i = leftBorder; i < leftBorder + zoneWidth; i = i + 2) {
                        int pixelPosition = i + position;
                        decodedPixelCount++;
                    }
                }
                
                double decodedBayerBandBufferR[] = new double[decodedPixelCount];   
                double decodedBayerBandBufferGb[] = new double[decodedPixelCount];
                double decodedBayerBandBufferGr[] = new double[decodedPixelCount];
                double decodedBayerBandBufferB[] = new double[decodedPixelCount];
                
                int decodedBayerBufferIndex = 0;
                // Steps two pixels at a time in both directions, so each iteration lands on a
                // block origin and takes exactly one sample of each colour from it.
                for (int j = topBorder; j < topBorder + zoneHeight; j = j + 2) {
                    int position = j * imageWidth;
                    for (int i = leftBorder; i < leftBorder + zoneWidth; i = i + 2) {
                        int pixelPosition = i + position;
                        int pixelPosition1 = pixelPosition + position1;
                        int pixelPosition2 = pixelPosition + position2;
                        int pixelPosition3 = pixelPosition + position3;
                        int pixelPosition4 = pixelPosition + position4;
                        
                        // All four buffers share one index, so entry k of each buffer comes from
                        // the same block, and entries follow block rows left to right and top to
                        // bottom.
                        decodedBayerBandBufferR[decodedBayerBufferIndex] = bayerBuffer[pixelPosition1];
                        decodedBayerBandBufferGb[decodedBayerBufferIndex] = bayerBuffer[pixelPosition2];
                        decodedBayerBandBufferGr[decodedBayerBufferIndex] = bayerBuffer[pixelPosition3];
                        decodedBayerBandBufferB[decodedBayerBufferIndex] = bayerBuffer[pixelPosition4];
                        
                        decodedBayerBufferIndex++;
                    }
                }
                
                // Once the four channel buffers are filled, the full-frame copy is no longer
                // referenced here and can be reclaimed before the child tasks allocate their own
                // memory.
                bayerBuffer = null;
                
//*******************************************************************************************************************************
//**************************************************************** R ************************************************************
//*******************************************************************************************************************************
                
                double meanR = StatisticsUtils.mean(decodedBayerBandBufferR);
                double medianR = StatisticsUtils.median(decodedBayerBandBufferR, true);
                double stdDevR = StatisticsUtils.standardDeviation(decodedBayerBandBufferR, meanR, false);
                
                // zoneWidth / 2 is exactly the number of samples per block row, so the R buffer is
                // a row-major image of the subsampled channel. For the 92x72 zone above that is 46
                // by 36.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferR, (zoneWidth / 2), (zoneHeight / 2), 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker);
                while (!noiseEstimateWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    // Cancellation while waiting returns null at once and the Gb, Gr and B buffers
                    // are never analysed.
                    if (isCancelled()) {
                        noiseEstimateWorker.cancel(true);
                        decodedBayerBandBufferR = null;
                        return null;
                    }
                }
                
                Object[] outputBundleR = null;
                try {
                    outputBundleR = (Object[]) noiseEstimateWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker = null; 
                decodedBayerBandBufferR = null;     
                
                // Same guard as in the plain branch: a failed or cancelled child leaves
                // outputBundleR null, so the method must return before reading it.
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateR = (double[]) outputBundleR[0];
                outputBundleR = null;
                
                // Row order is fixed as R, Gb, Gr, B in rows 0 to 3, whatever the pattern string.
                noise[0][0] = meanR;
                noise[0][1] = medianR;
                noise[0][2] = stdDevR;
                noise[0][3] = noiseEstimateR[0];
                noise[0][4] = "-R";
                noise[0][5] = null;
                noiseEstimateR = null; 
                
//*******************************************************************************************************************************
//*************************************************************** Gb ************************************************************
//*******************************************************************************************************************************
                
                double meanGb = StatisticsUtils.mean(decodedBayerBandBufferGb);
                double medianGb = StatisticsUtils.median(decodedBayerBandBufferGb, true);
                double stdDevGb = StatisticsUtils.standardDeviation(decodedBayerBandBufferGb, meanGb, false);
                
                // The Gb channel is analysed only after the R task has finished, using the same
                // half-size grid dimensions.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker1 = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferGb, (zoneWidth / 2), (zoneHeight / 2), 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker1);
                while (!noiseEstimateWorker1.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        noiseEstimateWorker1.cancel(true);
                        decodedBayerBandBufferGb = null;
                        return null;
                    }
                }
                
                Object[] outputBundleGb = null;
                try {
                    outputBundleGb = (Object[]) noiseEstimateWorker1.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker1 = null; 
                decodedBayerBandBufferGb = null;   
                
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateGb = (double[]) outputBundleGb[0];
                outputBundleGb = null;
                
                noise[1][0] = meanGb;
                noise[1][1] = medianGb;
                noise[1][2] = stdDevGb;
                noise[1][3] = noiseEstimateGb[0];
                // Gb is reported with suffix -G1 and Gr with -G2.
                noise[1][4] = "-G1";
                noise[1][5] = null;
                noiseEstimateGb = null; 
                
//*******************************************************************************************************************************
//**************************************************************** Gr ***********************************************************
//*******************************************************************************************************************************
                
                double meanGr = StatisticsUtils.mean(decodedBayerBandBufferGr);
                double medianGr = StatisticsUtils.median(decodedBayerBandBufferGr, true);
                double stdDevGr = StatisticsUtils.standardDeviation(decodedBayerBandBufferGr, meanGr, false);
                
                // Third sequential child task, for the Gr samples, using the same half-size grid
                // dimensions.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker2 = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferGr, (zoneWidth / 2), (zoneHeight / 2), 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker2);
                while (!noiseEstimateWorker2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        noiseEstimateWorker2.cancel(true);
                        decodedBayerBandBufferGr = null;
                        return null;
                    }
                }
                
                Object[] outputBundleGr = null;
                try {
                    outputBundleGr = (Object[]) noiseEstimateWorker2.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker2 = null; 
                decodedBayerBandBufferGr = null; 
                
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateGr = (double[]) outputBundleGr[0];
                outputBundleGr = null;
                
                noise[2][0] = meanGr;
                noise[2][1] = medianGr;
                noise[2][2] = stdDevGr;
                noise[2][3] = noiseEstimateGr[0];
                noise[2][4] = "-G2";
                noise[2][5] = null;
                noiseEstimateGr = null; 
                
//*******************************************************************************************************************************
//***************************************************************** B **********************************************************
//*******************************************************************************************************************************
                
                double meanB = StatisticsUtils.mean(decodedBayerBandBufferB);
                double medianB = StatisticsUtils.median(decodedBayerBandBufferB, true);
                double stdDevB = StatisticsUtils.standardDeviation(decodedBayerBandBufferB, meanB, false);
                
                // Last of the four sequential child tasks. Once it returns, all four rows are
                // complete.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker3 = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferB, (zoneWidth / 2), (zoneHeight / 2), 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker3);
                while (!noiseEstimateWorker3.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        noiseEstimateWorker3.cancel(true);
                        decodedBayerBandBufferB = null;
                        return null;
                    }
                }
                
                Object[] outputBundleB = null;
                try {
                    outputBundleB = (Object[]) noiseEstimateWorker3.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker3 = null; 
                decodedBayerBandBufferB = null;     
                
                // If cancellation happens here, the four rows already filled are discarded and the
                // method returns null.
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateB = (double[]) outputBundleB[0];
                outputBundleB = null;
                
                noise[3][0] = meanB;
                noise[3][1] = medianB;
                noise[3][2] = stdDevB;
                noise[3][3] = noiseEstimateB[0];
                noise[3][4] = "-B";
                noise[3][5] = null;
                noiseEstimateB = null; 
                                    
            
//*******************************************************************************************************************************
//*************************************************************** 6x6 PATTERN ***************************************************
//*******************************************************************************************************************************
                
            } else {                                                                                                            // it's a 6x6 colour filter pattern
                // The 6x6 branch repeats the border handling with a period of 6 instead of 2.
                int[] intBorder = (int[]) this.arguments[15];
                int leftBorder = intBorder[0];
                
                // Rounds the left border up to the next multiple of 6 so each block starts at the
                // first column of the pattern: 7 becomes 12, 13 becomes 18, and 6 is kept.
                if (leftBorder % 6 != 0) {
                    leftBorder = leftBorder + (6 - leftBorder % 6);
                }
                
                int rightBorder = intBorder[1];
                int topBorder = intBorder[2];
                
                if (topBorder % 6 != 0) {
                    topBorder = topBorder + (6 - topBorder % 6);
                }
                
                int bottomBorder = intBorder[3];
                intBorder = null;
                
                // Every border is raised to at least 12 pixels, so blocks, which reach at most 5
                // columns and 5 rows past their origin, stay inside the raster.
                if (leftBorder < 12) {
                    leftBorder = 12;
                }
                if (rightBorder < 12) {
                    rightBorder = 12;
                }
                if (topBorder < 12) {
                    topBorder = 12;
                }
                if (bottomBorder < 12) {
                    bottomBorder = 12;
                }
                
                // Three rows in R, G, B order. Unlike the 2x2 branch, all green samples of a block
                // share one row.
                noise = new Object[3][6];                                                                                       // rows: R, G, B; columns: mean, median, st. dev., noise, label suffix
            
                int imageWidth = ((BufferedImage) this.arguments[1]).getWidth();
                int imageHeight = ((BufferedImage) this.arguments[1]).getHeight();
                
                // offsets inside a 6x6 block: position4..23 are G, position24..31 are R, position32..39 are B
                int position4 = 0;
                int position5 = 0;
                int position6 = 0;
                int position7 = 0;
                int position8 = 0;
                int position9 = 0;
                int position10 = 0;
                int position11 = 0;
                int position12 = 0;
                int position13 = 0;
                int position14 = 0;
                int position15 = 0;
                int position16 = 0;
                int position17 = 0;
                int position18 = 0;
                int position19 = 0;
                int position20 = 0;
                int position21 = 0;
                int position22 = 0;
                int position23 = 0;
                int position24 = 0;
                int position25 = 0;
                int position26 = 0;
                int position27 = 0;
                int position28 = 0;
                int position29 = 0;
                int position30 = 0;
                int position31 = 0;
                int position32 = 0;
                int position33 = 0;
                int position34 = 0;
                int position35 = 0;
                int position36 = 0;
                int position37 = 0;
                int position38 = 0;
                int position39 = 0;
                
                // Each offset is a column 0..5 plus a row 0..5 times imageWidth from the block
                // origin. In each of the three patterns below, the 36 offsets cover every cell of
                // the 6x6 block exactly once: 20 go to G, 8 to R and 8 to B. A string that matches
                // none of the three leaves every offset at 0.
                if (this.bayerPattern.equals("RBGGGGBRGGGGRBGG")) {
                    position4 = 4 + 5 * imageWidth;
                    position5 = 0 + 5 * imageWidth;
                    position6 = 1 + 5 * imageWidth;
                    position7 = 3 + 5 * imageWidth;
                    position8 = 5;
                    position9 = 2;
                    position10 = 4 + 1 * imageWidth;
                    position11 = 0 + 1 * imageWidth;
                    position12 = 1 + 1 * imageWidth;
                    position13 = 3 + 1 * imageWidth;
                    position14 = 4 + 2 * imageWidth;
                    position15 = 0 + 2 * imageWidth;
                    position16 = 1 + 2 * imageWidth;
                    position17 = 3 + 2 * imageWidth;
                    position18 = 5 + 3 * imageWidth;
                    position19 = 2 + 3 * imageWidth;
                    position20 = 4 + 4 * imageWidth;
                    position21 = 0 + 4 * imageWidth;
                    position22 = 1 + 4 * imageWidth;
                    position23 = 3 + 4 * imageWidth;
                    position24 = 2 + 5 * imageWidth;
                    position25 = 4;
                    position26 = 0;
                    position27 = 2 + 1 * imageWidth;
                    position28 = 5 + 2 * imageWidth;
                    position29 = 1 + 3 * imageWidth;
                    position30 = 3 + 3 * imageWidth;
                    position31 = 5 + 4 * imageWidth;
                    position32 = 5 + 5 * imageWidth;
                    position33 = 1;
                    position34 = 3;
                    position35 = 5 + 1 * imageWidth;
                    position36 = 2 + 2 * imageWidth;
                    position37 = 4 + 3 * imageWidth;
                    position38 = 0 + 3 * imageWidth;
                    position39 = 2 + 4 * imageWidth;
                } else if ((this.bayerPattern.equals("GBRGGBGRBGGRGBRG"))) {
                    position4 = 0;
                    position5 = 2;
                    position6 = 3;
                    position7 = 5;
                    position8 = 1 + 1 * imageWidth;
                    position9 = 4 + 1 * imageWidth;
                    position10 = 0 + 2 * imageWidth;
                    position11 = 2 + 2 * imageWidth;
                    position12 = 3 + 2 * imageWidth;
                    position13 = 5 + 2 * imageWidth;
                    position14 = 0 + 3 * imageWidth;
                    position15 = 2 + 3 * imageWidth;
                    position16 = 3 + 3 * imageWidth;
                    position17 = 5 + 3 * imageWidth;
                    position18 = 1 + 4 * imageWidth;
                    position19 = 4 + 4 * imageWidth;
                    position20 = 0 + 5 * imageWidth;
                    position21 = 2 + 5 * imageWidth;
                    position22 = 3 + 5 * imageWidth;
                    position23 = 5 + 5 * imageWidth;
                    position24 = 4;
                    position25 = 0 + 1 * imageWidth;
                    position26 = 2 + 1 * imageWidth;
                    position27 = 4 + 2 * imageWidth;
                    position28 = 1 + 3 * imageWidth;
                    position29 = 3 + 4 * imageWidth;
                    position30 = 5 + 4 * imageWidth;
                    position31 = 1 + 5 * imageWidth;
                    position32 = 1;
                    position33 = 3 + 1 * imageWidth;
                    position34 = 5 + 1 * imageWidth;
                    position35 = 1 + 2 * imageWidth;
                    position36 = 4 + 3 * imageWidth;
                    position37 = 0 + 4 * imageWidth;
                    position38 = 2 + 4 * imageWidth;
                    position39 = 4 + 5 * imageWidth;
                } else if ((this.bayerPattern.equals("GGGGBRGGGGRBGGGG"))) {
                    position4 = 4 + 4 * imageWidth;
                    position5 = 0 + 4 * imageWidth;
                    position6 = 1 + 4 * imageWidth;
                    position7 = 3 + 4 * imageWidth;
                    position8 = 5 + 5 * imageWidth;
                    position9 = 2 + 5 * imageWidth;
                    position10 = 4;
                    position11 = 0;
                    position12 = 1;
                    position13 = 3;
                    position14 = 4 + 1 * imageWidth;
                    position15 = 0 + 1 * imageWidth;
                    position16 = 1 + 1 * imageWidth;
                    position17 = 3 + 1 * imageWidth;
                    position18 = 5 + 2 * imageWidth;
                    position19 = 2 + 2 * imageWidth;
                    position20 = 4 + 3 * imageWidth;
                    position21 = 0 + 3 * imageWidth;
                    position22 = 1 + 3 * imageWidth;
                    position23 = 3 + 3 * imageWidth;
                    position24 = 2 + 4 * imageWidth;
                    position25 = 4 + 5 * imageWidth;
                    position26 = 0 + 5 * imageWidth;
                    position27 = 2;
                    position28 = 5 + 1 * imageWidth;
                    position29 = 1 + 2 * imageWidth;
                    position30 = 3 + 2 * imageWidth;
                    position31 = 5 + 3 * imageWidth;
                    position32 = 5 + 4 * imageWidth;
                    position33 = 1 + 5 * imageWidth;
                    position34 = 3 + 5 * imageWidth;
                    position35 = 5;
                    position36 = 2 + 1 * imageWidth;
                    position37 = 4 + 2 * imageWidth;
                    position38 = 0 + 2 * imageWidth;
                    position39 = 2 + 3 * imageWidth;
                }
                
                // The zone is cut down to a multiple of 6 in each direction so it holds whole
                // blocks: a 220-wide zone keeps 216 columns.
                int zoneHeight = imageHeight - bottomBorder - topBorder;
                int zoneWidth = imageWidth - rightBorder - leftBorder;
                if (zoneHeight % 6 != 0) {
                    zoneHeight = zoneHeight - (zoneHeight % 6);
                }
                if (zoneWidth % 6 != 0) {
                    zoneWidth = zoneWidth - (zoneWidth % 6);
                }
                
                // As in the 2x2 branch, band 0 of the full frame is copied into a row-major array
                // indexed x + y * imageWidth.
                double bayerBuffer[] = new double[imageWidth * imageHeight]; 
                ((BufferedImage) this.arguments[1]).getRaster().getSamples(0, 0, imageWidth, imageHeight, 0, bayerBuffer);
                
                int decodedPixelCount1 = 0;
                int decodedPixelCount2 = 0;
                int decodedPixelCount3 = 0;
                // Counts the 6x6 blocks and allots 8 R, 20 G and 8 B samples to each. A 240x180
                // image with zero borders is raised to borders of 12, giving a 216x156 zone of 36
                // * 26 = 936 blocks. That yields 7488 R, 18720 G and 7488 B samples.
                for (int j = topBorder; j < topBorder + zoneHeight; j = j + 6) {
                    int position = j * imageWidth;
                    for (int i = leftBorder; i < leftBorder + zoneWidth; i = i + 6) {
                        int pixelPosition = i + position;
                        decodedPixelCount1 = decodedPixelCount1 + 8;
                        decodedPixelCount2 = decodedPixelCount2 + 20;
                        decodedPixelCount3 = decodedPixelCount3 + 8;
                    }
                }
                
                double decodedBayerBandBufferR[] = new double[decodedPixelCount1]; 
                double decodedBayerBandBufferG[] = new double[decodedPixelCount2]; 
                double decodedBayerBandBufferB[] = new double[decodedPixelCount3]; 
                
                int decodedBayerBuffer1Index = 0;                                                                               // comprehensive R index
                int decodedBayerBuffer2Index = 0;                                                                               // comprehensive G index
                int decodedBayerBuffer3Index = 0;                                                                               // comprehensive B index
                // Steps six pixels at a time, so each iteration sits on a block origin and every
                // pixel of the zone is read exactly once.
                for (int j = topBorder; j < topBorder + zoneHeight; j = j + 6) {
                    int position = j * imageWidth;
                    for (int i = leftBorder; i < leftBorder + zoneWidth; i = i + 6) {
                        int pixelPosition = i + position;
                        int pixelPosition4 = pixelPosition + position4;
                        int pixelPosition5 = pixelPosition + position5;
                        int pixelPosition6 = pixelPosition + position6;
                        int pixelPosition7 = pixelPosition + position7;
                        int pixelPosition8 = pixelPosition + position8;
                        int pixelPosition9 = pixelPosition + position9;
                        int pixelPosition10 = pixelPosition + position10;
                        int pixelPosition11 = pixelPosition + position11;
                        int pixelPosition12 = pixelPosition + position12;
                        int pixelPosition13 = pixelPosition + position13;
                        int pixelPosition14 = pixelPosition + position14;
                        int pixelPosition15 = pixelPosition + position15;
                        int pixelPosition16 = pixelPosition + position16;
                        int pixelPosition17 = pixelPosition + position17;
                        int pixelPosition18 = pixelPosition + position18;
                        int pixelPosition19 = pixelPosition + position19;
                        int pixelPosition20 = pixelPosition + position20;
                        int pixelPosition21 = pixelPosition + position21;
                        int pixelPosition22 = pixelPosition + position22;
                        int pixelPosition23 = pixelPosition + position23;
                        int pixelPosition24 = pixelPosition + position24;
                        int pixelPosition25 = pixelPosition + position25;
                        int pixelPosition26 = pixelPosition + position26;
                        int pixelPosition27 = pixelPosition + position27;
                        int pixelPosition28 = pixelPosition + position28;
                        int pixelPosition29 = pixelPosition + position29;
                        int pixelPosition30 = pixelPosition + position30;
                        int pixelPosition31 = pixelPosition + position31;
                        int pixelPosition32 = pixelPosition + position32;
                        int pixelPosition33 = pixelPosition + position33;
                        int pixelPosition34 = pixelPosition + position34;
                        int pixelPosition35 = pixelPosition + position35;
                        int pixelPosition36 = pixelPosition + position36;
                        int pixelPosition37 = pixelPosition + position37;
                        int pixelPosition38 = pixelPosition + position38;
                        int pixelPosition39 = pixelPosition + position39;
                        
                        // The G samples of one block are stored consecutively in the order of
                        // offsets 4 to 23. The buffer is therefore grouped block by block rather
                        // than laid out as image rows.
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition4];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition5];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition6];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition7];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition8];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition9];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition10];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition11];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition12];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition13];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition14];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition15];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition16];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition17];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition18];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition19];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition20];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition21];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition22];
                        decodedBayerBandBufferG[decodedBayerBuffer2Index++] = bayerBuffer[pixelPosition23];
                        
                        // Eight R samples per block, appended in offset order 24 to 31, so the R
                        // index advances by 8 per block.
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition24];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition25];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition26];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition27];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition28];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition29];
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition30];;
                        decodedBayerBandBufferR[decodedBayerBuffer1Index++] = bayerBuffer[pixelPosition31];
                        
                        // Eight B samples per block, taken from offsets 32 to 39.
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition32];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition33];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition34];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition35];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition36];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition37];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition38];
                        decodedBayerBandBufferB[decodedBayerBuffer3Index++] = bayerBuffer[pixelPosition39];
                    }
                }
                
                // The full-frame copy is no longer needed once the three channel buffers are
                // filled.
                bayerBuffer = null;
                
//*******************************************************************************************************************************
//**************************************************************** R ************************************************************
//*******************************************************************************************************************************
                
                double meanR = StatisticsUtils.mean(decodedBayerBandBufferR);
                // Median and standard deviation use the same R buffer; the mean is computed first
                // and passed into the deviation call.
                double medianR = StatisticsUtils.median(decodedBayerBandBufferR, true);
                double stdDevR = StatisticsUtils.standardDeviation(decodedBayerBandBufferR, meanR, false);
                
                // R holds 8 of every 36 zone pixels, one in 4.5, so dividing each side by
                // sqrt(4.5) gives a grid whose area matches the sample count. For a 216x156 zone
                // this gives 101 by 73, about the 7488 samples available, because floor rounding
                // makes the grid slightly smaller.
                int estimateBiLinearWidthR = (int) Math.floor((double) zoneWidth / Math.sqrt(4.5));                             // 4.5 is the average color redundancy for R data
                int estimateBiLinearHeightR = (int) Math.floor((double) zoneHeight / Math.sqrt(4.5));
                
                // The grid dimensions passed here are derived sizes, not the row layout of the
                // buffer, which is grouped by block.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferR, estimateBiLinearWidthR, estimateBiLinearHeightR, 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker);
                while (!noiseEstimateWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    // Cancelling while the R task runs cancels it and stops before G and B are
                    // computed.
                    if (isCancelled()) {
                        noiseEstimateWorker.cancel(true);
                        decodedBayerBandBufferR = null;
                        return null;
                    }
                }
                
                Object[] outputBundleR = null;
                try {
                    outputBundleR = (Object[]) noiseEstimateWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker = null; 
                decodedBayerBandBufferR = null;     
                
                // A failed or cancelled R task leaves outputBundleR null, so the method returns
                // null here instead of reading it.
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateR = (double[]) outputBundleR[0];
                outputBundleR = null;
                
                noise[0][0] = meanR;
                noise[0][1] = medianR;
                noise[0][2] = stdDevR;
                noise[0][3] = noiseEstimateR[0];
                noise[0][4] = "-R";
                noise[0][5] = null;
                noiseEstimateR = null; 
                
//*******************************************************************************************************************************
//***************************************************************** G ***********************************************************
//*******************************************************************************************************************************
                
                double meanG = StatisticsUtils.mean(decodedBayerBandBufferG);
                double medianG = StatisticsUtils.median(decodedBayerBandBufferG, true);
                double stdDevG = StatisticsUtils.standardDeviation(decodedBayerBandBufferG, meanG, false);
                
                // G holds 20 of every 36 pixels, one in 1.8, hence the smaller divisor. For a
                // 216x156 zone this gives 160 by 116 for 18720 samples.
                int estimateBiLinearWidthG = (int) Math.floor((double) zoneWidth / Math.sqrt(1.8));                             // 1.8 is the average color redundancy for G data                  
                int estimateBiLinearHeightG = (int) Math.floor((double) zoneHeight / Math.sqrt(1.8));   
                
                // Second sequential child task, with its own grid dimensions derived for the
                // denser G samples.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker2 = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferG, estimateBiLinearWidthG, estimateBiLinearHeightG, 0, true);                                          
                IntegrationController.executorService.submit(noiseEstimateWorker2);
                while (!noiseEstimateWorker2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        noiseEstimateWorker2.cancel(true);
                        decodedBayerBandBufferG = null;
                        return null;
                    }
                }
                
                Object[] outputBundleG = null;
                try {
                    outputBundleG = (Object[]) noiseEstimateWorker2.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker2 = null; 
                decodedBayerBandBufferG = null;   
                
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateG = (double[]) outputBundleG[0];
                outputBundleG = null;
                
                noise[1][0] = meanG;
                noise[1][1] = medianG;
                noise[1][2] = stdDevG;
                noise[1][3] = noiseEstimateG[0];
                // In the 6x6 layout a single -G row replaces the -G1 and -G2 rows of the 2x2
                // branch.
                noise[1][4] = "-G";
                noise[1][5] = null;
                noiseEstimateG = null; 
                
//*******************************************************************************************************************************
//***************************************************************** B **********************************************************
//*******************************************************************************************************************************
                
                double meanB = StatisticsUtils.mean(decodedBayerBandBufferB);
                double medianB = StatisticsUtils.median(decodedBayerBandBufferB, true);
                double stdDevB = StatisticsUtils.standardDeviation(decodedBayerBandBufferB, meanB, false);
                
                // B has the same density as R, 8 of 36, so it uses the same divisor and gets the
                // same grid size.
                int estimateBiLinearWidthB = (int) Math.floor((double) zoneWidth / Math.sqrt(4.5));                             // 4.5 is the average color redundancy for B data  
                int estimateBiLinearHeightB = (int) Math.floor((double) zoneHeight / Math.sqrt(4.5));
                
                // Last child task in this branch. After it, all three rows of the result are
                // filled.
                MultiResolutionNoiseEstimateWorker noiseEstimateWorker3 = new MultiResolutionNoiseEstimateWorker(
                            null, decodedBayerBandBufferB, estimateBiLinearWidthB, estimateBiLinearHeightB, 0, true);
                IntegrationController.executorService.submit(noiseEstimateWorker3);
                while (!noiseEstimateWorker3.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        noiseEstimateWorker3.cancel(true);
                        decodedBayerBandBufferB = null;
                        return null;
                    }
                }
                
                Object[] outputBundleB = null;
                try {
                    outputBundleB = (Object[]) noiseEstimateWorker3.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                } 
                
                noiseEstimateWorker3 = null; 
                decodedBayerBandBufferB = null; 
                
                // Same guard against a null bundle after a failed or cancelled B task.
                if (isCancelled()) {
                    return null;
                }
                
                double[] noiseEstimateB = (double[]) outputBundleB[0];
                outputBundleB = null;
                
                noise[2][0] = meanB;
                noise[2][1] = medianB;
                noise[2][2] = stdDevB;
                noise[2][3] = noiseEstimateB[0];
                noise[2][4] = "-B";
                noise[2][5] = null;
                noiseEstimateB = null; 
                                    
            }
        }
        
        // A cancellation that arrives after the last child finished still discards the result.
        if (isCancelled()) { 
            return null;
        }
        
        // Reached only on the uncancelled path, including when bayerFlag matched neither mode and
        // noise is still null.
        setProgress(100);
        
        // The rows follow the branch taken: one per band in plain mode, four for the 2x2 layout,
        // three for the 6x6 layout.
        return noise;
        
    }
    
    
    
    /**
     * Handle things at the end of the task by doing a finishing job: catch the exceptions and clean.
     */
    @Override
    public void done() {
                
        // Calling get() on the finished task surfaces any exception thrown by computeNoise.
        // Interruption and cancellation are ignored here because cancellation is already reported
        // by the null result or the cancelled state.
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            // Only an exception escaping computeNoise reaches this dialog. Failures of child tasks
            // were already reported inside computeNoise.
            WorkerErrorDialog.showWorkerError(ex, new String("MasterBiasDarkFrameAnalyser"));
        } catch (CancellationException ex) {
        }
        
        // References are released after completion. Since a SwingWorker runs only once, the worker
        // is not used again.
        arguments = null;
        bayerFlag = null;
        bayerPattern = null;
        
    }
    
    
    
    /**
     * The body of the task.
     * 
     * @return The noise analysis results computed by {@link #computeNoise()}.
     */
    @Override
    protected Object doInBackground() { 
                
        // Runs on the SwingWorker background thread, so computeNoise blocks that thread, not the
        // event dispatch thread, while it waits on each child task.
        return computeNoise();
        
    }
    
    
}
