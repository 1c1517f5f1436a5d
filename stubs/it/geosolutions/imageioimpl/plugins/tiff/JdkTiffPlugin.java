/*
 * Part of the small replacement for the imageio-ext TIFF classes: it finds the JDK's own TIFF
 * plug-in (javax.imageio.plugins.tiff), which does the reading and writing.
 */
package it.geosolutions.imageioimpl.plugins.tiff;

import java.util.Iterator;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;

/**
 * Looks up the service providers of the JDK's TIFF reader and writer, passing over this
 * replacement's own providers.
 */
final class JdkTiffPlugin {

	private JdkTiffPlugin() {
	}

	static ImageWriterSpi writerSpi() {
		return (ImageWriterSpi) find(ImageWriterSpi.class);
	}

	static ImageReaderSpi readerSpi() {
		return (ImageReaderSpi) find(ImageReaderSpi.class);
	}

	private static ImageReaderWriterSpi find(Class<? extends ImageReaderWriterSpi> category) {
		Iterator<? extends ImageReaderWriterSpi> providers = IIORegistry.getDefaultInstance().getServiceProviders(category, true);
		while(providers.hasNext()) {
			ImageReaderWriterSpi spi = providers.next();
			// Passing over this package's providers keeps a wrapper from finding and wrapping
			// itself.
			if(spi instanceof TIFFImageWriterSpi || spi instanceof TIFFImageReaderSpi) {
				continue;
			}
			for(String name : spi.getFormatNames()) {
				if(name.equalsIgnoreCase("tiff")) {
					return spi;
				}
			}
		}
		throw new IllegalStateException("the JDK TIFF plug-in is not registered");
	}
}
