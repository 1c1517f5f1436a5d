/*
 * Corrects one horizontal stripe of the calibrator's light image in place: it subtracts the master
 * dark, divides by the master flat and adds the shared pedestal level. The constructor clamps the
 * stripe to the calibration height. doInBackground runs calibrateDarkFlatFrame on a worker thread,
 * and done reports failures on the event thread. calibrateDarkFlatFrame picks one of five loops
 * from the band counts of the light, dark and flat images; any other combination changes no pixel.
 * The light raster and settings come from the CalibrationWorker2 instance, and the master frames
 * and pedestal come from its static fields, so all of them must be ready before the worker
 * executes.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker performing joint dark/flat compensation on a horizontal stripe.
 */
class DarkFlatPedestalWorker extends SwingWorker {

    /**
     * Row bounds of the stripe; endRow is exclusive and may be lowered in the constructor.
     */
    private int startRow;
    private int endRow;
	/**
	 * Owner of the light raster, band counts, normalisation factors and the clampAndCount helper;
	 * every stripe worker built on the same calibrator reads and writes the same light image.
	 */
	final CalibrationWorker2 calibrator;

    /**
     * Create a worker that corrects rows [startRow, endRow).
     *
     * @param startRow inclusive start row
     * @param endRow   exclusive end row
     */
    DarkFlatPedestalWorker(CalibrationWorker2 calibrator, int startRow, int endRow) {
    	
    	this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // Clamping keeps the last stripe inside the image, so rows at or beyond calibHeight are
        // never read: with calibHeight 1000, a stripe ending at 1024 is cut to end at 1000.
        // startRow is not clamped, so a stripe starting at or beyond calibHeight runs no rows.
        if ( this.endRow > calibrator.calibHeight ) this.endRow = calibrator.calibHeight;
    }

