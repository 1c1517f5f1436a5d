/*
 * Runnable that rewrites the shared status label in white from the controller's status, zoom,
 * cursor and mouse-value texts, then refreshes the panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class ShowDetailsStatusCopyTask implements Runnable {

	final ImagePanel owner;

	ShowDetailsStatusCopyTask(ImagePanel panel) {
		owner = panel;
	}

	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		// For texts A, B, C and D the label reads "A - B - C D".
		AstroPixelProcessor.statusLabel.setText(IntegrationController.statusText + " - " + IntegrationController.zoomText + " - " + IntegrationController.cursorText + " " + IntegrationController.mouseValueText);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();
	}
}
