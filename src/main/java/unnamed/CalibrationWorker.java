/*
 * Matches master calibration frames to frame rows on a SwingWorker thread. doInBackground runs
 * calibrate, which polls static flags and queues until earlier stages and the frame list have
 * settled. Then, for each row whose type starts with frameTypes[0], it filters bias, dark, flat
 * and bad pixel map rows into candidate lists for a MasterCalibrationFrameMatcher. Each
 * eight-element match fills an 11-column result row and is reported to the console. done stores
 * the table in IntegrationController.calibrationDetails, or cancels running tasks on failure,
 * while propertyChange mirrors progress into the shared progress monitor and cancels this worker
 * when that monitor is cancelled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object and the Object[][] built by
 * calibrate reaches done only through a cast of get(). As a listener it reacts only to events
 * named progress, which SwingWorker fires after setProgress changes the value.
 */
class CalibrationWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * Panel whose tasksQueued flag this worker clears on construction and sets again in done;
     * every other piece of panel state it reads comes from static CalibrationPanel fields instead.
     */
    final CalibrationPanel controller;

    /**
     * Takes the panel whose tasksQueued flag tracks this run; nothing else is prepared here, so
     * all waiting and reading of shared state happens later in calibrate.
     */
    CalibrationWorker(CalibrationPanel c) {
        
        controller = c;    
        // Cleared here and set back to true at the end of done, so tasksQueued stays false from
        // construction until this worker finishes; done sets it on its success path and in each
        // exception branch.
        c.tasksQueued = false;
    } 

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Only progress events are handled; other property changes, such as the worker's state
        // moving to started or done, pass through without effect.
        if ("progress" == evt.getPropertyName()) {

            // SwingWorker delivers progress as an Integer from 0 to 100, and calibrate only ever
            // sets 90, 92, 93, 95, 96, 97, 98 and 99, so the monitor never shows values below 90
            // from this worker.
            int progress = (Integer) evt.getNewValue();
            IntegrationController2.progressMonitor.setProgress(progress);
            
            // For a progress of 93 the status text becomes "Completed 93% " followed by a newline.
            final String message = String.format("Completed %d%% \n", progress);
            IntegrationController2.progressMonitor.setStatusText(message);
            
            // Cancelling the progress monitor is how a stop request reaches this worker:
            // cancel(true) interrupts the thread running calibrate, so a sleeping wait loop
            // returns null and done then sees a CancellationException. Because this check only
            // runs when progress changes, the matcher wait loop in calibrate also polls the
            // monitor itself.
            if (IntegrationController2.progressMonitor.isCancelled() || isDone()) {
                
                if (IntegrationController2.progressMonitor.isCancelled()) {

                    cancel(true);
                }

                else if (isDone()) {
                }
            }
        }
    }
    
    /**
     * Returns one 11-column row per frameRows row, or null when a wait is interrupted or a
     * cancellation checkpoint is hit. Column 0 is the row's File; columns 1 to 8 hold the matcher
     * result for frameTypes[0] rows and null otherwise; column 9 is a Boolean dark-scaling flag
     * for those rows; column 10 is always null. It reads static state from CalibrationPanel,
     * IntegrationController, FrameDetailsUpdater and FrameListPanel, so those stages must be
     * running.
     */
    protected Object[][] calibrate() {
        
        // Each wait polls a static flag that other code sets. An interrupt, such as the one
        // cancel(true) sends, ends the run by returning null; if the interrupt did not come from
        // cancel, done receives that null and stores it as calibrationDetails.
        while (!CalibrationPanel.started) {
            
            try {
                Thread.sleep(10);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            }
        } 
        
        // The same text goes to the progress monitor as its sub-task line and to the console
        // panel; they are separate outputs and both are updated.
        IntegrationController2.progressMonitor.setSubTaskString(new String("2) CALIBRATE: assigning masters to light frames..."));
                       
        String startingCalibrationString = "2) CALIBRATE: assigning masters to light frames...";
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(startingCalibrationString);
        
        // First cancellation checkpoint; a cancelled run's null is never stored, because get
        // throws CancellationException for a cancelled SwingWorker.
        if (isCancelled()) {

            return null;
        }
        
        // Math.min(90, 100) is 90, so progress starts at 90; later checkpoints use the same form
        // to raise it step by step to 99.
        setProgress(Math.min(90, 100));
        
        // The lights, calibrations and masters flags are awaited in turn; each loop exits only
        // when its flag is true, so all three must eventually be set or the worker keeps sleeping
        // until interrupted.
        while (!CalibrationPanel.lightsFinished) {
            
            try {
                Thread.sleep(10);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            }        
        }     
         
        while (!CalibrationPanel.calibrationsFinished) {
            
            try {
                Thread.sleep(10);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            }  
        }  
        
        // Masters are polled every 500 ms rather than the 10 ms used for the earlier flags.
        while (!CalibrationPanel.mastersFinished) {
            
            try {
                Thread.sleep(500);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            }  
        } 
        
        // Waits until IntegrationController.singleTaskPool reports an empty queue; only the queue
        // length is checked, not tasks that have already been taken from it.
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            
            try {
                Thread.sleep(500);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            } 
        } 
        
        //PAUSE BEFORE FETCHING THE FRAME TABLES
        try {
            // An interrupt during this fixed half-second pause also ends the run with null.
            Thread.sleep(500);
        } 
        
        catch (InterruptedException ignore) {
            return null;
        } 
        
        // Continues only when all three conditions hold at once: the frame details updater is
        // idle, the frame list is visible and its counter is zero. A hidden frame list therefore
        // keeps this loop sleeping indefinitely.
        while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {

            try {
                Thread.sleep(500);
            } 
            
            catch (InterruptedException ignore) {
                return null;
            }
        }
              
        // The bar switches to indeterminate for the matching phase; the setProgress calls below
        // still reach the monitor through propertyChange as numeric values and status text.
        IntegrationController2.progressMonitor.setIndeterminate(true);
        
        //FETCH CURRENT ARRAY
        
        Object[][] lightFrameInfoArray = MatrixOperations.copy(IntegrationController.frameRows);
        
        // Second table, looked up by path string: column 0 a File, column 1 an optional String[]
        // of channels, column 2 an optional String[] of sessions. When it is null no row gets
        // channels or sessions, so every enabled master of each type becomes a candidate.
        Object[][] lightFrameInfoArray1 = MatrixOperations.copy(IntegrationController.filterSessionRows);
        
        // Called once per run, before any matcher is created for this run's rows.
        MasterCalibrationFrameMatcher.resetCache();
        
        // One result row per frameRows row, 11 wide. frameRows columns read below: 0 a Boolean
        // that must be true for a master row to count, 1 a type String, 2 the File, 3 and 4
        // doubles, 12 a String used as the filter, 14 an optional int[] CFA size, 15 a scaling
        // String, 16 a String copied into candidate entries.
        Object[][] calibratedLightFrameInfoArray = new Object[lightFrameInfoArray.length][11];
        
        // Checkpoint after the tables are copied and before any per-row work starts.
        if (isCancelled()) {

            return null;
        }
        
        File selectedMasterBiasFrame = null;
        File selectedMasterDarkFrame = null;
        File selectedMasterFlatFrame = null;
        File selectedMasterBadPixelMapFrame = null;
        
        // Outer loop over every row. The candidate lists are rebuilt inside it for each
        // frameTypes[0] row, so with L such rows and N rows in total the four filtering passes
        // scan N rows L times, and each bias, dark or flat hit also scans the second table for its
        // path.
        for (int i = 0; i < lightFrameInfoArray.length; i++) {
            
            // Set for every row before the type test, so rows that get no matching still keep
            // their File in column 0.
            calibratedLightFrameInfoArray[i][0] = (File) lightFrameInfoArray[i][2];
              
            // Column 1 must be a non-null String for every row. Only rows whose type starts with
            // frameTypes[0] are matched; all others fall to the else branch, which nulls columns 1
            // to 10.
            if (((String) lightFrameInfoArray[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
                
                String[] lightChannels = null;
                String[] lightSessions = null;
                
                if (lightFrameInfoArray1 != null) {
                    
                    // Rows are joined by comparing path strings, so the same file written as a
                    // relative path in one table and an absolute path in the other is not found.
                    String currentLightPath = ((File) lightFrameInfoArray[i][2]).toString();
                    
                    for (int j = 0; j < lightFrameInfoArray1.length; j++) {

                        // The first row with an equal path wins; the break means later rows with
                        // the same path are never read.
                        if (currentLightPath.equals(((File) lightFrameInfoArray1[j][0]).toString())) {

                            // A null entry leaves the array null, which the matching rules below
                            // treat as no channel or session restriction for this frame.
                            if (lightFrameInfoArray1[j][1] != null) {
                                lightChannels = (String[]) lightFrameInfoArray1[j][1];
                            }

                            if (lightFrameInfoArray1[j][2] != null) {
                                lightSessions = (String[]) lightFrameInfoArray1[j][2];
                            }

                            break;
                        }
                    }
                }
                
                // Provisional values; both columns are overwritten after matching, depending on
                // whether a bias and a dark were found.
                calibratedLightFrameInfoArray[i][9] = CalibrationPanel.darkScaling;
                calibratedLightFrameInfoArray[i][10] = null;
                
                //NOW CHECK FOR OTHER CALIBRATION FRAMES
                double lightExposure = (double) lightFrameInfoArray[i][3];
                // Columns 3 and 4 are unboxed, so they must hold non-null Doubles; they are passed
                // to the matcher as the frame's exposure and temperature.
                double lightTemperature = (double) lightFrameInfoArray[i][4];
                String lightFilter = (String) lightFrameInfoArray[i][12];

                // Column 15 must be non-null, because equals is called on it next.
                String scalingEnabled = (String) lightFrameInfoArray[i][15];

                // Exactly "no" or "yes" is kept and anything else becomes "yes"; the comparison is
                // case-sensitive, so "Yes" also takes the else branch and ends up as "yes".
                if (scalingEnabled.equals(new String("no")) || scalingEnabled.equals(new String("yes"))) {
                } 
                else {
                    scalingEnabled = new String("yes");
                }

                String scalingSetting = new String("");

                // When forceCfa is set, scalingSetting becomes "yes", or "RGGB" if binning
                // equals option 0; otherwise it copies the column 15 value. The result is not used
                // later in this method.
                if (CalibrationPanel.forceCfa == true) {

                    scalingSetting = new String("yes");

                    // equals is called on CalibrationPanel.bayerPattern, so it must be non-null
                    // whenever forceCfa is true.
                    if (CalibrationPanel.bayerPattern.equals(com.dalrivio.astropixelprocessor.AstroPixelProcessor.bayerPatterns[0])) {

                        scalingSetting = new String("RGGB");
                    }
                } 
                else {
                    scalingSetting = scalingEnabled;
                }

                //DETECT CFA 
                int[] currentCFA = (int[]) lightFrameInfoArray[i][14];

                // Both sizes stay 0 when column 14 is null or its length is neither 2 nor 4.
                int currentCFAWidth = 0;
                int currentCFAHeight = 0;

                if (currentCFA != null) {

                    // A two-element array gives width and height directly, while a four-element
                    // array takes them from positions 2 and 3. For example, {1, 0, 2, 2} gives
                    // width 2 and height 2.
                    if (currentCFA.length == 2) {
                        currentCFAWidth = currentCFA[0];
                        currentCFAHeight = currentCFA[1];
                    } 
                    else if (currentCFA.length == 4) {
                        currentCFAWidth = currentCFA[2];
                        currentCFAHeight = currentCFA[3];
                    }
                }

                //UPDATE BIAS ARRAYS

                ArrayList<Object[]> filteredMasterBiasFramesArray = new ArrayList<Object[]>();

                // Bias pass: each row is tested again on every outer iteration, so the candidate
                // list only ever reflects the frame currently being matched.
                for (int r = 0; r < lightFrameInfoArray.length; r++) {
                    // Keeps rows whose type starts with frameTypes[9]; because && short-circuits,
                    // column 0 is unboxed as a Boolean only after the type test passes, and it
                    // must then be non-null.
                    if (((String) lightFrameInfoArray[r][1]).startsWith(AstroPixelProcessor.frameTypes[9]) && ((Boolean) lightFrameInfoArray[r][0]) == true) {
                        
                        String[] biasChannels = null;
                        String[] biasSessions = null;
                        
                        // The bias row's own channel and session restrictions are looked up with
                        // the same path-string search used for the frame being matched.
                        if (lightFrameInfoArray1 != null) {
                            
                            String currentBiasPath = ((File) lightFrameInfoArray[r][2]).toString();
                            
                            for (int k = 0; k < lightFrameInfoArray1.length; k++) {
                                
                                if (currentBiasPath.equals(((File) lightFrameInfoArray1[k][0]).toString())) {
                                    
                                    if (lightFrameInfoArray1[k][1] != null) {
                                        biasChannels = (String[]) lightFrameInfoArray1[k][1];
                                    }
                                    
                                    if (lightFrameInfoArray1[k][2] != null) {
                                        biasSessions = (String[]) lightFrameInfoArray1[k][2];
                                    }
                                    
                                    break;
                                }
                            }
                        }
                        
                        // When the frame has neither channels nor sessions, every enabled bias row
                        // is kept, whatever restrictions the bias itself has.
                        if (lightChannels == null && lightSessions == null) {

                            // Bias entry layout passed to the matcher: 0 File, 1 the column 16
                            // String, 2 the column 3 double, 3 and 4 the CFA width and height.
                            // These follow the same 2-or-4 length rule as the frame and are 0
                            // otherwise.
                            Object[] currentMasterBiasEntry = new Object[5];                    
                            currentMasterBiasEntry[0] = (File) lightFrameInfoArray[r][2];
                            currentMasterBiasEntry[1] = (String) lightFrameInfoArray[r][16];
                            currentMasterBiasEntry[2] = (double) lightFrameInfoArray[r][3];

                            int[] masterBiasFrameCFA = (int[]) lightFrameInfoArray[r][14];

                            currentMasterBiasEntry[3] = 0;
                            currentMasterBiasEntry[4] = 0;

                            if (masterBiasFrameCFA != null) {

                                if (masterBiasFrameCFA.length == 2) {
                                    currentMasterBiasEntry[3] = masterBiasFrameCFA[0];
                                    currentMasterBiasEntry[4] = masterBiasFrameCFA[1];
                                } 
                                else if (masterBiasFrameCFA.length == 4) {
                                    currentMasterBiasEntry[3] = masterBiasFrameCFA[2];
                                    currentMasterBiasEntry[4] = masterBiasFrameCFA[3];
                                }
                            }
                        
                            filteredMasterBiasFramesArray.add(currentMasterBiasEntry);
                            currentMasterBiasEntry = null;
                            
                        } else {                            
                            // If the light has channels but the bias row found no override,
                            // biasChannels is still null here and the bias frame does not match.
                            if (lightChannels != null && lightSessions == null) {
                                
                                // Channel-only case: the frame's channels are compared with the
                                // bias row's channels and nothing else.
                                boolean match = false;
                                
                                // Stops at the first pair where a frame channel equals a bias
                                // channel or the bias lists "all channels". For example, frame
                                // {"R","G"} against bias {"G"} matches on the second frame
                                // channel.
                                for (int z = 0; z < lightChannels.length; z++) {
                                    for (int v = 0; biasChannels != null && v < biasChannels.length; v++) {
                                        // Both sides of | are always evaluated, so neither the
                                        // frame's nor the bias row's channel array may contain
                                        // null elements.
                                        if (lightChannels[z].equals(biasChannels[v]) | biasChannels[v].equals("all channels")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterBiasEntry = new Object[5];                    
                                    currentMasterBiasEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterBiasEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterBiasEntry[2] = (double) lightFrameInfoArray[r][3];

                                    int[] masterBiasFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterBiasEntry[3] = 0;
                                    currentMasterBiasEntry[4] = 0;

                                    if (masterBiasFrameCFA != null) {

                                        if (masterBiasFrameCFA.length == 2) {
                                            currentMasterBiasEntry[3] = masterBiasFrameCFA[0];
                                            currentMasterBiasEntry[4] = masterBiasFrameCFA[1];
                                        } 
                                        else if (masterBiasFrameCFA.length == 4) {
                                            currentMasterBiasEntry[3] = masterBiasFrameCFA[2];
                                            currentMasterBiasEntry[4] = masterBiasFrameCFA[3];
                                        }
                                    }

                                    filteredMasterBiasFramesArray.add(currentMasterBiasEntry);
                                    currentMasterBiasEntry = null;
                                }
                                
                            } else if (lightChannels == null && lightSessions != null) {
                                
                                // Session-only case mirrors the channel case, with "all sessions"
                                // as the wildcard; if biasSessions is null the inner loop never
                                // runs and the bias row is dropped.
                                boolean match = false;
                                
                                for (int z = 0; z < lightSessions.length; z++) {
                                    for (int v = 0; biasSessions != null && v < biasSessions.length; v++) {
                                        // As with channels, | evaluates both comparisons, so
                                        // session arrays must not contain null elements.
                                        if (lightSessions[z].equals(biasSessions[v]) | biasSessions[v].equals("all sessions")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterBiasEntry = new Object[5];                    
                                    currentMasterBiasEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterBiasEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterBiasEntry[2] = (double) lightFrameInfoArray[r][3];

                                    int[] masterBiasFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterBiasEntry[3] = 0;
                                    currentMasterBiasEntry[4] = 0;

                                    if (masterBiasFrameCFA != null) {

                                        if (masterBiasFrameCFA.length == 2) {
                                            currentMasterBiasEntry[3] = masterBiasFrameCFA[0];
                                            currentMasterBiasEntry[4] = masterBiasFrameCFA[1];
                                        } 
                                        else if (masterBiasFrameCFA.length == 4) {
                                            currentMasterBiasEntry[3] = masterBiasFrameCFA[2];
                                            currentMasterBiasEntry[4] = masterBiasFrameCFA[3];
                                        }
                                    }

                                    filteredMasterBiasFramesArray.add(currentMasterBiasEntry);
                                    currentMasterBiasEntry = null;
                                }
                            } else {
                                
                                // With both restrictions set, a bias row must match on channel and
                                // on session. The two searches run independently, so a bias
                                // listing "all channels" but sharing no session is still dropped.
                                if (lightChannels != null && lightSessions != null) {
                                    
                                    boolean matchLightChannel = false;
                                
                                    for (int z = 0; z < lightChannels.length; z++) {
                                        for (int v = 0; biasChannels != null && v < biasChannels.length; v++) {
                                            if (lightChannels[z].equals(biasChannels[v]) | biasChannels[v].equals("all channels")) {
                                                matchLightChannel = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightChannel) {
                                            break;
                                        }
                                    }
                                    
                                    boolean matchLightSession = false;
                                
                                    for (int z = 0; z < lightSessions.length; z++) {
                                        for (int v = 0; biasSessions != null && v < biasSessions.length; v++) {
                                            if (lightSessions[z].equals(biasSessions[v]) | biasSessions[v].equals("all sessions")) {
                                                matchLightSession = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightSession) {
                                            break;
                                        }
                                    }
                                    
                                    // Both flags must be true; a channel match or a session match
                                    // on its own adds nothing.
                                    if (matchLightSession && matchLightChannel) {
                                        Object[] currentMasterBiasEntry = new Object[5];                    
                                        currentMasterBiasEntry[0] = (File) lightFrameInfoArray[r][2];
                                        currentMasterBiasEntry[1] = (String) lightFrameInfoArray[r][16];
                                        currentMasterBiasEntry[2] = (double) lightFrameInfoArray[r][3];

                                        int[] masterBiasFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                        currentMasterBiasEntry[3] = 0;
                                        currentMasterBiasEntry[4] = 0;

                                        if (masterBiasFrameCFA != null) {

                                            if (masterBiasFrameCFA.length == 2) {
                                                currentMasterBiasEntry[3] = masterBiasFrameCFA[0];
                                                currentMasterBiasEntry[4] = masterBiasFrameCFA[1];
                                            } 
                                            else if (masterBiasFrameCFA.length == 4) {
                                                currentMasterBiasEntry[3] = masterBiasFrameCFA[2];
                                                currentMasterBiasEntry[4] = masterBiasFrameCFA[3];
                                            }
                                        }

                                        filteredMasterBiasFramesArray.add(currentMasterBiasEntry);
                                        currentMasterBiasEntry = null;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Checkpoint between candidate passes; a cancellation here abandons the partly
                // filled result table.
                if (isCancelled()) {
                    return null;
                }
                
                // Progress returns to 92 for each frame row, so with several rows the value cycles
                // from 92 to 98, and propertyChange fires again on each change.
                setProgress(Math.min(92, 100));
                
                //UPDATE DARK ARRAYS
                ArrayList<Object[]> filteredMasterDarkFramesArray = new ArrayList<Object[]>();

                for (int r = 0; r < lightFrameInfoArray.length; r++) {
                    // Dark pass: keeps types starting with frameTypes[8] that do not contain
                    // frameTypes[12] anywhere in the string, and only when column 0 is true. A
                    // type string matching both is excluded.
                    if (((String) lightFrameInfoArray[r][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && 
                            !((String) lightFrameInfoArray[r][1]).contains(AstroPixelProcessor.frameTypes[12]) && 
                            ((Boolean) lightFrameInfoArray[r][0]) == true) {
                        
                        String[] darkChannels = null;
                        String[] darkSessions = null;
                        
                        if (lightFrameInfoArray1 != null) {
                            
                            String currentDarkPath = ((File) lightFrameInfoArray[r][2]).toString();
                            
                            for (int k = 0; k < lightFrameInfoArray1.length; k++) {
                                
                                if (currentDarkPath.equals(((File) lightFrameInfoArray1[k][0]).toString())) {
                                    
                                    if (lightFrameInfoArray1[k][1] != null) {
                                        darkChannels = (String[]) lightFrameInfoArray1[k][1];
                                    }
                                    
                                    if (lightFrameInfoArray1[k][2] != null) {
                                        darkSessions = (String[]) lightFrameInfoArray1[k][2];
                                    }
                                    
                                    break;
                                }
                            }
                        }
                        
                        // Same three-way channel and session rule as the bias pass, applied to the
                        // dark row's own restrictions.
                        if (lightChannels == null && lightSessions == null) {
                            
                            // Dark entries are six wide: the bias layout with the column 4 double
                            // inserted at index 3, which shifts the CFA width and height to
                            // indexes 4 and 5.
                            Object[] currentMasterDarkFrameEntry = new Object[6];
                            currentMasterDarkFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                            currentMasterDarkFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                            currentMasterDarkFrameEntry[2] = (double) lightFrameInfoArray[r][3];
                            currentMasterDarkFrameEntry[3] = (double) lightFrameInfoArray[r][4];

                            int[] masterDarkFrameCFA = (int[]) lightFrameInfoArray[r][14];

                            currentMasterDarkFrameEntry[4] = 0;
                            currentMasterDarkFrameEntry[5] = 0;

                            if (masterDarkFrameCFA != null) {
                                if (masterDarkFrameCFA.length == 2) {
                                    currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[0];
                                    currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[1];
                                } 
                                else if (masterDarkFrameCFA.length == 4) {
                                    currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[2];
                                    currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[3];
                                }
                            }

                            filteredMasterDarkFramesArray.add(currentMasterDarkFrameEntry);
                            currentMasterDarkFrameEntry = null;
                        
                        } else {
                            // Channel-only case: the dark row is kept when any of its channels
                            // equals a frame channel or is "all channels"; a dark row without
                            // channels is dropped.
                            if (lightChannels != null && lightSessions == null) {
                                
                                boolean match = false;
                                
                                for (int z = 0; z < lightChannels.length; z++) {
                                    for (int v = 0; darkChannels != null && v < darkChannels.length; v++) {
                                        if (lightChannels[z].equals(darkChannels[v]) | darkChannels[v].equals("all channels")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterDarkFrameEntry = new Object[6];
                                    currentMasterDarkFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterDarkFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterDarkFrameEntry[2] = (double) lightFrameInfoArray[r][3];
                                    currentMasterDarkFrameEntry[3] = (double) lightFrameInfoArray[r][4];

                                    int[] masterDarkFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterDarkFrameEntry[4] = 0;
                                    currentMasterDarkFrameEntry[5] = 0;

                                    if (masterDarkFrameCFA != null) {
                                        if (masterDarkFrameCFA.length == 2) {
                                            currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[0];
                                            currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[1];
                                        } 
                                        else if (masterDarkFrameCFA.length == 4) {
                                            currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[2];
                                            currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[3];
                                        }
                                    }

                                    filteredMasterDarkFramesArray.add(currentMasterDarkFrameEntry);
                                    currentMasterDarkFrameEntry = null;
                                }
                                
                            } 
                            else if (lightChannels == null && lightSessions != null) {
                                
                                // Session-only case, with "all sessions" as the wildcard; a dark
                                // row without sessions is dropped.
                                boolean match = false;
                                
                                for (int z = 0; z < lightSessions.length; z++) {
                                    for (int v = 0; darkSessions != null && v < darkSessions.length; v++) {
                                        if (lightSessions[z].equals(darkSessions[v]) | darkSessions[v].equals("all sessions")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterDarkFrameEntry = new Object[6];
                                    currentMasterDarkFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterDarkFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterDarkFrameEntry[2] = (double) lightFrameInfoArray[r][3];
                                    currentMasterDarkFrameEntry[3] = (double) lightFrameInfoArray[r][4];

                                    int[] masterDarkFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterDarkFrameEntry[4] = 0;
                                    currentMasterDarkFrameEntry[5] = 0;

                                    if (masterDarkFrameCFA != null) {
                                        if (masterDarkFrameCFA.length == 2) {
                                            currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[0];
                                            currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[1];
                                        } 
                                        else if (masterDarkFrameCFA.length == 4) {
                                            currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[2];
                                            currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[3];
                                        }
                                    }

                                    filteredMasterDarkFramesArray.add(currentMasterDarkFrameEntry);
                                    currentMasterDarkFrameEntry = null;
                            } } else {           
                                // The dark row must match on both channel and session, exactly as
                                // in the bias pass.
                                if (lightChannels != null && lightSessions != null) {
                                    
                                    boolean matchLightChannel = false;
                                
                                    for (int z = 0; z < lightChannels.length; z++) {
                                        for (int v = 0; darkChannels != null && v < darkChannels.length; v++) {
                                            if (lightChannels[z].equals(darkChannels[v]) | darkChannels[v].equals("all channels")) {
                                                matchLightChannel = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightChannel) {
                                            break;
                                        }
                                    }
                                    
                                    boolean matchLightSession = false;
                                
                                    for (int z = 0; z < lightSessions.length; z++) {
                                        for (int v = 0; darkSessions != null && v < darkSessions.length; v++) {
                                            if (lightSessions[z].equals(darkSessions[v]) | darkSessions[v].equals("all sessions")) {
                                                matchLightSession = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightSession) {
                                            break;
                                        }
                                    }
                                    
                                    if (matchLightSession && matchLightChannel) {
                                        Object[] currentMasterDarkFrameEntry = new Object[6];
                                        currentMasterDarkFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                        currentMasterDarkFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                        currentMasterDarkFrameEntry[2] = (double) lightFrameInfoArray[r][3];
                                        currentMasterDarkFrameEntry[3] = (double) lightFrameInfoArray[r][4];

                                        int[] masterDarkFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                        currentMasterDarkFrameEntry[4] = 0;
                                        currentMasterDarkFrameEntry[5] = 0;

                                        if (masterDarkFrameCFA != null) {
                                            if (masterDarkFrameCFA.length == 2) {
                                                currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[0];
                                                currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[1];
                                            } 
                                            else if (masterDarkFrameCFA.length == 4) {
                                                currentMasterDarkFrameEntry[4] = masterDarkFrameCFA[2];
                                                currentMasterDarkFrameEntry[5] = masterDarkFrameCFA[3];
                                            }
                                        }

                                        filteredMasterDarkFramesArray.add(currentMasterDarkFrameEntry);
                                        currentMasterDarkFrameEntry = null;
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                // Progress 93 marks the end of the dark pass for this frame row.
                setProgress(Math.min(93, 100));
                
                //UPDATE FLAT ARRAYS
                ArrayList<Object[]> filteredMasterFlatFramesArray = new ArrayList<Object[]>();

                // Flat pass: enabled rows whose type starts with frameTypes[7], filtered by the
                // same channel and session rules. Its entries use the five-element bias layout.
                for (int r = 0; r < lightFrameInfoArray.length; r++) {
                    if (((String) lightFrameInfoArray[r][1]).startsWith(AstroPixelProcessor.frameTypes[7]) && ((Boolean) lightFrameInfoArray[r][0]) == true) {
                        
                        String[] flatChannels = null;
                        String[] flatSessions = null;
                        
                        if (lightFrameInfoArray1 != null) {
                            
                            String currentFlatPath = ((File) lightFrameInfoArray[r][2]).toString();
                            
                            for (int k = 0; k < lightFrameInfoArray1.length; k++) {
                                
                                if (currentFlatPath.equals(((File) lightFrameInfoArray1[k][0]).toString())) {
                                    
                                    if (lightFrameInfoArray1[k][1] != null) {
                                        flatChannels = (String[]) lightFrameInfoArray1[k][1];
                                    }
                                    
                                    if (lightFrameInfoArray1[k][2] != null) {
                                        flatSessions = (String[]) lightFrameInfoArray1[k][2];
                                    }
                                    
                                    break;
                                }
                            }
                        }
                        
                        // A frame with no restrictions takes every enabled flat row as a
                        // candidate.
                        if (lightChannels == null && lightSessions == null) {
                            
                            Object[] currentMasterFlatFrameEntry = new Object[5];
                            currentMasterFlatFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                            currentMasterFlatFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                            currentMasterFlatFrameEntry[2] = (double) lightFrameInfoArray[r][3];

                            int[] masterFlatFrameCFA = (int[]) lightFrameInfoArray[r][14];

                            currentMasterFlatFrameEntry[3] = 0;
                            currentMasterFlatFrameEntry[4] = 0;

                            if (masterFlatFrameCFA != null) {
                                if (masterFlatFrameCFA.length == 2) {
                                    currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[0];
                                    currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[1];
                                } 
                                else if (masterFlatFrameCFA.length == 4) {
                                    currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[2];
                                    currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[3];
                                }
                            }

                            filteredMasterFlatFramesArray.add(currentMasterFlatFrameEntry);
                            currentMasterFlatFrameEntry = null;
                        
                        } else {
                            // Channel-only frames keep a flat row only when its channel list
                            // overlaps theirs or contains "all channels".
                            if (lightChannels != null && lightSessions == null) {
                                
                                boolean match = false;
                                
                                for (int z = 0; z < lightChannels.length; z++) {
                                    for (int v = 0; flatChannels != null && v < flatChannels.length; v++) {
                                        if (lightChannels[z].equals(flatChannels[v]) | flatChannels[v].equals("all channels")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterFlatFrameEntry = new Object[5];
                                    currentMasterFlatFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterFlatFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterFlatFrameEntry[2] = (double) lightFrameInfoArray[r][3];

                                    int[] masterFlatFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterFlatFrameEntry[3] = 0;
                                    currentMasterFlatFrameEntry[4] = 0;

                                    if (masterFlatFrameCFA != null) {
                                        if (masterFlatFrameCFA.length == 2) {
                                            currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[0];
                                            currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[1];
                                        } 
                                        else if (masterFlatFrameCFA.length == 4) {
                                            currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[2];
                                            currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[3];
                                        }
                                    }

                                    filteredMasterFlatFramesArray.add(currentMasterFlatFrameEntry);
                                    currentMasterFlatFrameEntry = null;
                                }
                                
                            } else if (lightChannels == null && lightSessions != null) {
                                
                                // Session-only frames keep a flat row only when its session list
                                // overlaps theirs or contains "all sessions".
                                boolean match = false;
                                
                                for (int z = 0; z < lightSessions.length; z++) {
                                    for (int v = 0; flatSessions != null && v < flatSessions.length; v++) {
                                        if (lightSessions[z].equals(flatSessions[v]) | flatSessions[v].equals("all sessions")) {
                                            match = true;
                                            break;
                                        }
                                    }   
                                    
                                    if (match) {
                                        break;
                                    }
                                }
                                
                                if (match) {
                                    Object[] currentMasterFlatFrameEntry = new Object[5];
                                    currentMasterFlatFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                    currentMasterFlatFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                    currentMasterFlatFrameEntry[2] = (double) lightFrameInfoArray[r][3];

                                    int[] masterFlatFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                    currentMasterFlatFrameEntry[3] = 0;
                                    currentMasterFlatFrameEntry[4] = 0;

                                    if (masterFlatFrameCFA != null) {
                                        if (masterFlatFrameCFA.length == 2) {
                                            currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[0];
                                            currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[1];
                                        } 
                                        else if (masterFlatFrameCFA.length == 4) {
                                            currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[2];
                                            currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[3];
                                        }
                                    }

                                    filteredMasterFlatFramesArray.add(currentMasterFlatFrameEntry);
                                    currentMasterFlatFrameEntry = null;
                            } } else {           
                                // Frames with both restrictions keep a flat row only when it
                                // matches on both.
                                if (lightChannels != null && lightSessions != null) {
                                    
                                    boolean matchLightChannel = false;
                                
                                    for (int z = 0; z < lightChannels.length; z++) {
                                        for (int v = 0; flatChannels != null && v < flatChannels.length; v++) {
                                            if (lightChannels[z].equals(flatChannels[v]) | flatChannels[v].equals("all channels")) {
                                                matchLightChannel = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightChannel) {
                                            break;
                                        }
                                    }
                                    
                                    boolean matchLightSession = false;
                                
                                    for (int z = 0; z < lightSessions.length; z++) {
                                        for (int v = 0; flatSessions != null && v < flatSessions.length; v++) {
                                            if (lightSessions[z].equals(flatSessions[v]) | flatSessions[v].equals("all sessions")) {
                                                matchLightSession = true;
                                                break;
                                            }
                                        }   

                                        if (matchLightSession) {
                                            break;
                                        }
                                    }
                                    
                                    if (matchLightSession && matchLightChannel) {
                                        Object[] currentMasterFlatFrameEntry = new Object[5];
                                        currentMasterFlatFrameEntry[0] = (File) lightFrameInfoArray[r][2];
                                        currentMasterFlatFrameEntry[1] = (String) lightFrameInfoArray[r][16];
                                        currentMasterFlatFrameEntry[2] = (double) lightFrameInfoArray[r][3];

                                        int[] masterFlatFrameCFA = (int[]) lightFrameInfoArray[r][14];

                                        currentMasterFlatFrameEntry[3] = 0;
                                        currentMasterFlatFrameEntry[4] = 0;

                                        if (masterFlatFrameCFA != null) {
                                            if (masterFlatFrameCFA.length == 2) {
                                                currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[0];
                                                currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[1];
                                            } 
                                            else if (masterFlatFrameCFA.length == 4) {
                                                currentMasterFlatFrameEntry[3] = masterFlatFrameCFA[2];
                                                currentMasterFlatFrameEntry[4] = masterFlatFrameCFA[3];
                                            }
                                        }

                                        filteredMasterFlatFramesArray.add(currentMasterFlatFrameEntry);
                                        currentMasterFlatFrameEntry = null;
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                setProgress(Math.min(95, 100));

                //UPDATE BAD PIXEL MAP ARRAYS
                ArrayList<Object[]> filteredMasterBadPixelMapFramesArray = new ArrayList<Object[]>();

                // Bad pixel map candidates are every enabled row of type frameTypes[6]; unlike the
                // other three passes, no channel or session lookup is made.
                for (int r = 0; r < lightFrameInfoArray.length; r++) {
                    if (((String) lightFrameInfoArray[r][1]).startsWith(AstroPixelProcessor.frameTypes[6]) && ((Boolean) lightFrameInfoArray[r][0]) == true) {
                        
                        Object[] currentMasterBadPixelMapEntry = new Object[5];
                        currentMasterBadPixelMapEntry[0] = (File) lightFrameInfoArray[r][2];
                        currentMasterBadPixelMapEntry[1] = (String) lightFrameInfoArray[r][16];
                        // Index 2 here holds the column 12 String, not the column 3 double that
                        // the bias, dark and flat entries carry at that index.
                        currentMasterBadPixelMapEntry[2] = (String) lightFrameInfoArray[r][12];

                        int[] masterBadPixelMapFrameCFA = (int[]) lightFrameInfoArray[r][14];

                        currentMasterBadPixelMapEntry[3] = 0;
                        currentMasterBadPixelMapEntry[4] = 0;

                        if (masterBadPixelMapFrameCFA != null) {
                            if (masterBadPixelMapFrameCFA.length == 2) {
                                currentMasterBadPixelMapEntry[3] = masterBadPixelMapFrameCFA[0];
                                currentMasterBadPixelMapEntry[4] = masterBadPixelMapFrameCFA[1];
                            } 
                            else if (masterBadPixelMapFrameCFA.length == 4) {
                                currentMasterBadPixelMapEntry[3] = masterBadPixelMapFrameCFA[2];
                                currentMasterBadPixelMapEntry[4] = masterBadPixelMapFrameCFA[3];
                            }
                        }

                        filteredMasterBadPixelMapFramesArray.add(currentMasterBadPixelMapEntry);
                        currentMasterBadPixelMapEntry = null;
                    }
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                // Progress 96 marks the point where all four candidate lists are complete for this
                // frame.
                setProgress(Math.min(96, 100));

                //FETCH AND ASSIGN CURRENT MATCHED ENTRIES
                
                MasterCalibrationFrameMatcher matcher = new MasterCalibrationFrameMatcher(
                        filteredMasterBiasFramesArray, 
                        filteredMasterDarkFramesArray, 
                        filteredMasterFlatFramesArray, 
                        filteredMasterBadPixelMapFramesArray, 
                        lightExposure, 
                        lightTemperature,
                        lightFilter, //lightFrameInfoArray[i][12] = lightFilter
                        currentCFAWidth, 
                        currentCFAHeight,
                        (File) calibratedLightFrameInfoArray[i][0], 
                        com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[0],
                        CalibrationPanel.darkScaling);

                // Starts the matcher, and this thread then polls isDone every millisecond.
                // Whenever the progress monitor or this worker is cancelled, the matcher is
                // cancelled too.
                matcher.execute();

                while (!matcher.isDone()) {

                    try {
                        Thread.sleep(1);
                    } 
                    
                    catch (InterruptedException ignore) {
                        // An interrupt while sleeping is turned into cancelling this worker, and
                        // the check below then cancels the matcher.
                        cancel(true);
                    }

                    // Polled directly here because propertyChange reacts only to progress changes,
                    // and none happen while the matcher runs.
                    if (IntegrationController2.progressMonitor.isCancelled()) {

                        cancel(true);
                    }
                    
                    if (isCancelled()) {
                        
                        matcher.cancel(true);
                        matcher = null;
                    }
                }

                //THIS RETURNS INSTANTLY SINCE WE WAITED FOR DONE ()

                Object[] matchedEntry = null;

                try {
                    // The result is expected to hold at least eight elements, which are copied
                    // into columns 1 to 8 below.
                    matchedEntry = (Object[]) matcher.get();
                } 
                catch (InterruptedException ignore) {
                    cancel(true);
                } 
                catch (ExecutionException e) {
                    // A matcher failure is shown in a dialog and turned into cancellation, so the
                    // checkpoint below returns null before matchedEntry is read.
                    WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
                    cancel(true);
                } 
                catch (CancellationException ignore) {                            
                    // A cancelled matcher also cancels this worker, so the checkpoint below ends
                    // the run.
                    cancel(true);
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                setProgress(Math.min(97, 100));
                
                matcher = null;

                // Columns 1, 3, 5 and 7 are read below as Files named in the bias, dark, flat and
                // bad pixel map messages; columns 2, 4, 6 and 8 are copied without being read in
                // this method.
                calibratedLightFrameInfoArray[i][1] = matchedEntry[0];
                calibratedLightFrameInfoArray[i][2] = matchedEntry[1];
                calibratedLightFrameInfoArray[i][3] = matchedEntry[2];
                calibratedLightFrameInfoArray[i][4] = matchedEntry[3];
                calibratedLightFrameInfoArray[i][5] = matchedEntry[4];
                calibratedLightFrameInfoArray[i][6] = matchedEntry[5];
                calibratedLightFrameInfoArray[i][7] = matchedEntry[6];
                calibratedLightFrameInfoArray[i][8] = matchedEntry[7];
                
                matchedEntry = null;

                //Column 9 is switched off when no master bias or master dark was matched
                if (calibratedLightFrameInfoArray[i][1] == null || calibratedLightFrameInfoArray[i][3] == null) {

                    calibratedLightFrameInfoArray[i][9] = false;
                    calibratedLightFrameInfoArray[i][10] = null;
                } 
                else {

                    // Otherwise the panel's current dark-scaling setting is kept; column 10 stays
                    // null in both branches.
                    calibratedLightFrameInfoArray[i][9] = CalibrationPanel.darkScaling;
                    calibratedLightFrameInfoArray[i][10] = null;
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                setProgress(Math.min(98, 100));

                //READOUT matches
                String biasMessage = new String("");

                // Each message part stays empty unless its column holds a File. The bias, dark and
                // flat parts end with a line separator, while the bad pixel map part does not.
                if (calibratedLightFrameInfoArray[i][1] != null) {
                    biasMessage = "2) CALIBRATE: frame: " + 
                            ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                            " MasterBias :" + 
                            ((File) calibratedLightFrameInfoArray[i][1]).getName() + 
                            System.lineSeparator();
                }

                String flatMessage = new String("");

                if (calibratedLightFrameInfoArray[i][5] != null) {
                    flatMessage = "2) CALIBRATE: frame: " + 
                            ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                            " MasterFlat :" + 
                            ((File) calibratedLightFrameInfoArray[i][5]).getName() + 
                            System.lineSeparator();
                }
                
                String badPixelMapMessage = new String("");
                
                if (calibratedLightFrameInfoArray[i][7] != null) {
                    badPixelMapMessage = "2) CALIBRATE: frame: " + 
                            ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                            " Bad Pixel Map :" + 
                            ((File) calibratedLightFrameInfoArray[i][7]).getName();
                }

                String darkMessage = new String("");
                
                if (calibratedLightFrameInfoArray[i][3] != null) {

                    // Column 9 is unboxed here, so it must hold a Boolean whenever column 3 is
                    // set; the branch above always stores false or CalibrationPanel.darkScaling before this
                    // point.
                    if ((boolean) calibratedLightFrameInfoArray[i][9] == true) {
                        // With scaling on, the dark line gains a suffix. For example, frame a.fit
                        // with dark d.fit gives "2) CALIBRATE: frame: a.fit MasterDark :d.fit
                        // applying dark frame scaling..." and then a line separator.
                        darkMessage = 
                            "2) CALIBRATE: frame: " + 
                            ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                            " MasterDark :" + 
                            ((File) calibratedLightFrameInfoArray[i][3]).getName() + 
                            " applying dark frame scaling..." + 
                            System.lineSeparator();
                        
                    } else {
                        darkMessage = 
                            "2) CALIBRATE: frame: " + 
                            ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                            " MasterDark :" + 
                            ((File) calibratedLightFrameInfoArray[i][3]).getName() + 
                            System.lineSeparator();
                    }
                }
                
                // The header line comes first, then the bias, dark, flat and bad pixel map parts
                // in that order.
                String message = 
                        "2) CALIBRATE: found master calibration frames for frame: " + 
                        ((File) calibratedLightFrameInfoArray[i][0]).getName() + 
                        System.lineSeparator() + 
                        biasMessage + 
                        darkMessage + 
                        flatMessage +
                        badPixelMapMessage;
                        
                // The candidate lists are dropped here; fresh ones are built on the next
                // frameTypes[0] row.
                filteredMasterBiasFramesArray = null;
                filteredMasterDarkFramesArray = null;
                filteredMasterFlatFramesArray = null;
                filteredMasterBadPixelMapFramesArray = null;
                selectedMasterBiasFrame = null;
                selectedMasterDarkFrame = null;
                selectedMasterFlatFrame = null;
                selectedMasterBadPixelMapFrame = null;
                
                String calibrationMessage = new String (message);
                // The same text goes to the console panel and, through sendToConsole with the
                // writeLineToConsoleString command, to the progress monitor.
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(calibrationMessage);
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, calibrationMessage, null, 0, 0);
                
                message = null;
                calibrationMessage = null;
                
            } else {

                // Rows that are not of type frameTypes[0] keep only their File. Column 9 is null
                // here, unlike matched rows, where it always holds a Boolean.
                calibratedLightFrameInfoArray[i][1] = null;
                calibratedLightFrameInfoArray[i][2] = null;
                calibratedLightFrameInfoArray[i][3] = null;
                calibratedLightFrameInfoArray[i][4] = null;
                calibratedLightFrameInfoArray[i][5] = null;
                calibratedLightFrameInfoArray[i][6] = null;
                calibratedLightFrameInfoArray[i][7] = null;
                calibratedLightFrameInfoArray[i][8] = null;
                calibratedLightFrameInfoArray[i][9] = null;
                calibratedLightFrameInfoArray[i][10] = null;
            }
        }
        
        // Final checkpoint: even with every row finished, a cancellation at this point discards
        // the table.
        if (isCancelled()) {
            return null;
        }
        
        setProgress(Math.min(99, 100));
        
        // The finished table reaches done through get.
        return calibratedLightFrameInfoArray;
    }
    
    /**
     * Runs on the Swing event thread after calibrate ends. On success it stores the table and
     * clears IntegrationController.processingRunning. On interruption, an exception from
     * calibrate, or cancellation, it instead cancels the panel's running tasks and logs the step,
     * leaving calibrationDetails and processingRunning as they were.
     */
    @Override
    public void done() {

        try {
            // When the worker was not cancelled, a null returned by an interrupted wait in
            // calibrate is stored here as is.
            IntegrationController.calibrationDetails = (Object[][]) get();
            IntegrationController.processingRunning = false;
        }
        
        catch (InterruptedException ignore) {
            // Interrupted get: the panel's queued tasks are cancelled and the step name is logged.
            controller.tasksQueued = true;
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
            
        } catch (ExecutionException e) {
            controller.tasksQueued = true;
            CalibrationPanel.cancelRunningTasks();
            // Exceptions thrown inside calibrate, such as a ClassCastException from an unexpected
            // column type, arrive here wrapped in ExecutionException.
            WorkerErrorDialog.showWorkerError(e, new String("CreateCalibrationDetails"));
            IntegrationController.appendLog(new String("2) CALIBRATE"));
            
        } catch (java.util.concurrent.CancellationException ignore) {
            // Thrown by get whenever this worker was cancelled, which covers every null return
            // that follows cancel(true).
            controller.tasksQueued = true;
            CalibrationPanel.cancelRunningTasks();

            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }

        // Repeats the assignment made in each catch block, so the flag is also set on the success
        // path.
        controller.tasksQueued = true;
    }

    @Override
    protected Object doInBackground() {

        // Runs on the SwingWorker background thread, so all the waiting, sleeping and matching in
        // calibrate stays off the event thread.
        return calibrate();
    }
}