    /**
     * Apply dark and flat calibration to the stripe.
     */
    protected Void calibrateDarkFlatFrame() {

        // A worker cancelled before it starts returns at once without touching the image.
        if (isCancelled()) {
            return null;
        }

        // Progress 1 marks that work has begun; the per-row updates stay between 1 and 99, and 100
        // is set only after every row finishes.
        setProgress(1);

        int x, y, k;

        // Check color space
        if (calibrator.lightBands == 1) { // mono  image 
            // Mono path: every pixel of the stripe is corrected, including those whose light
            // sample is 0, unlike the RGB paths below; only a flat value of 0 skips a pixel, which
            // avoids dividing by zero.
            for (y = startRow; y < endRow; y++) {
                for (x = 0; x < calibrator.calibWidth; x++) {
                    double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, 0);
                    if (flatMean != 0.0) {
                        double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, 0);
                        double darkMean = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
                        // The corrected value is (light - dark) * (norm / flat) + pedestal, where
                        // flatChannelNorms[0] rescales the flat to its channel level. Example:
                        // light 1200, dark 200, norm 5000, flat 4000 and pedestal 100 give 1000 *
                        // 1.25 + 100 = 1350. clampAndCount receives that value with
                        // normalizedLevel, adaptivePedestal and the coordinates, and its return
                        // value is what gets stored.
                        double result = calibrator.clampAndCount((((input - darkMean) * (calibrator.flatChannelNorms[0] / flatMean)) + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                        // clampAndCount runs for every eligible pixel, but the raster is
                        // overwritten only when pedestalActive is set; otherwise the image keeps
                        // its input values.
                        if (calibrator.pedestalActive ) {
                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, 0, result);
                        }
                    }
                }
                // Cancellation is checked once per row, so a cancelled worker stops after
                // finishing the current row and leaves the earlier rows already corrected.
                if (isCancelled()) {
                    return null;
                }
                // Maps the finished row to 1..99: for rows 0 to 100 (exclusive), row 49 gives 1 +
                // 98 * 0.49 = 49.02, truncated to 49. This line is only reached inside the loop,
                // so endRow - startRow is at least 1 here.
                setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
            }
            
            
        } else if (calibrator.lightBands == 3) { // RGB  image
            // With a mono dark, the single dark band is subtracted from each of the three light
            // channels.
            if (calibrator.darkBands == 1) { // R G B image and mono dark
                // Mono flat: one flat value divides all three channels, each scaled by its own
                // flatChannelNorms[k], and a zero flat skips the whole pixel.
                if (calibrator.flatBands == 1) {// R G B image and mono dark and master flat
                    for (y = startRow; y < endRow; y++) {
                        for (x = 0; x < calibrator.calibWidth; x++) {
                            double darkMean = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
                            double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, 0);
                            if (flatMean != 0.0) {
                                for (k = 0; k < calibrator.lightBands; k++) {
                                    double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                                    // In the RGB paths a light sample of 0 is left as it is and is
                                    // not passed to clampAndCount.
                                    if (input != 0.0) {
                                        double result = calibrator.clampAndCount((((input - darkMean) * (calibrator.flatChannelNorms[k] / flatMean)) + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                        if (calibrator.pedestalActive ) {
                                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
                                        }
                                    }
                                }
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                    }
                    
                } else if (calibrator.flatBands == 3) { // R G B image and mono dark and RGB flat
                    // RGB flat: the flat is read per channel, so a zero in one channel skips only
                    // that channel.
                    for (y = startRow; y < endRow; y++) {
                        for (x = 0; x < calibrator.calibWidth; x++) {
                            double darkMean = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
                            for (k = 0; k < calibrator.lightBands; k++) {
                                double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, k);
                                if (flatMean != 0.0) {
                                    double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                                    if (input != 0.0) {
                                        double result = calibrator.clampAndCount((((input - darkMean) * (calibrator.flatChannelNorms[k] / flatMean)) + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                        if (calibrator.pedestalActive ) {
                                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
                                        }
                                    }
                                }
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                    }
                }
                
            } else if (calibrator.darkBands == 3) { // R G B image and RGB dark
                // RGB dark with mono flat: dark values are read per channel, while one flat value
                // serves all three channels.
                if (calibrator.flatBands == 1) { // R G B image and RGB dark and mono flat
                    for (y = startRow; y < endRow; y++) {
                        for (x = 0; x < calibrator.calibWidth; x++) {
                            double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, 0);
                            if (flatMean != 0.0) {
                                for (k = 0; k < calibrator.lightBands; k++) {
                                    double darkMean = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, k);
                                    double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                                    if (input != 0.0) {
                                        double result = calibrator.clampAndCount((((input - darkMean) * (calibrator.flatChannelNorms[k] / flatMean)) + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                        if (calibrator.pedestalActive ) {
                                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
                                        }
                                    }
                                }
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                    }
                } else if (calibrator.flatBands == 3) { // R G B image and RGB dark and RGB flat
                    // Both masters are RGB, so every term is read from channel k; the dark and
                    // flat are read only after the light sample is found to be non-zero.
                    for (y = startRow; y < endRow; y++) {
                        for (x = 0; x < calibrator.calibWidth; x++) {
                            for (k = 0; k < calibrator.lightBands; k++) {
                                double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                                if (input != 0.0) {
                                    double darkMean = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, k);
                                    double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, k);
                                    if (flatMean != 0.0) {
                                        double result = calibrator.clampAndCount((((input - darkMean) * (calibrator.flatChannelNorms[k] / flatMean)) + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                        if (calibrator.pedestalActive ) {
                                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
                                        }
                                    }
                                }
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                    }
                }
                
            }
        }

        // This final cancellation check keeps a cancelled worker from reporting 100.
        if (isCancelled()) {
            return null;
        }

        setProgress(100);
        
        return null;
    }

    /**
     * Report any error raised by the worker.
     */
    @Override
    public void done() {

        // get rethrows a failure from the background method wrapped in ExecutionException, which
        // is shown in an error dialog with this worker's label; interruption and cancellation pass
        // silently. done runs on the Swing event thread.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("DarkFlatBufferedImageCalibratorWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Execute the combined calibration operation in a background thread.
     */
    @Override
    protected Object doInBackground() {
        // Runs on the SwingWorker background thread; the result is always null.
        return calibrateDarkFlatFrame();
    }
}
