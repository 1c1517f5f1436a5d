/*
 * Loads one raw frame for drizzle integration and keeps its colour filter array mosaic, since
 * nothing here white-balances or demosaics the raster. prepareResult runs as the task's background
 * work and fills the inherited imageData array slot by slot: metadata, tags, bit depth and scale
 * vector, then the image after optional black subtraction, calibration, and normalization or
 * background neutralization, then the hole-fix and CFA image steps. Each sub-task is polled every
 * millisecond, so cancelling this task also cancels the running sub-task. Any failure cancels this
 * task, and prepareResult then returns null instead of the array.
 */
package unnamed;

import com.dalrivio.rawConversion.CanonCr2Decoder;
import com.dalrivio.rawConversion.CfaHoleFixWorker;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

final class DrizzlePipelineWorker extends ImageLoaderTask
{
  /**
   * All arguments go straight to ImageLoaderTask, under the names of its parameters.
   */
  public DrizzlePipelineWorker(
                             File frameFile,
                             double redBalance,
                             double greenBalance,
                             double blueBalance,
                             boolean cameraWhiteBalance,
                             String demosaicAlgorithm,
                             String selectedBayerPattern,
                             boolean forceCfa,
                             boolean showPreview,
                             boolean useDark,
                             File darkFile,
                             String darkName,
                             boolean useBadPixelMap,
                             File badPixelMapFile,
                             String badPixelMapName,
                             boolean useBias,
                             File biasFile,
                             String biasName,
                             boolean useFlat,
                             File flatFile,
                             String flatName,
                             boolean alignFrame,
                             Object[][][] frameTable,
                             int frameIndex,
                             Object[] extraSettings,
                             String normalizationMethod,
                             String scaleEstimator,
                             boolean neutralizeBackground,
                             boolean drizzleIntegration,
                             boolean bayerDrizzle,
                             double integrationScale,
                             double dropSize,
                             String drizzleKernel,
                             boolean seventhOption,
                             String flatBlurMethod,
                             String compositionMode,
                             String interpolationKernel,
                             String projectionMethod,
                             String compositionSource,
                             boolean useMultiBandBlending,
                             double multiBandBlendingPercent,
                             String frameType,
                             boolean darkScalingEnabled,
                             double[] darkScaleFactors,
                             boolean adaptivePedestal,
                             double[][] projectionMatrix,
                             double[][] inverseProjectionMatrix,
                             boolean coldColumnEnabled,
                             double coldColumnKappa,
                             boolean hotColumnEnabled,
                             double hotColumnKappa,
                             boolean hotPixelEnabled,
                             double hotPixelKappa)
  {    
    super(
                    frameFile,
                    redBalance,
                    greenBalance,
                    blueBalance,
                    cameraWhiteBalance,
                    demosaicAlgorithm,
                    selectedBayerPattern,
                    forceCfa,
                    showPreview,
                    useDark,
                    darkFile,
                    darkName,
                    useBadPixelMap,
                    badPixelMapFile,
                    badPixelMapName,
                    useBias,
                    biasFile,
                    biasName,
                    useFlat,
                    flatFile,
                    flatName,
                    alignFrame,
                    frameTable,
                    frameIndex,
                    extraSettings,
                    normalizationMethod,
                    scaleEstimator,
                    neutralizeBackground,
                    drizzleIntegration,
                    bayerDrizzle,
                    integrationScale,
                    dropSize,
                    drizzleKernel,
                    seventhOption,
                    flatBlurMethod,
                    compositionMode,
                    interpolationKernel,
                    projectionMethod,
                    compositionSource,
                    useMultiBandBlending,
                    multiBandBlendingPercent,
                    frameType,
                    darkScalingEnabled,
                    darkScaleFactors,
                    adaptivePedestal,
                    projectionMatrix,
                    inverseProjectionMatrix,
                    coldColumnEnabled,
                    coldColumnKappa,
                    hotColumnEnabled,
                    hotColumnKappa,
                    hotPixelEnabled,
                    hotPixelKappa
          );    
  }

