/*
 * Redraws the current image: display() on the OpenGL canvas when that viewer is both active and
 * available, otherwise a repaint of the plain image panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Same as {@link RefreshStarMapViewFirst}.
 */
class RefreshStarMapViewSecond implements Runnable {

    final CometDetectionWorker owner;

    RefreshStarMapViewSecond(CometDetectionWorker owner) {
        this.owner       = owner;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)  IntegrationController.imageCanvas.display();
        else                                                                       IntegrationController.imagePanel.repaint();
    }
}
