/*
 * Watches the custom session field of light-frame dialogs. Each typed key queues a
 * CustomSessionKeyRunnable, so a typed session name replaces the ticked boxes. Key presses and
 * releases are ignored.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

class CustomSessionKeyListener implements KeyListener {
	final OpenImageTask owner;
	
	CustomSessionKeyListener(OpenImageTask theOwner){
		owner = theOwner;
	}

	@Override
	public void keyTyped(KeyEvent key) {
		SwingUtilities.invokeLater(new CustomSessionKeyRunnable(CustomSessionKeyListener.this));
	}

	@Override
	public void keyPressed(KeyEvent key) {
	}

	@Override
	public void keyReleased(KeyEvent key) {
	}
	
}
