/*
 * Loads a raw camera frame into a numbered-slot Object array, in the same early order as the basic
 * task: open, metadata, tags, levels, white balance, scale, decode, optional pedestal subtraction
 * and calibration, normalization and demosaicing. After that it builds a plain image without a
 * colour matrix or tone curve, selects channels by demosaic mode, and then normalizes the frame or
 * neutralizes its background. For mode 0 and the named Bayer-drizzle modes it also runs a
 * hole-fixing worker, followed by CFA image creation or a further channel selection. Alignment and
 * resampling can follow at the end. Progress advances through fixed milestones, and worker
 * progress is scaled into narrow bands between them.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.GroupHoleFixWorker;
import com.dalrivio.rawConversion.NikonColorMatrices;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Adds no fields; its settings come from the base class through the constructor, and
 * doInBackground only calls prepareResult.
 */
final class RawImageTaskWithNeutralizer extends ImageLoaderTask {

    /**
     * Passes every parameter unchanged and in the same order to the base constructor.
     */
    public RawImageTaskWithNeutralizer(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean verbose, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] weights, int frameCount, Object[] resultArgs, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean reverse, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa) {
        super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, verbose, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, flatFile, flatName, alignFrame, weights, frameCount, resultArgs, normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel, reverse, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
    }

    @Override
    public Object[] prepareResult() {
        if (isCancelled()) {
            return null;
        }
        // Slot 2 holds 1 until getOrientation replaces it at 15 percent.
        this.imageData[2] = 1;
        setProgress(1);
        NikonColorMatrices converter = new NikonColorMatrices();
        try {
            converter.openFile(this.frameFile);
        } catch (IOException e) {
            this.cancel(true);
            // Unlike the metadata step below, a failed open returns immediately instead of waiting
            // for the next cancellation check.
            return null;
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
        // extractTags runs before the getters that fill slots 17 to 22, which include the ISO and
        // exposure values later passed to calibration.
        converter.extractTags();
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
        converter.applyWhiteBalance(this.redBalance, this.greenBalance, this.blueBalance, this.cameraWhiteBalance);
        if (isCancelled()) {
            return null;
        }
        setProgress(23);
        converter.computeScale(true);
        // scales is stored in slot 4 here; its first element is handed to calibration and
        // normalization before being reset to 1.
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
            // A decode failure also returns at once, so the pedestal step never sees a raster that
            // was not decoded.
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(43);
        // The value from getPedestal, named channelCount, decides whether black subtraction runs;
        // zero skips it.
        int channelCount = converter.getPedestal();
        if (channelCount != 0) {
            CfaBlackSubtractWorker blackSubtractWorker = new CfaBlackSubtractWorker(converter.getRaster(), channelCount);
            IntegrationController.workerPool.submit(blackSubtractWorker);
            // Polls every millisecond so that cancelling this task also cancels the worker;
            // interrupted sleeps are ignored in this loop.
            while (!blackSubtractWorker.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { blackSubtractWorker.cancel(true); return null; }
            }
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
        setProgress(45);
        // Slot 23 is set to 65535 (2^16 - 1) before the calibration worker receives the record.
        this.imageData[23] = MathUtils.pow(2.0D, 16.0D) - 1.0D;
        // Any single enabled calibration or defect option triggers calibration. First a crop
        // computed with false goes into slot 15 and an image into slot 1 for the worker.
        if (this.useBias | this.useDark | this.useBadPixelMap | this.useFlat | this.coldColumnEnabled | this.hotColumnEnabled | this.hotPixelEnabled) {
            this.imageData[15] = converter.computeCrop(this.demosaicAlgorithm, false);
            converter.createImage();
            this.imageData[1] = converter.getImage();
            CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double) this.imageData[18], (Double) this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, scales[0]);
            IntegrationController.calibrationExecutor.submit(calibrationWorker);
            while (!calibrationWorker.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { calibrationWorker.cancel(true); return null; }
            }
            try {
                // get surfaces a worker failure as ExecutionException; slot 42 is only updated
                // from the worker when dark scaling is enabled.
                calibrationWorker.get();
                if (this.darkScalingEnabled) {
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
            // The converter is reloaded from slot 1, so whatever image the calibration worker left
            // there becomes the basis for normalization.
            converter.loadFromImage((BufferedImage) this.imageData[1]);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(52);
        // Normalization clips only when a bias or a dark is used, unlike the basic task, which
        // always clips.
        boolean clipNormalized = false;
        if (this.useBias || this.useDark) {
            clipNormalized = true;
        }
        // The pedestal saved by the converter, the Double in slot 49 and the original scales[0]
        // are all passed to normalization.
        NormalizeCfaTask normalizeTask = new NormalizeCfaTask(converter.getRaster(), converter.getPattern(), false, converter.getGains(), this.cameraWhiteBalance, clipNormalized, converter.getSavedPedestal(), (Double) this.imageData[49], scales[0]);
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
        // Slot 4 keeps the same array, now with 1 as its first element, for anything that reads
        // the record later.
        scales[0] = 1D;
        this.imageData[4] = scales;
        if (isCancelled()) {
            return null;
        }
        setProgress(56);
        // The normalized raster is demosaiced using the converter's Bayer pattern, and the result
        // replaces the converter's raster.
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
        setProgress(61);
        converter.selectColorMatrix();
        if (isCancelled()) {
            return null;
        }
        setProgress(63);
        // This task always calls createImage after selectColorMatrix and never applies the colour
        // matrix or tone curve, whatever the mode.
        converter.createImage();
        if (isCancelled()) {
            return null;
        }
        setProgress(65);
        // The crop computed with true overwrites slot 15, replacing the crop stored before
        // calibration.
        this.imageData[15] = converter.computeCrop(this.demosaicAlgorithm, true);
        if (isCancelled()) {
            return null;
        }
        setProgress(67);
        this.imageData[1] = converter.getImage();
        if (isCancelled()) {
            return null;
        }
        setProgress(68);
        // Modes 5, 7, 9 and 12 keep channel 0; mode 6 keeps channel 2; modes 8 and 13 combine
        // channels 1 and 2; mode 11 becomes monochrome. The returned array replaces imageData for
        // all later steps.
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
        // Normalization takes priority: when extraSettings exists, ImageNormalizer runs and the
        // background flag is only passed to it. BackgroundNeutralizer runs only without
        // extraSettings and with neutralizeBackground set.
        if (this.extraSettings != null) {
            ImageNormalizer worker = new ImageNormalizer(this.imageData, (Boolean) this.extraSettings[3],
                    (Object[][]) this.extraSettings[0], this.frameIndex, this.scaleEstimator, this.neutralizeBackground,
                    false, null, null, 0, 0, 0D);
            IntegrationController.normalizerExecutor.submit(worker);
            while (!worker.isDone()) {
                // In this loop an interrupted sleep cancels the worker and returns null at once,
                // without cancelling this task or checking isCancelled.
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {
                    worker.cancel(true); return null;
                }
                // Worker progress 0 to 100 is scaled to 68 to 70 and truncated; for example 50
                // gives (int)(1.0 + 68) = 69.
                setProgress((int) (worker.getProgress() * 0.02D + 68D));
            }
            // The normalizer's result replaces the whole record, so any slot the steps below read
            // comes from its output.
            try { this.imageData = (Object[]) worker.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "ImageNormalizer"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        } else if (this.extraSettings == null & this.neutralizeBackground) {
            BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(this.imageData);
            IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
            while (!neutralizer.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { neutralizer.cancel(true); return null; }
                // The same 68 to 70 band is used here, and unlike the normalizer loop, this one
                // checks for cancellation on every pass.
                setProgress((int) (neutralizer.getProgress() * 0.02D + 68D));
            }
            try { this.imageData = (Object[]) neutralizer.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "BackgroundNeutralizerWorker"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(70);
        // Hole fixing runs for mode 0 and for six Bayer-drizzle modes that are matched by their
        // literal names rather than by index.
        if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) || this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
            // The hole fixer receives the converter itself, which is why the converter is closed
            // only after this block.
            GroupHoleFixWorker holeFixer = new GroupHoleFixWorker(converter, (BufferedImage) this.imageData[1]);
            // This worker is started with execute instead of being submitted to a pool. An
            // interrupted sleep cancels it and returns null.
            holeFixer.execute();
            while (!holeFixer.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException e) {
                    holeFixer.cancel(true);
                    return null;
                }
                // Its progress fills 70 to 72; for example 100 gives 2 + 70 = 72.
                setProgress((int) (holeFixer.getProgress() * 0.02D + 70D));
            }
            try { this.imageData[1] = holeFixer.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "CFAHoleFixxerStarter"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
            setProgress(72);
            // Mode 0 gets a fresh CFA image only without drizzle integration; with drizzle, the
            // hole-fixed image in slot 1 is kept.
            if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !this.drizzleIntegration) {
                CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage) this.imageData[1]);
                IntegrationController.cfaImageCreatorExecutor.submit(imageCreator);
                while (!imageCreator.isDone()) {
                    try { Thread.sleep(1L); } catch (InterruptedException ignored) {
                        imageCreator.cancel(true); return null;
                    }
                    // The CFA image creator's progress maps into 72 to 74.
                    setProgress((int) (imageCreator.getProgress() * 0.02D + 72D));
                }
                try { this.imageData[1] = imageCreator.get(); } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "CFAImageCreator"); this.cancel(true); }
                catch (CancellationException e) { this.cancel(true); }
                if (isCancelled()) return null;
            } else if (this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
                this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
            } else if (this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
            } else if (this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
                this.imageData = ChannelSelector.extractChannel(this.imageData, 2);
            } else if (this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
                this.imageData = ChannelSelector.toMonochrome(this.imageData);
            }
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(74);
        // The converter is closed before alignment, because alignment works only on imageData and
        // no longer needs the raw file.
        try {
            // A close failure is ignored; the record is already complete except for alignment.
            converter.close();
        } catch (IOException ignored) {}
        // Alignment runs only when alignFrame is set and a frame file exists. Its progress fills
        // 75–99, so 100 maps to 99.
        if (this.alignFrame & this.frameTable != null) {
            // The aligner gets the whole record together with the composition, drizzle, projection
            // and blending settings held by the task, and its result replaces imageData.
            AlignAndResampleTask alignTask = new AlignAndResampleTask(this.imageData, this.frameTable, this.frameIndex, this.compositionMode, this.interpolationKernel, this.drizzleIntegration, this.dropSize, this.drizzleKernel, this.bayerDrizzle, this.integrationScale, this.seventhOption, this.projectionMethod, this.compositionSource, this.useMultiBandBlending, this.multiBandBlendingPercent, false, -1, this.projectionMatrix, this.inverseProjectionMatrix);
            IntegrationController.alignResampleExecutor.submit(alignTask);
            while (!alignTask.isDone()) {
                // As in the other late loops, an interrupted sleep cancels the aligner and returns
                // null without checking whether the task was cancelled.
                try { Thread.sleep(1L); } catch (InterruptedException e) {
                    alignTask.cancel(true);
                    return null;
                }
                setProgress((int) (alignTask.getProgress() * 0.24D + 75D));
            }
            try { this.imageData = (Object[]) alignTask.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "AlignAndResampler"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        }
        // Slot 16 is written last, so the source file lands in the array returned by alignment or
        // by the earlier steps.
        this.imageData[16] = this.frameFile;
        setProgress(100);
        return this.imageData;
    }

    @Override
    public Object doInBackground() { return this.prepareResult(); }
}
