/*
 * Loads one file as a non-linear image in the background, after a 750 ms delay, by running a
 * GeneralImageLoader built from the current white-balance sliders and debayer controls and the
 * filter found in column 1 of the chosen table row. It waits for that loader by polling every
 * millisecond, cancelling it if this worker is cancelled. When the loader reports dark scaling,
 * the scale factors from result slot 42 are copied into column 10 of the calibration table row
 * whose file path matches. The method always returns null, and done() reports failures and drops
 * the held references.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NonLinearImageLoader
  extends SwingWorker
{
  String fileName;
  File file;
  int index;
  /**
   * Table rows plus the index of the row this load belongs to; only column 1 of that row is read.
   */
  Object[][] rows;
  
  public NonLinearImageLoader(String fileName, File file, Object[][] rows, int index)
  {
    this.fileName = fileName;
    this.file = file;
    this.rows = rows;
    this.index = index;
  }
  
  public Void loadImage()
  {
    try
    {
      // An interrupt during the initial wait ends the load with null before anything is read.
      Thread.sleep(750L);
    }
    catch (InterruptedException e)
    {
      return null;
    }
    ConsolePanel.writeLine("IMAGE VIEWER: loading into Non-Linear Image Loader: " + this.file.toString());
    GeneralImageLoader imageLoader = null;
    
    String filter = IntegrationController.normalizeFilter((String)this.rows[this.index][1]);
    


    // Slider values are divided by 1000, so a slider at 1000 gives a balance of 1.0 and one at
    // 1500 gives 1.5.
    double redBalance = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0D;
    double greenBalance = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0D;
    double blueBalance = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0D;
    
    boolean useDebayer = false;
    boolean forceCfa = false;
    if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
      useDebayer = true;
    }
    if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
      forceCfa = true;
    }
    String demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
    
    String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
    if (isCancelled()) {
      return null;
    }
    // Calibration, alignment, drizzle and other options are all switched off here, and identity
    // matrices are passed for both projections.
    imageLoader = new GeneralImageLoader(this.fileName, "nonLinearImage", false, this.file, redBalance, greenBalance, blueBalance, useDebayer, demosaicAlgorithm, bayerPattern, forceCfa, true, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, false, false, 1.0D, 1.0D, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0D, filter, false, null, false, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, false, 1.0D, false, 1.0D, false, 1.0D);
    








    imageLoader.execute();
    while (!imageLoader.isDone())
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException e) {}
      if (isCancelled())
      {
        imageLoader.cancel(true);
        imageLoader = null;
        return null;
      }
    }
    if (isCancelled()) {
      return null;
    }
    try
    {
      // The first get() surfaces any failure or cancellation before isDarkScalingEnabled() is checked.
      imageLoader.get();
      if (imageLoader.isDarkScalingEnabled())
      {
        // Slot 42 can be null; the table then receives null scale factors.
        Object[] loadResult = (Object[])imageLoader.get();
        
        double[] scaleFactors = null;
        if (loadResult[42] != null) {
          scaleFactors = (double[])loadResult[42];
        }
        loadResult = null;
        File loadedFile = imageLoader.getFrameFile();
        int i = IntegrationController.calibrationDetails.length;
        for (int j = 0; j < i; j++)
        {
          File rowFile = (File)IntegrationController.calibrationDetails[j][0];
          // Rows are matched by path string, and only the first matching row is updated.
          if (loadedFile.toString().equals(rowFile.toString()))
          {
            IntegrationController.calibrationDetails[j][10] = scaleFactors;
            loadedFile = null;
            rowFile = null;
            break;
          }
          rowFile = null;
        }
        loadedFile = null;
      }
    }
    catch (InterruptedException e)
    {
      return null;
    }
    catch (ExecutionException e)
    {
      WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
      


      return null;
    }
    catch (CancellationException e)
    {
      return null;
    }
    return null;
  }
  
  @Override
  public Object doInBackground()
  {
    return loadImage();
  }
  
  @Override
  public void done()
  {
    // Surfaces any exception from loadImage; only ExecutionException is reported, and the fields
    // are cleared whatever the outcome.
    try
    {
      get();
    }
    catch (InterruptedException e) {}catch (ExecutionException e)
    {
      WorkerErrorDialog.showWorkerError(e, new String("NonLinearImageLoader"));
    }
    catch (CancellationException e) {}
    this.file = null;
    this.fileName = null;
    this.rows = null;
  }
}
