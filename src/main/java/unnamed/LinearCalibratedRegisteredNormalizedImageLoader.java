/*
 * Loads one frame into the image viewer on a SwingWorker thread, using the calibration,
 * registration and normalization settings chosen in the GUI. doInBackground calls loadFrame, which
 * pauses 750 ms so a cancel can land and reads the settings. It then has the calibration details
 * built or verified by a match or verify worker, polling until the frame list settles, looks up
 * this file's masters, and runs a GeneralImageLoader and waits for it. With dark scaling enabled,
 * the loader's thresholds go back into the shared IntegrationController.calibrationDetails table.
 * done() maps the outcome to one of four Runnables queued on the event thread.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The result is always null, since every return in loadFrame is null; success, failure and
 * cancellation reach the UI only through done().
 */
public class LinearCalibratedRegisteredNormalizedImageLoader extends SwingWorker<Object,Void>{
    
    String name;
    /**
     * Kept after done() clears the other fields, because the failed and interrupted tasks read its
     * path later.
     */
    File file;
    /**
     * Row frameIndex supplies the filter string in column 1 and, in column 2, the File that
     * registration entries are matched against.
     */
    Object[][] frameTable; //frame table
    /**
     * Column 6 of row frameIndex must hold a Boolean; it is one of the two flags that switch
     * registration on.
     */
    Object[][] flagTable; //flag table
    /**
     * Indexed as [entry][0][field]: field 3 holds a File and field 4 a Boolean flag, and the whole
     * table goes to the loader with the matched entry index.
     */
    Object[][][] registrationTable; //registration table
    /**
     * Normalization settings are read from the GUI only when element 0 is non-null.
     */
    Object[] calibrationMasters;
    /**
     * Row into frameTable and flagTable, and outer index into registrationTable for the
     * registration flag check.
     */
    int frameIndex;
    
    /**
     * clone() copies only the outer array, so rows stay shared with the caller; inTable must be
     * non-null, while the other three tables may be null and then stay null.
     */
    public LinearCalibratedRegisteredNormalizedImageLoader(String inFilter, File inFile, Object[][] inTable, Object[][] inFlagTable, Object[][][] inRegTable,Object[] inCalMasters,int inIndex) {
        name = inFilter;
        file = inFile;
        frameTable = inTable.clone();
        if(inFlagTable != null){
            flagTable = inFlagTable.clone();
        }else{
            flagTable = null;
        }
        if(inRegTable != null){
            registrationTable = inRegTable.clone();
        }else{
            registrationTable = null;
        }
        if(inCalMasters != null){
            calibrationMasters = inCalMasters.clone();
        }else{
            calibrationMasters = null;
        }
        frameIndex = inIndex;
    }
    
    
    //This is the main method that does all the image loading work!
    
    public Void loadFrame(){ 
        
        //User Parameters
        String choice, choice2, drizzleMode, stackType;
        // Defaults for a frame that is not normalized: the first normalization method, no scale
        // estimator and no background neutralization.
        String ratio = AstroPixelProcessor.normalizationMethods[0];
        String shift = null;
        boolean hasBias = false;
        boolean hasDark = false;
        boolean hasFlat = false;
        boolean hasPedestal = false;
        boolean subtractB;
        boolean scale = false;
        boolean subtractF;
        boolean sigmaLow = false, sigmaHigh = false, cosmetic = false;
        boolean doRegistration = false;
        boolean noDarkScaling = false;
        boolean neutralizeBG = false;
        // These three defaults are overwritten below by the selected combo items.
        double kernel = 1.0d;
        double sigmaLowVal = 1.0d;
        double sigmaHighVal = 1.0d;
        File fbias = null;
        String pathB = null;
        File fdark = null;
        String pathM = null;
        File fpedestal = null;
        String pathP = null;
        File fflat = null;
        String pathF =null;
        double[] calibrationCoefficients = null;
        double topLevel, botLevel, midLevel;
        
        try{
            Thread.sleep(750); //this will permit the event dispatch thread to intervene
            //to cancel this operation
        }catch(InterruptedException e){
            // cancel(true) interrupts this pause, so a cancel in the first 750 ms ends the job
            // before any GUI state is read, and done() then sees a cancellation.
            return null;
        }
        
        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Normalized Image Loader: "+file.toString());
        
        // The raw column-1 string is normalized for the loader, while the raw form is what gets
        // checked for " NORM" below.
        String filter = IntegrationController.normalizeFilter((String)frameTable[frameIndex][1]);
        
        String displayMode = (AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex()));
        
