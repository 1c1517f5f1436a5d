package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

/**
 * Writes the same white status text as ShowDetailsStatusTask, built from static
 * IntegrationController fields at run time.
 */
class ShowDetailsStatusCopyTask implements Runnable {

	final ImagePanel owner;

	ShowDetailsStatusCopyTask(ImagePanel panel) {
		owner = panel;
	}

	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		AstroPixelProcessor.statusLabel.setText(IntegrationController.objectName + " - " + IntegrationController.filterName + " - " + IntegrationController.exposureText + " " + IntegrationController.frameIndex);
		AstroPixelProcessor.mainPanel.revalidate();
		AstroPixelProcessor.mainPanel.repaint();
	}
}
