/*
 * Keeps one FitTask pending on the owning StackController and submits a fresh one to the shared
 * task executor every 50 ms, cancelling the previous one if it has not finished. Each new task
 * gets a coarse-pass count that grows with the time since polling started. The loop ends only when
 * the worker is cancelled or its sleep is interrupted. done() shows an error dialog for failures
 * and ignores cancellation and interruption.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class AlignmentPollWorker extends SwingWorker {

    private int mode;
    private boolean increase;
    private int action;
    final StackController owner;

    AlignmentPollWorker(final StackController owner, final int mode, final boolean increase, final int action) {
        super();
        this.owner = owner;
        this.mode = mode;
        this.increase = increase;
        this.action = action;
    }

    @Override
    protected Void doInBackground() {
        return scheduleUpdates();
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("MoveCropWorker"));
        } catch (CancellationException e) {
        };
    }

    protected Void scheduleUpdates() {
        final long checkStart = System.currentTimeMillis();
        int coarsePasses = 1;
        boolean running = true;

        // Resubmits the task every 50 ms until cancelled, raising the pass count as time goes on
        while (running) {
            // Clears the previous task first so at most one FitTask stays queued or running per
            // owner.
            if (owner.pendingTask != null) {
                if (!owner.pendingTask.isDone()) owner.pendingTask.cancel(true);
                owner.pendingTask = null;
            }
            owner.pendingTask = new FitTask(owner, this.mode, this.increase, this.action, coarsePasses);
            IntegrationController.taskExecutor.submit(owner.pendingTask);

            // The check comes after submitting, so the task from the last pass is still submitted
            // when the worker is cancelled.
            if (isCancelled()) { return null; }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }

            // For example, 1500 ms elapsed gives 2 passes, 3000 ms gives 4, 5000 ms gives 8, and
            // anything up to 1000 ms keeps 1.
            long elapsed = System.currentTimeMillis() - checkStart;
            if (elapsed > 1000 && elapsed <= 2000) { coarsePasses = 2; }
            else if (elapsed > 2000 && elapsed <= 4000) { coarsePasses = 4; }
            else if (elapsed > 4000) { coarsePasses = 8; }
        }
        return null;
    }
}
