/*
 * Each click on the "enter new license code" button starts a new LicenseLoadWorker on the shared
 * dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnterLicenseListener implements ActionListener {
	
	final AboutDialog aboutDialog;
	
	EnterLicenseListener(AboutDialog aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		new LicenseLoadWorker(aboutDialog).execute();
	}
	
}
