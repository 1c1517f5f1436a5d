package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * SwingWorker that reloads each registered light frame with its calibration masters, applies the
 * stored registration and saves it; the result array holds three entries per saved frame for
 * done() to feed back into the frame table.
 */
class SaveRegisteredLightsWorker extends SwingWorker<Object[], Void> {
    
    final RegisterSavePanel parent;
    
    public SaveRegisteredLightsWorker(RegisterSavePanel parent) {
        super();
        this.parent = parent;
    }
    
    /*
    The following method does a second pass through the frames selected for the operation, by loading them again.
    It applies the registration parameters and saves the frames, by default as 32 bits float FITS files.
    */
    protected Object[] saveRegisteredFrames() {
        //exit conditions:
        if (parent.lightsAvailable == false || parent.allLightsRegistered == false || RegisterSavePanel.useDefaultDirectory == true) {
            // Cancelling here only sets the flag; the isCancelled() check below is what actually
            // ends the method.
            this.cancel(true);
        }
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        // Progress is kept within 0..100 throughout, as SwingWorker.setProgress rejects values
        // outside that range.
        setProgress(Math.min(0 + 1, 100));
        //wait until the registration flag is set:
        while (!RegistrationPanel.mosaicMode) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return null;
            }
        }
        //
        //await completion of any image computational tasks that are running on the single task pool:
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            try {
                //sleeping until such threads complete...
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return null;
            }
        }
        //
        try {
            // A fixed half-second pause before the list panel state is read.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            return null;
        }
        //await completion of the thread updating the list panel:
        while (FrameDetailsUpdater.updating == true || FrameListPanel.visible == false || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return null;
            }
        }
        //
        //abort if registration did not complete succesfully:
        if (RegistrationPanel.failureReported == true) {
            ConsolePanel.writeLine("4) REGISTER: cancelling the saving of registered frames because registration was cancelled");
            this.cancel(true);
        }
        //
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        //
        //launch the calibration verify worker thread:
        boolean calibrationVerified = false;
        CalibrationVerifyWorker calibrationVerify2 = new CalibrationVerifyWorker();
        // The worker is registered as its own property-change listener; it is removed again after
        // get() below.
        calibrationVerify2.addPropertyChangeListener(calibrationVerify2);
        calibrationVerify2.execute();
        //
        //service the GUI while waiting for the calibration verify worker thread to complete:
        while (FrameDetailsUpdater.updating == true || CalibrationVerifyWorker.calibrationRunning == false || FrameListPanel.visible == false || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
            //check for user-initiated cancel:
            if (this.isCancelled()) {
                // After this the reference is null, so the save ends here, before the get() call
                // below.
                calibrationVerify2.removePropertyChangeListener(calibrationVerify2);
                calibrationVerify2.cancel(true);
                calibrationVerify2 = null;
                return null;
            }
        }
        //get the result:
        try {
            // Any failure of the verify worker (interrupt, exception or cancel) cancels this save
            // as well.
            calibrationVerified = (Boolean) calibrationVerify2.get();
        } catch (InterruptedException e) {
            this.cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
            this.cancel(true);
        } catch (CancellationException e) {
            this.cancel(true);
        }
        calibrationVerify2.removePropertyChangeListener(calibrationVerify2);
        calibrationVerify2 = null;
        //
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        //
        //launch CalibrationMatchWorker if verify determines re-match is needed:
        if (calibrationVerified == false) {
            CalibrationMatchWorker calibrationMatch2 = new CalibrationMatchWorker();
            calibrationMatch2.addPropertyChangeListener(calibrationMatch2);
            calibrationMatch2.execute();
            //
            //service the GUI while waiting for thread to complete:
            while (FrameDetailsUpdater.updating == true || CalibrationMatchWorker.running == false || FrameListPanel.visible == false || FrameListPanel.getCounter() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
                //check for user-initiated cancel:
                if (this.isCancelled()) {
                    // As with the verify worker, the save ends here, before the following
                    // get().
                    calibrationMatch2.removePropertyChangeListener(calibrationMatch2);
                    calibrationMatch2.cancel(true);
                    calibrationMatch2 = null;
                    return null;
                }
            }
            //get the result if any, ignoring if it was true or false:
            try {
                calibrationMatch2.get();
            } catch (InterruptedException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            calibrationMatch2.removePropertyChangeListener(calibrationMatch2);
            calibrationMatch2 = null;
            //exit gracefully if the user wishes to terminate the operation:
            if (this.isCancelled()) {
                return null;
            }
        }
        //clear the console for the saving operation:
        parent.progressDialog.clearConsole();
        //
        //issue a starting message to the console, of the saving operation:
        parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: start saving registered frames...", null, 0, 0);
        ConsolePanel.writeLine("4) REGISTER: start saving registered frames...");
        //
        //make a local copy of the frames table, and a copy of their options repository:
        Object[][] frameRows = MatrixOperations.copy(IntegrationController.frameRows);
        Object[][] frameOptions = MatrixOperations.copy(IntegrationController.starAnalysisResults);
        Object[][][] frameStacks = MatrixOperations.copy(IntegrationController.registrationResults);
        //
        //test that there is registered frames to be saved:
        int lightFrames = 0;
        for (int i = 0; i < frameRows.length; i++) {
            // A row counts only if its type string contains the first option label, it is enabled,
            // its option column 6 is set and its first stack entry is flagged in column 4; the
            // same test is repeated below when the working array is filled, so the two counts
            // always match.
            if (((String) frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) == true && ((Boolean) frameRows[i][0]).booleanValue() == true && ((Boolean) frameOptions[i][6]).booleanValue() == true && ((Boolean) frameStacks[i][0][4]).booleanValue() == true) {
                lightFrames++;
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
            }
        }
        //return if there are no frames to save:
        if (lightFrames == 0) {
            return null;
        }
        //retrieve registration instructions from frame stacks table:
        //for all frames currently selected, select the last header from the stack:
        String parameters = null, interpolation = null;
        Object[] willHeader = null;
        // If several frames qualify, the last one that has a header supplies the parameters and
        // interpolation.
        for (int i = 0; i < frameStacks.length; i++) {
            if (((Boolean) frameOptions[i][6]).booleanValue() == true && ((Boolean) frameStacks[i][0][4]).booleanValue() == true) {
                willHeader = (Object[]) frameStacks[i][0][8];
                if (willHeader != null) {
                    if (willHeader[14] != null) {
                        parameters = (String) willHeader[14];
                    }
                    if (willHeader[0] != null) {
                        interpolation = (String) willHeader[0];
                    }
                    willHeader = null;
                }
            }
        }
        //store the above as a header to be written to the saved frames:
        Object[] masterSave2Header = new Object[23];
        masterSave2Header[1] = IntegrationController.workDirectory.getName().toString();
        masterSave2Header[2] = parent.compositionMode;    //composition mode
        masterSave2Header[3] = parameters;                //mosaic composition parameters
        masterSave2Header[4] = interpolation;             //interpolation method
        // Throws a NullPointerException if no qualifying header held an interpolation entry.
        if (interpolation.equals(AstroPixelProcessor.interpolationKernels[0])) {
            masterSave2Header[17] = AstroPixelProcessor.projectionMethods[0];     //projection method
        } else {
            masterSave2Header[17] = parent.projectionMethod; //projection method
        }
        // Rounds the scale factor to three decimals, e.g. 0.66667 -> 667 -> 0.667.
        float factor2Out = (int) Math.round(parent.scaleFactor * 1000.0);
        factor2Out = factor2Out / 1000;
        masterSave2Header[12] = AstroPixelProcessor.stackingModes[0];  //stacking method
        masterSave2Header[13] = parent.interpolationMethod;            //interpolation
        masterSave2Header[14] = null;                                  //old number of parms to store
        masterSave2Header[15] = null;                                  //parms to store
        masterSave2Header[16] = factor2Out;                            //factor used
        //
        //abort now if the user wishes to terminate the operation:
        if (parent.progressDialog.isCancelled()) {
            this.cancel(true);
        }
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        setProgress(Math.min(2 + 1, 100));
        //
        parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: " + lightFrames + " registered frames to save", null, 0, 0);
        //
        //build a working array, transfer frame file and editing details:
        Object[][] tfrFrames = new Object[lightFrames][6];
        int count = 0;
        for (int i = 0; i < frameRows.length; i++) {
            if (((String) frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) == true && ((Boolean) frameRows[i][0]).booleanValue() == true && ((Boolean) frameOptions[i][6]).booleanValue() == true && ((Boolean) frameStacks[i][0][4]).booleanValue() == true) {
                tfrFrames[count][0] = (String) frameRows[i][1];
                tfrFrames[count][1] = (File) frameRows[i][2];
                tfrFrames[count][2] = ((Double) frameRows[i][3]).doubleValue();
                tfrFrames[count][3] = ((Double) frameRows[i][4]).doubleValue();
                tfrFrames[count][4] = (String) frameRows[i][12];
                tfrFrames[count][5] = (String) frameRows[i][16];
                count++;
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
            }
        }
        //
        Object[] masterSave2Return = null;
        //
        //abort now if the user wishes to terminate the operation:
        if (parent.progressDialog.isCancelled()) {
            this.cancel(true);
        }
        //exit gracefully if the user wishes to terminate the operation:
        if (this.isCancelled()) {
            return null;
        }
        setProgress(Math.min(4 + 1, 100));
        //
        //if no frames selected, do nothing but issue a message to notify the user:
        if (tfrFrames.length < 1) {
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please supply more than 0 frames for saving", "No frames selected...", JOptionPane.WARNING_MESSAGE);
            setProgress(Math.min(9 + 1, 100));
        } else {
            //start the second round of the saving routine; create image loaders for the frames:
            parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: creating image loaders...", null, 0, 0);
            parent.progressDialog.writeLineMarkingStart("4) REGISTER: saving registered frames: creating image loaders...");
            GeneralImageLoader[] saveLoader = new GeneralImageLoader[tfrFrames.length];
            //initial save format settings:
            String type_SaveFormat = "FITS";
            String bitDepth_SaveFormat = "32 bits floats"; String colorProfile_SaveFormat = null;
            int jpegQuality_SaveFormat = 100, ppi_SaveFormat = 72;
            //save settings flags, cleared after the first saved frame:
            boolean fileWritten_SaveFormat = false, feedback2FormatTabPlays = true, feedback2FormatTab = true,
                    normalizeOutput_SaveFormat = true, removePxlOffset_SaveFormat = true, preserveOriginProfile_SaveFormat = true,
                    remapResolution_SaveFormat = true, dropUnusedSpace_SaveFormat = true;
            //create the loaders with an inner loop:
            for (int i = 0; i < tfrFrames.length; i++) {
                if (parent.progressDialog.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                //gather calibration data from header:
                Object masterSaveEditing[] = null;
                //collect the editing options from source file headers:
                masterSaveEditing = CalibrationWorker2.findCalibrationDetails((File) (tfrFrames[i][1]));
                //check for the various kinds of calibration data used on this light:
                //a variable to store the determined calibration parameters:
                boolean bias_SaveFormat = false, dark_SaveFormat = false, normalizedDark_SaveFormat = false,
                        flat_SaveFormat = false, badPixelMap_SaveFormat = false;
                //
                File fileBias_SaveFormat = null, fileDark_SaveFormat = null, fileFlat_SaveFormat = null, fileBadPixelMap_SaveFormat = null;
                String fileBiasName_SaveFormat = null, fileDarkName_SaveFormat = null, fileFlatName_SaveFormat = null, fileBadPixelName_SaveFormat = null;
                //
                double[] darkExposureToLightExposureRatio_SaveFormat = null;
                //
                if (masterSaveEditing != null) {
                    if (masterSaveEditing[1] != null) {
                        fileBias_SaveFormat = (File) masterSaveEditing[1];
                        fileBiasName_SaveFormat = (String) masterSaveEditing[2];
                        bias_SaveFormat = true;
                    }
                    if (masterSaveEditing[3] != null) {
                        fileDark_SaveFormat = (File) masterSaveEditing[3];
                        fileDarkName_SaveFormat = (String) masterSaveEditing[4];
                        // Assumes index 9 holds a Boolean whenever a dark file is present; a null
                        // there throws.
                        normalizedDark_SaveFormat = ((Boolean) masterSaveEditing[9]).booleanValue();
                        if (masterSaveEditing[10] != null) {
                            darkExposureToLightExposureRatio_SaveFormat = (double[]) masterSaveEditing[10];
                        }
                        dark_SaveFormat = true;
                    }
                    if (masterSaveEditing[5] != null) {
                        fileFlat_SaveFormat = (File) masterSaveEditing[5];
                        fileFlatName_SaveFormat = (String) masterSaveEditing[6];
                        flat_SaveFormat = true;
                    }
                    if (masterSaveEditing[7] != null) {
                        fileBadPixelMap_SaveFormat = (File) masterSaveEditing[7];
                        fileBadPixelName_SaveFormat = (String) masterSaveEditing[8];
                        badPixelMap_SaveFormat = true;
                    }
                }
                masterSaveEditing = null;
                //abort now if the user wishes to terminate the operation:
                if (parent.progressDialog.isCancelled()) {
                    this.cancel(true);
                }
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
                //
                //the extra editing options of the frame:
                String type_SaveFormat2 = (String) tfrFrames[i][5];
                //
                //determine the index of the frame to save's stacks entry:
                int loopIDX = 0;
                // Compares File references by identity, not by path; if nothing matches, index 0
                // is used.
                for (int j = 0; j < frameStacks.length; j++) {
                    // Should several entries match, the last one wins.
                    if ((File) frameStacks[j][0][3] == (File) tfrFrames[i][1]) {
                        loopIDX = j;
                    }
                }
                //
                //create the loader for the frames:
                saveLoader[i] = new GeneralImageLoader(type_SaveFormat2, "linearImage", false, (File) tfrFrames[i][1], parent.redBalance, parent.greenBalance, parent.blueBalance, parent.keepOriginals, parent.demosaicAlgorithm, parent.bayerPattern, parent.forceCfa, false, dark_SaveFormat, fileDark_SaveFormat, fileDarkName_SaveFormat, badPixelMap_SaveFormat, fileBadPixelMap_SaveFormat, fileBadPixelName_SaveFormat, bias_SaveFormat, fileBias_SaveFormat, fileBiasName_SaveFormat, flat_SaveFormat, fileFlat_SaveFormat, fileFlatName_SaveFormat, true, frameStacks, loopIDX, parent.frameRows, parent.stackingMode, parent.pendingMessage, parent.useAlternate, parent.overwriteExisting, parent.saveAll, parent.scaleFactor, parent.outputScale, parent.outputPath, true, IntegrationController.noFlatBlur, parent.compositionMode, parent.interpolationMethod, parent.projectionMethod, "getStackCompositionString", false, 0.0, AstroPixelProcessor.frameTypes[0], normalizedDark_SaveFormat, darkExposureToLightExposureRatio_SaveFormat, parent.adaptivePedestal, parent.shiftsX, parent.shiftsY, parent.correctColdColumns, parent.sigmaLow, parent.correctHotColumns, parent.sigmaHigh, parent.correctHotPixels, parent.hotPixelSigma);
            }
            //
            TaskTracker.currentTask = null;
            //
            //hold the saved files and their source names and types, three entries per frame:
            masterSave2Return = new Object[tfrFrames.length * 3];
            //
            //begin the saving loop:
            parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: loading and applying registration parameters...", null, 0, 0);
            parent.progressDialog.writeLineMarkingStart("4) REGISTER: saving registered frames: loading and applying registration parameters...");
            for (int i = 0; i < saveLoader.length; i++) {
                //abort now if the user wishes to terminate the operation:
                if (parent.progressDialog.isCancelled()) {
                    this.cancel(true);
                }
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
                //
                //report progress on the frame:
                parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " frames", null, 0, 0);
                ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " frames");
                //
                //load the frame:
                Object[] frameData = null;
                try {
                    // Loaders are run one at a time, in frame order, and each is polled here
                    // before the next starts.
                    saveLoader[i].execute();
                    //
                    //service the GUI while waiting for the loader to execute:
                    while (!saveLoader[i].isDone()) {
                        //abort now if the user wishes to terminate the operation:
                        if (parent.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        //exit gracefully if the user wishes to terminate the operation:
                        if (this.isCancelled()) {
                            saveLoader[i].cancel(true);
                            return null;
                        }
                        Thread.sleep(1L);
                    }
                    frameData = (Object[]) saveLoader[i].get();
                    //
                    if (saveLoader[i].isDarkScalingEnabled() == true) {
                        double[] masterLightStretch2 = null;
                        if (frameData[42] != null) {
                            masterLightStretch2 = (double[]) frameData[42];
                        }
                        //grab the frame matching the one just updated:
                        File localTfr = saveLoader[i].getFrameFile();
                        int count2 = IntegrationController.calibrationDetails.length;
                        for (int j = 0; j < count2; j++) {
                            File diskFile = (File) IntegrationController.calibrationDetails[j][0];
                            if (localTfr.toString().equals(diskFile.toString())) {
                                //set the auto stretch values into the field once more:
                                IntegrationController.calibrationDetails[j][10] = masterLightStretch2;
                                localTfr = null;
                                diskFile = null;
                                break;
                            }
                            diskFile = null;
                        }
                        //
                        localTfr = null;
                        masterLightStretch2 = null;
                    }
                    saveLoader[i] = null;
                    //
                } catch (InterruptedException e) {
                    // A frame whose load fails is skipped; its three return slots stay null, and
                    // done() then hands an empty file array for it to the updater.
                    continue;
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                    continue;
                } catch (CancellationException e) {
                    continue;
                }
                //
                String frameName2 = ImageFormats.stripExtension((((File) tfrFrames[i][1]).getName())) + "-reg";
                //
                //load the current state pixels and header parameters:
                double lowClip = (Double) frameData[17];
                String lowClipParms = (String) frameData[20];
                String highClipParms = (String) frameData[19];
                double highClip = (Double) frameData[18];
                //
                String[] sourceFileNames = (String[])frameData[43];
                String[] sourceFileTypes = (String[])frameData[44];
                //
                //initialize a saving engine:
                GeneralFrameSaver saver = new GeneralFrameSaver(fileWritten_SaveFormat, feedback2FormatTabPlays, feedback2FormatTab, RegisterSavePanel.saveDirectory, false, frameName2, removePxlOffset_SaveFormat, type_SaveFormat, preserveOriginProfile_SaveFormat, bitDepth_SaveFormat, normalizeOutput_SaveFormat, jpegQuality_SaveFormat, remapResolution_SaveFormat, colorProfile_SaveFormat, dropUnusedSpace_SaveFormat, ppi_SaveFormat, true, frameData, AstroPixelProcessor.frameTypes[4], "no", "", lowClipParms, lowClip, highClipParms, highClip, null, null, null, null, null, null, null, null, null, null, null, null, sourceFileNames, sourceFileTypes, masterSave2Header, true, false);
                saver.addPropertyChangeListener(saver);
                //submit it:
                IntegrationController.saveExecutor.submit(saver);
                //
                //service the GUI while waiting for the worker to complete:
                while (!saver.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {
                    }
                    //check for user-initiated cancel:
                    if (parent.progressDialog.isCancelled()) {
                        this.cancel(true);
                    }
                    //exit gracefully if the user wishes to terminate the operation:
                    if (this.isCancelled()) {
                        saver.cancel(true);
                        return null;
                    }
                }
                try {
                    // Slot layout per frame i: [3i] saved file, [3i+1] source names, [3i+2] source
                    // types.
                    masterSave2Return[i * 3] = saver.get();
                    masterSave2Return[i * 3 + 1] = sourceFileNames;
                    masterSave2Return[i * 3 + 2] = sourceFileTypes;
                } catch (InterruptedException e) {
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " encountered an interruption...");
                    parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " encountered an interruption...", null, 0, 0);
                    continue;
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " encountered an execution exception...");
                    parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " encountered an execution exception...", null, 0, 0);
                    continue;
                } catch (CancellationException e) {
                    ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " was cancelled...");
                    parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " was cancelled...", null, 0, 0);
                    // No continue here, so the settings below are still copied from the cancelled
                    // saver before the cancel check returns.
                    this.cancel(true);
                }
                //carry the save settings over to the next frame:
                feedback2FormatTab = false;
                feedback2FormatTabPlays = false;
                fileWritten_SaveFormat = saver.isFileWritten();
                // The directory chosen during the first save becomes the shared default for the
                // remaining frames.
                RegisterSavePanel.saveDirectory = saver.getOutputDirectory();
                normalizeOutput_SaveFormat = false;
                type_SaveFormat = saver.getFormatName();
                bitDepth_SaveFormat = saver.getBitDepth();
                colorProfile_SaveFormat = saver.getColorProfile();
                preserveOriginProfile_SaveFormat = false;
                jpegQuality_SaveFormat = saver.getJpegQuality();
                remapResolution_SaveFormat = false;
                // ppi is taken from getBitDepthIndex(), not from a resolution getter.
                ppi_SaveFormat = saver.getBitDepthIndex();
                dropUnusedSpace_SaveFormat = false;
                removePxlOffset_SaveFormat = false;
                String saveResult = saver.getSavedFileName();
                saver.clearResults();
                saver.removePropertyChangeListener(saver);
                saver = null;
                         
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
                //
                //post a message to the console regarding the completed operation:
                ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " was saved succesfully - " + (saveResult));
                parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + saveLoader.length + " was saved succesfully -" + (saveResult), null, 0, 0);
                saveResult = null;
                //
                //exit gracefully if the user wishes to terminate the operation:
                if (this.isCancelled()) {
                    return null;
                }
                //
                setProgress(Math.min((int) (5 + 90 * ((i + 1) / (double) saveLoader.length)), 100));
            }
            //
            //abort now if the user wishes to terminate the operation:
            if (parent.progressDialog.isCancelled()) {
                this.cancel(true);
            }
            //exit gracefully if the user wishes to terminate the operation:
            if (this.isCancelled()) {
                return null;
            }            
            //
            TaskTracker.currentTask = null;
        }
        //
        setProgress(Math.min(97 + 1, 100));
        //
        setProgress(Math.min(100, 100));
        return masterSave2Return;
    }
    
    /**
     * Runs on the event thread; a null result (early exit or nothing to save) still queues one
     * updater so the frame table gets refreshed.
     */
    @Override
    public void done() {
        Object[] masterSave2Returns = null;
        try {
            masterSave2Returns = get();
            ConsolePanel.writeLine("4) REGISTER: saving registered frames finished successfully");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an interruption...");
            IntegrationController.appendLog(new String("4) REGISTER: save registered frames"));
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an execution exception...");
            WorkerErrorDialog.showWorkerError(e, new String("SaveRegisteredLightsActionListener"));
            IntegrationController.appendLog(new String("4) REGISTER: save registered frames"));
        } catch (CancellationException e) {
            ConsolePanel.writeLine("4) REGISTER: saving registered frames was cancelled...");
            IntegrationController.appendLog(new String("4) REGISTER: save registered frames"));
        }
        TaskTracker.currentTask = null;
        //
        //close the progress dialog for this thread task:
        parent.progressDialog.dispose();
        // Clears the panel's dialog reference, so the panel cannot reuse this dialog once
        // released.
        parent.progressDialog = null;
        if (masterSave2Returns != null) {
            //parse the return array; set the saved files back into the table:
            int listCounter = masterSave2Returns.length / 3;
            for (int i = 0; i < listCounter; i++) {
                File[] savedFiles = new File[1];
                if (masterSave2Returns[i * 3] != null) {
                    savedFiles[0] = (File) masterSave2Returns[i * 3];
                }
                //
                String[] savedFilesStrs = null;
                if (masterSave2Returns[i * 3 + 1] != null) {
                    savedFilesStrs = (String[]) masterSave2Returns[i * 3 + 1];
                }
                String[] savedFilesTys = null;
                if (masterSave2Returns[i * 3 + 2] != null) {
                    savedFilesTys = (String[]) masterSave2Returns[i * 3 + 2];
                }
                //
                boolean updateTiff = false;
                // Only the last updater gets the flag set, so that final step happens once, after
                // every frame.
                if (i == listCounter - 1) {
                    updateTiff = true;
                }
                FrameDetailsUpdater frameDetailsUpdater = new FrameDetailsUpdater(false, savedFiles, AstroPixelProcessor.frameTypes[4], parent.registerResult, false, false, updateTiff, savedFilesStrs, savedFilesTys);
                frameDetailsUpdater.addPropertyChangeListener(frameDetailsUpdater);
                IntegrationController.singleTaskPool.submit(frameDetailsUpdater);
            }
        } else {
            FrameDetailsUpdater frameDetailsUpdater = new FrameDetailsUpdater(false, null, null, parent.registerResult, false, false, true, null, null);
            frameDetailsUpdater.addPropertyChangeListener(frameDetailsUpdater);
            IntegrationController.singleTaskPool.submit(frameDetailsUpdater);
        }
        //
        //free storage:
        System.gc();
    }

    @Override
    protected Object[] doInBackground() {
        return saveRegisteredFrames();
    }
    
}
