/*
 * Each of the three static methods reads a full image from one of IntegrationWorker's shared maps:
 * rejectionMap, weightMap or normalizationMap. The method then closes that map and sets the static
 * field to null. The samples are wrapped, without a copy, in a pixel-interleaved BufferedImage
 * whose size, band offsets and color settings come from IntegrationWorker. Because the field is
 * set to null, each map can be read only once; a second call finds the field null.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

public class RawImageReader
{

	public static BufferedImage readByteImage()
	{

		// Sized by getTotalPixels, which must equal width * height * bands for the raster built
		// below to fit.
		byte[] imageArray = new byte[IntegrationWorker.getTotalPixels()];
		IntegrationWorker.rejectionMap.readBytes(0L, imageArray.length, 0, imageArray);
		IntegrationWorker.rejectionMap.close();
		IntegrationWorker.rejectionMap = null;

		int width = IntegrationWorker.imageWidth;
		int height = IntegrationWorker.height;

		int bands = IntegrationWorker.bandCount;
		int[] bandOffsets = IntegrationWorker.bandIndices;

		// The buffer uses the array directly, so the image shares those samples.
		final DataBufferByte dataBuffer = new DataBufferByte(imageArray, imageArray.length);
		imageArray = null;

		// Pixel stride is bands and scanline stride is width * bands, e.g. width 4000 with 3 bands
		// gives 12000; bandIndices gives each band's position within a pixel.
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, width * bands, bandOffsets);
		WritableRaster raster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);
		bandOffsets = null;
		sampleModel = null;

		ColorSpace colorSpace = IntegrationWorker.colorSpace;
		// The transfer type comes from the raster, here TYPE_BYTE, so the color model matches the
		// data buffer.
		ComponentColorModel colorModel = new ComponentColorModel(colorSpace, IntegrationWorker.hasAlpha, IntegrationWorker.alphaPremultiplied, IntegrationWorker.transparency, raster.getDataBuffer().getDataType());

		// The raster is marked as not premultiplied, and the image gets an empty property set.
		BufferedImage image = new BufferedImage(colorModel, raster, false, new Properties());
		colorModel = null;
		raster = null;
		return image;
	}

	/**
	 * Builds the same kind of byte image as readByteImage, but reads from weightMap and then
	 * closes and clears that map.
	 */
	public static BufferedImage readSecondByteImage()
	{

		byte[] imageArray = new byte[IntegrationWorker.getTotalPixels()];
		IntegrationWorker.weightMap.readBytes(0L, imageArray.length, 0, imageArray);
		IntegrationWorker.weightMap.close();
		IntegrationWorker.weightMap = null;

		int width = IntegrationWorker.imageWidth;
		int height = IntegrationWorker.height;

		int bands = IntegrationWorker.bandCount;
		int[] bandOffsets = IntegrationWorker.bandIndices;

		final DataBufferByte dataBuffer = new DataBufferByte(imageArray, imageArray.length);
		imageArray = null;

		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, width * bands, bandOffsets);
		WritableRaster raster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);
		bandOffsets = null;
		sampleModel = null;

		ColorSpace colorSpace = IntegrationWorker.colorSpace;
		ComponentColorModel colorModel = new ComponentColorModel(colorSpace, IntegrationWorker.hasAlpha, IntegrationWorker.alphaPremultiplied, IntegrationWorker.transparency, raster.getDataBuffer().getDataType());

		BufferedImage image = new BufferedImage(colorModel, raster, false, new Properties());
		colorModel = null;
		raster = null;
		return image;
	}

	/**
	 * Float version of the same construction, reading from normalizationMap and then closing and
	 * clearing it.
	 */
	public static BufferedImage readFloatImage()
	{

		float[] imageArray = new float[IntegrationWorker.getTotalPixels()];
		IntegrationWorker.normalizationMap.readFloats(0L, imageArray.length, 0, imageArray);
		IntegrationWorker.normalizationMap.close();
		IntegrationWorker.normalizationMap = null;

		int width = IntegrationWorker.imageWidth;
		int height = IntegrationWorker.height;

		int bands = IntegrationWorker.bandCount;
		int[] bandOffsets = IntegrationWorker.bandIndices;

		final DataBufferFloat dataBuffer = new DataBufferFloat(imageArray, imageArray.length);
		imageArray = null;

		// TYPE_FLOAT must match the DataBufferFloat above, and it also makes the color model take
		// float transfer.
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bands, width * bands, bandOffsets);
		WritableRaster raster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);
		bandOffsets = null;
		sampleModel = null;

		ColorSpace colorSpace = IntegrationWorker.colorSpace;
		ComponentColorModel colorModel = new ComponentColorModel(colorSpace, IntegrationWorker.hasAlpha, IntegrationWorker.alphaPremultiplied, IntegrationWorker.transparency, raster.getDataBuffer().getDataType());

		BufferedImage image = new BufferedImage(colorModel, raster, false, new Properties());
		colorModel = null;
		raster = null;
		return image;
	}

}
