/*
 * Lets a Swing file chooser show folders, plus files whose extension from
 * ImageFormats.getExtension is "tif" or "tiff".
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class TiffFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String extension = ImageFormats.getExtension(file);
		if (extension != null) {
			// The non-short-circuit | evaluates both comparisons, and either exact match is
			// accepted.
			if (extension.equals("tif")|extension.equals("tiff")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "TIFF";
	}

}
