/*
 * Runnable that refreshes the shared status label: white text built from the controller's status,
 * zoom, cursor and mouse-value strings.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class ShowDetailsStatusTask implements Runnable {

	final ImagePanel owner;

	ShowDetailsStatusTask(ImagePanel panel) {
		owner = panel;
	}

	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		// Texts A, B, C, D render as "A - B - C D".
		AstroPixelProcessor.statusLabel.setText(IntegrationController.statusText + " - " + IntegrationController.zoomText + " - " + IntegrationController.cursorText + " " + IntegrationController.mouseValueText);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();
	}
}
