package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.LibRawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Decodes a camera raw file through LibRaw. It then subtracts black, optionally calibrates,
 * normalizes, demosaics, converts color and applies gamma, storing the results in workState.
 */
public class RawImageWorker extends ImageLoaderTask {

	public RawImageWorker(File flatFrameFile, double blackPoint, double contrast, double saturation,
			boolean linear, String darkFrameFile, String sourceName, boolean invert, boolean mirrored,
			boolean cropped, File biasFrameFile, String targetName, boolean flipped, File demosaicedFile,
			String demosaicFile, boolean smooth, File maskFile, String maskName, boolean useMask,
			File referenceFile, String referenceName, boolean useReference,
			Object[][][] affineTransform, int desiredWidth, Object[] args, String outputFile, String outputDirA,
			boolean rotate, boolean delete, boolean sharpen, double intensity, double bLevel,
			String imageType, boolean darkFrameOnly, String darkFramePath, String darkFrameChoice,
			String observerType, String medianSmoothPath, String medianSmoothChoice, boolean medianSmooth,
			double contrast2, String profileName, boolean invertCheckBox, double[] whiteBalance,
			boolean lumaOnly, double[][] colorMatrix, double[][] inverseColorMatrix,
			boolean sharpenFrame, double edgeFactor, boolean applyInversion, double sharpenIntensity,
			boolean useProtection, double sharpenRadius) {
		super(flatFrameFile, blackPoint, contrast, saturation,
			linear, darkFrameFile, sourceName, invert, mirrored,
			cropped, biasFrameFile, targetName, flipped, demosaicedFile,
			demosaicFile, smooth, maskFile, maskName, useMask,
			referenceFile, referenceName, useReference,
			affineTransform, desiredWidth, args, outputFile, outputDirA,
			rotate, delete, sharpen, intensity, bLevel,
			imageType, darkFrameOnly, darkFramePath, darkFrameChoice,
			observerType, medianSmoothPath, medianSmoothChoice, medianSmooth,
			contrast2, profileName, invertCheckBox, whiteBalance,
			lumaOnly, colorMatrix, inverseColorMatrix,
			sharpenFrame, edgeFactor, applyInversion, sharpenIntensity,
			useProtection, sharpenRadius);
	}

