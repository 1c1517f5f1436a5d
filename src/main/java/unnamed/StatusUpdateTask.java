/*
 * Runnable that shows a combined status line in white.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class StatusUpdateTask implements Runnable {

    final ImageCanvas viewer;

    StatusUpdateTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
        // Order is statusText, " - ", zoomText, " - ", cursorText, a space, then mouseValueText;
        // an empty part still leaves its separator.
        AstroPixelProcessor.statusLabel.setText(IntegrationController.statusText + " - " + IntegrationController.zoomText + " - " + IntegrationController.cursorText + " " + IntegrationController.mouseValueText);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
}
