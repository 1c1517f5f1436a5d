/*
 * Reads one raw camera frame with LibRawConverter and fills the imageData slots that later steps
 * read. prepareResult reads metadata and raw info, unpacks and normalizes the sensor data, and may
 * subtract black on a worker. It then runs calibration when any calibration or defect-correction
 * flag is set. After that it builds the image, normalizes it or neutralizes its background, fixes
 * holes and creates the CFA image; each worker is polled every 1 ms. Cancellation is checked
 * between steps and makes it return null, while progress climbs from 1 to 100.
 */
package unnamed;

import com.dalrivio.rawConversion.LibRawConverter;
import com.dalrivio.rawConversion.LibRawHoleFixWorker;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class RawImageTask extends ImageLoaderTask {

	/**
	 * Passes every setting unchanged to ImageLoaderTask, where the fields read in prepareResult
	 * are declared.
	 */
	public RawImageTask(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, 
			String selectedBayerPattern, boolean forceCfa, boolean idSmooth, boolean useDark, File darkFile, String darkName, 
			boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, 
			String biasName, boolean useFlat, File flatFile, String flatName, 
			boolean alignFrame, Object[][][] rawMetadata, int idLightFrameListPos, Object[] idSavedSettings, 
			String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, 
			boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, 
			boolean idDitherEnabled, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, 
			String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, 
			double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, 
			boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, 
			boolean hotPixelEnabled, double hotPixelKappa) {
		super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, idSmooth, useDark, darkFile, darkName, 
				useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, 
				flatFile, flatName, alignFrame, rawMetadata, idLightFrameListPos, idSavedSettings, 
				normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, 
				drizzleKernel, idDitherEnabled, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, 
				useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, 
				projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, 
				hotPixelEnabled, hotPixelKappa);
	}
	
	@Override
	public Object [] prepareResult() {
		if (isCancelled()) {
			return null;
		}
		// Slot 2 starts at 1 and is overwritten later by the converter's orientation.
		imageData[2] = 1;
		setProgress(1);
		LibRawConverter converter;
		converter = new LibRawConverter();
		converter.setFile(frameFile);
		if (isCancelled()) {
			return null;
		}
		setProgress(5);
		// Slot 0 receives the raw metadata before the file is opened for decoding.
		imageData[0] = converter.readMetadata();
		if (isCancelled()) {
			return null;
		}
		setProgress(10);
		int openResult = converter.openRawFile();
		// A nonzero open result is reported with its code, after which the task cancels itself and
		// returns null.
		if (openResult != 0) {
			LibRawErrorHandler.buildMessageArea(frameFile, openResult, false);
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		converter.readRawInfo(false, false);
		try {
			// An IOException while reading crop dimensions is reported with code 50 and ends the
			// task the same way as a failed open.
			imageData[21] = converter.getCropDimensions();
		} catch (IOException e) {
			LibRawErrorHandler.buildMessageArea(frameFile, 50, false);
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		// Slots 17 to 20 and 22 take ISO, exposure, model, exposure time and filter pattern. Slots
		// 18 and 17 are later passed to CalibrationWorker2 as Double values.
		imageData[17] = converter.getIso();
		imageData[18] = converter.getExposure();
		imageData[19] = converter.getModel();
		imageData[20] = converter.getTimeOfExposure();
		imageData[22] = converter.getFilterPattern();
		if (isCancelled()) {
			return null;
		}
		setProgress(13);
		imageData[3] = converter.getColorSpace();
		if (isCancelled()) {
			return null;
		}
		setProgress(15);
		imageData[2] = converter.getOrientation();
		if (isCancelled()) {
			return null;
		}
		// The converter is closed right after unpacking, before the result is checked. A nonzero
		// code shows a LibRaw error and ends the task.
		int unpackResult = converter.unpackRaw(selectedBayerPattern, false, false);
		converter.close();
		if (unpackResult != 0) {
			LibRawErrorHandler.showLibRawError(unpackResult, frameFile);
			cancel(true);
			if (isCancelled()) {
				return null;
			}
			return null;
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(45);
		// Normalization parameters are stored in slot 4.
		converter.applyNormalization();
		double [] params = converter.getNormalizationParams();
		imageData[4] = params;
		params = null;
		if (isCancelled()) {
			return null;
		}
		setProgress(52);
		int subtractBlack = converter.getAppliedBlack();
		// Black subtraction runs only when the converter applied a nonzero black level. The raster
		// is processed on blackExecutor and polled every 1 ms, and its result replaces the
		// converter's raster. Any failure cancels the task and returns before setRaster.
		if (subtractBlack != 0) {
			CfaBlackSubtractWorker subtract;
			subtract = new CfaBlackSubtractWorker(converter.getRaster(), subtractBlack);
			IntegrationController.blackExecutor.submit(subtract);
			while(!subtract.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
					
				}
				if (isCancelled()) {
					subtract.cancel(true);
					subtract = null;
				    return null;
				}
			}
			WritableRaster raster;
			raster = null;
			try {
				raster = (WritableRaster)subtract.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			subtract = null;
			if (isCancelled()) {
				return null;
			}
			converter.setRaster(raster);
			raster = null;
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(58);
		// maximum 16-bit value
		imageData[23] = (MathUtils.pow(2.0, 16.0) - 1.0);
		// Non-short-circuit ORs mean any one of the seven flags triggers calibration. Slots 15 and
		// 1 are filled first, since CalibrationWorker2 is given imageData.
		if (useBias | useDark | useBadPixelMap | useFlat | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
			imageData[15] = converter.computeCrop(demosaicAlgorithm, false);
			converter.createImage();
			imageData[1] = converter.getImage();
			CalibrationWorker2 calibration = null;
			calibration = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, 
					darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, 
					darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17], 
					adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
			IntegrationController.calibrationExecutor.submit(calibration);
			while (!calibration.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
					
				}
				if (isCancelled()) {
					calibration.cancel(true);
					calibration = null;
				    return null;
				}
			}
			try {
				calibration.get();
				// Scale factors go to slot 42 only when darkScalingEnabled is set; otherwise that
				// slot keeps its old value.
				if (darkScalingEnabled) {
					imageData[42] = calibration.getScaleFactors();
				}
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			calibration = null;
			if (isCancelled()) {
				return null;
			}
			// Slot 1 after calibration is handed back to the converter before the image is created
			// again.
			converter.setImage((BufferedImage) imageData[1]);
		}
		// Slot 50 records the converter's isXTrans result.
		imageData[50] = converter.isXTrans();
		if (isCancelled()) {
			return null;
		}
		setProgress(75);
		converter.createImage();
		if (isCancelled()) {
			return null;
		}
		setProgress(77);
		// The crop is recomputed into slot 15 after the image is created, replacing any value set
		// in the calibration branch.
		imageData[15] = converter.computeCrop(demosaicAlgorithm, false);
		if (isCancelled()) {
			return null;
		}
		setProgress(80);
		imageData[1] = converter.getImage();
		// With extra settings, ImageNormalizer gets extraSettings[3] as a Boolean and
		// extraSettings[0] as rows, and its result replaces imageData entirely. Progress maps the
		// normalizer's 0 to 100 onto 80 to 86, so 50 gives 83. Here an interrupt cancels the
		// normalizer and ends the task, unlike the loops that ignore it.
		if (extraSettings != null) {
			ImageNormalizer normalize = new ImageNormalizer(imageData, (Boolean) extraSettings[3], 
					(Object [][]) extraSettings[0], frameIndex, scaleEstimator, 
					neutralizeBackground, false, null, null, 0, 0, 0.0);
			IntegrationController.normalizerExecutor.submit(normalize);
			while (!normalize.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					normalize.cancel(true);
					normalize = null;
					return null;
				}
				setProgress((int)(80 + normalize.getProgress() * 0.06));
			}
			try {
				imageData = (Object[]) normalize.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			normalize = null;
			if (isCancelled()) {
				return null;
			}
		} else if (extraSettings == null & neutralizeBackground) {
			BackgroundNeutralizer neutralize = new BackgroundNeutralizer(imageData);
		    IntegrationController.backgroundNeutralizerExecutor.submit(neutralize);
		    while (!neutralize.isDone()) {
		    	try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
					
				}
		    	if (isCancelled()) {
		    		neutralize.cancel(true);
		    		neutralize = null;
		    		return null;
		    	}
		    	setProgress((int)(80 + neutralize.getProgress() * 0.06));
		    }
		    try {
				imageData = (Object[]) neutralize.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
		    neutralize = null;
		    if (isCancelled()) {
		    	return null;
		    }
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(87);
		// Hole fixing works from the converter and slot 1. Its progress maps onto 86 to 94, so 100
		// gives 94.
		LibRawHoleFixWorker fixer = new LibRawHoleFixWorker(converter, (BufferedImage) imageData[1]);
		fixer.execute();
		while (!fixer.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				fixer.cancel(true);
				fixer = null;
				return null;
			}
			setProgress((int)(86 + fixer.getProgress() * 0.08));
		}
		try {
			imageData[1] = fixer.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxerStarter"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		fixer = null;
		if (isCancelled()) {
			return null;
		}
		setProgress(94);
		// The CFA image built from slot 1 replaces it. Progress maps onto 94 to 98, which keeps
		// setProgress inside its 0 to 100 range.
		CfaImageCreator creator = new CfaImageCreator((BufferedImage) imageData[1]);
		IntegrationController.cfaImageCreatorExecutor.submit(creator);
		while(!creator.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				creator.cancel(true);
				creator = null;
				return null;
			}
			setProgress((int)(94 + creator.getProgress() * 0.04));
		}
		try {
			imageData[1] = creator.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		creator = null;
		if (isCancelled()) {
			return null;
		}
		// The converter's resources are released once every step has succeeded, and slot 16
		// records the source file before imageData is returned.
		converter.printDetails();
		converter.releaseResources();
		converter = null;
		imageData[16] = frameFile;
		setProgress(100);
		return imageData;
	}
	
	@Override
	public Object doInBackground() {
		return prepareResult();
	}
}
