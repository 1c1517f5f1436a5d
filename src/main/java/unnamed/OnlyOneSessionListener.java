/*
 * Attached to the single-session box of light-frame dialogs. Each click queues an
 * OnlyOneSessionRunnable that clears the other session choices.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class OnlyOneSessionListener implements ActionListener {
	final OpenImageTask owner;
	
	OnlyOneSessionListener(OpenImageTask theOwner){
		owner = theOwner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		SwingUtilities.invokeLater(new OnlyOneSessionRunnable(OnlyOneSessionListener.this));
	}

}
