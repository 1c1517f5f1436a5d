package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Loads one image file and runs it through a fixed pipeline of background workers, filling slots
 * of the inherited rawMetaData array. prepareResult returns that array, or null as soon as the
 * task is cancelled.
 */
public class ImageProcessingWorker3 extends ImageLoaderTask {

public ImageProcessingWorker3(File sourceFile, double gain, double gamma, double saturation, boolean restretch,
		String title, String description, boolean colorSaturate, boolean flip, boolean lockgamma, File calibFlatRawImageFile, String calibFlatRawImageFileStr, boolean calibFlatUseMaster, File calibDarkRawImageFile, String calibDarkRawImageFileStr, boolean calibDarkUseMaster, 
		File calibBiasRawImageFile, String calibBiasRawImageFileStr, boolean calibCrop, File calibRedactionMaskRawImageFile, String calibRedactionMaskRawImageFileStr, boolean calibrationSuccessFlag, Object[][][] fitsHeaderData, int noOfFitsHeaders, Object[] masterFrameDisplayParameters,
		String calibTelescope, String calibObserver, boolean calibLockBalance, boolean calibLockWhite, boolean calibFlatUseDust, double calibBackgroundRaw, double calibPointSource, String chosenTheme,
		boolean calibFlatColorFilterMask, String calibFlatColorSpace, String calibDarkColorSpace, String calibBiasColorSpace, String calibMaskColorSpace, String calibObjectFilter, boolean calibBayerPixelSelection, double colorSumGamma, String kernelMethod,
		boolean ratio, double[] chromaticAberrationQuadrantRatios, boolean calibSkip, double[][] colorFilterMask, double[][] calibOverscanSplines,
		boolean biasPixelsLocationInPercent, double biasPixelValuePoint8Percent, boolean biasPixelOnlyInQuadrant23, double deBayerPreMainStretchFactorRedBlue, boolean deBayerPreMainStretchFactorRedGreen, double formerIntensity) {
	super(sourceFile, gain, gamma, saturation, restretch,
			title, description, colorSaturate, flip, lockgamma, calibFlatRawImageFile, calibFlatRawImageFileStr, calibFlatUseMaster, calibDarkRawImageFile, calibDarkRawImageFileStr, calibDarkUseMaster, calibBiasRawImageFile, calibBiasRawImageFileStr,
			calibCrop, calibRedactionMaskRawImageFile, calibRedactionMaskRawImageFileStr, calibrationSuccessFlag, fitsHeaderData, noOfFitsHeaders, masterFrameDisplayParameters,
			calibTelescope, calibObserver, calibLockBalance, calibLockWhite, calibFlatUseDust, calibBackgroundRaw, calibPointSource, chosenTheme,
			calibFlatColorFilterMask, calibFlatColorSpace, calibDarkColorSpace, calibBiasColorSpace, calibMaskColorSpace, calibObjectFilter, calibBayerPixelSelection, colorSumGamma, kernelMethod,
			ratio, chromaticAberrationQuadrantRatios, calibSkip, colorFilterMask, calibOverscanSplines,
			biasPixelsLocationInPercent, biasPixelValuePoint8Percent, biasPixelOnlyInQuadrant23, deBayerPreMainStretchFactorRedBlue, deBayerPreMainStretchFactorRedGreen, formerIntensity);
}	
	
