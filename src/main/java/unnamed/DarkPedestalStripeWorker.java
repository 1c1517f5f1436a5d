/*
 * Subtracts the master dark from one horizontal stripe of the calibrator's light image, adds the
 * shared pedestal level and writes the results back in place. The constructor clamps the stripe to
 * the calibration height. doInBackground runs subtractDarkFrame on a worker thread, and done shows
 * any failure on the event thread. Mono light, RGB light with a mono dark, and RGB light with an
 * RGB dark each have their own loop; any other band combination leaves the image unchanged.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker calibrating a horizontal stripe of the light frame using a single master dark frame.
 */
class DarkPedestalStripeWorker extends SwingWorker {

    private int startRow;
    private int endRow;
	/**
	 * Owner of the light raster, dimensions, band counts and clampAndCount; the master dark and
	 * pedestal are read from static fields of CalibrationWorker2.
	 */
	final CalibrationWorker2 calibrator;

    /**
     * Create a worker that corrects rows [startRow, endRow).
     *
     * @param startRow starting row inclusive
     * @param endRow   ending row exclusive
     */
    DarkPedestalStripeWorker(CalibrationWorker2 calibrator, int startRow, int endRow) {
    	
    	this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // Only endRow is clamped: a stripe ending past calibHeight stops at the last image row,
        // and one starting beyond it processes nothing.
        if (this.endRow > calibrator.calibHeight) this.endRow = calibrator.calibHeight;
    }

    /**
     * Apply master dark processing (mono / RGB) for the stripe.
     */
    protected Void subtractDarkFrame() {

        if (isCancelled()) {
            return null;
        }

        // Progress 1 marks the start; per-row values stay below 100 until every row is done.
        setProgress(1);

        int x, y;

        // Check color space
        if (calibrator.lightBands == 1) {// mono  image
            // Mono path: every pixel is processed, including zero light samples. The value is
            // light - dark + pedestal, e.g. 800 - 150 + 100 = 750 before clampAndCount.
            for (y = startRow; y < endRow; y++) {
                for (x = 0; x < calibrator.calibWidth; x++) {
                    double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, 0);
                    double darkK = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
                    double result = calibrator.clampAndCount((input - darkK + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                    // The result is written back only when pedestalActive is set; clampAndCount is
                    // called either way.
                    if (calibrator.pedestalActive ) {
                        ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, 0, result);
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // Progress stays within 1..99 for each row: a 10-row stripe reports 1 + 98 * 9 /
                // 10 = 89.2, truncated to 89, after its last row.
                setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
            }
        } else if (calibrator.lightBands == 3) {// RGB image
            // Mono dark: one dark value is subtracted from all three channels, and channels whose
            // light sample is 0 are left unchanged.
            if (calibrator.darkBands == 1) { // R G B image and mono dark
                for (y = startRow; y < endRow; y++) {
                    for (x = 0; x < calibrator.calibWidth; x++) {
                        double darkK = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
                        for (int k = 0; k < calibrator.lightBands; k++) {
                            double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                            if (input != 0.0) {
                                double result = calibrator.clampAndCount((input - darkK + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                if (calibrator.pedestalActive ) {
                                    ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
                                }
                            }
                        }
                    }
                    // Checked once per row; cancelling keeps the rows already written.
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                }
            } else if (calibrator.darkBands == 3) {// R G B image with  RGB dark
                // RGB dark: light channel k is corrected by dark channel k, and the dark is read
                // only for non-zero light samples.
                for (y = startRow; y < endRow; y++) {
                    for (x = 0; x < calibrator.calibWidth; x++) {
                        for (int k = 0; k < calibrator.lightBands; k++) {
                            double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                            if (input != 0.0) {
                                double darkK = ((BufferedImage) CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, k);
                                double result = calibrator.clampAndCount((input - darkK + CalibrationWorker2.pedestalLevel), calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                                if (calibrator.pedestalActive ) {
                                    ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, k, result);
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

        if (isCancelled()) {
            return null;
        }

        // Reached only when every row ran without cancellation.
        setProgress(100);
        
        return null;
    }

    /**
     * Report any error raised by the worker.
     */
    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Background failures arrive here wrapped in ExecutionException and are reported with
            // this worker's label; done runs on the Swing event thread.
            WorkerErrorDialog.showWorkerError(e, new String("DarkCalibratorBufferedImageWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Execute the dark frame subtraction task in a background thread.
     */
    @Override
    protected Object doInBackground() {
        // Executed on the SwingWorker thread; the result is always null.
        return subtractDarkFrame();
    }
}
