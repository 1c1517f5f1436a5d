/*
 * Runnable that resets the status label to ImagePanel's static title text in the shared status
 * colour and refreshes the status panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ShowStatusMessageTask implements Runnable {
	final ImagePanel owner;

	ShowStatusMessageTask(ImagePanel panel) {
		owner = panel;
	}

	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText(ImagePanel.titleText);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();
	}
}
