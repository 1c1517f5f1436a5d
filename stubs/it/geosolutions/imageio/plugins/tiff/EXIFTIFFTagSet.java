/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * The EXIF tags, as the JDK's javax.imageio.plugins.tiff.ExifTIFFTagSet.
 */
public class EXIFTIFFTagSet extends TIFFTagSet {

	private static EXIFTIFFTagSet theInstance = null;

	private EXIFTIFFTagSet() {
		super(javax.imageio.plugins.tiff.ExifTIFFTagSet.getInstance());
	}

	/**
	 * @return the shared instance
	 */
	public static synchronized EXIFTIFFTagSet getInstance() {
		if(theInstance == null) {
			theInstance = new EXIFTIFFTagSet();
		}
		return theInstance;
	}
}
