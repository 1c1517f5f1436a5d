/*
 * Binds one session box to its index in sessionBoxes. Each click queues a SessionCheckRunnable,
 * which makes the light-frame session boxes behave as a single choice.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class SessionCheckListener implements ActionListener {
	final OpenImageTask owner;
	final int index;
	
	SessionCheckListener(OpenImageTask theOwner, int theIndex){
		owner = theOwner;
		index = theIndex;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		SwingUtilities.invokeLater(new SessionCheckRunnable(SessionCheckListener.this));
	}

}
