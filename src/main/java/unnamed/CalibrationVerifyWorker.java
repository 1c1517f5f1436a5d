/*
 * Runs a background check that the calibration masters listed in
 * IntegrationController.calibrationDetails are among the loaded frames. For the bias, dark, flat
 * and bad pixel columns, each master must also be marked verified and have a matching type. The
 * constructor resets calibrationRunning, announces the step and builds the progress window.
 * doInBackground calls verifyCalibrationMasters, whose progress values propertyChange copies into
 * that window when it receives them. done runs after the background part ends, submits a
 * FrameDetailsUpdater to the single-task pool, announces the finish and disposes the window.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CalibrationVerifyWorker
extends SwingWorker
implements PropertyChangeListener
{ 
  /**
   * Progress and status window: the constructor creates it, verifyCalibrationMasters starts it,
   * and done disposes it and sets it to null.
   */
  private unnamed.ConsolePanel progressWindow;
  /**
   * Static and shared by all instances; this class only ever resets it to false when a worker is
   * constructed.
   */
  public static boolean calibrationRunning;

  
  public CalibrationVerifyWorker()
  { super();
    calibrationRunning = false;

    // The step is announced and the window is built at construction, before the worker is
    // executed, so a worker that never runs still leaves both behind.
    IntegrationController.
    startProcessing
       (new String("2) CALIBRATE: "+
        "VERIFY CALIBRATION MASTERS"));
    progressWindow = new unnamed.ConsolePanel
    (AstroPixelProcessor.mainFrame,
     "2) CALIBRATE: "+
     "VERIFY CALIBRATION MASTERS",
     "2) CALIBRATE: "+
     "VERIFY CALIBRATION MASTERS",
     false, AstroPixelProcessor.defaultTimeoutMs); }

  public void propertyChange
  (PropertyChangeEvent event) 
  { if ("progress" == 
         event.getPropertyName())
    { int progress = 
        (Integer)event.getNewValue();
      progressWindow.
      setProgress(progress);
      String message = 
      String.format
        ("Completed %d%% \n", progress);
      progressWindow.
      setStatusText(message); 
        message = null;

      // if user has clicked cancel
      // button, or worker is done...
      if (progressWindow.
          isCancelled() ||
          isDone())
      { if (progressWindow.
            isCancelled())
        { this.cancel(true); }
        else
        { if (isDone())
          { progressWindow.dispose(); }}}}}

      
  /**
   * Returns false when IntegrationController has a cancel request, when there are no calibration
   * details, or at the first master that fails its check. Returns null when this worker is
   * cancelled, and true once every row passes. In each row of calibrationDetails the columns are
   * checked in the order 0, 1, 3, 5, 7. A null cell skips its check, so a row that is all null
   * passes.
   */
  protected Boolean
  verifyCalibrationMasters()
  { if (IntegrationController.
        cancelRequested)
    { return false; }
    // Checked separately from the controller flag: a cancel of this worker gives null, while the
    // controller's cancel request gives false.
    if (isCancelled()) 
    { return null; }

    // Math.min(1, 100) is just 1, the first progress value reported.
    setProgress
    (Math.min(1, 100));
    progressWindow.startWorker();

    // The checks run against the array that MatrixOperations.copy returns for frameRows. Each row
    // is read as [0] a Boolean verified flag, [1] a type String and [2] the frame's File.
    Object[][] frames =
    MatrixOperations.copy
      (IntegrationController.
       frameRows);

    // Without calibration details there is nothing to compare, so the step fails and logs the
    // reason.
    if (IntegrationController.
        calibrationDetails==null)
    { ConsolePanel.writeLine
       ("2) CALIBRATE: "+
        "VERIFY CALIBRATION MASTERS: "+
        "no calibration details yet...");
      return false; }

    String calibrationMasterFullName=null;

    int l = IntegrationController.
            calibrationDetails.length;
    for (int i=0; i<l; i++)
    { if (isCancelled())
      { return null; }
  
      calibrationMasterFullName =
      null;

      if (isCancelled())
      { return null; }
      // Column 0 only needs some loaded frame whose path string equals the master's; its type and
      // verified flag are not checked.
      if (IntegrationController.
          calibrationDetails[i][0] != null)
      { calibrationMasterFullName = 
            ((File)IntegrationController.
                   calibrationDetails[i][0]).
                   toString();
        boolean found = false;
        int l2 = frames.length;
        // Linear search over every frame for each non-null cell, stopping at the first match; the
        // column checks below search the same way.
        for (int j=0; j<l2; j++)
        { if (((File)frames[j][2]).
              toString().
              equals(calibrationMasterFullName))
          { found=true;
            break; }}
        if (!found)
        { ConsolePanel.writeLine
          ("2) CALIBRATE: "+
           "VERIFY CALIBRATION MASTERS: "+
           "not all light frames are "+
           "currently loaded");
           return false; }}

      if (isCancelled())
      { return null; }
      // Column 1 must match a verified frame whose type starts with frameTypes[9].
      if (IntegrationController.
          calibrationDetails[i][1] != null)
      { calibrationMasterFullName = 
          ((File)IntegrationController.
                 calibrationDetails[i][1]).
                 toString();
        boolean found = false;
        int l2 = frames.length;
        for (int j=0; j<l2; j++)
        { if (((String)frames[j][1]).
              startsWith
              (AstroPixelProcessor.
               frameTypes[9]) &&
              (Boolean)frames[j][0] && 
              ((File)frames[j][2]).
              toString().
              equals(calibrationMasterFullName))
          { found=true;
            break; }}
        if (!found)
        { ConsolePanel.writeLine
          ("2) CALIBRATE: "+
           "VERIFY CALIBRATION MASTERS: "+
           "MasterBias frames are not "+
           "verified");
          return false; }}

      if (isCancelled())
      { return null; }
      // Column 3 must match a verified frame whose type starts with frameTypes[8] and does not contain
      // frameTypes[12].
      if (IntegrationController.
          calibrationDetails[i][3] != null)
      { calibrationMasterFullName = 
          ((File)IntegrationController.
            calibrationDetails[i][3]).
            toString();
        boolean found = false;
        int l2 = frames.length;
        for (int j=0; j<l2; j++)
        { if (((String)frames[j][1]).
              startsWith
              (AstroPixelProcessor.
               frameTypes[8]) &&
              !((String)frames[j][1]).
               contains(AstroPixelProcessor.
                        frameTypes[12]) &&
              (Boolean)frames[j][0] && 
              ((File)frames[j][2]).
              toString().
              equals(calibrationMasterFullName))
          { found=true;
            break; }}
        if (!found)
        { ConsolePanel.writeLine
          ("2) CALIBRATE: "+
           "VERIFY CALIBRATION MASTERS: "+
           "MasterDark frames are not "+
           "verified");
          return false; }}

      if (isCancelled())
      { return null; }
      // Column 5 must match a verified frame whose type starts with frameTypes[7].
      if (IntegrationController.
          calibrationDetails[i][5] != null)
      { calibrationMasterFullName = 
          ((File)IntegrationController.
                 calibrationDetails[i][5]).
                 toString();
        boolean found = false;
        int l2 = frames.length;
        for (int j=0; j<l2; j++)
        { if (((String)frames[j][1]).
              startsWith
              (AstroPixelProcessor.
              frameTypes[7]) &&
              (Boolean)frames[j][0] && 
              ((File)frames[j][2]).
              toString().
              equals(calibrationMasterFullName))
          { found=true;
            break; }}
        if (!found)
        { ConsolePanel.writeLine
          ("2) CALIBRATE: "+
           "VERIFY CALIBRATION MASTERS: "+
           "MasterFlat frames are not "+
           "verified");
          return false; }}

      if (isCancelled())
      { return null; }
      // Column 7 must match a verified frame whose type starts with frameTypes[6].
      if (IntegrationController.
          calibrationDetails[i][7] != null)
      { calibrationMasterFullName = 
          ((File)IntegrationController.
                 calibrationDetails[i][7]).
                 toString();
        boolean found = false;
        int l2 = frames.length;
        for (int j=0; j<l2; j++)
        { if (((String)frames[j][1]).
              startsWith
              (AstroPixelProcessor.
               frameTypes[6]) &&
              (Boolean)frames[j][0] && 
              ((File)frames[j][2]).
              toString().
              equals(calibrationMasterFullName))
          { found=true;
            break; }}
        if (!found)
        { ConsolePanel.writeLine
          ("2) CALIBRATE: "+
           "VERIFY CALIBRATION MASTERS: "+
           "Bad Pixel Maps are not "+
           "verified");
          return false; }}

      if (isCancelled())
      { return null; }

      calibrationMasterFullName = 
      null;
     }
    
    if (isCancelled())
    { return null; }
    // Reached only after every row has passed all of its checks without a cancel.
    ConsolePanel.writeLine
    ("2) CALIBRATE: VERIFY "+
     "CALIBRATION MASTERS: "+
     "all frames are verified");
    
    calibrationMasterFullName=null;

    // Math.min(100, 100) is 100, the final progress value.
    setProgress(Math.min(100, 100));    
    return true; }

  /**
   * Interruption, failure and cancellation are only logged under the step name, and the returned
   * value is discarded. The follow-up below therefore runs in every case.
   */
  public void done()
  { try
    { get(); }
    catch (InterruptedException |
           ExecutionException | 
           CancellationException e)
    { IntegrationController.appendLog
      (new String("2) CALIBRATE: "+
       "VERIFY CALIBRATION MASTERS:")); }

    // The updater is registered as a listener of its own property changes before it goes to the
    // single-task pool.
    FrameDetailsUpdater updater = 
    new FrameDetailsUpdater
       (false, null, null, false, 
        false, false, true, null, 
        null);
    updater.addPropertyChangeListener
    (updater);
    IntegrationController.singleTaskPool.
    submit(updater);

    // Announces the end through the same call the constructor used to announce the start.
    IntegrationController.startProcessing
      (new String("2) CALIBRATE: "+
       "VERIFY CALIBRATION MASTERS: "+
       "finished"));

    // Disposing here also covers the cancel and failure paths, where propertyChange may not have
    // closed the window.
    progressWindow.dispose();
    progressWindow = null; }
  
  /**
   * The Boolean from verifyCalibrationMasters becomes the worker's value; it is null on a cancel.
   */
  protected Object doInBackground() 
  { return verifyCalibrationMasters(); }}
