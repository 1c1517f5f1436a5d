/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * The baseline TIFF 6.0 tags, as the JDK's javax.imageio.plugins.tiff.BaselineTIFFTagSet.
 */
public class BaselineTIFFTagSet extends TIFFTagSet {

	private static BaselineTIFFTagSet theInstance = null;

	private BaselineTIFFTagSet() {
		super(javax.imageio.plugins.tiff.BaselineTIFFTagSet.getInstance());
	}

	/**
	 * @return the shared instance
	 */
	public static synchronized BaselineTIFFTagSet getInstance() {
		if(theInstance == null) {
			theInstance = new BaselineTIFFTagSet();
		}
		return theInstance;
	}
}
