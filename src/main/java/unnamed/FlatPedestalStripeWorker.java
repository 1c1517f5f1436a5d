/*
 * Flat-field corrects one horizontal stripe of the calibrator's light image in place: each sample
 * is multiplied by its channel's flat norm divided by the master flat value, and the shared
 * pedestal is added. No dark is subtracted. The constructor clamps the stripe to calibHeight,
 * doInBackground runs calibrateFlatFrame on a worker thread, and done reports failures on the
 * event thread. Mono light, RGB light with a mono flat, and RGB light with an RGB flat each get a
 * loop; any other band combination changes nothing.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker applying master flat correction to a horizontal stripe.
 */
class FlatPedestalStripeWorker extends SwingWorker {

    private int startRow;
    private int endRow;
	/**
	 * Supplies the light raster, width, band counts, flatChannelNorms, pedestal flags and
	 * clampAndCount; the master flat comes from a static field of CalibrationWorker2.
	 */
	final CalibrationWorker2 calibrator;

    /**
     * Create a worker that calibrates rows [startRow, endRow).
     *
     * @param startRow start row inclusive
     * @param endRow   end row exclusive
     */
    FlatPedestalStripeWorker(CalibrationWorker2 calibrator, int startRow, int endRow) {
        
    	this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // Keeps the stripe's exclusive end inside the image; startRow is not adjusted, so a stripe
        // starting at or past calibHeight runs no rows.
        if ( this.endRow > calibrator.calibHeight ) this.endRow = calibrator.calibHeight;
        
    }

    /**
     * Apply flat normalization for mono / RGB frames (with pedestal).
     */
    protected Void calibrateFlatFrame() {

        if (isCancelled()) {
            return null;
        }

        // Progress 1 signals the start; rows report up to 99, and 100 follows only a full pass.
        setProgress(1);

        int x, y, k;

        // Check color space
        if (calibrator.lightBands == 1){ // mono frame
            for (y = startRow; y < endRow; y++) {
                for (x = 0; x < calibrator.calibWidth; x++) {
                    double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, 0);
                    double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, 0);
                    // Pixels with a flat of 0 are skipped to avoid dividing by zero; zero light
                    // samples are still processed on this mono path.
                    if (flatMean != 0.0) {
                        // Example: light 2000, norm 3000, flat 2500 and pedestal 100 give 2000 *
                        // 1.2 + 100 = 2500 before clampAndCount.
                        double result = calibrator.clampAndCount((input * ( calibrator.flatChannelNorms[0] / flatMean )) + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
                        // The clampAndCount result replaces the sample only when pedestalActive is
                        // set.
                        if (calibrator.pedestalActive ) {
                            ((BufferedImage) calibrator.imageData[1]).getRaster().setSample(x, y, 0, result);
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
            }
            
        } else if (calibrator.lightBands == 3){ // RGB frame
            // Mono flat: one flat value and the per-channel norms flatChannelNorms[k] correct all
            // three channels. A zero flat skips the whole pixel, and a zero light sample skips
            // only that channel.
            if (calibrator.flatBands == 1) { // mono master flat
                for (y = startRow; y < endRow; y++) {
                    for (x = 0; x < calibrator.calibWidth; x++) {
                        double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, 0);
                        if (flatMean != 0.0) {
                            for (k = 0; k < calibrator.lightBands; k++) {
                                double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                                if (input != 0.0) {
                                    double result = calibrator.clampAndCount((input * ( calibrator.flatChannelNorms[k] / flatMean )) + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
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
                    // Per-row progress is 1 + 98 * the finished fraction, truncated; a 4-row
                    // stripe reports 1, 25, 50 and 74.
                    setProgress((int) (1 + 98 * ((double) (y - startRow) / (double) (endRow - startRow))));
                }
            } else if (calibrator.flatBands == 3) { 
                for (y = startRow; y < endRow; y++) {
                    for (x = 0; x < calibrator.calibWidth; x++) {
                        for (k = 0; k < calibrator.lightBands; k++) {
                            double input = ((BufferedImage) calibrator.imageData[1]).getRaster().getSampleDouble(x, y, k);
                            if (input != 0.0) {
                                double flatMean = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(x, y, k);
                                if (flatMean != 0.0) {
                                    double result = calibrator.clampAndCount((input * ( calibrator.flatChannelNorms[k] / flatMean )) + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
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

        // A cancelled worker never reports 100.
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

        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // ExecutionException carries any exception thrown in calibrateFlatFrame and is
            // reported with this worker's label; interruption and cancellation are ignored.
            WorkerErrorDialog.showWorkerError(e, new String("FlatCalibratorBufferedImageWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Execute flat-field calibration in the background thread.
     */
    @Override
    protected Object doInBackground() {

        // Runs on the SwingWorker thread; always returns null.
        return calibrateFlatFrame();
    }
}
