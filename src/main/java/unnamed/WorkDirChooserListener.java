/*
 * Lets the user choose the working directory through a directories-only file chooser. Controls are
 * disabled while the dialog is open and reset afterwards on both outcomes. An approved choice is
 * stored and applied; cancelling when no directory was ever set marks the work directory unset,
 * restores its button tooltip and calls sessionOf.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

public class WorkDirChooserListener implements ActionListener {
	final IntegrationController owner;
	
	public WorkDirChooserListener(IntegrationController mainController) {
		owner = mainController;
	}
	public void actionPerformed(final ActionEvent actionEvent) {
		if ("setWorkDir".equals(actionEvent.getActionCommand())) {
			// The value setControlsEnabled returns is kept in buttonState and passed back as the
			// first argument on both exits below.
			boolean buttonState = IntegrationController.setControlsEnabled(false,
					false, false, true, false);
			JFileChooser sessionSelector = new JFileChooser();
			// The chooser opens in the current work directory when one exists; otherwise
			// JFileChooser starts in its default directory.
			if (IntegrationController.workDirectory != null) {
				sessionSelector.setCurrentDirectory(IntegrationController.workDirectory);
			}
			sessionSelector.setAcceptAllFileFilterUsed(false);
			sessionSelector.setDialogTitle("Please select your working directory");
			sessionSelector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			Dimension dim = IntegrationController.computeFrameSize();
			sessionSelector.setPreferredSize(dim);
			dim = null;
			int selectedOption = 0;
			selectedOption = sessionSelector
					.showOpenDialog(AstroPixelProcessor.mainFrame);
			if (selectedOption == JFileChooser.APPROVE_OPTION) {
				IntegrationController.workDirectory = sessionSelector.getSelectedFile();
				// getSelectedFile may return null, so applyWorkDirectory runs only for a real
				// selection.
				if (IntegrationController.workDirectory != null) {
					IntegrationController.applyWorkDirectory();
				}
				IntegrationController.setControlsEnabled(buttonState, false,
						false, true, false);
			} else {
				// showOpenDialog returned CANCEL_OPTION or ERROR_OPTION here; an existing work
				// directory is kept, and state is reset only when none has been set.
				if (IntegrationController.workDirectory == null) {
					IntegrationController.workDirectorySet = false;
					AstroPixelProcessor.workDirectoryButton
							.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nSelect a work directory<br><br>\r\nTemporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\nAPP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\nAnd try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
					IntegrationController.sessionOf();
				}
				IntegrationController.setControlsEnabled(buttonState, false,
						false, true, false);
			}
		}
	}
}
