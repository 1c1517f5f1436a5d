package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.CfaHoleFixer;
import com.dalrivio.rawConversion.RawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Same load, calibrate, normalize and demosaic pipeline as the basic task, with progress
 * compressed into 0–74. It adds image normalization or background neutralization, CFA hole fixing
 * for drizzle modes, and optional alignment.
 */
final class RawImageTaskWithNeutralizer extends ImageLoaderTask {

    public RawImageTaskWithNeutralizer(File sourceFile, double gain, double bias, double contrast, boolean autoStretch, String caption, String label, boolean strict, boolean verbose, boolean autoCrop, File flatFrameFile, String flatFrameName, boolean useFlat, File darkFrameFile, String darkFrameName, boolean useDark, File biasFrameFile, String biasFrameName, boolean useBias, File maskFile, String filterName, boolean useMask, Object[][][] weights, int frameCount, Object[] resultArgs, String dateText, String objectName, boolean dithered, boolean normalize, boolean calibrated, double temperature, double exposure, String history, boolean reverse, String telescope, String observer, String headerText, String instrument, String site, boolean clipped, double minValue, String resampleMode, boolean reduced, double[] pedestals, boolean binned, double[][] kernel, double[][] matrix, boolean flipped, double pixelScale, boolean rescale, double rescaleFactor, boolean limitRange, double rangeLimit) {
        super(sourceFile, gain, bias, contrast, autoStretch, caption, label, strict, verbose, autoCrop, flatFrameFile, flatFrameName, useFlat, darkFrameFile, darkFrameName, useDark, biasFrameFile, biasFrameName, useBias, maskFile, filterName, useMask, weights, frameCount, resultArgs, dateText, objectName, dithered, normalize, calibrated, temperature, exposure, history, reverse, telescope, observer, headerText, instrument, site, clipped, minValue, resampleMode, reduced, pedestals, binned, kernel, matrix, flipped, pixelScale, rescale, rescaleFactor, limitRange, rangeLimit);
    }

