/*
 * Loads one image file into the inherited imageData array and prepares it for integration by
 * running calibration, then normalization or background neutralization, each as a task submitted
 * to a shared executor on IntegrationController and polled in a 1 ms sleep loop. Multi-band
 * images, and any image when CFA is not forced, take the first path. A single-band image with
 * forceCfa set is first split into a color raster by Bayer pattern, then calibrated and
 * normalized, and then passed through hole filling and CFA image creation. When this task is
 * cancelled, the running subtask is cancelled and null is returned; when a subtask fails, an error
 * dialog is shown and this task is cancelled. Progress climbs from 5 to 100 across the stages.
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
 * Adds no fields: frameFile, imageData, extraSettings, frameIndex and the option flags read in
 * prepareResult all come from ImageLoaderTask.
 */
public class LinearImageCalibrationWorker extends ImageLoaderTask {
  

      /**
       * Hands every argument to ImageLoaderTask in the same order, so the options seen by
       * prepareResult are exactly the ones given here.
       */
      public LinearImageCalibrationWorker(
    File frameFile,
    double redBalance,
    double greenBalance,
    double blueBalance,
    boolean cameraWhiteBalance,
    String demosaicAlgorithm,
    String selectedBayerPattern,
    boolean forceCfa,
    boolean dither,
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
    Object[][][] sessionTable,
    int selectedRowIndex,
    Object[] parentImageData,
    String normalizationMethod,
    String scaleEstimator,
    boolean neutralizeBackground,
    boolean drizzleIntegration,
    boolean bayerDrizzle,
    double integrationScale,
    double dropSize,
    String drizzleKernel,
    boolean stretch,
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
    double hotPixelKappa) {
    
    super(
    frameFile,
    redBalance,
    greenBalance,
    blueBalance,
    cameraWhiteBalance,
    demosaicAlgorithm,
    selectedBayerPattern,
    forceCfa,
    dither,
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
    sessionTable,
    selectedRowIndex,
    parentImageData,
    normalizationMethod,
    scaleEstimator,
    neutralizeBackground,
    drizzleIntegration,
    bayerDrizzle,
    integrationScale,
    dropSize,
    drizzleKernel,
    stretch,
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
    hotPixelKappa);
    
  }