  @Override
  public Object[] prepareResult()
  {    
    // A task that is cancelled before it starts returns null without opening the file.
    if(isCancelled()){return null;}    
    
    // Slot 2 holds 1 until the decoder's real bit depth replaces it further down.
    imageData[2] = 1;
    setProgress(1); //1%...    
    
    CanonCr2Decoder decoder = new CanonCr2Decoder();
    try
    {
      // An open failure is not reported to the user. cancel(true) marks this task cancelled, so
      // the check right after the try returns null before any other decoder call.
      decoder.openFile(frameFile);
    }
    catch(IOException ioe) { cancel(true); }
    
    if(isCancelled()){return null;}
    setProgress(5);
        
    try
    {
      // Slot 0 receives the raw metadata. A read error cancels the task silently, the same way a
      // failed open does.
      imageData[0] = decoder.readMetadata();
    }catch(IOException mde) { cancel(true); }      
    
    if(isCancelled()){return null;}
    setProgress(10);
    
    // extractTags is called before the getters that fill slots 17 to 22. Exposure (slot 17) and
    // aperture (slot 18) are later unboxed as Double for the calibration worker.
    decoder.extractTags();
	imageData[17] = decoder.getExposureTime();
	imageData[18] = decoder.getApertureValue();
    imageData[19] = decoder.getCameraModel();
    imageData[20] = decoder.getLensModel();
    imageData[21] = decoder.getActiveArea();
    imageData[22] = decoder.detectPattern();

    if(isCancelled()){return null;}    
    setProgress(13);
    imageData[3] = decoder.getColorSpaceName();
    
    if(isCancelled()){return null;}
    setProgress(15);
    imageData[2] = decoder.getBitDepth();

    if(isCancelled()){return null;}

    // A decode failure also cancels without a dialog. The check after it stops the pipeline before
    // any step reads an undecoded raster.
    try{ decoder.decodeImage(selectedBayerPattern, false); }catch(IOException e2){ cancel(true); }

    if(isCancelled()){return null;}
    setProgress(45);
    
    decoder.computeScale(false);
    // Slot 4 keeps the decoder's scale vector for later stages; this pipeline stores it and does
    // not change it afterwards.
    double[] scale_vector = decoder.getScaleVector();
    imageData[4] = scale_vector;       
    
    if(isCancelled()){return null;}
    setProgress(52);
        
    int pedestal_value = decoder.getPedestal();    
    
    // A zero pedestal needs no subtraction, so the black-subtraction worker runs only for a
    // nonzero value and works on the decoder's current raster.
    if(pedestal_value != 0)
    {            
      CfaBlackSubtractWorker bg_black_cfa_producer = new CfaBlackSubtractWorker(decoder.getRaster(), pedestal_value);
      IntegrationController.executor.submit(bg_black_cfa_producer);

      // Polling replaces a blocking get() so that cancelling this task reaches the sub-task within
      // about a millisecond. An interrupted sleep is ignored, and the loop keeps waiting until the
      // worker is done or this task is cancelled.
      while(bg_black_cfa_producer.isDone()==false)
      {
        try{Thread.sleep(1);}catch(InterruptedException e){}
        if(isCancelled())
        {
          bg_black_cfa_producer.cancel(true);
          return null;
        }
      }      


      WritableRaster new_cfa_raster = null;
      try 
      { 
        // The worker returns a new raster. Any failure cancels this task, and an
        // ExecutionException also shows an error dialog labelled with the step name.
        new_cfa_raster = (WritableRaster) bg_black_cfa_producer.get(); 
      } 
      catch(InterruptedException e) 
      { 
        cancel(true);
      } 
      catch(ExecutionException e) 
      { 
        WorkerErrorDialog.showWorkerError(e, new String("SubtractBlackFromCFAPixels"));
        cancel(true); 
      } 
      catch(java.util.concurrent.CancellationException ce) 
      { 
        cancel(true); 
      }         


      // The cancel check comes before setRaster, so a failed subtraction never puts a null raster
      // into the decoder.
      if(isCancelled()){return null;}	
      decoder.setRaster(new_cfa_raster);
      new_cfa_raster = null;
    }    
    
    if(isCancelled()){return null;}
    setProgress(58);

	// maximum 16-bit value
	imageData[23] = MathUtils.pow(2.0, 16.0) - 1.0;

    // The non-short-circuit | evaluates all seven flags, and calibration runs if any one of them
    // is set. Calibration works on a BufferedImage, so the decoder first computes the crop (slot
    // 15), then builds its image, which slot 1 holds for the worker.
    if(useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)
    {
      imageData[15] = decoder.computeCrop(demosaicAlgorithm, false);    
            
      decoder.createImage();

      imageData[1] = decoder.getImage();

      // The worker gets the imageData array itself and reads exposure and aperture from slots 17
      // and 18. The last argument is 1.0 here, where the full pipeline passes its first scale
      // factor.
      CalibrationWorker2 calibrationWorker = new CalibrationWorker2(
                                                                   imageData,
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
                                                                   (Double) imageData[18],
                                                                   (Double) imageData[17],
                                                                   adaptivePedestal,
                                                                   coldColumnEnabled,
                                                                   coldColumnKappa,
                                                                   hotColumnEnabled,
                                                                   hotColumnKappa,
                                                                   hotPixelEnabled,
                                                                   hotPixelKappa,
                                                                   1.0
                                                                 );

      IntegrationController.calibrationExecutor.submit(calibrationWorker);

      // The same 1 ms polling as the black subtraction; the calibration worker is cancelled if
      // this task is cancelled while it runs.
      while(calibrationWorker.isDone()==false)
      {
        try{Thread.sleep(1);}catch(InterruptedException e){}
        if(isCancelled())
        {
          calibrationWorker.cancel(true);
          return null;
        }
      }      
      

      try 
      { 
        // get() is called only to wait and to surface errors. Its return value is unused because
        // the calibrated image is read back from slot 1.
        calibrationWorker.get(); 

        if(darkScalingEnabled)
        {
          // With dark scaling on, slot 42 stores the scale factors the worker used.
          imageData[42] = calibrationWorker.getScaleFactors();
        }

      } 
      catch(InterruptedException e) 
      { 
        cancel(true);
      } 
      catch(ExecutionException e) 
      { 
        WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
        cancel(true); 
      } 
      catch(java.util.concurrent.CancellationException ce) 
      { 
        cancel(true); 
      }                 
      
      if(isCancelled()){return null;}
       
      // Feeds the calibrated image back into the decoder, so the createImage call below starts
      // from calibrated pixels rather than the raw raster.
      decoder.loadFromImage((BufferedImage) imageData[1]);
      
    }

    if(isCancelled()){return null;}
    setProgress(75);

    // The image is rebuilt from the decoder whether or not calibration ran. The crop in slot 15 is
    // then recomputed, and slot 1 gets the new image.
    decoder.createImage();
    
    if(isCancelled()){return null;}
    setProgress(77);

    imageData[15] = decoder.computeCrop(demosaicAlgorithm, false);
    
    if(isCancelled()){return null;}
    setProgress(80);
            
    imageData[1] = decoder.getImage();
    
    // When extraSettings is present, ImageNormalizer runs; it reads element 3 as a Boolean and
    // element 0 as a table together with frameIndex, and also receives neutralizeBackground. When
    // extraSettings is null, BackgroundNeutralizer runs only if neutralizeBackground is set, and
    // otherwise neither step runs.
    if(extraSettings != null)
    {
      ImageNormalizer normalizer = 
              new ImageNormalizer(
                                            imageData,
                                            (Boolean)extraSettings[3],
                                            (Object[][]) extraSettings[0],
                                            frameIndex,
                                            normalizationMethod,
                                            neutralizeBackground,
                                            false,
                                            null,
                                            null,
                                            0,
                                            0,
                                            0.0
                                        );
      
      
      IntegrationController.normalizerExecutor.submit(normalizer);
      
      // In this loop only an interrupt of this thread ends the wait early, and it cancels the
      // normalizer. Progress maps the normalizer's 0 to 100 onto 80 to 86; for example, 50 gives
      // 50 * 0.06 + 80 = 83.
      while(normalizer.isDone() == false)
      {
        try{Thread.sleep(1);}
        catch(InterruptedException ie)
        {
          normalizer.cancel(true);
          return null;
        }

        setProgress((int) (normalizer.getProgress() * 0.06 + 80.0) );
      }
      
      try 
      { 
        // The normalizer returns the array that replaces imageData from here on, so every later
        // slot access uses its result.
        imageData = (Object[]) normalizer.get(); 
      } 
      catch(InterruptedException e) 
      { 
        cancel(true);
      } 
      catch(ExecutionException e) 
      { 
        WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
        cancel(true); 
      } 
      catch(java.util.concurrent.CancellationException ce) 
      { 
        cancel(true); 
      }

      if(isCancelled()){return null;}
    }
    else if((extraSettings == null) & neutralizeBackground)
    {
      BackgroundNeutralizer bgn = new BackgroundNeutralizer(imageData);

      IntegrationController.backgroundNeutralizerExecutor.submit(bgn);

      // Here an interrupted sleep is ignored and isCancelled ends the wait instead. Progress uses
      // the same 80 to 86 range as the normalizer.
      while(bgn.isDone() == false)
      {
        try{Thread.sleep(1);}
        catch(InterruptedException ie){}

        if(isCancelled())
        {
          bgn.cancel(true);
          return null;
        }
        setProgress((int) (bgn.getProgress() * 0.06 + 80.0) );
      }
      
			
      try 
      { 
        // The neutralizer's returned array replaces imageData, just as the normalizer's does.
        imageData = (Object[]) bgn.get(); 
      } 
      catch(InterruptedException e) 
      { 
        cancel(true);
      } 
      catch(ExecutionException e) 
      { 
        WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
        cancel(true); 
      } 
      catch(java.util.concurrent.CancellationException ce) 
      { 
        cancel(true); 
      }            


      if(isCancelled()){return null;}
    }
	   
    if(isCancelled()){return null;}
    setProgress(87);
 
    // Hole fixing is started with its own execute() instead of being submitted to an
    // IntegrationController executor. It receives both the decoder and the image in slot 1.
    CfaHoleFixWorker cfa_holefixxer_task = new CfaHoleFixWorker(decoder, (BufferedImage) imageData[1]);
    cfa_holefixxer_task.execute();


    while(cfa_holefixxer_task.isDone()==false)
    {
      try{Thread.sleep(1);}
      catch(InterruptedException ie)
      {
        cfa_holefixxer_task.cancel(true);
        return null;
      }
      setProgress((int) (cfa_holefixxer_task.getProgress() * 0.01 + 71.0));
    }      

    try 
    { 
      // The hole-fixed image replaces slot 1 and is the input for the CFA image step below.
      imageData[1] = cfa_holefixxer_task.get(); 

    } 
    catch(InterruptedException e) 
    { 
      cancel(true);
    } 
    catch(ExecutionException e) 
    { 
      WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxerStarter"));
      cancel(true); 
    } 
    catch(java.util.concurrent.CancellationException ce) 
    { 
      cancel(true); 
    }        

    cfa_holefixxer_task = null;

    if(isCancelled()){return null;}
    setProgress(94);

    // CfaImageCreator works on the hole-fixed image in slot 1, and its result is the image
    // returned in slot 1. Progress maps its 0 to 100 onto 94 to 98.
    CfaImageCreator cfa_creator_task = new CfaImageCreator((BufferedImage) imageData[1]);
    IntegrationController.cfaImageCreatorExecutor.submit(cfa_creator_task);

    while(cfa_creator_task.isDone()==false)
    {
      try{Thread.sleep(1);}
      catch(InterruptedException ie)
      {
        cfa_creator_task.cancel(true);
        return null;
      }
      setProgress((int) (cfa_creator_task.getProgress() * 0.04 + 94.0));
    }      
    
    try 
    { 
      imageData[1] = cfa_creator_task.get(); 

    } 
    catch(InterruptedException e) 
    { 
      cancel(true);
    } 
    catch(ExecutionException e) 
    { 
      WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
      cancel(true); 
    } 
    catch(java.util.concurrent.CancellationException ce) 
    { 
      cancel(true); 
    }        

    cfa_creator_task = null;

    if(isCancelled()){return null;}

    try 
    { 
      // The decoder is closed only after every step that reads from it. A close error is ignored
      // because the result is already complete.
      decoder.close(); 
    } 
    catch(IOException ioe) {         }
    
    decoder = null;    
    
    // Slot 16 records the source file alongside the result.
    imageData[16] = frameFile;

    setProgress(100); //100%...    
    
    return imageData;
  }   

  @Override
  public Object doInBackground()
  {
    // The background entry point only runs prepareResult, so a null result means the task was
    // cancelled or a step failed.
    return prepareResult();
  }
}
