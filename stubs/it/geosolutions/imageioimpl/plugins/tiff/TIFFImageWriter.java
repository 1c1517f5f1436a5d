/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in and keeps only the members this program calls.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;

import it.geosolutions.imageio.plugins.tiff.TIFFImageWriteParam;

/**
 * TIFF writer: every call goes to the JDK's TIFF writer; only the default write parameters are
 * this package's own TIFFImageWriteParam.
 */
public class TIFFImageWriter extends ImageWriter {

	/** The JDK writer that does the work. */
	private final ImageWriter jdkWriter;

	/**
	 * Listeners and abort() stay on this wrapper and never reach the JDK writer; sequence writing
	 * keeps ImageWriter's throwing defaults.
	 */
	public TIFFImageWriter(ImageWriterSpi originatingProvider, ImageWriter jdkWriter) {
		super(originatingProvider);
		this.jdkWriter = jdkWriter;
	}

	@Override
	public ImageWriteParam getDefaultWriteParam() {
		return new TIFFImageWriteParam(jdkWriter.getDefaultWriteParam());
	}

	@Override
	public void setOutput(Object output) {
		super.setOutput(output);
		jdkWriter.setOutput(output);
	}

	@Override
	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
		return jdkWriter.getDefaultStreamMetadata(param);
	}

	@Override
	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
		return jdkWriter.getDefaultImageMetadata(imageType, param);
	}

	@Override
	public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
		return jdkWriter.convertStreamMetadata(inData, param);
	}

	@Override
	public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
		return jdkWriter.convertImageMetadata(inData, imageType, param);
	}

	@Override
	public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
		jdkWriter.write(streamMetadata, image, param);
	}

	@Override
	public void dispose() {
		jdkWriter.dispose();
		super.dispose();
	}
}
