/*
 * Runnable that calls display() on the shared image canvas and, when no image is loaded, sets the
 * status label to its default color with a fixed no-image message.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoImageStatusTask implements Runnable {

    final ImageCanvas viewer;

    NoImageStatusTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }
    
    @Override
    public void run() {
        IntegrationController.imageCanvas.display();
        
        if (!IntegrationController.hasImage) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusDefaultColor);
            AstroPixelProcessor.statusLabel.setText("no image in image viewer");
            // Revalidate and repaint the panel so the new text and color appear.
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
    }
}
