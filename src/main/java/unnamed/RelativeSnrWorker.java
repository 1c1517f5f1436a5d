/*
 * Estimates a relative signal to noise ratio per band for an image set. The signal level is either
 * supplied or taken as the location from a LokationAndScaleEstimateWorker. The image is split into
 * tiles, which are summed in batches of CropSumWorkers on AstroPixelProcessor.executorH. Each
 * CropSumWorker reads this worker's images, signalLevels and cropRects and writes into sums, so
 * these fields must be set before any of them is submitted. combineSnr then divides each band's
 * mean absolute deviation by its noise level. A zero noise level in any band makes every band's
 * result zero.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class RelativeSnrWorker extends SwingWorker {

    /**
     * These fields are package-visible because CropSumWorker reads them and fills sums.
     */
    Object[] images;
    double[] signalLevels;
    private double[] noiseLevels;
    double[][][] sums;
    int[][] cropRects;
    int bandCount;
    private double[] presetSignal;
    private boolean useAlternate;

    public RelativeSnrWorker(Object[] imgs, double[] noise, double[] signal, boolean altered) {
        images = imgs;
        noiseLevels = noise;
        presetSignal = signal;
        useAlternate = altered;
    }

    protected double[] computeRelativeSnr() {

        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        bandCount = ((BufferedImage) images[1]).getRaster().getNumBands();

        // The loop sets the flag when a band's noise level is exactly 0.0.
        boolean nonzeroValueFound = false;
        for (int band = 0; band < bandCount; band++) {
            if (noiseLevels[band] == 0.0d) {
                nonzeroValueFound = true;
            }
        }

        if (nonzeroValueFound) {
            ConsolePanel.writeLine("5)NORMALIZE: SNR CALCULATION DETECTED A 0 NOISE VALUE!!! "
                    + "Setting Signal to Noise Ratio to 0 as well. Problem is likely caused by a data problem!");
            double[] res = new double[bandCount];
            for (int band = 0; band < bandCount; band++) {
                res[band] = 0.0d;
            }
            return res;
        }

        // Without preset signal levels, element 0 of the estimator's result is used as the signal
        // level per band.
        if (presetSignal == null) {

            LokationAndScaleEstimateWorker estimator = new LokationAndScaleEstimateWorker(images, null, AstroPixelProcessor.locationEstimators[1], AstroPixelProcessor.scaleEstimators[0], 
                    false, -1, -1, -1, true, 8, null, useAlternate);
            IntegrationController.estimateExecutor.submit(estimator);

            while (!estimator.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException exc1) {
                }
                if (isCancelled()) {
                    estimator.cancel(true);
                    estimator = null;
                    return null;
                }
            }

            double[][] locScale = null;
            try {
                locScale = (double[][]) estimator.get();
            } catch (InterruptedException ignore) {
                // Any estimator failure cancels this worker, and the check below then returns
                // null, so locScale is never read as null.
                cancel(true);
            } catch (ExecutionException execution) {
                WorkerErrorDialog.showWorkerError(execution, new String("LokationAndScaleEstimateWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            } finally {
                estimator = null;
            }

            if (isCancelled()) {
                return null;
            }

            signalLevels = locScale[0];
            locScale = null;
        } else {
            signalLevels = presetSignal;
        }

        // computeTiles returns the tile list in element 0; each tile is an int[4] of inclusive x0,
        // x1, y0, y1.
        cropRects = (int[][]) AnalyserMemory.computeTiles(((BufferedImage) images[1]).getWidth(), ((BufferedImage) images[1]).getHeight(), -1, 0, useAlternate)[0];
        int tiles = cropRects.length;
        // sums[band][tile] holds the deviation sum in [0] and the valid sample count in [1].
        sums = new double[bandCount][tiles][2];

        int d = cropRects[0][1] - cropRects[0][0] + 1;
        int d2 = cropRects[0][3] - cropRects[0][2] + 1;
        // tileNum is the batch size: the number of CropSumWorkers started together. It is sized
        // from the first tile's dimensions.
        int tileNum = AnalyserMemory.allocateBlocks(d, d2, bandCount, true, false);

        // With 10 tiles and tileNum 4, batches start at 0, 4 and 8, and the last batch has only 10
        // - 8 = 2 workers.
        for (int firstTile = 0; firstTile < tiles; firstTile += tileNum) {
            int last = tileNum;
            if (firstTile + tileNum > tiles) {
                last = tiles - firstTile;
            }
            CropSumWorker[] workers = new CropSumWorker[last];

            // Initialization
            for (int work = 0; work < last; work++) {
                // work serves as the worker's scratch slot index, so slots 0 to last - 1 are
                // reused by every batch.
                workers[work] = new CropSumWorker(this, firstTile + work, work);
                AstroPixelProcessor.executorH.submit(workers[work]);
            }

            for (int work = 0; work < last; work++) {

                while (!workers[work].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    if (isCancelled()) {
                        // On cancellation every unfinished worker in the batch is cancelled before
                        // returning, so none keeps running on the shared executor.
                        for (int cleanUp = 0; cleanUp < workers.length; cleanUp++) {
                            if (workers[cleanUp] != null) {
                                if (!workers[cleanUp].isDone()) {
                                    workers[cleanUp].cancel(true);
                                }
                                workers[cleanUp] = null;
                            }
                        }
                        return null;
                    }
                    // Tiles map onto progress 5 to 95; for batch start 4, worker 1 and 10 tiles,
                    // progress is 5 + 90 * 0.5 = 50.
                    setProgress((int) (5 + 90 * ((double) (firstTile + work) / tiles)));
                }
                try {
                    workers[work].get();
                    workers[work] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException execution) {
                    WorkerErrorDialog.showWorkerError(execution, new String("SumSignalInCropWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }

                if (isCancelled()) {
                    return null;
                }
            }
        }
        cropRects = null;

        // combineSnr runs only after every batch has finished and written its sums.
        double[] snr = combineSnr(sums, noiseLevels);
        setProgress(100);
        return snr;
    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignoreException) {
        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("RelativeSNREstimateWorker"));
        } catch (CancellationException cancel) {
        }

        images = null;
        signalLevels = null;
        noiseLevels = null;
        sums = null;
        cropRects = null;
    }

    /**
     * For each band the sums and counts are totalled over all tiles, then divided. A total of 200
     * over 100 samples with noise 0.5 gives 200 / 100 / 0.5 = 4.
     */
    private double[] combineSnr(double[][][] sums2, double[] noiseData) {

        int bands = sums2.length;
        double[] snr = new double[bands];

        for (int band = 0; band < bands; band++) {
            double sum = 0.0d;
            double count = 0.0d;

            int num = sums2[band].length;
            for (int crop = 0; crop < num; crop++) {
                sum += sums2[band][crop][0];
                count += sums2[band][crop][1];
            }
            snr[band] = sum / count / noiseData[band];
        }
        return snr;
    }

    @Override
    protected Object doInBackground() {
        return computeRelativeSnr();
    }
}
