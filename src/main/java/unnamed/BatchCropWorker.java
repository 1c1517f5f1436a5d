/*
 * Crops a batch of image files, or one frame already held in memory, on a background thread and
 * saves each result under a name with "-crop" appended. The constructor detaches the frame table's
 * selection listener and builds a console. processBatch then shows the first image, or the held
 * frame, so a region can be marked, and asks for a mode through a dialog. For each frame it loads
 * the image, maps the marked region into image coordinates, crops when the crop mode was chosen,
 * and saves the frame, reusing the save settings picked for the first one. done() runs on the
 * Swing event thread: it disposes the console, undoes the listener changes and queues
 * FrameDetailsUpdater tasks for the saved files, with most shared state held in static
 * IntegrationController fields.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background result is an Object[] of saved-file triples, or null on any
 * early exit, refusal or cancellation.
 */
class BatchCropWorker extends SwingWorker {

    /**
     * Source files for batch mode; must be null when loadedData is set, or processBatch does
     * nothing and returns null.
     */
    private File[] files;
    /**
     * Frame already in memory for single mode; must be null when files is set. It is cleared in
     * single mode once a clone has been taken, and cleared again in done().
     */
    private Object[] loadedData;

    /**
     * Panel that owns this worker; its consolePanel, outputDirectory, task and targetList fields
     * are read and written here.
     */
    final BatchCropPanel owner;

    /**
     * Runs on the calling thread before execute(), so the table listener is already detached and
     * the console already exists when processBatch starts.
     */
    BatchCropWorker(BatchCropPanel owner, File[] files, Object[] loadedData) {
       this.owner = owner;
       this.files = files;
       this.loadedData = loadedData;
       // Detached so that the row-deselection and viewer refresh below do not fire the table's
       // selection handling; done() re-adds the same handler.
       IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
       int selectedRow = IntegrationController.frameTable.getSelectedRow();
       // If one or more rows are selected.
       if (selectedRow != -1) {
          // Only the lead selected row is passed to removeRowSelectionInterval, because
          // getSelectedRow returns a single index.
          IntegrationController.frameTable.removeRowSelectionInterval(selectedRow, selectedRow);
       }

       // Refreshes the viewer once the table row has been deselected.
       PreviewFilterWorker.refreshViewer(false);

       // Console panel is initialized.
       owner.consolePanel = new ConsolePanel(AstroPixelProcessor.mainFrame, "Batch crop tool", "Batch crop tool", true, AstroPixelProcessor.defaultTimeoutMs);
    }

