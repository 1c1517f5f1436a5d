/*
 * Shows the current shared status text in the status label, then revalidates and repaints it so a
 * text of changed length is laid out again.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Copies {@link RegistrationPanel#statusText} into the status label and
 * repaints it.
 */
class UpdateStatusTextFirst implements Runnable {

    final CometDetectionWorker owner;

    UpdateStatusTextFirst(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.statusText);
        AstroPixelProcessor.statusLabel.revalidate();
        AstroPixelProcessor.statusLabel.repaint();
    }
}
