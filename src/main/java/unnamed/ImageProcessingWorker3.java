/*
 * Loads one frame image from disk, records its metadata and pixels in the shared imageData array,
 * and drives it through a chain of processing tasks, returning the filled array or null when
 * cancelled. Each stage is a task object submitted to a static executor on IntegrationController
 * and polled in a 1 ms sleep loop that also watches this task's cancel flag and advances its
 * progress. Single-band frames with forceCfa set are first split into three bands by
 * MonochromeCfaConverter, then demosaiced, cropped, channel-selected and optionally prepared for
 * Bayer drizzle; all other frames skip those steps. Both routes run calibration, channel scaling,
 * normalization or background neutralization, and alignment in that order, each stage reading or
 * replacing imageData.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Overrides prepareResult of ImageLoaderTask; imageData, extraSettings, frameTable, frameIndex,
 * seventhOption and the settings read below are inherited, since none is declared here.
 */
public class ImageProcessingWorker3 extends ImageLoaderTask {

/**
 * Forwards every setting unchanged to ImageLoaderTask; prepareResult later reads them back through
 * inherited fields of the same names.
 */
public ImageProcessingWorker3(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance,
		String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean flip, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, 
		File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] fitsHeaderData, int noOfFitsHeaders, Object[] masterFrameDisplayParameters,
		String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel,
		boolean calibFlatColorFilterMask, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType,
		boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix,
		boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa) {
	super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance,
			demosaicAlgorithm, selectedBayerPattern, forceCfa, flip, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName,
			useFlat, flatFile, flatName, alignFrame, fitsHeaderData, noOfFitsHeaders, masterFrameDisplayParameters,
			normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel,
			calibFlatColorFilterMask, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType,
			darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix,
			coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
}	
	
	/**
	 * Returns null as soon as cancellation is seen or the pixels cannot be read, otherwise
	 * imageData with the frame file in slot 16. A failing stage is turned into cancel(true), after
	 * a WorkerErrorDialog for an ExecutionException, so the next isCancelled check ends the
	 * method.
	 */
	@Override
	public Object[] prepareResult()  {
		
		// The cancel check runs before any file access, so a task cancelled while queued never
		// opens the frame.
		setProgress(5);
		if (isCancelled())
			return null;
		
		
	    // ImageLoader supplies only metadata here: its values are copied into slots 0, 2 and 17 to
	    // 22, and the pixels are read separately with ImageIO below.
	    ImageLoader imageLoader = new ImageLoader();

	    imageLoader.loadImage(frameFile, "PNG image");
		imageData[0] = imageLoader.getDateTaken();
		imageData[2] = imageLoader.getBitDepth();
		imageData[17] = imageLoader.getWidth();
		imageData[18] = imageLoader.getHeight();
		imageData[19] = imageLoader.getSourceName();
		imageData[20] = imageLoader.getCameraModel();
		imageData[21] = imageLoader.getDimensions();
		imageData[22] = imageLoader.getLensInfo();
		// clearData and dropping the reference release the loader once its metadata has been
		// copied.
		imageLoader.clearData();
		imageLoader = null;
		
	    try {
	    	imageData[1] = ImageIO.read(frameFile); 
	    } catch (IOException ex) {
	    	imageData[1] = null;
	    }
	    if (imageData[1] == null) {
	    	this.cancel(true);
	    	return null;
	    }
	    
	    // ImageIO.read succeeded here. A read failure, or a format it cannot decode (null), cancels
	    // the task above.
	    int noOfBands = ((BufferedImage) imageData[1]).getRaster().getNumBands();
	    
	    
		// Four-band rasters go through ImageLoaderTask.copyImage first, so the maximum in slot 23
		// is taken from the copied image rather than the one ImageIO returned.
		if (noOfBands == 4)
			imageData = ImageLoaderTask.copyImage(imageData);
	    imageData[23] = StatisticsUtils.maxPixelValue(imageData);

	    // Two routes. Multi-band images, or any image when forceCfa is false, go through calibration,
	    // channel scaling, normalization and alignment directly. Single-band images with forceCfa set
	    // are first treated as a colour filter array mosaic and split into three bands.
	    if ((!forceCfa) | (noOfBands > 1)) {
		    
			// This route crops nothing, so all four margins are zero; the same array is stored in
			// slot 15 again before normalization.
			int[] croppedBorders = 
		    		{0,
		    		 0,
		    		 0,
		    		 0};
			imageData[15] = croppedBorders;
			
		    
		    // The single | evaluates every flag, but any one being true is enough to run
		    // calibration; with all false the frame goes straight to channel scaling.
		    if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {

		    	// *** Kalibrera ljusbild ***
		    	CalibrationWorker2 cWC = new CalibrationWorker2(imageData,
																biasFile,
																biasName,
																darkFile,
																darkName,
																flatFile,
																flatName,
																badPixelMapFile,
																badPixelMapName,
																darkScalingEnabled,
																darkScaleFactors,
																demosaicAlgorithm,
																(Double)imageData[18],
																(Double)imageData[17],
																adaptivePedestal,
																coldColumnEnabled,
																coldColumnKappa,
																hotColumnEnabled,
																hotColumnKappa,
																hotPixelEnabled,
																hotPixelKappa,
																1.0);
																
	
		    	// Calibration runs on calibrationExecutor while this thread polls every
		    	// millisecond; an interrupt during the sleep is ignored, and only this task's own
		    	// cancel flag ends the wait, cancelling the calibration task with interruption.
		    	IntegrationController.calibrationExecutor.submit(cWC);
		        while (!cWC.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            if (isCancelled()) {cWC.cancel(true); return null;}
		        }        
		        
				// get() is reached only after isDone, so it returns at once; it rethrows a failure
				// as ExecutionException or a cancelled subtask as CancellationException.
				try {
					cWC.get();
					// Slot 42 receives the scale factors only with dark scaling on and only when
					// get() succeeded, since any exception skips this line.
					if (darkScalingEnabled)
						imageData[42] = cWC.getScaleFactors();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					// The string only labels the failing stage in the error dialog; each stage
					// below passes its own label.
					WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
				cWC = null;
				
				// Every catch branch above cancels this task, so this check turns a failed
				// calibration into a null result.
				if (isCancelled())
					return null;
		    }

	        
		    // *** Kanalförstärkning ***
		    ChannelScaleWorker cMW = new ChannelScaleWorker(imageData,
															redBalance,
															greenBalance,
															greenBalance, 
															blueBalance);
		    
	        // Channel scaling follows calibration on the same imageData; the balances go in as
	        // red, green, green, blue.
	        IntegrationController.channelScaleExecutor.submit(cMW);
	        while (!cMW.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {
	            	
	            }
	            
	            if (isCancelled()) {
	            	cMW.cancel(true);
	            	cMW = null;
	            	return null;
	            }
	        }  
	        
			// As with calibration, the value of get() is discarded; only its exceptions matter,
			// and each one cancels this task.
			try {
				cMW.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
			cMW = null;
			
			if (isCancelled())
				return null;
			
			if (isCancelled()) {
			    return null;
			}
			// 65 marks channel scaling done on this route; normalization or neutralization then
			// reports from 65 upward.
			setProgress(65);
			
	    // *** Normalisering av stjärnfält ***
		    imageData[15] = croppedBorders;
		    // extraSettings picks the stage: when present, its slot 3 must hold a Boolean and slot
		    // 0 an Object[][] or the casts throw ClassCastException; when absent, neutralization
		    // runs only if neutralizeBackground is set, and otherwise neither runs.
		    if (extraSettings != null) {
		    	ImageNormalizer normalizer = new ImageNormalizer(imageData,
						(Boolean)extraSettings[3],
						(Object[][])extraSettings[0],
						frameIndex,
						normalizationMethod,
						neutralizeBackground,
						false,
						null,
						null,
						0,
						0,
						0.0);
	 
		    	
		        // Unlike the calibration loop, an interrupt during the sleep here cancels the
		        // normalizer and returns null at once, and isCancelled is not polled inside the
		        // loop.
		        IntegrationController.normalizerExecutor.submit(normalizer);
		        while (!normalizer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	normalizer.cancel(true);
		            	normalizer = null;
		            	return null;
		            }
		            // Normalizer progress is scaled by 0.07 and offset by 65, so a reported 50
		            // gives (int)68.5, shown as 68.
		            setProgress((int)(normalizer.getProgress() * 0.07 + 65));
		        }  

		        
		        try {
					// The normalizer returns a replacement array that becomes imageData from here
					// on; if get() throws, imageData keeps its old value but the task is cancelled
					// and the check below returns null.
					imageData = (Object[]) normalizer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        normalizer = null;
		        
		        if (isCancelled())
					return null;
	            
		    } else if ((extraSettings == null) & (neutralizeBackground)) {

    	  	// Neutralization replaces imageData with its result in the same way and shares the
    	  	// progress band starting at 65.
    	  	BackgroundNeutralizer bN = new BackgroundNeutralizer(imageData);
	        IntegrationController.backgroundNeutralizerExecutor.submit(bN);
	        while (!bN.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {}
	            if (isCancelled()) {bN.cancel(true); return null;}
	            setProgress((int)(bN.getProgress() * 0.07 + 65));
	        } 
	        
	        
	        try {
	        	imageData = (Object[]) bN.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
	        bN = null;
		        
	        if (isCancelled())
	        	return null;
		    

	        
		    }

		    if (isCancelled()) {
		    	return null;
		    }
		    
		    // 73 is reported once normalization or neutralization is over, before alignment
		    // begins.
		    setProgress(73);
		        
				
			// *** Sammanfoga, inrikta led ***
		    if ((alignFrame) && (frameTable != null)) {
		    	// Alignment needs both alignFrame and a non-null frameTable; otherwise the frame
		    	// is returned unaligned. The task gets frameTable, frameIndex, the composition and
		    	// drizzle settings and both projection matrices, and its result replaces
		    	// imageData.
		    	AlignAndResampleTask aRT = new AlignAndResampleTask(imageData,
        								frameTable,
        								frameIndex,
        								compositionMode,
        								interpolationKernel,
        								drizzleIntegration,
        								dropSize,
        								drizzleKernel,
        								bayerDrizzle,
        								integrationScale,
        								seventhOption,
        								projectionMethod,
        								compositionSource,
        								useMultiBandBlending,
        								multiBandBlendingPercent,
        								false,
        								-1,
        								projectionMatrix,
        								inverseProjectionMatrix);
		    	
		        IntegrationController.alignResampleExecutor.submit(aRT);
		        while (!aRT.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	aRT.cancel(true);
		            	aRT = null;
		            	return null;
		            }
		           
		            // Alignment reports from 75 at 0.24 per unit, so a reported 50 shows 87.
		            setProgress((int)(aRT.getProgress() * 0.24 + 75));
		        } 
		        
		        
		        try {
		        	imageData = (Object[]) aRT.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
					this.cancel(true);
			    } catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        aRT = null;
		        
		        if (isCancelled())
					return null;
		    }
		
    } else if (forceCfa && (noOfBands == 1)) {
	    int j = 0;
	    // RGGB is the pattern used when neither slot 22 nor selectedBayerPattern names one of the
	    // listed patterns.
	    String CFAPattern = new String("RGGB");
	    // In this branch forceCfa is true, so slot 22, which held the loader's lens info, is
	    // overwritten with "yes" before the chain below reads it.
	    if (forceCfa)
		    imageData[22] = "yes";
	    boolean xtransFlag = false;
		    
		    String tempCFAPattern = (String) imageData[22];

		    if (tempCFAPattern.equals("yes")) {
		    	forceCfa = true;
			} else if (tempCFAPattern.equals("RGGB")) {
				forceCfa = true;
				CFAPattern = "RGGB";
			} else if (tempCFAPattern.equals("GBRG")) {
		    	forceCfa = true;
				CFAPattern = "GBRG";
		    } else if (tempCFAPattern.equals("BGGR")) {
		    	forceCfa = true;
				CFAPattern = "BGGR";
		    } else if (tempCFAPattern.equals("GRBG")) {
		    	forceCfa = true;
				CFAPattern = "GRBG";
		    } else if (tempCFAPattern.equals("RBGGGGBRGGGGRBGG")) {
		    	forceCfa = true;
				CFAPattern = "RBGGGGBRGGGGRBGG";
				xtransFlag  = true;
		    } else if (tempCFAPattern.equals("GBRGGBGRBGGRGBRG")) {
		    	forceCfa = true;
				CFAPattern = "GBRGGBGRBGGRGBRG";
				xtransFlag  = true;
		    } else if (tempCFAPattern.equals("GGGGBRGGGGRBGGGG")) {
		    	forceCfa = true;
				CFAPattern = "GGGGBRGGGGRBGGGG";
				xtransFlag  = true;
		    }
		    

		    // selectedBayerPattern takes precedence: any of the seven listed strings replaces
		    // CFAPattern, and the three 16-character ones also set xtransFlag, which later selects
		    // the xTransBorders margins and is passed to DemosaicWorker6; an unlisted value keeps
		    // the earlier choice.
		    if (selectedBayerPattern.equals("RGGB")) {
				CFAPattern = "RGGB";
		    } else if (selectedBayerPattern.equals("GBRG")) {
				CFAPattern = "GBRG";
		    } else if (selectedBayerPattern.equals("BGGR")) {
				CFAPattern = "BGGR";
		    } else if (selectedBayerPattern.equals("GRBG")) {
				CFAPattern = "GRBG";
		    } else if (selectedBayerPattern.equals("RBGGGGBRGGGGRBGG")) {
				CFAPattern = "RBGGGGBRGGGGRBGG";
				xtransFlag  = true;
		    } else if (selectedBayerPattern.equals("GBRGGBGRBGGRGBRG")) {
				CFAPattern = "GBRGGBGRBGGRGBRG";
				xtransFlag  = true;
		    } else if (selectedBayerPattern.equals("GGGGBRGGGGRBGGGG")) {
				CFAPattern = "GGGGBRGGGGRBGGGG";
				xtransFlag  = true;
		    }

		    
		    int width = ((BufferedImage) imageData[1]).getWidth();
		    int height = ((BufferedImage) imageData[1]).getHeight();
		    int newImageWidth = 0;
		    int newImageHeight = 0;
		    // Dimensions are rounded down to even: a width of 4001 gives 4000, while 4000 stays
		    // 4000.
		    if ((width & 1) == 0)		    
		    	newImageWidth = width;
		    else
		    	newImageWidth = width -1;
		    
		    if ((height & 1) == 0)
		    	newImageHeight = height;
		    else
		    	newImageHeight = height -1;

		    
		    // Three band indices, so noOfBayerBands is 3; that count is later given to
		    // CFAHoleFixer.
		    int[] bayerBandNo = {0, 1, 2};
		    int noOfBayerBands = bayerBandNo.length;
		    
		    // The single-band raster from slot 1 is handed to MonochromeCfaConverter with the
		    // chosen pattern; its result is the raster the later stages read.
		    WritableRaster tempRaster = ((BufferedImage) imageData[1]).getRaster();
		    MonochromeCfaConverter mTTBR = new MonochromeCfaConverter(tempRaster, CFAPattern);
			IntegrationController.cfaConverterExecutor.submit(mTTBR);  

	        while (!mTTBR.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {
            	}
	            
	            if (isCancelled()) {mTTBR.cancel(true); return null;}
	            // Conversion progress maps to 25 plus 0.4 per unit, so a reported 50 shows 45, the
	            // value also set once the sRGB image exists.
	            setProgress((int)(25 + 0.4 * mTTBR.getProgress()));
	        }
	        
			WritableRaster bayerRaster = null;
	        try {
	        	// bayerRaster stays null if get() throws; the cancel in every catch branch makes
	        	// the next check return before it is used.
	        	bayerRaster = mTTBR.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
	        mTTBR = null;
		   
	        if (isCancelled())
	        	return null;
	        
	    	// Slot 1 is cleared first, so imageData no longer refers to the single-band image
	    	// while the sRGB image is built from the converted raster.
	    	imageData[1] = null;
	    	imageData[1] = ColorImages.createSrgbImage(bayerRaster); 
		    
		    // Slot 3 is set to "RGB" once slot 1 holds the image built from the converted raster.
		    imageData[3] = "RGB";
	        
			if (isCancelled()) {
			    return null;
			}
		    setProgress(45);
		
		    
		    
		    
			// Margins are chosen by mosaic type, bayerBorders when xtransFlag is false and
			// xTransBorders when it is true, each read as left, right, top and bottom in that
			// order, as the crop below uses them.
			int[] croppedBorders = 
		    		{0,
		    		 0,
		    		 0,
		    		 0};
			if (!xtransFlag) {
				if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
					croppedBorders[0] = AstroPixelProcessor.bayerBorders[0];
					croppedBorders[1] = AstroPixelProcessor.bayerBorders[1];
					croppedBorders[2] = AstroPixelProcessor.bayerBorders[2];
					croppedBorders[3] = AstroPixelProcessor.bayerBorders[3];
				} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
					croppedBorders[0] = AstroPixelProcessor.bayerBorders[0] / 2;
					croppedBorders[1] = AstroPixelProcessor.bayerBorders[1] / 2;
					croppedBorders[2] = AstroPixelProcessor.bayerBorders[2] / 2;
					croppedBorders[3] = AstroPixelProcessor.bayerBorders[3] / 2;
				} else {
					croppedBorders[0] = AstroPixelProcessor.bayerBorders[0];
					croppedBorders[1] = AstroPixelProcessor.bayerBorders[1];
					croppedBorders[2] = AstroPixelProcessor.bayerBorders[2];
					croppedBorders[3] = AstroPixelProcessor.bayerBorders[3];
				}
			} else {
				if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
					croppedBorders[0] = AstroPixelProcessor.xTransBorders[0];
					croppedBorders[1] = AstroPixelProcessor.xTransBorders[1];
					croppedBorders[2] = AstroPixelProcessor.xTransBorders[2];
					croppedBorders[3] = AstroPixelProcessor.xTransBorders[3];
				} else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
					croppedBorders[0] = AstroPixelProcessor.xTransBorders[0] / 2;
					croppedBorders[1] = AstroPixelProcessor.xTransBorders[1] / 2;
					croppedBorders[2] = AstroPixelProcessor.xTransBorders[2] / 2;
					croppedBorders[3] = AstroPixelProcessor.xTransBorders[3] / 2;
				} else {
					croppedBorders[0] = AstroPixelProcessor.xTransBorders[0];
					croppedBorders[1] = AstroPixelProcessor.xTransBorders[1];
					croppedBorders[2] = AstroPixelProcessor.xTransBorders[2];
					croppedBorders[3] = AstroPixelProcessor.xTransBorders[3];
				}
			}
			// Crop margins as chosen here, used for the final sub-image
			int leftCrop = croppedBorders[0];
			int rightCrop = croppedBorders[1];
			int topCrop = croppedBorders[2];
			int bottomCrop = croppedBorders[3];
			
		    // Slot 15 receives the margins before calibration, so they are already in imageData
		    // when calibration and channel scaling run.
		    imageData[15] = croppedBorders;

		    // On this route calibration and channel scaling run before demosaicing, with the same
		    // polling and error handling as the other route.
		    if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
		    	// *** Kalibrera ljusbild ***
		    	CalibrationWorker2 cWC = new CalibrationWorker2(imageData,
		    									biasFile,
		    									biasName,
		    									darkFile,
		    									darkName,
		    									flatFile,
		    									flatName,
		    									badPixelMapFile,
		    									badPixelMapName,
		    									darkScalingEnabled,
		    									darkScaleFactors,
		    									demosaicAlgorithm,
		    									(Double)imageData[18],
		    									(Double)imageData[17],
		    									adaptivePedestal,
		    									coldColumnEnabled,
		    									coldColumnKappa,
		    									hotColumnEnabled,
		    									hotColumnKappa,
		    									hotPixelEnabled,
		    									hotPixelKappa,
		    									1.0);
		    	

		    	IntegrationController.calibrationExecutor.submit(cWC);
		        while (!cWC.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            
		            if (isCancelled()) {cWC.cancel(true); return null;}
		        }        
		        
				try {
					cWC.get();
					if (darkScalingEnabled)
						imageData[42] = cWC.getScaleFactors();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
				cWC = null;
				
				if (isCancelled())
					return null;
		    }

	        // *** Kanalförstärkning ***
		    ChannelScaleWorker cMW = new ChannelScaleWorker(imageData,
															redBalance,
															greenBalance,
															greenBalance,
															blueBalance);
		    
	        IntegrationController.channelScaleExecutor.submit(cMW);
	        while (!cMW.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {
	            	
	            }
	            
	            if (isCancelled()) {
	            	cMW.cancel(true);
	            	cMW = null;
	            	return null;
	            }
	        }  
	        
			try {
				cMW.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
			cMW = null;

			if (isCancelled())
				return null;
			
			// 65 follows channel scaling here; the demosaic stage that comes next reports no
			// progress of its own.
			setProgress(65);
			
			if (isCancelled())
				return null;
			
		    // DemosaicWorker6 receives the converted raster, the algorithm, the pattern and
		    // xtransFlag.
		    DemosaicWorker6 dW = new DemosaicWorker6(bayerRaster,
							   						 demosaicAlgorithm,
							   						 CFAPattern,
							   						 false,
							   						 xtransFlag,
							   						 false);
		    
	        IntegrationController.demosaicExecutor.submit(dW);
	        while (!dW.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {}
	            
	            if (isCancelled()) {dW.cancel(true); return null;}
	        }
	        
	        // The converted raster is no longer needed once demosaicing has finished, so its
	        // reference is dropped before get() is read.
	        bayerRaster = null;
	        try {
	        	WritableRaster demosaicedRaster = (WritableRaster) dW.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
	        dW = null;
	        
	        if (isCancelled())
				return null;

	        // Cropped size is the image size minus both margins: if every margin were 4, a 6000 by
	        // 4000 image would become 5992 by 3992; getSubimage throws if that region does not lie
	        // inside the image.
	        int croppedWidth = ((BufferedImage)imageData[1]).getWidth() - leftCrop - rightCrop;
	        int croppedHeight = ((BufferedImage)imageData[1]).getHeight() - topCrop - bottomCrop;
	        // getSubimage shares its pixel data with the uncropped image rather than copying it.
	        imageData[1] = ((BufferedImage)imageData[1]).getSubimage(leftCrop,
																		 topCrop,
																		 croppedWidth,
																		 croppedHeight);
	        imageData[15] = croppedBorders;
	        int[] imageSize = {croppedWidth, croppedHeight};
	        // Slot 21, first filled from the loader's dimensions, is replaced by the cropped
	        // {width, height}, so later stages see the new size.
	        imageData[21] = imageSize;
	        croppedBorders = null;
	        imageSize = null;
	        
	        if (isCancelled())
	        	return null;
	        
			setProgress(70);
			
			    
		    
		    
		    // Channel choice by list entry: 5, 7, 9 and 12 keep band 0, 6 keeps band 2, 8 and 13
		    // combine bands 1 and 2, and 11 goes through toMonochrome; any other algorithm keeps
		    // all bands, and each call returns a replacement array.
		    if ((demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]))
					| (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]))
					| (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9]))
							) {
				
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
		    
		    
		    
		    // *** Normalisering av stjärnfält ***
		    if (extraSettings != null) {
		    	// Normalization on this route reports from 70 at 0.02 per unit, so a reported 50
		    	// shows 71; the casts on extraSettings need the same types as on the other route.
		    	ImageNormalizer normalizer = new ImageNormalizer(imageData,
		    					(Boolean)extraSettings[3],
		    					(Object[][])extraSettings[0],
		    					frameIndex,
		    					normalizationMethod,
		    					neutralizeBackground,
		    					false,
		    					null,
		    					null,
		    					0,
		    					0,
		    					0.0);
		    	
		        IntegrationController.normalizerExecutor.submit(normalizer);
		        while (!normalizer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	normalizer.cancel(true);
		            	normalizer = null;
		            	return null;
		            }
		            
		            setProgress((int)(normalizer.getProgress() * 0.02 + 70));
		        }  

		        
		        try {
					imageData = (Object[]) normalizer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        normalizer = null;
		        
		        if (isCancelled())
					return null;
	            
		        
		    } else if ((extraSettings == null) & (neutralizeBackground)) {

		    	// Neutralization shares that band, starting at 70, and replaces imageData with its
		    	// result.
		    	BackgroundNeutralizer bN = new BackgroundNeutralizer(imageData);
		        IntegrationController.backgroundNeutralizerExecutor.submit(bN);
		        while (!bN.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            if (isCancelled()) {bN.cancel(true); return null;}
		            setProgress((int)(bN.getProgress() * 0.02 + 70));
		        } 
		        
		        
		        try {
		        	imageData = (Object[]) bN.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
		        bN = null;
			        
		        if (isCancelled())
		        	return null;
			    
		    }
		    
	        

		 // *** Reducera Bayer-mönster till Bayer drizzle ***
		    if ((demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]))
		    		|| (demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle"))
		    		|| (demosaicAlgorithm.equals("Oxygen III Bayer Drizzle"))
		    		|| (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle"))
		    		|| (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle"))
		    		|| (demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
		    		|| (demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
		    		) {							
		    	
				// Reached when the algorithm is list entry 0 or one of six named drizzle modes;
				// CFAHoleFixer gets the pattern, the current image and the band count of 3, and
				// its result replaces slot 1 only.
				CFAHoleFixer CFAHoleFixer = new CFAHoleFixer(CFAPattern, (BufferedImage) imageData[1], noOfBayerBands);
		    	IntegrationController.cfaHoleFixerExecutor.submit(CFAHoleFixer);
		        while (!CFAHoleFixer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	CFAHoleFixer.cancel(true);
		            	CFAHoleFixer = null;
		            	return null;
		            }
		            
		            // Hole fixing reports from 72 at 0.06 per unit, so a reported 50 shows 75.
		            setProgress((int)(72 + CFAHoleFixer.getProgress() * 0.06));
		        } 
		        
		        try {
		        	imageData[1] = CFAHoleFixer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        CFAHoleFixer = null;; 
		        
		        if (isCancelled())
		        	return null;
		        
		        // Entry 0 with seventhOption false passes the image through CfaImageCreator;
		        // otherwise the named modes below pick bands, and a case matching none of them
		        // keeps the hole-fixed image.
		        if ((demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) && (!seventhOption)){

		        	CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)imageData[1]);
		        	IntegrationController.cfaImageCreatorExecutor.submit(cfaImageCreator);
			        while (!cfaImageCreator.isDone()) {
			            try {
			                Thread.sleep(1);
			            } catch(InterruptedException e) {
			            	cfaImageCreator.cancel(true);
			            	cfaImageCreator = null;
			            	return null;
			            }
			            
			            // Image creation reports from 78 at 0.05 per unit, so a reported 50 shows
			            // (int)80.5, which is 80.
			            setProgress((int)(78 + cfaImageCreator.getProgress() * 0.05));
			        }
			        
			        
			        try {
			        	imageData[1] = cfaImageCreator.get();
					} catch (InterruptedException ignore) {
						this.cancel(true);
				    } catch (java.util.concurrent.ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
						this.cancel(true);
					} catch (java.util.concurrent.CancellationException e) {
				    	this.cancel(true);
				    }
			        cfaImageCreator = null;
			        
			        if (isCancelled())
			        	return null;
		        } else if (	(demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle"))
			        		| (demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
		        ) {
					// The H-alpha SulfurII NitrogenII and Ha-OIII Extract H-alpha modes keep band
					// 0; the branches below combine bands 1 and 2, keep band 2, or call
					// toMonochrome for the remaining named modes.
					imageData = ChannelSelector.extractChannel(imageData, 0);
		        } else if (	(demosaicAlgorithm.equals("Oxygen III Bayer Drizzle"))
		        			| (demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
				){
					imageData = ChannelSelector.combineChannels(imageData, 1, 2);
		        } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
					imageData = ChannelSelector.extractChannel(imageData, 2);
		        } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
					imageData = ChannelSelector.toMonochrome(imageData);
		        }
		    }
		    
		            
		    if (isCancelled())
		    	return null;
		    
		    // 83 marks the end of the mosaic-specific steps; alignment then reports from 85 at
		    // 0.14 per unit, so a reported 50 shows 92.
		    setProgress(83);
			
			// *** Sammanfoga, inrikta led ***
		    if ((alignFrame) && (frameTable != null)) {
		    	// Same alignment call as on the other route, gated by alignFrame and a non-null
		    	// frameTable, with its result replacing imageData.
		    	AlignAndResampleTask aRT = new AlignAndResampleTask(imageData,
        								frameTable,
        								frameIndex,
        								compositionMode,
        								interpolationKernel,
        								drizzleIntegration,
        								dropSize,
        								drizzleKernel,
        								bayerDrizzle,
        								integrationScale,
        								seventhOption,
        								projectionMethod,
        								compositionSource,
        								useMultiBandBlending,
        								multiBandBlendingPercent,
        								false,
        								-1,
        								projectionMatrix,
        								inverseProjectionMatrix);
	    	
		        IntegrationController.alignResampleExecutor.submit(aRT);
		        while (!aRT.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	aRT.cancel(true);
		            	aRT = null;
		            	return null;
		            }
		           
		            setProgress((int)(aRT.getProgress() * 0.14 + 85));
		        } 
		        
		        try {
		        	imageData = (Object[]) aRT.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
					this.cancel(true);
			    } catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        aRT = null;
		        
		        if (isCancelled())
					return null;
		    }
		    
    }    

    // Lägg till öppna filens sökväg i result arrayen
    imageData[16] = frameFile;
    
	// Progress reaches 100 only when every stage finished without cancellation; each early return
	// above yields null, so callers see slot 16 holding the frame file only on success.
	setProgress(100);
    return imageData;
}
        
	
	/**
	 * Runs the whole pipeline by delegating to prepareResult, whose null result signals
	 * cancellation, a stage failure or an unreadable file.
	 */
	@Override
	public Object doInBackground() {
		return prepareResult();
	}
	
}
