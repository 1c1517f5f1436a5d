package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background task that calibrates every selected light frame, optionally aligns channels, corrects
 * distortion and removes gradients, then saves each result and registers the saved files in the
 * frame list once it finishes.
 */
class SaveCalibratedLightsTask extends SwingWorker {
    final CalibrateLightsPanel parent;
    
    /**
     * The panel supplies every processing option and owns the progress dialog; done() clears
     * several of its fields, so the same panel settings cannot be reused after one run without
     * being set again.
     */
    SaveCalibratedLightsTask(CalibrateLightsPanel parentArg) {
        super();
        parent=parentArg;
    }
    
    /**
     * Returns one row per saved file as {File, primary filter names, secondary filter names}, or
     * null whenever the task is cancelled or a step fails. Rows follow save order, and each
     * channel saved separately gets a row of its own.
     */
    protected Object[][] calibrateLights() {                
        //cancel if there are no light frames or the panel flag blocks the run
        if (!parent.hasLightFrames||CalibrateLightsPanel.saveDirectoryCancelled) cancel(true);
        
        // cancel(true) above only marks the task as cancelled, so this explicit check is what
        // actually stops the run before any waiting begins.
        if (isCancelled()) return null;
        
        // Math.min(1, 100) is always 1, so the bar moves off zero as soon as work starts.
        setProgress(Math.min(1, 100));
        
        //wait for calibration details to be loaded
        while (!CalibrationPanel.readyToRun) {
            //pause
            try {
                // An interrupt here comes from cancel(true) on this worker, so it is treated as a
                // request to stop.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                //cancelled while paused, return null
                return null;
            }
        }
       
        //wait for any queued tasks to finish
        while (IntegrationController.singleTaskPool.getQueue().size()>0) {
            //pause and wait for threads to finish
            try {
                // Waits until nothing is queued on the single-task pool, so no earlier frame-list
                // update is still pending when this run reads the frame rows. A task that is
                // already running is not part of the queue count.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                //cancelled while paused, return null
                return null;
            }
        }
        
        //pause 0.5 seconds
        try {
            // A fixed settle delay after the queue empties, so a task that has just been taken off
            // the queue can set its updating flag before the next loop checks it.
            Thread.sleep(500);
        } catch (InterruptedException ignore) {
            //cancelled while paused, return null
            return null;
        }

        //wait for updates and frame additions to catch up
        while (FrameDetailsUpdater.updating||!FrameListPanel.visible||FrameListPanel.getCounter()!=0) {
            //pause
            try {
                // The frame list must be visible and its counter back at zero before frameRows can
                // be copied; otherwise the copy could miss frames that are still being added.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                //cancelled while paused, return null
                return null;
            }
        }
        
        //if cancellation was requested then cancel this task
        if (CalibrationPanel.cancelRequested) cancel(true);    
        
        //check for cancellation
        if (isCancelled()) return null;
            
        //verify calibration masters
        CalibrationVerifyWorker verifyWorker=new CalibrationVerifyWorker();
        // The worker is registered as its own listener, so it handles its own progress events; the
        // registration is removed again once the result has been read.
        verifyWorker.addPropertyChangeListener(verifyWorker);
        verifyWorker.execute();
        
        // The loop keeps waiting until the verify worker has set calibrationRunning, as well as
        // until the frame list has settled. It uses 1 ms pauses, so it reacts quickly.
        while (FrameDetailsUpdater.updating||
            !CalibrationVerifyWorker.calibrationRunning||
            !FrameListPanel.visible||FrameListPanel.getCounter()!=0) {

            //briefly pause
            try {
                // An interrupt is ignored here, unlike in the waits above; cancellation is picked
                // up by isCancelled() just below.
                Thread.sleep(1);
            } catch (InterruptedException ignore) {}

            //if cancellation was requested then process
            //cancellations
            if (isCancelled()) {
                // On cancellation the verify worker is stopped and the reference is dropped. The
                // loop condition itself does not test for cancellation.
                verifyWorker.removePropertyChangeListener(verifyWorker);
                verifyWorker.cancel(true);
                verifyWorker=null;
                return null;
            }
        }
        
        //get verify worker result
        boolean verified=false;
        try {
            // get() blocks until verification ends. If it fails, verified stays false, but the
            // cancel(true) calls then make the check below return before any rematch runs.
            verified=((Boolean)verifyWorker.get());
        } catch (InterruptedException ignore) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, "VerifyCalibrationMasters");
            cancel(true);
        } catch (CancellationException ignore) {
            cancel(true);
        }
        // Runs only when verifyWorker is still set, which is when the wait loop ended without a
        // cancellation.
        verifyWorker.removePropertyChangeListener(verifyWorker);
        verifyWorker=null;
        
        //check for cancellation
        if (isCancelled()) return null;
        
        //if calibration masters not verified then run the calibration
        //matching worker
        if (verified==false) {
            // Any result other than verified, including a failed verification, runs a rematch of
            // the calibration masters before the lights are processed.
            CalibrationMatchWorker autoMatchWorker=new CalibrationMatchWorker();
            autoMatchWorker.addPropertyChangeListener(autoMatchWorker);
            autoMatchWorker.execute();

            // Waits for CalibrationMatchWorker.running and for the frame list to settle, the same
            // way as the verify wait above.
            while (FrameDetailsUpdater.updating||
                    !CalibrationMatchWorker.running||
                    !FrameListPanel.visible||FrameListPanel.getCounter()!=0) {

                //briefly pause
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {}

                //if cancellation was requested then process
                //cancellations
                if (isCancelled()) {
                    autoMatchWorker.removePropertyChangeListener(autoMatchWorker);
                    autoMatchWorker.cancel(true);
                    autoMatchWorker=null;
                    return null;
                }
            }

            //get match worker result
            try {
                // The rematch result is not used; get() is called only to block until the worker
                // finishes and to surface any exception it threw.
                autoMatchWorker.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, "ReMatchCalibrationMasters");
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }

            autoMatchWorker.removePropertyChangeListener(autoMatchWorker);
            autoMatchWorker=null;
            
            //check for cancellation
            if (isCancelled()) return null;
        }

        //reset the progress dialog for this operation
        parent.progressDialog.startWorker();

        //get the frame rows in this dataset 
        Object saveDetails[][]=MatrixOperations.copy(IntegrationController.frameRows);
        
        //progress increment for each saved file
        double saveRowFactor=1/(double)IntegrationController.totalFrames;
        // Counts only the frames that passed the filter and were processed, not every row.
        int totalRows=0;
        
        //show progress
        parent.progressDialog.setStatusText("2) CALIBRATE: Saving "+IntegrationController.totalFrames+" calibrated lights");
        // Sends the same text to the console that appendMessage shows in the dialog.
        parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: Saving "+IntegrationController.totalFrames+" calibrated lights", null, 0, 0);
        
        //default to FITS
        String saveFormat="FITS";
        
        int jpegQuality=100;
        String jpegColorSpace=null;
        
        //default to 32 bit floats
        String saveBitSize="32 bits floats";
        // Starting compression setting for the first save. From the second save on it is replaced
        // by getBitDepthIndex() from the saver.
        int tiffCompression=72;
        
        //init first save setting flags; after the first save the
        //settings returned by the saver are reused
        boolean imageFileWritten=false;
        boolean useCustomMessage=true;
        boolean demarcateChannels=true;
        boolean separateChannels=true;
        boolean append3DTag=true;
        boolean setJpegProgressive=true;
        boolean setJpegOptimize=true;
        boolean setJpegChromaSubSampling=true;
        String savedFileName=null;
        
        //init calibrated frame list
        ArrayList calibratedFrames=new ArrayList();
        
        // A row is processed only if column 1 holds the light token and " CA", and column 0 is
        // TRUE; every other row is skipped without counting toward progress.
        for (int i=0; i<saveDetails.length; i++) {
                 
            //skip all frame types that don't match the lights
            if ((!((String)saveDetails[i][1]).contains(AstroPixelProcessor.frameTypes[0]))||
                (!((Boolean)saveDetails[i][0]))||
                (!((String)saveDetails[i][1]).contains(" CA"))) continue;

            //check for cancellation
            if (isCancelled()) return null;
            
            //setup calibration file variables
            boolean useBiasMaster=false;
            File biasMasterFrame=null;
            String biasMasterFileName=null;
            
            boolean useDarkMaster=false;
            boolean optimizeDarkMasters=false;
            double targetExposureTime[]=null;
            File darkMasterFrame=null;
            String darkMasterFileName=null;
            
            boolean useFlatMaster=false;            
            File flatMasterFrame=null;
            String flatMasterFileName=null;
            
            boolean useBadPixelMap=false;
            File badPixelMapFrame=null;
            String badPixelMapFileName=null;
            
            // The returned array holds pairs of a master File and its name: bias at 1/2, dark at
            // 3/4, flat at 5/6, bad pixel map at 7/8, the dark optimisation flag at 9 and the
            // target exposure at 10. A null array means no masters are used at all.
            Object masterFileDetails[]=CalibrationWorker2.findCalibrationDetails((File)saveDetails[i][2]);   
            if (masterFileDetails!=null) {
                if (masterFileDetails[1]!=null) {
                    biasMasterFrame=(File)masterFileDetails[1];
                    biasMasterFileName=(String)masterFileDetails[2];
                    useBiasMaster=true;
                }   
               
                if (masterFileDetails[3]!=null) {
                    darkMasterFrame=(File)masterFileDetails[3];
                    darkMasterFileName=(String)masterFileDetails[4];
                    // Index 9 is unboxed without a null check, so any dark master entry must carry
                    // a non-null Boolean at that index.
                    optimizeDarkMasters=(Boolean)masterFileDetails[9];
                    if (masterFileDetails[10]!=null) {
                        targetExposureTime=(double[])masterFileDetails[10];
                    }
                    useDarkMaster=true;
                }
                if (masterFileDetails[5]!=null) {
                    flatMasterFrame=(File)masterFileDetails[5];
                    flatMasterFileName=(String)masterFileDetails[6];
                    useFlatMaster=true;
                }
                if (masterFileDetails[7]!=null) {
                    badPixelMapFrame=(File)masterFileDetails[7];
                    badPixelMapFileName=(String)masterFileDetails[8];
                    useBadPixelMap=true;
                }
            }
            // The detail array is dropped once its values have been copied into the locals above.
            masterFileDetails=null;
            
            //check for cancellation
            if (isCancelled()) return null;
            
            //if none of the processing options is selected then keep the CFA data (no demosaic)
            if (!parent.applyDistortion&&!parent.alignChannels&&!parent.removeLightPollution&&
                !parent.splitChannels&&!parent.alignFrames) parent.debayerAlgorithm=AstroPixelProcessor.demosaicAlgorithms[0];
            
            //load the image
            GeneralImageLoader loadWorker=new GeneralImageLoader(saveDetails[i][16].toString(), "linearImage", false, (File)saveDetails[i][2], 
                parent.redValue, 
                parent.greenValue, 
                parent.blueValue, 
                parent.useDebayer, 
                parent.debayerAlgorithm, 
                parent.bayerPattern, 
                parent.forceCfa, 
                false, 
                useDarkMaster,
                darkMasterFrame,
                darkMasterFileName,
                useBadPixelMap,
                badPixelMapFrame,
                badPixelMapFileName,
                useBiasMaster,
                biasMasterFrame,
                biasMasterFileName,
                useFlatMaster,
                flatMasterFrame,
                flatMasterFileName,
                false,
                null,
                0,
                parent.frameTable, 
                parent.outputFormat, 
                parent.calibrationTarget, 
                false,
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
                //calibrate lights
                AstroPixelProcessor.frameTypes[0],
                optimizeDarkMasters,
                targetExposureTime,
                parent.useAdaptivePedestal, 
                AstroPixelProcessor.identityMatrix,
                AstroPixelProcessor.identityMatrix,
                parent.correctColdColumns, 
                parent.coldColumnSigma, 
                parent.correctHotColumns, 
                parent.hotColumnSigma, 
                parent.correctHotPixels, 
                parent.hotPixelSigma);             
            // execute() runs the loader on the SwingWorker pool, while this thread polls isDone()
            // below.
            loadWorker.execute(); 

            // Polls the progress dialog's cancel button every 1 ms and turns a press into
            // cancellation of this task as well as the loader.
            while (!loadWorker.isDone()) {
                 //briefly pause
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {}

                //check for cancellation
                if (parent.progressDialog.isCancelled()) cancel(true);

                 //if cancelled, cancel process and return null
                if (isCancelled()) {
                    //cancelled, cancel process
                    loadWorker.cancel(true);
                    loadWorker=null;
                    return null;
                }
            }
            
            //check for cancellation
            if (isCancelled()) {
                return null;
            }
            
            Object[] loadedImage=null;
            try {
                // If get() fails, loadedImage stays null. Each catch cancels the task, and the
                // isCancelled() check that comes later (before the file name is built) returns
                // null. Until then the optional steps below could still read the null array.
                loadedImage=(Object[])loadWorker.get();
            
                //if auto-stretch details were produced then store them
                //in the original frame table
                if (loadWorker.isDarkScalingEnabled()==true) {

                    //get the auto-stretch details
                    double[] currentAutoStretchDetails=null;
                    if (loadedImage[42]!=null) {
                        currentAutoStretchDetails=(double[])loadedImage[42];
                    }

                    //update original frame table
                    File loadedFile=loadWorker.getFrameFile();
                    for (int j=0;j<IntegrationController.calibrationDetails.length;j++) {                                                        
                        // Stops at the first entry with an equal path, so only one entry is ever
                        // updated even if paths repeat.
                        if (loadedFile.toString().equals(((File)IntegrationController.calibrationDetails[j][0]).toString())) {
                            IntegrationController.calibrationDetails[j][10]=currentAutoStretchDetails;
                            //break out of original frame table loop; found frame entry
                            break;
                        }
                    }
                    // Drops the references as soon as the write-back is done, as this thread does
                    // with other large locals.
                    loadedFile=null;
                    currentAutoStretchDetails=null;
                }             
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, "GeneralImageLoader");
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }
            
            loadWorker=null;
            
            //apply channel alignment to the light frame
            if (parent.alignChannels) {

                //get the light frame file name
                String fileName=((File)saveDetails[i][2]).getName();
                
                //check to make sure frame has multiple bands
                int bands=((BufferedImage)loadedImage[1]).getRaster().getNumBands();
                
                // Single-band (mono) frames are skipped, since they have no separate channels to
                // align.
                if (bands!=1) {
                    //apply channel alignment off the event queue
                    ChannelAligner alignWorker=new ChannelAligner(loadedImage, parent.outputSuffix, fileName);
                    alignWorker.execute();

                     //pause the selected operation until it has finished
                    while (!alignWorker.isDone()) {
                        //briefly pause to free up processing
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {}

                        //check for cancellation
                        if (parent.progressDialog.isCancelled()) cancel(true);

                        //if cancelled, cancel operation and return null
                        if (isCancelled()) {
                            //cancelled, cancel process
                            alignWorker.cancel(true);
                            alignWorker=null;
                            return null;
                        }
                    }
                }      
            } 
            
            //apply distortion correction if checked
            if (parent.applyDistortion==true) {         
                // Distortion correction is run as an alignment against an artificial reference
                // frame with the same size as the image and an identity transform. The only change
                // it makes is the panel's distortion model.
                Object[][][] referenceFrame=null;
                String rstString=AstroPixelProcessor.resampleModes[1];
                
                //use forward direction
                boolean inverseTransform=false;
                
                //no forced dimensions
                String sizeOption=null;
                
                //no scaling
                double xScale=1.0;
                double yScale=1.0;
                
                //no translation
                boolean translateImage=false;
                // The 3x3 identity matrix means no rotation, scale or translation, so only the
                // radial undistortion in the model takes effect.
                double[][] astrometryTransform=new double[3][3];
                astrometryTransform[0][0]=1;
                astrometryTransform[1][1]=1;
                astrometryTransform[2][2]=1;

                //build an artificial identity reference model
                Object[][][] referenceObjects=new Object[1][1][12];
                // Index 21 holds the image's width and height, which are used here as both the
                // reference size and the model size.
                int[] correctedDimensions=(int[])loadedImage[21];

                // The two models are filled in the same way, so both reference model slots (8 and
                // 9) describe the same undistortion.
                Object[] rstModel1=new Object[13];
                Object[] rstModel2=new Object[13];

                rstModel1[0]="projective radialUndistortion undistortionTransformation";
                rstModel1[1]=correctedDimensions[0];
                rstModel1[2]=correctedDimensions[1];
                rstModel1[3]=parent.distortionModel;
                rstModel1[4]=astrometryTransform;

                rstModel2[0]="projective radialUndistortion undistortionTransformation";
                rstModel2[1]=correctedDimensions[0];
                rstModel2[2]=correctedDimensions[1];
                rstModel2[3]=parent.distortionModel;
                rstModel2[4]=astrometryTransform;

                referenceObjects[0][0][8]=rstModel1;
                referenceObjects[0][0][9]=rstModel2;

                referenceObjects[0][0][2]="referenceFrameString";
                referenceObjects[0][0][3]=null;
                referenceObjects[0][0][4]=true;
                referenceObjects[0][0][5]="ref";
                referenceObjects[0][0][6]=correctedDimensions[0];
                referenceObjects[0][0][7]=correctedDimensions[1];

                referenceFrame=referenceObjects;
                referenceObjects=null;

                String transform="rectilinearProjection";
                AlignAndResampleTask applyDistortionCorrection=new AlignAndResampleTask(loadedImage, referenceFrame, 0, rstString, parent.outputSuffix, inverseTransform, 
                        yScale, sizeOption, translateImage, xScale, false, transform, "getComposition", false, 0.0,
                        false, -1, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix);
                // Submitted to alignExecutor instead of executed directly, so it shares the pool
                // limit with the other alignment work.
                IntegrationController.alignResampleExecutor.submit(applyDistortionCorrection);  
                
                while (!applyDistortionCorrection.isDone()) {

                     //briefly pause to free up processing
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {}

                     //check for cancellation
                    if (parent.progressDialog.isCancelled()) {
                        cancel(true);
                    }

                    if (isCancelled()) {
                        applyDistortionCorrection.cancel(true);
                        applyDistortionCorrection=null;
                        return null;
                    }
                }
                        
                try {
                    // The corrected image replaces loadedImage, so every later step works on the
                    // undistorted data.
                    loadedImage=(Object[])applyDistortionCorrection.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "AlignAndResampler");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                
                applyDistortionCorrection=null;
                referenceFrame=null;
                
                //check for cancellation
                if (isCancelled()) {
                    return null;
                }
            }
                    
            //remove light pollution
            if (parent.removeLightPollution==true) { 
                //get the light frame path
                String calibratedFilePath=((File)saveDetails[i][2]).toString();                
   
                // The correction panel is created headless (final null argument) and only builds
                // models for this one frame. It must be released on every exit path.
                CorrectionPanel correctionPanel=new CorrectionPanel(calibratedFilePath, 
                    loadedImage, 
                    "Remove Light Pollution/ Gradients Task",
                    2, 
                    false, 
                    false, 
                    true,
                    null);
                
                //build the correction models
                Object[] pollutedImage=correctionPanel.buildCorrections();
                
                //if no correction model could be built then return
                if (pollutedImage==null) {
                    correctionPanel.release();
                    correctionPanel=null;
                    return null;
                }
                
                //process the image off the event queue
                //and wait for calculations to finish
                LightPollutionModelCalibrator calWorker=new LightPollutionModelCalibrator(pollutedImage, 
                    loadedImage);
            
                 //send the worker to the threadpool
                IntegrationController.pollutionExecutor.submit(calWorker);  

                 //pause the selected operation until it has finished
                while (!calWorker.isDone()) {
                    //briefly pause to free up processing
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {}

                    //check for cancellation
                    if (parent.progressDialog.isCancelled()) cancel(true);

                    //if cancelled, cancel operation and return null
                    if (isCancelled()) {
                        //cancelled, cancel process
                        calWorker.cancel(true);
                        calWorker=null;
                        return null;
                    }
                }
                
                try {
                    calWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "LightPollutionModelCalibration");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }

                //release resources
                calWorker=null;
                correctionPanel.release();
                correctionPanel=null;
                pollutedImage=null;
                       
                //check for cancellation
                if (isCancelled()) {
                    return null;
                }
            }
                    
            //get the light file name without the extension         
            String fileName=ImageFormats.stripExtension(((File)saveDetails[i][2]).getName());     
            
            //get bayer pattern
            String bayerPreset=null;
            // When force Bayer CFA is off, the bayer pattern comes from the frame row
            // (column 15). Otherwise the panel's Bayer pattern is used, with "supported"
            // mapped to RGGB.
            if (parent.forceCfa==false) {
                bayerPreset=(String)saveDetails[i][15];
            } else {
                bayerPreset=parent.bayerPattern;
                
                if (bayerPreset.equals("supported")) {
                    bayerPreset="RGGB";
                }
            }
       
            //debayer setting for the saver; any applied processing turns debayering off
            String debayer;
            // Both the pattern and the debayer setting become "no" as soon as any processing has
            // been applied to the data. A frame with no bayer pattern stays "no" in any case.
            if (bayerPreset.equals("no")) {
                debayer=bayerPreset;
            } else if (parent.applyDistortion|parent.alignChannels|parent.removeLightPollution|parent.splitChannels) {
                debayer="no";
                bayerPreset="no";
            } else {
                debayer="yes";
            }
            
            //get the SNAPSHOT_ISO_SPEED
            double isoSpeed=((Double)saveDetails[i][3]).doubleValue();
            
            //get the file format
            String fileFormat=(String)saveDetails[i][12];
            //get the FNUMBER
            double fNumber=((Double)saveDetails[i][4]).doubleValue();
            //get the LIGHT_SOURCE
            String lightSource=(String)saveDetails[i][5];
            // "N/A" is turned into null, so no light source tag is written.
            if (lightSource.equals("N/A")) {
                lightSource=null;
            }

            //get the wavelength tags if available
            String[] filtersPrimary=(String[])loadedImage[43];
            String[] filtersSecondary=(String[])loadedImage[44];

            String wavelength1=null;
            String wavelength2=null;

            // Filter names are joined with "_", for example {"Ha","OIII"} gives "Ha_OIII".
            if (filtersPrimary!=null) {
                for (int j=0; j<filtersPrimary.length; j++) {
                    if (j==0) {
                        wavelength1=filtersPrimary[j];
                    } else {
                        wavelength1=wavelength1+"_"+filtersPrimary[j];
                    }
                }
            }

            if (filtersSecondary!=null) {
                for (int j=0; j<filtersSecondary.length; j++) {
                    if (j==0) {
                        wavelength2=filtersSecondary[j];
                    } else {
                        wavelength2=wavelength2+"_"+filtersSecondary[j];
                    }
                }
            }

            //add wavelengths to file name
            String wavelengths="";

            // The suffix is empty without filters, "-Ha" with primary filters only, and "-Ha-SII"
            // with both; "-cal" is always added after it.
            if (wavelength1==null&&
                wavelength2==null) {
            } else if (wavelength1!=null&&
                    wavelength2==null) {
                wavelengths="-"+wavelength1;
            } else if (wavelength1==null&&
                    wavelength2!=null) {
                wavelengths="-"+wavelength2;
            } else {
                wavelengths="-"+wavelength1+"-"+wavelength2;
            }

            //generate a name for image saving
            fileName=fileName+wavelengths+"-cal";
            
            //check for cancellation
            if (isCancelled()) {
                return null;
            }
            
            File registeredFile;
            // If the frame is not split into channels, it is saved as one image, and each saved
            // file adds one row to the result.
            if (parent.splitChannels==false) {

                //save the image
                GeneralFrameSaver saveWorker=new GeneralFrameSaver(imageFileWritten,
                    useCustomMessage,
                    demarcateChannels,
                    CalibrateLightsPanel.saveDirectory,
                    false,
                    fileName,
                    separateChannels,
                    saveFormat,
                    append3DTag,
                    saveBitSize,
                    setJpegChromaSubSampling,
                    jpegQuality,
                    setJpegProgressive,
                    jpegColorSpace,
                    setJpegOptimize,
                    tiffCompression,
                    true,
                    loadedImage,
                    CalibrateLightsPanel.calibratedPrefix,
                    debayer,
                    bayerPreset,
                    lightSource, //set light source value
                    isoSpeed, //set iso speed value
                    fileFormat, //set file format value
                    fNumber, //set fnumber value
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
                    filtersPrimary,
                    filtersSecondary,
                    null,
                    true,
                    false); 
                saveWorker.addPropertyChangeListener(saveWorker);

                //submit the save worker to the executor pool
                IntegrationController.saveExecutor.submit(saveWorker);

                //pause the selected operation until it has finished
                while (!saveWorker.isDone()) {
                    //briefly pause to free up processing
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {}

                    //check for cancellation
                    if (parent.progressDialog.isCancelled()) cancel(true);

                    //if cancelled, cancel operation and return null
                    if (isCancelled()) {
                        //cancelled, cancel process
                        saveWorker.cancel(true);
                        saveWorker=null;
                        return null;
                    }
                }

                //store the saved frame details
                try {
                    // If get() fails, no row is added and the catch cancels the task. The settings
                    // below are still read from the saver before the cancellation check returns.
                    registeredFile=(File)saveWorker.get();
                    Object[] newFrameDetails=new Object[3];
                    newFrameDetails[0]=registeredFile;
                    newFrameDetails[1]=filtersPrimary;
                    newFrameDetails[2]=filtersSecondary;
                    calibratedFrames.add(newFrameDetails);
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }

                //the first save settings are only used once
                useCustomMessage=false;
                demarcateChannels=false;
                separateChannels=false;
                append3DTag=false;
                setJpegProgressive=false;
                setJpegOptimize=false;
                setJpegChromaSubSampling=false;

                imageFileWritten=saveWorker.isFileWritten();

                //get the active file directory
                CalibrateLightsPanel.saveDirectory=saveWorker.getOutputDirectory();

                //get the final frame format
                saveFormat=saveWorker.getFormatName();

                saveBitSize=saveWorker.getBitDepth();

                //get the jpg color space, if saved to jpg format
                jpegColorSpace=saveWorker.getColorProfile();

                //get the jpg quality, if saved to jpg format
                jpegQuality=saveWorker.getJpegQuality();

                // The compression value is read back through getBitDepthIndex(), and that value is
                // passed as tiffCompression to the next save.
                tiffCompression=saveWorker.getBitDepthIndex(); 

                savedFileName=saveWorker.getSavedFileName();
                
                //clear memory resources created during save operation
                saveWorker.clearResults();
                saveWorker.removePropertyChangeListener(saveWorker);
                saveWorker=null;
                registeredFile=null;
                
                //check for cancellation
                if (isCancelled()) {
                    return null;
                }
            } else {
                //stores arrays of frames, one for each channel
                Object[][] frameChannels=ChannelSelector.splitChannels(loadedImage);
                loadedImage=null;
                
                // Only a 3-channel split gets colour names (Red, Green, Blue), and those replace
                // the filter names. Any other count keeps the original filters and uses a -chN
                // suffix counted from 1.
                int channelCount=frameChannels.length;
                
                //save each channel
                for (int j=0; j<channelCount; j++) {
                    //save a channel only if has a non-null array
                    if (frameChannels[j]!=null) {
                        //generic label
                        String newFileName=fileName+"-ch"+(j+1);
                        
                        //3 channels are labeled as red, green and blue
                        if (channelCount==3) {
                            // A new array is made for each channel, so every result row keeps its
                            // own colour name instead of sharing one array.
                            filtersPrimary=new String[1];
                            
                            if (j==0) {
                                //Red channel
                                filtersPrimary[0]="Red";
                                newFileName=fileName+"-Red";
                            } else if (j==1) {
                                //Green channel
                                filtersPrimary[0]="Green";
                                newFileName=fileName+"-Green";
                            } else if (j==2) {
                                //Blue channel
                                filtersPrimary[0]="Blue";
                                newFileName=fileName+"-Blue";
                            } 
                        }
                        
                        //save channel
                        GeneralFrameSaver saveWorker=new GeneralFrameSaver(imageFileWritten,
                            useCustomMessage,
                            demarcateChannels,
                            CalibrateLightsPanel.saveDirectory,
                            false,
                            newFileName,
                            separateChannels,
                            saveFormat,
                            append3DTag,
                            saveBitSize,
                            setJpegChromaSubSampling,
                            jpegQuality,
                            setJpegProgressive,
                            jpegColorSpace,
                            setJpegOptimize,
                            tiffCompression,
                            true,
                            frameChannels[j],
                            CalibrateLightsPanel.calibratedPrefix,
                            debayer,
                            bayerPreset,
                            lightSource, //set light source value
                            isoSpeed, //set iso speed value
                            fileFormat, //set file format value
                            fNumber, //set fnumber value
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
                            filtersPrimary,
                            filtersSecondary,
                            null,
                            true,
                            false);     
                        // The channel is saved the same way as the unsplit case above, and each
                        // channel file adds its own result row.
                        saveWorker.addPropertyChangeListener(saveWorker);

                        //submit the save worker to the executor pool
                        IntegrationController.saveExecutor.submit(saveWorker);  

                         //pause the selected operation until it has finished
                        while (!saveWorker.isDone()) {
                            //briefly pause to free up processing
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {}

                            //check for cancellation
                            if (parent.progressDialog.isCancelled()) cancel(true);

                            //if cancelled, cancel operation and return null
                            if (isCancelled()) {

                                //cancelled, cancel process
                                saveWorker.cancel(true);
                                saveWorker=null;
                                frameChannels=null;

                                return null;
                            }
                        }   
                        
                        //store the frame details
                        try {
                            registeredFile=(File)saveWorker.get();
                            Object[] newFrameDetails=new Object[3];
                            newFrameDetails[0]=registeredFile;
                            newFrameDetails[1]=filtersPrimary;
                            newFrameDetails[2]=filtersSecondary;
                            calibratedFrames.add(newFrameDetails);
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }

                        //the first save settings are only used once
                        useCustomMessage=false;
                        demarcateChannels=false;
                        separateChannels=false;
                        append3DTag=false;
                        setJpegProgressive=false;
                        setJpegOptimize=false;
                        setJpegChromaSubSampling=false;

                        imageFileWritten=saveWorker.isFileWritten();
                        CalibrateLightsPanel.saveDirectory=saveWorker.getOutputDirectory();
                        saveFormat=saveWorker.getFormatName();
                        saveBitSize=saveWorker.getBitDepth();
                        jpegColorSpace=saveWorker.getColorProfile();
                        jpegQuality=saveWorker.getJpegQuality();
                        tiffCompression=saveWorker.getBitDepthIndex(); 
                        savedFileName=saveWorker.getSavedFileName();
                        
                        //clear save resources and memory
                        saveWorker.clearResults();   
                        saveWorker.removePropertyChangeListener(saveWorker);
                        saveWorker=null;
                        // Each saved channel is cleared at once, so memory drops as the channels
                        // are written.
                        frameChannels[j]=null;
                        registeredFile=null;

                        //check for cancellation
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                frameChannels=null;  
            }
            
            //release the loaded image
            loadedImage=null;
            
            //update progress
            totalRows++;
            // Scales the saved count by the per-frame factor; for example 10 saved of 40 gives
            // 25%. The value is capped at 100.
            setProgress(Math.min((int)(totalRows*saveRowFactor*100), 100));

            //show progress
            parent.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "2) CALIBRATE: Saved "+totalRows+" of "+IntegrationController.totalFrames+" calibrated lights - "+savedFileName, null, 0, 0);         
            
            //check for cancellation
            if (isCancelled()) {
                return null;
            }
        }   
        
        //convert the array list to an array
        int size=calibratedFrames.size();
        // Copies the list into a fixed array with the same three columns, in save order.
        Object[][] calibratedFilesArray=new Object[size][3];
        
        for (int i=0; i<size; i++) {
            Object[] details=(Object[])calibratedFrames.get(i);
            
            calibratedFilesArray[i][0]=details[0];
            calibratedFilesArray[i][1]=details[1];
            calibratedFilesArray[i][2]=details[2];
            
            details=null;
        }
        calibratedFrames=null;
                              
        //update progress bar to 100%
        setProgress(Math.min(100, 100)); 
        
        return calibratedFilesArray;
    }
    
    /**
     * Runs on the event thread after the background work ends. It always closes the dialog and
     * clears the panel's per-run fields, even after an error or cancellation.
     */
    @Override
    public void done() {   
        Object calibratedLightFrames[][]=null;
        
        try {
            // A cancelled task throws CancellationException here, which leaves the result null and
            // leads to the plain refresh below.
            calibratedLightFrames=(Object[][])get(); 
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            //show a stack trace for unhandled Exceptions thrown by SwingWorkers
            WorkerErrorDialog.showWorkerError(e,"SaveCalibratedLightsTask");
        } catch (CancellationException ignore) { //do nothing for cancellation exceptions
        }
        
        //clean up other resources
        parent.debayerAlgorithm=null;
        // These panel fields are cleared, so a new run needs fresh settings from the panel.
        parent.bayerPattern=null;
        parent.frameTable=null;
        parent.outputFormat=null;
        parent.outputSuffix=null;
        
        //close the progress dialog
        parent.progressDialog.dispose();
        // The dialog is closed and dropped here, so it cannot be used once done() has run.
        parent.progressDialog=null;
        
        //run a file list update
        FrameDetailsUpdater updateWorker;
        
        //run file updates for each file            
        if (calibratedLightFrames!=null) {
            // One update is queued per saved file on the single-task pool, so the updates run in
            // save order.
            for (int i=0; i<calibratedLightFrames.length; i++) {
                //update the frame list for each calibrated file
                File[] newFiles=new File[1];
                String[] primaryWavelengths=null;
                String[] secondaryWavelengths=null;
                
                if (calibratedLightFrames[i][0]!=null) {
                    newFiles[0]=(File)calibratedLightFrames[i][0];
                }
                if (calibratedLightFrames[i][1]!=null) {
                    primaryWavelengths=(String[])calibratedLightFrames[i][1];
                }
                if  (calibratedLightFrames[i][2]!=null) {
                    secondaryWavelengths=(String[])calibratedLightFrames[i][2];
                }
                
                //flag the last frame for triggering an update of the frame list table
                boolean isLast=false;
                // Only the last update is flagged to refresh the frame list table, so the table is
                // redrawn once and not once per file.
                if (i==calibratedLightFrames.length-1) {
                    //is last save operation, set flag
                    isLast=true;
                }
                
                // Saved files are registered under frame-type token 4, with their filter names
                // attached.
                updateWorker=new FrameDetailsUpdater(false, newFiles, AstroPixelProcessor.frameTypes[4], parent.framesPrepared, false, 
                    false, isLast, primaryWavelengths, secondaryWavelengths);
                updateWorker.addPropertyChangeListener(updateWorker); 
                IntegrationController.singleTaskPool.submit(updateWorker);       
            }    
        } else {   
            //no frames saved, perform an update
            updateWorker=new FrameDetailsUpdater(false, null, null,parent.framesPrepared, false, 
                    false, true, null, null);
            updateWorker.addPropertyChangeListener(updateWorker); 
            IntegrationController.singleTaskPool.submit(updateWorker);  
        }  
        calibratedLightFrames=null;
        updateWorker=null;
        
        //garbage collect 
        System.gc();
    }
    
    @Override
    protected Object doInBackground() {
        return calibrateLights();
    }
}
