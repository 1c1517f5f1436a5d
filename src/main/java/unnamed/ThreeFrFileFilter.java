/*
 * Lets a Swing file chooser show folders, plus files whose extension from
 * ImageFormats.getExtension equals "3fr" exactly.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ThreeFrFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		// Folders always pass so the user can browse into them.
		if (file.isDirectory()) {
			return true;
		}
		String extension = ImageFormats.getExtension(file);
		if (extension != null) {
			if (extension.equals("3fr")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "Hasselblad 3FR";
	}

}
