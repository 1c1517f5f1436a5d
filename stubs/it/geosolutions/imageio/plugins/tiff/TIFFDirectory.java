/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

/**
 * A TIFF image file directory, held as the JDK's javax.imageio.plugins.tiff.TIFFDirectory.
 */
public class TIFFDirectory {

	/** The JDK directory that does the work. */
	protected final javax.imageio.plugins.tiff.TIFFDirectory jdkDirectory;

	protected TIFFDirectory(javax.imageio.plugins.tiff.TIFFDirectory jdkDirectory) {
		this.jdkDirectory = jdkDirectory;
	}

	/**
	 * @param tagSets the tag sets whose tags the directory knows
	 * @param parentTag the tag that points to this directory, or null for an image directory
	 */
	protected TIFFDirectory(TIFFTagSet[] tagSets, TIFFTag parentTag) {
		javax.imageio.plugins.tiff.TIFFTagSet[] jdkTagSets = new javax.imageio.plugins.tiff.TIFFTagSet[tagSets.length];
		for(int i = 0; i < tagSets.length; i++) {
			jdkTagSets[i] = tagSets[i].jdkTagSet;
		}
		this.jdkDirectory = new javax.imageio.plugins.tiff.TIFFDirectory(jdkTagSets, parentTag == null ? null : parentTag.jdkTag);
	}

	/**
	 * @param tiffImageMetadata image metadata of the TIFF plug-in
	 * @return a directory holding the fields of the metadata
	 * @throws IIOInvalidTreeException if the metadata can't be read as TIFF metadata
	 */
	public static TIFFDirectory createFromMetadata(IIOMetadata tiffImageMetadata) throws IIOInvalidTreeException {
		return new TIFFDirectory(javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(tiffImageMetadata));
	}

	/**
	 * Adds a field, replacing any field with the same tag number.
	 */
	public void addTIFFField(TIFFField f) {
		jdkDirectory.addTIFFField(f.jdkField);
	}

	/**
	 * Adds a tag set whose tags this directory knows.
	 */
	public void addTagSet(TIFFTagSet tagSet) {
		jdkDirectory.addTagSet(tagSet.jdkTagSet);
	}

	/**
	 * @return the directory as image metadata for the TIFF writer
	 */
	public IIOMetadata getAsMetadata() {
		return jdkDirectory.getAsMetadata();
	}
}
