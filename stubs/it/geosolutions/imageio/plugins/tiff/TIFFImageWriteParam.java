/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageio.plugins.tiff;

import javax.imageio.ImageWriteParam;

/**
 * The write parameters of the TIFF writer (only the destination type is set), with the tiling
 * and compression abilities of the JDK TIFF writer, which it passes on to.
 */
public class TIFFImageWriteParam extends ImageWriteParam {

	/**
	 * @param jdkParam the default write parameters of the JDK TIFF writer
	 */
	public TIFFImageWriteParam(ImageWriteParam jdkParam) {
		super(jdkParam.getLocale());
		this.canWriteTiles = jdkParam.canWriteTiles();
		this.canWriteCompressed = jdkParam.canWriteCompressed();
		if(this.canWriteCompressed) {
			this.compressionTypes = jdkParam.getCompressionTypes();
		}
	}
}
