/*
 * Loads a JPEG light frame into the shared imageData array, then runs optional calibration and
 * either normalization or background neutralization. Each of these runs as its own task on an
 * IntegrationController executor, and this task polls it until it finishes. Metadata comes from
 * ImageLoader and pixels from ImageIO, and the band count then picks one of two paths. A one-band
 * image with forceCfa set is also expanded to three bands, passed through the hole fixer and
 * rebuilt by the CFA image creator. Each stage reads the imageData entries earlier stages wrote,
 * and a cancel check after each stage makes prepareResult return null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

/**
 * All settings live in ImageLoaderTask fields; only prepareResult and the background entry point
 * are defined here.
 */
public class JpegImageWorker extends ImageLoaderTask {

	/**
	 * Every argument is passed to the superclass unchanged, in the same order; nothing is checked
	 * here.
	 */
	public JpegImageWorker(File frameFile, double redBalance, double greenBalance, double blueBalance,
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
		ImageLoader loader;
		int bands = 0;
		
		// Progress is set to 5 before any file access, so the caller sees activity while the
		// metadata is read.
		setProgress(5);
		
		if (isCancelled())
			return null;
		
		// The loader is used only for metadata: date in entry 0, bit depth in 2, width and height
		// in 17 and 18, then entries 19 to 22. The pixels are decoded separately by ImageIO below,
		// so the file is read twice.
		loader = new ImageLoader();
		loader.loadImage(frameFile, "JPEG image");
		imageData[0] = loader.getDateTaken();
		imageData[2] = loader.getBitDepth();
		imageData[17] = loader.getWidth();
		imageData[18] = loader.getHeight();
		imageData[19] = loader.getSourceName();
		imageData[20] = loader.getCameraModel();
		imageData[21] = loader.getDimensions();
		imageData[22] = loader.getLensInfo();
		// Clears whatever the loader holds and drops the reference before the file is decoded a
		// second time.
		loader.clearData();
		loader = null;
		
		try {
			// A read or decode failure is reported and the task is cancelled before the cast on
			// the next line.
			imageData[1] = ImageIO.read(frameFile);
			if (imageData[1] == null)
				throw new IOException("No image reader could decode the file");
		} catch (IOException e) {
			WorkerErrorDialog.showWorkerError(new ExecutionException(e), new String("ImageRead"));
			cancel(true);
			return null;
		}
		// The number of raster bands chooses the path below. For example, a colour JPEG gives 3
		// and goes to the plain path, while a greyscale one gives 1.
		bands = ((BufferedImage)imageData[1]).getRaster().getNumBands();
		// Entry 23 is computed from imageData, so this must come after entry 1 holds the decoded
		// image.
		imageData[23] = StatisticsUtils.maxPixelValue(imageData);
		
		// This branch and the forceCfa single-band branch below are complementary. A multi-band
		// image always takes this path, even when forceCfa is set.
		if (!forceCfa | bands > 1) {
			// A JPEG has no crop, so entry 15 gets four zero offsets before calibration reads
			// imageData.
			int[] offsets = new int[] {0, 0, 0, 0};
			imageData[15] = offsets;
			
			// Calibration runs if any one of these seven flags is set. With all of them false, the
			// frame goes straight to normalization.
			if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
				// The final argument is fixed at 1 here, where the raw worker passes its first
				// normalization factor.
				CalibrationWorker2 worker = new CalibrationWorker2(imageData,
						biasFile, biasName, darkFile,
						darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
						darkScalingEnabled, darkScaleFactors, demosaicAlgorithm, (Double)imageData[18],
						(Double)imageData[17], adaptivePedestal,
						coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa,
						1);
				
				// The submitted worker is polled every millisecond. An interrupt during the sleep
				// is ignored, so the loop ends only when the worker is done or this task has been
				// cancelled.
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
					// The value of get() is not used. Only the scale factors are read back, into
					// entry 42, and only when dark scaling is on.
					worker.get();
					if (darkScalingEnabled) imageData[42] = worker.getScaleFactors();
				} catch (InterruptedException e) {
					// Interruption, a worker failure (shown in a dialog) and cancellation all end
					// up cancelling this task, and the isCancelled check just below then returns
					// null.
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
			}
			
			if (isCancelled())
				return null;
			
			setProgress(70);
			
			// Entry 15 is set again to the same zero offsets right before the normalizer or
			// neutralizer reads imageData.
			imageData[15] = offsets;
			
			// With extraSettings present, the normalizer runs and receives neutralizeBackground
			// itself. Without them, the neutralizer runs only when neutralizeBackground is set,
			// and with both absent neither runs.
			if (extraSettings != null) {
				ImageNormalizer worker = new ImageNormalizer(imageData,
						(Boolean)extraSettings[3], (Object[][])extraSettings[0],
						frameIndex, normalizationMethod, neutralizeBackground, false, null,
						null, 0, 0, 0);
				
				IntegrationController.normalizerExecutor.submit(worker);
				// Unlike the calibration loop, an interrupt here cancels the normalizer and
				// returns null at once, without cancelling this task.
				while (! worker.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						worker.cancel(true);
						worker = null;
						return null;
					}
					
					// Maps the normalizer's 0 to 100 progress onto 70 to 87. For example, 50 gives
					// 70 + 8.5 = 78.5, which becomes 78.
					setProgress((int)(70 + 0.17 * worker.getProgress()));
				}
				
				try {
					// The normalizer returns a whole array, which replaces imageData, so any later
					// writes go into that array.
					imageData = (Object[]) worker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				worker = null;
				
				if (isCancelled())
					return null;
			} else if ((extraSettings == null) & neutralizeBackground) {
				BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
				IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
				while (! neutralizer.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {}
					
					if (isCancelled()) {
						neutralizer.cancel(true);
						neutralizer = null;
						return null;
					}
					
					// Uses the same 70 to 87 mapping as the normalizer branch.
					setProgress((int)(70 + 0.17 * neutralizer.getProgress()));
				}
				
				try {
					// As with the normalizer, the returned array becomes the new imageData.
					imageData = (Object[]) neutralizer.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				neutralizer = null;
				
				if (isCancelled())
					return null;
			}
			
			if (isCancelled())
				return null;
			
			// The plain path ends at 89, and the common tail below sets entry 16 and then 100.
			setProgress(89);
		} else if (forceCfa & bands == 1) {
			//convert the monochrome CFA image to a three-banded image
			MonochromeCfaConverter converter;
			WritableRaster outputImage;
			// RGGB is the default, so a pattern string other than the four listed keeps RGGB.
			String algorithm = "RGGB";
			int[] bandOffset;
			int n, m;
			
			// The condition is always true inside this branch, so a one-band forceCfa JPEG always
			// gets "yes" in entry 22, overwriting the loader's lens info.
			if (forceCfa)
				imageData[22] = "yes";
			
			if (selectedBayerPattern.equals("RGGB"))
				algorithm = "RGGB";
			else if (selectedBayerPattern.equals("GBRG"))
				algorithm = "GBRG";
			else if (selectedBayerPattern.equals("BGGR"))
				algorithm = "BGGR";
			else if (selectedBayerPattern.equals("GRBG"))
				algorithm = "GRBG";
			
			// Width and height are rounded down to even values by clearing the low bit test case.
			// For example, 4001 becomes 4000 and 3000 stays 3000.
			n = ((BufferedImage)imageData[1]).getWidth();
			m = ((BufferedImage)imageData[1]).getHeight();
			if ((n & 1) != 0) n -= 1;
			if ((m & 1) != 0) m -= 1;
			
			// Only the length of this array, 3, is used. It is passed to the hole fixer as the
			// band count.
			bandOffset = new int[] {0, 1, 2};
			
			// The converter receives the decoded image's raster, and the local reference is
			// cleared right after the handoff.
			outputImage = ((BufferedImage)imageData[1]).getRaster();
			
			converter = new MonochromeCfaConverter(outputImage, algorithm);
			outputImage = null;
			IntegrationController.cfaConverterExecutor.submit(converter);
			
			while (! converter.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
				if (isCancelled()) {
					converter.cancel(true);
					converter = null;
					return null;
				}
				
				// Conversion progress from 0 to 100 maps onto 25 to 65.
				setProgress((int)(25 + 0.4 * converter.getProgress()));
			}
			
			try {
				outputImage = converter.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			
			converter = null;
			
			if (isCancelled())
				return null;
			
			// The converted raster is wrapped in a new sRGB image that replaces entry 1, and entry
			// 3 records the colour model as "RGB".
			imageData[1] = null;
			imageData[1] = ColorImages.createSrgbImage(outputImage);
			outputImage = null;
			imageData[3] = "RGB";
			
			if (isCancelled())
				return null;
			
			setProgress(65);
			
			// As on the plain path, zero offsets go into entry 15 before calibration.
			int[] offsets = new int[] {0, 0, 0, 0};
			imageData[15] = offsets;
			
			if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
				CalibrationWorker2 worker = new CalibrationWorker2(imageData,
						biasFile, biasName, darkFile,
						darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
						darkScalingEnabled, darkScaleFactors, demosaicAlgorithm, (Double)imageData[18],
						(Double)imageData[17], adaptivePedestal,
						coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa,
						1);
				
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
			}
			
			if (isCancelled())
				return null;
			
			setProgress(74);
			
			imageData[15] = offsets;
			
			// Entry 21 is replaced with the converted image's width and height, overwriting the
			// loader's dimensions.
			imageData[21] = new int[] {((BufferedImage)imageData[1]).getWidth(),
					((BufferedImage)imageData[1]).getHeight()};
			
			if (extraSettings != null) {
				ImageNormalizer worker = new ImageNormalizer(imageData,
						(Boolean)extraSettings[3], (Object[][])extraSettings[0],
						frameIndex, normalizationMethod, neutralizeBackground, false, null,
						null, 0, 0, 0);
				
				IntegrationController.normalizerExecutor.submit(worker);
				while (! worker.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						worker.cancel(true);
						worker = null;
						return null;
					}
					
					// On the CFA path, normalization progress maps onto 74 to 85.
					setProgress((int)(74 + 0.11 * worker.getProgress()));
				}
				
				try {
					imageData = (Object[]) worker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				worker = null;
				
				if (isCancelled())
					return null;
			} else if ((extraSettings == null) & neutralizeBackground) {
				BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
				IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
				while (! neutralizer.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {}
					
					if (isCancelled()) {
						neutralizer.cancel(true);
						neutralizer = null;
						return null;
					}
					
					// Uses the same 74 to 85 mapping as the normalizer branch above.
					setProgress((int)(74 + 0.11 * neutralizer.getProgress()));
				}
				
				try {
					imageData = (Object[]) neutralizer.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				neutralizer = null;
				
				if (isCancelled())
					return null;
			}
			
			//fix "holes"
			CFAHoleFixer fixer = new CFAHoleFixer(algorithm, (BufferedImage)imageData[1], bandOffset.length);
			
			// The hole fixer runs after normalization with the same pattern string and a band
			// count of 3. Its progress maps onto 85 to 90.
			IntegrationController.cfaHoleFixerExecutor.submit(fixer);
			while (! fixer.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					fixer.cancel(true);
					return null;
				}
				
				setProgress((int)(85 + 0.05 * fixer.getProgress()));
			}
			
			try {
				imageData[1] = fixer.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			
			fixer = null;
			
			if (isCancelled())
				return null;
			
			setProgress(90);
			
			// The CFA image creator takes the hole-fixed image from entry 1, and its result
			// replaces that entry; progress maps onto 90 to 98.
			CfaImageCreator creator = new CfaImageCreator((BufferedImage)imageData[1]);
			
			IntegrationController.cfaImageCreatorExecutor.submit(creator);
			while (! creator.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					creator.cancel(true);
					return null;
				}
				
				setProgress((int)(90 + 0.08 * creator.getProgress()));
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
			
			if (isCancelled())
				return null;
		}
		
		// Both paths reach this point. Entry 16 records the source file before 100 percent is
		// reported.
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
