/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam;

/**
 * TIFF reader: every call goes to the JDK's TIFF reader; only the default read parameters are
 * this package's own TIFFImageReadParam.
 */
public class TIFFImageReader extends ImageReader {

	/** The JDK reader that does the work. */
	private final ImageReader jdkReader;

	/**
	 * Listeners and abort() stay on this wrapper and never reach the JDK reader; readRaster and
	 * isImageTiled keep ImageReader's defaults.
	 */
	public TIFFImageReader(ImageReaderSpi originatingProvider, ImageReader jdkReader) {
		super(originatingProvider);
		this.jdkReader = jdkReader;
	}

	@Override
	public ImageReadParam getDefaultReadParam() {
		return new TIFFImageReadParam();
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		jdkReader.setInput(input, seekForwardOnly, ignoreMetadata);
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IOException {
		return jdkReader.getNumImages(allowSearch);
	}

	@Override
	public int getWidth(int imageIndex) throws IOException {
		return jdkReader.getWidth(imageIndex);
	}

	@Override
	public int getHeight(int imageIndex) throws IOException {
		return jdkReader.getHeight(imageIndex);
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		return jdkReader.getImageTypes(imageIndex);
	}

	@Override
	public IIOMetadata getStreamMetadata() throws IOException {
		return jdkReader.getStreamMetadata();
	}

	@Override
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		return jdkReader.getImageMetadata(imageIndex);
	}

	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		return jdkReader.read(imageIndex, param);
	}

	@Override
	public void dispose() {
		jdkReader.dispose();
		super.dispose();
	}
}
