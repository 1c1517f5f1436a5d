/*
 * Refreshes the integration image. It calls display on imageCanvas when both OpenGL flags are set,
 * and otherwise repaints imagePanel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class RepaintOrDisplayTask implements Runnable {
	
	public void run() {
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
			IntegrationController.imageCanvas.display();
		else IntegrationController.imagePanel.repaint();
	}
}
