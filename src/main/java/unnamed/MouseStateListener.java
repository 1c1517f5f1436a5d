/*
 * Holding a mouse button on the console pauses the writer queue until the button is released.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class MouseStateListener implements MouseListener {
	
	final ConsolePanel owner;

	MouseStateListener(ConsolePanel owner) {
		this.owner = owner;
	}
	
	public void mouseClicked(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
		owner.paused = true;
		// Raising ready sends the writer into its pause wait on its next pass.
		owner.ready = true;
		e = null;
	}
	public void mouseReleased(MouseEvent e) {
		owner.paused = false;
		e = null;
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
}