  /**
   * Returns the filled imageData array, or null once this task is cancelled. Slots written here
   * include 0, 2 and 17 to 22 from the metadata loader, 23 for the maximum pixel value, 1 for the
   * image, 15 for the row selection, 16 for the source file and, with dark scaling, 42 for scale
   * factors.
   */
  @Override
  public Object[] prepareResult() {

    setProgress(5);
    if (isCancelled()) return null;

    // Metadata comes from ImageLoader, which is cleared before the pixels are read separately
    // through ImageIO into slot 1.
    ImageLoader loader = new ImageLoader();
    loader.loadImage(frameFile, "PNG image");
    imageData[0] = loader.getDateTaken();
    imageData[2] = loader.getBitDepth();
    imageData[17] = loader.getWidth();
    imageData[18] = loader.getHeight();
    imageData[19] = loader.getSourceName();
    imageData[20] = loader.getCameraModel();
    imageData[21] = loader.getDimensions();
    imageData[22] = loader.getLensInfo();
    loader.clearData();

    try {
      imageData[1] = ImageIO.read(frameFile);
    }
    catch(IOException e) {}
    
    // Four-band images are converted before further processing.
    int bands = ((BufferedImage)imageData[1]).getRaster().getNumBands();
    if (bands == 4) imageData = copyImage(imageData);
    // The maximum is taken after any four-band conversion, so it describes the image that the
    // later stages process.
    double maxPixelValue = StatisticsUtils.maxPixelValue(imageData);
    imageData[23] = maxPixelValue;
    
    // The bitwise OR evaluates both sides. This branch runs when CFA is not forced or the image
    // has more than one band: forceCfa with 3 bands lands here, while forceCfa with 1 band goes to
    // the other branch. The two conditions are complements, so exactly one branch runs.
    if (!forceCfa | (bands > 1)) {
      
      // Four zero entries go into slot 15 both before and after calibration, so normalization sees
      // this array there whatever calibration did.
      int[] selectedRowsList = new int[4];
      selectedRowsList[0] = 0;
      selectedRowsList[1] = 0;
      selectedRowsList[2] = 0;
      selectedRowsList[3] = 0;
      imageData[15] = selectedRowsList;
      
      // Calibration is skipped entirely when none of the seven correction flags is set; the
      // non-short-circuit OR checks each one.
      if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {

        // Height from slot 18 is passed before width from slot 17, both cast to double. The worker
        // gets imageData itself, and only its scale factors are read back afterwards.
        CalibrationWorker2 worker = new CalibrationWorker2(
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
        (double)imageData[18],
        (double)imageData[17],
        adaptivePedestal,
        coldColumnEnabled,
        coldColumnKappa,
        hotColumnEnabled,
        hotColumnKappa,
        hotPixelEnabled,
        hotPixelKappa,
        1.0);
        
        // The future returned by submit is not kept; the worker is polled through isDone and
        // cancelled directly.
        IntegrationController.calibrationExecutor.submit(worker);

        // No progress is reported during calibration, so the bar stays at 5 until it finishes and
        // then jumps to 70.
        while(!worker.isDone()) {

          try {
            // An interrupt of the sleep is ignored here; only isCancelled ends the wait early.
            Thread.sleep(1);
          }
          catch(InterruptedException e) {}

          if (this.isCancelled()) {

            worker.cancel(true);
            worker = null;
            return null;
          }
        }

        try { 
          // get rethrows any failure of the worker. Each catch cancels this task, so the
          // isCancelled check below returns null.
          worker.get();
          // Calibration's scale factors are stored in slot 42 only when dark scaling is on;
          // otherwise slot 42 keeps its earlier value.
          if (darkScalingEnabled) imageData[42] = worker.getScaleFactors();
        }
        catch(InterruptedException e) {
          
          this.cancel(true);
        }
        catch(ExecutionException e) {
          
          WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          
          this.cancel(true);
        }
        worker = null;
        if (isCancelled()) return null;
      } 
      
      if (isCancelled()) return null;
      setProgress(70);
      imageData[15] = selectedRowsList;

      // With extraSettings present, normalization runs and receives the neutralizeBackground flag,
      // with extraSettings[3] cast to Boolean, extraSettings[0] cast to Object[][], and this
      // frameIndex. Without extraSettings, only background neutralization can run, and only when
      // that flag is set.
      if (extraSettings != null) {

        ImageNormalizer normalizer = new ImageNormalizer(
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
        0.0);

        IntegrationController.normalizerExecutor.submit(normalizer);

        // Unlike the calibration wait, an interrupt during this sleep cancels the normalizer and
        // returns null at once.
        while(!normalizer.isDone()) {

          try { 
            Thread.sleep(1);
          }
          catch(InterruptedException e) {
            normalizer.cancel(true);
            normalizer = null;
            return null;
          }

          // Normalizer progress 0 to 100 maps to 70 to 87; for example, 50 gives 70 + 8.5 = 78.5,
          // truncated to 78.
          setProgress((int)(70.0 + (normalizer.getProgress() * 0.17))); 
        }

        try {
          // The normalizer's result replaces the whole imageData array, so later writes such as
          // slot 16 go into the returned array.
          imageData = (Object[])normalizer.get();
        }
        catch(InterruptedException e) {
          this.cancel(true);
        }
        catch(ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          this.cancel(true);
        }
        normalizer = null;
        if (isCancelled()) return null;
      }

      else if ((extraSettings == null) & neutralizeBackground) {

        // The neutralizer also returns a full array that replaces imageData, and its progress uses
        // the same 70 to 87 window as normalization.
        BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(imageData);
        IntegrationController.backgroundNeutralizerExecutor.submit(backgroundNeutralizer);

        while(!backgroundNeutralizer.isDone()) {

          try {
            Thread.sleep(1);
          }
          catch(InterruptedException e) { } 

          if (isCancelled()) {

            backgroundNeutralizer.cancel(true);
            backgroundNeutralizer = null;
            return null;
          }

          setProgress((int)(70.0 + (backgroundNeutralizer.getProgress() * 0.17)));
        }
        
        try { 
          imageData = (Object[])backgroundNeutralizer.get();
        }
        catch(InterruptedException e) {
          this.cancel(true);
        }
        catch(ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          this.cancel(true);
        }
        backgroundNeutralizer = null;
        if (isCancelled()) return null;
      }

      if (isCancelled()) return null;
      // 89 marks the end of this path; the final step sets 100.
      setProgress(89);
    }

    else if (forceCfa && (bands == 1)) {

     // This branch runs only with forceCfa set, so slot 22 is always overwritten with "yes",
     // replacing the getLensInfo value stored earlier.
     if (forceCfa) imageData[22] = "yes";
    String pattern = "RGGB";
    // Any selectedBayerPattern outside the four listed layouts falls back to RGGB.
    if (selectedBayerPattern.equals("RGGB")) pattern = "RGGB";
    else if (selectedBayerPattern.equals("GBRG")) pattern = "GBRG";
    else if (selectedBayerPattern.equals("BGGR")) pattern = "BGGR";
    else if (selectedBayerPattern.equals("GRBG")) pattern = "GRBG";
    int width = ((BufferedImage)imageData[1]).getWidth();
    int height = ((BufferedImage)imageData[1]).getHeight();
    int w = width;
    int h = height;

    if ((w & 1) != 0) width --;
    if ((h & 1) != 0) height --;

    int[] channels = new int[] {0, 1, 2};
    WritableRaster raster = ((BufferedImage)imageData[1]).getRaster();
    // The converter receives the current raster and the Bayer pattern chosen above. Its result is
    // wrapped as an sRGB image for slot 1.
    MonochromeCfaConverter converter = new MonochromeCfaConverter(raster, pattern);
    IntegrationController.cfaConverterExecutor.submit(converter);
    
    while(!converter.isDone()) {
      
      try { 
        Thread.sleep(1); 
      }
      catch(InterruptedException e) { }
      
      if (isCancelled()) {
        
        converter.cancel(true);
        converter = null;
        return null;
      }
      
      // Conversion progress 0 to 100 maps to 25 to 65; for example, 50 gives 25 + 20 = 45.
      setProgress((int)(25 + (converter.getProgress() * 0.4)));
    }
    
    WritableRaster convertedRaster = null;
    
    try {
     convertedRaster = converter.get(); 
    }
    catch(InterruptedException e) { 
      this.cancel(true);
    }
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
      this.cancel(true);
    }
    catch(CancellationException e) {
      this.cancel(true);
    } 
    converter = null;
    
    // Every failed get cancels this task, so this check keeps a null convertedRaster from reaching
    // createSrgbImage.
    if (isCancelled()) return null;
    imageData[1] = null;
    imageData[1] = ColorImages.createSrgbImage(convertedRaster);
    imageData[3] = "RGB";
    
    if (isCancelled()) return null;
    setProgress(65);
      
    // Same zeroed row selection as the first path, written both before and after calibration.
    int[] selectedRowsList = new int[4];
    selectedRowsList[0] = 0;
    selectedRowsList[1] = 0;
    selectedRowsList[2] = 0;
    selectedRowsList[3] = 0;
    imageData[15] = selectedRowsList;
      
    // Calibration here runs on the converted color image, after the Bayer split rather than before
    // it.
    if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {

        CalibrationWorker2 worker = new CalibrationWorker2(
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
        (double)imageData[18],
        (double)imageData[17],
        adaptivePedestal,
        coldColumnEnabled,
        coldColumnKappa,
        hotColumnEnabled,
        hotColumnKappa,
        hotPixelEnabled,
        hotPixelKappa,
        1.0);
        
        IntegrationController.calibrationExecutor.submit(worker);

        while(!worker.isDone()) {

          try {
            Thread.sleep(1);
          }
          catch(InterruptedException e) {}

          if (this.isCancelled()) {

            worker.cancel(true);
            worker = null;
            return null;
          }
        }

        try { 
          worker.get();
          if (darkScalingEnabled) imageData[42] = worker.getScaleFactors();
        }
        catch(InterruptedException e) {
          
          this.cancel(true);
        }
        catch(ExecutionException e) {
          
          WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          
          this.cancel(true);
        }
        worker = null;
        if (isCancelled()) return null;
       
     }
    
     if (isCancelled()) return null;
     setProgress(74);
      
     imageData[15] = selectedRowsList;

     // Slot 21 is replaced by a two-element array of the current width and height, taken after
     // calibration so it matches the image that normalization receives.
     int[] dimensions = null;
     dimensions = new int[2];
     dimensions[0] = ((BufferedImage)imageData[1]).getWidth();
     dimensions[1] = ((BufferedImage)imageData[1]).getHeight();
     imageData[21] = dimensions;  

      if (extraSettings != null) {

        ImageNormalizer normalizer = new ImageNormalizer(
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
        0.0);

        IntegrationController.normalizerExecutor.submit(normalizer);

        while(!normalizer.isDone()) {

          try { 
            Thread.sleep(1);
          }
          catch(InterruptedException e) {
            normalizer.cancel(true);
            normalizer = null;
            return null;
          }

          // The progress window here is 74 to 85; for example, normalizer progress 100 gives 74 +
          // 11 = 85.
          setProgress((int)(74.0 + (normalizer.getProgress() * 0.11))); 
        }

        try {
          imageData = (Object[])normalizer.get();
        }
        catch(InterruptedException e) {
          this.cancel(true);
        }
        catch(ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          this.cancel(true);
        }
        normalizer = null;
        if (isCancelled()) return null;
      }

    else if ((extraSettings == null) & neutralizeBackground) {

      BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(imageData);
      IntegrationController.backgroundNeutralizerExecutor.submit(backgroundNeutralizer);

      while(!backgroundNeutralizer.isDone()) {

        try {
          Thread.sleep(1);
        }
        catch(InterruptedException e) { } 

        if (isCancelled()) {

          backgroundNeutralizer.cancel(true);
          backgroundNeutralizer = null;
          return null;
        }

        setProgress((int)(74 + (backgroundNeutralizer.getProgress() * 0.11)));
      }
        
      try { 
        imageData = (Object[])backgroundNeutralizer.get();
      }
      catch(InterruptedException e) {
        this.cancel(true);
      }
      catch(ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
        this.cancel(true);
      }
      catch(CancellationException e) {
        this.cancel(true);
      }
      backgroundNeutralizer = null;
      if (isCancelled()) return null;
    }
 
    // Hole filling uses the same Bayer pattern as the conversion and the length of channels, which
    // is 3.
    CFAHoleFixer cfaWorker = new CFAHoleFixer(pattern, (BufferedImage)imageData[1], channels.length);
    IntegrationController.cfaHoleFixerExecutor.submit(cfaWorker);
    
    // In this loop, only an interrupt of the sleep stops the wait early, cancelling the hole fixer
    // and returning null.
    while(!cfaWorker.isDone()) {
      
      try { 
        Thread.sleep(1); 
      }
      catch(InterruptedException e) {
        cfaWorker.cancel(true); 
        cfaWorker = null;
        return null;
      }
      
      // 85 + 0.05 × progress covers 85 to 90; for example, 40 gives 87.
      setProgress((int)(85 + (0.05 * cfaWorker.getProgress())));
    }
    
    try { 
      imageData[1] = cfaWorker.get(); 
    }
    catch(InterruptedException e) { 
      this.cancel(true);
    }
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
      this.cancel(true);
    }
    catch(CancellationException e) {
      this.cancel(true);
    }
    cfaWorker = null;
    
