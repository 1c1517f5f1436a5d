/*
 * Opens a directories-only chooser for the save dialog. When the user approves, it writes the
 * picked folder back into the owning FrameSaveOptions: the File into directory, and a display
 * string into directoryPath and directoryField. Cancelling leaves all three unchanged.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

class DirectoryButtonListener implements ActionListener {
	
	final FrameSaveOptions owner;
	
	DirectoryButtonListener(FrameSaveOptions owner) {
		
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent actionEvent) {
		
		JFileChooser directoryChooser = new JFileChooser();
		
		if (owner.directory != null) {
			directoryChooser.setCurrentDirectory(owner.directory);
		}
		
		directoryChooser.setAcceptAllFileFilterUsed(false);
		
		if (owner.batchMode) {
			directoryChooser.setDialogTitle("Please select the directory where you want to save your files");
		} else {
			directoryChooser.setDialogTitle("Please select the directory where you want to save your file");
		}
		
		directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		Dimension dim = IntegrationController.computeFrameSize();
		directoryChooser.setPreferredSize(dim);
		int l = 0;

		// Only an approved choice changes the owner, and directory then becomes the chooser's
		// selection, which getDirectory later returns.
		if (directoryChooser.showOpenDialog(AstroPixelProcessor.mainFrame) == JFileChooser.APPROVE_OPTION) {
			owner.directory = directoryChooser.getSelectedFile();
			
			owner.directoryPath = owner.directory.getAbsolutePath();
			
			// show only the last 55 characters of long paths
			if (owner.directoryPath.length() > 55) {
				int dirLength = owner.directoryPath.length();
				// A 70-character path gives l = 15, so the field shows "..." followed by the last
				// 55 characters, 58 in all; only the display string is shortened, never directory
				// itself.
				l = dirLength - 55;
				owner.directoryPath = "..." + owner.directoryPath.substring(l);
			}
			
			owner.directoryField.setText(owner.directoryPath);
		}
	}
}
