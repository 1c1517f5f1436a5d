/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in. It is registered through
 * META-INF/services/javax.imageio.spi.ImageReaderSpi so that ImageIO lists the TIFFImageReader.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Service provider of the TIFFImageReader.
 */
public class TIFFImageReaderSpi extends ImageReaderSpi {

	public TIFFImageReaderSpi() {
		// Declares no metadata formats, unlike imageio-ext, though the reader returns the JDK's
		// TIFF metadata.
		super("it.geosolutions stand-in (JDK TIFF plug-in)", "1.0",
				new String[] { "tif", "TIF", "tiff", "TIFF" },
				new String[] { "tif", "tiff" },
				new String[] { "image/tiff" },
				"it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader",
				new Class<?>[] { ImageInputStream.class },
				new String[] { "it.geosolutions.imageioimpl.plugins.tiff.TIFFImageWriterSpi" },
				false, null, null, null, null,
				false, null, null, null, null);
	}

	@Override
	public boolean canDecodeInput(Object source) throws IOException {
		return JdkTiffPlugin.readerSpi().canDecodeInput(source);
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {
		return new TIFFImageReader(this, JdkTiffPlugin.readerSpi().createReaderInstance(extension));
	}

	@Override
	public String getDescription(Locale locale) {
		return "TIFF reader handing the work to the JDK TIFF plug-in";
	}
}
