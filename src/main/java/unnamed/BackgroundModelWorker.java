/*
 * Fits a smooth background surface to each band of an image on a Swing background thread, then
 * writes each fitted surface back over that band's samples. For each channel, buildModel runs a
 * thin plate spline fit, a vignette fit, or both in that order. Each fit runs as a helper worker
 * on a shared executor, and buildModel polls it for progress and cancellation before reading its
 * outputs. Results go into a 51-slot Object array at fixed indices, along with the full-scale
 * sample value for the raster's data type. done reports any failure and drops the image and model
 * references.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BackgroundModelWorker extends SwingWorker<Object[], Void> {

    private BufferedImage image;
    /**
     * One entry per band, indexed by channel and handed to each fit as that channel's input, so
     * its length must be at least the raster's band count.
     */
    private double[][][] model;
    private boolean fitVignette;
    private boolean fitThinPlate;
    /**
     * Passed unchanged to both the spline worker and the vignette worker.
     */
    private int order;

    public BackgroundModelWorker(final BufferedImage image, final double[][][] model, final boolean fitVignette,
            final boolean fitThinPlate, final int order) {
        this.image = image;
        this.model = model;
        this.fitVignette = fitVignette;
        this.fitThinPlate = fitThinPlate;
        this.order = order;
    }

    /**
     * Returns null on cancellation, interruption or a failed fit, and otherwise returns the packed
     * result. The image passed in is modified in place, so the caller's image holds the fitted
     * surfaces afterwards.
     */
    protected Object[] buildModel() {
        if (this.isCancelled()) {
            return null;
        }
        // Start
        this.setProgress(Math.min(1, 100));
        // Pause
        try {
            // An interrupt during this short sleep ends the run with null before any fitting
            // starts.
            Thread.sleep(1);
        } catch (final InterruptedException e) {
            return null;
        }

        // Width and height are the same for all channels
        final int w = this.image.getWidth();
        final int h = this.image.getHeight();
        final int channels = this.image.getRaster().getNumBands();
        final int dataType = this.image.getRaster().getDataBuffer().getDataType();

        // Slot i of each per-channel array is written by whichever fit runs last for channel i.
        // Arrays for a fit that is not selected keep their default zeros or nulls.
        final double[] backgroundParameter1 = new double[channels];
        final double[] backgroundParameter2 = new double[channels];

        String[] description = new String[channels];
        final double[][] residualsStats = new double[channels][];
        /* Used only for the Vignette model */
        String[] modelDescription = new String[channels];
        final double[][] modelFitRangeResiduals = new double[channels][];

        // Launch threads to create model for image background

        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(Math.min(5, 100));

        // When both flags are set, the vignette loop below runs afterwards and overwrites the
        // parameters, description, residuals, stats and raster band for every channel.
        // modelDescription is written only by the vignette fit.
        if (this.fitThinPlate) {
            // ThinPlateSplineLP

            //Build thin plate spline model
            for (int i = 0; i < channels; i++) {
                final double[] modelResult;
                final ThinPlateSplineLPWorker thinPlateSplineLPThread = new ThinPlateSplineLPWorker(this.model[i],
                        this.order, 0, w, 0, h);
                IntegrationController.thinPlateSplineExecutor.submit(thinPlateSplineLPThread);

                // Polls the helper without sleeping and checks this worker's cancellation on every
                // pass. On cancellation it stops the helper, clears its data and returns null.
                while (!thinPlateSplineLPThread.isDone()) {

                    if (this.isCancelled()) {
                        thinPlateSplineLPThread.cancel(true);
                        thinPlateSplineLPThread.clearData();
                        return null;
                    }

                    // Maps channel i's sub-progress into the 5 to 99 span. For example, with 3
                    // channels, channel 1 at 50% gives (0.5 / 3 + 1 / 3) * 94 + 5 = 52.
                    this.setProgress(Math.min(
                            (int) (((0.01 * thinPlateSplineLPThread.getProgress()) * (1. / channels)
                                    + ((double) i / channels))
                                    * 94)
                                    + 5,
                            100));
                }

                try {
                    // get() rethrows any failure inside the fit. Every failure path cancels this
                    // worker, so the isCancelled check below returns null instead of reading
                    // partial outputs.
                    thinPlateSplineLPThread.get();
                } catch (final InterruptedException e) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,
                            new String("ThinPlateSplineLightPollutionModelling"));
                    this.cancel(true);
                } catch (final CancellationException e) {
                    this.cancel(true);
                }

                if (this.isCancelled()) {
                    return null;
                }

                modelResult = thinPlateSplineLPThread.getSurface();
                backgroundParameter1[i] = thinPlateSplineLPThread.getResidualMean();
                backgroundParameter2[i] = thinPlateSplineLPThread.getRmse();
                description[i] = thinPlateSplineLPThread.getModelDescription();
                modelFitRangeResiduals[i] = thinPlateSplineLPThread.getResiduals();
                residualsStats[i] = thinPlateSplineLPThread.getResidualStats();
                // Called only after every output of the helper has been copied out.
                thinPlateSplineLPThread.clearData();

                // We rebuild the image with the calculated surface
                image.getRaster().setSamples(0, 0, w, h, i, modelResult);
            }
        }
        if (this.fitVignette) {
            // Model Vignette

            for (int i = 0; i < channels; i++) {
                final VignetteFitWorker modelVignetteThread = new VignetteFitWorker(this.model[i], w, h, this.order);
                IntegrationController.vignetteExecutor.submit(modelVignetteThread);
                while (!modelVignetteThread.isDone()) {
                    if (this.isCancelled()) {
                        modelVignetteThread.cancel(true);
                        modelVignetteThread.clearData();
                        return null;
                    }

                    this.setProgress(Math.min(
                            (int) (((0.01 * modelVignetteThread.getProgress()) * (1. / channels)
                                    + ((double) i / channels))
                                    * 94)
                                    + 5,
                            100));
                }

                // Stays null if get() throws, but the cancel that follows makes the method return
                // before evaluateGrid can receive it.
                double[][] vignetteParameter = null;
                try {
                    vignetteParameter = (double[][]) modelVignetteThread.get();
                } catch (final InterruptedException e) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,
                            new String("ModelVignetteFunctionGaussianApproximation"));
                    this.cancel(true);
                } catch (final CancellationException e) {
                    this.cancel(true);
                }

                if (this.isCancelled()) {
                    return null;
                }

                description[i] = modelVignetteThread.getModelName();
                final double[] modelResult = modelVignetteThread.evaluateGrid(0, w, 0, h, vignetteParameter,
                        description[i]);
                backgroundParameter1[i] = modelVignetteThread.evaluatePoint(vignetteParameter, description[i]);
                backgroundParameter2[i] = modelVignetteThread.getResidual();
                modelFitRangeResiduals[i] = modelVignetteThread.getPointResiduals();
                modelDescription[i] = modelVignetteThread.getModelDescription();
                residualsStats[i] = modelVignetteThread.getValueRange();
                modelVignetteThread.clearData();

                // We rebuild the image with the calculated surface
                image.getRaster().setSamples(0, 0, w, h, i, modelResult);
            }
        }

        // Finished
        final Object[] result = new Object[51];
        // Only indices 1, 5, 12, 13, 14, 23, 29 and 37 are written and every other slot stays
        // null, so readers must use these fixed positions.
        result[1] = image;
        // Parameter A for ThinPlateSpline model is the model mean residual
        // Parameter A for Vignette model is the model evaluated at a point
        result[5] = backgroundParameter1;
        // Parameter B for ThinPlateSpline model is the model RMSE
        // Parameter B for Vignette model is the model's residual
        result[12] = backgroundParameter2;
        result[13] = description;
        result[14] = modelFitRangeResiduals;
        result[29] = modelDescription;
        result[37] = residualsStats;

        // Slot 23 holds the full-scale sample value: 255 for bytes, 65535 for signed or unsigned
        // shorts, 4294967295 for ints and 1.0 for float or double. Any other buffer type leaves
        // the slot null.
        if (dataType == DataBuffer.TYPE_BYTE) {
            result[23] = Double.valueOf(Math.pow(2, 8) - 1);
        } else if (dataType == DataBuffer.TYPE_SHORT | dataType == DataBuffer.TYPE_USHORT) {
            result[23] = Double.valueOf(Math.pow(2, 16) - 1);
        } else if (dataType == DataBuffer.TYPE_INT) {
            result[23] = Double.valueOf(Math.pow(2, 32) - 1);
        } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {
            result[23] = Double.valueOf(1.0);
        }

        // These references are dropped before returning, but the result array still holds the
        // image at index 1.
        this.model = null;
        this.image = null;
        this.setProgress(Math.min(100, 100));
        return result;
    }

    /**
     * Runs on the event dispatch thread after buildModel ends. get() surfaces a failure and shows
     * it in a dialog, while cancellation and interruption are ignored. After that it releases the
     * references and requests a collection, whatever the outcome.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (final InterruptedException | CancellationException consumed) {
        } catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CreateBackgroundModelObject"));
        }

        this.image = null;
        this.model = null;
        System.gc();
    }

    // Overrides
    @Override
    protected Object[] doInBackground() {
        return this.buildModel();
    }
}
