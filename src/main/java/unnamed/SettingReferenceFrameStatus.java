/*
 * Queued through SwingUtilities.invokeLater as a reference-frame change starts, it shows "setting
 * new reference frame..." on the shared status label and revalidates and repaints the status
 * panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class SettingReferenceFrameStatus implements Runnable {
	final ReferenceFrameListener owner;
	
	SettingReferenceFrameStatus(ReferenceFrameListener mainController) {
		owner = mainController;
	}
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText(("setting new reference frame..."));
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();

	}
}
