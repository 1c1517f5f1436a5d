/*
 * Runnable that sets the zoom factor back to 1.0 (fit) when scale-to-fit is selected or a reset
 * was requested, then calls display(). When no image is loaded it shows ImageCanvas.imageName on
 * the status line, and it always ends with beginPan(10).
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ZoomResetTask  implements Runnable {
    final ImageCanvas viewer;

    ZoomResetTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.scaleToFitToggle.isSelected()) {
            IntegrationController.zoomFactor = 1.0;
        } else if (!AstroPixelProcessor.scaleToFitToggle.isSelected()) {
        }

        if (IntegrationController.resetZoomRequested) {
            IntegrationController.zoomFactor = 1.;
            // Clearing the flag makes a requested reset one-shot, whereas scale-to-fit forces 1.0
            // on every run.
            IntegrationController.resetZoomRequested = false;
        }
        IntegrationController.imageCanvas.display();

        if (!IntegrationController.hasImage) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusDefaultColor);
            AstroPixelProcessor.statusLabel.setText(ImageCanvas.imageName);
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
        IntegrationController.imageCanvas.beginPan(10);
    }
}