	@Override
	public Object[] prepareResult()  {
		
		setProgress(5);
		if (isCancelled())
			return null;
		
		
	    ImageLoader imageLoader = new ImageLoader();

	    imageLoader.loadImage(sourceFile, "PNG image");
		rawMetaData[0] = imageLoader.getDateTaken();
		rawMetaData[2] = imageLoader.getBitDepth();
		rawMetaData[17] = imageLoader.getWidth();
		rawMetaData[18] = imageLoader.getHeight();
		rawMetaData[19] = imageLoader.getSourceName();
		rawMetaData[20] = imageLoader.getCameraModel();
		rawMetaData[21] = imageLoader.getDimensions();
		rawMetaData[22] = imageLoader.getLensInfo();
		imageLoader.clearData();
		imageLoader = null;
		
	    try {
	    	rawMetaData[1] = ImageIO.read(sourceFile); 
	    } catch (IOException ex) {}
	    
	    // This assumes ImageIO.read succeeded. The IOException above is swallowed, so after a read
	    // failure slot 1 keeps its earlier value, and if that is null this cast throws
	    // NullPointerException. ImageIO.read also returns null for formats it cannot decode.
	    int noOfBands = ((BufferedImage) rawMetaData[1]).getRaster().getNumBands();
	    
	    
		// Images with four bands are passed through copyImage before the maximum pixel value is
		// measured.
		if (noOfBands == 4)
			rawMetaData = ImageLoaderTask.copyImage(rawMetaData);
	    // Slot 23 holds the maximum pixel value, taken after any copy. The later workers receive
	    // the whole array.
	    rawMetaData[23] = StatisticsUtils.maxPixelValue(rawMetaData);

	    // Two routes. Multi-band images, or any image when ratio is false, go through calibration,
	    // channel scaling, normalization and alignment directly. Single-band images with ratio set
	    // are first treated as a colour filter array mosaic and split into three bands.
	    if ((!ratio) | (noOfBands > 1)) {
		    
			int[] croppedBorders = 
		    		{0,
		    		 0,
		    		 0,
		    		 0};
			rawMetaData[15] = croppedBorders;
			
		    
		    // Calibration runs only if at least one of these flags is set. The non-short-circuit |
		    // still evaluates every operand.
		    if (sharpen | invert | grayScale | smooth | clipRaw | calibSkip | binning) {

		    	// *** Kalibrera ljusbild ***
		    	CalibrationWorker2 cWC = new CalibrationWorker2(rawMetaData,
																calibFlatRawImageFile,
																filename,
																calibRedactionMaskRawImageFile,
																calibTelescope,
																calibBiasRawImageFile,
																calibObserver,
																calibDarkRawImageFile,
																calibObjectFilter,
																calibrationSuccessFlag,
																chromaticAberrationQuadrantRatios,
																decodeCFAPattern,
																(Double)rawMetaData[18],
																(Double)rawMetaData[17],
																chosenTheme,
																clipRaw,
																pureBias,
																calibSkip,
																searchPercentage,
																binning,
																kernelMethod,
																1.0);
																
	
		    	WorkerExecutors.calibrationExecutor.submit(cWC);
		        // Each stage follows the same pattern. Submit it to its own executor, then poll
		        // every millisecond so this task's cancellation can cancel the child. After that,
		        // call get: an ExecutionException is reported and cancels this task, and an
		        // interrupt or cancellation cancels it silently.
		        while (!cWC.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            if (isCancelled()) {cWC.cancel(true); return null;}
		        }        
		        
				try {
					cWC.get();
					// The scale factors go into slot 42 only when calibrationSuccessFlag was
					// passed in as true.
					if (calibrationSuccessFlag)
						rawMetaData[42] = cWC.getScaleFactors();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("LightFrameCalibration"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
				cWC = null;
				
				if (isCancelled())
					return null;
		    }

	        
		    // *** Kanalförstärkning ***
		    ChannelScaleWorker cMW = new ChannelScaleWorker(rawMetaData,
															gain,
															saturation,
															saturation, 
															colorSumGamma);
		    
	        WorkerExecutors.channelScaleExecutor.submit(cMW);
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
				WorkerErrorHandler.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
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
			setProgress(65);
			
	    // *** Normalisering av stjärnfält ***
		    rawMetaData[15] = croppedBorders;
		    if (masterFrameDisplayParameters != null) {
		    	ImageNormalizer normalizer = new ImageNormalizer(rawMetaData,
						(Boolean)masterFrameDisplayParameters[3],
						(Object[][])masterFrameDisplayParameters[0],
						noOfFitsHeaders,
						description,
						lockgamma,
						false,
						null,
						null,
						0,
						0,
						0.0);
	 
		    	
		        WorkerExecutors.normalizerExecutor.submit(normalizer);
		        while (!normalizer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	normalizer.cancel(true);
		            	normalizer = null;
		            	return null;
		            }
		            // Normalization progress 0 to 100 maps onto roughly 65 to 72 overall. For
		            // example, 50 gives 68.
		            setProgress((int)(normalizer.getProgress() * 0.07 + 65));
		        }  

		        
		        try {
					// The normalizer returns a replacement array, so slot contents written earlier
					// survive only if it copies them over.
					rawMetaData = (Object[]) normalizer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("ImageNormalizer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        normalizer = null;
		        
		        if (isCancelled())
					return null;
	            
		    } else if ((masterFrameDisplayParameters == null) & (lockgamma)) {

    	  	BackgroundNeutralizer bN = new BackgroundNeutralizer(rawMetaData);
	        WorkerExecutors.backgroundNeutralizerExecutor.submit(bN);
	        while (!bN.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {}
	            if (isCancelled()) {bN.cancel(true); return null;}
	            setProgress((int)(bN.getProgress() * 0.07 + 65));
	        } 
	        
	        
	        try {
	        	rawMetaData = (Object[]) bN.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorHandler.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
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
		    
		    setProgress(73);
		        
				
			// *** Sammanfoga, inrikta led ***
		    if ((imageStartMode) && (alignColorFrame != null)) {
		    	AlignAndResampleTask aRT = new AlignAndResampleTask(rawMetaData,
        								alignColorFrame,
        								noOfFitsHeaders,
        								customChart,
        								colorTempIntensityFilePath,
        								getPixelsInPercent,
        								titleText,
        								markBlob,
        								origoCornerImages,
        								exposure,
        								verbose,
        								calibLockBalance,
        								calibLockWhite,
        								calibFlatUseDust,
        								minMaxLevels,
        								false,
        								-1,
        								resampleMethod,
        								distortionRadii);
		    	
		        WorkerExecutors.alignExecutor.submit(aRT);
		        while (!aRT.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	aRT.cancel(true);
		            	aRT = null;
		            	return null;
		            }
		           
		            setProgress((int)(aRT.getProgress() * 0.24 + 75));
		        } 
		        
		        
		        try {
		        	rawMetaData = (Object[]) aRT.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("AlignAndResampler"));
					this.cancel(true);
			    } catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        aRT = null;
		        
		        if (isCancelled())
					return null;
		    }
		
    } else if (ratio && (noOfBands == 1)) {
	    int j = 0;
	    String CFAPattern = new String("RGGB");
	    if (ratio)
		    rawMetaData[22] = "yes";
	    boolean xtransFlag = false;
		    
		    String tempCFAPattern = (String) rawMetaData[22];

		    // An earlier line has just written "yes" into slot 22, so this first branch always
		    // matches and the pattern stays "RGGB". The other branches are only reached if that
		    // assignment is removed.
		    if (tempCFAPattern.equals("yes")) {
		    	ratio = true;
			} else if (tempCFAPattern.equals("RGGB")) {
				ratio = true;
				CFAPattern = "RGGB";
			} else if (tempCFAPattern.equals("GBRG")) {
		    	ratio = true;
				CFAPattern = "GBRG";
		    } else if (tempCFAPattern.equals("BGGR")) {
		    	ratio = true;
				CFAPattern = "BGGR";
		    } else if (tempCFAPattern.equals("GRBG")) {
		    	ratio = true;
				CFAPattern = "GRBG";
		    } else if (tempCFAPattern.equals("RBGGGGBRGGGGRBGG")) {
		    	ratio = true;
				CFAPattern = "RBGGGGBRGGGGRBGG";
				xtransFlag  = true;
		    } else if (tempCFAPattern.equals("GBRGGBGRBGGRGBRG")) {
		    	ratio = true;
				CFAPattern = "GBRGGBGRBGGRGBRG";
				xtransFlag  = true;
		    } else if (tempCFAPattern.equals("GGGGBRGGGGRBGGGG")) {
		    	ratio = true;
				CFAPattern = "GGGGBRGGGGRBGGGG";
				xtransFlag  = true;
		    }
		    

		    // A forced pattern that matches one of the listed names overrides the detected one.
		    // Any other value leaves the detected pattern and xtransFlag unchanged.
		    // forcedCFAPattern must not be null, or equals throws.
		    if (forcedCFAPattern.equals("RGGB")) {
				CFAPattern = "RGGB";
		    } else if (forcedCFAPattern.equals("GBRG")) {
				CFAPattern = "GBRG";
		    } else if (forcedCFAPattern.equals("BGGR")) {
				CFAPattern = "BGGR";
		    } else if (forcedCFAPattern.equals("GRBG")) {
				CFAPattern = "GRBG";
		    } else if (forcedCFAPattern.equals("RBGGGGBRGGGGRBGG")) {
				CFAPattern = "RBGGGGBRGGGGRBGG";
				xtransFlag  = true;
		    } else if (forcedCFAPattern.equals("GBRGGBGRBGGRGBRG")) {
				CFAPattern = "GBRGGBGRBGGRGBRG";
				xtransFlag  = true;
		    } else if (forcedCFAPattern.equals("GGGGBRGGGGRBGGGG")) {
				CFAPattern = "GGGGBRGGGGRBGGGG";
				xtransFlag  = true;
		    }

		    
		    int width = ((BufferedImage) rawMetaData[1]).getWidth();
		    int height = ((BufferedImage) rawMetaData[1]).getHeight();
		    int newImageWidth = 0;
		    int newImageHeight = 0;
		    // Odd dimensions are rounded down to even, so that whole 2x2 cells fit. For example,
		    // 4001x3001 gives 4000x3000.
		    if ((width & 1) == 0)		    
		    	newImageWidth = width;
		    else
		    	newImageWidth = width -1;
		    
		    if ((height & 1) == 0)
		    	newImageHeight = height;
		    else
		    	newImageHeight = height -1;

		    
		    int[] bayerBandNo = {0, 1, 2};
		    int noOfBayerBands = bayerBandNo.length;
		    
		    WritableRaster tempRaster = ((BufferedImage) rawMetaData[1]).getRaster();
		    // The mosaic raster is split into three bands using the chosen pattern. Progress goes
		    // from 25 to 65, even though setProgress(45) follows afterwards.
		    ConvertMonochromeCFAToThreeBandedRaster mTTBR = new ConvertMonochromeCFAToThreeBandedRaster(tempRaster, CFAPattern);
			WorkerExecutors.cfaConversionExecutor.submit(mTTBR);  

	        while (!mTTBR.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {
            	}
	            
	            if (isCancelled()) {mTTBR.cancel(true); return null;}
	            setProgress((int)(25 + 0.4 * mTTBR.getProgress()));
	        }
	        
			WritableRaster bayerRaster = null;
	        try {
	        	// If get fails, bayerRaster stays null, but the cancel that follows makes the
	        	// method return before it is used.
	        	bayerRaster = (WritableRaster) mTTBR.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorHandler.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
	        mTTBR = null;
		   
	        if (isCancelled())
	        	return null;
	        
	    	rawMetaData[1] = null;
	    	// Slot 1 is replaced by an sRGB image built on the three-band raster, and slot 3
	    	// records the data as "RGB".
	    	rawMetaData[1] = ColorImages.createSrgbImage(bayerRaster); 
		    
		    rawMetaData[3] = "RGB";
	        
			if (isCancelled()) {
			    return null;
			}
		    setProgress(45);
		
		    
		    
		    
			int[] croppedBorders = 
		    		{0,
		    		 0,
		    		 0,
		    		 0};
			if (!xtransFlag) {
				// The first test is true for every option except decodeCFAOptions[0]. So the
				// halving branch runs only when options [0] and [4] are the same string; otherwise
				// the full borders are used either way.
				if (!decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[0])) {
					croppedBorders[0] = AstroPixelProcessor.cropBorders[0];
					croppedBorders[1] = AstroPixelProcessor.cropBorders[1];
					croppedBorders[2] = AstroPixelProcessor.cropBorders[2];
					croppedBorders[3] = AstroPixelProcessor.cropBorders[3];
				} else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[4])) {
					croppedBorders[0] = AstroPixelProcessor.cropBorders[0] / 2;
					croppedBorders[1] = AstroPixelProcessor.cropBorders[1] / 2;
					croppedBorders[2] = AstroPixelProcessor.cropBorders[2] / 2;
					croppedBorders[3] = AstroPixelProcessor.cropBorders[3] / 2;
				} else {
					croppedBorders[0] = AstroPixelProcessor.cropBorders[0];
					croppedBorders[1] = AstroPixelProcessor.cropBorders[1];
					croppedBorders[2] = AstroPixelProcessor.cropBorders[2];
					croppedBorders[3] = AstroPixelProcessor.cropBorders[3];
				}
			} else {
				if (!decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[0])) {
					croppedBorders[0] = AstroPixelProcessor.cropBordersAlt[0];
					croppedBorders[1] = AstroPixelProcessor.cropBordersAlt[1];
					croppedBorders[2] = AstroPixelProcessor.cropBordersAlt[2];
					croppedBorders[3] = AstroPixelProcessor.cropBordersAlt[3];
				} else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[4])) {
					croppedBorders[0] = AstroPixelProcessor.cropBordersAlt[0] / 2;
					croppedBorders[1] = AstroPixelProcessor.cropBordersAlt[1] / 2;
					croppedBorders[2] = AstroPixelProcessor.cropBordersAlt[2] / 2;
					croppedBorders[3] = AstroPixelProcessor.cropBordersAlt[3] / 2;
				} else {
					croppedBorders[0] = AstroPixelProcessor.cropBordersAlt[0];
					croppedBorders[1] = AstroPixelProcessor.cropBordersAlt[1];
					croppedBorders[2] = AstroPixelProcessor.cropBordersAlt[2];
					croppedBorders[3] = AstroPixelProcessor.cropBordersAlt[3];
				}
			}
			// Crop margins as chosen here, used for the final sub-image
			int leftCrop = croppedBorders[0];
			int rightCrop = croppedBorders[1];
			int topCrop = croppedBorders[2];
			int bottomCrop = croppedBorders[3];
			
