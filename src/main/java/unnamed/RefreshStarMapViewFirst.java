package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Refreshes the image viewer that is in use.
 */
class RefreshStarMapViewFirst implements Runnable {

    final CometDetectionWorker owner;

    RefreshStarMapViewFirst(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    /** Re-displays {@link IntegrationController#richViewer} or repaints {@link IntegrationController#plainViewer}. */
    @Override
    public void run() {
        // The rich viewer is used only when it is enabled and reports ready; any other case
        // repaints the plain viewer.
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)  IntegrationController.imageCanvas.display();
        else                                                                       IntegrationController.imagePanel.repaint();
    }
}
