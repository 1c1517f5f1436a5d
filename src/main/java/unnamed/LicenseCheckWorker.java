/*
 * Runs the license check for the about dialog on a SwingWorker thread, then fills the dialog's
 * license and activated-computer panels with the result. The constructor shows a waiting message
 * and doInBackground calls checkLicense off the event thread. done then reads what checkLicense
 * stored in the static IntegrationController.channelNames and sessionTable fields. Those statics
 * are the only hand-off between the threads. A failed verification ends the process before done
 * can run.
 */
package unnamed;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

class LicenseCheckWorker extends SwingWorker{
	/**
	 * Dialog that done fills in; its cpuThreads, osName and userDirectory fields identify this
	 * machine in the activated-computer table.
	 */
	final AboutDialog dialog;
	
	LicenseCheckWorker(AboutDialog frame){
		super();
		dialog=frame;
		// This placeholder stays visible until done replaces it on the event thread after the
		// background check returns.
		frame.licenseArea.setText("Please wait.................... "+System.lineSeparator()+System.lineSeparator()+
								  "Communicating with license server......... "+System.lineSeparator()+System.lineSeparator());
	}
	
	// exits the application when this computer is no longer activated
	protected Void checkLicense() {
		// The verified flag, license details and machine table are read straight from the new
		// manager's fields.
		LicenseManager licenseManager = new LicenseManager("justy43sdhfsd829sdfhkjfslek7402jgr",false, -1, -1, false);
		if (!licenseManager.licenseVerified) {
			JTextArea  textArea1 = null;
			textArea1 = new JTextArea();
			textArea1.append("This computer is no longer activated!" + System.lineSeparator()+System.lineSeparator());
			textArea1.append("APP will be closed now..." );
			WarningDialog warningD = null;
			warningD = new WarningDialog( );
			warningD.showWarning(textArea1);
			textArea1=null;
			warningD = null;
			// Status 1 ends the whole process once showWarning returns, so doInBackground never
			// returns and done never runs.
			System.exit(1);
		} else {
			// done reads these statics rather than the worker's return value, which is always
			// null.
			IntegrationController.channelNames = licenseManager.licenseInfo;
			IntegrationController.sessionTable = licenseManager.activatedMachines;
			licenseManager = null;
		}
		return null;
	}
	
	@Override
    protected Object doInBackground() {
        return checkLicense();
    }
	
	@Override
	public void done() {
		// Any NullPointerException, such as a null channelNames or a null table cell, is swallowed
		// and leaves the panels part-filled. Because licenseArea is cleared before tempName[0] is
		// read, a null channelNames leaves it empty.
		try {
			String[] tempName = IntegrationController.channelNames;
			dialog.licenseArea.setText("");
			// channelNames needs at least five entries in this order: name, type, code, expiry
			// date, e-mail.
			dialog.licenseArea.append("Name            : " + tempName[0] + System.lineSeparator());
			dialog.licenseArea.append("License type    : " + tempName[1] + System.lineSeparator());
			dialog.licenseArea.append("License code    : " + tempName[2] + System.lineSeparator());
			dialog.licenseArea.append("Expiration date : " + tempName[3] + System.lineSeparator());
			dialog.licenseArea.append("E-mail address  : " + tempName[4]);
			tempName = null;
			if (IntegrationController.sessionTable != null) {
				dialog.activeComputer = -1;
				// activeComputer ends as the index of the first row whose three columns equal this
				// machine's values, or -1 if none match.
				for (int i1 = 0; i1 < IntegrationController.sessionTable.length; i1++) {
					if (IntegrationController.sessionTable[i1][0].equals(dialog.cpuThreads) && 
					    IntegrationController.sessionTable[i1][1].equals(dialog.osName) && 
						IntegrationController.sessionTable[i1][2].equals(dialog.userDirectory)) {
						dialog.activeComputer = i1;
						break;
					}
				}
				
				dialog.computer1Info.setText("");
				dialog.computer2Info.setText("");
				dialog.computer3Info.setText("");
				dialog.offlineLabel.setText("This computer is online, all activated computers are shown below...  ");
				dialog.activeComputer = -1;
				for (int i2 = 0; i2 < IntegrationController.sessionTable.length; i2++) {
					if (IntegrationController.sessionTable[i2][0].equals(dialog.cpuThreads) && 
					    IntegrationController.sessionTable[i2][1].equals(dialog.osName) && 
						IntegrationController.sessionTable[i2][2].equals(dialog.userDirectory)) {
						dialog.activeComputer = i2;
						break;
					}
				}
				
				
				// Example: if row 1 matches, activeComputer is 1 and only the Computer 2 heading
				// reads "this computer"; with -1, no heading does.
				if (dialog.activeComputer == 0) {
					dialog.computer1Info.append("Computer 1 : this computer       " + System.lineSeparator());
				} else {
					dialog.computer1Info.append("Computer 1         " + System.lineSeparator());
				}
				
				// Rows 0 to 2 are read unconditionally, so the table needs at least three rows. A
				// shorter one throws an index exception that the catch does not cover.
				dialog.computer1Info.append("RAM(GB) / CPU threads : " + IntegrationController.sessionTable[0][0] + System.lineSeparator());
				dialog.computer1Info.append("Operating System      : " + IntegrationController.sessionTable[0][1] + System.lineSeparator());
				dialog.computer1Info.append("User directory        : " + IntegrationController.sessionTable[0][2]);
				dialog.computer2Info.setText("");
				if (dialog.activeComputer == 1) {
					dialog.computer2Info.append("Computer 2 : this computer       " + System.lineSeparator());
				} else {
					dialog.computer2Info.append("Computer 2         " + System.lineSeparator());
				}
				
				dialog.computer2Info.append("RAM(GB) / CPU threads : " + IntegrationController.sessionTable[1][0] + System.lineSeparator());
				dialog.computer2Info.append("Operating System      : " + IntegrationController.sessionTable[1][1] + System.lineSeparator());
				dialog.computer2Info.append("User directory        : " + IntegrationController.sessionTable[1][2]);
				if (dialog.activeComputer == 2) {
					dialog.computer3Info.append("Computer 3 : this computer       " + System.lineSeparator());
				} else {
					dialog.computer3Info.append("Computer 3         " + System.lineSeparator());
				}
				
				dialog.computer3Info.append("RAM(GB) / CPU threads : " + IntegrationController.sessionTable[2][0] + System.lineSeparator());
				dialog.computer3Info.append("Operating System      : " + IntegrationController.sessionTable[2][1] + System.lineSeparator());
				dialog.computer3Info.append("User directory        : " + IntegrationController.sessionTable[2][2]);
				dialog.deactivate1Button.setEnabled(true);
				dialog.deactivate2Button.setEnabled(true);
				dialog.deactivate3Button.setEnabled(true);
			} else { // activated computers can not be determined, no internet
				// With no machine table the computer panels keep their earlier text, yet all three
				// deactivate buttons are enabled as in the online branch.
				dialog.offlineLabel.setText("This computer is offline, activated computers 2 & 3 are unknown...   ");
				dialog.deactivate1Button.setEnabled(true);
				dialog.deactivate2Button.setEnabled(true);
				dialog.deactivate3Button.setEnabled(true);
			}
			
			dialog.licenseArea.repaint();
			dialog.computer1Info.repaint();
			dialog.computer2Info.repaint();
			dialog.computer3Info.repaint();
			dialog.offlineLabel.repaint();
		} catch (NullPointerException np) {
		}
	
	}
	
}
