/*
 * Small replacement for the imageio-ext class of this name: it hands the work to the JDK's own
 * javax.imageio.plugins.tiff TIFF plug-in. It is registered through
 * META-INF/services/javax.imageio.spi.ImageWriterSpi so that ImageIO lists the TIFFImageWriter.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Service provider of the TIFFImageWriter.
 */
public class TIFFImageWriterSpi extends ImageWriterSpi {

	public TIFFImageWriterSpi() {
		super("it.geosolutions stand-in (JDK TIFF plug-in)", "1.0",
				new String[] { "tif", "TIF", "tiff", "TIFF" },
				new String[] { "tif", "tiff" },
				new String[] { "image/tiff" },
				"it.geosolutions.imageioimpl.plugins.tiff.TIFFImageWriter",
				new Class<?>[] { ImageOutputStream.class },
				new String[] { "it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReaderSpi" },
				false, null, null, null, null,
				false, null, null, null, null);
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {
		return JdkTiffPlugin.writerSpi().canEncodeImage(type);
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) throws IOException {
		return new TIFFImageWriter(this, JdkTiffPlugin.writerSpi().createWriterInstance(extension));
	}

	@Override
	public String getDescription(Locale locale) {
		return "TIFF writer handing the work to the JDK TIFF plug-in";
	}
}
