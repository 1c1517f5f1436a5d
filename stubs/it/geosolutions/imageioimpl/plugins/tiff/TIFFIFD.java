/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.util.List;

import it.geosolutions.imageio.plugins.tiff.TIFFDirectory;
import it.geosolutions.imageio.plugins.tiff.TIFFTag;
import it.geosolutions.imageio.plugins.tiff.TIFFTagSet;

/**
 * A TIFF directory built from a list of tag sets, e.g. the EXIF directory that a pointer tag of
 * the image directory refers to.
 */
public class TIFFIFD extends TIFFDirectory {

	/**
	 * @param tagSets the TIFFTagSets whose tags the directory knows
	 * @param parentTag the tag that points to this directory
	 */
	public TIFFIFD(List tagSets, TIFFTag parentTag) {
		super((TIFFTagSet[]) tagSets.toArray(new TIFFTagSet[0]), parentTag);
	}
}
