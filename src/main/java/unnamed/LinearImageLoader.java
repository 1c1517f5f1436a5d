/*
 * Loads one frame into the image viewer with no calibration or registration: the
 * GeneralImageLoader gets the stretch and debayer settings read from the GUI, with the dark, bias,
 * flat, pedestal, registration and drizzle arguments all off. doInBackground runs loadFrame, which
 * pauses 750 ms so a cancel can land, then starts the loader and polls it. If dark scaling is
 * enabled, loadFrame copies the loader's thresholds into IntegrationController.calibrationDetails.
 * done() maps the outcome to one of four Runnables on the event thread.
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
 * The result is always null; outcomes reach the UI only through done().
 */
public class LinearImageLoader extends SwingWorker<Object,Void>{
    
    /**
     * Passed to GeneralImageLoader as its first argument.
     */
    String name;
    /**
     * Kept after done() clears the other fields, because the failed and interrupted tasks read its
     * path.
     */
    File file;
    int frameIndex;
    Object[][] frameTable; //frame table
    
    public LinearImageLoader(String inFilter, File inFile, Object[][] inTable, int inIndex) {
        name = inFilter;
        file = inFile;
        // The caller's array is kept by reference, not cloned, so later changes to it are seen
        // here.
        frameTable = inTable;
        
        frameIndex = inIndex;
    }
    
    
    //This is the main method that does all the image loading work!
    
    public Void loadFrame(){ 
        
        //User Parameters
        String choice, drizzleMode;
        
        boolean subtractB;
        boolean subtractF;
        
        double topLevel, botLevel, midLevel;
        
        try{
            Thread.sleep(750); //this will permit the event dispatch thread to intervene
            //to cancel this operation
        }catch(InterruptedException e){
            // cancel(true) interrupts this pause, so an early cancel ends the job before any GUI
            // value is read.
            return null;
        }
        
        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Image Loader: "+file.toString());
        
        // Column 1 of row frameIndex is the raw filter string, normalized before it reaches the
        // loader.
        String filter = IntegrationController.normalizeFilter((String)frameTable[frameIndex][1]);
        
        //Set the Autostretch Parameter values from the Gui.

        topLevel = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000d;
        // Slider values are divided by 1000, so a slider at 750 gives 0.75.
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
      
        drizzleMode = (AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex()));
                
        choice = (AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex()));
        
        //instantiate and execute the ImageLoader:
        
        GeneralImageLoader loader = new GeneralImageLoader(name,"linearImage", false, file, topLevel, midLevel, botLevel, subtractB, drizzleMode, choice, subtractF, true, false,null,null,false,null,null,false,null,null,false,null,null,false,null,0,null,AstroPixelProcessor.resampleModes[0],null,false,false,false,1.0,1.0,null,false, IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0.0,filter,false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1.0,false,1.0,false,1.0);
        
        // The loader runs on its own worker thread while this background thread polls it below.
        loader.execute();
        
        // Polls every 1 ms; an interrupt becomes a cancel of this worker, which is then passed on
        // to the loader.
        while(!loader.isDone()){
            
            try{
                
                Thread.sleep(1);
                
            }catch(InterruptedException e){
                
                cancel(true);
                
            }
            
            if(isCancelled()){
                
                loader.cancel(true);

                loader = null;
                
            }
        }
        
        if(isCancelled()){
            
            return null;
            
        }
        
        try{
            
            // Rethrows the loader's failure as ExecutionException; the next get() returns the same
            // stored result.
            loader.get();
            
            //Process autostretch data before the loader is abandoned:
            
            if(loader.isDarkScalingEnabled()){
               
                Object[] data = (Object[])loader.get();
                
                double[] thresholds = null;
                
                // Slot 42 of the result holds the threshold list; when it is null, null is stored.
                if(data[42] != null){
                    
                    thresholds = (double[])data[42];
                }
                                         
                data = null;
                
                //now locate the file for updating the tabulated threshold list:
                
                File lastFile = loader.getFrameFile();
                
                int iEntry = 0;
                
                // calibrationDetails must be non-null here; column 0 of each row is a File
                // compared by path string.
                int FileCount = IntegrationController.calibrationDetails.length;

                File tempFile = null;
                                    
                // If the third row's path matches, iEntry stops at 2; with no match it ends equal
                // to FileCount and nothing is written.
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
                    // list.
                    IntegrationController.calibrationDetails[iEntry][10] = thresholds;
                    tempFile = null;

                }
                
                tempFile = null;
                lastFile = null;
                
            }
            
        }catch(InterruptedException e){
            
            cancel(true);
            return null;
            
        }catch(ExecutionException e){
            
            // The self-cancel after the dialog makes done() see a cancellation rather than a
            // failure.
            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
            cancel(true);
            return null;
            
        }catch(CancellationException e){
            
            cancel(true);
            return null;
            
        }
        
        return null;
        
    }
    
    /**
     * Runs on the event thread; get() rethrows the job's outcome, and a cancel(true) made by the
     * job on itself arrives as CancellationException.
     */
    @Override
    public void done(){
        
        try{
            
            get();
            
            SwingUtilities.invokeLater(new LinearLoadCompleteTask(this));
            
        }catch(InterruptedException e){

            SwingUtilities.invokeLater(new LinearLoadInterruptedTask(this));

        }catch(ExecutionException e){

            SwingUtilities.invokeLater(new LinearLoadFailedTask(this));

            WorkerErrorDialog.showWorkerError(e, new String("LinearImageLoader"));

        }catch(CancellationException e){

            SwingUtilities.invokeLater(new LinearLoadCancelledTask(this));
            
        }
        
        // file is left set for the queued failed and interrupted tasks, which read its path.
        name = null;
        frameTable = null;
        
    }
            
    /**
     * Runs on a background thread, keeping the sleeps and blocking waits off the event thread.
     */
    @Override
    public Object doInBackground(){
        
        return loadFrame();
        
    }      
    
}
