/*
 * Builds a warning that a SecurityException blocked access to the file, naming the file and
 * pointing at the security manager, and shows it through WarningDialog under an absolute-path
 * header; the exception itself is not read.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

public class SecurityErrorHandler {

public static void showSecurityError(SecurityException error, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append(new String("Security exception encountered!" + System.lineSeparator()));
		theMessage.append(new String(System.lineSeparator()));
		theMessage.append(new String("file: " + file + System.lineSeparator()));
		theMessage.append(new String(System.lineSeparator()));
		theMessage.append(new String("The security manager of your Operating System" +  System.lineSeparator()));
		theMessage.append(new String("indicates a security violation" + System.lineSeparator()));
		
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;	
		} 
	}
