/*
 * Turns a FITS load or save failure into a warning dialog: a fixed line plus the FitsException
 * message, shown by WarningDialog under a header with the file's absolute path.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

import nom.tam.fits.FitsException;

public class FitsErrorHandler {
	public static void showFitsLoadError(FitsException fitsError, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("This fits file seems to be incomplete and/or corrupt" + System.lineSeparator());
		// No line separator follows, so the message ends the text, and a null message appears as
		// the word null.
		theMessage.append("Error message: " + fitsError.getMessage());

		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;
		}
		
	public static void showFitsSaveError(FitsException fitsError, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("Encountered a Fits Exception while saving..." + System.lineSeparator());
		theMessage.append("Error message: " + fitsError.getMessage());

		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;
		}	
	}
