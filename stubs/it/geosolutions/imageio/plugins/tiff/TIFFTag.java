/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * A TIFF tag, held as the JDK's javax.imageio.plugins.tiff.TIFFTag.
 */
public class TIFFTag {

	/** The JDK tag that does the work. */
	final javax.imageio.plugins.tiff.TIFFTag jdkTag;

	/**
	 * @param name the tag name
	 * @param number the tag number
	 * @param dataTypes bit mask of the allowed data types: bit (1 << type) is set for each allowed type
	 */
	public TIFFTag(String name, int number, int dataTypes) {
		this.jdkTag = new javax.imageio.plugins.tiff.TIFFTag(name, number, dataTypes);
	}

	TIFFTag(javax.imageio.plugins.tiff.TIFFTag jdkTag) {
		this.jdkTag = jdkTag;
	}
}
