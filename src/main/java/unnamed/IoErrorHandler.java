/*
 * Shows a save or load warning for a FITS file through WarningDialog; each method adds one fixed
 * line, and the IOException passed in is not used, so its message never reaches the user.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class IoErrorHandler {
	public static void showIoSaveError(IOException ioError, File file ) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("IO error encountered while saving fits file" +  System.lineSeparator());
		
		WarningDialog warningDialog = null;
		warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;	
		}
		
	public static void showIoLoadError(IOException ioError, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("IO error encountered while loading fits file" +  System.lineSeparator());

		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;	
		}
	}
