/*
 * Shows the comet-detection frame counter in the shared progress label. It first checks, by
 * reference identity, whether that label is still a child of the progress panel. If it is not, it
 * clears the panel and adds the label back. Then it sets the text and colour and asks the panel to
 * lay out and redraw.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Component;

/**
 * Updates the comet-detection progress label with the current frame and
 * total, re-adding the label to its panel first if it is no longer there.
 */
class CometProgressLabelUpdate implements Runnable {

    final int frame;
    final int totalFrames;

    final CometDetectionWorker owner;

    CometProgressLabelUpdate(CometDetectionWorker owner, int frame, int totalFrames) {
        this.owner       = owner;
        this.frame       = frame;
        this.totalFrames = totalFrames;
    }

    @Override
    public void run() {
        boolean stillThere  = false;
        // Uses == because the panel may hold other components and only this exact label instance
        // counts; the loop keeps scanning after a match.
        for (Component c: AstroPixelProcessor.cometProgressPanel.getComponents()) {
            if (AstroPixelProcessor.cometProgressLabel == c) {
                stillThere = true;
            }
        }
        if (!stillThere) {
            // Clearing first means the label is the panel's only child whenever it had gone
            // missing.
            AstroPixelProcessor.cometProgressPanel.removeAll();
            AstroPixelProcessor.cometProgressPanel.add(AstroPixelProcessor.cometProgressLabel);
        }
        AstroPixelProcessor.cometProgressLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.cometProgressLabel.setText("Comet detection progress: frame " +frame+ " of " +totalFrames);
        // revalidate lets the panel resize for text that may be longer or shorter than before, and
        // repaint draws it.
        AstroPixelProcessor.cometProgressPanel.revalidate();
        AstroPixelProcessor.cometProgressPanel.repaint();

    }
}