    /**
     * Background body called from doInBackground. It returns files.length*3 slots in batch mode or
     * 3 in single mode, and null when the inputs are inconsistent, the dialog is refused, loading
     * or saving fails, or the run is cancelled.
     */
    protected Object[] processBatch() {

       // Math.min(1, 100) always yields 1, so the progress bar shows a small start value before
       // any frame is loaded.
       this.setProgress(Math.min(1, 100));

       // Exactly one of files and loadedData must be non-null; both null or both set leave proceed
       // false and fall through to return null.
       boolean proceed = false;
       // In batch mode the files must also pass FileModeChecker for the "modifyModeString" mode
       // before any loading starts.
       if (this.files != null && this.loadedData == null) {
          proceed = new FileModeChecker(this.files, "modifyModeString").check();
       } else if (this.files == null && this.loadedData != null) {
          proceed = true;
       }

       if (proceed) {
          // Stays null in batch mode; only the single-mode branch fills it with a clone of
          // loadedData.
          Object[] imageData = null;
          double redValue = 0.0D;
          double greenValue = 0.0D;
          double blueValue = 0.0D;
          boolean debayer = false;
          boolean forceCfa = false;
          String demosaicAlgorithm = null;
          String bayerPattern = null;
          // Loader settings are read from the UI once here and reused unchanged for every frame in
          // the batch loop further down.
          if (this.files != null && this.loadedData == null) {
             // Slider positions are divided by 1000.0, so a slider at 1250 gives a channel factor
             // of 1.25.
             redValue = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
             greenValue = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
             blueValue = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
             if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
                debayer = true;
             } else {
                debayer = false;
             }

             if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
                forceCfa = true;
             } else {
                forceCfa = false;
             }

             // getItemAt with the selected index returns the selected entry, or null when the
             // index is -1.
             demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
             bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
             // Only the first file is loaded at this point, to show an image on which the crop
             // region can be marked.
             String formatDescription = ImageFormats.describeFormat(this.files[0]);
             // The same long argument list is used again in the batch loop, so a change to one
             // call needs the same change to the other or the preview and the saved frames will
             // differ.
             GeneralImageLoader loader = new GeneralImageLoader(formatDescription, "linearImage", false, this.files[0], redValue, greenValue, blueValue, debayer, demosaicAlgorithm, bayerPattern, forceCfa, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, false, false, 1.0D, 1.0D, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0D, null, false, null, false, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, false, 1.0D, false, 1.0D, false, 1.0D);
             loader.execute();
             // The dialog stays open until loading finishes and the preview filter reports done;
             // each exit path below closes it before returning.
             WaitDialog waitPanel = new WaitDialog("Please wait, loading first image of selection...", AstroPixelProcessor.mainFrame);

             // Polls every 10 ms instead of blocking on get(), so that an interrupt raised by
             // cancel(true) on this worker lands in sleep and also cancels the loader.
             while(!loader.isDone()) {
                try {
                   Thread.sleep(10L);
                } catch (InterruptedException e) {
                   loader.cancel(true);
                   waitPanel.close();
                   return null;
                }
             }

             Object[] loaded;
             try {
                // Slot 1 of the result is later cast to BufferedImage, and slot 42 holds an
                // optional double array.
                loaded = (Object[])loader.get();
                // When the loader reports dark scaling, the double array from slot 42, or null, is
                // stored in column 10 of the calibrationDetails row whose column-0 file has the
                // same path string.
                if (loader.isDarkScalingEnabled()) {
                   double[] stretch = null;
                   if (loaded[42] != null) {
                      stretch = (double[])loaded[42];
                   }

                   File frameFile = loader.getFrameFile();
                   int frameCount = IntegrationController.calibrationDetails.length;

                   // Stops at the first matching row; if no row matches, calibrationDetails is
                   // left unchanged.
                   for(int i = 0; i < frameCount; ++i) {
                      File listedFile = (File)IntegrationController.calibrationDetails[i][0];
                      if (frameFile.toString().equals(listedFile.toString())) {
                         IntegrationController.calibrationDetails[i][10] = stretch;
                         break;
                      }
                   }
                }
             } catch (InterruptedException e) {
                // Every failure while loading the preview ends the whole run with null, so done()
                // receives null results.
                waitPanel.close();
                return null;
             } catch (ExecutionException e) {
                waitPanel.close();
                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                return null;
             } catch (CancellationException e) {
                waitPanel.close();
                return null;
             }

             // The preview image size is published globally, and done() resets both values to 0.
             IntegrationController.imageWidth = ((BufferedImage)loaded[1]).getWidth();
             IntegrationController.imageHeight = ((BufferedImage)loaded[1]).getHeight();
             // Cleared before showResults so that the wait below cannot see a true value left from
             // an earlier filter run.
             PreviewFilterWorker.filterDone = false;
             ImageLoaderTask.showResults(loaded);
             imageData = null;

             // Waits until filterDone becomes true again, so the preview is on screen before the
             // crop dialog opens.
             while(!PreviewFilterWorker.filterDone) {
                try {
                   Thread.sleep(10L);
                } catch (InterruptedException e) {
                   waitPanel.close();
                   return null;
                }
             }

             waitPanel.close();
          } else if (this.files == null && this.loadedData != null) {

             // A clone is edited and saved, so cropping in single mode does not change the array
             // the caller passed in.
             imageData = FrameCloner.cloneFrame(this.loadedData, true);
             // Slot 0 of loadedData is taken as the text for the log area.
             IntegrationController.logArea.setText((String)this.loadedData[0]);
             IntegrationController.imageWidth = ((BufferedImage)imageData[1]).getWidth();
             IntegrationController.imageHeight = ((BufferedImage)imageData[1]).getHeight();
          }

