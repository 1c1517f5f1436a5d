package unnamed;

import com.dalrivio.rawConversion.CfaHoleFixer;
import com.dalrivio.rawConversion.RawConverter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Background task that converts a raw file into an image and fills shared workState slots step by
 * step. Each stage runs on its own executor and is polled until done, with cancellation checked
 * between stages so an abandoned load stops early.
 */
final class ImageProcessingWorker2
  extends ImageLoaderTask
{
  @Override
  public Object[] prepareResult()
  {
    if (isCancelled()) {
      return null;
    }
    setProgress(1);
    
    RawConverter localRawConverter = new RawConverter();
    try
    {
      localRawConverter.open(this.sourceFile);
    }
    catch (IOException localIOException1) {}
    if (isCancelled()) {
      return null;
    }
    setProgress(5);
    try
    {
      this.workState[0] = localRawConverter.readMetadata();
    }
    catch (IOException localIOException2) {}
    if (isCancelled()) {
      return null;
    }
    // Progress is set to 5 twice in a row, so the bar does not move across the metadata read.
    setProgress(5);
    
    localRawConverter.unpack();
    
    Double localDouble1 = localRawConverter.getBlackPoint();
    Double localDouble2 = localRawConverter.getWhitePoint();
    double[] arrayOfDouble1 = localRawConverter.getWhiteBalance();
    int[][] arrayOfInt = localRawConverter.getCfaPattern();
    double[] arrayOfDouble2 = localRawConverter.getPreMultipliers();
    double[] arrayOfDouble3 = localRawConverter.getColorMatrix();
    
    // Slots 17 to 22 hold black point, white point, white balance, CFA pattern, pre-multipliers
    // and color matrix. Calibration below reads slots 18 and 17 back as Double, so they must be
    // filled before it starts.
    this.workState[17] = localDouble1;
    this.workState[18] = localDouble2;
    this.workState[19] = arrayOfDouble1;
    this.workState[20] = arrayOfInt;
    
    this.workState[21] = arrayOfDouble2;
    this.workState[22] = arrayOfDouble3;
    if (isCancelled()) {
      return null;
    }
    setProgress(13);
    this.workState[3] = localRawConverter.getExifData();
    if (isCancelled()) {
      return null;
    }
    setProgress(15);
    this.workState[2] = localRawConverter.getImageInfo();
    if (isCancelled()) {
      return null;
    }
    setProgress(17);
    localRawConverter.prepare();
    
    if (isCancelled()) {
      return null;
    }
    setProgress(18);
    
    // Normalization is switched off before the scale factors are read, so slot 4 holds the factors
    // for unnormalized data.
    localRawConverter.setNormalize(false);
    double[] arrayOfDouble4 = localRawConverter.getScaleFactors();
    this.workState[4] = arrayOfDouble4;
    
    WritableRaster localWritableRaster = null;
    if (isCancelled()) {
      return null;
    }
    setProgress(20);
    try
    {
      localRawConverter.readRawData(this.bias);
    }
    catch (IOException localIOException3) {}
    if (isCancelled()) {
      return null;
    }
    setProgress(50);
    
    // A black level of zero skips subtraction entirely and leaves the converter's raster as read.
    int blackLevel = localRawConverter.getCfaBlackLevel();
    if (blackLevel != 0)
    {
      CfaBlackSubtractWorker localCfaBlackSubtractWorker = new CfaBlackSubtractWorker(localRawConverter.getRaster(), blackLevel);
      

      AstroFrameProcessor.blackSubtractExecutor.submit(localCfaBlackSubtractWorker);
      // Polls every millisecond instead of blocking on get(), so cancellation of this task can be
      // seen and passed on to the subtask. An interrupt during the sleep is ignored and polling
      // simply goes on.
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
        // If get() fails, this task cancels itself and the null raster is never set on the
        // converter, because the isCancelled check returns first.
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
      localRawConverter.setRaster(localWritableRaster);
      localWritableRaster = null;
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(60);
    

    // 2^16 - 1 = 65535, the full-scale value of 16-bit samples, kept in slot 23.
    double d = MathUtil.pow(2.0D, 16.0D) - 1.0D;
    
    this.workState[23] = d;
    // Non-short-circuit OR: every flag is evaluated, and calibration runs if any one of them is
    // set.
    if (this.sharpen | this.invert | this.grayscale | this.smooth | this.clipped | this.reduced | this.binned)
    {
      // Header and image are built here only so calibration has data to work on; both are built
      // again after calibration.
      this.workState[15] = localRawConverter.createHeader(this.label, false);
      

      localRawConverter.buildImage();
      
      this.workState[1] = localRawConverter.getImage();
      
      CalibrationWorker2 localCalibrationWorker2 = new CalibrationWorker2(this.workState, this.frameCount, this.sourceName, this.maskFile, this.regions, this.biasFrameFile, this.title, this.flatFrameFile, this.targetName, this.dithered, this.calibrationOptions, this.label, (Double)this.workState[18], (Double)this.workState[17], this.postProcess, this.clipped, this.minValue, this.reduced, this.flipped, this.binned, this.pixelScale, 1.0D);
      


      AstroFrameProcessor.calibrationExecutor.submit(localCalibrationWorker2);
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
        if (this.dithered) {
          // The calibration result goes into slot 42 only for dithered frames; otherwise slot 42
          // keeps its earlier value.
          this.workState[42] = localCalibrationWorker2.getCalibrationResult();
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
      // The calibration worker is handed the workState array and is expected to leave its output
      // in slot 1, which is pushed back into the converter here.
      localRawConverter.setImage((BufferedImage)this.workState[1]);
    }
    if (isCancelled()) {
      return null;
    }
    setProgress(75);
    

    localRawConverter.buildImage();
    if (isCancelled()) {
      return null;
    }
    setProgress(77);
    
    this.workState[15] = localRawConverter.createHeader(this.label, false);
    if (isCancelled()) {
      return null;
    }
    setProgress(79);
    
    this.workState[1] = localRawConverter.getImage();
    if (isCancelled()) {
      return null;
    }
    setProgress(80);
    // A normalizer runs when resultArgs is present. The neutralizer runs only when resultArgs is
    // absent and reverse is set, so at most one of the two runs.
    if (this.resultArgs != null)
    {

      ImageNormalizer localImageNormalizer = new ImageNormalizer(this.workState, (Boolean)this.resultArgs[3], (Object[][])this.resultArgs[0], this.normalizationMode, this.method, this.reverse, false, null, null, 0, 0, 0.0D);
      

      AstroFrameProcessor.normalizerExecutor.submit(localImageNormalizer);
      // Unlike the other loops, this one exits on an interrupt rather than on cancellation, and it
      // does not check isCancelled while polling.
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
        // Maps subtask progress 0-100 onto 80-85; for example 60 gives 80 + 60 * 0.05 = 83.
        setProgress((int)(80.0D + localImageNormalizer.getProgress() * 0.05D));
      }
      try
      {
        // The normalizer returns a whole new state array that replaces workState, so later stages
        // read slot 1 from that array.
        this.workState = ((Object[])localImageNormalizer.get());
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
    else if (((this.resultArgs == null ? 1 : 0) & (this.reverse ? 1 : 0)) != 0)
    {

      BackgroundNeutralizer localBackgroundNeutralizer = new BackgroundNeutralizer(this.workState);
      


      AstroFrameProcessor.neutralizerExecutor.submit(localBackgroundNeutralizer);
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
        // Also maps progress onto 80-85, the same band as the normalizer, since only one of them
        // runs.
        setProgress((int)(80.0D + localBackgroundNeutralizer.getProgress() * 0.05D));
      }
      try
      {
        this.workState = ((Object[])localBackgroundNeutralizer.get());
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
    
    // Hole fixing reads the image from slot 1, so it must come after any normalization or
    // neutralization that replaced that array.
    CfaHoleFixer localCfaHoleFixer = new CfaHoleFixer(localRawConverter, (BufferedImage)this.workState[1]);
    





    AstroFrameProcessor.holeFixerExecutor.submit(localCfaHoleFixer);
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
      // Maps progress onto 85-90.
      setProgress((int)(85.0D + localCfaHoleFixer.getProgress() * 0.05D));
    }
    try
    {
      this.workState[1] = localCfaHoleFixer.get();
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
    
    CfaImageCreator localCfaImageCreator = new CfaImageCreator((BufferedImage)this.workState[1]);
    



    AstroFrameProcessor.cfaImageExecutor.submit(localCfaImageCreator);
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
      // Maps progress onto 90-95.
      setProgress((int)(90.0D + localCfaImageCreator.getProgress() * 0.05D));
    }
    try
    {
      this.workState[1] = localCfaImageCreator.get();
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
      localRawConverter.close();
    }
    catch (IOException localIOException4) {}
    localRawConverter = null;
    

    // Slot 16 records the source file only when the whole pipeline finished.
    this.workState[16] = this.sourceFile;
    setProgress(100);
    return this.workState;
  }
  
  @Override
  public Object doInBackground()
  {
    return prepareResult();
  }
  
  public ImageProcessingWorker2(File paramFile1, double paramDouble1, double paramDouble2, double paramDouble3, boolean paramBoolean1, String paramString1, String paramString2, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, File paramFile2, String paramString3, boolean paramBoolean5, File paramFile3, String paramString4, boolean paramBoolean6, File paramFile4, String paramString5, boolean paramBoolean7, File paramFile5, String paramString6, boolean paramBoolean8, Object[][][] paramArrayOfObject, int paramInt, Object[] paramArrayOfObject1, String paramString7, String paramString8, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, double paramDouble4, double paramDouble5, String paramString9, boolean paramBoolean12, String paramString10, String paramString11, String paramString12, String paramString13, String paramString14, boolean paramBoolean13, double paramDouble6, String paramString15, boolean paramBoolean14, double[] paramArrayOfDouble, boolean paramBoolean15, double[][] paramArrayOfDouble1, double[][] paramArrayOfDouble2, boolean paramBoolean16, double paramDouble7, boolean paramBoolean17, double paramDouble8, boolean paramBoolean18, double paramDouble9)
  {
    super(paramFile1, paramDouble1, paramDouble2, paramDouble3, paramBoolean1, paramString1, paramString2, paramBoolean2, paramBoolean3, paramBoolean4, paramFile2, paramString3, paramBoolean5, paramFile3, paramString4, paramBoolean6, paramFile4, paramString5, paramBoolean7, paramFile5, paramString6, paramBoolean8, paramArrayOfObject, paramInt, paramArrayOfObject1, paramString7, paramString8, paramBoolean9, paramBoolean10, paramBoolean11, paramDouble4, paramDouble5, paramString9, paramBoolean12, paramString10, paramString11, paramString12, paramString13, paramString14, paramBoolean13, paramDouble6, paramString15, paramBoolean14, paramArrayOfDouble, paramBoolean15, paramArrayOfDouble1, paramArrayOfDouble2, paramBoolean16, paramDouble7, paramBoolean17, paramDouble8, paramBoolean18, paramDouble9);
  }
}
