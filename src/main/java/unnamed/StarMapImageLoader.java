/*
 * Loads one image into the star map viewer. It reads the current settings from the
 * AstroPixelProcessor controls, makes sure calibration masters are matched, looks up the masters
 * for this file, loads and calibrates the image with GeneralImageLoader, and runs a
 * StarDetectionTask on the result. Each stage is started and then polled with a 1 ms sleep,
 * checking cancellation between sleeps. The constructor queues StarMapViewUpdater on the Swing
 * event thread to show a loading message, and done() reports failures and drops the file
 * references.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class StarMapImageLoader extends SwingWorker {
 
  private String imageName;
  private File imageFile;
  /**
   * Holds a shallow copy of the caller's table: the outer array is cloned, while the row arrays
   * are shared.
   */
  private Object[][] fileTable;
  private int rowIndex;
  private boolean monochromeOnly;
  
  public StarMapImageLoader(
    String imageName,
    File imageFile,
    Object[][] fileTable,
    int rowIndex,
    boolean monochromeOnly) {
    
    this.imageName = imageName;
    this.imageFile = imageFile;
    this.fileTable = fileTable.clone();
    this.rowIndex = rowIndex;
    this.monochromeOnly = monochromeOnly;
    SwingUtilities.invokeLater(new StarMapViewUpdater(this));
  }
  
  public Void loadStarMap() {
    
    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("IMAGE VIEWER: loading into Star Map Image Loader: "
      + imageFile.toString());
    // Column 1 of the selected row is passed through normalizeFilter and then handed to
    // GeneralImageLoader below.
    String starmapName = IntegrationController.normalizeFilter((String)fileTable[rowIndex][1]);
    // Slider values are in thousandths; for example, 1250 gives a multiplier of 1.25.
    double redMultiplier = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
    double greenMultiplier = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
    double blueMultiplier = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
    boolean cameraWhiteBalance = AstroPixelProcessor.debayerCheckBox.isSelected();
    
    if (isCancelled()) return null;
    
    boolean forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
    String debayerAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(
      AstroPixelProcessor.debayerComboBox.getSelectedIndex());
    String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(
      AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
    boolean coldColumns = AstroPixelProcessor.coldColumnCheckBox.isSelected();
    double coldColumnSigma = AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(
      AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
    boolean hotColumns = AstroPixelProcessor.hotColumnCheckBox.isSelected();
    double hotColumnSigma = AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(
      AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
    boolean hotPixels = AstroPixelProcessor.hotPixelCheckBox.isSelected();
    double hotPixelSigma = AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(
      AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
    boolean adaptivePedestal = AstroPixelProcessor.adaptivePedestalCheckBox.isSelected();
    // Normalization here always uses the first entry of normalizationMethods.
    String normalizationMethod = AstroPixelProcessor.normalizationMethods[0];
    String filterName = null;
    boolean selectImage = false;
    boolean limitStars = AstroPixelProcessor.limitStarsCheckBox.isSelected();
    int maxStars = AstroPixelProcessor.maxStarsComboBox.getItemAt(
      AstroPixelProcessor.maxStarsComboBox.getSelectedIndex());
    
    if (isCancelled()) return null;
    
    // Every master starts unused; only entries found by findCalibrationDetails below switch them
    // on.
    boolean useBias = false;
    File biasMaster = null;
    String biasMasterName = null;
    boolean useDark = false;
    boolean scaleDark = false;
    double[] scaleFactors = null;
    File darkMaster = null;
    String darkMasterName = null;
    boolean useFlat = false;
    File flatMaster = null;
    String flatMasterName = null;
    boolean useDarkFlat = false;
    File darkFlatMaster = null;
    String darkFlatMasterName = null;
    
    // Without a light frame table the masters are matched anew, otherwise they are verified first.
    if (IntegrationController.calibrationDetails == null) {
      
      // The worker is registered as its own listener and removed again after get or on
      // cancellation, so the listener does not stay attached once this stage ends.
      CalibrationMatchWorker rematcher = new CalibrationMatchWorker();
      rematcher.addPropertyChangeListener(rematcher);
      rematcher.execute();
      
      // The wait also covers the global processing flags and the task queue, not just this
      // rematcher. If the task is cancelled, it ends without waiting for those to clear.
      while(FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible
        || FrameListPanel.getCounter() != 0) {
        
        try {
          Thread.sleep(1);
        }
        catch(InterruptedException e) {}
        
        // rematcher is nulled here and the task ends, so no later rematcher.get() or
        // removePropertyChangeListener call dereferences null.
        if (isCancelled()) {
          
          rematcher.removePropertyChangeListener(rematcher);
          rematcher.cancel(true);
          rematcher = null;
          return null;
        }
      }
      
      try {
        // get rethrows any failure of the rematch, and each catch cancels this task so the check
        // below returns null.
        rematcher.get();
      }
      catch(InterruptedException e) {
        this.cancel(true);
      }
      catch(ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
        this.cancel(true);
      }
      catch(CancellationException e) {
        this.cancel(true);
      }
      rematcher.removePropertyChangeListener(rematcher);
      if (isCancelled()) return null;
    }
    else {
      
      CalibrationVerifyWorker verifier = new CalibrationVerifyWorker();
      verifier.addPropertyChangeListener(verifier);
      verifier.execute();
      
      while(FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible
        || FrameListPanel.getCounter() != 0) {
        
        try {
          Thread.sleep(1);
        }
        catch(InterruptedException e) {}
        
        if (isCancelled()) {
          
          verifier.removePropertyChangeListener(verifier);
          verifier.cancel(true);
          verifier = null;
          return null;
        }
      }
      
      // Starts false, but a failed verification cancels this task and returns before the test
      // below, so rematching follows only a verifier that returned false.
      boolean mastersValid = false;
      
      try {
        mastersValid = (Boolean)verifier.get();
      }
      catch(InterruptedException e) {
        this.cancel(true);
      }
      catch(ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
        this.cancel(true);
      }
      catch(CancellationException e) {
        this.cancel(true);
      }
      verifier.removePropertyChangeListener(verifier);
      if (isCancelled()) return null;
      
      if (!mastersValid) {
        
        CalibrationMatchWorker rematcher = new CalibrationMatchWorker();
        rematcher.addPropertyChangeListener(rematcher);
        rematcher.execute();
        
        while(FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible
          || FrameListPanel.getCounter() != 0) {
          
          try {
            Thread.sleep(1);
          }
          catch(InterruptedException e) {}
          
          if (isCancelled()) {
            
            rematcher.removePropertyChangeListener(rematcher);
            rematcher.cancel(true);
            rematcher = null;
            return null;
          }
        }
        
        try {
          rematcher.get();
        }
        catch(InterruptedException e) {
          this.cancel(true);
        }
        catch(ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
          this.cancel(true);
        }
        catch(CancellationException e) {
          this.cancel(true);
        }
        rematcher.removePropertyChangeListener(rematcher);
        if (isCancelled()) return null;
      }
    }
    
    // The returned array pairs files with names: slots 1 and 2 for bias, 3 and 4 for dark (with 9
    // as the dark scaling flag and 10 as optional scale factors), 5 and 6 for flat, and 7 and 8
    // for dark flat. A null array, or a null file slot, leaves that master off.
    Object[] masters = CalibrationWorker2.findCalibrationDetails(imageFile);
    
    if (masters != null) {
      
      if (masters[1] != null) {
        biasMaster = (File)masters[1];
        biasMasterName = (String)masters[2];
        useBias = true;
      }
      
      if (masters[3] != null) {
        darkMaster = (File)masters[3];
        darkMasterName = (String)masters[4];
        scaleDark = (Boolean)masters[9];
        if (masters[10] != null) scaleFactors = (double[])masters[10];
        useDark = true;
      }
      
      if (masters[5] != null) {
        flatMaster = (File)masters[5];
        flatMasterName = (String)masters[6];
        useFlat = true;
      }
      
      if (masters[7] != null) {
        darkFlatMaster = (File)masters[7];
        darkFlatMasterName = (String)masters[8];
        useDarkFlat = true;
      }
    }
    
    if (isCancelled()) return null;
    
    // The loader receives the masters found above, identity matrices for both matrix arguments,
    // alignment and drizzle switched off, and scale values of 1.0.
    GeneralImageLoader imageLoader = new GeneralImageLoader(
      imageName,
      "linearImage",
      false,
      imageFile,
      redMultiplier,
      greenMultiplier,
      blueMultiplier,
      cameraWhiteBalance,
      debayerAlgorithm,
      bayerPattern,
      forceCfa,
      false,
      useDark,
      darkMaster,
      darkMasterName,
      useDarkFlat,
      darkFlatMaster,
      darkFlatMasterName,
      useBias,
      biasMaster,
      biasMasterName,
      useFlat,
      flatMaster,
      flatMasterName,
      false,
      null,
      0,
      null,
      normalizationMethod,
      filterName,
      selectImage,
      false,
      false,
      1.0,
      1.0,
      null,
      false,
      IntegrationController.noFlatBlur,
      null,
      null,
      null,
      "getComposition",
      false,
      0.0,
      starmapName,
      scaleDark,
      scaleFactors,
      adaptivePedestal,
      AstroPixelProcessor.identityMatrix,
      AstroPixelProcessor.identityMatrix,
      coldColumns,
      coldColumnSigma,
      hotColumns,
      hotColumnSigma,
      hotPixels,
      hotPixelSigma);
    
    // execute runs the loader on SwingWorker's own thread pool, whereas the star detection task
    // goes to starDetectionPool.
    imageLoader.execute();
    
    while(!imageLoader.isDone()) {
      
      try {
        Thread.sleep(1);
      }
      catch(InterruptedException e) {
        this.cancel(true);
      }
      
      if (isCancelled()) {
        
        imageLoader.cancel(true);
        imageLoader = null;
      }
    }
    
    if (isCancelled()) return null;
    
    Object[] imageData;
    
    try {
      
      imageData = (Object[])imageLoader.get();
      
      // Store the scale factors found while loading in the light frame table.
      if (imageLoader.isDarkScalingEnabled()) {
        
        // The scale factors are copied to column 10 of the first light frame row whose path string
        // matches. This assumes IntegrationController.calibrationDetails is non-null and has a File in column 0.
        Object[] loadedData = (Object[])imageLoader.get();
        double[] newScaleFactors = null;
        // If slot 42 is null, null is written into column 10, clearing any factors stored there.
        if (loadedData[42] != null) newScaleFactors = (double[])loadedData[42];
        File loadedFile = imageLoader.getFrameFile();
        int length = IntegrationController.calibrationDetails.length;
        
        for (int i = 0; i < length; i++) {
          
          File tableFile = (File)IntegrationController.calibrationDetails[i][0];
          
          if (loadedFile.toString().equals(tableFile.toString())) {
            
            IntegrationController.calibrationDetails[i][10] = newScaleFactors;
            break;
          }
        }
      }
    }
    catch(InterruptedException e) {
      return null;
    }
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
      return null;
    }
    catch(CancellationException e) {
      return null;
    }
    
    if (isCancelled()) return null;
    
    // Grey display is chosen when monochromeOnly is set or the image has one band; for example, a
    // three-band image with monochromeOnly false is shown in color.
    boolean colorDisplay;
    if (monochromeOnly) colorDisplay = false;
    else if (((BufferedImage)imageData[1]).getRaster().getNumBands() == 1) colorDisplay = false;
    else colorDisplay = true;
    
    String fileName = imageFile.getName().toString();
    // The star limit flag and maximum count are the UI values read at the start of loadStarMap,
    // not read again here.
    StarDetectionTask resultTask = new StarDetectionTask(
      imageData, colorDisplay, fileName, limitStars, maxStars);
    resultTask.addPropertyChangeListener(resultTask);
    IntegrationController.starDetectionPool.submit(resultTask);
    
    while(!resultTask.isDone()) {
      
      try {
        Thread.sleep(1);
      }
      catch(InterruptedException e) {
        this.cancel(true);
      }
      
      if (isCancelled()) {
        
        resultTask.cancel(true);
        resultTask.removePropertyChangeListener(resultTask);
        resultTask = null;
      }
    }
    
    try {
      resultTask.get();
    }
    catch(InterruptedException e) {
      this.cancel(true);
    }
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("ShowStarDetectionResultTask"));
      this.cancel(true);
    }
    catch(CancellationException e) {
      this.cancel(true);
    }
    
    // The method yields null in every case; the star detection task carries the visible result.
    return null;
  }
  
  /**
   * Runs on the event dispatch thread after loadStarMap ends. get rethrows a background failure,
   * which is shown in a dialog, while cancellation and interrupts are ignored. Clearing the fields
   * afterwards releases the file, name and table.
   */
  @Override
  public void done() {
    
    try {
      get();
    }
    catch(InterruptedException e) {}
    catch(ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("ShowStarAnalysisResults"));
    }
    catch(CancellationException e) {}
    
    imageFile = null;
    imageName = null;
    fileTable = null;
  }
  
  /**
   * Background entry point used by execute; all the work happens in loadStarMap.
   */
  @Override
  public Object doInBackground() {
    
    return loadStarMap();
  }
}
