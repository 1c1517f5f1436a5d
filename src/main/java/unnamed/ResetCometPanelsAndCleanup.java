package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Cleanup after comet detection: restores the default comet panels,
 * resets the controller if the detection task did not finish, and closes
 * and releases the detection task.
 */
class ResetCometPanelsAndCleanup implements Runnable {

    final CometDetectionWorker owner;

    ResetCometPanelsAndCleanup(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    @Override
    public void run() {
        AstroPixelProcessor.cometPanelHolder.removeAll();
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelA);
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelB);
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelC);
        AstroPixelProcessor.cometPanelHolder.invalidate();
        AstroPixelProcessor.cometPanelHolder.repaint();

        // clearViewer runs only when the detection task did not finish.
        if (!owner.session.finished)
        IntegrationController.clearViewer();

        // Fails with NullPointerException if progressWindow is already null, so this runs at most
        // once per task.
        owner.session.progressWindow.dispose();
        owner.session.progressWindow = null;
    }
}