		    rawMetaData[15] = croppedBorders;

		    if (sharpen | invert | grayScale | smooth | clipRaw | calibSkip | binning) {
		    	// *** Kalibrera ljusbild ***
		    	CalibrationWorker2 cWC = new CalibrationWorker2(rawMetaData,
		    									calibFlatRawImageFile,
		    									filename,
		    									calibRedactionMaskRawImageFile,
		    									calibTelescope,
		    									calibBiasRawImageFile,
		    									calibObserver,
		    									calibDarkRawImageFile,
		    									calibObjectFilter,
		    									calibrationSuccessFlag,
		    									chromaticAberrationQuadrantRatios,
		    									decodeCFAPattern,
		    									(Double)rawMetaData[18],
		    									(Double)rawMetaData[17],
		    									chosenTheme,
		    									clipRaw,
		    									pureBias,
		    									calibSkip,
		    									searchPercentage,
		    									binning,
		    									kernelMethod,
		    									1.0);
		    	

		    	WorkerExecutors.calibrationExecutor.submit(cWC);
		        while (!cWC.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            
		            if (isCancelled()) {cWC.cancel(true); return null;}
		        }        
		        
				try {
					cWC.get();
					if (calibrationSuccessFlag)
						rawMetaData[42] = cWC.getScaleFactors();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("LightFrameCalibration"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
				cWC = null;
				
				if (isCancelled())
					return null;
		    }

	        // *** Kanalförstärkning ***
		    ChannelScaleWorker cMW = new ChannelScaleWorker(rawMetaData,
															gain,
															saturation,
															saturation,
															colorSumGamma);
		    
	        WorkerExecutors.channelScaleExecutor.submit(cMW);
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
				WorkerErrorHandler.showWorkerError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
			cMW = null;

			if (isCancelled())
				return null;
			
			setProgress(65);
			
			if (isCancelled())
				return null;
			
		    // Demosaicing reads bayerRaster, but the raster it returns is never stored. Slot 1
		    // still holds the image built from bayerRaster.
		    DemosaicWorker6 dW = new DemosaicWorker6(bayerRaster,
							   						 decodeCFAPattern,
							   						 CFAPattern,
							   						 false,
							   						 xtransFlag,
							   						 false);
		    
	        WorkerExecutors.demosaicExecutor.submit(dW);
	        while (!dW.isDone()) {
	            try {
	                Thread.sleep(1);
	            } catch(InterruptedException e) {}
	            
	            if (isCancelled()) {dW.cancel(true); return null;}
	        }
	        
	        // The local reference is dropped while the worker may still be holding it.
	        bayerRaster = null;
	        try {
	        	WritableRaster demosaicedRaster = (WritableRaster) dW.get();
			} catch (InterruptedException ignore) {
				this.cancel(true);
	    	} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorHandler.showWorkerError(e, new String("DemosaicRaster"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
	    		this.cancel(true);
	    	}
	        dW = null;
	        
	        if (isCancelled())
				return null;

	        // The crop uses the current image size minus both margins on each axis. For example, a
	        // 4000-pixel width with left 8 and right 8 gives 3984. If the margins add up to the
	        // width or more, the size is zero or negative and getSubimage throws.
	        int croppedWidth = ((BufferedImage)rawMetaData[1]).getWidth() - leftCrop - rightCrop;
	        int croppedHeight = ((BufferedImage)rawMetaData[1]).getHeight() - topCrop - bottomCrop;
	        // getSubimage shares the parent's pixel data, so later writes to this image also
	        // change the uncropped image.
	        rawMetaData[1] = ((BufferedImage)rawMetaData[1]).getSubimage(leftCrop,
																		 topCrop,
																		 croppedWidth,
																		 croppedHeight);
	        rawMetaData[15] = croppedBorders;
	        int[] imageSize = {croppedWidth, croppedHeight};
	        // Slot 21 started as the loader's dimensions. From here on it holds the cropped
	        // {width, height}.
	        rawMetaData[21] = imageSize;
	        croppedBorders = null;
	        imageSize = null;
	        
	        if (isCancelled())
	        	return null;
	        
			setProgress(70);
			
			    
		    
		    
		    // Some decode options keep only part of the channels: index 0 alone, index 2 alone, 1
		    // and 2 together, or the no-argument select. Any other option leaves all three bands.
		    if ((decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[5]))
					| (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[7]))
					| (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[9]))
							) {
				
				rawMetaData = ChannelSelector.select(rawMetaData, 0);
		    } else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[6])) {
				rawMetaData = ChannelSelector.select(rawMetaData, 2);
				
		    } else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[8])) {
				rawMetaData = ChannelSelector.select(rawMetaData, 1, 2);

		    } else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[11])) {
				rawMetaData = ChannelSelector.select(rawMetaData);
		    } else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[12])) {
				rawMetaData = ChannelSelector.select(rawMetaData, 0);
		    } else if (decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[13])) {
				rawMetaData = ChannelSelector.select(rawMetaData, 1, 2);
		    }
		    
		    
		    
		    // *** Normalisering av stjärnfält ***
		    if (masterFrameDisplayParameters != null) {
		    	ImageNormalizer normalizer = new ImageNormalizer(rawMetaData,
		    					(Boolean)masterFrameDisplayParameters[3],
		    					(Object[][])masterFrameDisplayParameters[0],
		    					noOfFitsHeaders,
		    					description,
		    					lockgamma,
		    					false,
		    					null,
		    					null,
		    					0,
		    					0,
		    					0.0);
		    	
		        WorkerExecutors.normalizerExecutor.submit(normalizer);
		        while (!normalizer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	normalizer.cancel(true);
		            	normalizer = null;
		            	return null;
		            }
		            
		            // In this route normalization only moves progress from 70 to 72.
		            setProgress((int)(normalizer.getProgress() * 0.02 + 70));
		        }  

		        
		        try {
					rawMetaData = (Object[]) normalizer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("ImageNormalizer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        normalizer = null;
		        
		        if (isCancelled())
					return null;
	            
		        
		    } else if ((masterFrameDisplayParameters == null) & (lockgamma)) {

		    	BackgroundNeutralizer bN = new BackgroundNeutralizer(rawMetaData);
		        WorkerExecutors.backgroundNeutralizerExecutor.submit(bN);
		        while (!bN.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {}
		            if (isCancelled()) {bN.cancel(true); return null;}
		            setProgress((int)(bN.getProgress() * 0.02 + 70));
		        } 
		        
		        
		        try {
		        	rawMetaData = (Object[]) bN.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
		    	} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
		    		this.cancel(true);
		    	}
		        bN = null;
			        
		        if (isCancelled())
		        	return null;
			    
		    }
		    
	        

		 // *** Reducera Bayer-mönster till Bayer drizzle ***
		    if ((decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[0]))
		    		|| (decodeCFAPattern.equals("H-alpha SulfurII NitrogenII Bayer Drizzle"))
		    		|| (decodeCFAPattern.equals("Oxygen III Bayer Drizzle"))
		    		|| (decodeCFAPattern.equals("Hydrogen Beta Bayer Drizzle"))
		    		|| (decodeCFAPattern.equals("Ha-OIII Mono Bayer Drizzle"))
		    		|| (decodeCFAPattern.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
		    		|| (decodeCFAPattern.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
		    		) {							
		    	
				// The variable has the same name as its class. Inside this block, CFAHoleFixer
				// means the instance.
				CFAHoleFixer CFAHoleFixer = new CFAHoleFixer(CFAPattern, (BufferedImage) rawMetaData[1], noOfBayerBands);
		    	WorkerExecutors.cfaHoleFixExecutor.submit(CFAHoleFixer);
		        while (!CFAHoleFixer.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch(InterruptedException e) {
		            	CFAHoleFixer.cancel(true);
		            	CFAHoleFixer = null;
		            	return null;
		            }
		            
		            setProgress((int)(72 + CFAHoleFixer.getProgress() * 0.06));
		        } 
		        
		        try {
		        	rawMetaData[1] = CFAHoleFixer.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("CFAHoleFixxer"));
					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
			    	this.cancel(true);
			    }
		        CFAHoleFixer = null;; 
		        
		        if (isCancelled())
		        	return null;
		        
		        // The CFA image replaces slot 1 only for the plain Bayer drizzle option.
		        if ((decodeCFAPattern.equals(AstroPixelProcessor.decodeCFAOptions[0])) && (!origoCornerImages)){

		        	CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)rawMetaData[1]);
		        	WorkerExecutors.cfaImageCreatorExecutor.submit(cfaImageCreator);
			        while (!cfaImageCreator.isDone()) {
			            try {
			                Thread.sleep(1);
			            } catch(InterruptedException e) {
			            	cfaImageCreator.cancel(true);
			            	cfaImageCreator = null;
			            	return null;
			            }
			            
			            setProgress((int)(78 + cfaImageCreator.getProgress() * 0.05));
			        }
			        
			        
			        try {
			        	rawMetaData[1] = cfaImageCreator.get();
					} catch (InterruptedException ignore) {
						this.cancel(true);
				    } catch (java.util.concurrent.ExecutionException e) {
						WorkerErrorHandler.showWorkerError(e, new String("CFAImageCreator"));
						this.cancel(true);
					} catch (java.util.concurrent.CancellationException e) {
				    	this.cancel(true);
				    }
			        cfaImageCreator = null;
			        
			        if (isCancelled())
			        	return null;
		        } else if (	(decodeCFAPattern.equals("H-alpha SulfurII NitrogenII Bayer Drizzle"))
			        		| (decodeCFAPattern.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
		        ) {
					rawMetaData = ChannelSelector.select(rawMetaData, 0);
		        } else if (	(decodeCFAPattern.equals("Oxygen III Bayer Drizzle"))
		        			| (decodeCFAPattern.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
				){
					rawMetaData = ChannelSelector.select(rawMetaData, 1, 2);
		        } else if (decodeCFAPattern.equals("Hydrogen Beta Bayer Drizzle")) {
					rawMetaData = ChannelSelector.select(rawMetaData, 2);
		        } else if (decodeCFAPattern.equals("Ha-OIII Mono Bayer Drizzle")) {
					rawMetaData = ChannelSelector.select(rawMetaData);
		        }
		    }
		    
		            
		    if (isCancelled())
		    	return null;
		    
		    setProgress(83);
			
			// *** Sammanfoga, inrikta led ***
		    if ((imageStartMode) && (alignColorFrame != null)) {
		    	AlignAndResampleTask aRT = new AlignAndResampleTask(rawMetaData,
        								alignColorFrame,
        								noOfFitsHeaders,
        								customChart,
        								colorTempIntensityFilePath,
        								getPixelsInPercent,
        								titleText,
        								markBlob,
        								origoCornerImages,
        								exposure,
        								verbose,
        								calibLockBalance,
        								calibLockWhite,
        								calibFlatUseDust,
        								minMaxLevels,
        								false,
        								-1,
        								resampleMethod,
        								distortionRadii);
	    	
		        WorkerExecutors.alignExecutor.submit(aRT);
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
		        	rawMetaData = (Object[]) aRT.get();
				} catch (InterruptedException ignore) {
					this.cancel(true);
			    } catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorHandler.showWorkerError(e, new String("AlignAndResampler"));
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
    rawMetaData[16] = sourceFile;
    
	setProgress(100);
    return rawMetaData;
}
        
	
	@Override
	public Object doInBackground() {
		return prepareResult();
	}
	
}
