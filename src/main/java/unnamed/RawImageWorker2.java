/*
 * Turns one raw camera file into the shared imageData slots that later integration stages read.
 * The converter object carries the sensor raster from step to step: each stage takes it with
 * getRaster, hands it to a worker, and writes the worker's output back with setRaster. The stages
 * run in a fixed order: metadata and open, unpack, white balance and normalization, black
 * subtraction, calibration, CFA normalization, demosaic, image creation, channel selection,
 * normalization or background neutralization, hole fixing, gamma, and alignment. Most heavy stages
 * go to an IntegrationController executor and are polled every millisecond, so cancelling this
 * task also cancels the running sub-worker.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.LibRawHoleFixWorker;
import com.dalrivio.rawConversion.LibRawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Loads one raw camera file through the converter and runs it step by step as a background task;
 * each step updates progress and checks for cancellation, and the result is the shared imageData
 * array or null.
 */
public class RawImageWorker2
extends ImageLoaderTask
{
	/**
	 * Passes every setting unchanged to ImageLoaderTask and keeps no state of its own; all fields
	 * used below are inherited.
	 */
	public RawImageWorker2(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean isMonochromeParam, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] frameDataPar, int frameRefPar, Object[] userOptionsPar, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean experimentalPar, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa)
	{
		//call parent ImageLoaderTask constructor
		super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, isMonochromeParam, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, flatFile, flatName, alignFrame, frameDataPar, frameRefPar, userOptionsPar, normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel, experimentalPar, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
	}
	
	@Override
	public Object doInBackground()
	{
		// Returns null when the task is cancelled or any stage fails, and the filled imageData
		// array otherwise.
		Object[] resultArray = this.prepareResult();
		
		return resultArray;
	}
	
	@Override
	public Object[] prepareResult()
	{
		if (this.isCancelled())
		{
			return null;
		}
		
		// Default orientation value; slot 2 is overwritten by the real orientation further down,
		// so it keeps 1 only if the method stops before then.
		this.imageData[2] = 1;
		
		this.setProgress(1);
		
		
		LibRawConverter libraw = new LibRawConverter();
		libraw.setFile(this.frameFile);
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(5);
		
		
		// Metadata is read into slot 0 before the raw file is opened.
		this.imageData[0] = libraw.readMetadata();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(10);
		
		// Any nonzero code counts as an open failure.
		int openResult = libraw.openRawFile();
		
		if (openResult != 0)
		{
			LibRawErrorHandler.buildMessageArea(this.frameFile, openResult, false);
			// The task cancels itself after reporting, so callers see a cancelled task as well as
			// a null result; both branches below return null.
			cancel(true);
			
			if (this.isCancelled())
			{
				return null;
			}
			
			return null;
		}
		
		
		// Must run before the crop, ISO, exposure, model, time and pattern getters below.
		libraw.readRawInfo(false, true);
		
		try
		{
			this.imageData[21] = libraw.getCropDimensions();
		}
		
		catch (IOException e)
		{
			// A crop-size IOException is reported through the same message area, using code 50.
			LibRawErrorHandler.buildMessageArea(this.frameFile, 50, false);
			cancel(true);
			
			if (this.isCancelled())
			{
				return null;
			}
			
			return null;
		}
		
		// Slots 17 and 18 are later cast to Double for the calibration worker, so getIso and
		// getExposure must return boxed Double values or that cast throws.
		this.imageData[17] = libraw.getIso();
		this.imageData[18] = libraw.getExposure();
		this.imageData[19] = libraw.getModel();
		this.imageData[20] = libraw.getTimeOfExposure();
		this.imageData[22] = libraw.getFilterPattern();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(13);
		
		this.imageData[3] = libraw.getColorSpace();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(15);
		
		this.imageData[2] = libraw.getOrientation();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		// close runs before the unpack result is checked, so it runs on success and on failure;
		// later stages still call getRaster and setRaster on this same object.
		int unpackResult = libraw.unpackRaw(this.selectedBayerPattern, false, true);
		
		libraw.close();
		
		if (unpackResult != 0)
		{
			LibRawErrorHandler.showLibRawError(unpackResult, this.frameFile);
			cancel(true);
			
			if (this.isCancelled())
			{
				return null;
			}
			
			return null;
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(30);
		
		libraw.applyWhiteBalance(this.redBalance, this.greenBalance, this.blueBalance, this.cameraWhiteBalance);
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(35);
		
		libraw.applyNormalization();
		
		// This array object is stored in slot 4 and its first element feeds calibration and CFA
		// normalization; the same array is changed further down.
		double[] normalizeValues = libraw.getNormalizationParams();
		this.imageData[4] = normalizeValues;
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(40);
		
		// A zero black level skips the subtraction stage entirely.
		int blackLevel = libraw.getAppliedBlack();
		
		if (blackLevel != 0)
		{
			CfaBlackSubtractWorker subtractWorker = new CfaBlackSubtractWorker(libraw.getRaster(), blackLevel);
			IntegrationController.cpuExecutor.submit(subtractWorker);
			
			// Each wait loop sleeps 1 ms and swallows interrupts; it checks this task's
			// cancellation on every pass and cancels the sub-worker so it does not keep running
			// after this task returns.
			while (!subtractWorker.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
				}
				
				if (this.isCancelled())
				{
					subtractWorker.cancel(true);
					
					subtractWorker = null;
					
					return null;
				}
			}
			
			// If get fails, processed stays null, but every catch calls cancel(true), so the check
			// below returns before a null raster can reach setRaster.
			WritableRaster processed = null;
			
			try
			{
				processed = (WritableRaster)subtractWorker.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "SubtractBlackFromCFAPixels");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			subtractWorker = null;
			
			if (this.isCancelled())
			{
				return null;
			}
			
			libraw.setRaster(processed);
			
			processed = null;
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(45);
		
		// 2^16 - 1 = 65535, the largest 16-bit sample value.
		this.imageData[23] = MathUtils.pow(2.0, 16.0) - 1.0;
		
		// Calibration runs only when at least one of these seven options is on; otherwise the
		// raster goes straight to CFA normalization.
		if (this.useBias || this.useDark || this.useBadPixelMap || this.useFlat || this.coldColumnEnabled || this.hotColumnEnabled || this.hotPixelEnabled)
		{
			// Crop computed with false here, before demosaicing; slot 15 is recomputed with true
			// once the demosaiced image exists.
			this.imageData[15] = libraw.computeCrop(this.demosaicAlgorithm, false);
			
			// An image must exist in slot 1 before calibration, because the calibration worker
			// works on imageData.
			libraw.createImage();
			this.imageData[1] = libraw.getImage();
			
			// The calibration worker changes imageData itself; only the image in slot 1 is read
			// back afterwards.
			CalibrationWorker2 calibrationWorker = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double)this.imageData[18], (Double)this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, normalizeValues[0]);
			
			IntegrationController.calibrationExecutor.submit(calibrationWorker);
			
			while (!calibrationWorker.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
				}
				
				if (this.isCancelled())
				{
					calibrationWorker.cancel(true);
					
					calibrationWorker = null;
					
					return null;
				}
			}
			
			try
			{
				calibrationWorker.get();
				
				if (this.darkScalingEnabled)
				{
					// Slot 42 receives the measured dark scale factors only when dark scaling is
					// on; otherwise it keeps whatever it held.
					this.imageData[42] = calibrationWorker.getScaleFactors();
				}
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "LightFrameCalibration");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			calibrationWorker = null;
			
			if (this.isCancelled())
			{
				return null;
			}
			
			// Copies the calibrated image back into the converter so that later stages work on
			// calibrated data.
			libraw.setImage((BufferedImage)this.imageData[1]);
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(55);
		
		// Level normalization is asked for only when bias or dark frames were applied.
		boolean normalizeLevels = false;
		
		if (this.useBias || this.useDark)
		{
			normalizeLevels = true;
		}
		
		NormalizeCfaTask normalizeWorker = new NormalizeCfaTask(libraw.getRaster(), libraw.getFilterPatternText(), libraw.isXTrans(), libraw.getWhiteBalanceScales(), this.cameraWhiteBalance, normalizeLevels, libraw.getBlackLevel(), (Double)this.imageData[49], normalizeValues[0]);
		
		IntegrationController.cpuExecutor.submit(normalizeWorker);
		
		while (!normalizeWorker.isDone())
		{
			try
			{
				Thread.sleep(1);
			}
			
			catch (InterruptedException e)
			{
			}
			
			if (this.isCancelled())
			{
				normalizeWorker.cancel(true);
				
				normalizeWorker = null;
				
				return null;
			}
		}
		
		WritableRaster normalRaster = null;
		
		try
		{
			normalRaster = (WritableRaster)normalizeWorker.get();
		}
		
		catch (InterruptedException e)
		{
			cancel(true);
		}
		
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, "NormalizeCFAPixels");
			cancel(true);
		}
		
		catch (CancellationException e)
		{
			cancel(true);
		}
		
		normalizeWorker = null;
		
		if (this.isCancelled())
		{
			return null;
		}
		
		libraw.setRaster(normalRaster);
		
		normalRaster = null;
		
		// After the CFA normalizer has used the original first value, it is set to 1 in the same
		// array, so later readers of slot 4 see 1 instead.
		normalizeValues[0] = 1;
		
		this.imageData[4] = normalizeValues;
		
		normalizeValues = null;
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(60);
		
		// XTrans and Fuji flags select the layout handling inside the demosaic worker.
		DemosaicWorker6 demoWorker = new DemosaicWorker6(libraw.getRaster(), this.demosaicAlgorithm, libraw.getFilterPatternText(), false, libraw.isXTrans(), libraw.isFuji());
		IntegrationController.cpuExecutor.submit(demoWorker);
		
		while (!demoWorker.isDone())
		{
			try
			{
				Thread.sleep(1);
			}
			
			catch (InterruptedException e)
			{
			}
			
			if (this.isCancelled())
			{
				demoWorker.cancel(true);
				
				demoWorker = null;
				
				return null;
			}
		}
		
		WritableRaster demoRaster = null;
		
		try
		{
			demoRaster = (WritableRaster)demoWorker.get();
		}
		
		catch (InterruptedException e)
		{
			cancel(true);
		}
		
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, "DemosaicRaster");
			cancel(true);
		}
		
		catch (CancellationException e)
		{
			cancel(true);
		}
		
		demoWorker = null;
		
		// Slot 50 records the XTrans flag before the cancellation check, so it is set even if the
		// task stops here.
		this.imageData[50] = libraw.isXTrans();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		libraw.setRaster(demoRaster);
		
		demoRaster = null;
		
		if (this.isCancelled())
		{
			return null;
		}
		
		// Fuji rotation is applied before the optional 2x2 binning below, so binning works on the
		// rotated raster.
		libraw.applyFujiRotation();
		
		// Binning runs only for Fuji files whose demosaic mode is entry 4 of the algorithm list,
		// and it uses the secondary executor.
		if (libraw.isFuji() && this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4]))
		{
			SuperPixelDemosaicWorker binningWorker = new SuperPixelDemosaicWorker(libraw.getRaster());
			IntegrationController.secondaryExecutor.submit(binningWorker);
			
			while (!binningWorker.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
				}
				
				if (this.isCancelled())
				{
					binningWorker.cancel(true);
					
					binningWorker = null;
					
					return null;
				}
			}
			
			WritableRaster binnedRaster = null;
			
			try
			{
				binnedRaster = (WritableRaster)binningWorker.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "softwareBinning2x2");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			binningWorker = null;
			
			if (this.isCancelled())
			{
				return null;
			}
			
			libraw.setRaster(binnedRaster);
			
			binnedRaster = null;
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(65);
		
		// Color matrix is set before createImage so that the built image uses it.
		libraw.setColorMatrixForSpace();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(66);
		
		libraw.createImage();
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(68);
		
		this.imageData[15] = libraw.computeCrop(this.demosaicAlgorithm, true);
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(69);
		
		this.imageData[1] = libraw.getImage();
		
		// Uses non-short-circuit |, so all three equals calls run; the result is the same as with
		// ||. Entries 5, 7, 9 and 12 keep channel 0, 6 keeps channel 2, 8 and 13 combine channels
		// 1 and 2, and 11 converts to monochrome; other modes leave imageData unchanged.
		if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9]))
		{
			// Each ChannelSelector call returns the array that replaces this.imageData, so every
			// later stage reads the returned array.
			this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
		}
		
		else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6]))
		{
			this.imageData = ChannelSelector.extractChannel(this.imageData, 2);
		}
		
		else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8]))
		{
			this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
		}
		
		else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11]))
		{
			this.imageData = ChannelSelector.toMonochrome(this.imageData);
		}
		
		else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12]))
		{
			this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
		}
		
		else if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13]))
		{
			this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
		}
		
		// extraSettings[3] must be a Boolean and extraSettings[0] an Object[][], or the casts
		// below throw.
		if (this.extraSettings != null)
		{
			ImageNormalizer normalizeWorker2 = new ImageNormalizer(this.imageData, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.scaleEstimator, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
			
			IntegrationController.normalizerExecutor.submit(normalizeWorker2);
			
			// This loop stops waiting only when the sleep is interrupted; it does not check
			// isCancelled, so a cancellation is noticed only after the normalizer finishes.
			while (!normalizeWorker2.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
					normalizeWorker2.cancel(true);
					
					normalizeWorker2 = null;
					
					return null;
				}
				
				// Maps the worker's progress onto 69 to 71; for example, 50 gives 50 * 0.02 + 69 =
				// 70.
				this.setProgress((int)(normalizeWorker2.getProgress() * 0.02 + 69));
			}
			
			try
			{
				this.imageData = (Object[])normalizeWorker2.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "ImageNormalizer");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			normalizeWorker2 = null;
			
			if (this.isCancelled())
			{
				return null;
			}
		}
		
		
		else if (this.extraSettings == null & this.neutralizeBackground)
		{
			BackgroundNeutralizer colorWorker = new BackgroundNeutralizer(this.imageData);
			
			IntegrationController.backgroundNeutralizerExecutor.submit(colorWorker);
			
			while (!colorWorker.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
				}
				
				if (this.isCancelled())
				{
					colorWorker.cancel(true);
					
					colorWorker = null;
					
					return null;
				}
				
				// Same 69 to 71 mapping as the normalizer branch.
				this.setProgress((int)(colorWorker.getProgress() * 0.02 + 69));
			}
			
			try
			{
				this.imageData = (Object[])colorWorker.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "BackgroundNeutralizerWorker");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			colorWorker = null;
			
			if (this.isCancelled())
			{
				return null;
			}
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(71);
		
		// Entry 0 of the algorithm list and the listed Bayer Drizzle modes get hole fixing on the
		// converter's image.
		if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) || this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
		{
			LibRawHoleFixWorker holeFixWorker = new LibRawHoleFixWorker(libraw, (BufferedImage)this.imageData[1]);
			
			// Runs through its own execute method instead of an IntegrationController executor,
			// and only an interrupt of the sleep ends the wait early.
			holeFixWorker.execute();
			
			while (!holeFixWorker.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
					holeFixWorker.cancel(true);
					
					holeFixWorker = null;
					
					return null;
				}
				
				// Maps progress onto 71 to 72; for example, 100 gives 100 * 0.01 + 71 = 72.
				this.setProgress((int)(holeFixWorker.getProgress() * 0.01 + 71));
			}
			
			try
			{
				this.imageData[1] = holeFixWorker.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "CFAHoleFixxerStarter");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			holeFixWorker = null;
			
			if (this.isCancelled())
			{
				return null;
			}
			
			this.setProgress(72);
			
			// The CFA image creator is used only for entry 0 without drizzle integration; every
			// other mode that reached this block goes to the channel selection below.
			if (this.demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && this.drizzleIntegration == false)
			{
				CfaImageCreator rgbWorker = new CfaImageCreator((BufferedImage)this.imageData[1]);
				
				IntegrationController.cfaImageCreatorExecutor.submit(rgbWorker);
				
				while (!rgbWorker.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					
					catch (InterruptedException e)
					{
						rgbWorker.cancel(true);
						
						rgbWorker = null;
						
						return null;
					}
					
					// Maps progress onto 72 to 73.
					this.setProgress((int)(rgbWorker.getProgress() * 0.01 + 72));
				}
				
				try
				{
					this.imageData[1] = rgbWorker.get();
				}
				
				catch (InterruptedException e)
				{
					cancel(true);
				}
				
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, "CFAImageCreator");
					cancel(true);
				}
				
				catch (CancellationException e)
				{
					cancel(true);
				}
				
				rgbWorker = null;
				
				if (this.isCancelled())
				{
					return null;
				}
			}
			
			else
			{
				// Drizzle modes pick channels after hole fixing: the H-alpha modes keep channel 0,
				// the OIII modes combine 1 and 2, Hydrogen Beta keeps 2, and the mono mode
				// converts to monochrome.
				if (this.demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
				{
					this.imageData = ChannelSelector.extractChannel(this.imageData, 0);
				}
				
				else if (this.demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || this.demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
				{
					this.imageData = ChannelSelector.combineChannels(this.imageData, 1, 2);
				}
				
				else if (this.demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle"))
				{
					this.imageData = ChannelSelector.extractChannel(this.imageData, 2);
				}
				
				else if (this.demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle"))
				{
					this.imageData = ChannelSelector.toMonochrome(this.imageData);
				}
			}
		}
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(73);
		
		// Gamma is the last converter operation; after release the reference is cleared and later
		// stages work only on imageData.
		libraw.applyGammaCurve();
		
		libraw.releaseResources();
		libraw = null;
		
		if (this.isCancelled())
		{
			return null;
		}
		
		this.setProgress(75);
		
		// Alignment needs both the option and a frame table; without them the image is returned
		// unaligned.
		if (this.alignFrame && this.frameTable != null)
		{
			AlignAndResampleTask rgbAligner = new AlignAndResampleTask(this.imageData, this.frameTable, this.frameIndex, this.compositionMode, this.interpolationKernel, this.drizzleIntegration, this.dropSize, this.drizzleKernel, this.bayerDrizzle, this.integrationScale, this.seventhOption, this.projectionMethod, this.compositionSource, this.useMultiBandBlending, this.multiBandBlendingPercent, false, -1, this.projectionMatrix, this.inverseProjectionMatrix);
			
			IntegrationController.alignResampleExecutor.submit(rgbAligner);
			
			while (!rgbAligner.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				
				catch (InterruptedException e)
				{
					rgbAligner.cancel(true);
					
					rgbAligner = null;
					
					return null;
				}
				
				// Maps the aligner's progress onto 75 to 99; for example, 50 gives 50 * 0.24 + 75
				// = 87, and the final setProgress supplies 100.
				this.setProgress((int)(rgbAligner.getProgress() * 0.24 + 75));
			}
			
			try
			{
				// The aligner returns a new array that replaces imageData, so slot 16 below is
				// written into that returned array.
				this.imageData = (Object[])rgbAligner.get();
			}
			
			catch (InterruptedException e)
			{
				cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, "AlignAndResampler");
				cancel(true);
			}
			
			catch (CancellationException e)
			{
				cancel(true);
			}
			
			rgbAligner = null;
			
			if (this.isCancelled())
			{
				return null;
			}
		}
		
		// The source file goes into slot 16 only when every stage has succeeded.
		this.imageData[16] = this.frameFile;
		
		this.setProgress(100);
		
		return this.imageData;
	}
}
