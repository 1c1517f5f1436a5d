/*
 * Decodes a raw frame step by step, with a single LibRawConverter holding the raster and image
 * between steps. Black subtraction, CFA normalization, demosaicing and the optional super-pixel
 * step each take the converter's raster and run on an IntegrationController executor while this
 * task polls them. Each result is then put back with setRaster, so the order of steps matters. The
 * first normalization factor is passed to calibration and to the CFA normalizer, then reset to 1.
 * Metadata entries are filled early, while entries 1 and 15 are finalized only after gamma, before
 * an optional channel selection that may replace imageData.
 */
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
 * normalizes, demosaics, converts color and applies gamma, storing the results in imageData.
 */
public class RawImageWorker extends ImageLoaderTask {

	/**
	 * Every argument is passed to the superclass unchanged; nothing is checked here.
	 */
	public RawImageWorker(File frameFile, double redBalance, double greenBalance, double blueBalance,
			boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean mirrored,
			boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile,
			String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat,
			File flatFile, String flatName, boolean alignFrame,
			Object[][][] affineTransform, int desiredWidth, Object[] args, String normalizationMethod, String scaleEstimator,
			boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize,
			String drizzleKernel, boolean darkFrameOnly, String flatBlurMethod, String compositionMode,
			String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending,
			double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors,
			boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix,
			boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa,
			boolean hotPixelEnabled, double hotPixelKappa) {
		super(frameFile, redBalance, greenBalance, blueBalance,
			cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, mirrored,
			useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile,
			badPixelMapName, useBias, biasFile, biasName, useFlat,
			flatFile, flatName, alignFrame,
			affineTransform, desiredWidth, args, normalizationMethod, scaleEstimator,
			neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize,
			drizzleKernel, darkFrameOnly, flatBlurMethod, compositionMode,
			interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
			multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors,
			adaptivePedestal, projectionMatrix, inverseProjectionMatrix,
			coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
			hotPixelEnabled, hotPixelKappa);
	}

