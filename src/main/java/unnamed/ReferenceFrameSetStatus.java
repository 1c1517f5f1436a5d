/*
 * Queued through SwingUtilities.invokeLater after a chosen row has been handled, it writes "new
 * reference frame set" to the shared status label in the status colour and refreshes the panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ReferenceFrameSetStatus implements Runnable {
	final ReferenceFrameListener owner;
	
	ReferenceFrameSetStatus(ReferenceFrameListener mainController) {
		owner = mainController;
	}
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText("new reference frame set");
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();

	}
}
