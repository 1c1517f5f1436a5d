/*
 * Switches the comet area into progress mode. It sets the frame counter text, makes the progress
 * label the progress panel's only child, then replaces everything in the comet panel holder with
 * the comet status panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

/**
 * Shows the comet-detection progress text for the current frame and
 * switches the comet panel holder to the comet status panel.
 */
class ShowCometProgressPanel implements Runnable  {

    final int frame;
    final int totalFrames;

    final CometDetectionWorker owner;

    ShowCometProgressPanel(CometDetectionWorker owner, int frame, int totalFrames) {
        this.owner       = owner;
        this.frame       = frame;
        this.totalFrames = totalFrames;
    }

    @Override
    public void run() {
        AstroPixelProcessor.cometProgressLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.cometProgressLabel.setText("Comet detection progress: frame " +frame+ " of " +totalFrames);
        AstroPixelProcessor.cometProgressPanel.removeAll();
        AstroPixelProcessor.cometProgressPanel.add(AstroPixelProcessor.cometProgressLabel);
        AstroPixelProcessor.cometProgressPanel.revalidate();
        AstroPixelProcessor.cometProgressPanel.repaint();

        // The holder's earlier children are dropped; the three default panels reappear only when
        // something re-adds them, as ShowDefaultCometPanels does.
        AstroPixelProcessor.cometPanelHolder.removeAll();
        AstroPixelProcessor.cometPanelHolder.add(AstroPixelProcessor.cometStatusPanel);
        AstroPixelProcessor.cometPanelHolder.invalidate();
        AstroPixelProcessor.cometPanelHolder.repaint();
    }
}
