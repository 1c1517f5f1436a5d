/*
 * Watches in the background until the calibration run launched by CalibrationPanel has settled,
 * then tidies up on the Swing event thread. doInBackground polls every 500 ms, in a fixed order:
 * the static flags in CalibrationPanel, the owner's tasksQueued field, the single-task pool's
 * queue and the frame list state. done() then resets result columns and detaches and drops every
 * master-creation task. It also queues a frame details refresh and sets readyToRun so a new run
 * can start. The panel resets the flags read here before submitting this checker, because a stale
 * true flag would let a wait pass early.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Waits until all calibration tasks are finished and then cleans up.
 */
class CalibrationFinishedChecker extends SwingWorker
{
    /**
     * Panel that launched the run; its tasksQueued field is polled here and its flatsSelected
     * field is passed on in done().
     */
    final CalibrationPanel owner;

    CalibrationFinishedChecker(CalibrationPanel c)
    {
        super();
        owner = c;
    }

    /**
     * Each wait loop returns null as soon as its sleep is interrupted, as cancel(true) does, and
     * done() then learns of the cancellation through get(). started is awaited first because the
     * panel sets it only after submitting this checker, so the later flags are read only once the
     * launch has completed.
     */
    protected Void waitForCalibrations()
    {
        // Checked only once on entry; a cancellation after this point is noticed through the
        // InterruptedException caught in each loop.
        if (isCancelled() == true)
        {
            return null;
        }
        while (CalibrationPanel.started == false)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        while (CalibrationPanel.lightsFinished == false)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        while (CalibrationPanel.calibrationsFinished == false)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        while (CalibrationPanel.mastersFinished == false)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        while (owner.tasksQueued == false)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        // getQueue() holds only tasks still waiting to run, so this loop ends once the queue is
        // empty even if a task is still executing.
        while (IntegrationController.singleTaskPool.getQueue().size() > 0)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        // A fixed 500 ms pause that happens even when the queue was already empty before the frame
        // list checks.
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException interruptedEx)
        {
            return null;
        }
        // Keeps waiting while any of the three conditions holds; all three must clear in the same
        // check before the method returns.
        while ((FrameDetailsUpdater.updating == true) || (FrameListPanel.visible == false) || (FrameListPanel.getCounter() != 0))
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedEx)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends. Only a wait that completed
     * normally resets columns 6 to 11 of every frame row to "-". On interrupt, failure or
     * cancellation the remaining tasks are cancelled and the step name is logged instead. The
     * cleanup after the try block runs in every case.
     */
    @Override
    public void done()
    {
        try
        {
            get();
            for (int i = 0; i < IntegrationController.frameRows.length; i++)
            {
                IntegrationController.frameRows[i][6] = "-";
                IntegrationController.frameRows[i][7] = "-";
                IntegrationController.frameRows[i][8] = "-";
                IntegrationController.frameRows[i][9] = "-";
                IntegrationController.frameRows[i][10] = "-";
                IntegrationController.frameRows[i][11] = "-";
            }
        }
        catch (InterruptedException interruptedEx)
        {
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        catch (ExecutionException exEx)
        {
            CalibrationPanel.cancelRunningTasks();
            WorkerErrorDialog.showWorkerError(exEx, new String("CalibrationFinishedChecker"));
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        catch (CancellationException cnclEx)
        {
            CalibrationPanel.cancelRunningTasks();
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        // Each task was registered as its own listener, so the same object is removed before the
        // static reference is cleared.
        if (CalibrationPanel.biasCalibrationTask != null)
        {
            CalibrationPanel.biasCalibrationTask.removePropertyChangeListener(CalibrationPanel.biasCalibrationTask);
            CalibrationPanel.biasCalibrationTask = null;
        }
        if (CalibrationPanel.darkCalibrationTask != null)
        {
            CalibrationPanel.darkCalibrationTask.removePropertyChangeListener(CalibrationPanel.darkCalibrationTask);
            CalibrationPanel.darkCalibrationTask = null;
        }
        if (CalibrationPanel.darkFlatCalibrationTask != null)
        {
            CalibrationPanel.darkFlatCalibrationTask.removePropertyChangeListener(CalibrationPanel.darkFlatCalibrationTask);
            CalibrationPanel.darkFlatCalibrationTask = null;
        }
        if (CalibrationPanel.flatModesTask != null)
        {
            CalibrationPanel.flatModesTask.removePropertyChangeListener(CalibrationPanel.flatModesTask);
            CalibrationPanel.flatModesTask = null;
        }
        if (CalibrationPanel.lightCalibrationTask != null)
        {
            CalibrationPanel.lightCalibrationTask.removePropertyChangeListener(CalibrationPanel.lightCalibrationTask);
            CalibrationPanel.lightCalibrationTask = null;
        }
        if (CalibrationPanel.hotPixelTask != null)
        {
            CalibrationPanel.hotPixelTask.removePropertyChangeListener(CalibrationPanel.hotPixelTask);
            CalibrationPanel.hotPixelTask = null;
        }
        CalibrationPanel.calibrationWatcher = null;
        CalibrationPanel.calibrationPairs = null;
        // cancelRunningTasks sets this flag, including when it is called from the catch blocks
        // above, so a failed or cancelled run logs the step name once more here.
        if (CalibrationPanel.cancelRequested == true)
        {
            IntegrationController.appendLog(new String("2) CALIBRATE"));
        }
        // Submitted to the single-task pool, so it runs after any work already waiting there,
        // using the flatsSelected value captured at launch.
        FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null,
        owner.flatsSelected, false, false, true, null, null);
        updater.addPropertyChangeListener(updater);
        IntegrationController.singleTaskPool.submit(updater);
        // Send the completion message
        IntegrationController.startProcessing(new String("2) CALIBRATE: finished"));
        if (IntegrationController2.progressMonitor != null)
        {
            IntegrationController2.progressMonitor.dispose();
            IntegrationController2.progressMonitor = null;
        }
        // Lets CalibrationPanel accept the next run.
        CalibrationPanel.readyToRun = true;
        System.gc();
    }

    @Override
    protected Object doInBackground()
    {
        return waitForCalibrations();
    }
}
