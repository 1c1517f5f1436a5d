/*
 * Posted through SwingUtilities.invokeLater when no frame is star analysed or no frame table
 * exists, it writes "no new reference frame set" to the shared status label and refreshes the
 * panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoReferenceFrameStatusOne implements Runnable {
	final ReferenceFrameListener owner;
	
	NoReferenceFrameStatusOne(ReferenceFrameListener mainController) {
		owner = mainController;
	}
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText("no new reference frame set");
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();

	}
}
