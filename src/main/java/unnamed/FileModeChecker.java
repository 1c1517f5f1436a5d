package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks the user to confirm an action on a list of files before it is done: deleting them from
 * disk ("deleteModeString") or processing them with a batch tool ("modifyModeString").
 */
class FileModeChecker {

	private final File[] files;
	private final String mode;

	FileModeChecker(File[] files, String mode) {
		this.files = files;
		this.mode = mode;
	}

	/**
	 * Shows the files and returns true only when the user confirms with OK. The batch workers call
	 * it from their own thread: the question is built and shown on the event thread.
	 */
	boolean check() {
		// A null or empty list counts as not confirmed, so no dialog is shown and the caller does
		// nothing.
		if (files == null || files.length == 0) {
			return false;
		}
		boolean[] confirmed = new boolean[1];
		// The lambda can only write through an effectively final reference, so the answer travels
		// back in a one-element array.
		PreviewFilterWorker.onEventThread(() -> confirmed[0] = ask());
		return confirmed[0];
	}

	private boolean ask() {
		JTextArea message = new JTextArea();
		message.setEditable(false);
		message.setFont(AstroPixelProcessor.dialogFont);
		message.setBackground(Color.DARK_GRAY);
		message.setForeground(new Color(204, 255, 255));

		String title;
		// Every mode other than "deleteModeString" gets the processing wording.
		if ("deleteModeString".equals(mode)) {
			title = "Delete files";
			message.append("The following " + files.length + " file(s) will be deleted from disk:");
		} else {
			title = "Process files";
			message.append("The following " + files.length + " file(s) will be processed:");
		}
		message.append(System.lineSeparator() + System.lineSeparator());
		for (int i = 0; i < files.length; i++) {
			message.append(files[i].toString() + System.lineSeparator());
		}
		message.append(System.lineSeparator() + "Click on OK to continue, or on CANCEL to stop.");

		JScrollPane scrollPane = new JScrollPane(message);
		// The height is 120 pixels plus 16 per file, capped at 400. For example, 5 files give 200
		// and 18 or more give 400; longer lists scroll.
		scrollPane.setPreferredSize(new Dimension(600, Math.min(400, 120 + 16 * files.length)));

		int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, scrollPane, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

		// Cancel and closing the dialog both count as not confirmed.
		return answer == JOptionPane.OK_OPTION;
	}
}
