/*
 * Loads one raw frame through the full light-frame pipeline: decode, white balance, black
 * subtraction, optional calibration, CFA normalization, demosaicing, colour matrix, channel
 * selection by demosaic algorithm, normalization or background neutralization, Bayer-drizzle CFA
 * steps for some algorithms, and optional alignment with resampling. prepareResult fills the
 * inherited imageData array, though several steps return an array that replaces it. Each sub-task
 * is polled every millisecond, so cancelling this task cancels the running sub-task. A failure
 * shows an error dialog, cancels the task and makes prepareResult return null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.CanonCr2Decoder;
import com.dalrivio.rawConversion.CfaHoleFixWorker;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

final class FullPipelineWorker extends ImageLoaderTask
{
  /**
   * Forwards every argument, in the same order, to ImageLoaderTask.
   */
  public FullPipelineWorker(
                             File frameFile,
                             double redBalance,
                             double greenBalance,
                             double blueBalance,
                             boolean cameraWhiteBalance,
                             String demosaicAlgorithm,
                             String selectedBayerPattern,
                             boolean forceCfa,
                             boolean smooth,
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
                             Object[][][] banding_reduction_parameters,
                             int telescope_model,
                             Object[] alignment_vector,
                             String normalizationMethod,
                             String scaleEstimator,
                             boolean neutralizeBackground,
                             boolean drizzleIntegration,
                             boolean bayerDrizzle,
                             double integrationScale,
                             double dropSize,
                             String drizzleKernel,
                             boolean preserve_image_mode,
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
                    smooth,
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
                    banding_reduction_parameters,
                    telescope_model,
                    alignment_vector,
                    normalizationMethod,
                    scaleEstimator,
                    neutralizeBackground,
                    drizzleIntegration,
                    bayerDrizzle,
                    integrationScale,
                    dropSize,
                    drizzleKernel,
                    preserve_image_mode,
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
    
    // Slot 2 holds 1 until the decoder's bit depth replaces it.
    imageData[2] = 1;
    setProgress(1); //1%...    
    
    CanonCr2Decoder decoder = new CanonCr2Decoder();
    // A failed open shows an error dialog and cancels this task before any later decoder call.
    try
    {
      decoder.openFile(frameFile);
    }
    catch(IOException ioe)
    {
      // ExecutionException's constructor that takes a cause is protected, so an empty anonymous
      // subclass wraps the IOException for the shared error dialog. The same pattern is used for
      // the metadata and decode failures below.
      WorkerErrorDialog.showWorkerError(new ExecutionException(ioe){}, new String("OpenRawFile"));
      cancel(true);
    }
    
    if(isCancelled()){return null;}
    setProgress(5); //5%...        
        
    try
    {
      // Slot 0 receives the raw metadata.
      imageData[0] = decoder.readMetadata();
    } 
    catch(IOException mde)
    {
      WorkerErrorDialog.showWorkerError(new ExecutionException(mde){}, new String("ReadRawMetadata"));
      cancel(true);
    }

    
    if(isCancelled()){return null;}
    setProgress(10); //10%...
    
    // Tags fill slots 17 to 22. Exposure (slot 17) and aperture (slot 18) are later unboxed as
    // Double for the calibration worker.
    decoder.extractTags();
    imageData[17] = decoder.getExposureTime();
    imageData[18] = decoder.getApertureValue();
    imageData[19] = decoder.getCameraModel();
    imageData[20] = decoder.getLensModel();
    imageData[21] = decoder.getActiveArea();
    imageData[22] = decoder.detectPattern();

    if(isCancelled()){return null;}    
    setProgress(13); //13%...    
    imageData[3] = decoder.getColorSpaceName();    
    
    if(isCancelled()){return null;}    
    setProgress(15); 
    imageData[2] = decoder.getBitDepth();

    if(isCancelled()){return null;}

    try 
    { 
      decoder.decodeImage(selectedBayerPattern, true); 
    }
    catch(IOException e2)
    {
      WorkerErrorDialog.showWorkerError(new ExecutionException(e2){}, new String("DecodeRawImage"));
      cancel(true);
    }

    // The check stops here if decoding failed, so white balance never runs on an undecoded raster.
    if(isCancelled()){return null;}
    setProgress(30);
    
    // White balance receives the three channel factors and the camera-balance flag before scaling
    // and black subtraction run.
    decoder.applyWhiteBalance(
                              redBalance,
                              greenBalance,
                              blueBalance,
                              cameraWhiteBalance
                             );
    
    
    if(isCancelled()){return null;}
    setProgress(35);
    
    decoder.computeScale(false);
    double[] scale_vector = decoder.getScaleVector();
    // Slot 4 holds the same array object as scale_vector, so the later write of 1 to its first
    // element also changes slot 4.
    imageData[4] = scale_vector;
    
    if(isCancelled()){return null;}
    setProgress(40);
        
    int pedestal_value = decoder.getPedestal();    
    
    // A zero pedestal needs no subtraction, so the black-subtraction worker runs only for a
    // nonzero value and works on the decoder's current raster.
    if(pedestal_value != 0)
    {            
      CfaBlackSubtractWorker bg_black_cfa_producer = new CfaBlackSubtractWorker(decoder.getRaster(), pedestal_value);
      IntegrationController.executor.submit(bg_black_cfa_producer);

      // Polling replaces a blocking get() so that cancelling this task cancels the sub-task within
      // about a millisecond. An interrupted sleep is ignored.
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
        // ExecutionException also shows a labelled error dialog.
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


      // The check before setRaster keeps a failed subtraction from putting a null raster into the
      // decoder.
      if(isCancelled()){return null;}	
      decoder.setRaster(new_cfa_raster);
      new_cfa_raster = null;
    }    

    if(isCancelled()){return null;}
    setProgress(45);

	// maximum 16-bit value
	imageData[23] = MathUtils.pow(2.0, 16.0) - 1.0;
    
    // The non-short-circuit | evaluates all seven flags, and calibration runs if any one is set.
    // The decoder computes the crop (slot 15) and builds its image first, because the calibration
    // worker works on the BufferedImage in slot 1.
    if(useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)
    {
      imageData[15] = decoder.computeCrop(demosaicAlgorithm, false);      
            
      decoder.createImage();

      imageData[1] = decoder.getImage();

      // The worker gets imageData itself and reads exposure and aperture from slots 17 and 18. Its
      // last argument is the first scale factor, where the drizzle pipeline passes 1.0.
      CalibrationWorker2 worker3 = new CalibrationWorker2(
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
                                                                   scale_vector[0]
                                                                 );
      
      IntegrationController.calibrationExecutor.submit(worker3);

      // The same 1 ms polling; the calibration worker is cancelled if this task is cancelled while
      // it runs.
      while(worker3.isDone()==false)
      {
        try{Thread.sleep(1);}catch(InterruptedException e){}
        if(isCancelled())
        {
          worker3.cancel(true);
          return null;
        }
      }      
      

      try 
      { 
        // get() is called only to wait and surface errors. Its return value is unused because the
        // calibrated image is read back from slot 1.
        worker3.get(); 
		
        if(darkScalingEnabled)
        {
          // With dark scaling on, slot 42 stores the factors the worker used.
          imageData[42] = worker3.getScaleFactors();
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
       
      // Feeds the calibrated image back into the decoder, so the CFA normalization below reads
      // calibrated pixels from its raster.
      decoder.loadFromImage((BufferedImage) imageData[1]);
      
    }

    if(isCancelled()){return null;}
    setProgress(55);

    // The bias-correction flag passed to NormalizeCfaTask is true exactly when a bias or dark
    // frame is used. A flat, bad pixel map or column option alone leaves it false.
    boolean default_inversion_bias_correction_value = false;
    if(useBias || useDark)
    {
      default_inversion_bias_correction_value = true;
    }    

    // NormalizeCfaTask receives the decoder's raster and pattern, its gains, the camera-balance
    // flag, the saved pedestal, the Double in slot 49 and the first scale factor, and it returns a
    // new raster.
    NormalizeCfaTask worker1 = new NormalizeCfaTask(
                                                                      decoder.getRaster(),
                                                                      decoder.getPattern(),
                                                                      false,
                                                                      decoder.getGains(), 
                                                                      cameraWhiteBalance, 
                                                                      default_inversion_bias_correction_value,
                                                                      decoder.getSavedPedestal(),
                                                                      (Double)imageData[49],
                                                                      scale_vector[0]
                                                                    );
    IntegrationController.executor.submit(worker1);

    while(worker1.isDone()==false)
    {
      try{Thread.sleep(1);}catch(InterruptedException e){}
      if(isCancelled())
      {
        worker1.cancel(true);
        return null;
      }
    }      

	
    WritableRaster pixels = null;
    try 
    { 
      // Any failure cancels this task; an ExecutionException also shows a dialog labelled
      // NormalizeCFAPixels.
      pixels = (WritableRaster) worker1.get(); 
    } 
    catch(InterruptedException e) 
    { 
      cancel(true);
    } 
    catch(ExecutionException e) 
    { 
      WorkerErrorDialog.showWorkerError(e, new String("NormalizeCFAPixels"));
      cancel(true); 
    } 
    catch(java.util.concurrent.CancellationException ce) 
    { 
      cancel(true); 
    }            
      
    // The check before setRaster keeps a failed normalization from installing a null raster.
    if(isCancelled()){return null;}

    decoder.setRaster(pixels);
    pixels = null;
    
    // The first scale factor has already been passed to the CFA normalization. It is reset to 1
    // and the array is stored again in slot 4, so later steps see 1 instead of the original value.
    scale_vector[0] = 1;
    imageData[4] = scale_vector;

    if(isCancelled()){return null;}
    setProgress(60);

    // DemosaicWorker6 turns the normalized CFA raster into a demosaiced raster, using the chosen
    // algorithm and the decoder's pattern.
    DemosaicWorker6 dmw = new DemosaicWorker6(
                                                             decoder.getRaster(), 
                                                             demosaicAlgorithm,
                                                             decoder.getPattern(),
                                                             false,
                                                             false,
                                                             false
                                                            );
    
    IntegrationController.executor.submit(dmw);

    while(dmw.isDone()==false)
    {
      try{Thread.sleep(1);}catch(InterruptedException e){}
      if(isCancelled())
      {
        dmw.cancel(true);
        return null;
      }
    }      
    

    try 
    { 
      // The demosaiced raster goes through the same failure handling and, only if the task is not
      // cancelled, replaces the decoder's raster.
      pixels = (WritableRaster) dmw.get(); 
    } 
    catch(InterruptedException e) 
    { 
      cancel(true);
    } 
    catch(ExecutionException e) 
    { 
      WorkerErrorDialog.showWorkerError(e, new String("DemosaicRaster"));
      cancel(true); 
    } 
    catch(java.util.concurrent.CancellationException ce) 
    { 
      cancel(true); 
    } 

    if(isCancelled()){return null;}

    decoder.setRaster(pixels);
    pixels = null;
    
    if(isCancelled()){return null;}
    if(isCancelled()){return null;}

    setProgress(65);

    // After demosaicing, the colour matrix is selected, then the image is built, then the crop is
    // computed with true as its second argument; the calibration block computes it with false.
    decoder.selectColorMatrix();
    
    if(isCancelled()){return null;}
    setProgress(66);
    
    decoder.createImage();
    
    if(isCancelled()){return null;}
    setProgress(68);
    
    imageData[15] = decoder.computeCrop(demosaicAlgorithm, true);
    
    if(isCancelled()){return null;}
    setProgress(69);
	
    // Slot 1 gets the demosaiced, cropped image that the channel selection below works on.
    imageData[1] = decoder.getImage();

    // Channel selection by demosaic algorithm index: indices 5, 7, 9 and 12 keep channel 0, index
    // 6 keeps channel 2, indices 8 and 13 combine channels 1 and 2, and index 11 converts to
    // monochrome. Any other algorithm leaves all channels. Each ChannelSelector call returns the
    // array that replaces imageData.
    if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9]))
    {
      imageData = ChannelSelector.extractChannel(imageData, 0);
    }
    else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6]))
    {
      imageData = ChannelSelector.extractChannel(imageData, 2);
    }
    else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8]))
    {
      imageData = ChannelSelector.combineChannels(imageData, 1,2);
    }
    else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11]))
    {
      imageData = ChannelSelector.toMonochrome(imageData);
    }
    else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12]))
    {
      imageData = ChannelSelector.extractChannel(imageData, 0);
    }
    else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13]))
    {
      imageData = ChannelSelector.combineChannels(imageData, 1, 2);
    }
    
    // When extraSettings is present, ImageNormalizer runs; it reads element 3 as a Boolean and
    // element 0 as a table together with frameIndex. When extraSettings is null,
    // BackgroundNeutralizer runs only if neutralizeBackground is set, and otherwise neither runs.
    if(extraSettings != null)
    {
      ImageNormalizer imgnorm2 = 
              new ImageNormalizer(
                    imageData,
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
                    0.0
                  );
      
      IntegrationController.normalizerExecutor.submit(imgnorm2);
      
      // Only an interrupt of this thread ends this wait early, and it cancels the normalizer.
      // Progress maps 0 to 100 onto 69 to 71; for example, 50 gives 50 * 0.02 + 69 = 70.
      while(imgnorm2.isDone() == false)
      {
        try{Thread.sleep(1);}
        catch(InterruptedException ie)
        {
          imgnorm2.cancel(true);
          return null;
        }
        setProgress((int) (imgnorm2.getProgress() * 0.02 + 69.0) );
      }
      
      try 
      { 
        // The normalizer's returned array replaces imageData for every later step.
        imageData = (Object[]) imgnorm2.get(); 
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
    else if(extraSettings == null & neutralizeBackground)
    {
      BackgroundNeutralizer bgn2 = new BackgroundNeutralizer(imageData);
      IntegrationController.backgroundNeutralizerExecutor.submit(bgn2);

      // Here an interrupted sleep is ignored and isCancelled ends the wait. Progress uses the same
      // 69 to 71 range.
      while(bgn2.isDone() == false)
      {
        try{Thread.sleep(1);}
        catch(InterruptedException ie){}

        if(isCancelled())
        {
          bgn2.cancel(true);
          return null;
        }
        setProgress((int) (bgn2.getProgress() * 0.02 + 69.0) );
      }
      
			
      try 
      { 
        // The neutralizer's returned array replaces imageData.
        imageData = (Object[]) bgn2.get(); 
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
    setProgress(71);
    
    // The Bayer-drizzle steps run only for algorithm index 0 or one of the six named Bayer Drizzle
    // variants, which are matched by their literal names. Other algorithms skip straight to
    // closing the decoder.
    if
    (
      demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) 
      || 
      demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle")         
      ||
      demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") 
      ||
      demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") 
      ||
      demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") 
      ||
      demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")
      ||
      demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
    )
    {
      
      // Hole fixing gets both the decoder and the image in slot 1. It is started with its own
      // execute() rather than an IntegrationController executor, and progress maps its 0 to 100
      // onto 71 to 72.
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
        // The hole-fixed image replaces slot 1.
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
      
      setProgress(72);
      // For algorithm index 0 with seventhOption false, CfaImageCreator rebuilds slot 1 from the
      // hole-fixed image, and progress maps onto 72 to 73. Otherwise the named variants below
      // select channels from the hole-fixed data.
      if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && seventhOption == false)
      {	  
        CfaImageCreator cfa_creator = new CfaImageCreator((BufferedImage) imageData[1]);
        IntegrationController.cfaImageCreatorExecutor.submit(cfa_creator);

        while(cfa_creator.isDone() == false)
        {
          try{Thread.sleep(1);}
          catch(InterruptedException ie)
          {
            cfa_creator.cancel(true);
            return null;
          }
          setProgress((int) (cfa_creator.getProgress() * 0.01 + 72.0));
        }
        
        try 
        { 
          // The CFA image replaces slot 1; any failure cancels this task.
          imageData[1] = cfa_creator.get(); 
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
        
        cfa_creator = null;
        
        if(isCancelled()){return null;}
      }  
      else
      if(demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") || demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))
      {
        // The H-alpha variants keep channel 0. The branches below combine channels 1 and 2 for the
        // Oxygen III variants, keep channel 2 for Hydrogen Beta and convert the Mono variant to
        // monochrome.
        imageData = ChannelSelector.extractChannel(imageData, 0);
      }
      else if(demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") || demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))
      {
        imageData = ChannelSelector.combineChannels(imageData, 1, 2);
      }
      else if(demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle"))
      {
        imageData = ChannelSelector.extractChannel(imageData, 2);
      }
      else if(demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle"))
      {
        imageData = ChannelSelector.toMonochrome(imageData);
      }     
    }

    if(isCancelled()){return null;}
    setProgress(73);
    
    try 
    { 
      // The decoder is closed before alignment because no later step reads from it. A close error
      // is ignored.
      decoder.close(); 
    } 
    catch(IOException ioe) {         }
    
    decoder = null;

    if(isCancelled()){return null;}
    setProgress(75);
    
    // Alignment and resampling run only when alignFrame is set and a frame table exists. The task
    // receives the whole imageData with the frame index and the composition, drizzle and
    // projection settings, and returns the array that replaces imageData.
    if(alignFrame && (frameTable != null))
    {
      AlignAndResampleTask alignresamplerstarter = 
              new AlignAndResampleTask(
                                          imageData,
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
                                          inverseProjectionMatrix       
                                      );
      
      IntegrationController.alignResampleExecutor.submit(alignresamplerstarter);
      
      while(alignresamplerstarter.isDone() == false)
      {
        try{Thread.sleep(1);}
        catch(InterruptedException ie)
        {
          alignresamplerstarter.cancel(true);
          return null;
        }
        // Progress maps 0 to 100 onto 75 to 99; for example, 50 gives 50 * 0.24 + 75 = 87.
        setProgress((int) (alignresamplerstarter.getProgress() * 0.24 + 75.0));
      }
      
      try 
      { 
        imageData = (Object[]) alignresamplerstarter.get(); 
      } 
      catch(InterruptedException e) 
      { 
        cancel(true);
      } 
      catch(ExecutionException e) 
      { 
        WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
        cancel(true); 
      } 
      catch(java.util.concurrent.CancellationException ce) 
      { 
        cancel(true); 
      }

      if(isCancelled()){return null;}
    }           
    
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
