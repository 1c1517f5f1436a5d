/*
 * Restores the comet panel holder to its default content by clearing it and adding the three
 * default panels in order A, B, C, then invalidating and repainting it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Puts the three default panels back into the comet panel holder.
 */
class ShowDefaultCometPanels implements Runnable  {

    final CometDetectionWorker owner;

    ShowDefaultCometPanels(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    @Override
    public void run() {
        // Clearing first drops the status panel or whatever else the holder was showing.
        AstroPixelProcessor.cometPanelHolder.removeAll();
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelA);
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelB);
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.defaultPanelC);
        AstroPixelProcessor.cometPanelHolder.invalidate();
        AstroPixelProcessor.cometPanelHolder.repaint();
    }
}
