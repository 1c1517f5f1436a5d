/*
 * Pushes one round of comet-detection progress to the window. It copies the owner session's status
 * message into the shared status text, pads it, and shows it in the status label. Then it repaints
 * the comet panel holder and rebuilds the progress panel with the frame counter label as its only
 * child. Last, it redraws whichever image viewer is in use.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

/**
 * Copies the session's status message into the status label (padded with
 * spaces to at least 55 chars), repaints the comet panel holder, shows the
 * progress text for the current frame / total, and refreshes the image
 * viewer.
 */
class RefreshStatusAndCometView implements Runnable {

    final int frame;
    final int totalFrames;

    final CometDetectionWorker owner;

    RefreshStatusAndCometView(CometDetectionWorker owner, int frame, int totalFrames) {
        this.owner       = owner;
        this.frame       = frame;
        this.totalFrames = totalFrames;
    }

    @Override
    public void run() {
        // statusText is a shared static, so the padded text stays in that field after the label is
        // set.
        RegistrationPanel.statusText = owner.session.statusMessage;
        // Pads with spaces to exactly 55 characters, e.g. a 40-character message gets 15 spaces;
        // longer messages are left as they are.
        if (RegistrationPanel.statusText.length() < 55) {
            for (int i = RegistrationPanel.statusText.length(); i < 55; i++) {
                RegistrationPanel.statusText += " ";
            }
        }
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.statusText);

        AstroPixelProcessor.cometPanelHolder.invalidate();
        AstroPixelProcessor.cometPanelHolder.repaint();

        AstroPixelProcessor.cometProgressLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.cometProgressLabel.setText("Comet detection progress: frame " +frame+ " of " +totalFrames);
        // The progress panel is always cleared and the label re-added here, without the presence
        // check other updaters make.
        AstroPixelProcessor.cometProgressPanel.removeAll();
        AstroPixelProcessor.cometProgressPanel.add(AstroPixelProcessor.cometProgressLabel);
        AstroPixelProcessor.cometProgressPanel.revalidate();
        AstroPixelProcessor.cometProgressPanel.repaint();

        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)  IntegrationController.imageCanvas.display();
        else                                                                       IntegrationController.imagePanel.repaint();

    }
}
