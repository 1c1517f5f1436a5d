/*
 * Builds and shows a modal information panel when it receives the "showAPPInfo" action command.
 * The panel holds fixed text, a license area that a LicenseCheckWorker is started on, a normalized
 * identity of this machine, three computer slots with de-activate buttons, and a button to enter a
 * new license code. The identity is made of the processor count, OS name and home directory, and
 * it is compared with the rows of IntegrationController.sessionTable to pick activeComputer. The
 * components and identity strings are kept in fields so the listeners and workers, which all
 * receive this instance, can reach them; most of them are cleared once the blocking dialog
 * returns.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.sun.management.OperatingSystemMXBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class AboutDialog implements ActionListener {
	
	/**
	 * Fixed text block, only referenced while the dialog is open.
	 */
	private JTextArea appInfoArea;
	JTextArea licenseArea;
	JTextArea computer1Info;
	JTextArea computer2Info;
	JTextArea computer3Info;
	/**
	 * Index of the first sessionTable row whose first three columns match the identity strings, or
	 * -1 when none match; it keeps its previous value when sessionTable is null.
	 */
	int activeComputer;
	JLabel offlineLabel;
	/**
	 * Static, so the same label instance is placed in the panel each time the dialog opens.
	 */
	private final static JLabel ramNotice = new JLabel("New activations will use amount of RAM(GB) instead of #CPU threads...");
	/**
	 * These three strings are the normalized identity of this machine; they are filled during
	 * actionPerformed and set back to null after the dialog closes.
	 */
	String cpuThreads;
	String osName;
	String userDirectory;
	JButton deactivate1Button;
	JButton deactivate2Button;
	JButton deactivate3Button;
	private JButton enterLicenseButton;
	
	@Override
	public void actionPerformed(ActionEvent e) {	
		
		// Any other action command is ignored.
		if ("showAPPInfo".equals(e.getActionCommand())) {
			
			// Created and styled before the LicenseCheckWorker is started on this instance, so the
			// area already exists when the worker runs in the background.
			licenseArea = new JTextArea();
			licenseArea.setEditable(false);
			licenseArea.setFont(AstroPixelProcessor.defaultFont);
			licenseArea.setBackground(Color.DARK_GRAY);
			licenseArea.setForeground(new Color(204, 255, 255));
			new LicenseCheckWorker(AboutDialog.this).execute();
			
			// Each row is compared by column: 0 with the processor count string, 1 with the
			// normalized OS name, 2 with the normalized home directory; equals is exact, so both
			// sides must be normalized the same way.
			if (IntegrationController.sessionTable != null) {
				activeComputer = -1;
				for (int c = 0; c < IntegrationController.sessionTable.length; c++) {
					if (IntegrationController.sessionTable[c][0].equals(cpuThreads) &&
						IntegrationController.sessionTable[c][1].equals(osName) &&
						IntegrationController.sessionTable[c][2].equals(userDirectory)) {
							// Breaking here keeps the first matching row when rows are duplicated.
							activeComputer = c;
							break;
					}
				}
			}
			
			JLabel space = new JLabel("");
			
			appInfoArea = new JTextArea();
			appInfoArea.setEditable(false);
			appInfoArea.setFont(AstroPixelProcessor.defaultFont);
			appInfoArea.setBackground(Color.DARK_GRAY);
			appInfoArea.setForeground(new Color(204, 255, 255));
			appInfoArea.append("            Astro Pixel Processor          ");
			appInfoArea.append(System.lineSeparator() + System.lineSeparator());
			appInfoArea.append("             \u00a9 Northwind Studios           ");
			appInfoArea.append(System.lineSeparator() + System.lineSeparator());
			appInfoArea.append("                version 2.0.0-beta1               ");
			appInfoArea.append(System.lineSeparator() + System.lineSeparator());
			appInfoArea.append("       support@imaging-suite.example");
			appInfoArea.append(System.lineSeparator() + System.lineSeparator());
			appInfoArea.append("     https://www.imaging-suite.example");
			
			JLabel l = new JLabel("Licensed to:");
			
			// Counts the logical processors available to the JVM, later stored as a decimal string
			// such as "8".
			int n = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getAvailableProcessors();
						
			osName = System.getProperty("os.name");
			userDirectory = System.getProperty("user.home");
			// Normalization lower-cases, trims, then removes spaces, backslashes and forward
			// slashes: an OS name "Mac OS X" becomes "macosx", and a home directory "/home/ab c"
			// becomes "homeabc".
			osName = osName.toLowerCase().trim();
			osName = osName.replace(" ", "");
			osName = osName.replace("\\", "");
			osName = osName.replace("/", "");
			userDirectory = userDirectory.toLowerCase().trim();
			userDirectory = userDirectory.replace(" ", "");
			userDirectory = userDirectory.replace("\\", "");
			userDirectory = userDirectory.replace("/", "");
			cpuThreads = Integer.toString(n);
		
			offlineLabel = new JLabel("This computer is offline, activated computers 2 & 3 are unknown...   ");
			
			computer1Info = new JTextArea();
			computer1Info.setEditable(false);
			computer1Info.setFont(AstroPixelProcessor.defaultFont);
			computer1Info.setBackground(Color.DARK_GRAY);
			computer1Info.setForeground(new Color(204, 255, 255));
			// Slot 1 always shows this machine's identity; slots 2 and 3 start with empty values.
			computer1Info.append("Computer 1 : this computer         " + System.lineSeparator());
			computer1Info.append("RAM(GB) / CPU threads : " + cpuThreads + System.lineSeparator());
			computer1Info.append("Operating System      : " + osName + System.lineSeparator());
			computer1Info.append("User directory        : " + userDirectory);
			
			computer2Info = new JTextArea();
			computer2Info.setEditable(false);
			computer2Info.setFont(AstroPixelProcessor.defaultFont);
			computer2Info.setBackground(Color.DARK_GRAY);
			computer2Info.setForeground(new Color(204, 255, 255));
			computer2Info.append("Computer 2 : unknown         " + System.lineSeparator());
			computer2Info.append("RAM(GB) / CPU threads : " + System.lineSeparator());
			computer2Info.append("Operating System      : " + System.lineSeparator());
			computer2Info.append("User directory        : ");
			
			computer3Info = new JTextArea();
			computer3Info.setEditable(false);
			computer3Info.setFont(AstroPixelProcessor.defaultFont);
			computer3Info.setBackground(Color.DARK_GRAY);
			computer3Info.setForeground(new Color(204, 255, 255));
			computer3Info.append("Computer 3 : unknown         " + System.lineSeparator());
			computer3Info.append("RAM(GB) / CPU threads : " + System.lineSeparator());
			computer3Info.append("Operating System      : " + System.lineSeparator());
			computer3Info.append("User directory        : ");
			
			// Each de-activate button has its own listener, which passes its fixed slot number (1,
			// 2 or 3) to a DeactivationWorker.
			deactivate1Button = new JButton("de-activate computer 1");
			deactivate1Button.setFont(AstroPixelProcessor.defaultFont);
			deactivate1Button.setForeground(new Color(204, 255, 255));
			deactivate1Button.setBackground(Color.DARK_GRAY);
			deactivate1Button.setPreferredSize(new Dimension(300, 36));
			deactivate1Button.addActionListener(new Deactivate1Listener(AboutDialog.this));

			deactivate2Button = new JButton("de-activate computer 2");
			deactivate2Button.setFont(AstroPixelProcessor.defaultFont);
			deactivate2Button.setForeground(new Color(204, 255, 255));
			deactivate2Button.setBackground(Color.DARK_GRAY);
			deactivate2Button.setPreferredSize(new Dimension(300, 36));
			deactivate2Button.addActionListener(new Deactivate2Listener(AboutDialog.this));
			
			deactivate3Button = new JButton("de-activate computer 3");
			deactivate3Button.setFont(AstroPixelProcessor.defaultFont);
			deactivate3Button.setForeground(new Color(204, 255, 255));
			deactivate3Button.setBackground(Color.DARK_GRAY);
			deactivate3Button.setPreferredSize(new Dimension(300, 36));
			deactivate3Button.addActionListener(new Deactivate3Listener(AboutDialog.this));
			
			JLabel space2 = new JLabel("");
			
			enterLicenseButton = new JButton("enter new license code");
			enterLicenseButton.setFont(AstroPixelProcessor.defaultFont);
			enterLicenseButton.setForeground(new Color(204, 255, 255));
			enterLicenseButton.setBackground(Color.DARK_GRAY);
			enterLicenseButton.setPreferredSize(new Dimension(300, 36));
			enterLicenseButton.addActionListener(new EnterLicenseListener(AboutDialog.this));

			// JOptionPane lays out an array message as one component per row, top to bottom, in
			// this order.
			JComponent[] complist = {space, appInfoArea, l, licenseArea, space2, enterLicenseButton, offlineLabel, ramNotice, computer1Info, deactivate1Button, computer2Info, deactivate2Button, computer3Info, deactivate3Button};
			
			// This call blocks until the user closes the dialog, so the clearing below runs only
			// after the panel is gone.
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, complist, "Astro Pixel Processor Info", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
			// Drops the references to the panel's components and identity strings; licenseArea,
			// the three computer text areas and activeComputer keep their values.
			appInfoArea = null;
			complist = null;
			offlineLabel = null;
			enterLicenseButton = null;
			deactivate1Button = null;
			deactivate2Button = null;
			deactivate3Button = null;
			enterLicenseButton = null;
			cpuThreads = null;
			osName = null;
			userDirectory = null;
		}	

	}	

}
