/*
 * Starts the HSL selective colour tool when its action command arrives. If the viewer shows an
 * image, it asks whether to use that image, to load a file instead, or to do nothing; with no
 * image shown it goes straight to the file chooser. It then locks the controls and makes sure a
 * working directory exists. Finally it hands either the current frame or the chosen file to a
 * SelectiveColorLoader, restoring the controls on each early exit.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class SelectiveColorListener implements ActionListener {
	
	/**
	 * Holds the open selective colour panel; SelectiveColorLoader sets it and clears it once the
	 * panel requests cancellation.
	 */
	public static SelectiveColorPanel selectiveColorImage;
	private static boolean useCurrentImage;
	private static boolean loadFromFile;  
	/**
	 * Frame shown in the viewer when the user chose to use it; SelectiveColorLoader clears this
	 * field when it finishes.
	 */
	Object[] currentImageData;
	/**
	 * Value returned by the first setControlsEnabled call, passed back as its first argument when
	 * the work is abandoned.
	 */
	private boolean ready;

	@Override
	public void actionPerformed(final ActionEvent e) {
		
		if ("com/dalrivio/selectiveColor".equals(e.getActionCommand())) {
			
			if (PreviewFilterWorker.frame != null) {
				JTextArea textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(AstroPixelProcessor.font);
				textArea.setBackground(Color.DARK_GRAY);
				textArea.setForeground(new Color(204, 255, 255));
				textArea.append(System.lineSeparator() + System.lineSeparator());
				textArea.append("Do you want to apply HSL selective color to the current image in the image viewer?");
				textArea.append(System.lineSeparator() + System.lineSeparator());
				int value = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea,
					    "HSL selective color?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					    AstroPixelProcessor.dialogIcon);
				textArea = null;

				if (value == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					loadFromFile = false;
					currentImageData = PreviewFilterWorker.frame;
					
				} else if (value == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					loadFromFile = true;
				
				} else {
					useCurrentImage = false;
					loadFromFile = false;				
				}
			} else {
				useCurrentImage = false;
				loadFromFile = true;
				
			}
		
			if (useCurrentImage | loadFromFile) {
				if (useCurrentImage) {
					ready = IntegrationController.setControlsEnabled(false, false, true, true, false);
				} else {
					if (loadFromFile) ready = IntegrationController.setControlsEnabled(false, false, false, true, false);
				}
				IntegrationController.cancelWorkers();	
				IntegrationController.clearFileSelection();
			
				if (!IntegrationController.workDirectorySet) {
					JTextArea textArea = new JTextArea();
					textArea.setEditable(false);
					textArea.setFont(AstroPixelProcessor.font);
					textArea.setBackground(Color.DARK_GRAY);
					textArea.setForeground(new Color(204, 255, 255));
					textArea.append(System.lineSeparator());
					textArea.append("Please choose a working directory");
					textArea.append(System.lineSeparator() + System.lineSeparator());
					textArea.append("APP will save temporary files and results in this directory");
					textArea.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea,
								"Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
					textArea = null;
					// The button is enabled only for doClick, because a disabled Swing button
					// fires no action; it is then disabled again.
					AstroPixelProcessor.workDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workDirectoryButton.doClick();
					AstroPixelProcessor.workDirectoryButton.setEnabled(false);
					// If the user still chose no directory, the controls are restored and the tool
					// is not started.
					if (!IntegrationController.workDirectorySet) {
						IntegrationController.setControlsEnabled(ready, false, false, true, false);
						return;
					}
				}			
				
				if (useCurrentImage) {
					new SelectiveColorLoader(this, null, currentImageData).execute();	
					
				} else {
					if (loadFromFile) {				
						JFileChooser fc = new JFileChooser();
						fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);
						fc.setDialogTitle("Please choose a RGB image file for the selective color tool");
						new MacShortcutFixer().installMacShortcuts(fc);
						fc.setPreferredSize(IntegrationController.computeFrameSize());
						fc.setMultiSelectionEnabled(true);
						int returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);
								
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();
							File file = fc.getSelectedFile();
							fc = null;
							new SelectiveColorLoader(this, file, null).execute();	
						
						} else {
							fc = null;
							IntegrationController.setControlsEnabled(ready, true, false, true, false);
						}
					}
				}
			}
		}
	}
}
