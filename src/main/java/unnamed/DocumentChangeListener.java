package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Restarts the fit task after text edits. Edits made while an update or navigation is in progress
 * are dropped, not queued.
 */
class DocumentChangeListener implements DocumentListener {

    //Local references to enclosing class
    final BatchCropPanel owner;
    final StackController state;

    //Constructor
    DocumentChangeListener(final StackController stackController, final BatchCropPanel batchCropPanel) {
        state = stackController;
        owner = batchCropPanel;
    }

    //Document has changed. Cancel any previous task and start a new one
    private void scheduleUpdate() {
        //Check it's OK to perform update
        if (IntegrationController.busy || state.navigating) {
            return;
        }
        // Once this flag is set, later document events return early, so a burst of edits cannot
        // pile up fit tasks.
        state.updateInProgress = true;
        //Clean up any previous task
        if (state.fitTask != null) {
            // An unfinished fit task is interrupted before it is replaced, so at most one runs.
            if (!state.fitTask.isDone()) {
                state.fitTask.cancel(true);
            }
            state.fitTask = null;
        }
        //Start new fit task
        state.fitTask = new FitTask(state, 0, false, 0, 1);
        IntegrationController.fitExecutor.submit(state.fitTask);
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        // Edits made while an update is in progress are discarded, not deferred.
        if (state.updateInProgress) {
            return;
        }
        scheduleUpdate();
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        if (state.updateInProgress) {
            return;
        }
        scheduleUpdate();
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
        if (state.updateInProgress) {
            return;
        }
        //Document has changed. Cancel any previous task and start a new one
        scheduleUpdate();
    }
}
