/*
 * Each click on its button starts a new DeactivationWorker for computer slot 2, using the shared
 * dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Deactivate2Listener implements ActionListener {
	
	final AboutDialog aboutDialog;
	
	Deactivate2Listener(AboutDialog aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		new DeactivationWorker(aboutDialog, 2).execute();	
	}
	
}
