/*
 * Loads one frame for the image viewer on a background thread. It snapshots the UI settings and
 * decides whether the frame belongs to a registered mosaic and which drizzle mode applies. It
 * makes sure calibration masters are matched, looks up this frame's dark, flat, flat dark and bias
 * through CalibrationWorker2, and runs a GeneralImageLoader with all of it. Matching runs in
 * CalibrationMatchWorker or CalibrationVerifyWorker, polled until shared flags show it started and
 * the frame list is idle. Afterwards auto-level values may be written into
 * IntegrationController.calibrationDetails, and done() queues an event-thread task for success,
 * interruption, failure or cancellation.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LinearCalibratedRegisteredImageLoader extends SwingWorker
{
    ///fields
    String name;
    /**
     * Not cleared in done(), because the notifier tasks queued there read this file's path when
     * they run later.
     */
    File file;
    /**
     * Row index supplies the filter name in slot 1 and, in slot 2, a File that is compared by
     * reference against the registration entries.
     */
    Object[][] frames;
    /**
     * May be null; masterFrames[index][6] is unboxed as a boolean in the mosaic test.
     */
    Object[][] masterFrames;
    /**
     * May be null, which turns the mosaic path off; each entry's [0][3] holds a File and [0][4] a
     * boolean flag.
     */
    Object[][][] registrations;
    /**
     * The row of frames, masterFrames and registrations that this load refers to.
     */
    int index;
    
    /////////////////////////
    //CONSTRUCTOR
    public LinearCalibratedRegisteredImageLoader(String name, File file, 
                                  Object[][] frames, 
                                  Object[][] masterFrames, Object[][][] registrations, int index)
    {
        this.name = name;
        this.file = file;
        
        // clone() copies only the outer array, so the rows are still shared with the caller;
        // frames must be non-null, while null masterFrames or registrations are kept as null.
        this.frames = frames.clone();
        
        if(masterFrames != null)
            this.masterFrames = masterFrames.clone();
        else
            this.masterFrames = null;
        
        if(registrations != null)
            this.registrations = registrations.clone();
        else
            this.registrations = null;
        
        this.index = index;
    }
    
    ///////////////////////////
    //METHODS
    public Void loadImage()
    {
        try
        {
            // A 750 ms pause comes before any work; an interrupt during it returns null with
            // nothing loaded.
            Thread.sleep(750);
        }
        catch(InterruptedException ignore){return null;}
        
        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Image Loader: " + file.toString() );
        
        //NORMALIZED FILTER
        String filter = (String)frames[index][1];
        // The raw filter from frames[index][1] is normalized once and passed to the image loader
        // at the end.
        filter = IntegrationController.normalizeFilter(filter);
        
        //LEVEL SPINNERS
        double black = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
        // Each slider value is divided by 1000, so a reading of 250 gives 0.25; black, mid and
        // white come from the red, green and blue sliders in that order.
        double mid   = IntegrationController.whiteBalancePanel.greenSlider.getValue()   / 1000.0;
        double white = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
        
        //BIT DEPTH OPTION
        boolean bitDepth;
        // Every option is read into a local here, once, so UI changes made while the load runs do
        // not affect this load.
        if(AstroPixelProcessor.debayerCheckBox.isSelected())
            bitDepth = true;
        else
            bitDepth = false;
        
        //ASTRO-BRIGHT
        boolean astroBright;
        if(AstroPixelProcessor.forceCfaCheckBox.isSelected())
            astroBright = true;
        else
            astroBright = false;
        
        //BINNING OPTION
        String binning = AstroPixelProcessor.debayerComboBox.getItemAt(
                                          AstroPixelProcessor.debayerComboBox.getSelectedIndex() );
        
        //FILTER COMBO
        String filterCombo = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(
                                          AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex() );
        
        //OUTLIER REJECTION
        boolean outlierRejection = false;
        if(AstroPixelProcessor.coldColumnCheckBox.isSelected())
            outlierRejection = true;
        
        // These combos each need a selected item, since the value they return is unboxed to
        // double.
        double sigmaLow = AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(
                                          AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex() );
        
        boolean useWeights = false;
        if(AstroPixelProcessor.hotColumnCheckBox.isSelected())
            useWeights = true;
        
        double sigmaHigh = AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(
                                          AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex() );
        
        boolean rejectBlackPixels = false;
        if(AstroPixelProcessor.hotPixelCheckBox.isSelected())
            rejectBlackPixels = true;
        
        double threshold = AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(
                                          AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex() );
        
        //CALIBRATE SETTINGS
        boolean calibrateRegister = 1 == 1;
        
        boolean removePedestal;
        if(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected())
            removePedestal = true;
        else
            removePedestal = false;
        
        // The first normalization method is used whatever the UI shows.
        String autoStretch = AstroPixelProcessor.normalizationMethods[0];
        
        
        //NARROWBAND
        String narrowband = null;
        boolean extractHa = false;
        
        Object[] filteredData = null;
        
        boolean mosaic = false;
        
        //DO MOSAIC
        if(masterFrames != null && registrations != null)
        {
            // The body reads only row index and never y, so every pass gives the same result:
            // mosaic ends true only when masterFrames[index] has at least one element and both
            // masterFrames[index][6] and registrations[index][0][4] are true.
            for(int y = 0; y < masterFrames[index].length; y++)
            {
                if( (boolean)masterFrames[index][6] )
                {
                    if( (boolean)registrations[index][0][4] )
                    {
                        mosaic = true;
                    }
                    else
                    {
                        mosaic = false;
                        break;
                    }
                }
                else
                {
                    mosaic = false;
                    break;
                }
            }
        }
        
        //REPEAT MOSAIC OPTIONS
        String mosaicType = AstroPixelProcessor.projectionComboBox.getItemAt(
                                          AstroPixelProcessor.projectionComboBox.getSelectedIndex() );
        String mosaicCombine = AstroPixelProcessor.drizzleKernelComboBox.getItemAt(
                                          AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex() );
        
        // A fixed plane name handed to the image loader as is.
        String imageProjectPlane = "getComposition";
        
        // Both are set only in the mosaic branch, when a registration entry holds this frame's
        // File.
        int matchingRegistry = 0;
        boolean isRegistered = false;
        
        //TRANSFORM
        String transform = AstroPixelProcessor.compositionComboBox.getItemAt(
                AstroPixelProcessor.compositionComboBox.getSelectedIndex() );
        int resolution = 0;
        
        //FILE SUFFIX AND FORMAT OPTIONS
        String compressFormat = AstroPixelProcessor.registrationKernelComboBox.getItemAt(
                AstroPixelProcessor.registrationKernelComboBox.getSelectedIndex() );
        
        String suffix = "";
        
        // The noise suffix is added only when the format is not one of the first two interpolationKernels;
        // those two formats replace the suffix completely.
        if(AstroPixelProcessor.nuosCheckBox.isSelected() )
            suffix = "-NUOS";
        
        // For example, with the NUOS box checked and a format F that is neither of the first two
        // kernels, the suffix becomes F-NUOS; the single | evaluates both equals calls.
        if(compressFormat.equals(AstroPixelProcessor.interpolationKernels[0]) | compressFormat.equals(AstroPixelProcessor.interpolationKernels[1]))
            suffix = compressFormat;
        else
            suffix = compressFormat + suffix;
        
        
        //COLOR DROPLET OPTIONS
        boolean useDrizzle  = false;
        boolean useDrizzleOptions = false;
        // The integration scale combo holds Float items; the value is widened to double.
        double scaleFactor = (AstroPixelProcessor.integrationScaleComboBox.getItemAt(
                AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex() ) ).floatValue();
        
        
        
        // Stays 1.0 unless a drizzle mode with a drop size is selected in the mosaic branch.
        double dropletRatio = 1.0;
        
        if(mosaic)
        {
            for(int x = 0; x < registrations.length; x++)
            {
                File testFile = (File) registrations[x][0][3];

                // Compares File references with ==, not paths; if several entries hold the same
                // File object, the last matching x wins.
                if(testFile == (File) frames[index][2])
                {
                    matchingRegistry = x;
                    isRegistered = true;
                }
            }

            String dropletOptions = AstroPixelProcessor.integrationModeComboBox.getItemAt(
                AstroPixelProcessor.integrationModeComboBox.getSelectedIndex() );


            // Mode 0 turns drizzle off and mode 1 turns it on with the chosen drop size. Mode 2
            // also enables the extra drizzle options and replaces the binning choice with its
            // Bayer Drizzle name. A selection matching none of the three leaves drizzle off and
            // the ratio at 1.0.
            if(dropletOptions.equals(AstroPixelProcessor.integrationModes[0]) )
            {
                useDrizzleOptions = false;
                useDrizzle        = false;
            }
            else if(dropletOptions.equals(AstroPixelProcessor.integrationModes[1]) )
            {
                useDrizzleOptions = false;
                useDrizzle = true;
                // The selected drop size is unboxed to double and becomes the droplet ratio.
                dropletRatio = AstroPixelProcessor.dropSizeComboBox.getItemAt(
                        AstroPixelProcessor.dropSizeComboBox.getSelectedIndex() );
                
            }
            else if(dropletOptions.equals(AstroPixelProcessor.integrationModes[2]) )
            {
                useDrizzleOptions = true;
                // Any binning choice not listed below falls back to demosaicAlgorithms[0].
                useDrizzle = true;
                dropletRatio = AstroPixelProcessor.dropSizeComboBox.getItemAt(
                        AstroPixelProcessor.dropSizeComboBox.getSelectedIndex() );

                //map the selection to its Bayer Drizzle variant
                if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[5])
                  || binning.equals(AstroPixelProcessor.demosaicAlgorithms[7])
                  || binning.equals(AstroPixelProcessor.demosaicAlgorithms[9]))
                    binning = "H-alpha SulfurII NitrogenII Bayer Drizzle";
                else if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[8]))
                    binning = "Oxygen III Bayer Drizzle";
                else if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[6]))
                    binning = "Hydrogen Beta Bayer Drizzle";
                else if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[11]))
                    binning = "Ha-OIII Mono Bayer Drizzle";
                else if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[12]))
                    binning = "Ha-OIII Extract H-alpha Bayer Drizzle";
                else if(binning.equals(AstroPixelProcessor.demosaicAlgorithms[13]))
                    binning = "Ha-OIII Extract OxygenIII Bayer Drizzle";
                else
                    binning = AstroPixelProcessor.demosaicAlgorithms[0];
            }
        }
        
        
        // Both locals refer to the same shared identity matrix array unless registration
        // parameters replace them.
        double[][] calibrateShift  = AstroPixelProcessor.identityMatrix;   
        double[][] calibrateRotate = AstroPixelProcessor.identityMatrix;   
        
        // With calibrateRegister fixed to true, this runs exactly when the mosaic loop found a
        // registration entry for this frame.
        if(isRegistered && calibrateRegister)
        {
            ConsolePanel.writeLine("IMAGE VIEWER: registration parameters were found for: " + file.toString() );
            
            // Slot 0 of the result becomes the shift matrix and slot 1 the rotation matrix.
            double[][][] regParam = CalibrationSetup.buildProjection();

            calibrateShift  = regParam[0];
            calibrateRotate = regParam[1];
            
            regParam = null;    
        }
        else
        {
            ConsolePanel.writeLine("IMAGE VIEWER: NOT FOUND registration parameters for: " + file.toString() );
        }
        

        
        boolean isDark = false;
        boolean isDarkFlat = false;
        File dark = null;
        String darkFilter = null;
        
        boolean isFlat = false;
        double[] flatExp = null;
        File flat = null;
        String flatFilter = null;
        
        boolean isFlatDark = false;
        File flatDark = null;
        String flatDarkFilter = null;

        boolean isBias = false;
        File bias = null;
        String biasFilter = null;
        
        
        // With no calibration table yet, a full match runs; otherwise the existing table is
        // verified first and rematched only when verification returns false.
        if(IntegrationController.calibrationDetails == null)
        {
            // Each calibration worker is added as its own property-change listener before
            // execute() and removed once it has finished or been cancelled.
            CalibrationMatchWorker runner = new CalibrationMatchWorker();
            runner.addPropertyChangeListener(runner);
            // The loop below waits until the worker's static running flag is set, no frame-details
            // update is in progress, the frame list is visible and its counter is zero. It checks
            // every millisecond whether this loader was cancelled.
            runner.execute();

            //wait for thread to initialize and when complete
            while(FrameDetailsUpdater.updating
                  || !CalibrationMatchWorker.running 
                  || !FrameListPanel.visible
                  || !(FrameListPanel.getCounter() == 0) )
            {
                try
                {
                    Thread.sleep(1);
                }
                catch(InterruptedException ignore)
                {}

                // After cancelling, runner is null and the load ends here, before runner.get()
                // below.
                if(isCancelled())
                {
                    runner.removePropertyChangeListener(runner);
                    runner.cancel(true);
                    runner = null;
                    return null;
                }
            }
            
            try
            {
                // get() blocks until matching completes; any failure cancels this loader, so the
                // isCancelled() check after cleanup ends the load.
                runner.get();
            }
            catch(java.lang.InterruptedException e)
            {
                cancel(true);
            }
            catch(java.util.concurrent.ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));

                cancel(true);
            }
            catch(CancellationException e)
            {
                cancel(true);
            }

            runner.removePropertyChangeListener(runner);
            runner = null;
            if(isCancelled())
                return null;
        }
        else
        {
            CalibrationVerifyWorker runner = new CalibrationVerifyWorker();
            runner.addPropertyChangeListener(runner);
            runner.execute();

            //wait for thread to initialize and when complete
            while(FrameDetailsUpdater.updating
                  || !CalibrationVerifyWorker.calibrationRunning
                  || !FrameListPanel.visible
                  || !(FrameListPanel.getCounter() == 0) )
            {
                try
                {
                    Thread.sleep(1);
                }
                catch(InterruptedException ignore)
                {}

                if(isCancelled())
                {
                    runner.removePropertyChangeListener(runner);
                    runner.cancel(true);
                    runner = null;
                    return null;
                }
            }

            // Stays false if get() throws, but each such failure also cancels this loader, so the
            // rematch below runs only when verification actually returns false.
            boolean allDone = false;   
            
            try
            {
                allDone = (boolean)runner.get();
            }
            catch(java.lang.InterruptedException e)
            {
                cancel(true);
            }
            catch(java.util.concurrent.ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));

                cancel(true);
            }
            catch(CancellationException e)
            {
                cancel(true);
            }

            runner.removePropertyChangeListener(runner);
            runner = null;
            if(isCancelled())
                return null;

            // The rematch uses the same waiting, cancellation and error handling as the first
            // match.
            if(!allDone)
            {
                CalibrationMatchWorker runner2 = new CalibrationMatchWorker();
                runner2.addPropertyChangeListener(runner2);
                runner2.execute();

                //wait for thread to initialize and when complete
                while(FrameDetailsUpdater.updating
                      || !CalibrationMatchWorker.running 
                      || !FrameListPanel.visible
                      || !(FrameListPanel.getCounter() == 0) )
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ignore)
                    {}

                    if(isCancelled())
                    {
                        runner2.removePropertyChangeListener(runner2);
                        runner2.cancel(true);
                        runner2 = null;
                        return null;
                    }
                }

                try
                {
                    runner2.get();
                }
                catch(java.lang.InterruptedException e)
                {
                    cancel(true);
                }
                catch(java.util.concurrent.ExecutionException e)
                {
                    WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));

                    cancel(true);
                }
                catch(CancellationException e)
                {
                    cancel(true);
                }

                runner2.removePropertyChangeListener(runner2);
                runner2 = null;
                if(isCancelled())
                    return null;
            }
        }
        
        //look up the calibration masters matched to this file
        Object[] details = CalibrationWorker2.findCalibrationDetails(file);
        
        // A null result leaves every calibration flag false and every master file null.
        if(details != null)
        {
            // Slots 1 and 2 hold the dark file and filter, 3 and 4 the flat, 5 and 6 the flat
            // dark, 7 and 8 the bias; each master is enabled only when its file slot is non-null.
            if(details[1] != null)
            {
                dark = (File)details[1];
                darkFilter = (String)details[2];
                isDark = true;
            }
            
            if(details[3] != null)
            {
                flat = (File)details[3];
                flatFilter = (String)details[4];
                // Slot 9 must hold a Boolean whenever a flat is present, since it is unboxed here;
                // the exposures in slot 10 are optional.
                isDarkFlat = (boolean)details[9];
                if(details[10] != null)
                    flatExp = (double[])details[10];
                isFlat = true;
            }
            
            if(details[5] != null)
            {
                flatDark = (File)details[5];
                flatDarkFilter = (String)details[6];
                isFlatDark = true;
            }

            if(details[7] != null)
            {
                bias = (File)details[7];
                biasFilter = (String)details[8];
                isBias = true;
            }
            
        }
        
        details = null;
        
        // The constructor takes its many booleans and strings by position, so the order here must
        // match GeneralImageLoader exactly; "linearImage" and the literal false and 0.0 values are
        // fixed for this loader.
        GeneralImageLoader img = new GeneralImageLoader(name, "linearImage", false, 
                                              file, black, mid, white,
                                              bitDepth, binning, filterCombo,
                                              astroBright,
                                              calibrateRegister,
                                              isFlat,
                                              flat, flatFilter,
                                              isBias,
                                              bias, biasFilter,
                                              isDark,
                                              dark, darkFilter,
                                              isFlatDark,
                                              flatDark, flatDarkFilter,
                                              isRegistered,
                                              registrations, matchingRegistry,
                                              filteredData,
                                              autoStretch, narrowband,
                                              extractHa, useDrizzle, useDrizzleOptions, scaleFactor, dropletRatio,
                                              mosaicCombine, false,
                                              IntegrationController.noFlatBlur, transform,
                                              suffix, 
                                              mosaicType, imageProjectPlane,
                                              false, 0.0, filter,
                                              isDarkFlat, flatExp,
                                              removePedestal,
                                              calibrateShift,
                                              calibrateRotate,
                                              outlierRejection, 
                                              sigmaLow, 
                                              useWeights, 
                                              sigmaHigh, 
                                              rejectBlackPixels, 
                                              threshold);
        
        // The image loader runs on its own worker thread while this thread polls every
        // millisecond; an interrupt during the sleep cancels this loader, which then cancels the
        // image loader.
        img.execute();
        
        while(!img.isDone())
        {
            try
            {
                Thread.sleep(1);
            }
            catch(InterruptedException e)
            {
                cancel(true);
            }
            
            if(isCancelled())
            {
                img.cancel(true);
                img = null;
            }
        }
        
        // A cancelled load returns here, before get(), so no auto-levels are stored.
        if(isCancelled())
            return null;
        
        
        try
        {
            // Waits for the built image and brings any failure of the image loader into the catch
            // blocks below.
            img.get();
            
            //WE JUST BUILT THE IMAGE SO UPDATE THE AUTOSTRETCH NOW
            if(img.isDarkScalingEnabled())
            {
                // A second get() returns the same finished result; slot 42 holds the auto-level
                // values, which may be null.
                Object[] results = (Object[])img.get();

                //get autolevel values
                double[] autoLevels = null;
                if((double[])results[42] != null)
                    autoLevels = (double[])results[42];

                results = null;

                File lightFile = img.getFrameFile();

                // This assumes IntegrationController.calibrationDetails is non-null by this point, which one of the
                // match workers above should ensure.
                int nFrames = IntegrationController.calibrationDetails.length;
        
                //store the auto stretch values for the matching frame
                for(int y = 0; y < nFrames; y++)
                {
                    // Rows are matched by path string, not by File reference; only the first
                    // matching row has slot 10 replaced, and nothing changes if no row matches.
                    File masterLightFile = (File)IntegrationController.calibrationDetails[y][0];
                    
                    if(lightFile.toString().equals(masterLightFile.toString() ) )
                    {
                        IntegrationController.calibrationDetails[y][10] = autoLevels;
                        
                        autoLevels = null;
                        masterLightFile = null;
                        break;
                    }
                    
                    masterLightFile = null;
                }
                lightFile = null;
            }
            
            img = null;
        }
        catch(java.lang.InterruptedException e)
        {
            img = null;
            // Each failure of the image loader cancels this loader, so done() then sees a
            // cancellation instead of the original error.
            cancel(true);
            return null;
        }
        catch(java.util.concurrent.ExecutionException e)
        {
            // The inner error is shown here, because after cancel(true) done() can no longer get
            // it.
            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));

            img = null;
            cancel(true);
            return null;
        }
        catch(CancellationException e)
        {
            img = null;
            cancel(true);
            return null;
        }
        
        return null;
    }
    
    ///////////////////////////
    //WORKERS
    @Override
    public Object doInBackground()
    {
        return loadImage();
    }
    
    @Override
    public void done()
    {
        // done() runs on the event thread; get() tells how loadImage ended, and the matching task
        // is queued with invokeLater, so it runs only after done() returns.
        try
        {
            Object ignore = get();
            
            SwingUtilities.invokeLater( new ProgressCompleteTask(this) );
        }
        catch(InterruptedException ignore)
        {
            SwingUtilities.invokeLater( new InterruptedLoadNotifier(this) );
        }
        catch(java.util.concurrent.ExecutionException e)
        {
            SwingUtilities.invokeLater( new ExecutionFailureNotifier(this) );

            WorkerErrorDialog.showWorkerError(e, new String("LinearCalibratedRegisteredImageLoader"));
        }
        catch(java.util.concurrent.CancellationException e)
        {
            SwingUtilities.invokeLater( new CancelledLoadProgressTask(this) );
        }

        // The large arrays are dropped once the outcome is handled; file stays set for the queued
        // tasks.
        name  = null;
        frames = null;
        masterFrames = null;
        registrations = null;
    }
}
