/*
 * Keeps an AlignmentPollWorker running while a mouse button is held: a press cancels any worker in
 * the shared StackController slot and submits a new one, and a release cancels it.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressAltListener extends MouseAdapter {

    //Local references to enclosing class
    final BatchCropPanel owner;
    final StackController state;

    //Constructor
    MousePressAltListener(final StackController stackController, final BatchCropPanel batchCropPanel) {
        state = stackController;
        owner = batchCropPanel;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // If any of these checks fails, the press changes no flag and starts no worker.
        if (!IntegrationController.filesLoaded || IntegrationController.processingRunning || !IntegrationController.controlsEnabled || IntegrationController.busy) {
            return;
        }
        // Setting navigating makes DocumentChangeListener ignore text edits while the worker runs.
        state.navigating = true;
        state.updateInProgress = true;
        //Clean up worker if necessary
        if (state.pollWorker != null) {
            if (!state.pollWorker.isDone()) {
                state.pollWorker.cancel(true);
            }
            state.pollWorker = null;
        }
        //Instantiate new worker
        state.pollWorker = new AlignmentPollWorker(state, 0, false, 4);
        // This differs from MousePressListener only in the last constructor argument, 4 instead of
        // 3.
        IntegrationController.alignExecutor.submit(state.pollWorker);
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        //Clean up worker
        if (state.pollWorker != null) {
            if (!state.pollWorker.isDone()) {
                state.pollWorker.cancel(true);
            }
            state.pollWorker = null;
        }
    }
}
