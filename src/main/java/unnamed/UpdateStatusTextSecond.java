package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Same as {@link UpdateStatusTextFirst}.
 */
class UpdateStatusTextSecond implements Runnable {

    final CometDetectionWorker owner;

    UpdateStatusTextSecond(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    /** Sets the status label to {@link RegistrationPanel#statusText}, revalidates and repaints. */
    @Override
    public void run() {
        // The text is read when this runs, so a later update made before it executes is what gets
        // shown.
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.statusText);
        AstroPixelProcessor.statusLabel.revalidate();
        AstroPixelProcessor.statusLabel.repaint();
    }
}