    @Override
    public Object[] prepareResult() {
        if (isCancelled()) {
            return null;
        }
        this.workState[2] = 1;
        setProgress(1);
        RawConverter converter = new RawConverter();
        try {
            converter.load(this.sourceFile);
        } catch (IOException ignored) {}
        if (isCancelled()) {
            return null;
        }
        setProgress(5);
        try {
            this.workState[0] = converter.readMetadata();
        } catch (IOException ignored) {}
        if (isCancelled()) {
            return null;
        }
        setProgress(10);
        converter.prepareRaw();
        this.workState[17] = converter.getPedestal();
        this.workState[18] = converter.getWhitePoint();
        this.workState[19] = converter.getColorMatrix();
        this.workState[20] = converter.getCfaPattern();
        this.workState[21] = converter.getIso();
        this.workState[22] = converter.getExposureTime();
        if (isCancelled()) {
            return null;
        }
        setProgress(13);
        this.workState[3] = converter.getDimensions();
        if (isCancelled()) {
            return null;
        }
        setProgress(15);
        this.workState[2] = converter.getBitDepth();
        if (isCancelled()) {
            return null;
        }
        setProgress(17);
        converter.applyCorrections();
        if (isCancelled()) {
            return null;
        }
        setProgress(20);
        converter.applyAdjustments(this.gain, this.bias, this.contrast, this.autoStretch);
        if (isCancelled()) {
            return null;
        }
        setProgress(23);
        converter.setLinear(true);
        double[] scales = converter.getScales();
        this.workState[4] = scales;
        if (isCancelled()) {
            return null;
        }
        setProgress(25);
        try {
            converter.loadCaption(this.caption);
        } catch (IOException ignored) {}
        if (isCancelled()) {
            return null;
        }
        setProgress(43);
        int channelCount = converter.getChannelCount();
        if (channelCount != 0) {
            CfaBlackSubtractWorker blackSubtractWorker = new CfaBlackSubtractWorker(converter.getRaster(), channelCount);
            ThreadPools.workerPool.submit(blackSubtractWorker);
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
        this.workState[23] = MathUtil.pow(2.0D, 16.0D) - 1.0D;
        if (this.sharpen | this.invert | this.grayscale | this.smooth | this.clipped | this.reduced | this.binned) {
            this.workState[15] = converter.buildMetadata(this.label, false);
            converter.applyCalibration();
            this.workState[1] = converter.getImage();
            CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.workState, this.flatFrameFile, this.darkFrameFile, this.biasFrameFile, this.maskFile, this.flatFrameName, this.darkFrameName, this.biasFrameName, this.filterName, this.dithered, this.weights, this.label, (Double) this.workState[18], (Double) this.workState[17], this.normalize, this.clipped, this.minValue, this.reduced, this.maxValue, this.binned, this.pixelScale, scales[0]);
            ThreadPools.calibrationPool.submit(calibrationWorker);
            while (!calibrationWorker.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { calibrationWorker.cancel(true); return null; }
            }
            try {
                calibrationWorker.get();
                if (this.dithered) {
                    this.workState[42] = calibrationWorker.getScaleFactors();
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
            converter.setImage((BufferedImage) this.workState[1]);
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(52);
        // Normalization clips only when sharpen or invert is set, unlike the basic task, which
        // always clips.
        boolean clipNormalized = false;
        if (this.sharpen || this.invert) {
            clipNormalized = true;
        }
        NormalizeCfaTask normalizeTask = new NormalizeCfaTask(converter.getRaster(), converter.getNormalizationScale(), false, converter.getBlackLevels(), this.autoStretch, clipNormalized, converter.getWhiteLevels(), (Double) this.workState[49], scales[0]);
        ThreadPools.workerPool.submit(normalizeTask);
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
        scales[0] = 1D;
        this.workState[4] = scales;
        if (isCancelled()) {
            return null;
        }
        setProgress(56);
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(converter.getRaster(), this.label, converter.getNormalizationScale(), false, false, false);
        ThreadPools.workerPool.submit(demosaicWorker);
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
        converter.prepareDemosaic();
        if (isCancelled()) {
            return null;
        }
        setProgress(63);
        converter.applyCalibration();
        if (isCancelled()) {
            return null;
        }
        setProgress(65);
        this.workState[15] = converter.buildMetadata(this.label, true);
        if (isCancelled()) {
            return null;
        }
        setProgress(67);
        this.workState[1] = converter.getImage();
        if (isCancelled()) {
            return null;
        }
        setProgress(68);
        // Channel selection happens before normalization or neutralization, so those workers see
        // the reduced channel set.
        if (this.label.equals(AstroPixelProcessor.debayerModes[5]) | this.label.equals(AstroPixelProcessor.debayerModes[7]) | this.label.equals(AstroPixelProcessor.debayerModes[9])) {
            this.workState = ChannelSelector.select(this.workState, 0);
        } else if (this.label.equals(AstroPixelProcessor.debayerModes[6])) {
            this.workState = ChannelSelector.select(this.workState, 2);
        } else if (this.label.equals(AstroPixelProcessor.debayerModes[8])) {
            this.workState = ChannelSelector.select(this.workState, 1, 2);
        } else if (this.label.equals(AstroPixelProcessor.debayerModes[11])) {
            this.workState = ChannelSelector.select(this.workState);
        } else if (this.label.equals(AstroPixelProcessor.debayerModes[12])) {
            this.workState = ChannelSelector.select(this.workState, 0);
        } else if (this.label.equals(AstroPixelProcessor.debayerModes[13])) {
            this.workState = ChannelSelector.select(this.workState, 1, 2);
        }
        // With resultArgs present, image normalization runs using resultArgs[0] as reference data
        // and resultArgs[3] as a Boolean flag. Without it, background neutralization runs only
        // when reverse is set.
        if (this.resultArgs != null) {
            ImageNormalizer worker = new ImageNormalizer(this.workState, (Boolean) this.resultArgs[3],
                    (Object[][]) this.resultArgs[0], this.frameCount, this.headerText, this.reverse,
                    false, null, null, 0, 0, 0D);
            ThreadPools.normalizePool.submit(worker);
            while (!worker.isDone()) {
                // In this loop an interrupt cancels the worker and returns, but a user cancel is
                // not polled. Only interruption stops the wait.
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {
                    worker.cancel(true); return null;
                }
                // Maps worker progress 0–100 onto this task's band 68–70. For example, 50 becomes
                // 69.
                setProgress((int) (worker.getProgress() * 0.02D + 68D));
            }
            try { this.workState = (Object[]) worker.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "ImageNormalizer"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        } else if (this.resultArgs == null & this.reverse) {
            BackgroundNeutralizer worker2 = new BackgroundNeutralizer(this.workState);
            ThreadPools.backgroundPool.submit(worker2);
            while (!worker2.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException ignored) {}
                if (isCancelled()) { worker2.cancel(true); return null; }
                setProgress((int) (worker2.getProgress() * 0.02D + 68D));
            }
            try { this.workState = (Object[]) worker2.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "BackgroundNeutralizerWorker"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(70);
        // Hole fixing applies to debayer mode 0 and the named Bayer Drizzle modes. These exact
        // strings must match the labels in use.
        if (this.label.equals(AstroPixelProcessor.debayerModes[0]) || this.label.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.label.equals("Oxygen III Bayer Drizzle") || this.label.equals("Hydrogen Beta Bayer Drizzle") || this.label.equals("Ha-OIII Mono Bayer Drizzle") || this.label.equals("Ha-OIII Extract H-alpha Bayer Drizzle") || this.label.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
            CfaHoleFixer holeFixer = new CfaHoleFixer(converter, (BufferedImage) this.workState[1]);
            ThreadPools.holeFixPool.submit(holeFixer);
            while (!holeFixer.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException e) {
                    holeFixer.cancel(true);
                    return null;
                }
                setProgress((int) (holeFixer.getProgress() * 0.02D + 70D));
            }
            try { this.workState[1] = holeFixer.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "CFAHoleFixxerStarter"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
            setProgress(72);
            // Mode 0 builds a CFA image from the hole-fixed result unless strict is set. The
            // drizzle modes instead select channels, mirroring the earlier mode table.
            if (this.label.equals(AstroPixelProcessor.debayerModes[0]) && !this.strict) {
                CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage) this.workState[1]);
                ThreadPools.cfaPool.submit(imageCreator);
                while (!imageCreator.isDone()) {
                    try { Thread.sleep(1L); } catch (InterruptedException ignored) {
                        imageCreator.cancel(true); return null;
                    }
                    setProgress((int) (imageCreator.getProgress() * 0.02D + 72D));
                }
                try { this.workState[1] = imageCreator.get(); } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "CFAImageCreator"); this.cancel(true); }
                catch (CancellationException e) { this.cancel(true); }
                if (isCancelled()) return null;
            } else if (this.label.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.label.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) {
                this.workState = ChannelSelector.select(this.workState, 0);
            } else if (this.label.equals("Oxygen III Bayer Drizzle") || this.label.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")) {
                this.workState = ChannelSelector.select(this.workState, 1, 2);
            } else if (this.label.equals("Hydrogen Beta Bayer Drizzle")) {
                this.workState = ChannelSelector.select(this.workState, 2);
            } else if (this.label.equals("Ha-OIII Mono Bayer Drizzle")) {
                this.workState = ChannelSelector.select(this.workState);
            }
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(74);
        // The converter is closed before alignment, because alignment works only on workState and
        // no longer needs the raw file.
        try {
            converter.close();
        } catch (IOException ignored) {}
        // Alignment runs only when flipped is set and a frame file exists. Its progress fills
        // 75–99, so 100 maps to 99.
        if (this.flipped & this.frameFile != null) {
            AlignAndResampleTask alignTask = new AlignAndResampleTask(this.workState, this.frameFile, this.frameCount, this.dateText, this.objectName, this.autoCrop, this.temperature, this.history, this.strict, this.exposure, this.verbose, this.telescope, this.observer, this.calibrated, this.referenceFrame, false, -1, this.kernel, this.matrix);
            ThreadPools.alignPool.submit(alignTask);
            while (!alignTask.isDone()) {
                try { Thread.sleep(1L); } catch (InterruptedException e) {
                    alignTask.cancel(true);
                    return null;
                }
                setProgress((int) (alignTask.getProgress() * 0.24D + 75D));
            }
            try { this.workState = (Object[]) alignTask.get(); } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, "AlignAndResampler"); this.cancel(true); }
            catch (CancellationException e) { this.cancel(true); }
            if (isCancelled()) return null;
        }
        this.workState[16] = this.sourceFile;
        setProgress(100);
        return this.workState;
    }

    @Override
    public Object doInBackground() { return this.prepareResult(); }
}
