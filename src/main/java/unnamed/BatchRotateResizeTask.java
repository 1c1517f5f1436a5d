/*
 * Runs the batch rotate/resize tool as a Swing background worker over either a list of image files
 * or one in-memory data set. The constructor saves the viewer slider values, detaches the
 * frame-table selection listener, hides the viewer and creates the console. doInBackground calls
 * process, which reads the options, asks for an output directory, then loads each input through a
 * RotatedAndResizedImageLoader and writes it with a GeneralFrameSaver, waiting on each by polling.
 * process returns flat triples of saved file and two statistics arrays. done turns those triples
 * into FrameDetailsUpdater tasks, disposes the console and re-attaches the selection listener that
 * the constructor removed.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A single-use SwingWorker: the constructor must run before execute, because process and done both
 * use the console panel it creates on the shared panel.
 */
class BatchRotateResizeTask extends SwingWorker
{
  /**
   * File-mode input. process treats the task as file mode only when this is non-null and data is
   * null, and done sets it to null.
   */
  private File[] files;
  /**
   * Data-mode input, handed whole to the loader and the options reader. It is used only when files
   * is null; when both or neither are set, process returns null without doing any work.
   */
  private Object[] data;
  /**
   * Shared with the panel: the task reads and writes the panel's console, loader task, output
   * directory and frame results through it.
   */
  final BatchRotateResizePanel panel;

  /******************************************************************************************************************
   * 
   * Creates new BatchRotateResizeTask.
   *
   ******************************************************************************************************************
   */
  BatchRotateResizeTask(final BatchRotateResizePanel panel, final File[] files, final Object[] data)
  {
    // Setup before the worker starts. Each step here alters shared UI state, and done undoes the
    // listener removal by adding the same handler back.
    this.panel = panel;
    this.files = files;
    this.data = data;

    // Store values.
    if ((AstroPixelProcessor.openGlAvailable == true) && (AstroPixelProcessor.openGlViewerActive) == true)
    {
      // Takes both slider values from the OpenGL viewer only when OpenGL is available and that
      // viewer is active; otherwise it reads the CPU viewer's sliders.
      AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
      AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
    }
    else
    {
      AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
      AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
    }

    // Remove selection listener.
    IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);

    // Remove selection.
    final int selectedIndex = IntegrationController.frameTable.getSelectedRow();
    // getSelectedRow returns -1 when no row is selected, so the removal only runs when there is a
    // selection to clear.
    if (selectedIndex != -1)
    {
      IntegrationController.frameTable.removeRowSelectionInterval(selectedIndex, selectedIndex);
    }

    // Disable and hide viewer components.
    PreviewFilterWorker.refreshViewer(false);

    // Show console window.
    panel.consolePanel = new ConsolePanel(AstroPixelProcessor.mainFrame, "Batch rotate/resize tool", "Batch rotate/resize tool", true, AstroPixelProcessor.defaultTimeoutMs);