    if (isCancelled()) return null;
    setProgress(90);
    
    // The image creator works on the hole-filled image, and its result becomes the final image in
    // slot 1; progress 90 + 0.08 × p covers 90 to 98.
    CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage)imageData[1]);
    IntegrationController.cfaImageCreatorExecutor.submit(imageCreator);
    
    while(!imageCreator.isDone()) {
      
      try { 
        Thread.sleep(1); 
      }
      catch(InterruptedException e) { 
        imageCreator.cancel(true); 
        imageCreator = null;
        return null;
      }
      
      setProgress((int)(90 + (imageCreator.getProgress() * 0.08)));
    }
    
    try { imageData[1] = (Object)imageCreator.get(); }
    catch(InterruptedException e) { this.cancel(true); }
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
      this.cancel(true);
    }
    catch(CancellationException e) { this.cancel(true); }
    imageCreator = null;
    if (isCancelled()) return null; 
  }
  
  // Both paths store the source file in slot 16 of whatever array is returned.
  imageData[16] = frameFile;
 
  setProgress(100);
  return imageData;
  }
  
  /**
   * SwingWorker runs this on a background thread, so the whole chain of polling waits stays off
   * the event dispatch thread.
   */
  @Override
  public Object doInBackground() {
    
    return prepareResult();
  }
}
