/*
 * Turns one RAW frame into a finished image plus metadata by driving a decoder through a fixed
 * sequence and storing each product in numbered slots of imageData. Black subtraction,
 * calibration, CFA normalization and demosaic each run as a separate task on an
 * IntegrationController executor. Each task is awaited with a 1 ms poll and cancelled along with
 * this worker; any failure of one cancels this worker, so the next isCancelled check returns null.
 * Every step after opening the file sits inside try/finally, so the decoder is closed on every
 * return path from there.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.CanonCr2Decoder;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Runs the whole RAW pipeline: decode, white balance, black subtraction, optional calibration, CFA
 * normalization, demosaic, colour matrix, tone curve, crop and channel selection. Results go into
 * imageData slots.
 */
final class RawConversionWorker extends ImageLoaderTask {
	// ************************** BASE CONSTRUCTOR DELEGATOR **************************
	public RawConversionWorker(File frameFile, double redBalance
			,double greenBalance, double blueBalance, boolean cameraWhiteBalance
			,String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean enableFirst, boolean useDark
			, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName
			,boolean useBias, File biasFile, String biasName
			, boolean useFlat, File flatFile, String flatName, boolean alignFrame
			, Object[][][] optionArray, int maxPixelValue
			, Object[] imageData, String normalizationMethod, String scaleEstimator
			, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale
			, double dropSize, String drizzleKernel, boolean linearReduction, String flatBlurMethod, String compositionMode
			, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent
			, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors
			, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled
			, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa
			,boolean hotPixelEnabled, double hotPixelKappa) {
		// All arguments go unchanged to ImageLoaderTask. prepareResult reads frameFile, the
		// balances, the flags, the calibration files and imageData through inherited fields.
		super(frameFile,redBalance,greenBalance,blueBalance,cameraWhiteBalance,demosaicAlgorithm,selectedBayerPattern,forceCfa
				,enableFirst,useDark,darkFile,darkName,useBadPixelMap,badPixelMapFile,badPixelMapName,useBias
				,biasFile,biasName,useFlat,flatFile,flatName,alignFrame,optionArray,maxPixelValue,imageData
				,normalizationMethod,scaleEstimator,neutralizeBackground,drizzleIntegration,bayerDrizzle,integrationScale
				,dropSize,drizzleKernel,linearReduction,flatBlurMethod,compositionMode,interpolationKernel
				,projectionMethod,compositionSource,useMultiBandBlending,multiBandBlendingPercent,frameType,darkScalingEnabled
				,darkScaleFactors,adaptivePedestal,projectionMatrix,inverseProjectionMatrix,coldColumnEnabled
				,coldColumnKappa,hotColumnEnabled,hotColumnKappa,hotPixelEnabled,hotPixelKappa);
	}
	/*
	 * the worker thread responsible for performing RAW conversion steps
	 */
	@Override
	public Object[] prepareResult() {
		if (isCancelled()) return null;
		// initialize
		imageData[2] = 1;
		setProgress(1);
		CanonCr2Decoder decoder = new CanonCr2Decoder();
		try {
			// IOExceptions during metadata read are swallowed, so such a failure only shows up
			// in later decoder calls.
			decoder.openFile(frameFile);
		} catch (IOException e) {
			// An open failure cancels the worker and returns before the try/finally, so close is
			// not called here.
			cancel(true);
			return null;
		}
		// From here on every return, including each cancellation return, passes through the
		// finally block that closes the decoder.
		try {
		if (isCancelled()) return null;
		// read directories
		setProgress(5);
		try {
			// A failed metadata read leaves slot 0 with whatever it held before.
			imageData[0] = decoder.readMetadata();
		} catch (IOException e) {
		}
		if (isCancelled()) return null;
		// get metadata
		setProgress(10);
		decoder.extractTags();
		// Tag slots are 17 exposure time, 18 aperture, 19 camera model, 20 lens model, 21 active
		// area and 22 detected pattern. Slots 17 and 18 are later cast to Double for calibration.
		imageData[17] = decoder.getExposureTime();
		imageData[18] = decoder.getApertureValue();
		imageData[19] = decoder.getCameraModel();
		imageData[20] = decoder.getLensModel();
		imageData[21] = decoder.getActiveArea();
		imageData[22] = decoder.detectPattern();
		if (isCancelled()) return null;
		// get color space
		setProgress(13);
		imageData[3] = decoder.getColorSpaceName();
		if (isCancelled()) return null;
		setProgress(15);
		// get bit depth of raw data
		imageData[2] = decoder.getBitDepth();
		// decode raw data
		if (isCancelled()) return null;
		try {
			// Decoding uses the selected Bayer pattern. A read failure cancels the worker inside
			// the try, so the decoder is still closed.
			decoder.decodeImage(selectedBayerPattern,true);
		} catch (IOException e) {
			cancel(true);
			return null;
		}
		if (isCancelled()) return null;
		// Apply white balance
		setProgress(35);
		decoder.applyWhiteBalance(redBalance,greenBalance,blueBalance,cameraWhiteBalance);
		if (isCancelled()) return null;
		setProgress(40);
		// compute scale
		decoder.computeScale(true);
		// measure scale
		double[] scale = decoder.getScaleVector();
		// Slot 4 and the local scale hold the same array. scale[0] is passed to calibration and
		// CFA normalization, then overwritten with 1.
		imageData[4] = scale;
		// subtract black point from raw pixels
		if (isCancelled()) return null;
		setProgress(45);
		int pedestal = decoder.getPedestal();
		// Black subtraction runs only for a non-zero pedestal; with 0 the raster moves on
		// unchanged.
		if (pedestal != 0) {
			WritableRaster x = null;
			CfaBlackSubtractWorker subtractBlack = new CfaBlackSubtractWorker(decoder.getRaster(),pedestal);
			IntegrationController.executor.submit(subtractBlack);
			while(!subtractBlack.isDone()) {
				try {Thread.sleep(1);} catch (InterruptedException e) {}
				if (isCancelled()) {
					subtractBlack.cancel(true);
					subtractBlack = null;
					return null;
				}
			}
			try {
				x = (WritableRaster) subtractBlack.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e
						,new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			subtractBlack = null;
			// Every catch above cancels this worker, so this check keeps a null result from a
			// failed subtask out of decoder.setRaster.
			if (isCancelled()) return null;
			decoder.setRaster(x);
			x = null;
		}
		// set the maximum pixel value and calibrate
		if (isCancelled()) return null;
		setProgress(50);
		// Slot 23 is set to 65535 (2^16-1) for every frame, whatever bit depth slot 2 holds.
		imageData[23] = (MathUtils.pow(2d,16)-1d);
		// The non-short-circuit | evaluates every flag. Calibration works on a cropped image built
		// from the current raster and writes its result back into imageData[1].
		if (useDark | useBadPixelMap | useBias | useFlat
				| coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
			// The crop is first computed with false for the calibration image. It is recomputed
			// with true after the tone curve, which overwrites slot 15.
			imageData[15] = decoder.computeCrop(demosaicAlgorithm,false);
			decoder.createImage();
			imageData[1] = decoder.getImage();
			// Aperture (slot 18) is passed before exposure time (slot 17), and scale[0] still
			// holds the decoder's value at this point.
			CalibrationWorker2 calibrate = new CalibrationWorker2(imageData, biasFile
					, biasName, darkFile, darkName
					, flatFile, flatName
					, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors
					, demosaicAlgorithm
					, (Double) imageData[18], (Double) imageData[17]
					, adaptivePedestal
					, coldColumnEnabled, coldColumnKappa
					, hotColumnEnabled, hotColumnKappa
					, hotPixelEnabled, hotPixelKappa, scale[0]);
			IntegrationController.calibrationExecutor.submit(calibrate);
			while (!calibrate.isDone()) {
				try {Thread.sleep(1);} catch (InterruptedException e) {}
				if (isCancelled()) {
					calibrate.cancel(true);
					calibrate = null;
					return null;
				}
			}
			try {
				calibrate.get();
				// Slot 42 receives the dark scale factors only when dark scaling is enabled;
				// otherwise it keeps its previous value.
				if (darkScalingEnabled)
					imageData[42] = calibrate.getScaleFactors();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e
						,new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			calibrate = null;
			if (isCancelled()) return null;
			// The decoder reloads its raster from whatever image slot 1 holds after calibration,
			// and that raster then feeds CFA normalization.
			decoder.loadFromImage((BufferedImage) imageData[1]);
		}
		// normalize CFA pixels
		if (isCancelled()) return null;
		setProgress(65);
		// This method reads imageData[49] but never writes it, so the slot must already hold a
		// Double or null, or the cast fails.
		NormalizeCfaTask normalizeCFA = new NormalizeCfaTask(decoder.getRaster(), decoder.getPattern()
				,false, decoder.getGains(), cameraWhiteBalance, true, decoder.getSavedPedestal()
				, (Double) imageData[49], scale[0]);
		IntegrationController.executor.submit(normalizeCFA);
		while (!normalizeCFA.isDone()) {
			try {Thread.sleep(1);} catch (InterruptedException e) {}
			if (isCancelled()) {
				normalizeCFA.cancel(true);
				normalizeCFA = null;
				return null;
			}
		}
		WritableRaster x = null;
		try {
			x = (WritableRaster) normalizeCFA.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e
					,new String("NormalizeCFAPixels"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		normalizeCFA = null;
		if (isCancelled()) return null;
		decoder.setRaster(x);
		x = null;
		// Once normalization has finished, the first scale factor becomes 1 in the array shared
		// with slot 4.
		scale[0] = 1d;
		imageData[4] = scale;
		scale = null;
		if (isCancelled()) return null;
		// de-mosaic
		setProgress(75);
		// Demosaic runs on the normalized raster with the decoder's pattern, and its result
		// replaces the decoder raster.
		DemosaicWorker6 demosaic= new DemosaicWorker6(decoder.getRaster()
				,demosaicAlgorithm,decoder.getPattern(),false,false
				,false);
		IntegrationController.executor.submit(demosaic);
		while (!demosaic.isDone()) {
			try {Thread.sleep(1);} catch (InterruptedException e) {}
			if (isCancelled()) {
				demosaic.cancel(true);
				demosaic = null;
				return null;
			}
		}
		x = null;
		try {
			x = (WritableRaster) demosaic.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e
					,new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		demosaic = null;
		if (isCancelled()) return null;
		decoder.setRaster(x);
		x = null;
		if (isCancelled()) return null;
		setProgress(80);
		// select and apply the appropriate color matrices and create image
		decoder.selectColorMatrix();
		// The colour matrix is selected for every algorithm. Algorithms at indices 0–4 and 10 then
		// have it applied and get a colour image; any other algorithm gets decoder.createImage
		// without the matrix.
		if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[1])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[2])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[3])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[10])) {
			// apply color matrix and create color image
			if (isCancelled()) return null;
			setProgress(86);
			decoder.applyColorMatrix();
			if (isCancelled()) return null;
			setProgress(90);
			decoder.createColoredImage();
		} else {
			if (isCancelled()) return null;
			setProgress(84);
			decoder.createImage();
		}
		// Re-map pixel values
		if (isCancelled()) return null;
		setProgress(92);
		// Both branches reach the tone curve before the final crop.
		decoder.applyToneCurve();
		// make image
		if (isCancelled()) return null;
		setProgress(95);
		imageData[15] = decoder.computeCrop(demosaicAlgorithm,true);
		if (isCancelled()) return null;
		setProgress(97);
		imageData[1] = decoder.getImage();
		// extract color channel
		if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])
				| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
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
		} finally {
		// close file
		try {
			// Close failures are ignored, so they cannot replace the method's result.
			decoder.close();
		} catch (IOException e) {}
		}
		decoder = null;
		// The frame file goes into slot 16 of the array that ChannelSelector may have returned,
		// and only on the path that reaches the end.
		imageData[16] = frameFile;
		// done
		setProgress(100);
		return imageData;
	}

	@Override
	public Object doInBackground() {
		return prepareResult();
	}
}
