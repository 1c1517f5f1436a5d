/*
 * Checks the license at startup on a SwingWorker thread while a wait dialog is shown, then
 * finishes startup on the event thread. The constructor disables the controls and opens the wait
 * dialog. doInBackground runs runLicenseCheck, which either stores the license details and machine
 * table in IntegrationController's statics or ends the process with status 1. done closes the
 * dialog, re-enables the first control, logs environment details to the console and selects the
 * viewer mode and work directory.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.PreferencesManager;
import com.dalrivio.astropixelprocessor.WindowLayout;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class LicenseStartupWorker extends SwingWorker{
	private WaitDialog progressDialog;
	
	public LicenseStartupWorker() {
		super();
		// All five controls stay disabled until done enables the first one again.
		IntegrationController.setControlsEnabled(false, false, false, false, false);
		progressDialog=new WaitDialog("Please wait checking license activation...",AstroPixelProcessor.mainFrame);
	}
	
	// repeats until the license is verified; a declined prompt or the third failed try exits the application
	protected Void runLicenseCheck() {
		boolean newLicense = false;
		boolean infiniteLoop=true;
		int tryCount=1;
		while(infiniteLoop) {
			// Each pass runs two checks. This one, with one fixed key, reports licenseActivated;
			// only if that holds does a second, with another key, report licenseVerified.
			LicenseManager chLicense = new LicenseManager("justy13fghkgergh4930jkglsdkfjsdngt",newLicense,-1,-1,false);
			if (!chLicense.licenseActivated) {
				// tryCount starts at 1 and grows only when the user agrees to enter a code.
				// Failures at counts 1 and 2 prompt, and a failure at count 3 exits, so at most
				// two prompts appear.
				if(tryCount>=3) {
					infiniteLoop=false;
					progressDialog.close();
					System.exit(1);
				}else {
					JTextArea textArea = null;
					textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(AstroPixelProcessor.dialogFont);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204,255,255));
					textArea.append(System.lineSeparator());
					textArea.append("Do you want to enter a license code? ");
					textArea.append(System.lineSeparator()+System.lineSeparator());
					textArea.append("If you need to upgrade from a"+System.lineSeparator());
					textArea.append("TRIAL to a RENTER / OWNER license"+System.lineSeparator());
					textArea.append("choose YES and enter your new license details.");
					textArea.append(System.lineSeparator()+System.lineSeparator());
					// Closing this prompt without choosing counts as no, since only YES_OPTION
					// continues the loop.
					int response1 = JOptionPane.showConfirmDialog(null, textArea, "Astro Pixel Processor License enter license code?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
					textArea = null;
					if (response1 == JOptionPane.YES_OPTION) {
						tryCount=tryCount+1;
						// Later passes build both checks with newLicense set; it stays set until
						// success.
						newLicense=true;
					}else {
						infiniteLoop=false;
						progressDialog.close();
						System.exit(1);
					}
				}
			}else{
				progressDialog.setMessage("Please wait verifying license...");
				chLicense = new LicenseManager("justy43sdhfsd829sdfhkjfslek7402jgr",newLicense,-1,-1,false);
				if (!chLicense.licenseVerified) {
					// One shared tryCount limits activation and verification failures together.
					if(tryCount>=3) {
						infiniteLoop=false;
						progressDialog.close();
						System.exit(1);
					}else {
						JTextArea textArea = null;
						textArea = new JTextArea();
						textArea.setEditable(false);
						textArea.setFont(AstroPixelProcessor.dialogFont);
						textArea.setBackground(Color.DARK_GRAY);
						textArea.setForeground(new Color(204,255,255));
						textArea.append(System.lineSeparator());
						textArea.append("Do you want to enter a license code? ");
						textArea.append(System.lineSeparator()+System.lineSeparator());
						textArea.append("If you need to upgrade from a"+System.lineSeparator());
						textArea.append("TRIAL to a RENTER / OWNER license"+System.lineSeparator());
						textArea.append("choose YES and enter your new license details.");
						textArea.append(System.lineSeparator()+System.lineSeparator());
						int response1 = JOptionPane.showConfirmDialog(null, textArea, "Astro Pixel Processor License enter license code?",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
						textArea = null;
						if (response1 == JOptionPane.YES_OPTION) {
							tryCount=tryCount+1;
							newLicense=true;
						}else {
							infiniteLoop=false;
							progressDialog.close();
							System.exit(1);
						}
					}
				}else {
					infiniteLoop=false;
					newLicense=false;
					// Publishes results through the same statics that LicenseCheckWorker reads.
					IntegrationController.channelNames = chLicense.licenseInfo;
		            IntegrationController.sessionTable = chLicense.activatedMachines;
		            chLicense = null;
				}
			}
		}
		return null;
	}
	
	@Override
    protected Object doInBackground() {
        return runLicenseCheck();
    }
	
	@Override
	public void done() {
		// done runs on the event thread after runLicenseCheck returns or throws, so the wait
		// dialog is closed in both cases.
		progressDialog.close();
		progressDialog=null;
		IntegrationController.setControlsEnabled(true, false, false, false, false);
		ConsolePanel.writeLine("Starting  Astro Pixel Processor 2.0.0-beta1 \u00a9 Example Software ...");
		ConsolePanel.writeLine("Detected hardware architecture " + AstroPixelProcessor.arch + System.lineSeparator());
		ConsolePanel.writeLine(PreferencesManager.log);
		ConsolePanel.writeLine(AstroPixelProcessor.log);
		ConsolePanel.writeLine(AstroPixelProcessor.logText);
		// System.getProperty returns null for an unset property, so the line then prints null.
		ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: Direct 3D enabled: " 
									+ System.getProperty("sun.java2d.d3d"));
		ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: OpenGL enabled: " 
									+ System.getProperty("sun.java2d.opengl"));
		if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
			ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: macOS Metal enabled: "
														+ System.getProperty("sun.java2d.metal"));
		}
		ConsolePanel.writeLine("FILE ENCODING: " + System.getProperty("file.encoding"));
		
		// doClick runs the buttons' own action handlers, so these steps behave exactly like a user
		// click.
		if (WindowLayout.viewerMode == 1) {
			AstroPixelProcessor.viewerModeButton.doClick();
		}
		if (PreferencesManager.usingDefaultDirectory) {
			AstroPixelProcessor.workDirectoryButton.doClick();
		} else {
			// A saved directory is assigned and applied directly, without a button click.
			IntegrationController.workDirectory = PreferencesManager.workingDirectoryFile;
			IntegrationController.applyWorkDirectory();
		}
		
	}
	
}
