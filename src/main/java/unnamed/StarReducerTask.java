/*
 * Runs a star-reduction job as a Swing background task and then saves its result. The constructor
 * snapshots viewer slider values, detaches the frame table's selection listener and clears the
 * selection. reduce then runs a ReductionRunner synchronously, submits a GeneralFrameSaver to the
 * save executor and polls it until it finishes. The output is packed as (file, position angles,
 * km_s) triplets. done() re-attaches the listener and turns each triplet into a
 * FrameDetailsUpdater job on the single task pool. Cancellation is checked between steps and
 * forwarded to the saver.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//---------------- starreducer ------------
class StarReducerTask
      extends SwingWorker {
   private File file;
   private Object[] args;
   final MainWindow context;

   /**
    * Runs on the constructing thread, before any background work starts.
    */
   StarReducerTask(MainWindow main, final File file, Object[] args) {
      this.context = main;
      this.file = file;
      this.args = args;

      // Slider values come from the OpenGL viewer when it is both available and active, otherwise
      // from the CPU viewer, and are stored in shared static fields.
      if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
         AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
         AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
      } else {
         AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
         AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
      }

      // The selection listener stays detached for the whole job; within this class, done() is the
      // only place that adds it back.
      IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
      final int selectedTableRow = IntegrationController.frameTable.getSelectedRow();
      // getSelectedRow returns -1 when nothing is selected, so clearing is skipped in that case.
      if (selectedTableRow != -1) {
         IntegrationController.frameTable.removeRowSelectionInterval(selectedTableRow, selectedTableRow);
      }

      PreviewFilterWorker.refreshViewer(false);
   }

   @Override
   protected Object doInBackground() {
      // Executes on the worker thread; the returned array is what get() yields in done().
      return reduce();
   }

   protected Object[] reduce() {
      Object[] data = null;

      // Progress starts at 1 and is raised to 95 only after a successful save; setProgress accepts
      // only 0..100, hence the min.
      int progress = 1;

      setProgress(Math.min(progress, 100));

      // A non-null file takes precedence; otherwise args is passed, so the runner receives exactly
      // one of the two.
      ReductionRunner processor = (file != null) ? new ReductionRunner(context, file, null) : new ReductionRunner(context,
                                                                                                                 null,
                                                                                                                 args);

      // run() blocks this worker thread until reduction ends; the output itself is then read from
      // context.resultData.
      boolean success = processor.run();

      // Without both success and a result, data stays null, and done() then submits a refresh-only
      // updater.
      if (success && context.resultData != null) {
         IntegrationController.detachListeners(false,
                                               false);
         // Restores the work directory kept by the integration controller before it is passed to
         // the saver.
         context.workDirectory = IntegrationController.previousWorkDirectory;

         if (isCancelled()) return null;

         // Three slots: saved output, position angles, km_s; done() reads them as one triplet.
         data = new Object[3];
         // Fixed save settings: 32-bit float FITS, no zip, 72 dpi, with the boolean options below
         // passed straight to the saver.
         String format = "FITS";
         int jpegQuality = 100;
         String profile = null;
         String bitDepth1 = "32 bits floats";
         int dpi = 72;
         boolean zip = false;
         boolean isFloatingPoint = true;
         boolean isInvertDataEnabled = true;
         boolean isDynamicNamingEnabled = true;
         boolean isAutoCropEnabled = true;
         boolean isReplaceSpacesWithUnderscores = true;
         boolean isIncludeDate = true;
         boolean isOutputFormatsGrouped = true;
         boolean isPassFilterDataToStackTable = true;

         if (isCancelled()) return null;

         // read output name and metadata from the result
         File outImg = (File)context.resultData[16];
         // Element 16 of resultData must be a File; "-sr" is appended to whatever stripExtension
         // returns for its name.
         String fileName = outImg.getName();
         String baseFileName = ImageFormats.stripExtension(fileName) + "-sr";
         // Elements 17 and 18 are unboxed to double, and 19, 20, 43 and 44 are cast to String or
         // String[]; any other type at these indices throws ClassCastException here.
         double imageX = (double)context.resultData[17];
         String pixelSizeX = (String)context.resultData[20];
         String pixelSizeY = (String)context.resultData[19];

         double imageY = (double)context.resultData[18];
         String[] imagePositionAngle = (String[])context.resultData[43];
         String[] km_s = (String[])context.resultData[44];

         GeneralFrameSaver runner = new GeneralFrameSaver(zip,
                                                  isFloatingPoint,
                                                  isInvertDataEnabled,
                                                  context.workDirectory,
                                                  isDynamicNamingEnabled,
                                                  baseFileName,
                                                  isAutoCropEnabled,
                                                  format,
                                                  isReplaceSpacesWithUnderscores,
                                                  bitDepth1,
                                                  isPassFilterDataToStackTable,
                                                  jpegQuality,
                                                  isIncludeDate,
                                                  profile,
                                                  isOutputFormatsGrouped,
                                                  dpi,
                                                  true,
                                                  context.resultData, AstroPixelProcessor.frameTypes[4],
                                                  "no",
                                                  "",
                                                  pixelSizeX,
                                                  imageX,
                                                  pixelSizeY,
                                                  imageY,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  null,
                                                  imagePositionAngle,
                                                  km_s,
                                                  null,
                                                  false,
                                                  true);
         // The saver listens to its own property changes and is unregistered once its results have
         // been read.
         runner.addPropertyChangeListener(runner);

         // resultData is cleared only after it has been passed to the saver's constructor.
         context.resultData = null;
         IntegrationController.saveExecutor.submit(runner);
         ConsolePanel.writeLine("STAR REDUCER TOOL: saving results...");

         // Polls every millisecond instead of blocking on get(), so a cancellation of this task is
         // noticed and forwarded to the saver with cancel(true).
         while (!runner.isDone()) {
            try {
               // An interrupted sleep is ignored; cancellation is detected through isCancelled on
               // the next check.
               Thread.sleep(1);
            } catch (InterruptedException ignore) { }

            if (isCancelled()) {
               runner.cancel(true);
               runner = null;

               return null;
            }
         }

         // Any failure of the save cancels this task, so the check below returns null and done()
         // takes the refresh-only path.
         try {
            // done() casts this slot to File, so the saver's result must be a File or null.
            data[0] = runner.get();
            data[1] = imagePositionAngle;
            data[2] = km_s;
         } catch (InterruptedException e) {
            cancel(true);
         } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e,
                                              new String("GeneralImageSaver"));
            cancel(true);
         } catch (CancellationException ignore) {
            cancel(true);
         }

         if (isCancelled()) return null;

         runner.isFileWritten();
         // The next job starts in the directory the saver wrote to.
         context.workDirectory = runner.getOutputDirectory();
         runner.getFormatName();
         runner.getJpegQuality();
         runner.getColorProfile();
         runner.getBitDepth();
         runner.getBitDepthIndex();
         String savedName = runner.getSavedFileName();
         runner.clearResults();
         runner.removePropertyChangeListener(runner);
         runner = null;

         if (isCancelled()) return null;

         ConsolePanel.writeLine(
               "STAR REDUCER TOOL: processed - " + savedName);
         // The assignment inside the call sets progress to 95.
         setProgress(Math.min(progress = 95, 100));
      }

      // Null on failure or cancellation; otherwise a single triplet.
      return data;
   }

   @Override
   public void done() {
      Object[] data = null;

      // A cancelled task makes get() throw CancellationException and a failed one
      // ExecutionException; both leave data null, and only the second shows an error dialog.
      try {
         data = (Object[])get();
      } catch (InterruptedException ignore) { }
      catch (ExecutionException e) {
         WorkerErrorDialog.showWorkerError(e,
                                           new String("StarReducerTask"));
      } catch (CancellationException ignore) {
      }

      // Drops the references held by this task and by the shared context, whether or not the job
      // succeeded.
      file = null;
      args = null;
      context.pendingFiles = null;
      context.resultData = null;
      // Pairs with the listener removal in the constructor.
      IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);

      if (data != null) {
         // Walks data in groups of three; any leftover elements beyond a multiple of three are
         // ignored.
         int roof = data.length / 3;
         for (int i = 0; i < roof; i++) {
            FrameDetailsUpdater runner = null;

            File[] paths = new File[1];

            // A null slot leaves paths[0], imagePositionAngle or km_s as null.
            if (data[i * 3] != null) {
               paths[0] = (File)data[i * 3];
            }

            String[] imagePositionAngle = null;

            if (data[i * 3 + 1] != null) {
               imagePositionAngle = (String[])data[i * 3 + 1];
            }

            String[] km_s = null;

            if (data[i * 3 + 2] != null) {
               km_s = (String[])data[i * 3 + 2];
            }

            boolean refresh = false;

            // Only the last triplet requests a refresh, so several results trigger a single
            // refresh; with one triplet, roof is 1 and that triplet refreshes.
            if (i == roof - 1) {
               refresh = true;
            }

            runner = new FrameDetailsUpdater(false,
                                             paths,
                                             AstroPixelProcessor.frameTypes[4],
                                             context.controlsSaved,
                                             true,
                                             false,
                                             refresh,
                                             imagePositionAngle,
                                             km_s);
            runner.addPropertyChangeListener(runner);
            IntegrationController.singleTaskPool.submit(runner);
            paths = null;
            runner = null;
            imagePositionAngle = null;
            km_s = null;
         }

         data = null;
      } else {
         // With no result, an updater without paths or a frame type is still submitted, with
         // refresh set to true.
         FrameDetailsUpdater runner = null;
         runner = new FrameDetailsUpdater(false,
                                          null,
                                          null,
                                          context.controlsSaved,
                                          true,
                                          false,
                                          true,
                                          null,
                                          null);
         runner.addPropertyChangeListener(runner);
         IntegrationController.singleTaskPool.submit(runner);
      }
   }
}