    return;
  }
  /******************************************************************************************************************
   * 
   * Main method.
   *
   ******************************************************************************************************************
   */
  protected Object[] process()
  {
    // Initialize progress property.
    setProgress(Math.min(1, 100));

    // These defaults last only until the options reader replaces them. If no valid mode is found,
    // the method returns before they are used.
    int angle = 0;
    String direction = null;
    float scale = 0.0f;
    String filter = null;
    boolean shouldProcess = false;
    boolean useAltFilter = false;
    boolean flipHorizontal = false;
    boolean flipVertical = false;

    // Check and handle file modes.
    boolean proceed = false;
    // Picks the mode. With files only, the FileModeChecker decides whether to go on. With data
    // only, it always goes on. With both or neither, proceed stays false and process returns null.
    if ((files != null) && (data == null))
    {
      proceed = new FileModeChecker(files, "rotateResizeModeString").check();
      data = null;
    }
    else if ((files == null) && (data != null))
    {
      proceed = true;
    }
    if (proceed == true)
    {
      // Load options and process.
      BatchOptionsReader optionsVerifier = null;
      if (files != null)
      {
        // The options are read once, using the first file, and the same angle, scale, filter and
        // flips are then applied to every file in the batch.
        optionsVerifier = new BatchOptionsReader(panel, files[0], null);
      }
      else
      {
        optionsVerifier = new BatchOptionsReader(panel, null, data);
      }
      shouldProcess = optionsVerifier.shouldProcess();
      angle = optionsVerifier.angle();
      direction = optionsVerifier.direction();
      scale = optionsVerifier.scale();
      filter = optionsVerifier.filter();
      useAltFilter = optionsVerifier.useAltFilter();
      flipHorizontal = optionsVerifier.flipHorizontal();
      flipVertical = optionsVerifier.flipVertical();
      optionsVerifier = null;
    }
    else
    {
      // A null result makes done submit a single FrameDetailsUpdater with null inputs and
      // sendReport set to true.
      return null;
    }
    // Progress stays at 1 until the first frame is finished.
    setProgress(Math.min(1, 100));
    // If the options reader says not to process, control falls through to the final return null.
    // The directory dialog and the console never start.
    if (shouldProcess == true)
    {
      // Detach listeners.
      IntegrationController.detachListeners(false, false);

      String filter2 = null;
      String[] filter3 = null;
      String[] filter4 = null;
      Object[] rotatedAndResizedFrameResults = null;;
      Object[] savedResults = null;
      Object[] stats = null;
      Object[] fileDialogResults = null;
      GeneralFrameSaver saver = null;
      double actualPixelSize = -1.0;
      double focalRatio = -1.0;
      String rightAscension = null;
      String declination = null;

      // Set overwrite flag.
      panel.outputDirectory = IntegrationController.previousWorkDirectory;
      // The overwrite flag is static on the panel, so it is cleared here before the dialog sets it
      // for this run.
      BatchRotateResizePanel.overwrite = false;

      // Show image save dialog.
      fileDialogResults = GeneralFrameSaver.showSaveDirectoryChooser("BatchRotateResizeToolSource");
      // The directory chooser returns an array: index 0 holds the chosen directory and index 1 the
      // overwrite choice as a Boolean.
      panel.outputDirectory = (File)fileDialogResults[0];
      BatchRotateResizePanel.overwrite = ((Boolean)fileDialogResults[1]).booleanValue();

      // Start console.
      panel.consolePanel.startWorker();

      // Inform on output.
      panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: starting...", null, 0, 0);
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: starting...");

      // When the dialog reports overwrite, the task cancels itself, and the isCancelled check
      // below then ends process with null.
      if (BatchRotateResizePanel.overwrite == true)
      {
        cancel(true);
      }
      if (isCancelled() == true)
      {
        return null;
      }

      // Checks the mode again, with non-short-circuit & on booleans. savedResults holds three
      // slots for each file: at i*3 the saver's result, at i*3+1 and i*3+2 the two statistics
      // arrays. For 4 files that is 12 slots.
      if ((files != null) & (data == null))
      {
        // Process files and store.
        savedResults = new Object[files.length * 3];
        // Settings for the first save only. After each frame they are replaced with whatever the
        // saver ended up using, so a choice made once in the saver carries over to the rest of the
        // batch.
        String format = "FITS";
        int quality = 100;
        String profile = null;
        String depth = "32 bits floats";
        int floatingPointDepth = 72;
        boolean previousFiles = false;
        boolean newFile = true;
        boolean seekForOverwriteWarning = true;
        boolean removeExistingPath = true;
        boolean resetPath = true;
        boolean clearQuality = true;
        boolean clearProfile = true;
        boolean cancelCheck = true;
        // Each pass loads one file, builds its output name, saves it, records its triple and
        // updates progress. Any cancellation or loader failure returns null and drops the triples
        // collected so far.
        for (int i = 0; i < files.length; i++)
        {
          panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: processing frame " + (i + 1) + " of " + files.length + " frames...", null, 0, 0);
          com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: processing frame " + (i + 1) + " of " + files.length + " frames...");

          // Create rotated and resized loader.
          if (panel.loaderTask != null)
          {
            // The panel holds only one loader at a time, so a previous loader that is still
            // running is cancelled and dropped before a new one is made.
            if (panel.loaderTask.isDone() == false)
            {
              panel.loaderTask.cancel(true);
            }
            panel.loaderTask = null;
          }
          // In file mode the loader gets the file and a null data argument. The data-mode call
          // below does the reverse.
          panel.loaderTask = new RotatedAndResizedImageLoader(panel, files[i], null, false, angle, direction, scale, filter, flipHorizontal, flipVertical, false);
          IntegrationController.loaderPool.submit(panel.loaderTask);

          // Wait for loader.
          while (panel.loaderTask.isDone() == false)
          {
            // While waiting on the loader, a cancel from the console cancels this worker. The loop
            // itself still waits until the loader is done, polling every millisecond, and the
            // isCancelled check after get ends the work.
            if (panel.consolePanel.isCancelled() == true)
            {
              cancel(true);
            }
            try
            {
              Thread.sleep(1);
            }
            catch (InterruptedException exception)
            {
              return null;
            }
          }
          try
          {
            // The loader's Object[] result carries the pixel data and the metadata read from fixed
            // indices below. It is passed whole to the saver.
            rotatedAndResizedFrameResults = (Object[])panel.loaderTask.get();
          }
          catch (InterruptedException exception)
          {
            return null;
          }
          catch (ExecutionException exception)
          {
            // Error executing worker, show stack trace and error, return.
            WorkerErrorDialog.showWorkerError(exception, new String ("RotatedAndResizedImageLoader"));
            return null;
          }
          catch (CancellationException exception)
          {
            return null;
          }
          // Clearing the reference lets the next pass or the next task start without cancelling a
          // loader that has already finished.
          panel.loaderTask = null;

          if (panel.consolePanel.isCancelled() == true)
          {
            cancel(true);
          }
          if (isCancelled() == true)
          {
            return null;
          }

          // Index 16 holds the source File, whose name without extension becomes the base of the
          // output name.
          String baseName = ImageFormats.stripExtension(((File)rotatedAndResizedFrameResults[16]).getName());
          String angleString = Integer.toString(angle);
          String scaleString = Float.toString(scale);

          // Get angle direction string.
          String directionString = null;
          // Any direction other than exactly "clockwise" is labelled CCW.
          if (direction.equals("clockwise") == true)
          {
            directionString = "CW";
          }
          else
          {
            directionString = "CCW";
          }

          // Get filter string.
          String filterString = null;
          // Maps the filter label to its short code by scanning the matching label table. If a
          // label appears more than once, the last match wins. The alternate and default tables
          // are separate, so useAltFilter must match the list the label came from.
          if (useAltFilter == true)
          {
            for (int k = 0; k < AstroPixelProcessor.filterLabelsAlt.length; k++)
            {
              if (filter.equals(AstroPixelProcessor.filterLabelsAlt[k]) == true)
              {
                filterString = AstroPixelProcessor.filterCodesAlt[k];
              }
            }
          }
          else
          {
            for (int k = 0; k < AstroPixelProcessor.interpolationKernels.length; k++)
            {
              if (filter.equals(AstroPixelProcessor.interpolationKernels[k]) == true)
              {
                filterString = AstroPixelProcessor.filterCodes[k];
              }
            }
          }

          // Get flip operations string.
          String horizontalString = "";
          String verticalString = "";
          if (flipHorizontal == true)
          {
            horizontalString = "fx";
          }
          if (flipVertical == true)
          {
            verticalString = "fy";
          }

          // Append suffix.
          String suffix = "-" + horizontalString + verticalString + "-" + angleString + "deg" + directionString + "-" + scaleString + "x-" + filterString;
          // Example: base "M31", horizontal flip only, angle 90, "clockwise", scale 0.5f and
          // filter code K give "M31-fx-90degCW-0.5x-K". With no flips the name has a double dash,
          // as in "M31--90degCW-0.5x-K".
          String fileName = baseName + suffix;

          // Resets the per-frame metadata so that no value from the previous frame can leak into
          // this one before the reads below.
          filter2 = null;
          filter3 = null;
          filter4 = null;
          actualPixelSize = -1.0;
          focalRatio = -1.0;
          rightAscension = null;
          declination = null;

          // Get format values.
          actualPixelSize = ((Double)rotatedAndResizedFrameResults[17]).doubleValue();
          // Fixed layout of the loader result: 17 pixel size, 18 focal ratio, 19 declination, 20
          // right ascension, 43 and 44 the two statistics arrays. These casts fail if the loader's
          // layout changes.
          rightAscension = ((String)rotatedAndResizedFrameResults[20]);
          declination = ((String)rotatedAndResizedFrameResults[19]);
          focalRatio = ((Double)rotatedAndResizedFrameResults[18]).doubleValue();
          // Get statistics entries.
          filter3 = ((String[])rotatedAndResizedFrameResults[43]);
          filter4 = ((String[])rotatedAndResizedFrameResults[44]);

          // Create frame saver.
          saver = new GeneralFrameSaver(previousFiles, newFile, seekForOverwriteWarning, panel.outputDirectory, false, fileName,
                                        removeExistingPath, format, resetPath, depth, clearQuality, quality, clearProfile, profile, 
                                        cancelCheck, floatingPointDepth, true, rotatedAndResizedFrameResults,
                                        AstroPixelProcessor.frameTypes[4], "no", "", rightAscension, actualPixelSize, declination, focalRatio,
                                        null, null, null, null, null, null, null, null, null, null, null, null,
                                        filter3, filter4,  null, true, false);
          // Add property listener.
          saver.addPropertyChangeListener(saver);
          // The saver is registered as its own property listener before it is submitted, and done
          // with it only after the listener is removed below.
          filter2 = null;

          // Save image.
          IntegrationController.saveExecutor.submit(saver);
          // Polls the saver every millisecond. An interrupt during the sleep is swallowed and only
          // this worker's cancellation stops the wait, which also cancels the saver.
          while (saver.isDone() == false)
          {
            try
            {
              Thread.sleep(1);
            }
            catch (InterruptedException exception) {}
            if (isCancelled() == true)
            {
              saver.cancel(true);
              saver = null;
              return null;
            }
          }
          try
          {
            // Fills this frame's triple. The expressions i*3+1-1 and so on come to i*3, i*3+1 and
            // i*3+2, the same offsets done reads back.
            savedResults[i * 3 + 1 - 1] = saver.get();
            savedResults[i * 3 + 2 - 1] = filter3;
            savedResults[i * 3 + 3 - 1] = filter4;
          }
          catch (InterruptedException exception)
          {
            // Any failure to get the saver's result cancels the worker, and the isCancelled check
            // after the catch blocks then returns null.
            cancel(true);
          }
          catch (ExecutionException exception)
          {
            // Error executing worker, show stack trace and error, cancel.
            WorkerErrorDialog.showWorkerError(exception, new String ("GeneralImageSaver"));
            cancel(true);
          }
          catch (CancellationException exception)
          {
            cancel(true);
          }

          if (isCancelled() == true)
          {
            return null;
          }

          if (panel.consolePanel.isCancelled() == true)
          {
            cancel(true);
          }
          if (isCancelled() == true)
          {
            return null;
          }

          // After the first frame, these flags switch off the start-of-batch behaviour in the
          // saver, such as the overwrite warning and the path, quality and profile resets.
          newFile = false;
          seekForOverwriteWarning = false;
          removeExistingPath = false;
          resetPath = false;
          clearProfile = false;
          cancelCheck = false;
          clearQuality = false;

          // Update parameters from saver and clear.
          previousFiles = saver.isFileWritten();
          // Reads back what the saver actually used (directory, format, depth, profile, JPEG
          // quality and depth index) so that the next frame's saver starts from those choices and
          // not from the defaults.
          panel.outputDirectory = saver.getOutputDirectory();
          format = saver.getFormatName();
          depth = saver.getBitDepth();
          profile = saver.getColorProfile();
          quality = saver.getJpegQuality();
          floatingPointDepth = saver.getBitDepthIndex();
          String writtenFileName = saver.getSavedFileName();
          // The saver's results are cleared only after getSavedFileName, whose value is needed for
          // the progress line.
          saver.clearResults();
          saver.removePropertyChangeListener(saver);
          saver = null;
          if (isCancelled() == true)
          {
            return null;
          }

          // Cleanup.
          rotatedAndResizedFrameResults = null;
          stats = null;
          fileDialogResults = null;

          // Write progress.
          panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + writtenFileName, null, 0, 0);
          com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + writtenFileName);
          // Maps frame i+1 of n onto 2 to 95. With n = 4, frame 1 gives (int)(2 + 93*0.25) = 25
          // and frame 4 gives 95, which stays under the cap of 100.
          setProgress(Math.min((int)(2.0 + ((93.0) * (((double)(i + 1) / (double)files.length)))), 100));
        }

        // Cleanup.
        format = null;
        depth = null;
        profile = null;

        // A console cancel after the last frame still discards the whole batch: process returns
        // null, so done updates no frames.
        if (panel.consolePanel.isCancelled() == true)
        {
          cancel(true);
        }
        if (isCancelled() == true)
        {
          return null;
        }

        filter2 = null;
        filter3 = null;
        filter4 = null;
      }
      else if ((files == null) & (data != null))
      {
        // Process data and store.
        savedResults = new Object[3];
        // Data mode produces exactly one triple, so done makes one FrameDetailsUpdater and sends
        // the report with it.
        panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: processing...", null, 0, 0);
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: processing...");
        String format = "FITS";
        int quality = 100;
        String profile = null;
        String depth = "32 bits floats";
        int floatingPointDepth = 72;
        boolean previousFiles = false;
        boolean newFile = true;
        boolean seekForOverwriteWarning = true;
        boolean removeExistingPath = true;
        boolean resetPath = true;
        boolean clearQuality = true;
        boolean clearProfile = true;
        boolean cancelCheck = true;
        panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: processing...", null, 0, 0);
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: processing...");

        // Create rotated and resized loader.
        if (panel.loaderTask != null)
        {
          if (panel.loaderTask.isDone() == false)
          {
            panel.loaderTask.cancel(true);
          }
          panel.loaderTask = null;
        }
        // Same loader as in file mode, but fed the in-memory data. The wait below does not check
        // the console for cancellation.
        panel.loaderTask = new RotatedAndResizedImageLoader(panel, null, data, false, angle, direction, scale, filter, flipHorizontal, flipVertical, false);
        IntegrationController.loaderPool.submit(panel.loaderTask);

        // Wait for loader.
        while (panel.loaderTask.isDone() == false)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException exception)
          {
            return null;
          }
        }
        try
        {
          rotatedAndResizedFrameResults = (Object[])panel.loaderTask.get();
        }
        catch (InterruptedException exception)
        {
          return null;
        }
        catch (ExecutionException exception)
        {
          // Error executing worker, show stack trace and error, return.
          WorkerErrorDialog.showWorkerError(exception, new String ("RotatedAndResizedImageLoader"));
          return null;
        }
        catch (CancellationException exception)
        {
          return null;
        }
        panel.loaderTask = null;

        // The output name is built the same way as in file mode, from the File the loader returns
        // at index 16.
        String baseName = ImageFormats.stripExtension(((File)rotatedAndResizedFrameResults[16]).getName());
        String angleString = Integer.toString(angle);
        String scaleString = Float.toString(scale);

        // Get angle direction string.
        String directionString = null;
        if (direction.equals("clockwise") == true)
        {
          directionString = "CW";
        }
        else
        {
          directionString = "CCW";
        }

        // Get filter string.
        String filterString = null;
        if (useAltFilter == true)
        {
          for (int k = 0; k < AstroPixelProcessor.filterLabelsAlt.length; k++)
          {
            if (filter.equals(AstroPixelProcessor.filterLabelsAlt[k]) == true)
            {
              filterString = AstroPixelProcessor.filterCodesAlt[k];
            }
          }
        }
        else
        {
          for (int k = 0; k < AstroPixelProcessor.interpolationKernels.length; k++)
          {
            if (filter.equals(AstroPixelProcessor.interpolationKernels[k]) == true)
            {
              filterString = AstroPixelProcessor.filterCodes[k];
            }
          }
        }

        // Get flip operations string.
        String horizontalString = "";
        String verticalString = "";
        if (flipHorizontal == true)
        {
          horizontalString = "fx";
        }
        if (flipVertical == true)
        {
          verticalString = "fy";
        }

        // Append suffix.
        String suffix = "-" + horizontalString + verticalString + "-" + angleString + "deg" + directionString + "-" + scaleString + "x-" + filterString;
        String fileName = baseName + suffix;

        filter2 = null;
        filter3 = null;
        filter4 = null;
        actualPixelSize = -1.0;
        focalRatio = -1.0;
        rightAscension = null;
        declination = null;

        // Get format values.
        actualPixelSize = ((Double)rotatedAndResizedFrameResults[17]).doubleValue();
        rightAscension = ((String)rotatedAndResizedFrameResults[20]);
        declination = ((String)rotatedAndResizedFrameResults[19]);
        focalRatio = ((Double)rotatedAndResizedFrameResults[18]).doubleValue();
        // Get statistics entries.
        filter3 = ((String[])rotatedAndResizedFrameResults[43]);
        filter4 = ((String[])rotatedAndResizedFrameResults[44]);

        // Create frame saver.
        saver = new GeneralFrameSaver(previousFiles, newFile, seekForOverwriteWarning, panel.outputDirectory, false, fileName,
                                      removeExistingPath, format, resetPath, depth, clearQuality, quality, clearProfile, profile, 
                                      cancelCheck, floatingPointDepth, true, rotatedAndResizedFrameResults,
                                      AstroPixelProcessor.frameTypes[4], "no", "", rightAscension, actualPixelSize, declination, focalRatio,
                                      null, null, null, null, null, null, null, null, null, null, null, null,
                                      filter3, filter4,  null, false, false);
        // Add property listener.
        saver.addPropertyChangeListener(saver);
        // This saver differs from the file-mode one only in the second-to-last boolean argument,
        // which is false here.
        filter2 = null;

        // Save image.
        IntegrationController.saveExecutor.submit(saver);
        while (saver.isDone() == false)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException exception) {}
          if (isCancelled() == true)
          {
            saver.cancel(true);
            saver = null;
            return null;
          }
        }
        try
        {
          // The single triple fills slots 0, 1 and 2, matching the i = 0 case of the file-mode
          // layout.
          savedResults[1 - 1] = saver.get();
          savedResults[2 - 1] = filter3;
          savedResults[3 - 1] = filter4;
        }
        catch (InterruptedException exception)
        {
          cancel(true);
        }
        catch (ExecutionException exception)
        {
          // Error executing worker, show stack trace and error, cancel.
          WorkerErrorDialog.showWorkerError(exception, new String ("GeneralImageSaver"));
          cancel(true);
        }
        catch (CancellationException exception)
        {
          cancel(true);
        }

        if (panel.consolePanel.isCancelled() == true)
        {
          cancel(true);
        }
        if (isCancelled() == true)
        {
          return null;
        }

        previousFiles = false;
        format = null;
        depth = null;
        profile = null;

        previousFiles = saver.isFileWritten();
        panel.outputDirectory = saver.getOutputDirectory();
        format = saver.getFormatName();
        depth = saver.getBitDepth();
        profile = saver.getColorProfile();
        quality = saver.getJpegQuality();
        floatingPointDepth = saver.getBitDepthIndex();
        String writtenFileName = saver.getSavedFileName();
        saver.clearResults();
        saver.removePropertyChangeListener(saver);
        saver = null;
        if (isCancelled() == true)
        {
          return null;
        }

        // Cleanup.
        rotatedAndResizedFrameResults = null;
        stats = null;
        fileDialogResults = null;

        // Write progress.
        panel.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch rotate/resize tool: processed - " + writtenFileName, null, 0, 0);
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch rotate/resize tool: processed - " + writtenFileName);
        // Data mode has only one step, so progress jumps straight to 95.
        setProgress(Math.min(95, 100));

        // Cleanup.
        depth = null;
        profile = null;
        filter2 = null;
        filter3 = null;
        filter4 = null;
      }

      // Reached only when every frame was saved without cancellation. The array goes to done
      // through get.
      return savedResults;
    }
    // Reached only when the options reader declined processing.
    return null;
  }
  /**************************************************************************************************
   * 
   * Executed on task completion.
   *
   **************************************************************************************************
   */
  @Override
  public void done()
  {
    // Get result.
    Object[] result = null;
    // done runs on the Swing event thread. A cancelled worker makes get throw
    // CancellationException, which leaves result null and leads to the else branch below.
    try
    {
      result = ((Object[])get());
    }
    catch (InterruptedException exception) {}
    catch (ExecutionException exception)
    {
      // Error executing rotate and resize image, show stack trace and error.
      WorkerErrorDialog.showWorkerError(exception, new String ("RotateResizerTask"));
    }
    catch(CancellationException exception) {}

    // Cleanup console.
    panel.consolePanel.dispose();
    // The console created in the constructor is disposed here in every outcome, so each task owns
    // its console from construction to completion.
    panel.consolePanel = null;

    // Cleanup inputs.
    files = null;
    data = null;
    // Clears the panel's pending results so a later run does not see this run's inputs.
    panel.pendingResults = null;

    // Re-enable selection listener.
    IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);

    // Cleanup above this point runs in every outcome. Only a non-null result leads to per-frame
    // detail updates.
    if (result != null)
    {
      // Counts the triples. For 12 slots that is 4 updaters, with i from 0 to 3.
      int progressIndex = ((result.length) / 3);
      for (int i = 0; i < progressIndex; i++)
      {
        // This local one-element array hides the field, which was just set to null. Each updater
        // gets its own array holding one saved file, or a null entry if the saver returned null.
        File[] files = new File[1];
        String[] stats2 = null;
        String[] stats3 = null;
        if (result[i * 3 + 1 - 1] != null)
        {
          files[0] = (File)result[i * 3 + 1 - 1];
        }
        if (result[i * 3 + 2 - 1] != null)
        {
          stats2 = (String[])result[i * 3 + 2 - 1];
        }
        if (result[i * 3 + 3 - 1] != null)
        {
          stats3 = (String[])result[i * 3 + 3 - 1];
        }

        boolean sendReport = false;
        // Only the updater for the last triple is told to send the report, so one report is sent
        // for the whole batch.
        if (i == (progressIndex - 1))
        {
          sendReport = true;
        }

        // Update details.
        FrameDetailsUpdater detailsUpdater = new FrameDetailsUpdater(false, files, 
                                                                     AstroPixelProcessor.frameTypes[4],
                                                                     panel.frameResults, true, false, sendReport, stats2, stats3);
        detailsUpdater.addPropertyChangeListener(detailsUpdater);
        // Every updater goes to the single-task pool. The last one submitted is the one that sends
        // the report.
        IntegrationController.singleTaskPool.submit(detailsUpdater);
        files = null;
        stats2 = null;
        stats3 = null;
        detailsUpdater = null;
      }

      // Cleanup.
      result = null;
    }
    else
    {
      // Update details.
      FrameDetailsUpdater detailsUpdater = new FrameDetailsUpdater(false, null, 
                                                                   null,
                                                                   panel.frameResults, true, false, true, null, null);
      // With no result, one updater still runs, with null files and statistics and sendReport set
      // to true.
      detailsUpdater.addPropertyChangeListener(detailsUpdater);
      IntegrationController.singleTaskPool.submit(detailsUpdater);
    }

    return;
  }
  /******************************************************************************************************************
   * 
   * Background task.
   *
   ******************************************************************************************************************
   */
  @Override
  protected Object doInBackground()
  {
    // Runs on the worker thread. Its return value is what get returns in done, or null on every
    // early exit from process.
    return process();
  }
}