        //Set the Autostretch Parameter values from the Gui.

        topLevel = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000d;
        // Each slider value is divided by 1000, so a slider at 250 gives 0.25.
        midLevel = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000d;
        botLevel = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000d;

        // Each checkbox maps directly to one boolean handed to the loader.
        if(AstroPixelProcessor.debayerCheckBox.isSelected()){
            subtractB = true;
        }else{
            subtractB = false;
        }
        
        if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
            subtractF = true;
        }else{
            subtractF = false;
        }
        
        // Holds the debayer algorithm selection; under Bayer drizzle it is rewritten below to a
        // drizzle variant name.
        drizzleMode = (AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex()));
                
        choice = (AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex()));
       
        if(AstroPixelProcessor.coldColumnCheckBox.isSelected()){
            neutralizeBG = true;
        }
        
        // This combo's selected item is unboxed to double, so a combo with no selection, whose
        // getItemAt returns null, would throw here.
        sigmaLowVal = AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
        
        if(AstroPixelProcessor.hotColumnCheckBox.isSelected()){
            sigmaLow = true;
        }
        
        sigmaHighVal = AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
        
        if(AstroPixelProcessor.hotPixelCheckBox.isSelected()){
            sigmaHigh = true;
        }
        
        kernel = AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());  
       
        
        if(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()){
            cosmetic = true;
        }

        // stackType keeps the drizzle kernel, as choice2 is reused below for the composition
        // combo.
        choice2 = (AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex()));
        stackType = choice2;
        
        // Normalization choices are read only when a first calibration master exists and the raw
        // filter string contains " NORM"; otherwise the defaults above stay.
        if(calibrationMasters != null && calibrationMasters[0] != null){
            
            if(((String)frameTable[frameIndex][1]).contains(" NORM")){
                
                ratio = (AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex()));

                shift = (AstroPixelProcessor.scaleEstimatorComboBox.getItemAt(AstroPixelProcessor.scaleEstimatorComboBox.getSelectedIndex()));
                
                if(AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()){
                    scale = true;
                }
                
            }
            
        }
        
        // Registration needs both tables and both Boolean flags true; the casts unbox, so either
        // flag being null would throw.
        if(flagTable != null && registrationTable != null){
            
            if((Boolean)flagTable[frameIndex][6]){
                
                if((Boolean)registrationTable[frameIndex][0][4]){
                
                    doRegistration = true;

                }
            }
        }
        
        // rIndex stays 0 and hasRegistration false unless the search below finds this frame's
        // File.
        int rIndex = 0;
        boolean hasRegistration = false;
        
        // choice2 now holds the composition combo value, not the drizzle kernel.
        choice2 = (AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex()));
        
        String filterMode = (AstroPixelProcessor.registrationKernelComboBox.getItemAt(AstroPixelProcessor.registrationKernelComboBox.getSelectedIndex()));
        String choice3 = "";
        if(AstroPixelProcessor.nuosCheckBox.isSelected()){
            choice3 = "-NUOS";
        }

        String filterChoice;
        // The first two interpolation kernels never take the suffix; any other kernel gets "-NUOS"
        // appended when the checkbox is ticked, giving filterMode followed by "-NUOS".
        if(filterMode.equals(AstroPixelProcessor.interpolationKernels[0]) | filterMode.equals(AstroPixelProcessor.interpolationKernels[1])){
            filterChoice = filterMode;
        }else{
            filterChoice = filterMode + choice3;
        }
        
        boolean drizzle = false;
        boolean bayerDrizzle = false;
        
        // The integration scale combo holds Float items, widened here to double.
        double lbias = (AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex()));
        // Stays 1 unless a drizzle mode reads a drop size from its combo.
        double dropSize = 1;
        
        if(doRegistration){
            
            //find the registration entry of this frame:
            for(int i = 0; i < registrationTable.length; i++){
                // Matches by object identity, so the entry must hold the same File instance as the
                // frame row; there is no break, so the last matching entry wins.
                if((File)registrationTable[i][0][3] == (File)frameTable[frameIndex][2]){
                    rIndex = i;
                    hasRegistration = true;
                }
            }
            
            String drizzleType = (AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex()));
            
            // integrationModes[0] turns drizzle off, [1] enables plain drizzle, and [2] enables Bayer
            // drizzle. Only the drizzle types read a drop size.
            if(drizzleType.equals(AstroPixelProcessor.integrationModes[0])){
                bayerDrizzle = false;
                drizzle = false;
            }else if(drizzleType.equals(AstroPixelProcessor.integrationModes[1])){
                bayerDrizzle = false;
                drizzle = true;
                dropSize = (AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex()));
            }else if(drizzleType.equals(AstroPixelProcessor.integrationModes[2])){
                bayerDrizzle = true;
                drizzle = true;
                dropSize = (AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex()));
                
                // Bayer drizzle swaps the debayer choice for a drizzle variant: algorithms 5, 7
                // and 9 share one name, 6, 8, 11, 12 and 13 each get their own, and any other
                // choice falls back to demosaicAlgorithms[0].
                if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[7])
                        | drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[9])){
                    drizzleMode = "H-alpha SulfurII NitrogenII Bayer Drizzle";
                }else if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[8])){
                    drizzleMode = "Oxygen III Bayer Drizzle";
                }else if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[6])){
                    drizzleMode = "Hydrogen Beta Bayer Drizzle";
                }else if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[11])){
                    drizzleMode = "Ha-OIII Mono Bayer Drizzle";
                }else if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[12])){
                    drizzleMode = "Ha-OIII Extract H-alpha Bayer Drizzle";
                }else if(drizzleMode.equals(AstroPixelProcessor.demosaicAlgorithms[13])){
                    drizzleMode = "Ha-OIII Extract OxygenIII Bayer Drizzle";
                }else{
                    drizzleMode = AstroPixelProcessor.demosaicAlgorithms[0];
                }
            }
        }
        
        // Without registration, both matrices are the shared identity array itself, passed on
        // rather than copied.
        double[][] A = AstroPixelProcessor.identityMatrix;
        double[][] aInverse = AstroPixelProcessor.identityMatrix;
        
        if(hasRegistration){
            
            ConsolePanel.writeLine("IMAGE VIEWER: registration parameters were found for: "+file.toString());
            
            // Element 0 of the returned pair becomes A and element 1 aInverse.
            double[][][] At = CalibrationSetup.buildProjection();
            A = At[0];
            aInverse = At[1];
            
        }else{
            ConsolePanel.writeLine("IMAGE VIEWER: NOT FOUND registration parameters for: "+file.toString());
        }
        
        // With no calibration details yet, a match worker builds them; otherwise a verify worker
        // checks the existing ones first and a match runs only if that check fails.
        if(IntegrationController.calibrationDetails == null){
            
            // The worker is registered as its own property listener and unregistered on every exit
            // path below.
            CalibrationMatchWorker task = new CalibrationMatchWorker();
            task.addPropertyChangeListener(task);
            task.execute();
    
            //wait for the worker and the frame list to settle
            while(FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0){
                
                // Interrupts of the 1 ms sleep are swallowed; cancellation is picked up by the
                // isCancelled check that follows instead.
                try{
                    
                    Thread.sleep(1);
                            
                }catch(InterruptedException ie) {}
                
                // Cancelling this worker also cancels the match worker and ends the load.
                if(this.isCancelled()){
                    task.removePropertyChangeListener(task);
                    task.cancel(true);
                    task = null;
                    return null;
                }
            }

            try{

                // Blocks until the match worker finishes; an interrupt, error or cancellation
                // there cancels this worker, so the check below returns.
                task.get();

            }catch(InterruptedException e){
                
                this.cancel(true);
                
            }catch(ExecutionException e){
                
                WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
                this.cancel(true);
                
            }catch(CancellationException e){
                
                this.cancel(true);
                
            }
            
            // The listener is removed on both the success and the failure path, before the
            // cancellation check.
            task.removePropertyChangeListener(task);
            task = null;
            
            if(this.isCancelled()){
                
                return null;
                
            }
            
        }else{
            
            CalibrationVerifyWorker verifyTask = new CalibrationVerifyWorker();
            verifyTask.addPropertyChangeListener(verifyTask);
            verifyTask.execute();
            
            // Same settling conditions as the match wait, but keyed on the verify worker's
            // calibrationRunning flag.
            while(FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible || FrameListPanel.getCounter() != 0){
                
                try{
                    
                    Thread.sleep(1);
                            
                }catch(InterruptedException ie) {}
                
                if(this.isCancelled()){
                    verifyTask.removePropertyChangeListener(verifyTask);
                    verifyTask.cancel(true);
                    verifyTask = null;
                    return null;
                }
            }
            
            // Stays false if get() fails, but then this worker is already cancelled and returns
            // before the flag is used.
            boolean mastersVerified = false;
            
            try{

                mastersVerified = (Boolean)verifyTask.get();

            }catch(InterruptedException e){
                
                this.cancel(true);
                
            }catch(ExecutionException e){
                
                WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
                this.cancel(true);
                
            }catch(CancellationException e){
                
                this.cancel(true);
                
            }
            
            verifyTask.removePropertyChangeListener(verifyTask);
            verifyTask = null;
            
            if(this.isCancelled()){
                
                return null;
                
            }
            
            // Unverified masters trigger a re-match, with the same wait, get and cleanup steps as
            // the first branch.
            if(!mastersVerified){
                
                CalibrationMatchWorker task = new CalibrationMatchWorker();
                task.addPropertyChangeListener(task);
                task.execute();
        
                while(FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0){
                    
                    try{
                        
                        Thread.sleep(1);
                                
                    }catch(InterruptedException ie) {}
                    
                    if(this.isCancelled()){
                        task.removePropertyChangeListener(task);
                        task.cancel(true);
                        task = null;
                        return null;
                    }
                }

                try{

                    task.get();

                }catch(InterruptedException e){
                    
                    this.cancel(true);
                    
                }catch(ExecutionException e){
                    
                    WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
                    this.cancel(true);
                    
                }catch(CancellationException e){
                    
                    this.cancel(true);
                    
                }
                
                task.removePropertyChangeListener(task);
                task = null;
                
                if(this.isCancelled()){
                    
                    return null;
                    
                }
            }
        }
                    
        // A null result leaves every has flag false and every master file null, so the frame loads
        // without calibration.
        Object[] calibrationData = CalibrationWorker2.findCalibrationDetails(file);

        if(calibrationData != null){
            
            // Slots come in pairs: 1 and 2 are the bias file and path, 3 and 4 dark, 5 and 6 flat,
            // 7 and 8 pedestal.
            if(calibrationData[1] != null){

                fbias = (File)calibrationData[1];                
                pathB = (String)calibrationData[2];
                
                hasBias = true;    
            }
            
            if(calibrationData[3] != null){

                fdark = (File)calibrationData[3];                
                pathM = (String)calibrationData[4];
                // The cast unboxes, so slot 9 must be non-null whenever a dark is present; slot
                // 10's coefficients are optional.
                noDarkScaling = (Boolean)(calibrationData[9]);
                if(calibrationData[10] != null){
                    calibrationCoefficients = (double[])calibrationData[10];
                }
                hasDark = true;    
            }
            
            if(calibrationData[5] != null){

                fflat = (File)calibrationData[5];                
                pathF = (String)calibrationData[6];
                hasFlat = true;     
            }
            
            if(calibrationData[7] != null){

                fpedestal = (File)calibrationData[7];                
                pathP = (String)calibrationData[8];
                
                hasPedestal = true;
               
            }
        }

        /********************************************************************************
        BEGIN LOAD FRAME
        ********************************************************************************/
        
        GeneralImageLoader loader = new GeneralImageLoader(name,"linearImage", false,file,topLevel,midLevel,botLevel,subtractB,drizzleMode,choice,subtractF,true,hasDark,fdark,pathM,hasPedestal,fpedestal,pathP,hasBias,fbias,pathB,hasFlat,fflat,pathF,hasRegistration,registrationTable,rIndex,calibrationMasters,ratio,shift,scale,drizzle,bayerDrizzle,lbias,dropSize,stackType,false,IntegrationController.noFlatBlur,choice2,filterChoice,displayMode,"getComposition",false,0.0,filter,noDarkScaling,calibrationCoefficients,cosmetic,A,aInverse,neutralizeBG,sigmaLowVal,sigmaLow,sigmaHighVal,sigmaHigh,kernel);
        
        // The calling background thread blocks until the loader finishes. Cancelling this worker
        // cancels the loader and stops waiting.
        loader.execute();
        
        // Polls the loader every 1 ms on this background thread.
        while(!loader.isDone()){
            
            try{
                
                Thread.sleep(1);
                
            }catch(InterruptedException e){
                
                // An interrupt while waiting becomes a cancel of this worker, which the next check
                // passes on to the loader.
                cancel(true);
                
            }
            
            if(isCancelled()){
                
                // break leaves the loop before it would test the loader reference that has just
                // been cleared.
                loader.cancel(true);

                loader = null;
                
                break;
                
            }
        }
        
        if(isCancelled()){
            
            return null;
            
        }
        
        try{
            
            // Rethrows the loader's failure as ExecutionException; the second get() below returns
            // the same stored result.
            loader.get();
            
            //Process autostretch data before the loader is abandoned:
            
            if(loader.isDarkScalingEnabled()){
               
                Object[] data = (Object[])loader.get();
                
                double[] thresholds = null;
                
                // Slot 42 of the loader's result holds the threshold list; when it is null, null
                // is what gets stored.
                if(data[42] != null){
                    
                    thresholds = (double[])data[42];
                }
                                         
                data = null;
                
                //now locate the file for updating the tabulated threshold list:
                
                File lastFile = loader.getFrameFile();
                
                int iEntry = 0;
                
                // calibrationDetails must be non-null here; column 0 of each row is a File
                // compared by its path string.
                int FileCount = IntegrationController.calibrationDetails.length;

                File tempFile = null;
                                    
                // If entry 3's path equals the loaded file's path, the loop stops with iEntry at
                // 3; with no match, iEntry ends equal to FileCount.
                while(iEntry < FileCount){
                    
                    tempFile = (File)(IntegrationController.calibrationDetails[iEntry][0]);

                    if(lastFile.toString().equals(tempFile.toString())){                            
                        
                        break;
                        
                    }
                    
                    iEntry++;
                    tempFile = null;
                }
                    
                if(iEntry < FileCount){//If the current file was found in the file list:
                    
                    // Column 10 of the matched row takes the thresholds, replacing any earlier
                    // list for that file.
                    IntegrationController.calibrationDetails[iEntry][10] = thresholds;
                    
                    tempFile = null;
                    thresholds = null;

                }
                
                tempFile = null;
                lastFile = null;
                
            }
            
        }catch(InterruptedException e){
            
            cancel(true);
            
            return null;
            
        }catch(ExecutionException e){
            
            // After the dialog, the self-cancel makes done() see a cancellation, so the cancelled
            // task runs rather than the failed one.
            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
            cancel(true);
            
            return null;
            
        }catch(CancellationException e2){
            
            cancel(true);
            
            return null;
            
        }
        
        return null;
        
    }
    
    /**
     * Runs on the event thread once the job ends; get() rethrows the outcome, and any cancel(true)
     * the job made on itself surfaces as CancellationException.
     */
    @Override
    public void done(){
        
        try{
            
            get();
            
            SwingUtilities.invokeLater(new CalibratedLoadCompleteTask(this));
            
        }catch(InterruptedException e){

            SwingUtilities.invokeLater(new CalibratedLoadInterruptedTask(this));

        }catch(ExecutionException e2){

            // Reached only when loadFrame throws something it does not catch itself; the error is
            // also shown in a dialog.
            SwingUtilities.invokeLater(new CalibratedLoadFailedTask(this));

            WorkerErrorDialog.showWorkerError(e2, new String("LinearCalibratedRegisteredNormalizedImageLoader"));

        }catch(CancellationException e3){

            SwingUtilities.invokeLater(new CalibratedLoadCancelledTask(this));
            
        }
        
        // file is left set because the queued failed and interrupted tasks read its path after
        // this method returns.
        name = null;
        frameTable = null;
        flagTable = null;
        registrationTable = null;
        calibrationMasters = null;
        
    }
            
    /**
     * Runs on a SwingWorker background thread, so loadFrame's sleeps and blocking get() calls stay
     * off the event thread.
     */
    @Override
    public Object doInBackground(){
        
        return loadFrame();
        
    }      
    
}
