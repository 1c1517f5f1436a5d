package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Up and down arrows each start an alignment poll worker; releasing any key stops it. Up passes
 * true as the third argument and down passes false.
 */
class ArrowKeyListener implements KeyListener {

    //Local references to enclosing class
    final BatchCropPanel owner;
    final StackController state;

    //Constructor
    ArrowKeyListener(final StackController stackController, final BatchCropPanel batchCropPanel) {
        state = stackController;
        owner = batchCropPanel;
    }

    @Override
    public void keyTyped(final KeyEvent e) {
        //Not used
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        //Check if up key pressed
        if (e.getKeyCode() == KeyEvent.VK_UP) {
            //If busy we can't process this
            if (IntegrationController.busy) {
                // While the session is busy the key press is ignored and no flags change.
                return;
            }
            // Setting these flags before submitting makes DocumentChangeListener skip fits during
            // navigation.
            state.navigating = true;
            state.updateInProgress = true;
            //Clean up worker if necessary
            if (state.pollWorker != null) {
                // Auto-repeat sends repeated presses, so each press cancels and replaces the
                // running worker.
                if (!state.pollWorker.isDone()) {
                    state.pollWorker.cancel(true);
                }
                state.pollWorker = null;
            }
            //Instantiate new worker
            state.pollWorker = new AlignmentPollWorker(state, 1, true, 0);
            IntegrationController.alignExecutor.submit(state.pollWorker);
        }
        //Check if down key pressed
        if (e.getKeyCode() == KeyEvent.VK_DOWN) {
            //If busy we can't process this
            if (IntegrationController.busy) {
                return;
            }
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
            state.pollWorker = new AlignmentPollWorker(state, 1, false, 0);
            IntegrationController.alignExecutor.submit(state.pollWorker);
        }
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        //Stop worker once any key released
        if (state.pollWorker != null) {
            // Releasing any key cancels the poll, not only an arrow key.
            if (!state.pollWorker.isDone()) {
                state.pollWorker.cancel(true);
            }
            state.pollWorker = null;
        }
    }
}
