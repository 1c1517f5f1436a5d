/*
 * Turns one raw camera frame into an image record, an Object array whose numbered slots hold
 * metadata, scale values, crop, the image and the source file. prepareResult drives a
 * NikonColorMatrices converter step by step: open, metadata and tags, levels, white balance,
 * scale, decode. Pooled workers then handle pedestal subtraction, optional calibration, CFA
 * normalization and demosaicing. Each worker's raster is written back into the converter, so every
 * later step sees the earlier result. Colour and tone steps, the final crop and a channel
 * selection chosen by the demosaic mode complete the record.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.NikonColorMatrices;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Adds no fields of its own; it overrides prepareResult and makes doInBackground delegate to it,
 * so all settings come from the base class.
 */
final class RawImageTaskBasic extends ImageLoaderTask {

    /**
     * Every parameter is forwarded unchanged and in the same order to the base constructor, so a
     * change to the base signature must be mirrored here.
     */
    public RawImageTaskBasic(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean verbose, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] weights, int frameCount, Object[] resultArgs, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean reverse, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa) {
        super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, verbose, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, flatFile, flatName, alignFrame, weights, frameCount, resultArgs, normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel, reverse, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
    }

    @Override
    public Object[] prepareResult() {
        if (isCancelled()) {
            return null;
        }
        // Slot 2 holds 1 only until getOrientation overwrites it further on.
        this.imageData[2] = 1;
        setProgress(1);
        NikonColorMatrices converter = new NikonColorMatrices();
        try {
            // An open failure is not returned from here; cancel(true) makes the isCancelled check
            // below return null before the converter is used.
            converter.openFile(this.frameFile);
        } catch (IOException e) {
            this.cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(5);
        try {
            this.imageData[0] = converter.readMetadata();
        } catch (IOException e) {
            this.cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(10);
        // extractTags runs before the getters that fill slots 17 to 22.
        converter.extractTags();
        // ISO (17) and exposure (18) are stored before calibration because the calibration
        // worker reads them back as Double. A different boxed type would fail the cast there.
        this.imageData[17] = converter.getIso();
        this.imageData[18] = converter.getExposure();
        this.imageData[19] = converter.getCameraModel();
        this.imageData[20] = converter.getTimeOfExposure();
        this.imageData[21] = converter.getCropDimensions();
        this.imageData[22] = converter.detectPattern();
        if (isCancelled()) {
            return null;
        }
        setProgress(13);
        this.imageData[3] = converter.getColorSpaceName();
        if (isCancelled()) {
            return null;
        }
        setProgress(15);
        this.imageData[2] = converter.getOrientation();
        if (isCancelled()) {
            return null;
        }
        setProgress(17);
        converter.computeLevels();
        if (isCancelled()) {
            return null;
        }
        setProgress(20);
        // Levels, white balance and scale are all computed before decoding, in this order, with
        // the task's own balance factors and camera-balance flag.
        converter.applyWhiteBalance(this.redBalance, this.greenBalance, this.blueBalance, this.cameraWhiteBalance);
        if (isCancelled()) {
            return null;
        }
        setProgress(23);
        converter.computeScale(true);
        // The same scales array is stored in slot 4 and read again later: scales[0] goes to
        // calibration and normalization before it is reset to 1.
        double[] scales = converter.getScaleVector();
        this.imageData[4] = scales;
        if (isCancelled()) {
            return null;
        }
        setProgress(25);
        try {
            converter.decodeImage(this.selectedBayerPattern);
        } catch (IOException e) {
            this.cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(45);
        // Despite its name, channelCount is whatever getPedestal returns; a zero skips the
        // subtraction worker entirely.
        int channelCount = converter.getPedestal();
        if (channelCount != 0) {
            CfaBlackSubtractWorker blackSubtractWorker = new CfaBlackSubtractWorker(converter.getRaster(), channelCount);
            IntegrationController.workerPool.submit(blackSubtractWorker);
            // The task waits by polling isDone every millisecond rather than blocking in get, so
            // its own cancellation can be noticed and passed on to the worker. An interrupted
            // sleep is ignored and the loop keeps polling.
            while (!blackSubtractWorker.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { blackSubtractWorker.cancel(true); return null; }
            }
            // Stays null if get fails, but each failure path cancels the task, so setRaster is
            // never reached with null.
            WritableRaster subtractedRaster = null;
            try {
                subtractedRaster = (WritableRaster) blackSubtractWorker.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, "SubtractBlackFromCFAPixels");
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            converter.setRaster(subtractedRaster);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(50);
        // Slot 23 gets 2^16 - 1 = 65535, set before calibration so the calibration worker, which
        // receives the whole record, can read it.
        this.imageData[23] = MathUtils.pow(2.0D, 16.0D) - 1.0D;
        // Any one of the seven flags is enough to run calibration; the non-short-circuit | only
        // evaluates plain booleans here.
        if (this.useBias | this.useDark | this.useBadPixelMap | this.useFlat | this.coldColumnEnabled | this.hotColumnEnabled | this.hotPixelEnabled) {
            // This crop is computed with false and is later overwritten in slot 15 by the crop
            // computed with true after demosaicing.
            this.imageData[15] = converter.computeCrop(this.demosaicAlgorithm, false);
            converter.createImage();
            // The calibration worker receives imageData and reads the image from slot 1. After it
            // finishes, slot 1 is copied back into the converter, so the worker is expected to
            // replace or modify that slot.
            this.imageData[1] = converter.getImage();
            CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double) this.imageData[18], (Double) this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, scales[0]);
            IntegrationController.calibrationExecutor.submit(calibrationWorker);
            while (!calibrationWorker.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { calibrationWorker.cancel(true); return null; }
            }
            try {
                // get rethrows a failure inside the worker as ExecutionException, which shows the
                // error dialog with the given label and then cancels the task.
                calibrationWorker.get();
                if (this.darkScalingEnabled) {
                    // Slot 42 receives the worker's scale factors only when dark scaling is
                    // enabled; otherwise it keeps its earlier value.
                    this.imageData[42] = calibrationWorker.getScaleFactors();
                }
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, "LightFrameCalibration");
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            converter.loadFromImage((BufferedImage) this.imageData[1]);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(70);
        // In this task the sixth argument is always true. The pedestal saved by the converter,
        // slot 49 and the unreset scales[0] are passed along.
        NormalizeCfaTask normalizeTask = new NormalizeCfaTask(converter.getRaster(), converter.getPattern(), false, converter.getGains(), this.cameraWhiteBalance, true, converter.getSavedPedestal(), (Double) this.imageData[49], scales[0]);
        IntegrationController.workerPool.submit(normalizeTask);
        while (!normalizeTask.isDone()) {
            try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
            if (isCancelled()) { normalizeTask.cancel(true); return null; }
        }
        WritableRaster normalizedRaster = null;
        try {
            normalizedRaster = (WritableRaster) normalizeTask.get();
        } catch (InterruptedException e) {
            this.cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, "NormalizeCFAPixels");
            this.cancel(true);
        } catch (CancellationException e) {
            this.cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        converter.setRaster(normalizedRaster);
        // After normalization scales[0] becomes 1 and the array is stored in slot 4 again, so
        // anything reading slot 4 later sees 1 rather than the value passed to the workers above.
        scales[0] = 1D;
        this.imageData[4] = scales;
        if (isCancelled()) {
            return null;
        }
        setProgress(73);
        // The demosaic worker gets the normalized raster and the converter's pattern; its output
        // replaces the raster before any colour work.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(converter.getRaster(), this.demosaicAlgorithm, converter.getPattern(), false, false, false);
        IntegrationController.workerPool.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
            try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
            if (isCancelled()) {
                demosaicWorker.cancel(true);
                return null;
            }
        }
        WritableRaster demosaicedRaster = null;
        try {
            demosaicedRaster = (WritableRaster) demosaicWorker.get();
        } catch (InterruptedException e) {
            this.cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, "DemosaicRaster");
            this.cancel(true);
        } catch (CancellationException e) {
            this.cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        converter.setRaster(demosaicedRaster);
        if (isCancelled()) {
            return null;
        }
        setProgress(80);
        // selectColorMatrix runs for every mode, although only the branch below applies a matrix.
        converter.selectColorMatrix();
        // Modes 0–4 and 10 get the colour matrix and a coloured image. Every other mode gets
        // createImage instead.
        if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[1]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[2]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[3]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[10])) {
            if (isCancelled()) {
                return null;
            }
            setProgress(81);
            converter.applyColorMatrix();
            if (isCancelled()) {
                return null;
            }
            setProgress(85);
            converter.createColoredImage();
        } else {
            if (isCancelled()) {
                return null;
            }
            setProgress(84);
            converter.createImage();
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(88);
        // The tone curve applies to whichever image the branch above built.
        converter.applyToneCurve();
        if (isCancelled()) {
            return null;
        }
        setProgress(93);
        this.imageData[15] = converter.computeCrop(this.demosaicAlgorithm, true);
        if (isCancelled()) {
            return null;
        }
        setProgress(95);
        // Slot 1 is filled before channel selection because ChannelSelector works on the whole
        // record and returns a new array that replaces imageData.
        this.imageData[1] = converter.getImage();
        // Mode indices map to selections as follows: 5, 7, 9 and 12 keep channel 0; 6 keeps
        // channel 2; 8 and 13 combine channels 1 and 2; 11 becomes monochrome. Any other mode
        // keeps the image unchanged.
        if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
            this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
        } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
            this.imageData = ChannelSelector.extractChannel(this.imageData, 2);
        } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
            this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
        } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
            this.imageData = ChannelSelector.toMonochrome(this.imageData);
        } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
            this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
        } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
            this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
        }
        try {
            // A failure to close is ignored, because the record is already complete at this point.
            converter.close();
        } catch (IOException ignored) {}
        // Slot 16 is written after channel selection so that the source file is stored in the
        // array actually returned.
        this.imageData[16] = this.frameFile;
        setProgress(100);
        return this.imageData;
    }

    @Override
    public Object doInBackground() { return this.prepareResult(); }
}
