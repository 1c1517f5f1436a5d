/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * The tags that point to the EXIF and GPS directories, as the JDK's javax.imageio.plugins.tiff.ExifParentTIFFTagSet.
 */
public class EXIFParentTIFFTagSet extends TIFFTagSet {

	private static EXIFParentTIFFTagSet theInstance = null;

	private EXIFParentTIFFTagSet() {
		super(javax.imageio.plugins.tiff.ExifParentTIFFTagSet.getInstance());
	}

	/**
	 * @return the shared instance
	 */
	public static synchronized EXIFParentTIFFTagSet getInstance() {
		if(theInstance == null) {
			theInstance = new EXIFParentTIFFTagSet();
		}
		return theInstance;
	}
}
