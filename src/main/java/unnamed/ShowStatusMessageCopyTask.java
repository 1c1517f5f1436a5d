/*
 * Runnable that shows ImagePanel's static title text in the status label using the shared status
 * colour, then revalidates and repaints the status panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ShowStatusMessageCopyTask implements Runnable {
	final AlignTask owner;

	ShowStatusMessageCopyTask(AlignTask alignTask) {
		owner = alignTask;
	}

	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText(ImagePanel.titleText);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();
	}
}
