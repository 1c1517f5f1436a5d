/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * A TIFF field (tag, type, count and data), held as the JDK's javax.imageio.plugins.tiff.TIFFField.
 */
public class TIFFField {

	/** The JDK field that does the work. */
	final javax.imageio.plugins.tiff.TIFFField jdkField;

	/**
	 * @param tag the tag of the field
	 * @param type the TIFF data type (2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL, 12 DOUBLE ...)
	 * @param count the number of values
	 * @param data the values as an array of the type's Java form (String[], char[], long[][],
	 *        double[] ...), or a TIFFDirectory for a field that points to a directory
	 */
	public TIFFField(TIFFTag tag, int type, int count, Object data) {
		if(data instanceof TIFFDirectory) {
			// a pointer to a sub-directory (EXIF): the JDK writer writes the directory and puts its real
			// offset in place of the positive placeholder 1 that the JDK field asks for
			this.jdkField = new javax.imageio.plugins.tiff.TIFFField(tag.jdkTag, type, 1L, ((TIFFDirectory) data).jdkDirectory);
		} else {
			this.jdkField = new javax.imageio.plugins.tiff.TIFFField(tag.jdkTag, type, count, data);
		}
	}
}
