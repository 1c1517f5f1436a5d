/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

/**
 * A set of TIFF tags, held as the JDK's javax.imageio.plugins.tiff.TIFFTagSet.
 */
public class TIFFTagSet {

	/** The JDK tag set that does the work. */
	final javax.imageio.plugins.tiff.TIFFTagSet jdkTagSet;

	TIFFTagSet(javax.imageio.plugins.tiff.TIFFTagSet jdkTagSet) {
		this.jdkTagSet = jdkTagSet;
	}

	/**
	 * @param tagNumber the tag number
	 * @return the tag of that number in this set, or null if the set has none
	 */
	public TIFFTag getTag(int tagNumber) {
		javax.imageio.plugins.tiff.TIFFTag tag = jdkTagSet.getTag(tagNumber);
		// Each call wraps anew, so == between two results is false.
		return tag == null ? null : new TIFFTag(tag);
	}
}
