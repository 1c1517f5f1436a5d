/*
 * Runs registration descriptor work as a Swing background worker, handing each heavy step to a
 * single-thread executor and folding that step's progress into this worker's own 0–100 progress.
 * The work splits on computeNewDescriptors: when set, quality descriptors are built for one
 * polygon type, or in "auto" mode for triangles, quadrilaterals and pentagons in turn. Otherwise
 * the image is aligned against reference descriptors from descriptorInput, and "auto" mode falls
 * back from pentagons to quadrilaterals to triangles when a try fails or finds fewer than 64
 * matches. A missing descriptor set cancels the worker and sets
 * RegistrationPanel.registrationFailed. done then cancels any unfinished sub-task, shuts the
 * executor down and drops the large inputs.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

public class RegistrationTask extends SwingWorker implements PropertyChangeListener  {
    /**
     * Given to every sub-task and to each CalculationState.initialize call; set to null once a
     * branch of runRegistration finishes and again in done.
     */
    private Object referenceData[];
    private boolean computeNewDescriptors;
    /**
     * In alignment mode each element is cast to Object[]. Index 0 serves a single polygon type and
     * the triangle fallback in "auto" mode, index 1 serves quadrilaterals and index 2 serves
     * pentagons.
     */
    private Object[] descriptorInput; 
    /**
     * Holds the quality sub-task while it runs, so done can cancel it; reset to null after each
     * result is read.
     */
    private QualityDescriptorsTask qualityTask;
    /**
     * Holds the alignment sub-task while it runs, so done can cancel it; reset to null after each
     * result is read.
     */
    private AlignmentDescriptorsTask alignmentTask;
    /**
     * Volatile because runRegistration writes it on the worker thread while done reads it on the
     * event dispatch thread. runRegistration only nulls its local copy, so the field still reaches
     * done even after an early return.
     */
    private volatile ExecutorService executor;
    private boolean sameCameraOptics;
    private boolean flagC;
    private boolean flagD;
    /**
     * Goes to the CalculationState constructor when building descriptors, but to initialize when
     * aligning, where the constructor gets null instead.
     */
    private double weights[];
    private boolean flipAllowed;
    private String baseName;
    private String suffix;
    /**
     * Must be "triangles", "quadrilaterals", "pentagons" or "auto". Any other value leaves the
     * result null in both branches, and null makes equals throw inside doInBackground, which done
     * reports as an ExecutionException.
     */
    private String polygonType;
    /**
     * threshold, windowSize, iterations and mode are passed unchanged to every CalculationState
     * this worker creates.
     */
    private double threshold; 
    private int windowSize;
    private int iterations;
    private String mode;
        
    /** Creates a new instance of RegistrationTask */
    public RegistrationTask(Object[] referenceData, boolean computeNewDescriptors, Object[] descriptorInput, boolean sameCameraOptics, boolean flagC, boolean flagD, double[]weights, boolean flipAllowed, String baseName, String suffix, String polygonType, double threshold, int windowSize, int iterations, String mode) {
        // The arrays are stored by reference, not copied, so the caller must leave them unchanged
        // while the worker runs.
        this.referenceData = referenceData;
        this.computeNewDescriptors = computeNewDescriptors;
        this.descriptorInput = descriptorInput;
        this.sameCameraOptics = sameCameraOptics;
        this.flagC = flagC;
        this.flagD = flagD;
        this.weights = weights;
        this.flipAllowed = flipAllowed;
        this.baseName = baseName;
        this.suffix = suffix;
        this.polygonType = polygonType;
        this.threshold = threshold;
        this.windowSize = windowSize;
        this.iterations = iterations;
        this.mode = mode;
    }//RegistrationTask constructor
    
    //updates the registration progress bar in response to progress changes
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Fires only for listeners registered on a worker; SwingWorker delivers these events on
        // the event dispatch thread, so the progress bar is only touched there.
        if ("progress" == evt.getPropertyName()) {
            // setProgress takes an int from 0 to 100, so the boxed new value is always an Integer.
            int progress = (Integer) evt.getNewValue();
            AstroPixelProcessor.registrationProgressBar.setValue(progress);
        }//if the property changed where progress was changed
    }//propertyChange

    /**
     * Returns null on cancellation, on an interrupt during polling, or for an unknown polygon
     * type. When building descriptors it returns one result per polygon type (length 1, or 3 in
     * "auto" mode). When aligning it returns one CalculationState output array, whose element 11
     * is read as an Integer match count.
     */
    protected Object[] runRegistration() {
        if (isCancelled())
            return null;
        setProgress(1);
        // A single thread makes submitted sub-tasks run strictly one after another, which the
        // sequential polling below relies on.
        ExecutorService exec = executor = Executors.newSingleThreadExecutor();
        if (computeNewDescriptors) {
            Object[] result = null;
            // The sub-task's 0–100 progress is mapped into 10–99; for example, a sub-task at 50
            // gives 10 + 44.5, truncated to 54. setProgress(100) is only called once the whole
            // branch is done.
            if ((polygonType.equals("triangles")) | (polygonType.equals("quadrilaterals")) | (polygonType.equals("pentagons"))) {
                CalculationState descBuilder = new CalculationState(sameCameraOptics, flagC, flagD, weights, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                setProgress(10);
                qualityTask = new QualityDescriptorsTask(descBuilder, referenceData, polygonType);
                exec.submit(qualityTask);
                // Busy-polls every millisecond so this worker can forward progress; an interrupt
                // here returns null at once and the executor is shut down in done.
                while (!qualityTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (10 + qualityTask.getProgress() * .89));                
                }//while
                // get() does not block here because the loop has already seen isDone; if it
                // throws, result[0] stays null and is handled as a failure below.
                result = new Object[1];
                try {
                    result[0] = qualityTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));
                } catch (CancellationException e) {
                }//try-catch
                // cancel(true) makes isCancelled true, so the check that follows returns null and
                // done receives a CancellationException.
                if (result[0] == null) {
                    this.cancel(true);
                    RegistrationPanel.registrationFailed = true;
                }//if
                if (isCancelled())
                    return null;
                qualityTask = null;
            } else if (polygonType.equals("auto")) {
                // The three polygon runs share the progress range in bands of 10–40, 40–70 and
                // 70–99; for example, the quadrilateral run at 50 shows 40 + 15 = 55. Slots 0, 1
                // and 2 hold triangles, quadrilaterals and pentagons.
                result = new Object[3];
                CalculationState descBuilder = new CalculationState(sameCameraOptics, flagC, flagD, weights, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                setProgress(10);
                qualityTask = new QualityDescriptorsTask(descBuilder, referenceData, "triangles");
                exec.submit(qualityTask);
                while (!qualityTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (10 + qualityTask.getProgress() * .30));                
                }//while
                try {
                    result[0] = qualityTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));
                } catch (CancellationException e) {
                }//try-catch
                qualityTask = null;
                if (result[0] == null) {
                    this.cancel(true);
                    RegistrationPanel.registrationFailed = true;
                }//if
                if (isCancelled())
                    return null;
                // A new CalculationState is built for each polygon type so no state from the
                // previous run carries over.
                descBuilder = new CalculationState(sameCameraOptics, flagC, flagD, weights, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                qualityTask = new QualityDescriptorsTask(descBuilder, referenceData, "quadrilaterals");
                exec.submit(qualityTask);
                while (!qualityTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (40 + qualityTask.getProgress() * .30));                
                }//while
                try {
                    result[1] = qualityTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));
                } catch (CancellationException e) {
                }//try-catch
                qualityTask = null;
                if (result[1] == null) {
                    this.cancel(true);
                    RegistrationPanel.registrationFailed = true;
                }//if
                if (isCancelled())
                    return null;
                descBuilder = new CalculationState(sameCameraOptics, flagC, flagD, weights, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                qualityTask = new QualityDescriptorsTask(descBuilder, referenceData, "pentagons");
                exec.submit(qualityTask);
                while (!qualityTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (70 + qualityTask.getProgress() * .29));                
                }//while
                try {
                    result[2] = qualityTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateQualityRegistrationDescriptorsTask"));
                } catch (CancellationException e) {
                }//try-catch
                qualityTask = null;
                if (result[2] == null) {
                    this.cancel(true);
                    RegistrationPanel.registrationFailed = true;
                }//if
                if (isCancelled())
                    return null;
            }//if
            // referenceData is released and the executor shut down only after the last sub-task
            // has returned.
            referenceData = null;
            if (isCancelled())
                return null;
            setProgress(100);
            exec.shutdown();
            exec = null;
            return result;
        }//if
        else {
            Object[] result = null;
            if ((polygonType.equals("triangles")) | (polygonType.equals("quadrilaterals")) | (polygonType.equals("pentagons"))) {
                // Only element 0 of the reference descriptors is checked before alignment starts.
                Object[] referenceDescriptors = (Object[]) descriptorInput[0];
                if (referenceDescriptors[0] == null) {
                    this.cancel(true);
                    RegistrationPanel.registrationFailed = true;
                }//if
                if (isCancelled())
                    return null;
                // The constructor gets flagD false and null weights; the real flagD and weights
                // arrive through initialize along with the reference data, descriptors, baseName
                // and suffix.
                CalculationState descBuilder = new CalculationState(sameCameraOptics, flagC, false, null, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                setProgress(5);
                descBuilder.initialize(referenceData, referenceDescriptors, flagD, weights, baseName, suffix);
                referenceDescriptors = null;
                // Safe to drop here because the single-type path never reads descriptorInput
                // again; the "auto" path keeps it for its fallbacks.
                descriptorInput = null;
                if (isCancelled())
                    return null;
                alignmentTask = new AlignmentDescriptorsTask(descBuilder, referenceData, flipAllowed, polygonType);
                exec.submit(alignmentTask);
                while (!alignmentTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (10 + alignmentTask.getProgress() * .89));                
                }//while
                // success stays false when get throws, so a failed or cancelled sub-task takes the
                // emptyOutputs path.
                boolean success = false;
                try {
                    success = (Boolean) alignmentTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                } catch (CancellationException e) {
                }//try-catch
                alignmentTask = null;
                if (isCancelled())
                    return null;
                Object[][] outputs = new Object[1][];
                // Both outcomes clear descBuilder after taking its outputs and shut the executor
                // down, so the shutdown at the end of the method is skipped for this path.
                if (!success) {
                    outputs[0] = descBuilder.emptyOutputs();
                    descBuilder.clear();
                    if (isCancelled())
                        return null;
                    setProgress(100);
                    exec.shutdown();
                    exec = null;
                } else {
                    outputs[0] = descBuilder.packResults();
                    descBuilder.clear();
                    if (isCancelled())
                        return null;
                    setProgress(100);
                    exec.shutdown();
                    exec = null;
                }//if
                result = outputs[0];
            } else if (polygonType.equals("auto")) {
                // Slots 0, 1 and 2 hold the pentagon, quadrilateral and triangle attempts, the
                // reverse of the order used when building descriptors.
                Object[][] outputs = new Object[3][];
                Object[] referenceDescriptors = (Object[]) descriptorInput[2];
                // Every pentagon reference descriptor must be non-null before anything runs; the
                // quadrilateral and triangle sets read later are not checked this way.
                for (int i = 0; i < referenceDescriptors.length; i++) {
                    if (referenceDescriptors[i] == null) {
                        this.cancel(true);
                        RegistrationPanel.registrationFailed = true;
                    }//if
                    if (isCancelled())
                        return null;
                }//for
                CalculationState descBuilder = new CalculationState(sameCameraOptics, flagC, false, null, threshold, windowSize, iterations, mode);
                if (isCancelled())
                    return null;
                setProgress(5);
                descBuilder.initialize(referenceData, referenceDescriptors, flagD, weights, baseName, suffix);
                referenceDescriptors = null;
                if (isCancelled())
                    return null;
                // Each attempt restarts the bar at 5, then 10–99, and ends it at 100, so the bar
                // jumps back when a fallback starts.
                alignmentTask = new AlignmentDescriptorsTask(descBuilder, referenceData, flipAllowed, "pentagons");
                exec.submit(alignmentTask);
                while (!alignmentTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException e) {
                        return null;
                    }//try-catch            
                    setProgress((int) (10 + alignmentTask.getProgress() * .89));                
                }//while
                boolean success = false;
                try {
                    success = (Boolean) alignmentTask.get();
                }  catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                } catch (CancellationException e) {
                }//try-catch
                alignmentTask = null;
                if (isCancelled())
                    return null;
                boolean tryNextPolygon = false;
                if (!success) {
                    tryNextPolygon = true;
                    outputs[0] = descBuilder.emptyOutputs();
                    descBuilder.clear();
                    if (isCancelled())
                        return null;
                    setProgress(100);
                } else {
                    outputs[0] = descBuilder.packResults();
                    descBuilder.clear();
                    // Even a successful pentagon alignment triggers the next polygon when element
                    // 11 is under 64; for example, 40 matches moves on to quadrilaterals.
                    if ((Integer) outputs[0][11] < 64)
                        tryNextPolygon = true;
                    if (isCancelled())
                        return null;
                    setProgress(100);
                }//if
                if (tryNextPolygon) {
                    referenceDescriptors = (Object[]) descriptorInput[1];
                    descBuilder = new CalculationState(sameCameraOptics, flagC, false, null, threshold, windowSize, iterations, mode);
                    if (isCancelled())
                        return null;
                    setProgress(5);    
                    descBuilder.initialize(referenceData, referenceDescriptors, flagD, weights, baseName, suffix);
                    referenceDescriptors = null;
                    if (isCancelled())
                        return null;
                    alignmentTask = new AlignmentDescriptorsTask(descBuilder, referenceData, flipAllowed, "quadrilaterals");
                    exec.submit(alignmentTask); 
                    while (!alignmentTask.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch(InterruptedException e) {
                            return null;
                        }//try-catch            
                        setProgress((int) (10 + alignmentTask.getProgress() * .89));                
                    }//while
                    boolean success1 = false;
                    try {
                        success1 = (Boolean) alignmentTask.get();
                    }  catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                    } catch (CancellationException e) {
                    }//try-catch
                    alignmentTask = null;
                    if (isCancelled())
                        return null;
                    // Reset so the triangle run depends only on the quadrilateral outcome.
                    tryNextPolygon = false;
                    if (!success1) {
                        tryNextPolygon = true;
                        outputs[1] = descBuilder.emptyOutputs();
                        descBuilder.clear();
                        if (isCancelled())
                            return null;
                        setProgress(100);
                    } else {
                        outputs[1] = descBuilder.packResults();
                        descBuilder.clear();
                        if ((Integer) outputs[1][11] < 64) 
                            tryNextPolygon = true;
                        if (isCancelled())
                            return null;
                        setProgress(100);
                    }//if
                    if (tryNextPolygon) {
                        referenceDescriptors = (Object[]) descriptorInput[0];
                        descBuilder = new CalculationState(sameCameraOptics, flagC, false, null, threshold, windowSize, iterations, mode);
                        if (isCancelled())
                            return null;
                        setProgress(5);
                        descBuilder.initialize(referenceData, referenceDescriptors, flagD, weights, baseName, suffix);
                        referenceDescriptors = null;
                        if (isCancelled())
                            return null;
                        alignmentTask = new AlignmentDescriptorsTask(descBuilder, referenceData, flipAllowed, "triangles");
                        exec.submit(alignmentTask); 
                        while (!alignmentTask.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch(InterruptedException e) {
                                return null;
                            }//try-catch            
                            setProgress((int) (10 + alignmentTask.getProgress() * .89));                
                        }//while
                        boolean success2 = false;
                        try {
                            success2 = (Boolean) alignmentTask.get();
                        }  catch (InterruptedException e) {
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                        } catch (CancellationException e) {
                        }//try-catch
                        alignmentTask = null;
                        if (isCancelled())
                            return null;
                        if (!success2) {
                            outputs[2] = descBuilder.emptyOutputs();
                            descBuilder.clear();
                            if (isCancelled())
                                return null;
                            setProgress(100);
                        } else {
                            outputs[2] = descBuilder.packResults();
                            descBuilder.clear();
                            if (isCancelled())
                                return null;
                            setProgress(100);
                        }//if
                        // & binds tighter than |, so this matches either no success at all or
                        // triangles alone succeeding; both take the triangle outputs, which are
                        // emptyOutputs in the first case.
                        if ((!success2) & (!success1) & (!success) | (success2) & (!success1) & (!success)) {
                            result = outputs[2];
                        } else if ((!success2) & (success1) & (!success)) {
                            result = outputs[1];
                        } else if ((success2) & (success1) & (!success)) {
                            int matchCount2 = (Integer) outputs[2][11];
                            int matchCount1 = (Integer) outputs[1][11];
                            if (matchCount1 >= matchCount2) {
                                result = outputs[1];
                            } else {
                                result = outputs[2];
                            }//if
                        } else if ((!success2) & (!success1) & (success)) {
                            result = outputs[0];
                        } else if ((success2) & (!success1) & (success)) {
                            int matchCount2 = (Integer) outputs[2][11];
                            int matchCount0 = (Integer) outputs[0][11];
                            if (matchCount0 >= matchCount2) {                           
                                result = outputs[0];
                            } else {
                                result = outputs[2];
                            }//if
                        } else if ((!success2) & (success1) & (success)) {
                            int matchCount1 = (Integer) outputs[1][11];
                            int matchCount0 = (Integer) outputs[0][11];
                            if (matchCount0 >= matchCount1) {
                                result = outputs[0];
                            } else {
                                result = outputs[1];
                            }//if
                        } else if ((success2) & (success1) & (success)) {
                            int matchCount2 = (Integer) outputs[2][11];
                            int matchCount1 = (Integer) outputs[1][11];
                            int matchCount0 = (Integer) outputs[0][11];
                            if ((matchCount0 >= matchCount1) & (matchCount0 >= matchCount2)) {
                                result = outputs[0];
                            } else if ((matchCount1 >= matchCount2) & (matchCount1 >= matchCount0)) {
                                result = outputs[1];
                            } else {
                                result = outputs[2];
                            }//if
                        }//if
                    } else {
                        // Quadrilaterals succeeded with at least 64 matches, so their outputs are
                        // used without trying triangles and without comparing against the pentagon
                        // attempt.
                        result = outputs[1];
                    }//if
                } else {
                    // Pentagons succeeded with at least 64 matches, so no fallback ran.
                    result = outputs[0];
                }//if
            }//if
            referenceData = null;
            // Only the "auto" and unknown-type alignment paths still hold the executor here; the
            // single-type path has already shut it down and nulled exec.
            if (exec != null) {
                exec.shutdown();
                exec = null;
            }//if
            return result;
        }//if
    }//runRegistration
    
    @Override
    public void done() {
        try {
            get();
        } catch(InterruptedException e) {
            // A cancelled worker can reach done while a sub-task is still running, so only
            // unfinished sub-tasks are cancelled with interruption before the reference is
            // dropped.
            if (qualityTask != null) {
                if (!qualityTask.isDone())
                    qualityTask.cancel(true);
                qualityTask = null;
            }//if
            if (alignmentTask != null) {
                if (!alignmentTask.isDone())
                    alignmentTask.cancel(true);
                alignmentTask = null;
            }//if
        } catch(ExecutionException e) {
            if (qualityTask != null) {
                if (!qualityTask.isDone())
                    qualityTask.cancel(true);
                qualityTask = null;
            }//if
            if (alignmentTask != null) {
                if (!alignmentTask.isDone())
                    alignmentTask.cancel(true);
                alignmentTask = null;
            }//if
            WorkerErrorDialog.showWorkerError(e, new String("RegistrationTask"));
        } catch(CancellationException e) {
            if (qualityTask != null) {
                if (!qualityTask.isDone())
                    qualityTask.cancel(true);
                qualityTask = null;
            }//if
            if (alignmentTask != null) {
                if (!alignmentTask.isDone())
                    alignmentTask.cancel(true);
                alignmentTask = null;
            }//if
        }//try-catch
        // Also covers the early returns in runRegistration that skip their own shutdown; calling
        // shutdown on an executor that is already shut down has no further effect.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }//if
        // Drops the inputs so a finished worker that is still referenced elsewhere keeps none of
        // the large arrays alive.
        referenceData = null;
        descriptorInput = null;
        weights = null;
        baseName = null;
        suffix = null;
        polygonType = null;
    }//done

    /**
     * Runs on a background thread; its return value is what get() yields in done.
     */
    @Override
    protected Object doInBackground() {
        return runRegistration();
    }//doInBackground
}//RegistrationTask
