/*
 * Runs validate on the control panel before repaint, so the repaint uses the updated layout.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class RevalidateTask implements Runnable {
	
	final ConsolePanel owner;

	RevalidateTask(ConsolePanel owner) {
		this.owner = owner;
	}
	
	public void run() {
		AstroPixelProcessor.controlPanel.validate();
		AstroPixelProcessor.controlPanel.repaint();
	}
}