	@Override
	public Object[] prepareResult() {
		LibRawConverter converter;
		WritableRaster raster = null;
		double[] normalizationFactor;
		
		if (isCancelled())
			return null;
		
		// This is a placeholder that the orientation read below overwrites.
		workState[2] = BufferedImage.TYPE_INT_RGB;
		setProgress(1);
		
		converter = new LibRawConverter();
		converter.setFile(sourceFile);
		
		if (isCancelled())
			return null;
		
		setProgress(5);
		
		workState[0] = converter.readMetadata();
		
		if (isCancelled())
			return null;
		
		setProgress(10);
		
		int code = converter.openRawFile();
		
		// A nonzero open code stops the task. Both paths return null, whatever isCancelled()
		// reports.
		if (code != 0) {
			LibRawErrorHandler.buildMessageArea(sourceFile, code, false);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		converter.readRawInfo(true, true);
		
		try {
			workState[21] = converter.getCropDimensions();
		} catch (IOException e) {
			// A failed crop read is reported with code 50.
			LibRawErrorHandler.buildMessageArea(sourceFile, 50, false);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		workState[17] = converter.getIso();
		workState[18] = converter.getExposure();
		workState[19] = converter.getModel();
		workState[20] = converter.getTimeOfExposure();
		workState[22] = converter.getFilterPattern();
		
		if (isCancelled())
			return null;
		
		setProgress(13);
		
		workState[3] = converter.getColorSpace();
		
		if (isCancelled())
			return null;
		
		setProgress(15);
		
		workState[2] = converter.getOrientation();
		
		if (isCancelled())
			return null;
		
		code = converter.unpackRaw(caption, true, true);
		// The converter is closed right after unpacking, but its unpacked raster and metadata are
		// still used by every later call.
		converter.close();
		
		if (code != 0) {
			LibRawErrorHandler.showLibRawError(code, sourceFile);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		if (isCancelled())
			return null;
		
		setProgress(35);
		
		// Adjustments must precede normalization so that the normalization parameters reflect the
		// adjusted data.
		converter.applyAdjustments(gain, bias, contrast, autoStretch);
		
		if (isCancelled())
			return null;
		
		setProgress(40);
		
		converter.applyNormalization();
		normalizationFactor = converter.getNormalizationParams();
		workState[4] = normalizationFactor;
		
		if (isCancelled())
			return null;
		
		setProgress(45);
		
		int blackLevel = converter.getAppliedBlack();
		
		// A zero applied black level skips subtraction entirely.
		if (blackLevel != 0) {
			CfaBlackSubtractWorker subtractor = new CfaBlackSubtractWorker(converter.getRaster(), blackLevel);

			WorkerExecutors.processingExecutor.submit(subtractor);
			while (! subtractor.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}

				if (isCancelled()) {
					subtractor.cancel(true);
					subtractor = null;
					return null;
				}
			}

			raster = null;

			try {
				raster = subtractor.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}

			subtractor = null;

			if (isCancelled())
				return null;

			converter.setRaster(raster);
			raster = null;
		}
		
		if (isCancelled())
			return null;
		
		setProgress(50);
		
		// This is the 16-bit maximum, 2^16 - 1 = 65535, used as the pixel ceiling for raw data.
		workState[23] = MathUtil.pow(2, 16) - 1;
		
		if (sharpen | invert | grayscale | smooth | clipped | reduced | binned) {
			// Calibration needs an image. Because of that, one is created from the un-demosaiced
			// raster, and the calibrated image is handed back through setImage.
			workState[15] = converter.getMetadataFor(label, false);
			
			converter.createImage();
			workState[1] = converter.getImage();
			
			CalibrationWorker2 worker = new CalibrationWorker2(workState,
				flatFrameFile, sourceName, maskFile,
				targetName, biasFrameFile, apertureDiameter, darkFrameFile, focalLength,
				dithered, verticalOffsets, label, (Double)workState[18], (Double)workState[17],
				normalize, clipped, inputHeight, reduced, upperHeight, binned, upperAperture,
				normalizationFactor[0]);
			
			WorkerExecutors.calibrationExecutor.submit(worker);
			while (! worker.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
				if (isCancelled()) {
					worker.cancel(true);
					worker = null;
					return null;
				}
			}
			
			try {
				worker.get();
				if (dithered) workState[42] = worker.getScaleFactors();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			
			worker = null;
			
			if (isCancelled())
				return null;
			
			converter.setImage((BufferedImage)workState[1]);
		}
		
		if (isCancelled())
			return null;
		
		setProgress(65);
		
		NormalizeCfaTask normalizer = new NormalizeCfaTask(converter.getRaster(), converter.getFilterPatternText(),
				converter.isXTrans(), converter.getWhiteBalanceScales(), autoStretch, true,
				converter.getBlackLevel(), (Double)workState[49], normalizationFactor[0]);
		WorkerExecutors.processingExecutor.submit(normalizer);
		
		while (! normalizer.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}
			
			if (isCancelled()) {
				normalizer.cancel(true);
				normalizer = null;
				return null;
			}
		}
		
		raster = null;
		
		try {
			raster = normalizer.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("NormalizeCFAPixels"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		
		normalizer = null;
		
		if (isCancelled())
			return null;
		
		converter.setRaster(raster);
		raster = null;
		
		// The factor is reset to 1 once normalization has been applied, so later consumers of
		// entry 4 do not scale again.
		normalizationFactor[0] = 1;
		workState[4] = normalizationFactor;
		normalizationFactor = null;
		
		if (isCancelled())
			return null;
		
		setProgress(75);
		
		DemosaicWorker6 worker = new DemosaicWorker6(converter.getRaster(),
				label, converter.getFilterPatternText(), false, converter.isXTrans(),
				converter.isFuji());
		WorkerExecutors.processingExecutor.submit(worker);
		
		while (! worker.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}
			
			if (isCancelled()) {
				worker.cancel(true);
				worker = null;
				return null;
			}
		}
		
		raster = null;
		
		try {
			raster = worker.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		
		worker = null;
		
		// The X-Trans flag is recorded even when demosaicing failed. The isCancelled check follows
		// this line.
		workState[50] = converter.isXTrans();
		
		if (isCancelled())
			return null;
		
		converter.setRaster(raster);
		raster = null;
		
		//rotate
		if (isCancelled())
			return null;
		
		// Fuji rotation must run before the optional super-pixel step and before color conversion.
		converter.applyFujiRotation();
		
		// The super-pixel step runs only for Fuji sensors with algorithm index 4.
		if (converter.isFuji() && label.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
			SuperPixelDemosaicWorker demosaicWorker = new SuperPixelDemosaicWorker(converter.getRaster());
			
			WorkerExecutors.conversionExecutor.submit(demosaicWorker);
			while (! demosaicWorker.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
				if (isCancelled()) {
					demosaicWorker.cancel(true);
					demosaicWorker = null;
					return null;
				}
			}
			
			raster = null;
			try {
				raster = demosaicWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("softwareBinning2x2"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			
			demosaicWorker = null;
			
			if (isCancelled())
				return null;
			
			converter.setRaster(raster);
			raster = null;
		}
		
		if (isCancelled())
			return null;
		
		setProgress(80);
		
		converter.setColorMatrixForSpace();
		
		// Only these algorithm indices get a color-matrix conversion to a tagged color space. All
		// others get a plain image.
		if (label.equals(AstroPixelProcessor.demosaicAlgorithms[0]) | label.equals(AstroPixelProcessor.demosaicAlgorithms[1])
				| label.equals(AstroPixelProcessor.demosaicAlgorithms[2]) | label.equals(AstroPixelProcessor.demosaicAlgorithms[3])
				| label.equals(AstroPixelProcessor.demosaicAlgorithms[4]) | label.equals(AstroPixelProcessor.demosaicAlgorithms[10])) {
			if (isCancelled())
				return null;

			setProgress(86);
			converter.convertColorSpace();
			
			if (isCancelled())
				return null;
			
			setProgress(90);
			converter.createImageWithColorSpace();
		} else {
			if (isCancelled())
				return null;
			
			setProgress(84);
			converter.createImage();
		}
		
		if (isCancelled())
			return null;
		
		setProgress(92);
		converter.applyGammaCurve();
		
		if (isCancelled())
			return null;
		
		setProgress(95);
		workState[15] = converter.getMetadataFor(label, true);
		
		if (isCancelled())
			return null;
		
		setProgress(97);
		workState[1] = converter.getImage();
		
		// Single-channel or channel-pair extraction is chosen by algorithm index and runs on the
		// finished image. Each selector returns a replacement workState.
		if (label.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | label.equals(AstroPixelProcessor.demosaicAlgorithms[7])
				| label.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
			workState = ChannelSelector.selectChannel(workState, 0);
		} else if (label.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
			workState = ChannelSelector.selectChannel(workState, 2);
		} else if (label.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
			workState = ChannelSelector.selectChannelPair(workState, 1, 2);
		} else if (label.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
			workState = ChannelSelector.selectAllChannels(workState);
		} else if (label.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
			workState = ChannelSelector.selectChannel(workState, 0);
		} else if (label.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
			workState = ChannelSelector.selectChannelPair(workState, 1, 2);
		}
		
		converter.printDetails();
		
		// Native converter resources are released only on the successful path. Early null returns
		// leave them unreleased.
		converter.releaseResources();
		converter = null;
		
		workState[16] = sourceFile;
		setProgress(100);
		
		return workState;
	}
	
	@Override
	public Object doInBackground() {
		return prepareResult();
	}
}
