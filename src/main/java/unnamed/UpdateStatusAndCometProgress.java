package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Component;

/**
 * Refreshes the image viewer, copies the session's status message into the
 * status label (padded with spaces to at least 55 chars), re-adds the comet
 * progress label to its panel if it is gone, and updates its text to the
 * current frame / total.
 */
class UpdateStatusAndCometProgress implements Runnable {

    final int frame;
    final int totalFrames;

    final CometDetectionWorker owner;

    UpdateStatusAndCometProgress(CometDetectionWorker owner, int frame, int totalFrames) {
        this.owner       = owner;
        this.frame       = frame;
        this.totalFrames = totalFrames;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)  IntegrationController.imageCanvas.display();
        else                                                                       IntegrationController.imagePanel.repaint();

        // Writes the shared static field as well as the label, so the UpdateStatusText runnables
        // show this padded value later.
        RegistrationPanel.statusText = owner.session.statusMessage;
        // Padding to 55 chars keeps the label width from shrinking between messages, e.g. a
        // 40-char message gets 15 spaces; a null message throws here.
        if (RegistrationPanel.statusText.length() < 55) {
            for (int i = RegistrationPanel.statusText.length(); i < 55; i++) {
                RegistrationPanel.statusText += " ";
            }
        }
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.statusText);

        boolean stillThere  = false;
        // Only the label itself is re-added when missing; a panel that still holds it keeps its
        // other children.
        for (Component c: AstroPixelProcessor.cometProgressPanel.getComponents()) {
            if (AstroPixelProcessor.cometProgressLabel == c) {
                stillThere = true;
            }
        }
        if (!stillThere) {
            AstroPixelProcessor.cometProgressPanel.removeAll();
            AstroPixelProcessor.cometProgressPanel.add(AstroPixelProcessor.cometProgressLabel);
        }

        AstroPixelProcessor.cometProgressLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.cometProgressLabel.setText("Comet detection progress: frame " +frame+ " of " +totalFrames);

        AstroPixelProcessor.cometProgressPanel.revalidate();
        AstroPixelProcessor.cometProgressPanel.repaint();
    }
}
