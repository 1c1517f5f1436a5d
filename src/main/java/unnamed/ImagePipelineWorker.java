/*
 * Loads one image frame, records its metadata and decoded pixels in the shared imageData slot
 * array, then runs it through calibration, channel scaling, normalization or background
 * neutralization, and optional alignment. Each worker stage is submitted to an executor held by
 * IntegrationController and polled until done. Single-band frames with forceCfa set take a longer
 * route: the mosaic is expanded to three bands using a Bayer or X-Trans pattern, then calibrated,
 * scaled, demosaiced, cropped by border insets and reduced to selected channels before
 * normalization and alignment. Several stages return a replacement array that the next stage
 * reads, so their order matters. Cancellation or a stage failure makes prepareResult return null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

/**
 * Declares no fields of its own; all state the pipeline reads and writes, including imageData,
 * extraSettings, frameTable, frameIndex and seventhOption, lives in ImageLoaderTask.
 */
final class ImagePipelineWorker extends ImageLoaderTask {
    /**
     * Passes every argument to the superclass in the same order, so this parameter list must stay
     * aligned with ImageLoaderTask's constructor; nothing is checked or stored here.
     */
    public ImagePipelineWorker(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean otherFlag, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] imageList, int frameCount, Object[] normalizeParams, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean strip, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa) {
        super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, otherFlag, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, flatFile, flatName, alignFrame, imageList, frameCount, normalizeParams, normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel, strip, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
    }

    /**
     * Runs the whole pipeline on the calling thread, blocking on each stage in turn. It returns
     * the filled imageData array, or null once the task is cancelled, the image cannot be decoded,
     * or a stage fails. Progress rises from 5 toward 100, and each stage's own progress is mapped
     * into a band of that range.
     */
    @Override
    public Object[] prepareResult() {
        // Progress is set to 5 before any file is opened; a task cancelled before it ran returns
        // null here without reading the file.
        this.setProgress(5);
        if (this.isCancelled()) {
            return null;
        }
        // Metadata comes from ImageLoader rather than ImageIO and fills slots 0, 2 and 17 to 22.
        // Calibration later casts slots 18 (height) and 17 (width) to Double, so the loader must
        // store them as Double values.
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(this.frameFile, "JPEG image");
        this.imageData[0] = imageLoader.getDateTaken();
        this.imageData[2] = imageLoader.getBitDepth();
        this.imageData[17] = imageLoader.getWidth();
        this.imageData[18] = imageLoader.getHeight();
        this.imageData[19] = imageLoader.getSourceName();
        this.imageData[20] = imageLoader.getCameraModel();
        this.imageData[21] = imageLoader.getDimensions();
        this.imageData[22] = imageLoader.getLensInfo();
        // The loader is cleared and its reference dropped once its values are copied; nothing
        // later in the method uses it.
        imageLoader.clearData();
        imageLoader = null;
        try {
            // The decoded BufferedImage in slot 1 is the object that every later stage reads or
            // replaces.
            this.imageData[1] = ImageIO.read(this.frameFile);
        }
        catch (IOException iOException) {
        }
        // Slot 1 is unset if ImageIO.read returned null or threw, and the task is then cancelled.
        if (this.imageData[1] == null) {
            // The task cancels itself before returning null, as the stage error handlers below
            // also do.
            this.cancel(true);
            return null;
        }
        // The band count of the decoded raster, together with forceCfa, selects which of the two
        // pipelines below runs; a colour JPEG usually decodes to three bands and a greyscale one
        // to one.
        int numBands = ((BufferedImage)this.imageData[1]).getRaster().getNumBands();
        // The maximum is taken before any calibration or scaling, so slot 23 records the value
        // range of the frame as decoded.
        double maxPixel = StatisticsUtils.maxPixelValue(this.imageData);
        this.imageData[23] = maxPixel;
        // Non-strict operators evaluate both sides; this branch handles every multi-band image and
        // any image when forceCfa is false, while the else branch is reached only for a
        // single-band image with forceCfa set.
        if (!this.forceCfa | numBands > 1) {
            // No demosaic border is removed on this path, so all four insets (left, right, top,
            // bottom) are zero.
            int[] insets = new int[]{0, 0, 0, 0};
            this.imageData[15] = insets;
            // Non-short-circuit OR: calibration runs if any one of the seven options is on and is
            // skipped entirely otherwise, so the frame then continues uncalibrated.
            if (this.useBias | this.useDark | this.useFlat | this.useBadPixelMap | this.coldColumnEnabled | this.hotColumnEnabled | this.hotPixelEnabled) {
                // Height (slot 18) is passed before width (slot 17); the final 1.0 is a fixed
                // argument that both paths pass.
                CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double)this.imageData[18], (Double)this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, 1.0);
                // Each worker stage follows the same pattern: submit it to a shared executor, poll
                // isDone every millisecond, and cancel the stage and return null if this task is
                // cancelled in the meantime. Here an interrupt of the sleep is ignored, so only
                // isCancelled ends the wait early.
                IntegrationController.calibrationExecutor.submit(calibrationWorker);
                while (!calibrationWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {}
                    if (this.isCancelled()) {
                        calibrationWorker.cancel(true);
                        calibrationWorker = null;
                        return null;
                    }
                }
                try {
                    // get() rethrows a stage failure. An ExecutionException shows an error dialog
                    // labelled with the stage name and cancels this task; an interrupt or a
                    // cancelled stage also cancels it. The isCancelled check after the block turns
                    // any of these into a null return.
                    calibrationWorker.get();
                    // Scale factors are written to slot 42 only when dark scaling is enabled;
                    // otherwise the slot keeps whatever it already held.
                    if (this.darkScalingEnabled) {
                        this.imageData[42] = calibrationWorker.getScaleFactors();
                    }
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "LightFrameCalibration");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                calibrationWorker = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            // Four multipliers are passed, red, then green twice, then blue. This stage runs for
            // every frame on this path, even when calibration was skipped.
            ChannelScaleWorker channelScaleWorker = new ChannelScaleWorker(this.imageData, this.redBalance, this.greenBalance, this.greenBalance, this.blueBalance);
            IntegrationController.channelScaleExecutor.submit(channelScaleWorker);
            while (!channelScaleWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException interruptedException) {}
                if (this.isCancelled()) {
                    channelScaleWorker.cancel(true);
                    channelScaleWorker = null;
                    return null;
                }
            }
            try {
                channelScaleWorker.get();
            }
            catch (InterruptedException interruptedException) {
                this.cancel(true);
            }
            catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, "ImageObjectApplyChannelMultiplerWorker");
                this.cancel(true);
            }
            catch (CancellationException cancellationException) {
                this.cancel(true);
            }
            channelScaleWorker = null;
            if (this.isCancelled()) {
                return null;
            }
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(65);
            this.imageData[15] = insets;
            ImageNormalizer imageNormalizer = null;
            // When extraSettings is present, the ImageNormalizer runs and receives
            // neutralizeBackground itself, with element 3 cast to Boolean and element 0 to
            // Object[][]; the trailing false, null, null, 0, 0, 0.0 are fixed. When extraSettings
            // is absent, background neutralization runs alone and only if it was requested. If
            // neither applies, the frame passes on unchanged.
            if (this.extraSettings != null) {
                imageNormalizer = new ImageNormalizer(this.imageData, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
                IntegrationController.normalizerExecutor.submit(imageNormalizer);
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        // Unlike the calibration loop, an interrupt of the sleep cancels the
                        // normalizer and returns null at once, and isCancelled is not polled
                        // inside this loop.
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // Maps the normalizer's progress into 65 to 72: with the worker at 50, this
                    // gives 65 + 0.07 * 50 = 68.5, truncated to 68.
                    this.setProgress((int)(65.0 + 0.07 * (double)imageNormalizer.getProgress()));
                }
                try {
                    // The normalizer returns a whole array that replaces imageData; if get()
                    // throws, the old array stays and the task is cancelled.
                    this.imageData = (Object[])imageNormalizer.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "ImageNormalizer");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                imageNormalizer = null;
                if (this.isCancelled()) {
                    return null;
                }
            } else if ((this.extraSettings == null) & this.neutralizeBackground) {
                BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(this.imageData);
                IntegrationController.backgroundNeutralizerExecutor.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {}
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        backgroundNeutralizer = null;
                        return null;
                    }
                    this.setProgress((int)(65.0 + 0.07 * (double)backgroundNeutralizer.getProgress()));
                }
                try {
                    // Like the normalizer, the neutralizer returns the array that later stages
                    // read.
                    this.imageData = (Object[])backgroundNeutralizer.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "BackgroundNeutralizerWorker");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                backgroundNeutralizer = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            // Progress 73 marks the end of normalization; alignment then reports from 75.
            this.setProgress(73);
            // Alignment and resampling run only when alignFrame is set and a reference image list
            // exists.
            if (this.alignFrame && this.frameTable != null) {
                // The frame table, frame index and both projection matrices go to the aligner
                // together with the composition and drizzle settings; the fixed false and -1
                // arguments are the same on both paths.
                AlignAndResampleTask alignAndResampleTask = new AlignAndResampleTask(this.imageData, this.frameTable, this.frameIndex, this.compositionMode, this.interpolationKernel, this.drizzleIntegration, this.dropSize, this.drizzleKernel, this.bayerDrizzle, this.integrationScale, this.seventhOption, this.projectionMethod, this.compositionSource, this.useMultiBandBlending, this.multiBandBlendingPercent, false, -1, this.projectionMatrix, this.inverseProjectionMatrix);
                IntegrationController.alignResampleExecutor.submit(alignAndResampleTask);
                while (!alignAndResampleTask.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        alignAndResampleTask.cancel(true);
                        alignAndResampleTask = null;
                        return null;
                    }
                    // Alignment progress maps into 75 to 99: at 100 it gives 75 + 24 = 99, and 100
                    // is set only after slot 16 is filled.
                    this.setProgress((int)(75.0 + 0.24 * (double)alignAndResampleTask.getProgress()));
                }
                try {
                    // The aligner's returned array replaces imageData, so the method returns
                    // whatever the aligner built.
                    this.imageData = (Object[])alignAndResampleTask.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "AlignAndResampler");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                alignAndResampleTask = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
        } else if (this.forceCfa && numBands == 1) {
            // Single-band CFA frame: expand to RGB, calibrate, demosaic and crop.
            String bayerPattern = "RGGB";
            // forceCfa is always true inside this branch, so slot 22 is overwritten with "yes"
            // and the stored-pattern match below always takes its first case, leaving
            // selectedBayerPattern as the only source of a non-default pattern.
            if (this.forceCfa) {
                this.imageData[22] = "yes";
            }
            // xTrans becomes true only for the three sixteen-letter patterns. It then selects
            // xTransBorders for cropping and is passed to the demosaic worker.
            boolean xTrans = false;
            // The cast needs slot 22 to hold a String, and the forced "yes" written just above
            // guarantees that on this branch.
            String storedPattern = (String)this.imageData[22];
            // The stored pattern is checked before the selectedBayerPattern field, so any recognised
            // value in selectedBayerPattern overrides what was stored in slot 22; unrecognised values on
            // both sides leave the default RGGB.
            if (storedPattern.equals("yes")) {
                this.forceCfa = true;
            } else if (storedPattern.equals("RGGB")) {
                bayerPattern = "RGGB";
                this.forceCfa = true;
            } else if (storedPattern.equals("GBRG")) {
                bayerPattern = "GBRG";
                this.forceCfa = true;
            } else if (storedPattern.equals("BGGR")) {
                bayerPattern = "BGGR";
                this.forceCfa = true;
            } else if (storedPattern.equals("GRBG")) {
                bayerPattern = "GRBG";
                this.forceCfa = true;
            } else if (storedPattern.equals("RBGGGGBRGGGGRBGG")) {
                bayerPattern = "RBGGGGBRGGGGRBGG";
                xTrans = true;
                this.forceCfa = true;
            } else if (storedPattern.equals("GBRGGBGRBGGRGBRG")) {
                bayerPattern = "GBRGGBGRBGGRGBRG";
                xTrans = true;
                this.forceCfa = true;
            } else if (storedPattern.equals("GGGGBRGGGGRBGGGG")) {
                bayerPattern = "GGGGBRGGGGRBGGGG";
                xTrans = true;
                this.forceCfa = true;
            }
            // selectedBayerPattern must be non-null, because equals is called on it. For example,
            // a value of GBRG makes the pattern GBRG and leaves xTrans false.
            if (this.selectedBayerPattern.equals("RGGB")) {
                bayerPattern = "RGGB";
            } else if (this.selectedBayerPattern.equals("GBRG")) {
                bayerPattern = "GBRG";
            } else if (this.selectedBayerPattern.equals("BGGR")) {
                bayerPattern = "BGGR";
            } else if (this.selectedBayerPattern.equals("GRBG")) {
                bayerPattern = "GRBG";
            } else if (this.selectedBayerPattern.equals("RBGGGGBRGGGGRBGG")) {
                bayerPattern = "RBGGGGBRGGGGRBGG";
                xTrans = true;
            } else if (this.selectedBayerPattern.equals("GBRGGBGRBGGRGBRG")) {
                bayerPattern = "GBRGGBGRBGGRGBRG";
                xTrans = true;
            } else if (this.selectedBayerPattern.equals("GGGGBRGGGGRBGGGG")) {
                bayerPattern = "GGGGBRGGGGRBGGGG";
                xTrans = true;
            }
            // Odd dimensions are rounded down to the next even number: a 4001 by 3001 frame gives
            // evenWidth 4000 and evenHeight 3000.
            int width = ((BufferedImage)this.imageData[1]).getWidth();
            int height = ((BufferedImage)this.imageData[1]).getHeight();
            int evenHeight = height;
            int evenWidth = width;
            if (!((width & 1) == 0)) {
                --evenWidth;
            }
            if (!((height & 1) == 0)) {
                --evenHeight;
            }
            // channelCount is 3, the band count later passed to the hole fixer.
            int[] channels = new int[]{0, 1, 2};
            int channelCount = channels.length;
            WritableRaster raster = ((BufferedImage)this.imageData[1]).getRaster();
            // The converter receives the single-band raster and the chosen pattern and returns the
            // raster that is wrapped as an RGB image below, so the pattern must be settled before
            // this point.
            MonochromeCfaConverter monochromeCfaConverter = new MonochromeCfaConverter(raster, bayerPattern);
            IntegrationController.cfaConverterExecutor.submit(monochromeCfaConverter);
            while (!monochromeCfaConverter.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException interruptedException) {}
                if (this.isCancelled()) {
                    monochromeCfaConverter.cancel(true);
                    monochromeCfaConverter = null;
                    return null;
                }
                // Conversion progress maps into 25 to 65: at 50 the task reports 25 + 0.4 * 50 =
                // 45.
                this.setProgress((int)(25.0 + 0.4 * (double)monochromeCfaConverter.getProgress()));
            }
            // rgbRaster stays null if get() fails, but the task is then cancelled and returns
            // before the raster is used.
            WritableRaster rgbRaster = null;
            try {
                rgbRaster = monochromeCfaConverter.get();
            }
            catch (InterruptedException interruptedException) {
                this.cancel(true);
            }
            catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, "ConvertMonochromeCFAToThreeBandedRaster");
                this.cancel(true);
            }
            catch (CancellationException cancellationException) {
                this.cancel(true);
            }
            monochromeCfaConverter = null;
            if (this.isCancelled()) {
                return null;
            }
            // Slot 1 now holds an sRGB image built from the converted raster, and slot 3 records
            // RGB for the stages that follow.
            this.imageData[1] = null;
            this.imageData[1] = ColorImages.createSrgbImage(rgbRaster);
            this.imageData[3] = "RGB";
            if (this.isCancelled()) {
                return null;
            }
            // Progress is set back to 45 here, even though conversion may already have reported up
            // to 65.
            this.setProgress(45);
            int[] insets = new int[4];
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            // X-Trans patterns use their own crop insets.
            if (!xTrans) {
                // Borders are read from bayerBorders in left, right, top, bottom order, which
                // matches insets[0..3]. Only the branch that tests for entry 4 halves them, using
                // integer division, so a border of 5 becomes 2.
                if (!this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
                    left += AstroPixelProcessor.bayerBorders[0];
                    right += AstroPixelProcessor.bayerBorders[1];
                    top += AstroPixelProcessor.bayerBorders[2];
                    bottom += AstroPixelProcessor.bayerBorders[3];
                } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
                    left += AstroPixelProcessor.bayerBorders[0] / 2;
                    right += AstroPixelProcessor.bayerBorders[1] / 2;
                    top += AstroPixelProcessor.bayerBorders[2] / 2;
                    bottom += AstroPixelProcessor.bayerBorders[3] / 2;
                } else {
                    left += AstroPixelProcessor.bayerBorders[0];
                    right += AstroPixelProcessor.bayerBorders[1];
                    top += AstroPixelProcessor.bayerBorders[2];
                    bottom += AstroPixelProcessor.bayerBorders[3];
                }
            } else if (!this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
                left += AstroPixelProcessor.xTransBorders[0];
                right += AstroPixelProcessor.xTransBorders[1];
                top += AstroPixelProcessor.xTransBorders[2];
                bottom += AstroPixelProcessor.xTransBorders[3];
            } else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
                left += AstroPixelProcessor.xTransBorders[0] / 2;
                right += AstroPixelProcessor.xTransBorders[1] / 2;
                top += AstroPixelProcessor.xTransBorders[2] / 2;
                bottom += AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
                left += AstroPixelProcessor.xTransBorders[0];
                right += AstroPixelProcessor.xTransBorders[1];
                top += AstroPixelProcessor.xTransBorders[2];
                bottom += AstroPixelProcessor.xTransBorders[3];
            }
            // The insets are stored in slot 15 before calibration and channel scaling, which both
            // receive imageData, and are written again after cropping.
            insets[0] = left;
            insets[1] = right;
            insets[2] = top;
            insets[3] = bottom;
            this.imageData[15] = insets;
            // Calibration here runs on the expanded three-band image once the insets are known,
            // with the same arguments as on the other path.
            if (this.useBias | this.useDark | this.useFlat | this.useBadPixelMap | this.coldColumnEnabled | this.hotColumnEnabled | this.hotPixelEnabled) {
                CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double)this.imageData[18], (Double)this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, 1.0);
                IntegrationController.calibrationExecutor.submit(calibrationWorker);
                while (!calibrationWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {}
                    if (this.isCancelled()) {
                        calibrationWorker.cancel(true);
                        calibrationWorker = null;
                        return null;
                    }
                }
                try {
                    calibrationWorker.get();
                    if (this.darkScalingEnabled) {
                        this.imageData[42] = calibrationWorker.getScaleFactors();
                    }
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "LightFrameCalibration");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                calibrationWorker = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            // On this path the channel multipliers are applied before demosaicing, in the same
            // red, green, green, blue order.
            ChannelScaleWorker channelScaleWorker = new ChannelScaleWorker(this.imageData, this.redBalance, this.greenBalance, this.greenBalance, this.blueBalance);
            IntegrationController.channelScaleExecutor.submit(channelScaleWorker);
            while (!channelScaleWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException interruptedException) {}
                if (this.isCancelled()) {
                    channelScaleWorker.cancel(true);
                    channelScaleWorker = null;
                    return null;
                }
            }
            try {
                channelScaleWorker.get();
            }
            catch (InterruptedException interruptedException) {
                this.cancel(true);
            }
            catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, "ImageObjectApplyChannelMultiplerWorker");
                this.cancel(true);
            }
            catch (CancellationException cancellationException) {
                this.cancel(true);
            }
            channelScaleWorker = null;
            if (this.isCancelled()) {
                return null;
            }
            // Progress is set to 65 before demosaicing, and the demosaic loop reports no progress
            // of its own.
            this.setProgress(65);
            if (this.isCancelled()) {
                return null;
            }
            // The demosaic worker receives the converted raster directly rather than the image in
            // slot 1, together with the pattern and the xTrans flag; the two false arguments are
            // fixed.
            DemosaicWorker6 demosaicWorker = new DemosaicWorker6(rgbRaster, this.demosaicAlgorithm, bayerPattern, false, xTrans, false);
            IntegrationController.demosaicExecutor.submit(demosaicWorker);
            while (!demosaicWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException interruptedException) {}
                if (this.isCancelled()) {
                    demosaicWorker.cancel(true);
                    demosaicWorker = null;
                    return null;
                }
            }
            try {
                // get() here surfaces any demosaic failure; the crop below reads the image from
                // slot 1.
                WritableRaster demosaicedRaster = (WritableRaster)demosaicWorker.get();
            }
            catch (InterruptedException interruptedException) {
                this.cancel(true);
            }
            catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, "DemosaicRaster");
                this.cancel(true);
            }
            catch (CancellationException cancellationException) {
                this.cancel(true);
            }
            demosaicWorker = null;
            if (this.isCancelled()) {
                return null;
            }
            // The crop removes the insets from each side: a 6000 by 4000 image with insets left 2,
            // right 2, top 3 and bottom 3 gives a 5996 by 3994 subimage starting at (2, 3).
            int croppedWidth = ((BufferedImage)this.imageData[1]).getWidth() - left - right;
            int croppedHeight = ((BufferedImage)this.imageData[1]).getHeight() - top - bottom;
            // getSubimage returns a view that shares the parent image's pixel data, so no pixels
            // are copied. The insets must be non-negative and leave a positive size, or it throws
            // a RasterFormatException.
            this.imageData[1] = ((BufferedImage)this.imageData[1]).getSubimage(left, top, croppedWidth, croppedHeight);
            this.imageData[15] = insets;
            int[] dimensions = new int[2];
            dimensions[0] = croppedWidth;
            dimensions[1] = croppedHeight;
            // Slot 21 is replaced by an int array of the cropped width and height, overwriting the
            // value the loader stored at the start.
            this.imageData[21] = dimensions;
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(70);
            // Selects channels by algorithm index: entries 5, 7, 9 and 12 keep channel 0, entry 6
            // keeps channel 2, entries 8 and 13 combine channels 1 and 2, and entry 11 converts to
            // monochrome. Any other algorithm keeps all three channels.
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
            // Normalization or neutralization follows the same choice as on the other path, but
            // its progress maps into 70 to 72 instead.
            ImageNormalizer imageNormalizer = null;
            if (this.extraSettings != null) {
                imageNormalizer = new ImageNormalizer(this.imageData, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
                IntegrationController.normalizerExecutor.submit(imageNormalizer);
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    this.setProgress((int)(70.0 + 0.02 * (double)imageNormalizer.getProgress()));
                }
                try {
                    this.imageData = (Object[])imageNormalizer.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "ImageNormalizer");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                imageNormalizer = null;
                if (this.isCancelled()) {
                    return null;
                }
            } else if ((this.extraSettings == null) & this.neutralizeBackground) {
                BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(this.imageData);
                IntegrationController.backgroundNeutralizerExecutor.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {}
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        backgroundNeutralizer = null;
                        return null;
                    }
                    this.setProgress((int)(70.0 + 0.02 * (double)backgroundNeutralizer.getProgress()));
                }
                try {
                    this.imageData = (Object[])backgroundNeutralizer.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "BackgroundNeutralizerWorker");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                backgroundNeutralizer = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            // Hole fixing runs for algorithm entry 0 and six named drizzle modes, on the cropped
            // image with three channels. Channel selection for those named modes happens after the
            // fix.
            if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) || this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage)this.imageData[1], channelCount);
                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }
                    // Maps into 72 to 78: at 100 it reports 72 + 6 = 78.
                    this.setProgress((int)(72.0 + 0.06 * (double)holeFixer.getProgress()));
                }
                try {
                    // The fixed image replaces only slot 1; the rest of imageData is unchanged.
                    this.imageData[1] = holeFixer.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "CFAHoleFixxer");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                holeFixer = null;
                if (this.isCancelled()) {
                    return null;
                }
                // For entry 0 without seventhOption, CfaImageCreator rebuilds the image in slot 1.
                // Otherwise the named modes select channels: the two H-alpha modes keep channel 0,
                // the two OIII modes combine channels 1 and 2, Hydrogen Beta keeps channel 2, and
                // Ha-OIII Mono becomes monochrome.
                if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !this.seventhOption) {
                    CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)this.imageData[1]);
                    IntegrationController.cfaImageCreatorExecutor.submit(cfaImageCreator);
                    while (!cfaImageCreator.isDone()) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException interruptedException) {
                            cfaImageCreator.cancel(true);
                            cfaImageCreator = null;
                            return null;
                        }
                        // Maps into 78 to 83, which ends where the following setProgress(83) picks
                        // up.
                        this.setProgress((int)(78.0 + 0.05 * (double)cfaImageCreator.getProgress()));
                    }
                    try {
                        this.imageData[1] = cfaImageCreator.get();
                    }
                    catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    }
                    catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, "CFAImageCreator");
                        this.cancel(true);
                    }
                    catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    cfaImageCreator = null;
                    if (this.isCancelled()) {
                        return null;
                    }
                } else if (!this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") && !this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
                    if (!this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") && !this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                        if (this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
                            this.imageData = ChannelSelector.extractChannel(this.imageData, 2);
                        } else if (this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
                            this.imageData = ChannelSelector.toMonochrome(this.imageData);
                        }
                    } else {
                        this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
                    }
                } else {
                    this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            this.setProgress(83);
            // Alignment runs last, on the cropped and channel-selected image, under the same
            // alignFrame and frameTable test as on the other path.
            if (this.alignFrame && this.frameTable != null) {
                AlignAndResampleTask alignAndResampleTask = new AlignAndResampleTask(this.imageData, this.frameTable, this.frameIndex, this.compositionMode, this.interpolationKernel, this.drizzleIntegration, this.dropSize, this.drizzleKernel, this.bayerDrizzle, this.integrationScale, this.seventhOption, this.projectionMethod, this.compositionSource, this.useMultiBandBlending, this.multiBandBlendingPercent, false, -1, this.projectionMatrix, this.inverseProjectionMatrix);
                IntegrationController.alignResampleExecutor.submit(alignAndResampleTask);
                while (!alignAndResampleTask.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        alignAndResampleTask.cancel(true);
                        alignAndResampleTask = null;
                        return null;
                    }
                    // Maps into 85 to 99: at 50 it reports 85 + 7 = 92.
                    this.setProgress((int)(85.0 + 0.14 * (double)alignAndResampleTask.getProgress()));
                }
                try {
                    this.imageData = (Object[])alignAndResampleTask.get();
                }
                catch (InterruptedException interruptedException) {
                    this.cancel(true);
                }
                catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "AlignAndResampler");
                    this.cancel(true);
                }
                catch (CancellationException cancellationException) {
                    this.cancel(true);
                }
                alignAndResampleTask = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
        }
        // Both paths meet here: slot 16 records the source file, and the filled array becomes the
        // task's result.
        this.imageData[16] = this.frameFile;
        this.setProgress(100);
        return this.imageData;
    }

    /**
     * Delegates directly, so the result is the imageData array, or null under the same conditions
     * as prepareResult.
     */
    @Override
    public Object doInBackground() {
        return this.prepareResult();
    }
}