          // The flags below, together with toolViewActive, are reset in done().
          IntegrationController.filterOf();
          IntegrationController.standardViewActive = false;
          IntegrationController.toolViewActive = true;
          // Choose between the OpenGL viewer and the standard image viewer.
          if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {

             // Each listener is removed before it is added; AWT keeps duplicate registrations, so
             // adding without removing would deliver every mouse event twice on a repeated run.
             IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
             IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
             IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
             IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
             IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
             IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
             ImageMouseHandler.enable();
             IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageMouseHandler);
             IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageMouseHandler);
             IntegrationController.imageCanvas.display();

          } else {
             // Same listener reset as the OpenGL branch, applied to the standard image panel.
             IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
             IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
             IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
             IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
             IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
             IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
             // The shared imageMouseHandler is enabled and attached here; done() disables it and
             // detaches it again.
             ImageMouseHandler.enable();
             IntegrationController.imagePanel.addMouseListener(IntegrationController.imageMouseHandler);
             IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imageMouseHandler);
             IntegrationController.imagePanel.repaint();
          }

          // Progress is set back to 1 before the mode dialog.
          this.setProgress(Math.min(1, 100));
          // The dialog returns whether it was accepted and which mode was chosen; a refusal skips
          // all saving and leads to return null.
          StackController modeDialog = new StackController(this.owner);
          boolean accepted = modeDialog.isAccepted();
          String mode = modeDialog.getSelectedMode();
          modeDialog.close();
          if (accepted) {
             // Listeners are detached before the long save loop starts.
             IntegrationController.detachListeners(false, false);
             // Starts from the previous work directory, which the chooser result on the following
             // lines then replaces.
             this.owner.outputDirectory = IntegrationController.previousWorkDirectory;
             BatchCropPanel.cancelRequested = false;
             // showSaveDirectoryChooser returns the chosen directory in slot 0 and a cancel flag in
             // slot 1. The console is started even if the user cancels, so that done() always has
             // a panel to dispose of.
             Object[] selection = GeneralFrameSaver.showSaveDirectoryChooser("BatchCropToolSource");
             this.owner.outputDirectory = (File)selection[0];
             BatchCropPanel.cancelRequested = (Boolean)selection[1];
             this.owner.consolePanel.startWorker();
             this.owner.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: starting...", null, 0, 0);
             com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch crop tool: starting...");
             // A cancel from the directory chooser cancels this worker, so the isCancelled check
             // right after returns null before any frame is loaded.
             if (BatchCropPanel.cancelRequested) {
                this.cancel(true);
             }

             if (this.isCancelled()) {
                return null;
             }

             // Batch mode: each file is loaded again at full size inside the loop, including the
             // first one already previewed.
             if (this.files != null && this.loadedData == null) {
                // Each frame takes three slots: the saved file and its two string arrays.
                Object[] results = new Object[this.files.length * 3];
                // Starting save settings for the first frame; the saver may ask for new values,
                // and these are then read back after each save.
                String formatName = "FITS";
                int jpegQuality = 100;
                String colorProfile = null;
                String bitDepth = "32 bits floats";
                int bitDepthIndex = 72;
                boolean fileWritten = false;
                // The ask flags are true only for the first save; after each frame they are set
                // false, so the choices made once apply to the rest of the batch.
                boolean firstSave = true;
                boolean askDirectory = true;
                boolean askFormat = true;
                boolean askBitDepth = true;
                boolean askProfile = true;
                boolean askBitDepthIndex = true;
                boolean askQuality = true;

                // The loop checks for cancellation before loading, while waiting, after cropping
                // and after saving, so a console cancel takes effect within one step.
                for(int frameIndex = 0; frameIndex < this.files.length; ++frameIndex) {
                   // A cancel from the console panel is turned into cancel(true) on this worker,
                   // so isCancelled() gives one check for both sources.
                   if (this.owner.consolePanel.isCancelled()) {
                      this.cancel(true);
                   }

                   if (this.isCancelled()) {
                      return null;
                   }

                   // Format detection is done per file, so a batch may mix file types.
                   String formatDescription = ImageFormats.describeFormat(this.files[frameIndex]);
                   GeneralImageLoader loader = new GeneralImageLoader(formatDescription, "linearImage", false, this.files[frameIndex], redValue, greenValue, blueValue, debayer, demosaicAlgorithm, bayerPattern, forceCfa, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, false, false, 1.0D, 1.0D, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0D, null, false, null, false, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, false, 1.0D, false, 1.0D, false, 1.0D);
                   loader.execute();
                   // Each message goes both to this run's console panel and to the
                   // application-wide console.
                   this.owner.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processing frame " + (frameIndex + 1) + " of " + this.files.length + " frames...", null, 0, 0);
                   com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch crop tool: processing frame " + (frameIndex + 1) + " of " + this.files.length + " frames...");

                   // cancel(true) on this worker interrupts its thread, so the following sleep
                   // throws and the handler cancels the loader and returns null.
                   while(!loader.isDone()) {
                      if (this.owner.consolePanel.isCancelled()) {
                         this.cancel(true);
                      }

                      // Sleeps for 1 ms per poll here, against 10 ms for the preview load.
                      try {
                         Thread.sleep(1L);
                      } catch (InterruptedException e) {
                         loader.cancel(true);
                         return null;
                      }
                   }

                   Object[] frame;
                   try {
                      // Slots 42, 43 and 44 of the loaded frame are read later, and slots 1, 15
                      // and 16 to 22 are used for cropping and saving.
                      frame = (Object[])loader.get();
                      if (loader.isDarkScalingEnabled()) {
                         double[] stretch = null;
                         if (frame[42] != null) {
                            stretch = (double[])frame[42];
                         }

                         File frameFile = loader.getFrameFile();
                         int frameCount = IntegrationController.calibrationDetails.length;

                         for(int i = 0; i < frameCount; ++i) {
                            File listedFile = (File)IntegrationController.calibrationDetails[i][0];
                            if (frameFile.toString().equals(listedFile.toString())) {
                               IntegrationController.calibrationDetails[i][10] = stretch;
                               break;
                            }
                         }
                      }
                   } catch (InterruptedException e) {
                      // Unlike the preview load, no wait dialog is open here, so the handlers just
                      // return null.
                      return null;
                   } catch (ExecutionException e) {
                      WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                      return null;
                   } catch (CancellationException e) {
                      return null;
                   }

                   // In any other mode the frame is saved without cropping, but still as a new
                   // file.
                   if (mode.equals("cropModeString")) {
                      // Which transform is used depends on the active viewer: the canvas
                      // orientation for OpenGL, or the panel's flip mode otherwise.
                      if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                         // Only when displayOrientation is 1 is the selection copied unchanged;
                         // any other value maps both corners through the orientation transform.
                         if (IntegrationController.imageCanvas.displayOrientation != 1) {
                            // Map the selected crop corners through the viewer transform and order them.
                            AffineTransform transform = ImageCanvas.buildOrientationTransform(ImageCanvas.imageOrientation, ImageCanvas.imageWidth2, ImageCanvas.imageHeight2, true);
                            // getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' = m[0]*x +
                            // m[2]*y + m[4] and y' = m[1]*x + m[3]*y + m[5].
                            double[] matrix = new double[6];
                            transform.getMatrix(matrix);
                            // Only the two opposite corners are mapped. For a matrix
                            // {-1,0,0,1,1000,0}, a selection from x 100 to 300 maps to 900 and
                            // 700.
                            double left = matrix[0] * IntegrationController.selLeft + matrix[2] * IntegrationController.selTop + matrix[4];
                            double top = matrix[1] * IntegrationController.selLeft + matrix[3] * IntegrationController.selTop + matrix[5];
                            double right = matrix[0] * IntegrationController.selRight + matrix[2] * IntegrationController.selBottom + matrix[4];
                            double bottom = matrix[1] * IntegrationController.selRight + matrix[3] * IntegrationController.selBottom + matrix[5];

                            // A mirroring or rotating transform can reverse the corners; in the
                            // example above left becomes 700 and right 900 after the swap.
                            if (right < left) {
                               double swap = right;
                               right = left;
                               left = swap;
                            }

                            if (bottom < top) {
                               double swap = bottom;
                               bottom = top;
                               top = swap;
                            }

                            // Rounded to the nearest int; the results are stored in shared static
                            // fields read by cropImage and possibly by other code.
                            IntegrationController.cropLeft = (int)Math.round(left);
                            IntegrationController.cropRight = (int)Math.round(right);
                            IntegrationController.cropTop = (int)Math.round(top);
                            IntegrationController.cropBottom = (int)Math.round(bottom);
                         } else {
                            // Selection is used as is when no orientation change applies.
                            IntegrationController.cropLeft = IntegrationController.selLeft;
                            IntegrationController.cropRight = IntegrationController.selRight;
                            IntegrationController.cropTop = IntegrationController.selTop;
                            IntegrationController.cropBottom = IntegrationController.selBottom;
                         }
                      } else if (IntegrationController.imagePanel.flipMode != 1) {
                         // Same corner mapping and ordering as the OpenGL branch, using the
                         // panel's transform built from transformMode, gridX and gridY.
                         AffineTransform transform = ImagePanel.buildTransform(ImagePanel.transformMode, ImagePanel.gridX, ImagePanel.gridY, true);
                         double[] matrix = new double[6];
                         transform.getMatrix(matrix);
                         double left = matrix[0] * IntegrationController.selLeft + matrix[2] * IntegrationController.selTop + matrix[4];
                         double top = matrix[1] * IntegrationController.selLeft + matrix[3] * IntegrationController.selTop + matrix[5];
                         double right = matrix[0] * IntegrationController.selRight + matrix[2] * IntegrationController.selBottom + matrix[4];
                         double bottom = matrix[1] * IntegrationController.selRight + matrix[3] * IntegrationController.selBottom + matrix[5];
                         if (right < left) {
                            double swap = right;
                            right = left;
                            left = swap;
                         }

                         if (bottom < top) {
                            double swap = bottom;
                            bottom = top;
                            top = swap;
                         }

                         IntegrationController.cropLeft = (int)Math.round(left);
                         IntegrationController.cropRight = (int)Math.round(right);
                         IntegrationController.cropTop = (int)Math.round(top);
                         IntegrationController.cropBottom = (int)Math.round(bottom);
                      } else {
                         // With flipMode equal to 1 the selection is copied unchanged.
                         IntegrationController.cropLeft = IntegrationController.selLeft;
                         IntegrationController.cropRight = IntegrationController.selRight;
                         IntegrationController.cropTop = IntegrationController.selTop;
                         IntegrationController.cropBottom = IntegrationController.selBottom;
                      }
                      // A null result means the crop bounds gave non-positive dimensions, which
                      // the message below reports.
                      BufferedImage cropped = ImageOps.cropImage((BufferedImage)frame[1], IntegrationController.cropLeft, IntegrationController.cropTop, IntegrationController.cropRight, IntegrationController.cropBottom);
                      if (cropped == null) {
                         String message = "Image dimensions became negative..." + System.lineSeparator() + "please reduce the offsets";
                         JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Image dimensions became negative...", 2, AstroPixelProcessor.dialogIcon);
                         // Cancelling here makes the isCancelled check below return null, so a
                         // null image is never written into the frame.
                         this.cancel(true);
                      }

                      if (this.owner.consolePanel.isCancelled()) {
                         this.cancel(true);
                      }

                      if (this.isCancelled()) {
                         return null;
                      }

                      // Slot 1 is replaced by the cropped image and slot 15 by a new four-int
                      // array of zeros before saving.
                      frame[1] = cropped;
                      frame[15] = new int[4];
                   }

                   // The output name is the source name from slot 16 with its extension handled by
                   // stripExtension and "-crop" appended.
                   String outputName = ImageFormats.stripExtension(((File)frame[16]).getName()) + "-crop";
                   // Unboxing the Double in slots 17 and 18 throws if either slot is null.
                   double primaryNumber = (Double)frame[17];
                   String primaryLabel = (String)frame[20];
                   String secondaryLabel = (String)frame[19];
                   double secondaryNumber = (Double)frame[18];
                   String description = (String)frame[22];
                   String comment = "";
                   // The header key and value arrays are kept, passed to the saver, and also put
                   // into the result triple for done().
                   String[] headerKeys = (String[])frame[43];
                   String[] headerValues = (String[])frame[44];
                   // The current save settings and ask flags go in; after the first frame the
                   // saver should reuse them without asking again.
                   GeneralFrameSaver saver = new GeneralFrameSaver(fileWritten, firstSave, askDirectory, this.owner.outputDirectory, false, outputName, askFormat, formatName, askBitDepth, bitDepth, askQuality, jpegQuality, askProfile, colorProfile, askBitDepthIndex, bitDepthIndex, true, frame, AstroPixelProcessor.frameTypes[4], description, comment, primaryLabel, primaryNumber, secondaryLabel, secondaryNumber, null, null, null, null, null, null, null, null, null, null, null, null, headerKeys, headerValues, null, true, false);
                   // The saver is registered as its own property-change listener, and this
                   // registration is removed again after the save.
                   saver.addPropertyChangeListener(saver);
                   // Saving runs on the shared save executor while this thread polls the saver.
                   IntegrationController.saveExecutor.submit(saver);

                   // An interrupt in this sleep is ignored; the loop only exits when the saver
                   // finishes or this worker is cancelled, in which case the saver is cancelled
                   // too.
                   while(!saver.isDone()) {
                      try {
                         Thread.sleep(1L);
                      } catch (InterruptedException e) {
                      }

                      if (this.isCancelled()) {
                         saver.cancel(true);
                         return null;
                      }
                   }

                   try {
                      // Slots 3i, 3i+1 and 3i+2 get the saved file, header keys and header values;
                      // for i = 2 these are 6, 7 and 8.
                      results[frameIndex * 3] = saver.get();
                      results[frameIndex * 3 + 1] = headerKeys;
                      results[frameIndex * 3 + 2] = headerValues;
                   } catch (InterruptedException e) {
                      // A failed or cancelled save cancels the whole run, so the check below
                      // returns null and later frames are not processed.
                      this.cancel(true);
                   } catch (ExecutionException e) {
                      WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                      this.cancel(true);
                   } catch (CancellationException e) {
                      this.cancel(true);
                   }

                   if (this.owner.consolePanel.isCancelled()) {
                      this.cancel(true);
                   }

                   if (this.isCancelled()) {
                      return null;
                   }

                   // From the second frame on, nothing is asked again.
                   firstSave = false;
                   askDirectory = false;
                   askFormat = false;
                   askBitDepth = false;
                   askProfile = false;
                   askBitDepthIndex = false;
                   askQuality = false;
                   // The values chosen in the saver dialog carry over to the next frame's saver.
                   fileWritten = saver.isFileWritten();
                   // The directory actually used is kept on the owner so later frames are written
                   // to the same place.
                   this.owner.outputDirectory = saver.getOutputDirectory();
                   formatName = saver.getFormatName();
                   bitDepth = saver.getBitDepth();
                   colorProfile = saver.getColorProfile();
                   jpegQuality = saver.getJpegQuality();
                   bitDepthIndex = saver.getBitDepthIndex();
                   // The name is read before clearResults, which is called right after.
                   String savedName = saver.getSavedFileName();
                   saver.clearResults();
                   saver.removePropertyChangeListener(saver);
                   if (this.owner.consolePanel.isCancelled()) {
                      this.cancel(true);
                   }

                   if (this.isCancelled()) {
                      return null;
                   }

                   this.owner.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processed frame " + (frameIndex + 1) + " of " + this.files.length + " frames - " + savedName, null, 0, 0);
                   com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch crop tool: processed frame " + (frameIndex + 1) + " of " + this.files.length + " frames - " + savedName);
                   // Progress runs from 2 to 95: with 4 files, frame 1 gives (int)(2 + 93*0.25) =
                   // 25 and frame 4 gives 95.
                   this.setProgress(Math.min((int)(2.0 + 93.0 * ((double)(frameIndex + 1) / this.files.length)), 100));
                }

                // Final cancel check so that a cancel raised after the last frame still yields
                // null instead of the results.
                if (this.owner.consolePanel.isCancelled()) {
                   this.cancel(true);
                }

                if (this.isCancelled()) {
                   return null;
                }
                // Only a batch that saved every frame without cancellation returns its results.
                return results;
             }

             // Single mode: imageData already holds the clone made before the dialog, so nothing
             // is loaded here.
             if (this.files == null && this.loadedData != null) {
                // The field is cleared because only the clone is used from here on.
                this.loadedData = null;
                // Three slots for the single saved frame, in the same layout as one batch triple.
                Object[] results = new Object[3];
                this.owner.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processing...", null, 0, 0);
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch crop tool: processing...");

                // Same corner mapping and ordering as in the batch loop, applied once to the
                // cloned frame.
                if (mode.equals("cropModeString")) {

                   if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                      if (IntegrationController.imageCanvas.displayOrientation != 1) {
                         // Map the selected crop corners through the viewer transform and order them.
                         AffineTransform transform = ImageCanvas.buildOrientationTransform(ImageCanvas.imageOrientation, ImageCanvas.imageWidth2, ImageCanvas.imageHeight2, true);
                         double[] matrix = new double[6];
                         transform.getMatrix(matrix);
                         // Corner formulas follow the matrix layout noted in the batch loop.
                         double left = matrix[0] * IntegrationController.selLeft + matrix[2] * IntegrationController.selTop + matrix[4];
                         double top = matrix[1] * IntegrationController.selLeft + matrix[3] * IntegrationController.selTop + matrix[5];
                         double right = matrix[0] * IntegrationController.selRight + matrix[2] * IntegrationController.selBottom + matrix[4];
                         double bottom = matrix[1] * IntegrationController.selRight + matrix[3] * IntegrationController.selBottom + matrix[5];
                         if (right < left) {
                            double swap = right;
                            right = left;
                            left = swap;
                         }

                         if (bottom < top) {
                            double swap = bottom;
                            bottom = top;
                            top = swap;
                         }

                         IntegrationController.cropLeft = (int)Math.round(left);
                         IntegrationController.cropRight = (int)Math.round(right);
                         IntegrationController.cropTop = (int)Math.round(top);
                         IntegrationController.cropBottom = (int)Math.round(bottom);
                      } else {
                         IntegrationController.cropLeft = IntegrationController.selLeft;
                         IntegrationController.cropRight = IntegrationController.selRight;
                         IntegrationController.cropTop = IntegrationController.selTop;
                         IntegrationController.cropBottom = IntegrationController.selBottom;
                      }
                   } else if (IntegrationController.imagePanel.flipMode != 1) {
                      AffineTransform transform = ImagePanel.buildTransform(ImagePanel.transformMode, ImagePanel.gridX, ImagePanel.gridY, true);
                      double[] matrix = new double[6];
                      transform.getMatrix(matrix);
                      double left = matrix[0] * IntegrationController.selLeft + matrix[2] * IntegrationController.selTop + matrix[4];
                      double top = matrix[1] * IntegrationController.selLeft + matrix[3] * IntegrationController.selTop + matrix[5];
                      double right = matrix[0] * IntegrationController.selRight + matrix[2] * IntegrationController.selBottom + matrix[4];
                      double bottom = matrix[1] * IntegrationController.selRight + matrix[3] * IntegrationController.selBottom + matrix[5];
                      if (right < left) {
                         double swap = right;
                         right = left;
                         left = swap;
                      }

                      if (bottom < top) {
                         double swap = bottom;
                         bottom = top;
                         top = swap;
                      }

                      IntegrationController.cropLeft = (int)Math.round(left);
                      IntegrationController.cropRight = (int)Math.round(right);
                      IntegrationController.cropTop = (int)Math.round(top);
                      IntegrationController.cropBottom = (int)Math.round(bottom);
                   } else {
                      IntegrationController.cropLeft = IntegrationController.selLeft;
                      IntegrationController.cropRight = IntegrationController.selRight;
                      IntegrationController.cropTop = IntegrationController.selTop;
                      IntegrationController.cropBottom = IntegrationController.selBottom;
                   }

                   // The preview image in slot 1 of the clone is cropped.
                   BufferedImage cropped = ImageOps.cropImage((BufferedImage)imageData[1], IntegrationController.cropLeft, IntegrationController.cropTop, IntegrationController.cropRight, IntegrationController.cropBottom);
                   if (cropped == null) {
                      String message = "Image dimensions became negative..." + System.lineSeparator() + "please reduce the offsets";
                      JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Image dimensions became negative...", 2, AstroPixelProcessor.dialogIcon);
                      // As in batch mode, cancelling here keeps a null crop from being stored in
                      // the clone.
                      this.cancel(true);
                   }

                   if (this.owner.consolePanel.isCancelled()) {
                      this.cancel(true);
                   }

                   if (this.isCancelled()) {
                      return null;
                   }

                   // Same slot replacement as in batch mode, applied to the clone.
                   imageData[1] = cropped;
                   imageData[15] = new int[4];
                }

                // With one frame there is only one save, so these settings are never fed back into
                // a later call.
                String formatName = "FITS";
                int jpegQuality = 100;
                String colorProfile = null;
                String bitDepth = "32 bits floats";
                int bitDepthIndex = 72;
                boolean fileWritten = false;
                boolean firstSave = true;
                boolean askDirectory = true;
                boolean askFormat = true;
                boolean askBitDepth = true;
                boolean askProfile = true;
                boolean askBitDepthIndex = true;
                boolean askQuality = true;
                // Name, labels, numbers and headers come from the same slots as in batch mode.
                String outputName = ImageFormats.stripExtension(((File)imageData[16]).getName()) + "-crop";
                double primaryNumber = (Double)imageData[17];
                String primaryLabel = (String)imageData[20];
                String secondaryLabel = (String)imageData[19];
                double secondaryNumber = (Double)imageData[18];
                String[] headerKeys = (String[])imageData[43];
                String[] headerValues = (String[])imageData[44];
                String description = (String)imageData[22];
                // Uses the same arguments as the batch saver except that the empty comment is
                // passed directly and the second-to-last argument is false.
                GeneralFrameSaver saver = new GeneralFrameSaver(fileWritten, firstSave, askDirectory, this.owner.outputDirectory, false, outputName, askFormat, formatName, askBitDepth, bitDepth, askQuality, jpegQuality, askProfile, colorProfile, askBitDepthIndex, bitDepthIndex, true, imageData, AstroPixelProcessor.frameTypes[4], description, "", primaryLabel, primaryNumber, secondaryLabel, secondaryNumber, null, null, null, null, null, null, null, null, null, null, null, null, headerKeys, headerValues, null, false, false);
                saver.addPropertyChangeListener(saver);
                IntegrationController.saveExecutor.submit(saver);

                // Same polling as the batch save: interrupts are ignored and only a cancel of this
                // worker ends the wait early.
                while(!saver.isDone()) {
                   try {
                      Thread.sleep(1L);
                   } catch (InterruptedException e) {
                   }

                   if (this.isCancelled()) {
                      saver.cancel(true);
                      return null;
                   }
                }

                try {
                   // Any save failure cancels the worker, and the check below then returns null.
                   results[0] = saver.get();
                   results[1] = headerKeys;
                   results[2] = headerValues;
                } catch (InterruptedException e) {
                   this.cancel(true);
                } catch (ExecutionException e) {
                   WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                   this.cancel(true);
                } catch (CancellationException e) {
                   this.cancel(true);
                }

                // One cancel check follows the save; no per-frame loop exists in this mode.
                if (this.owner.consolePanel.isCancelled()) {
                   this.cancel(true);
                }

                if (this.isCancelled()) {
                   return null;
                }

                saver.isFileWritten();
                // The chosen output directory is kept on the owner panel.
                this.owner.outputDirectory = saver.getOutputDirectory();
                saver.getFormatName();
                saver.getBitDepth();
                saver.getColorProfile();
                saver.getJpegQuality();
                saver.getBitDepthIndex();
                // The name is read before clearResults.
                String savedName = saver.getSavedFileName();
                saver.clearResults();
                saver.removePropertyChangeListener(saver);
                this.owner.consolePanel.sendToConsole("writeLineToConsoleString", 0, 0, "Batch crop tool: processed - " + savedName, null, 0, 0);
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch crop tool: processed - " + savedName);
                // Math.min(95, 100) yields 95, the same end value that batch mode reaches after
                // its last frame.
                this.setProgress(Math.min(95, 100));
                return results;
             }
          }
       }
       // Reached when the mode check fails, and also when the dialog was not accepted.
       return null;
    }

    /**
     * Runs on the Swing event thread after the background body ends, whether it returned normally,
     * failed or was cancelled.
     */
    @Override
    public void done() {
       // Stays null on cancellation, interruption or failure, which leads to the single
       // null-argument updater at the end.
       Object[] results = null;

       try {
          // get() on a cancelled worker throws CancellationException, which is caught and leaves
          // results null.
          results = (Object[])this.get();
       } catch (InterruptedException e) {
       } catch (ExecutionException e) {
          // Only an exception thrown inside processBatch reaches this dialog; load and save
          // failures are already reported and turned into null inside it.
          WorkerErrorDialog.showWorkerError(e, new String("BatchModifyActionListenerTask"));
       } catch (CancellationException e) {
       }

       // The console built in the constructor is disposed on every path, including runs that ended
       // before it was started.
       this.owner.consolePanel.dispose();
       this.owner.consolePanel = null;
       this.files = null;
       this.loadedData = null;
       // Clearing task on the owner lets a new worker be created for the next run.
       this.owner.task = null;

       // Resets the flags and image size set during the run; the zero sizes stand until the next
       // image is loaded.
       IntegrationController.batchToolRunning = false;
       IntegrationController.toolViewActive = false;
       IntegrationController.imageWidth = 0;
       IntegrationController.imageHeight = 0;
       IntegrationController.filterOf();

       // Undoes the listener changes from processBatch: the shared mouse handler is disabled and
       // detached, and the viewer's own listeners are removed, then re-added after redrawing.
       if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
          IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
          IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
          IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
          ImageMouseHandler.disable();
          IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler);
          IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler);
          // The redraw happens while the viewer's own listeners are detached; they are added back
          // right after.
          IntegrationController.imageCanvas.display();
          IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
          IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
          IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
       } else {
          IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
          IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
          IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
          ImageMouseHandler.disable();
          IntegrationController.imagePanel.removeMouseListener(IntegrationController.imageMouseHandler);
          IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imageMouseHandler);
          IntegrationController.imagePanel.repaint();
          IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
          IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
          IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
       }

       // Re-attaches the selection handler removed in the constructor.
       IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);
       if (results != null) {
          // Each triple gives one updater: 5 saved frames give 15 slots and 5 updaters, with
          // lastFrame true only for i = 4.
          int frameCount = results.length / 3;

          for(int i = 0; i < frameCount; ++i) {
             File[] savedFiles = new File[1];
             // The null checks leave an empty file slot or null header arrays when a triple was
             // not filled.
             if (results[i * 3] != null) {
                savedFiles[0] = (File)results[i * 3];
             }

             String[] headerKeys = null;
             if (results[i * 3 + 1] != null) {
                headerKeys = (String[])results[i * 3 + 1];
             }

             String[] headerValues = null;
             if (results[i * 3 + 2] != null) {
                headerValues = (String[])results[i * 3 + 2];
             }

             // Only the final updater gets true in this argument, so code that keys on it runs
             // once per batch.
             boolean lastFrame = false;
             if (i == frameCount - 1) {
                lastFrame = true;
             }

             // Each updater gets a one-element file array, the frame type at index 4, the owner's
             // target list and that frame's headers.
             FrameDetailsUpdater updater = new FrameDetailsUpdater(false, savedFiles, AstroPixelProcessor.frameTypes[4], this.owner.targetList, true, false, lastFrame, headerKeys, headerValues);
             updater.addPropertyChangeListener(updater);
             // Updaters go to singleTaskPool, so the shown code submits them in triple order.
             IntegrationController.singleTaskPool.submit(updater);
          }
       } else {
          // On null results a single updater is still submitted, with null files and headers and
          // true for the last-frame argument.
          FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, this.owner.targetList, true, false, true, null, null);
          updater.addPropertyChangeListener(updater);
          IntegrationController.singleTaskPool.submit(updater);
       }
    }

	/**
	 * Delegates all background work to processBatch.
	 */
	@Override
	protected Object doInBackground() {
		return processBatch();
	}
}
