/*
 * Runs the batch FITS metadata/CFA modify tool as a background SwingWorker, on either a list of
 * files or one in-memory frame (channelData); if both or neither are given, nothing is processed.
 * runBatch first shows a preview (the first file loaded, or the frame's data), opens
 * ModifyHeaderDialog for header overrides and asks for a save directory. For each frame it then
 * applies exposure, aperture, format and filter overrides, optionally converts the image for mono
 * through padding, CFAHoleFixer and CfaImageCreator, and saves it with GeneralFrameSaver. Each
 * sub-task goes to a shared executor and is polled with short sleeps, with the console's cancel
 * flag checked between steps. runBatch returns three slots per frame, which done() turns into one
 * FrameDetailsUpdater each; the table selection listener is removed in the constructor and
 * re-added in done().
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BatchModifyHeaderTask extends SwingWorker
{
    /**
     * Frames to process in file mode; null in frame mode. done() clears it.
     */
    private File[] files;
    /**
     * In-memory frame for frame mode; null in file mode. It is dropped once its preview data has
     * been taken.
     */
    private Object[] channelData;
    /**
     * Gives shared state to the action: its progressMonitor console, the lastFile output
     * directory, imageFrames and saved. The static HeaderModifyAction.working flag is also read
     * and written here.
     */
    final HeaderModifyAction owner;
    
   
    /**
     * Runs on the caller's thread before execute. The table selection listener is removed so that
     * the selection changes made during the run are not handled. done() adds it back, so the two
     * steps must stay paired. The console panel created here is stored on owner, and runBatch and
     * done() reach it through there.
     */
    BatchModifyHeaderTask(HeaderModifyAction owner, File[] files, Object[] channelData)
    {
        this.owner = owner;
        this.files = files;
        this.channelData = channelData;
        IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
        // getSelectedRow returns -1 when nothing is selected. Only an actual selected row is
        // cleared.
        int row = IntegrationController.frameTable.getSelectedRow();
        if (row != -1)
            IntegrationController.frameTable.removeRowSelectionInterval(row, row);

        PreviewFilterWorker.refreshViewer(false);
        this.owner.progressMonitor = new ConsolePanel(AstroPixelProcessor.mainFrame,
                                                                 "Batch modify FITS metadata/CFA tool",
                                                                 "Batch modify FITS metadata/CFA tool", true, AstroPixelProcessor.defaultTimeoutMs);
    }
    
    
    /**
     * Runs on the worker thread from doInBackground. It returns the save report, or null after any
     * failure, cancellation or invalid input. Every sub-task is awaited by polling isDone with
     * sleeps rather than by blocking in get. Because of that, an interrupt from cancel(true) lands
     * in a sleep, where the sub-task is cancelled and null is returned.
     */
    protected Object[] runBatch()
    {
        // Math.min(1, 100) is 1, so progress shows 1% as soon as the run starts.
        setProgress(Math.min(1, 100));

        // Stays false unless exactly one source is given, and for files only when the mode check
        // passes. When it is false, runBatch skips everything and returns null.
        boolean loadFlag = false;
        
        if (files != null  &&  channelData == null)
        {
            // A false result from FileModeChecker.check for "modifyModeString" ends the run with
            // null before anything is loaded.
            loadFlag = (new FileModeChecker(files, "modifyModeString").check());
            channelData = null;
        }
        else if (files == null  &&  channelData != null)
            loadFlag = true;
        
        if (loadFlag)
        {
            // Read once from the GUI while the first file loads and reused for every file in the
            // loop, so all frames load with the same white balance and demosaic settings. In frame
            // mode no loader runs and these keep their defaults.
            double redValue = 0.0;
            double greenValue = 0.0;
            double blueValue = 0.0;
            boolean debayer = false;
            boolean forceCfa = false;
            String demosaicAlgorithm = null;
            String bayerPattern = null;
            boolean aliasCfa = false;

            Object[] previewResults = null;


            if (files != null  &&  channelData == null) 
            {
                // The slider values are stored in thousandths. For example, a slider value of 250
                // gives a weight of 0.25.
                redValue = (double)IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
                greenValue = (double)IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
                blueValue = (double)IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
                if (AstroPixelProcessor.debayerCheckBox.isSelected())
                    debayer = true;
                else 
                    debayer = false;
                if (AstroPixelProcessor.forceCfaCheckBox.isSelected())
                    forceCfa = true;
                else 
                    forceCfa = false;
                demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                String baseName = ImageFormats.describeFormat(files[0]);
                
                
                // Loads the first selected file with the settings above. Every other argument is
                // fixed, including "getComposition" and the identity matrices. The loader in the
                // loop below uses the same argument list for file i, so keep the two calls in step
                // when changing one.
                GeneralImageLoader loader = new GeneralImageLoader(baseName, "linearImage", false, files[0], redValue, greenValue, blueValue, debayer, demosaicAlgorithm, bayerPattern, forceCfa, false, false, null, null, false, null,
                                                                    null, false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, false, false, 1.0, 1.0, null, 
                                                                    false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, null, false,
                                                                    null, false, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, 
                                                                    false, 1.0, false, 1.0, false, 1.0);
                
                loader.execute();
                
                // The wait dialog stays up until the preview has been drawn. Each early return
                // below closes it.
                WaitDialog waitFrame = new WaitDialog("Please wait, loading first image of selection...", AstroPixelProcessor.mainFrame);
                // Polls every 10 ms. An interrupt of this worker cancels the loader, closes the
                // dialog and ends the run with null.
                while (!loader.isDone())
                {
                    try 
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException ignore) 
                    {
                        loader.cancel(true);
                        loader = null;
                        waitFrame.close();
                        waitFrame = null;
                        previewResults = null;
                        return null;
                    }
                }
                try
                {
                    // The loader is already done, so get returns at once or throws the loader's
                    // failure.
                    previewResults = (Object[])loader.get();

                    // When auto stretch is on, the stretch parameters in result slot 42 are stored
                    // in column 10 of the calibrationDetails row whose file path matches the loaded frame.
                    // If no row matches, nothing is stored.
                    if (loader.isDarkScalingEnabled())
                    {
                        double[] stretchData = null;
                        // A null slot 42 stores null into the matched row, replacing any earlier
                        // value in column 10.
                        if (previewResults[42] != null)
                            stretchData = (double[])previewResults[42];
                        File stretchFrame = loader.getFrameFile();
                        int frameLength = IntegrationController.calibrationDetails.length;
                        for (int i = 0; i < frameLength; ++i)
                        {
                            File loaderFile = (File)IntegrationController.calibrationDetails[i][0];
                            // Rows are matched by comparing path strings, and the break means only
                            // the first matching row is updated.
                            if (stretchFrame.toString().equals(loaderFile.toString()))
                            {
                                IntegrationController.calibrationDetails[i][10] = stretchData;
                                stretchData = null;
                                stretchFrame = null;
                                break;
                            }
                        }
                        stretchData = null;
                        stretchFrame = null;
                    }
                }
                catch (InterruptedException ignore) 
                {
                    waitFrame.close();
                    previewResults = null;
                    loader = null;
                    return null;
                }
                catch (java.util.concurrent.ExecutionException e) 
                {
                    waitFrame.close();
                    // Shows the loader's failure to the user. The run then ends with null, so
                    // done() finds no report.
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                    previewResults = null;
                    loader = null;
                    return null;
                }
                catch (java.util.concurrent.CancellationException ignore) 
                {
                    waitFrame.close();
                    previewResults = null;
                    loader = null;
                    return null;
                }
                loader = null;
                
                // Slot 1 holds the loaded image. A raster with 3 bands sets aliasCfa, and any
                // other band count, for example 1, leaves it false. The flag is passed to
                // ModifyHeaderDialog.
                int aliasNo = ((BufferedImage)previewResults[1]).getRaster().getNumBands();
                aliasCfa = false;
                if (aliasNo == 3)
                    aliasCfa = true;

                // filterDone is reset before showResults, so the wait below ends only when the
                // viewer marks this preview as finished, not an earlier one.
                PreviewFilterWorker.filterDone = false;

                ImageLoaderTask.showResults(previewResults);
                
                // In file mode only the display used this array. Each frame is loaded again in the
                // loop below.
                previewResults = null;

                // Waits until the viewer finishes. An interrupt closes the wait dialog and ends
                // the run with null.
                while (!PreviewFilterWorker.filterDone)
                {
                    try {Thread.sleep(10);} catch (InterruptedException ignore) 
                    {
                        waitFrame.close();
                        waitFrame = null;
                        previewResults = null;
                        return null;
                    }
                }
                
                waitFrame.close();
                waitFrame = null;
            }
            else if (files == null  &&  channelData != null)
            {
                // In frame mode the preview array comes from FrameCloner.cloneFrame and is kept,
                // because the single save below writes this array. Slot 0 of channelData is read
                // as a String and put into the log area.
                previewResults = FrameCloner.cloneFrame(channelData, true);
                IntegrationController.logArea.setText((String)channelData[0]);
                int aliasNo = ((BufferedImage)previewResults[1]).getRaster().getNumBands();
                aliasCfa = false;
                if (aliasNo == 3)
                    aliasCfa = true;
            }
            
            // The active viewer is the OpenGL canvas when OpenGL is both available and active,
            // otherwise the image panel. Its mouse, motion and wheel listeners are removed and
            // then added, so one that was registered once stays registered once rather than twice.
            // The viewer is then redrawn.
            if (AstroPixelProcessor.openGlAvailable  && AstroPixelProcessor.openGlViewerActive)
            {
                IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.display();
            }
            else
            {
                IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.repaint();
            }
             
            // Progress is still 1; it next moves after the first frame is saved.
            setProgress(Math.min(1, 100));


            // ModifyHeaderDialog collects the user's choices. confirmed decides whether to go on,
            // and header values are taken only when the selected mode is
            // "manipulateHeaderModeString"; otherwise headerValues stays null.
            ModifyHeaderDialog modifyHeaderDiag = new ModifyHeaderDialog(this.owner, aliasCfa);
            boolean proceed = modifyHeaderDiag.confirmed();
            String fileCheck = modifyHeaderDiag.selectedMode();
            // Layout as read below: 0 exposure (Double), 1 aperture (Double), 2 format (String), 3
            // RGB flag and 4 mono flag (Boolean), 5 filter name (String), 6 filter combo and 7
            // single filter (String[]). A null in slots 0-2 or 5-7 keeps the loaded value.
            Object[] headerValues = null;

            if (fileCheck != null)
            {
                if (fileCheck.equals("manipulateHeaderModeString"))
                {
                    headerValues = modifyHeaderDiag.headerValues();
                }
            }

            // Every value has been read from the dialog, so it can be disposed before the
            // save-directory chooser opens.
            modifyHeaderDiag.dispose();
            modifyHeaderDiag = null;
            
            if (proceed)
            {
                IntegrationController.detachListeners(false, false);
                // lastFile starts at the previous work directory and working is reset before the
                // chooser. The chooser returns the chosen directory in slot 0 and a Boolean in
                // slot 1, and that Boolean is written into working.
                this.owner.lastFile = IntegrationController.previousWorkDirectory;
                HeaderModifyAction.working = false;

                Object[] dir = null;
                
                dir = GeneralFrameSaver.showSaveDirectoryChooser("BatchModifyHeaderToolSource");

                this.owner.lastFile = (File)dir[0];
                HeaderModifyAction.working = (Boolean)dir[1];

                // Progress messages go both to this run's console and to the static console log.
                this.owner.progressMonitor.startWorker();
                this.owner.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "Batch modify FITS metadata/CFA tool: starting...", null, 0, 0);
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: starting...");

                // A true working flag from the chooser cancels this worker. isCancelled then
                // returns true and the run ends with null; done() still runs.
                if (HeaderModifyAction.working)
                    cancel(true);
                if (isCancelled())
                    return null;

                if (files != null  &&  channelData == null) 
                {
                    // Three slots per file: i*3 holds the saver's result, i*3+1 the filter combo
                    // and i*3+2 the single filter. With 4 files the array has 12 slots, and the
                    // second file (i=1) fills 3, 4 and 5.
                    Object[] saveResults = new Object[files.length * 3];
                    
                    
                    // Settings for the first save: FITS at 32-bit floats, with every "first save"
                    // flag true. After each save they are replaced by what the saver reports, so
                    // later files reuse the settings the first save ended with.
                    String imageFormat = "FITS";
                    int quality = 100;
                    String embeddedProfile = null;
                    String colourDepth = "32 bits floats";
                    int bitDepth = 72;
                    boolean losslessCompression = false;
                    boolean preserveMeta = true;
                    boolean saveMeta = true;
                    boolean floatOption = false;
                    boolean writeProfile = true;
                    boolean newName = true;
                    boolean saveFormat = true;
                    boolean saveQuality = true;
                    
                    previewResults = null;

                    for (int i = 0; i < files.length; ++i)
                    {
                        String baseName = ImageFormats.describeFormat(files[i]);


                        // Same loader call as for the preview, now for file i with the settings
                        // read from the GUI earlier.
                        GeneralImageLoader loader = new GeneralImageLoader(baseName, "linearImage", false, files[i], redValue, greenValue, blueValue, debayer, demosaicAlgorithm, bayerPattern, forceCfa, false, false, null, null, false, null, null, 
                                                                            false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, false, false, 1.0, 1.0, null, 
                                                                            false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, null, false, null, false, 
                                                                            AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, false, 1.0, false, 1.0, false, 1.0);
                        loader.execute();

                        // Frame numbers are 1-based for the user. With 5 files, i=0 prints
                        // "processing frame 1 of 5 frames...".
                        this.owner.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "Batch modify FITS metadata/CFA tool: processing frame " + (i + 1) + 
                                                                                                    " of " + files.length + " frames...", null, 0, 0);
                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processing frame " + (i + 1) + " of " + files.length + " frames...");

                        // A cancel on the console calls cancel(true), which interrupts this
                        // thread. The next sleep then throws, so the loader is cancelled and null
                        // is returned.
                        while (!loader.isDone())
                        {
                            if (this.owner.progressMonitor.isCancelled())
                            {
                                cancel(true);
                            }
                            try 
                            {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException ignore) 
                            {
                                loader.cancel(true);
                                loader = null;
                                previewResults = null;
                                return null;
                            }
                        }
                        try
                        {
                            previewResults = (Object[])loader.get();

                            // Stretch data is stored in calibrationDetails the same way as for the
                            // preview load.
                            if (loader.isDarkScalingEnabled())
                            {
                                double[] stretchData = null;
                                if (previewResults[42] != null)
                                    stretchData = (double[])previewResults[42];
                                File stretchFrame = loader.getFrameFile();
                                int frameLength = IntegrationController.calibrationDetails.length;
                                for (int j = 0; j < frameLength; ++j)
                                {
                                    File loaderFile = (File)IntegrationController.calibrationDetails[j][0];
                                    if (stretchFrame.toString().equals(loaderFile.toString()))
                                    {
                                        IntegrationController.calibrationDetails[j][10] = stretchData;
                                        stretchData = null;
                                        stretchFrame = null;
                                        break;
                                    }
                                }
                                stretchData = null;
                                stretchFrame = null;
                            }
                        }
                        catch (InterruptedException ignore) 
                        {
                            previewResults = null;
                            loader = null;
                            return null;
                        }
                        catch (java.util.concurrent.ExecutionException e) 
                        {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            previewResults = null;
                            loader = null;
                            return null;
                        }
                        catch (java.util.concurrent.CancellationException ignore) 
                        {
                            previewResults = null;
                            loader = null;
                            return null;
                        }
                        loader = null;

                        // This check repeats after each stage, so a console cancel made during a
                        // sub-task stops the run before the next stage starts.
                        if (this.owner.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled())
                            return null;

                        // The output title is the loaded file's name, passed through
                        // ImageFormats.stripExtension, with "-meta" appended. If that call turns
                        // "m31.fit" into "m31", the title is "m31-meta".
                        String baseTitle = ((File)previewResults[16]).getName();
                        baseTitle = ImageFormats.stripExtension(baseTitle);
                        baseTitle = baseTitle + "-meta";

                        // Exposure, directory, format and aperture come from slots 17, 20, 19 and
                        // 18 of the loaded frame. Non-null header values then replace exposure,
                        // aperture and format.
                        double exposure = (Double)previewResults[17];
                        String directory = (String)previewResults[20];
                        String format = (String)previewResults[19];
                        double aperture = (Double)previewResults[18];

                        if (headerValues[0] != null)
                            exposure = (Double)headerValues[0];
                        if (headerValues[1] != null)
                            aperture = (Double)headerValues[1];
                        if (headerValues[2] != null)
                            format = (String)headerValues[2];

                        // Slots 43 and 44 are the frame's filter arrays and slot 22 its base
                        // filter name. The branches below may replace them.
                        String[] filterCombo = (String[])previewResults[43];
                        String[] filterSingle = (String[])previewResults[44];

                        String baseFilter = (String)previewResults[22];

                        // RGB is tested first, so if both flags are true only this branch runs. A
                        // set headerValues[5] replaces the base filter. A combo is kept only if it
                        // has exactly one non-null entry containing filterNames 9, 10 or 11
                        // (ignoring case); any other non-null combo becomes {"RGB"}, and a null
                        // combo stays null.
                        if ((Boolean)headerValues[3]) // promote to is RGB
                        {
                            if ((String)headerValues[5] != null)
                                baseFilter = (String)headerValues[5];

                            if (filterCombo != null)
                            {
                                if (filterCombo.length == 1)
                                {
                                    if (filterCombo[0] != null)
                                    {
                                        String fits = filterCombo[0];
                                        if (!(fits.toLowerCase().contains(IntegrationController.filterNames[9].toLowerCase()) || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[10].toLowerCase()) || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[11].toLowerCase())))
                                            filterCombo = new String[]{"RGB"};
                                    }
                                    else
                                        filterCombo = new String[]{"RGB"};
                                }
                                else
                                    filterCombo = new String[]{"RGB"};
                            }
                        }
                        else if ((Boolean)headerValues[4]) // promote to mono
                        {
                            // The old base filter is kept in rgb and passed to CFAHoleFixer, and
                            // the saved base filter becomes "no". headerValues[5] replaces rgb
                            // unless it equals modeNames[0].
                            String rgb = baseFilter;
                            baseFilter = "no";

                            if ((String)headerValues[5] != null)
                            {
                                if (!((String)headerValues[5]).equals(AstroPixelProcessor.modeNames[0]))
                                    rgb = (String)headerValues[5];
                            }

                            // A single non-null entry is kept only if, in lower case, it contains
                            // filterNames 0-8 or one of the listed spellings, or equals "r", "g",
                            // "b" or "l". For example, {"Ha 7nm"} contains "ha" and is kept. Any
                            // other non-null combo becomes {"MONO"}. Mixing | and || gives the
                            // same result; | only evaluates every term.
                            if (filterCombo != null)
                            {
                                if (filterCombo.length == 1)
                                {
                                    if (filterCombo[0] != null)
                                    {
                                        String fits = filterCombo[0];
                                        if (!(fits.toLowerCase().contains(IntegrationController.filterNames[1].toLowerCase()) || 
                                              fits.toLowerCase().equals("r") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) || 
                                              fits.toLowerCase().equals("g") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[3].toLowerCase()) || 
                                              fits.toLowerCase().equals("b") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase()) || 
                                              fits.toLowerCase().contains("h-alpha") || 
                                              fits.toLowerCase().contains("ha") || 
                                              fits.toLowerCase().contains("h a")  || 
                                              fits.toLowerCase().contains("h-a") || 
                                              fits.toLowerCase().contains("hydrogen-alfa") | 
                                              fits.toLowerCase().contains("hydrogen-a") | 
                                              fits.toLowerCase().contains("hydrogen alpha") | 
                                              fits.toLowerCase().contains("hydrogen alfa") | 
                                              fits.toLowerCase().contains("hydrogen a") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[6].toLowerCase()) || 
                                              fits.toLowerCase().contains("sulphurii") | 
                                              fits.toLowerCase().contains("sii") |  
                                              fits.toLowerCase().contains("s ii") |  
                                              fits.toLowerCase().contains("s2") | 
                                              fits.toLowerCase().contains("sulphur-ii") | 
                                              fits.toLowerCase().contains("sulphur ii") |  
                                              fits.toLowerCase().contains("sulfurii") | 
                                              fits.toLowerCase().contains("sulfur-ii") | 
                                              fits.toLowerCase().contains("sulfur ii") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[7].toLowerCase()) || 
                                              fits.toLowerCase().contains("oxygeniii") | 
                                              fits.toLowerCase().contains("oiii") |  
                                              fits.toLowerCase().contains("o iii") |  
                                              fits.toLowerCase().contains("o3") | 
                                              fits.toLowerCase().contains("oxygen-iii") | 
                                              fits.toLowerCase().contains("oxygen iii") | 
                                              fits.toLowerCase().contains("oxygen 3") | 
                                              fits.toLowerCase().contains("oxygen3") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase()) || 
                                              fits.toLowerCase().contains("luminance") | 
                                              fits.toLowerCase().equals("l") | 
                                              fits.toLowerCase().contains("lum") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[5].toLowerCase()) || 
                                              fits.toLowerCase().contains("h-beta") | 
                                              fits.toLowerCase().contains("hb") | 
                                              fits.toLowerCase().contains("h b") | 
                                              fits.toLowerCase().contains("h-b") | 
                                              fits.toLowerCase().contains("hydrogen-beta") | 
                                              fits.toLowerCase().contains("hydrogen-b") | 
                                              fits.toLowerCase().contains("hydrogen beta") | 
                                              fits.toLowerCase().contains("hydrogen b") || 
                                              fits.toLowerCase().contains(IntegrationController.filterNames[8].toLowerCase()) || 
                                              fits.toLowerCase().contains("nitrogenii") | 
                                              fits.toLowerCase().contains("nitrogen2") | 
                                              fits.toLowerCase().contains("nii") |  
                                              fits.toLowerCase().contains("n ii") |  
                                              fits.toLowerCase().contains("n2") | 
                                              fits.toLowerCase().contains("nitrogen-ii") | 
                                              fits.toLowerCase().contains("nitrogen ii") | 
                                              fits.toLowerCase().contains("nitrogen-2") | 
                                              fits.toLowerCase().contains("nitrogen 2")))
                                            filterCombo = new String[]{"MONO"};
                                    }
                                    else
                                        filterCombo = new String[]{"MONO"};
                                }
                                else
                                    filterCombo = new String[]{"MONO"};
                            }

                            // The image in slot 1 is passed through ImageOps.padImage with the
                            // four crop values from slot 15, or four zeros when slot 15 is null.
                            // Slot 15 then holds four zeros, so the frame passed on carries no
                            // crop.
                            int[] crop = new int[4];

                            if (previewResults[15] != null)
                                crop = (int[])previewResults[15];

                            BufferedImage fixer = ImageOps.padImage((BufferedImage)previewResults[1], crop);

                            previewResults[1] = null;
                            previewResults[1] = fixer;

                            fixer = null;
                            previewResults[15] = new int[4];


                            if (this.owner.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled())
                                return null;

                            // Runs on cfaHoleFixerExecutor with the filter name from rgb and the
                            // number 3, and is polled every 1 ms. An interrupt cancels it and ends
                            // the run. A failure in get cancels this worker and leaves slot 1 as
                            // it was, and the isCancelled check below then returns null.
                            CFAHoleFixer holeFixer = new CFAHoleFixer(rgb, (BufferedImage)previewResults[1], 3);
                            IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
                            while (!holeFixer.isDone())
                            {
                                try {Thread.sleep(1);} catch (InterruptedException ignore) 
                                {
                                    holeFixer.cancel(true);
                                    holeFixer = null;
                                    previewResults = null;
                                    return null;
                                }
                            }
                            try
                            {
                                previewResults[1] = holeFixer.get();
                            }
                            catch (InterruptedException ignore) 
                            {
                                cancel(true);
                            }
                            catch (java.util.concurrent.ExecutionException e) 
                            {
                                WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                                cancel(true);
                            }
                            catch (java.util.concurrent.CancellationException ignore) 
                            {
                                cancel(true);
                            }
                            holeFixer = null;

                            if (this.owner.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled())
                                return null;

                            // Runs on cfaImageCreatorExecutor with the same polling and failure
                            // handling as the hole fixer. Its result replaces the image in slot 1.
                            CfaImageCreator colourer = new CfaImageCreator((BufferedImage)previewResults[1]);
                            IntegrationController.cfaImageCreatorExecutor.submit(colourer);
                            while (!colourer.isDone())
                            {
                                try 
                                {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException ignore) 
                                {
                                    colourer.cancel(true);
                                    colourer = null;
                                    previewResults = null;
                                    return null;
                                }
                            }
                            try
                            {
                                previewResults[1] = colourer.get();
                            }
                            catch (InterruptedException ignore) {cancel(true);}
                            catch (java.util.concurrent.ExecutionException e) 
                            {
                                WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                                cancel(true);
                            }
                            catch (java.util.concurrent.CancellationException ignore) {cancel(true);}
                            colourer = null;
                            
                            if (this.owner.progressMonitor.isCancelled())
                                cancel(true);
                            if (isCancelled())
                                return null;
                        }

                        // Filter arrays given explicitly in the dialog are applied after the RGB
                        // or mono changes, so they override them.
                        if (headerValues[6] != null)
                            filterCombo = (String[])headerValues[6];

                        if (headerValues[7] != null)
                            filterSingle = (String[])headerValues[7];

                        // The saver runs on saveExecutor with frameTypes[4], the title and
                        // metadata worked out above and the current save settings. It is
                        // registered as its own property listener and removed again after the
                        // save.
                        GeneralFrameSaver frameSaver = new GeneralFrameSaver(losslessCompression, preserveMeta, saveMeta, this.owner.lastFile, false,
                                                                              baseTitle, floatOption, imageFormat, saveFormat, colourDepth, saveQuality, quality, 
                                                                              writeProfile, embeddedProfile, newName, bitDepth, true, previewResults,
                                                                              AstroPixelProcessor.frameTypes[4], baseFilter,  "", directory, exposure, 
                                                                              format, aperture, null, null, null, null, null, null,
                                                                              null, null, null, null, null, null, filterCombo, filterSingle, null, true, false);

                        frameSaver.addPropertyChangeListener(frameSaver);

                        IntegrationController.saveExecutor.submit(frameSaver);

                        // An interrupt during this wait is ignored. Only isCancelled ends the wait
                        // early, and it cancels the saver as well.
                        while (!frameSaver.isDone())
                        {
                            try {Thread.sleep(1);} catch (InterruptedException ignore) {}
                            if (isCancelled())
                            {
                                frameSaver.cancel(true);
                                frameSaver = null;
                                return null;
                            }
                        }

                        try
                        {
                            // Written only when the save succeeds. After a failure the worker is
                            // cancelled and the check below returns null.
                            saveResults[i * 3] = frameSaver.get();
                            saveResults[(i * 3) + 1] = filterCombo;
                            saveResults[(i * 3) + 2] = filterSingle;
                        }
                        catch (InterruptedException ignore) {cancel(true);}
                        catch (java.util.concurrent.ExecutionException e) 
                        {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        }
                        catch (java.util.concurrent.CancellationException ignore) {cancel(true);}

                        if (this.owner.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled())
                            return null;

                        // From the second file on, the first-save flags are off and the format,
                        // depth, profile, quality and output directory come from the last save.
                        preserveMeta = false;
                        saveMeta = false;
                        floatOption = false;
                        saveFormat = false;
                        writeProfile = false;
                        newName = false;
                        saveQuality = false;
                       
                        losslessCompression = frameSaver.isFileWritten();
                        this.owner.lastFile = frameSaver.getOutputDirectory();
                        imageFormat = frameSaver.getFormatName();
                        colourDepth = frameSaver.getBitDepth();
                        embeddedProfile = frameSaver.getColorProfile();
                        quality = frameSaver.getJpegQuality();
                        bitDepth = frameSaver.getBitDepthIndex();
                        String savedFileName = frameSaver.getSavedFileName();

                        // Clears the saver's results and removes its listener before the next
                        // file, since the next file gets a new saver.
                        frameSaver.clearResults();
                        frameSaver.removePropertyChangeListener(frameSaver);
                        frameSaver = null;
                        if (isCancelled())
                            return null;

                        this.owner.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "Batch modify FITS metadata/CFA tool: processed frame " + (i + 1) + 
                                                                                                    " of " + files.length + " frames - " + savedFileName, null, 0, 0);
                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processed frame " + (i + 1) + 
                                                                                                    " of " + files.length + " frames - " + savedFileName);

                        // Progress runs from 2 to 95 over the files as 2 + 93*(i+1)/n, with the
                        // fraction dropped. With 4 files, the first gives 25 and the last gives
                        // 95. The maximum is 95, so the cap at 100 never applies.
                        setProgress(Math.min((int)((2.0) + ((93.0) * ((double)(i + 1) / files.length))), 100));
                    }
                    previewResults = null;
                    
                    if (this.owner.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled())
                        return null;

                    return saveResults;
                }
                else if (files == null  &&  channelData != null)
                {
                    // From here on the frame's data lives only in previewResults, taken from
                    // cloneFrame before the dialog.
                    channelData = null;
                    // One frame, so one group of three slots: saved result, filter combo and
                    // single filter. This is the same layout done() reads.
                    Object[] saveResults = new Object[3];
                    
                    this.owner.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "Batch modify FITS metadata/CFA tool: processing...", null, 0, 0);
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processing...");

                    // Same first-save settings as file mode. Only one save follows, so they are
                    // used once.
                    String imageFormat = "FITS";

                    int quality = 100;

                    String embeddedProfile = null;

                    String colourDepth = "32 bits floats";

                    int bitDepth = 72;

                    boolean losslessCompression = false;

                    boolean preserveMeta = true;

                    boolean saveMeta = true;

                    boolean floatOption = false;

                    boolean writeProfile = true;

                    boolean newName = true;

                    boolean saveFormat = true;

                    boolean saveQuality = true;

                    // The title follows the same rule as in file mode, built from the file in slot
                    // 16 of the frame's data.
                    String baseTitle = ((File)previewResults[16]).getName();
                    baseTitle = ImageFormats.stripExtension(baseTitle);
                    baseTitle = baseTitle + "-meta";

                    double exposure = (Double)previewResults[17];
                    String directory = (String)previewResults[20];
                    String format = (String)previewResults[19];
                    double aperture = (Double)previewResults[18];

                    if (headerValues[0] != null)
                        exposure = (Double)headerValues[0];
                    if (headerValues[1] != null)
                        aperture = (Double)headerValues[1];
                    if (headerValues[2] != null)
                        format = (String)headerValues[2];

                    String[] filterCombo = (String[])previewResults[43];
                    String[] filterSingle = (String[])previewResults[44];

                    String baseFilter = (String)previewResults[22];

                    if (this.owner.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled())
                        return null;

                    if ((Boolean)headerValues[3]) // promote to is RGB
                    {
                        if ((String)headerValues[5] != null)
                            baseFilter = (String)headerValues[5];

                        // Unlike file mode, any non-null combo is replaced by {"RGB"} outright,
                        // without the single-entry filter-name test.
                        if (filterCombo != null)
                        {
                            filterCombo = new String[]{"RGB"};
                        }
                    }
                    else if ((Boolean)headerValues[4]) // promote to mono
                    {
                        String rgb = baseFilter;
                        baseFilter = "no";

                        if ((String)headerValues[5] != null)
                        {
                            if (!((String)headerValues[5]).equals(AstroPixelProcessor.modeNames[0]))
                                rgb = (String)headerValues[5];
                        }

                        // As with RGB, any non-null combo becomes {"MONO"} without checking filter
                        // names. The padding and CFA steps that follow match file mode.
                        if (filterCombo != null)
                        {
                            filterCombo = new String[]{"MONO"};
                        }

                        int[] crop = new int[4];

                        if (previewResults[15] != null)
                            crop = (int[])previewResults[15];

                        BufferedImage fixer = ImageOps.padImage((BufferedImage)previewResults[1], crop);

                        previewResults[1] = null;
                        previewResults[1] = fixer;

                        fixer = null;
                        previewResults[15] = new int[4];


                        if (this.owner.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled())
                            return null;

                        // Same hole-fixer step as file mode: interrupts cancel it, failures cancel
                        // this worker, and slot 1 takes the result.
                        CFAHoleFixer holeFixer = new CFAHoleFixer(rgb, (BufferedImage)previewResults[1], 3);
                        IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
                        while (!holeFixer.isDone())
                        {
                            try {Thread.sleep(1);} catch (InterruptedException ignore) 
                            {
                                holeFixer.cancel(true);
                                holeFixer = null;
                                previewResults = null;
                                return null;
                            }
                        }
                        try
                        {
                            previewResults[1] = holeFixer.get();
                        }
                        catch (InterruptedException ignore) 
                        {
                            cancel(true);
                        }
                        catch (java.util.concurrent.ExecutionException e) 
                        {
                            WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                            cancel(true);
                        }
                        catch (java.util.concurrent.CancellationException ignore) 
                        {
                            cancel(true);
                        }
                        holeFixer = null;

                        if (this.owner.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled())
                            return null;

                        // Same CfaImageCreator step as file mode; its result replaces the image in
                        // slot 1.
                        CfaImageCreator colourer = new CfaImageCreator((BufferedImage)previewResults[1]);
                        IntegrationController.cfaImageCreatorExecutor.submit(colourer);
                        while (!colourer.isDone())
                        {
                            try 
                            {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException ignore) 
                            {
                                colourer.cancel(true);
                                colourer = null;
                                previewResults = null;
                                return null;
                            }
                        }
                        try
                        {
                            previewResults[1] = colourer.get();
                        }
                        catch (InterruptedException ignore) {cancel(true);}
                        catch (java.util.concurrent.ExecutionException e) 
                        {
                            WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                            cancel(true);
                        }
                        catch (java.util.concurrent.CancellationException ignore) {cancel(true);}
                        colourer = null;
                        
                        if (this.owner.progressMonitor.isCancelled())
                            cancel(true);
                        if (isCancelled())
                            return null;
                    }

                    // Explicit filter arrays from the dialog override the changes made above, as
                    // in file mode.
                    if (headerValues[6] != null)
                        filterCombo = (String[])headerValues[6];

                    if (headerValues[7] != null)
                        filterSingle = (String[])headerValues[7];

                    // Same save call as in file mode, except that the argument before the last is
                    // false here and true there.
                    GeneralFrameSaver frameSaver = new GeneralFrameSaver(losslessCompression, preserveMeta, saveMeta, this.owner.lastFile, false,
                                                                          baseTitle, floatOption, imageFormat, saveFormat, colourDepth, saveQuality, quality, 
                                                                          writeProfile, embeddedProfile, newName, bitDepth, true, previewResults,
                                                                          AstroPixelProcessor.frameTypes[4], baseFilter,  "", directory, exposure, 
                                                                          format, aperture, null, null, null, null, null, null,
                                                                          null, null, null, null, null, null, filterCombo, filterSingle, null, false, false);

                    frameSaver.addPropertyChangeListener(frameSaver);

                    IntegrationController.saveExecutor.submit(frameSaver);

                    // As in file mode, an interrupt is ignored and only isCancelled stops the
                    // wait, cancelling the saver.
                    while (!frameSaver.isDone())
                    {
                        try {Thread.sleep(1);} catch (InterruptedException ignore) {}
                        if (isCancelled())
                        {
                            frameSaver.cancel(true);
                            frameSaver = null;
                            return null;
                        }
                    }

                    try
                    {
                        saveResults[0] = frameSaver.get();
                        saveResults[1] = filterCombo;
                        saveResults[2] = filterSingle;
                    }
                    catch (InterruptedException ignore) {cancel(true);}
                    catch (java.util.concurrent.ExecutionException e) 
                    {
                        WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                        cancel(true);
                    }
                    catch (java.util.concurrent.CancellationException ignore) {cancel(true);}

                    if (this.owner.progressMonitor.isCancelled())
                        cancel(true);
                    if (isCancelled())
                        return null;

                    preserveMeta = false;
                    saveMeta = false;
                    floatOption = false;
                    saveFormat = false;
                    writeProfile = false;
                    newName = false;
                    saveQuality = false;

                    // The saver's settings are read back here too, as in the file loop, although
                    // no second save follows.
                    losslessCompression = frameSaver.isFileWritten();
                    this.owner.lastFile = frameSaver.getOutputDirectory();
                    imageFormat = frameSaver.getFormatName();
                    colourDepth = frameSaver.getBitDepth();
                    embeddedProfile = frameSaver.getColorProfile();
                    quality = frameSaver.getJpegQuality();
                    bitDepth = frameSaver.getBitDepthIndex();
                    String savedFileName = frameSaver.getSavedFileName();

                    frameSaver.clearResults();
                    frameSaver.removePropertyChangeListener(frameSaver);
                    frameSaver = null;

                    this.owner.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "Batch modify FITS metadata/CFA tool: processed - " + savedFileName, null, 0, 0);
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processed - " + savedFileName);

                    // A single frame goes straight to 95, the same end point as the file loop.
                    setProgress(Math.min(95, 100));

                    return saveResults;
                }
            }
        }
        
        // Reached when the mode check fails, when both or neither of files and channelData are
        // set, or when the dialog is not confirmed.
        return null;
    }


    /**
     * Runs on the event thread after runBatch ends, including after cancellation. Then get throws
     * CancellationException and the report stays null. Either way the console is disposed, the
     * selection listener added back and at least one FrameDetailsUpdater queued.
     */
    @Override
    public void done()
    {
        
        Object[] saveReportArray = null;

        try
        {
            saveReportArray = (Object[])get();
        }
        catch (InterruptedException ignore) {} 
        catch (java.util.concurrent.ExecutionException e) 
        {
            // Shows a failure thrown out of runBatch. The report stays null and the fallback
            // updater below runs.
            WorkerErrorDialog.showWorkerError(e, new String("BatchModifyActionListenerTask"));
        }
        catch (java.util.concurrent.CancellationException ignore) {}

        // The console belongs to this run, so it is disposed and owner's reference cleared. The
        // next run's constructor creates a new one.
        this.owner.progressMonitor.dispose();
        this.owner.progressMonitor = null;

        FrameDetailsUpdater saveWorker;
        files = null;
        channelData = null;
        this.owner.imageFrames = null;
        

        // Pairs with the removal in the constructor, so table selections are handled again.
        IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);

        

        if (saveReportArray != null)
        {
            // Three slots per frame, so 12 slots give 4 updaters. A null slot leaves the matching
            // value null; for the file this means outCheck holds a null entry.
            int saveReportArrayMultiple = saveReportArray.length / 3;
            
            for (int i = 0; i < saveReportArrayMultiple; ++i)
            {
                File[] outCheck = new File[1];
                if (saveReportArray[i * 3] != null)
                    outCheck[0] = (File)saveReportArray[i * 3];
                String[] filterCombo = null;
                if (saveReportArray[(i * 3) + 1] != null)
                    filterCombo = (String[])saveReportArray[(i * 3) + 1];
                String[] filterSingle = null;
                if (saveReportArray[(i * 3) + 2] != null)
                    filterSingle = (String[])saveReportArray[(i * 3) + 2];
                // Only the updater for the last frame gets lastIt true; with 4 frames that is i=3.
                boolean lastIt = false;
                if (i == (saveReportArrayMultiple - 1))
                    lastIt = true;

                saveWorker = new FrameDetailsUpdater(false, outCheck, AstroPixelProcessor.frameTypes[4], this.owner.saved, true, false, lastIt, filterCombo, 
                                                      filterSingle);
                saveWorker.addPropertyChangeListener(saveWorker);
                // Updaters are submitted to singleTaskPool in frame order, each as its own
                // property listener.
                IntegrationController.singleTaskPool.submit(saveWorker);
                outCheck = null;
                saveWorker = null;
                filterCombo = null;
                filterSingle = null;
            }
            saveReportArray = null;
        }
        else
        {
            // With no report, because of failure, cancellation or nothing done, one updater still
            // runs. It gets no files, lastIt true and owner.saved.
            saveWorker = new FrameDetailsUpdater(false, null, null, this.owner.saved, true, false, true, null, null);
            saveWorker.addPropertyChangeListener(saveWorker);
            IntegrationController.singleTaskPool.submit(saveWorker);
            saveWorker = null;
        }
    }
    
    
    /**
     * Runs runBatch on the worker thread. Its return value is what get returns in done().
     */
    @Override
    protected Object doInBackground()
    {
        return runBatch();
    }
}
