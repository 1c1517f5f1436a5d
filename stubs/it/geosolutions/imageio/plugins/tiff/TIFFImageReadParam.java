/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

import javax.imageio.ImageReadParam;

/**
 * The read parameters of the TIFF reader (the defaults are used).
 */
public class TIFFImageReadParam extends ImageReadParam {

	public TIFFImageReadParam() {
		super();
	}
}
