/*
 * Runs one raw frame through a fixed chain of stages: opening it and reading metadata with a raw
 * converter, decoding the sensor data, optional black-level subtraction, optional calibration,
 * optional normalization or background neutralization, hole filling and CFA image creation.
 * Results build up in the inherited imageData array, each stage writing fixed slots that later
 * stages or the caller read back. Most stages are handed to an executor or started as workers and
 * then polled every millisecond, so cancelling this task cancels the running stage and returns
 * null. Progress rises from 1 to 100 as stages finish, and the converter is closed on success or,
 * if still open, in finally.
 */
package unnamed;

import com.dalrivio.rawConversion.GroupHoleFixWorker;
import com.dalrivio.rawConversion.NikonColorMatrices;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Adds no state of its own; it only orders the stages over the settings the constructor hands to
 * the parent.
 */
final class ImageProcessingWorker2
  extends ImageLoaderTask
{
  /**
   * Returns imageData with its slots filled, or null at the first cancellation check that fails; a
   * failing stage calls cancel(true) (after showing the error for ExecutionException), and the
   * next isCancelled check turns that into the null return.
   */
  @Override
  public Object[] prepareResult()
  {
    if (isCancelled()) {
      return null;
    }
    setProgress(1);
    
    NikonColorMatrices localRawConverter = new NikonColorMatrices();
    try
    {
      // If the file cannot be opened the task cancels itself and returns null before any slot is
      // written.
      localRawConverter.openFile(this.frameFile);
    }
    catch (IOException localIOException1)
    {
      cancel(true);
      return null;
    }
    try
    {
    if (isCancelled()) {
      return null;
    }
    setProgress(5);
    try
    {
      this.imageData[0] = localRawConverter.readMetadata();
    }
    catch (IOException localIOException2)
    {
      // Only cancels here; the isCancelled check just below makes the method return null.
      cancel(true);
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(5);
    
    localRawConverter.extractTags();
    
    Double iso = localRawConverter.getIso();
    Double exposure = localRawConverter.getExposure();
    String cameraModel = localRawConverter.getCameraModel();
    String timeOfExposure = localRawConverter.getTimeOfExposure();
    int[] cropDimensions = localRawConverter.getCropDimensions();
    String cfaPattern = localRawConverter.detectPattern();
    
    // Slots 17 to 22 hold ISO, exposure, camera model, time of exposure, crop dimensions
    // and CFA pattern. Calibration below reads slots 18 and 17 back as Double, so they must be
    // filled before it starts.
    this.imageData[17] = iso;
    this.imageData[18] = exposure;
    this.imageData[19] = cameraModel;
    this.imageData[20] = timeOfExposure;
    
    this.imageData[21] = cropDimensions;
    this.imageData[22] = cfaPattern;
    if (isCancelled()) {
      return null;
    }
    setProgress(13);
    this.imageData[3] = localRawConverter.getColorSpaceName();
    if (isCancelled()) {
      return null;
    }
    setProgress(15);
    this.imageData[2] = localRawConverter.getOrientation();
    if (isCancelled()) {
      return null;
    }
    setProgress(17);
    localRawConverter.computeLevels();
    
    if (isCancelled()) {
      return null;
    }
    setProgress(18);
    
    localRawConverter.computeScale(false);
    this.imageData[4] = localRawConverter.getScaleVector();
    
    WritableRaster localWritableRaster = null;
    if (isCancelled()) {
      return null;
    }
    setProgress(20);
    try
    {
      // The decoder is given the user-selected Bayer pattern; an I/O failure cancels the task like
      // the metadata read above.
      localRawConverter.decodeImage(this.selectedBayerPattern);
    }
    catch (IOException localIOException3)
    {
      cancel(true);
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(50);
    
    int blackLevel = localRawConverter.getPedestal();
    // A pedestal of zero skips subtraction entirely and leaves the converter's raster as decoded.
    if (blackLevel != 0)
    {
      CfaBlackSubtractWorker localCfaBlackSubtractWorker = new CfaBlackSubtractWorker(localRawConverter.getRaster(), blackLevel);
      

      IntegrationController.blackExecutor.submit(localCfaBlackSubtractWorker);
      // Polls the submitted worker every 1 ms, ignoring interrupts of the sleep; cancellation of
      // this task is checked on each pass so the subtraction worker is cancelled too.
      while (!localCfaBlackSubtractWorker.isDone())
      {
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException1) {}
        if (isCancelled())
        {
          localCfaBlackSubtractWorker.cancel(true);
          localCfaBlackSubtractWorker = null;
          return null;
        }
      }
      try
      {
        localWritableRaster = (WritableRaster)localCfaBlackSubtractWorker.get();
      }
      catch (InterruptedException localInterruptedException2)
      {
        cancel(true);
      }
      catch (ExecutionException localExecutionException1)
      {
        WorkerErrorDialog.showWorkerError(localExecutionException1, new String("SubtractBlackFromCFAPixels"));
        
        cancel(true);
      }
      catch (CancellationException localCancellationException1)
      {
        cancel(true);
      }
      localCfaBlackSubtractWorker = null;
      if (isCancelled()) {
        return null;
      }
      // The black-subtracted raster replaces the converter's raster before any image is built from
      // it.
      localRawConverter.setRaster(localWritableRaster);
      localWritableRaster = null;
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(60);
    

    // 2^16 - 1 = 65535, the largest 16-bit sample value, stored in slot 23.
    double d = MathUtils.pow(2.0D, 16.0D) - 1.0D;
    
    this.imageData[23] = d;
    // Non-short-circuit OR over seven flags: any single calibration option being on runs this
    // branch, which needs an image first, so the crop is computed and the image created and stored
    // in slot 1 before the worker starts.
    if (this.useBias | this.useDark | this.useBadPixelMap | this.useFlat | this.coldColumnEnabled | this.hotColumnEnabled | this.hotPixelEnabled)
    {
      this.imageData[15] = localRawConverter.computeCrop(this.demosaicAlgorithm, false);
      

      localRawConverter.createImage();
      
      this.imageData[1] = localRawConverter.getImage();
      
      // Receives the whole imageData array plus exposure (slot 18) and ISO (slot 17) as Double;
      // both slots were filled earlier in this method.
      CalibrationWorker2 localCalibrationWorker2 = new CalibrationWorker2(this.imageData, this.biasFile, this.biasName, this.darkFile, this.darkName, this.flatFile, this.flatName, this.badPixelMapFile, this.badPixelMapName, this.darkScalingEnabled, this.darkScaleFactors, this.demosaicAlgorithm, (Double)this.imageData[18], (Double)this.imageData[17], this.adaptivePedestal, this.coldColumnEnabled, this.coldColumnKappa, this.hotColumnEnabled, this.hotColumnKappa, this.hotPixelEnabled, this.hotPixelKappa, 1.0D);
      


      IntegrationController.calibrationExecutor.submit(localCalibrationWorker2);
      while (!localCalibrationWorker2.isDone())
      {
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException3) {}
        if (isCancelled())
        {
          localCalibrationWorker2.cancel(true);
          localCalibrationWorker2 = null;
          return null;
        }
      }
      try
      {
        localCalibrationWorker2.get();
        if (this.darkScalingEnabled) {
          // Slot 42 is written only when dark scaling is on; otherwise this method leaves it as it
          // was.
          this.imageData[42] = localCalibrationWorker2.getScaleFactors();
        }
      }
      catch (InterruptedException localInterruptedException4)
      {
        cancel(true);
      }
      catch (ExecutionException localExecutionException2)
      {
        WorkerErrorDialog.showWorkerError(localExecutionException2, new String("LightFrameCalibration"));
        
        cancel(true);
      }
      catch (CancellationException localCancellationException2)
      {
        cancel(true);
      }
      localCalibrationWorker2 = null;
      if (isCancelled()) {
        return null;
      }
      // Reloads the converter from whatever image slot 1 holds after calibration, so the steps
      // below rebuild the image from calibrated data.
      localRawConverter.loadFromImage((BufferedImage)this.imageData[1]);
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(75);
    

    // Runs on every path: without calibration this is the first image creation, and with it the
    // image is rebuilt; slots 15 and 1 are overwritten either way.
    localRawConverter.createImage();
    if (isCancelled()) {
      return null;
    }
    setProgress(77);
    
    this.imageData[15] = localRawConverter.computeCrop(this.demosaicAlgorithm, false);
    if (isCancelled()) {
      return null;
    }
    setProgress(79);
    
    this.imageData[1] = localRawConverter.getImage();
    if (isCancelled()) {
      return null;
    }
    setProgress(80);
    // The normalizer runs when extraSettings is present, reading a Boolean from index 3 and a
    // table from index 0; background neutralization alone runs only when extraSettings is null and
    // neutralizeBackground is true.
    if (this.extraSettings != null)
    {

      ImageNormalizer localImageNormalizer = new ImageNormalizer(this.imageData, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.scaleEstimator, this.neutralizeBackground, false, null, null, 0, 0, 0.0D);
      

      IntegrationController.normalizerExecutor.submit(localImageNormalizer);
      // Unlike the earlier loops, this one stops the stage when the sleep is interrupted rather
      // than on isCancelled; stage progress 0 to 100 maps to 80 to 85, e.g. 60 gives 80 + 3 = 83.
      while (!localImageNormalizer.isDone())
      {
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException5)
        {
          localImageNormalizer.cancel(true);
          localImageNormalizer = null;
          return null;
        }
        setProgress((int)(80.0D + localImageNormalizer.getProgress() * 0.05D));
      }
      try
      {
        // The normalizer returns a whole array that replaces imageData, so later stages read slot
        // 1 from that returned array.
        this.imageData = ((Object[])localImageNormalizer.get());
      }
      catch (InterruptedException localInterruptedException6)
      {
        cancel(true);
      }
      catch (ExecutionException localExecutionException3)
      {
        WorkerErrorDialog.showWorkerError(localExecutionException3, new String("ImageNormalizer"));
        
        cancel(true);
      }
      catch (CancellationException localCancellationException3)
      {
        cancel(true);
      }
      localImageNormalizer = null;
      if (isCancelled()) {
        return null;
      }
    }
    else if (((this.extraSettings == null ? 1 : 0) & (this.neutralizeBackground ? 1 : 0)) != 0)
    {

      BackgroundNeutralizer localBackgroundNeutralizer = new BackgroundNeutralizer(this.imageData);
      


      IntegrationController.backgroundNeutralizerExecutor.submit(localBackgroundNeutralizer);
      while (!localBackgroundNeutralizer.isDone())
      {
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException7) {}
        if (isCancelled())
        {
          localBackgroundNeutralizer.cancel(true);
          localBackgroundNeutralizer = null;
          return null;
        }
        setProgress((int)(80.0D + localBackgroundNeutralizer.getProgress() * 0.05D));
      }
      try
      {
        // As with the normalizer, the neutralizer's returned array replaces imageData.
        this.imageData = ((Object[])localBackgroundNeutralizer.get());
      }
      catch (InterruptedException localInterruptedException8)
      {
        cancel(true);
      }
      catch (ExecutionException localExecutionException4)
      {
        WorkerErrorDialog.showWorkerError(localExecutionException4, new String("BackgroundNeutralizerWorker"));
        
        cancel(true);
      }
      catch (CancellationException localCancellationException4)
      {
        cancel(true);
      }
      localBackgroundNeutralizer = null;
      if (isCancelled()) {
        return null;
      }
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(85);
    
    // Started with execute() instead of an executor; it gets both the converter and the current
    // slot 1 image, and its progress maps to 85 to 90.
    GroupHoleFixWorker localCfaHoleFixer = new GroupHoleFixWorker(localRawConverter, (BufferedImage)this.imageData[1]);
    





    localCfaHoleFixer.execute();
    while (!localCfaHoleFixer.isDone())
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException localInterruptedException9)
      {
        localCfaHoleFixer.cancel(true);
        localCfaHoleFixer = null;
        return null;
      }
      setProgress((int)(85.0D + localCfaHoleFixer.getProgress() * 0.05D));
    }
    try
    {
      this.imageData[1] = localCfaHoleFixer.get();
    }
    catch (InterruptedException localInterruptedException10)
    {
      cancel(true);
    }
    catch (ExecutionException localExecutionException5)
    {
      WorkerErrorDialog.showWorkerError(localExecutionException5, new String("CFAHoleFixxerStarter"));
      
      cancel(true);
    }
    catch (CancellationException localCancellationException5)
    {
      cancel(true);
    }
    localCfaHoleFixer = null;
    if (isCancelled()) {
      return null;
    }
    setProgress(90);
    
    // Turns slot 1 into the CFA image, replacing it; progress maps to 90 to 95.
    CfaImageCreator localCfaImageCreator = new CfaImageCreator((BufferedImage)this.imageData[1]);
    



    IntegrationController.cfaImageCreatorExecutor.submit(localCfaImageCreator);
    while (!localCfaImageCreator.isDone())
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException localInterruptedException11)
      {
        localCfaImageCreator.cancel(true);
        localCfaImageCreator = null;
        return null;
      }
      setProgress((int)(90.0D + localCfaImageCreator.getProgress() * 0.05D));
    }
    try
    {
      this.imageData[1] = localCfaImageCreator.get();
    }
    catch (InterruptedException localInterruptedException12)
    {
      cancel(true);
    }
    catch (ExecutionException localExecutionException6)
    {
      WorkerErrorDialog.showWorkerError(localExecutionException6, new String("CFAImageCreator"));
      
      cancel(true);
    }
    catch (CancellationException localCancellationException6)
    {
      cancel(true);
    }
    localCfaImageCreator = null;
    if (isCancelled()) {
      return null;
    }
    setProgress(95);
    try
    {
      // Close errors are ignored, and clearing the reference keeps finally from closing the
      // converter a second time.
      localRawConverter.close();
    }
    catch (IOException localIOException4) {}
    localRawConverter = null;
    

    // Slot 16 gets the source file just before the array is returned.
    this.imageData[16] = this.frameFile;
    setProgress(100);
    return this.imageData;
    }
    finally
    {
      // Covers every return after the file was opened, including cancellations and stage failures,
      // closing the converter if it is still referenced.
      if (localRawConverter != null) {
        try
        {
          localRawConverter.close();
        }
        catch (IOException localIOException5) {}
      }
    }
  }
  
  @Override
  public Object doInBackground()
  {
    return prepareResult();
  }
  
  /**
   * Passes every setting to the parent unchanged.
   */
  public ImageProcessingWorker2(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean showPreview, boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] frameTable, int frameIndex, Object[] extraSettings, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean seventhOption, String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa)
  {
    super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showPreview, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile, biasName, useFlat, flatFile, flatName, alignFrame, frameTable, frameIndex, extraSettings, normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel, seventhOption, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
  }
}
