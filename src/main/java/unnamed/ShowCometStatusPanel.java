package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Replaces the contents of the comet panel holder with the comet status
 * panel.
 */
class ShowCometStatusPanel implements Runnable  {

    final CometDetectionWorker owner;

    ShowCometStatusPanel(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    @Override
    public void run() {
        // Clearing first keeps the status panel as the only child on repeated runs.
        AstroPixelProcessor.cometPanelHolder.removeAll();
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.cometStatusPanel);
        AstroPixelProcessor.cometPanelHolder.invalidate();
        AstroPixelProcessor.cometPanelHolder.repaint();
    }
}
