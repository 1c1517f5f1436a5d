/*
 * Builds a warning that names the file and suggests a read-only file system, then passes it to
 * WarningDialog, which places a file-path header above it; the exception itself is not read.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JTextArea;

public class FileNotFoundHandler {
	public static void showFileNotFound(FileNotFoundException fileNotFound, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append(new String("File not found exception encountered!" + System.lineSeparator()));
		theMessage.append(new String(System.lineSeparator()));
		// Appends File.toString, which is the path as given, while the header above shows the
		// absolute path.
		theMessage.append(new String("file: " + file + System.lineSeparator()));
		theMessage.append(new String(System.lineSeparator()));
		theMessage.append(new String("Maybe the file system is set to Read-Only?" + System.lineSeparator()));
		
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;
		} 
	}
