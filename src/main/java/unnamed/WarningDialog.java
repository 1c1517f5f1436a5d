/*
 * Shows modal warning dialogs titled Warning! over the main frame, styling caller-built text areas
 * with the shared dialog font and light-cyan-on-dark-gray colours. showFileWarning adds a
 * read-only header with the file's absolute path above the message, while showWarning shows the
 * message alone.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class WarningDialog {
	
	public void showFileWarning(JTextArea theMessage, File file) {
		// getAbsolutePath resolves a relative file against the working directory, so the header
		// shows a full path even when the caller's text shows the relative one.
		String filePath = file.getAbsolutePath();
		JTextArea fileArea = new JTextArea();
		fileArea.append(new String("     " + System.lineSeparator()));  // extra space above file name        

		fileArea.append(new String("file: " + System.lineSeparator()));  // file name on its own line        
		fileArea.append(filePath + System.lineSeparator());        

		fileArea.setFont(AstroPixelProcessor.dialogFont);
	        fileArea.setForeground(new Color(204,255,255));
	        fileArea.setBackground(Color.DARK_GRAY);
	        fileArea.setEditable(false);
	        
	        // The caller's area is restyled in place, so it keeps these colours afterwards, and it
	        // stays editable.
	        JTextArea errorArea = theMessage;
	        errorArea.setFont(AstroPixelProcessor.dialogFont);
	        errorArea.setForeground(new Color(204,255,255));
	        errorArea.setBackground(Color.DARK_GRAY); 
	 
	        Object[] message = new Object[] { fileArea, errorArea };
	        
	        // Blocks until the user dismisses it; the type is INFORMATION_MESSAGE, but the custom
	        // icon replaces the default one.
	        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Warning!", JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
		fileArea = null;
		message = null;
		filePath = null;
		}
		
	public void showWarning(JTextArea theMessage) {
	        JTextArea infoArea = theMessage;
	        infoArea.setFont(AstroPixelProcessor.dialogFont);
	        infoArea.setForeground(new Color(204,255,255));
	        infoArea.setBackground(Color.DARK_GRAY); 
	 
	        Object[] message = new Object[] { infoArea };
	         
	        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Warning!", JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
		message = null;
		}
	}
