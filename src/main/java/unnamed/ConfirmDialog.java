/*
 * Shows a modal yes/no question over the main frame and returns the option chosen. A read-only
 * block with the file path sits above the caller's own text area, and both get the shared dialog
 * font and light-on-dark-gray colours.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ConfirmDialog {

//---askConfirm-----------------------------------------------------------------------------------------

	public int askConfirm(String title, JTextArea preText, File file) {
		JTextArea fileArea = new JTextArea();
		fileArea.append("     " + System.lineSeparator());  // extra space above file name        
		fileArea.append(new String("file: " + System.lineSeparator()));  // file name on its own line        
		fileArea.append(file.getPath() + System.lineSeparator());        
		fileArea.append("     ");  // extra space at the end (below)
		fileArea.setFont(AstroPixelProcessor.dialogFont);
		fileArea.setForeground(new Color(204,255,255));
		fileArea.setBackground(Color.DARK_GRAY);
		fileArea.setEditable(false);
	        
		// The caller's area is restyled in place rather than copied, and unlike the file block it
		// is left editable.
		JTextArea textArea = preText;
		textArea.setFont(AstroPixelProcessor.dialogFont);
		textArea.setForeground(new Color(204,255,255));
		textArea.setBackground(Color.DARK_GRAY); 
 

		Object[] message = new Object[] { fileArea, textArea };
		// Returns JOptionPane.YES_OPTION or NO_OPTION, or CLOSED_OPTION when the dialog is closed
		// without a choice.
		int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
		message = null;
		return n;
		}
	}