	@Override
	public Object[] prepareResult() {
		LibRawConverter converter;
		// The raster variable is the handoff slot between a finished task and converter.setRaster.
		// It is nulled before each get() so that a failed get cannot pass on an old raster.
		WritableRaster raster = null;
		double[] normalizationFactor;
		
		if (isCancelled())
			return null;
		
		// Entry 2 first holds an image type constant, and it is overwritten further down with the
		// converter's orientation.
		imageData[2] = BufferedImage.TYPE_INT_RGB;
		setProgress(1);
		
		converter = new LibRawConverter();
		converter.setFile(frameFile);
		
		if (isCancelled())
			return null;
		
		setProgress(5);
		
		// Metadata is read into entry 0 before the raw file itself is opened.
		imageData[0] = converter.readMetadata();
		
		if (isCancelled())
			return null;
		
		setProgress(10);
		
		// Any nonzero open code is reported, this task is cancelled and null is returned. Both
		// return statements in that block give null.
		int code = converter.openRawFile();
		
		if (code != 0) {
			LibRawErrorHandler.buildMessageArea(frameFile, code, false);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		// The raw info must be read before the crop, ISO, exposure and pattern getters below are
		// used.
		converter.readRawInfo(true, true);
		
		try {
			imageData[21] = converter.getCropDimensions();
		} catch (IOException e) {
			// An IOException while reading the crop is reported with code 50 and handled like an
			// open failure.
			LibRawErrorHandler.buildMessageArea(frameFile, 50, false);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		// Unlike the JPEG layout, entries 17 and 18 here hold ISO and exposure rather than width
		// and height.
		imageData[17] = converter.getIso();
		imageData[18] = converter.getExposure();
		imageData[19] = converter.getModel();
		imageData[20] = converter.getTimeOfExposure();
		imageData[22] = converter.getFilterPattern();
		
		if (isCancelled())
			return null;
		
		setProgress(13);
		
		imageData[3] = converter.getColorSpace();
		
		if (isCancelled())
			return null;
		
		setProgress(15);
		
		imageData[2] = converter.getOrientation();
		
		if (isCancelled())
			return null;
		
		// The file is closed right after unpacking, whether or not unpacking succeeded. All later
		// calls use what the converter already holds.
		code = converter.unpackRaw(selectedBayerPattern, true, true);
		converter.close();
		
		if (code != 0) {
			LibRawErrorHandler.showLibRawError(code, frameFile);
			cancel(true);
			
			if (isCancelled())
				return null;
			
			return null;
		}
		
		if (isCancelled())
			return null;
		
		setProgress(35);
		
		converter.applyWhiteBalance(redBalance, greenBalance, blueBalance, cameraWhiteBalance);
		
		if (isCancelled())
			return null;
		
		setProgress(40);
		
		// The normalization parameters go into entry 4. Their first element is passed later to
		// calibration and to the CFA normalizer.
		converter.applyNormalization();
		normalizationFactor = converter.getNormalizationParams();
		imageData[4] = normalizationFactor;
		
		if (isCancelled())
			return null;
		
		setProgress(45);
		
		// Black subtraction runs only when the applied black level is nonzero; at zero the raster
		// is left as it is.
		int blackLevel = converter.getAppliedBlack();
		
		if (blackLevel != 0) {
			CfaBlackSubtractWorker subtractor = new CfaBlackSubtractWorker(converter.getRaster(), blackLevel);

			IntegrationController.processingExecutor.submit(subtractor);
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
				raster = (WritableRaster) subtractor.get();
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
		
		// Entry 23 is fixed at 2^16 − 1 = 65535 rather than measured from the pixels, as the JPEG
		// worker does.
		imageData[23] = MathUtils.pow(2.0, 16.0) - 1.0;
		
		// Calibration needs an image rather than a raster. So a non-final crop goes into entry 15,
		// an image is built into entry 1, and that image is handed back to the converter after
		// calibration.
		if (useDark | useBadPixelMap | useBias | useFlat | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
			imageData[15] = converter.computeCrop(demosaicAlgorithm, false);
			
			converter.createImage();
			imageData[1] = converter.getImage();
			
			CalibrationWorker2 worker = new CalibrationWorker2(imageData,
				biasFile, biasName, darkFile,
				darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
				darkScalingEnabled, darkScaleFactors, demosaicAlgorithm, (Double)imageData[18], (Double)imageData[17],
				adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa,
				normalizationFactor[0]);
			
			IntegrationController.calibrationExecutor.submit(worker);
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
				// Only the scale factors are read back, into entry 42, and only when dark scaling
				// is on.
				if (darkScalingEnabled) imageData[42] = worker.getScaleFactors();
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
			
			converter.setImage((BufferedImage)imageData[1]);
		}
		
		if (isCancelled())
			return null;
		
		setProgress(65);
		
		// Entry 49 is cast to Double, so it must already hold a Double when this runs.
		NormalizeCfaTask normalizer = new NormalizeCfaTask(converter.getRaster(), converter.getFilterPatternText(),
				converter.isXTrans(), converter.getWhiteBalanceScales(), cameraWhiteBalance, true,
				converter.getBlackLevel(), (Double)imageData[49], normalizationFactor[0]);
		IntegrationController.processingExecutor.submit(normalizer);
		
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
			raster = (WritableRaster) normalizer.get();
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
		
		// After the CFA normalizer has received it, the first factor is set to 1 and entry 4 is
		// stored again.
		normalizationFactor[0] = 1;
		imageData[4] = normalizationFactor;
		normalizationFactor = null;
		
		if (isCancelled())
			return null;
		
		setProgress(75);
		
		// The demosaic task receives the pattern text along with the X-Trans and Fuji flags from
		// the converter.
		DemosaicWorker6 worker = new DemosaicWorker6(converter.getRaster(),
				demosaicAlgorithm, converter.getFilterPatternText(), false, converter.isXTrans(),
				converter.isFuji());
		IntegrationController.processingExecutor.submit(worker);
		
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
			raster = (WritableRaster) worker.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		
		worker = null;
		
		// Entry 50 records the X-Trans flag even when demosaicing failed, because it is written
		// before the cancel check.
		imageData[50] = converter.isXTrans();
		
		if (isCancelled())
			return null;
		
		converter.setRaster(raster);
		raster = null;
		
		//rotate
		if (isCancelled())
			return null;
		
		// The Fuji rotation comes after demosaicing. The super-pixel step below runs only for Fuji
		// files with algorithm index 4 of the shared demosaic list.
		converter.applyFujiRotation();
		
		if (converter.isFuji() && demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
			SuperPixelDemosaicWorker demosaicWorker = new SuperPixelDemosaicWorker(converter.getRaster());
			
			IntegrationController.conversionExecutor.submit(demosaicWorker);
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
				raster = (WritableRaster) demosaicWorker.get();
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
		
		// The colour matrix is set before the branch. Algorithm indices 0 to 4 and 10 convert the
		// colour space and build the image with it, while every other index builds the image
		// directly.
		converter.setColorMatrixForSpace();
		
		if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[1])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[2]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[3])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[10])) {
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
		// Gamma is applied to the image built just above, so it follows image creation in both
		// branches.
		converter.applyGammaCurve();
		
		if (isCancelled())
			return null;
		
		setProgress(95);
		// The crop is computed again with true, replacing the one stored for calibration.
		imageData[15] = converter.computeCrop(demosaicAlgorithm, true);
		
		if (isCancelled())
			return null;
		
		setProgress(97);
		// The finished image must be in entry 1 before the channel selectors below read imageData.
		imageData[1] = converter.getImage();
		
		// Single-channel or channel-pair extraction is chosen by algorithm index and runs on the
		// finished image. Each selector returns a replacement imageData.
		if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
			// Indices 5, 7, 9 and 12 keep channel 0, and index 6 keeps channel 2. Indices 8 and 13
			// combine channels 1 and 2, index 11 converts to monochrome, and any other index keeps
			// the full image.
			imageData = ChannelSelector.extractChannel(imageData, 0);
		} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
			imageData = ChannelSelector.extractChannel(imageData, 2);
		} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
			imageData = ChannelSelector.combineChannels(imageData, 1, 2);
		} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
			imageData = ChannelSelector.toMonochrome(imageData);
		} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
			imageData = ChannelSelector.extractChannel(imageData, 0);
		} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
			imageData = ChannelSelector.combineChannels(imageData, 1, 2);
		}
		
		// Converter resources are released only after the image has been stored in imageData.
		converter.printDetails();
		
		converter.releaseResources();
		converter = null;
		
		// Entry 16 records the source file just before 100 percent is reported.
		imageData[16] = frameFile;
		setProgress(100);
		
		return imageData;
	}
	
	/**
	 * The background entry point only runs prepareResult, so it returns null whenever the load was
	 * cancelled or failed.
	 */
	@Override
	public Object doInBackground() {
		return prepareResult();
	}
}
