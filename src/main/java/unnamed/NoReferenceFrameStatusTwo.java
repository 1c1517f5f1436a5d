/*
 * Posted through SwingUtilities.invokeLater when the user declines to pick a reference frame, it
 * writes "no new reference frame set" to the shared status label and refreshes the panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoReferenceFrameStatusTwo implements Runnable {
	final ReferenceFrameListener owner;
	
	NoReferenceFrameStatusTwo(ReferenceFrameListener mainController) {
		owner = mainController;
	}
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText("no new reference frame set");
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();

	}
}
