package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Picks the path a frame is saved to: the base name plus extension in the output directory. When
 * that file already exists and overwriting was not already granted for all files, the user is
 * asked whether to overwrite it, to overwrite it and every later existing file of the same run, or
 * to keep it and save under the first free name with a "-1", "-2" ... suffix. wasWritten() reports
 * whether overwriting is granted for the files that follow.
 */
public class ImageFileWriter {

	private boolean overwriteAll;
	private int choice;

	public ImageFileWriter() {
		overwriteAll = false;
	}

	/**
	 * @param baseName name of the file without extension
	 * @param extension extension with its dot, for example ".fits"
	 * @param overwriteGranted true when the user already allowed overwriting for all files
	 * @param firstFile true for the first file of a run; only then is "overwrite all" offered
	 * @param directory output directory
	 * @param linear whether the data is linear; it is only logged
	 * @return the absolute path to write to
	 */
	public String write(String baseName, String extension, boolean overwriteGranted, boolean firstFile, File directory, boolean linear) {
		// The flag is reset from the argument on every call. An "overwrite all" chosen earlier
		// only carries on if the caller passes wasWritten() back in.
		overwriteAll = overwriteGranted;
		File file = new File(directory, baseName + extension);

		if (file.exists() && !overwriteAll) {
			// "keep both" is always the last option, which the fallback after a failed dialog
			// relies on.
			final String[] options = firstFile
					? new String[] {"overwrite", "overwrite all", "keep both"}
					: new String[] {"overwrite", "keep both"};
			final JTextArea area = new JTextArea();
			area.setEditable(false);
			area.setFont(AstroPixelProcessor.dialogFont);
			area.setBackground(Color.DARK_GRAY);
			area.setForeground(new Color(204, 255, 255));
			area.append(System.lineSeparator());
			area.append("     " + file.getName() + System.lineSeparator());
			area.append("     " + System.lineSeparator());
			area.append("     This file already exists." + System.lineSeparator());
			area.append("     " + System.lineSeparator());

			Runnable ask = new Runnable() {
				public void run() {
					choice = JOptionPane.showOptionDialog(AstroPixelProcessor.mainFrame, area, "File exists",
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon,
							options, options[0]);
				}
			};
			// invokeAndWait must not be called from the event thread, so the dialog is shown
			// directly there.
			if (SwingUtilities.isEventDispatchThread()) {
				ask.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(ask);
				} catch (InterruptedException e) {
					// When the dialog could not be shown or waited for, the answer falls back to
					// "keep both", so nothing is overwritten without an answer.
					choice = options.length - 1;
				} catch (InvocationTargetException e) {
					choice = options.length - 1;
				}
			}

			// Closing the dialog returns a negative choice, which is treated as "keep both".
			String chosen = choice >= 0 ? options[choice] : "keep both";
			// "overwrite" needs no action here, because the path stays the same.
			if (chosen.equals("overwrite all")) {
				overwriteAll = true;
			} else if (chosen.equals("keep both")) {
				int suffix = 1;
				// Example: when "m.fits" exists, the names tried are "m-1.fits", then "m-2.fits",
				// and so on until one is free.
				while (file.exists()) {
					file = new File(directory, baseName + "-" + suffix + extension);
					suffix++;
				}
			}
		}

		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("IMAGE FILE WRITER: " + file.getAbsolutePath()
				+ (linear ? " (linear data)" : " (non-linear data)"));
		return file.getAbsolutePath();
	}

	/**
	 * Returns true both when overwriting was passed in and when "overwrite all" was chosen during
	 * this call.
	 */
	public boolean wasWritten() {
		return overwriteAll;
	}

	public void close() {
		choice = 0;
	}
}
