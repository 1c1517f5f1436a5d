/*
 * Reports raw-file decoding failures to the user by error code. showLibRawError picks one of two
 * fixed texts by the sign of the code and always displays it. buildMessageArea picks a text for a
 * few specific codes and then either returns it for the caller to place or displays it itself.
 * Each displayed message goes through WarningDialog, which adds the file path header.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

public class LibRawErrorHandler {
	
    /**
     * Negative codes count as internal errors and zero or positive ones as system-call errors; for
     * example -4 takes the internal branch and 2 the system branch.
     */
    public static void showLibRawError(int errorCode, File file) {
		if(errorCode < 0) {
			showLibRawInternalError(errorCode, file);
			}
		else{
			showLibRawSystemError(errorCode, file);
			}
		}
	
	private static void showLibRawInternalError(int errorCode, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("LibRaw 2021-10 snapshot encountered a problem while reading this file." +  System.lineSeparator());
		theMessage.append("Libraw failed with internal error code " + errorCode + "." + System.lineSeparator());
		theMessage.append("This file file seems to be incomplete and/or corrupt." +  System.lineSeparator());
		theMessage.append(System.lineSeparator() + "Please report the problem to email address: support@app-vendor.example" +  System.lineSeparator());
		
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;	
		}
	
	private static void showLibRawSystemError(int errorCode, File file) {
		JTextArea theMessage = new JTextArea();
		theMessage.append("LibRaw 2021-10 snapshot encountered a problem while reading this file." +  System.lineSeparator());
		theMessage.append("Libraw failed with System Call error code " + errorCode + "." + System.lineSeparator());
		theMessage.append("This file can't  be processed." +  System.lineSeparator());
		theMessage.append(System.lineSeparator() + "Please report the problem to email address: support@app-vendor.example" +  System.lineSeparator());

		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(theMessage, file);
		warningDialog = null;	
		}
	
	/**
	 * With onlyReturnTextArea true the area is returned without being shown; with false it is
	 * shown and null is returned, so the result is unusable then. Example: code 50 with false
	 * shows the metadata text and returns null.
	 */
	public static JTextArea buildMessageArea(File file, int errorCode, boolean onlyReturnTextArea) {
		JTextArea theMessage = new JTextArea();

		// The non-short-circuit | evaluates both comparisons but gives the same result as ||, so
		// 999 and 99 share one text.
		if((errorCode == 999) | (errorCode == 99)) {
			theMessage.append("LibRaw 2021-10 snapshot can't open/read this file..." +  System.lineSeparator());
			theMessage.append("Can't convert the file string to UTF-32LE..." +  System.lineSeparator());
			}
		else if((errorCode == 10)) {
			theMessage.append("LibRaw 2021-10 snapshot can't open/read this file..." +  System.lineSeparator());
			theMessage.append("Can't read the file string using the system's locale character set..." +  System.lineSeparator());
			}
		else if((errorCode == 50)) {
			theMessage.append("LibRaw 2021-10 snapshot can't open/read this file..." +  System.lineSeparator());
			theMessage.append("We can't read the file's metadata..." +  System.lineSeparator());
			}
		else {	
			// Any code other than 999, 99, 10 or 50, including negatives, ends up here.
			theMessage.append("LibRaw 2021-10 snapshot can't open/read this file..." +  System.lineSeparator());
			theMessage.append("This file file seems to be incomplete and/or corrupt." +  System.lineSeparator());
			}
		theMessage.append(System.lineSeparator() + "Please report the problem to email address: support@app-vendor.example" +  System.lineSeparator());

		if(onlyReturnTextArea == true)
			return theMessage;
		else {			
			WarningDialog warningDialog = new WarningDialog();
			warningDialog.showFileWarning(theMessage, file);
			warningDialog = null;
			}
		return null;
		}
	}
