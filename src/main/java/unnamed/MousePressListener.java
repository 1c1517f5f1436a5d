/*
 * Starts an AlignmentPollWorker on mouse press and cancels it on release, sharing the single
 * pollWorker slot in StackController with the arrow-key and alternate mouse listeners.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressListener extends MouseAdapter {

    //Local references to enclosing class
    final BatchCropPanel owner;
    final StackController state;

    //Constructor
    MousePressListener(final StackController stackController, final BatchCropPanel batchCropPanel) {
        state = stackController;
        owner = batchCropPanel;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // Nothing happens on press unless files are loaded, controls are enabled, and neither
        // processing nor another operation is busy.
        if (!IntegrationController.filesLoaded || IntegrationController.processingRunning || !IntegrationController.controlsEnabled || IntegrationController.busy) {
            return;
        }
        state.navigating = true;
        // updateInProgress makes the insert, remove and change callbacks in DocumentChangeListener
        // return at once.
        state.updateInProgress = true;
        //Clean up worker if necessary
        if (state.pollWorker != null) {
            if (!state.pollWorker.isDone()) {
                state.pollWorker.cancel(true);
            }
            state.pollWorker = null;
        }
        //Instantiate new worker
        state.pollWorker = new AlignmentPollWorker(state, 0, false, 3);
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
