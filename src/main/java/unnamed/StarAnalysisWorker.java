/*
 * Runs the star-analysis stage on a background thread and returns one nine-column result row for
 * each frame-table row. It first polls static flags until calibration is ready, the single-task
 * pool has no queued work and the frame list is idle. It then verifies the calibration masters and
 * matches them again if verification fails. In batch mode it fills fixed rows and takes the first
 * frame as reference. Otherwise it loads each selected light frame with its matched masters,
 * prefetching the next, analyses it with a StarAnalysisTask, and picks the reference frame from
 * the results. done() publishes the rows, queues a final frame-row update and disposes the
 * progress dialog.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class StarAnalysisWorker extends SwingWorker
{
   
   /**
    * Supplies every setting passed to the image loaders and analysis tasks, the lightsAvailable
    * and skipStarAnalysis switches, and the progress dialog whose cancellation stops this worker
    * and which done() disposes.
    */
   final ProcessingFlags controller;
   
   StarAnalysisWorker(ProcessingFlags controller)
   {
      super();
      this.controller = controller;
   }
   
   @Override
   protected Object doInBackground()
   {
      // The table returned here is what done() reads through get(); null means the run stopped
      // early.
      return analyseStars();
   }
   
   /**
    * Columns of each result row as read back below: 0 star count, 1 quality score, 2 a float[]
    * whose entries 0 and 1 are reported as FWHM minimum and maximum, 6 the success flag, 7 the
    * frame File, 8 the batch-mode flag. Rows that are not selected light frames hold "-" in
    * columns 0 to 5 and false in column 6.
    */
   protected Object[][] analyseStars()
   {
      // Without light frames the worker cancels itself, so the check below returns null and done()
      // takes its cancellation branch.
      if (controller.lightsAvailable == false)
         this.cancel(true);
      
      if (this.isCancelled() == true)
         return null;
      
      // Progress is 1 here, 5 before loading, then a per-frame formula during analysis, and 100 at
      // the end; batch mode goes straight from 1 to 100.
      setProgress(Math.min(1, 100));
      
      // WAIT FOR CALIBRATION TO PREPARE
      
      while (CalibrationPanel.readyToRun == false)
      {
         try
         {
            Thread.sleep(500);
         }
         catch (InterruptedException e)
         {
            // An interrupt during this or the next two waits returns null without cancelling, so
            // done() stores a null result table rather than reporting a cancellation.
            return null;
         }
      }
      
      // WAIT UNTIL THE SINGLE TASK POOL QUEUE IS EMPTY
      
      while (IntegrationController.singleTaskPool.getQueue().size() > 0)
      {
         try
         {
            // Polls every half second until the single-task pool reports no queued tasks.
            Thread.sleep(500);
         }
         catch (InterruptedException e)
         {
            return null;
         }
      }
      
      // extra sleep before checking the frame details updater
      
      try
      {
         Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
         return null;
      }
      
      // wait until the frame details updater is idle and the frame list panel is visible
      // without pending work
      
      while (FrameDetailsUpdater.updating == true ||
         FrameListPanel.visible == false ||
         FrameListPanel.getCounter() != 0)
      {
         try
         {
            // Leaves the loop only when the frame details updater is not updating, the frame list
            // panel is visible and its counter is zero; all three are read again on every pass.
            Thread.sleep(500);
         }
         catch (InterruptedException e)
         {
            return null;
         }
      }
      
      if (CalibrationPanel.cancelRequested == true)
      {
         // Stopping calibration cancels this worker, but the code below still starts the
         // verification task; the next wait loop sees the cancellation, cancels that task and
         // returns null.
         ConsolePanel.writeLine("3) ANALYSE STARS: CALIBRATE was stopped, "
            + "cancelling star analysis task as well");
         this.cancel(true);
      }
      
      // VERIFY CALIBRATION MASTERS
      // -> RE-RUN MATCH TASK IF NEEDED AND WAIT UNTIL MATCH TASK IS FINISHED
      
      CalibrationVerifyWorker verifyCalTask = new CalibrationVerifyWorker();
      // The verification worker listens to its own property changes; every exit path below removes
      // that listener before the reference is dropped.
      verifyCalTask.addPropertyChangeListener(verifyCalTask);
      verifyCalTask.execute();
      
      // WAIT FOR VERIFY CALIBRATION TASK
      
      while (FrameDetailsUpdater.updating == true ||
         CalibrationVerifyWorker.calibrationRunning == false ||
         FrameListPanel.visible == false ||
         FrameListPanel.getCounter() != 0)
      {
         try
         {
            // Besides the idle conditions, this loop also waits for calibrationRunning to become
            // true, polling every millisecond; interrupts are ignored, so only isCancelled ends
            // the wait early.
            Thread.sleep(1);
         }
         catch (InterruptedException e)
         {
            // do nothing
         }
         
         if (this.isCancelled() == true)
         {
            verifyCalTask.removePropertyChangeListener(verifyCalTask);
            verifyCalTask.cancel(true);
            verifyCalTask = null;
            return null;
         }
      }
      
      boolean calibrationVerified = false;
      
      try
      {
         // get() blocks until verification has finished; any failure leaves calibrationVerified
         // false and cancels this worker.
         calibrationVerified = (boolean) verifyCalTask.get();
      }
      catch (InterruptedException e)
      {
         // if task was interrupted, terminate background task thread
         this.cancel(true);
      }
      catch (ExecutionException e)
      {
         WorkerErrorDialog.showWorkerError(e, "VerifyCalibrationMasters");
         // if execution exception occurred, terminate background task thread
         this.cancel(true);
      }
      catch (CancellationException e)
      {
         // if calibration is cancelled, calibrationVerified is still false
         this.cancel(true);
      }
      
      verifyCalTask.removePropertyChangeListener(verifyCalTask);
      verifyCalTask = null;
      
      // check isCancelled in case execution was stopped
      
      if (this.isCancelled() == true) return null;
      
      if (calibrationVerified == false)
      {
         // Unverified masters are matched again and waited for in the same way, using
         // CalibrationMatchWorker.running; only completion and failures matter, since its result
         // value is not used.
         CalibrationMatchWorker matchCalTask = new CalibrationMatchWorker();
         matchCalTask.addPropertyChangeListener(matchCalTask);
         matchCalTask.execute();
         
         // WAIT FOR RE-MATCH CALIBRATION TASK
         
         while (FrameDetailsUpdater.updating == true ||
            CalibrationMatchWorker.running == false ||
            FrameListPanel.visible == false ||
            FrameListPanel.getCounter() != 0)
         {
            try
            {
               Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
               // do nothing
            }
            
            if (this.isCancelled() == true)
            {
               matchCalTask.removePropertyChangeListener(matchCalTask);
               matchCalTask.cancel(true);
               matchCalTask = null;
               return null;
            }
         }
         
         try
         {
            matchCalTask.get();
         }
         catch (InterruptedException e)
         {
            // if task was interrupted, terminate background task thread
            this.cancel(true);
         }
         catch (ExecutionException e)
         {
            WorkerErrorDialog.showWorkerError(e, "ReMatchCalibrationMasters");
            // if execution exception occurred, terminate background task thread
            this.cancel(true);
         }
         catch (CancellationException e)
         {
            this.cancel(true);
         }
         
         matchCalTask.removePropertyChangeListener(matchCalTask);
         matchCalTask = null;
         
         // check isCancelled in case execution was stopped
         
         if (this.isCancelled() == true)
            return null;
      }
      
      // From here on, a cancel in the progress dialog also cancels this worker; the loader and
      // analysis wait loops below check it.
      controller.progressDialog.startWorker();
      
      controller.progressDialog.sendToConsole("writeLineToConsoleString",
         0, 0, "3) ANALYSE STARS: starting...", null, 0, 0);
      
      ConsolePanel.writeLine("3) ANALYSE STARS: starting...");
      
      if (this.isCancelled() == true)
         return null;
      
      // Frame-table columns used: 0 the selected flag, 1 a type string containing frameTypes[0]
      // for light frames, 2 the frame File, 14 an int[] image size, 16 the label passed to the
      // loader. The secondary table is only passed to reference-frame selection.
      Object[][] frameTable = MatrixOperations.copy(IntegrationController.frameRows);
      Object[][] secondaryFrameTable = MatrixOperations.copy(IntegrationController.filterSessionRows);
      // starResults is aligned with frameTable by index, so result row j always describes table
      // row j.
      Object[][] starResults = new Object[frameTable.length][9];
      
      if (controller.skipStarAnalysis == true)
      {
         for (int i = 0; i < frameTable.length; i++)
         {
            // selected light frame
            if (((String)frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0]) == true &&
               ((boolean)frameTable[i][0]) == true)
            {
               // Batch rows get fixed values instead of measurements: -1 stars, quality 1.0, FWHM
               // {-1, -1}, "not available", the two entries of the stored image size, and success
               // true.
               starResults[i][0] = -1;
               starResults[i][1] = 1.0f;
               starResults[i][2] = new float[]{ -1f, -1f };
               starResults[i][3] = "not available";
               int[] imageSize = (int[])frameTable[i][14];
               starResults[i][4] = imageSize[0];
               starResults[i][5] = imageSize[1];
               starResults[i][6] = true;
               imageSize = null;
            }
            
            // not selected or not a light frame
            else
            {
               starResults[i][0] = "-";
               starResults[i][1] = "-";
               starResults[i][2] = "-";
               starResults[i][3] = "-";
               starResults[i][4] = "-";
               starResults[i][5] = "-";
               starResults[i][6] = false;
               
               if (this.isCancelled() == true)
                  return null;
            }
            
            starResults[i][7] = (File)frameTable[i][2]; // frame file
            starResults[i][8] = true; // batch mode
            
            if (this.isCancelled() == true)
               return null;
         }
         
         // in batch mode, the first frame is choosen to be the reference frame
         
         IntegrationController.referenceFrame = (File)frameTable[0][2];
      }
      
      // analyse selected frames
      
      else
      {
         int analyzedFrames = 0; // number of finished analyses
         StarAnalysisTask starAnalysisTask;
         // i is each frame's share of the progress scale. With 4 total frames i = 0.25; while the
         // second frame's task reports 40, progress is 0.25*15 + 40*0.25*0.75 + 1*0.25*90 + 5 =
         // 3.75 + 7.5 + 22.5 + 5 = 38.75, set as 38, and Math.min keeps it at most 100.
         double i = (double)1 / (double)IntegrationController.totalFrames;
         Object[] calibStrings;
         
         if (this.isCancelled() == true)
            return null;
         
         setProgress(Math.min(5, 100));
         
         // initialize all frames
         GeneralImageLoader[] gil = new GeneralImageLoader[frameTable.length];
         
         // gil is indexed like frameTable; only selected light rows get a loader, and every other
         // slot stays null.
         int counter = 0;
         String frameName;
         
         for (int j = 0; j < frameTable.length; j++)
         {
            // only connect image loaders for images selected for analysis
            
            if (((String)frameTable[j][1]).contains(AstroPixelProcessor.frameTypes[0]) == true &&
               ((boolean)frameTable[j][0]) == true)
            {
               if (this.isCancelled() == true) return null;
               
               boolean biasMatch = false;
               File frameBias = null;
               String biasMethod = null;
               boolean isDarkMatch = false;
               boolean calibrateDarksWithBias = false;
               double[] darkScaleFactors = null;
               File frameDark = null;
               String darkMethod = null;
               boolean flatMatch = false;
               File frameFlat = null;
               String flatMethod = null;
               boolean isBadpixMapMatch = false;
               File frameBadPixMap = null;
               String badPixMapMethod = null;
               
               // find appropriate master bias frame and calibration method
               // find appropriate master dark frame and calibration method
               // find appropriate master bad pixel map and calibration method
               // find appropriate master flat frame and calibration method
               calibStrings = CalibrationWorker2.findCalibrationDetails((File)frameTable[j][2]);
               
               // Layout of the calibration details: 1 and 2 bias File and method, 3 and 4 dark
               // File and method, 9 whether darks are calibrated with bias, 10 optional dark scale
               // factors, 5 and 6 flat, 7 and 8 bad pixel map. A null entry, or a null array,
               // leaves that master unmatched with its flag false.
               if (calibStrings != null)
               {
                  if (calibStrings[1] != null)
                  {
                     frameBias = (File)calibStrings[1];
                     biasMethod = (String)calibStrings[2];
                     biasMatch = true;
                  }
                  
                  if (calibStrings[3] != null)
                  {
                     frameDark = (File)calibStrings[3];
                     darkMethod = (String)calibStrings[4];
                     calibrateDarksWithBias = (boolean)calibStrings[9];
                     
                     if (calibStrings[10] != null)
                        darkScaleFactors = (double[])calibStrings[10];
                     
                     isDarkMatch = true;
                  }
                  
                  if (calibStrings[5] != null)
                  {
                     frameFlat = (File)calibStrings[5];
                     flatMethod = (String)calibStrings[6];
                     flatMatch = true;
                  }
                  
                  if (calibStrings[7] != null)
                  {
                     frameBadPixMap = (File)calibStrings[7];
                     badPixMapMethod = (String)calibStrings[8];
                     isBadpixMapMatch = true;
                  }
               }
               
               calibStrings = null;
               
               if (this.isCancelled() == true)
                  return null;
               
               String frameLabel = frameTable[j][16].toString();
               // Loaders are only constructed in this loop and none is started until the next
               // loop; counter here counts loaders created.
               counter++;
               
               // image loader for this frame, calibrated with the matched masters
               gil[j] = new GeneralImageLoader(
                  frameLabel,
                  "linearImage",
                  false,
                  (File)frameTable[j][2],
                  controller.redValue,
                  controller.greenValue,
                  controller.blueValue,
                  controller.useDebayer,
                  controller.debayerAlgorithm,
                  controller.bayerPattern,
                  controller.forceCfa,
                  false,
                  isDarkMatch,
                  frameDark,
                  darkMethod,
                  isBadpixMapMatch,
                  frameBadPixMap,
                  badPixMapMethod,
                  biasMatch,
                  frameBias,
                  biasMethod,
                  flatMatch,
                  frameFlat,
                  flatMethod,
                  false,
                  null,
                  0,
                  controller.cachedResults,
                  controller.referenceFrame,
                  controller.referenceFile,
                  controller.saveIntermediate,
                  false,
                  false,
                  1d,
                  1d,
                  null,
                  false,
                  IntegrationController.noFlatBlur,
                  null,
                  null,
                  null,
                  "getComposition",
                  false,
                  0d,
                  AstroPixelProcessor.frameTypes[0],
                  calibrateDarksWithBias,
                  darkScaleFactors,
                  controller.useAdaptivePedestal,
                  AstroPixelProcessor.identityMatrix,
                  AstroPixelProcessor.identityMatrix,
                  controller.correctColdColumns,
                  controller.coldColumnSigma,
                  controller.correctHotColumns,
                  controller.hotColumnSigma,
                  controller.correctHotPixels,
                  controller.hotPixelSigma);
            }
         }
         
         ConsolePanel.writeLine("3) ANALYSE STARS: " + counter + " image loaders created...");
         
         controller.progressDialog.sendToConsole("writeLineToConsoleString",
            0, 0, "3) ANALYSE STARS: " + counter + " image loaders created...", null, 0, 0);
         
         // nrLoaders keeps the loader count for the "received x of y" messages, and counter is
         // reused below to count results received.
         int nrLoaders = counter;
         counter = 0;
         boolean firstLoaderExecuted = false;
         
         for (int j = 0; j < frameTable.length; j++)
         {
            // only connect image loaders for images selected for analysis
            if (((String)frameTable[j][1]).contains(AstroPixelProcessor.frameTypes[0]) == true &&
               ((boolean)frameTable[j][0]) == true)
            {
               // Only the first selected loader is started here; each later one is started by the
               // look-ahead one frame earlier, so every loader is executed once.
               if (gil[j] != null && firstLoaderExecuted == false)
               {
                  gil[j].execute();
                  firstLoaderExecuted = true;
               }
               
               // start loading the next selected frame in advance
               if (j < frameTable.length - 1)
               {
                  // Look-ahead: starts the next non-null loader so the following frame loads while
                  // this one is analysed, which keeps at most the current and the next loader in
                  // flight.
                  for (int k = j + 1; k < frameTable.length; k++)
                  {
                     if (gil[k] != null)
                     {
                        gil[k].execute();
                        break;
                     }
                  }
               }
               
               while (gil[j].isDone() == false)
               {
                  try
                  {
                     Thread.sleep(1);
                  }
                  catch (InterruptedException ignore1)
                  {
                  }
                  
                  // A cancel from the progress dialog cancels this worker; every loader still held
                  // is then cancelled before the loop breaks and the check after it returns null.
                  if (controller.progressDialog.isCancelled() == true)
                     this.cancel(true);
                  
                  if (this.isCancelled() == true)
                  {
                     for (int z = 0; z < frameTable.length; z++)
                     {
                        if (gil[z] != null)
                        {
                           gil[z].cancel(true);
                           gil[z] = null;
                        }
                     }
                     
                     break;
                  }
               }
               
               if (this.isCancelled() == true)
               {
                  for (int z = 0; z < frameTable.length; z++)
                  {
                     if (gil[z] != null)
                     {
                        gil[z].cancel(true);
                        gil[z] = null;
                     }
                  }
                  
                  return null;
               }
               
               Object[] gilResult = null;
               
               try
               {
                  // if gil was interrupted, this throws an interrupted exception
                  gilResult = (Object[])gil[j].get();
                  
                  // With dark scaling on, the factors from loader result slot 42 (or null) go into
                  // column 10 of the first calibrationDetails row whose column-0 File has the same
                  // path string as this frame; if no row matches, nothing is written.
                  if (gil[j].isDarkScalingEnabled() == true)
                  {
                     double[] darkStretchFactors = null;
                     
                     if (gilResult[42] != null)
                        darkStretchFactors = (double[])gilResult[42];
                     
                     File calFile = gil[j].getFrameFile();
                     int calTableLength = IntegrationController.calibrationDetails.length;
                     
                     for (int z = 0; z < calTableLength; z++)
                     {
                        File frameFile = (File)IntegrationController.calibrationDetails[z][0];
                        
                        if (calFile.toString().equals(frameFile.toString()) == true)
                        {
                           IntegrationController.calibrationDetails[z][10] = darkStretchFactors;
                           frameFile = null;
                           break;
                        }
                        
                        frameFile = null;
                     }
                     
                     calFile = null;
                     darkStretchFactors = null;
                  }
               }
               
               // if image loader was interrupted, terminate background task thread 
               catch (InterruptedException e)
               {
                  this.cancel(true);
               }
               
               // if image loader encountered an execution exception,
               // terminate background task thread
               catch (ExecutionException e)
               {
                  WorkerErrorDialog.showWorkerError(e, "GeneralImageLoader");
                  this.cancel(true);
               }
               
               // if image loader was cancelled, terminate
               catch (CancellationException e)
               {
                  this.cancel(true);
               }
               
               // The slot is cleared once its result is taken, so the cancel loops only reach
               // loaders not yet consumed.
               gil[j] = null;
               
               if (this.isCancelled() == true)
               {
                  for (int z = 0; z < frameTable.length; z++)
                  {
                     if (gil[z] != null)
                     {
                        gil[z].cancel(true);
                        gil[z] = null;
                     }
                  }
                  
                  return null;
               }
               
               ConsolePanel.writeLine("3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() +
                  " : starting analysis of stars in frame ");
               
               controller.progressDialog.sendToConsole("writeLineToConsoleString",
                  0, 0, "3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() +
                  " : starting analysis of stars in frame ", null, 0, 0);
               
               frameName = ((File)frameTable[j][2]).getName().toString();
               
               // generate star analysis SwingWorker
               starAnalysisTask = new StarAnalysisTask(gilResult, controller.overwriteOutput,
                  frameName, controller.limitStars, controller.maxStars);
               frameName = null;
               
               // The analysis task listens to its own property changes and runs on
               // analysisExecutor, while this thread polls it every millisecond, so frames are
               // analysed one at a time.
               starAnalysisTask.addPropertyChangeListener(starAnalysisTask);
               IntegrationController.analysisExecutor.submit(starAnalysisTask);
               
               while (starAnalysisTask.isDone() == false)
               {
                  // actual progress + progress of finished calculations
                  
                  setProgress(Math.min((int)(i * 15d + (double)(starAnalysisTask.getProgress()) * i * 0.75d +
                     (double)analyzedFrames * i * 90d + 5d), 100));
                  
                  try
                  {
                     Thread.sleep(1);
                  }
                  catch (InterruptedException ignore)
                  {
                  }
                  
                  // stop requested in console panel -> cancel this worker as well
                  
                  if (controller.progressDialog.isCancelled() == true)
                     this.cancel(true);
                  
                  if (this.isCancelled() == true)
                  {
                     // Only the running analysis task is cancelled here; its listener is removed
                     // and null is returned.
                     starAnalysisTask.cancel(true);
                     starAnalysisTask.removePropertyChangeListener(starAnalysisTask);
                     starAnalysisTask = null;
                     return null;
                  }
               }
               
               if (this.isCancelled() == true)
               {
                  return null;
               }
               
               // counter rises before the result is read, so the first report reads "received 1
               // of" the loader count.
               counter++;
               
               try
               {
                  // The first row of the task's Object[][] replaces row j. It needs at least 9
                  // entries because columns 7 and 8 are written after this block, and columns 0,
                  // 1, 2 and 6 must hold Integer, Float, float[] and Boolean for the casts below.
                  starResults[j] = ((Object[][])starAnalysisTask.get()) [0];
                  int nrStars = (int)starResults[j][0];
                  float qualityScore = (float)starResults[j][1];
                  float[] fwhm = (float[])starResults[j][2];
                  String note = "";
                  boolean starAnalysisSuccess = (boolean)starResults[j][6];
                  
                  // A successful row is summarised by its star count, quality score and the two
                  // FWHM values, formatted with numberFormat; a failed one gets a single failure
                  // line.
                  if (starAnalysisSuccess == true)
                  {
                     note = "3) ANALYSE STARS: # stars " + nrStars + System.lineSeparator() +
                        "3) ANALYSE STARS: quality score " + AstroPixelProcessor.numberFormat.format(qualityScore) +
                        System.lineSeparator() + "3) ANALYSE STARS: Full Width at Half Maximum of " +
                        "the average analyzed star" + System.lineSeparator() +
                        "3) ANALYSE STARS: FWHM minimum: " + AstroPixelProcessor.numberFormat.format(fwhm[0]) +
                        System.lineSeparator() + "3) ANALYSE STARS: FWHM maximum: " +
                        AstroPixelProcessor.numberFormat.format(fwhm[1]);
                  }
                  
                  else
                  {
                     note = "3) ANALYSE STARS: analysis failed";
                  }
                  
                  ConsolePanel.writeLine("3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() +
                     " : received star analysis results of frame " + System.lineSeparator() +
                     note + System.lineSeparator() +
                     "3) ANALYSE STARS: received " + counter + " of " +
                     nrLoaders + " frames to analyse" + System.lineSeparator() +
                     "3) ANALYSE STARS:");
                  
                  controller.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                     "3) ANALYSE STARS: " + ((File)frameTable[j][2]).getName() +
                     " : received star analysis results of frame " + System.lineSeparator() +
                     note + System.lineSeparator() +
                     "3) ANALYSE STARS: received " + counter + " of " +
                     nrLoaders + " frames to analyse" + System.lineSeparator() +
                     "3) ANALYSE STARS:", null, 0, 0);
                  
                  note = null;
               }
               catch (InterruptedException e)
               {
                  // if task was interrupted, terminate background task thread
                  this.cancel(true);
               }
               catch (ExecutionException e)
               {
                  WorkerErrorDialog.showWorkerError(e, "StarAnalysisTask");
                  // if execution exception occurred, terminate background task thread
                  this.cancel(true);
               }
               catch (CancellationException e)
               {
                  this.cancel(true);
               }
               
               starAnalysisTask.removePropertyChangeListener(starAnalysisTask);
               starAnalysisTask = null;
               
               // analyzedFrames feeds the completed-frames term of the progress formula, rising by
               // one for each frame taken through analysis.
               analyzedFrames++;
               
               if (this.isCancelled() == true)
                  return null;
            }
            
            // not selected or not a light frame
            else
            {
               starResults[j][0] = "-";
               starResults[j][1] = "-";
               starResults[j][2] = "-";
               starResults[j][3] = "-";
               starResults[j][4] = "-";
               starResults[j][5] = "-";
               starResults[j][6] = false;
               
               if (this.isCancelled() == true)
                  return null;
            }
            
            // Columns 7 and 8 are set for every row, selected or not; batch mode false marks
            // measured results.
            starResults[j][7] = (File)frameTable[j][2]; // frame file
            starResults[j][8] = false; // batch mode
            
            if (this.isCancelled() == true)
               return null;
         }
         
         // choose reference frame from the analysis results
         
         IntegrationController.referenceFrame = (File)CalibrationSetup.selectReferenceFrame(
            CalibrationSetup.collectReferenceCandidates(frameTable, secondaryFrameTable, starResults),
            frameTable, secondaryFrameTable, starResults)[0];
      }
      
      // Reached only after either branch has set IntegrationController.referenceFrame; in the
      // analysis branch, CalibrationSetup chooses it from candidates collected from both frame
      // tables and the results.
      ConsolePanel.writeLine("3) ANALYSE STARS: finished");
      // StarAnalyzer's static buffers are released once, after all frames, in batch mode as well.
      StarAnalyzer.releaseBuffers();
      
      controller.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: finished", null, 0, 0);
      
      setProgress(Math.min(100, 100));
      
      return starResults;
   }
   
   @Override
   public void done()
   {
      try
      {
         // The results are stored before updateStarResults runs, and only on success is completion
         // reported to the progress dialog's console.
         IntegrationController.starAnalysisResults = (Object[][])this.get();
         ProcessingFlags.updateStarResults();
         
         controller.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
            "3) ANALYSE STARS: received all results", null, 0, 0);
      }
      catch (InterruptedException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: was interrupted");
         // Interruption, an execution exception and cancellation, including the missing-lights and
         // calibration-stop cases, each set analysisFailed and append the stage name to the log.
         ProcessingFlags.analysisFailed = true;
         IntegrationController.appendLog(new String("3) ANALYSE STARS"));
      }
      catch (ExecutionException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: encountered an execution exception");
         ProcessingFlags.analysisFailed = true;
         WorkerErrorDialog.showWorkerError(e, "StarAnalysisActionListener");
         IntegrationController.appendLog(new String("3) ANALYSE STARS"));
      }
      catch (CancellationException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: was cancelled");
         ProcessingFlags.analysisFailed = true;
         IntegrationController.appendLog(new String("3) ANALYSE STARS"));
      }

      
      // update frame rows one last time
      FrameDetailsUpdater updaterTask = new FrameDetailsUpdater(false, null, null,
         controller.loadSucceeded, false, false, true, null, null);
      // Everything from here runs on every outcome. The final frame-row update is queued on
      // singleTaskPool, the same pool whose queue analyseStars waited to drain.
      updaterTask.addPropertyChangeListener(updaterTask);
      IntegrationController.singleTaskPool.submit(updaterTask);
      
      // System.gc only requests a collection.
      System.gc();
      
      controller.progressDialog.dispose();
      // The console is cleared here, so nothing after this point may use controller.progressDialog.
      controller.progressDialog = null;
      // startProcessing is called after the dialog is gone, and starAnalysisFinished becomes true
      // only after that call has returned.
      IntegrationController.startProcessing(new String("3) ANALYSE STARS: finished..."));
      ProcessingFlags.starAnalysisFinished = true;
   }
   
}
