package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

import javax.swing.SwingWorker;

/**
 * Convert integer image pixels to unsigned byte pixels.
 */
public class ShortToByteImageWorker extends SwingWorker {

	/**
	 * 2^8 - 1 = 255, the largest unsigned byte sample.
	 */
	private static final double MAX_VALUE = MathUtils.pow(2.0, 8.0) - 1.0;
	Object[] data;
	boolean normalize;
	WritableRaster outputRaster;
	int bandCount, width, scale;

	/**
	 * Create an ShortToByteImageWorker object.
	 *
	 * @param imageData Object[] - image data
	 */
	public ShortToByteImageWorker(Object[] imageData, boolean normalizeData) {
		data = imageData;
		normalize = normalizeData;
	}

	/**
	 * Convert the image pixel data.  This function allocates a new raster to hold the
	 * converted data and then replaces data[1] with an image built on that raster.
	 *
	 * @return Object[] - image data, or null when cancelled
	 */
	protected Object[] convertImage() {

		if (isCancelled()) return null;

		setProgress(1);

		int height = ((BufferedImage) data[1]).getHeight();
		width = ((BufferedImage) data[1]).getWidth();

		// int product; very large images overflow before allocation.
		int numPixels = height * width;
		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();

		// Create the byte array to hold the pixel data
		int[] bandOffsets = new int[bandCount];

		for (int band = 0; band < bandCount; band++) bandOffsets[band] = band;

		DataBufferByte buffer = new DataBufferByte(numPixels * bandCount);

		PixelInterleavedSampleModel raster = new PixelInterleavedSampleModel(
		DataBuffer.TYPE_BYTE, width, height, bandCount, width * bandCount, bandOffsets);

		outputRaster = WritableRaster.createWritableRaster(raster, buffer, null);
		// 256, the divisor applied to the converted data when normalize is set.
		scale = (int) Math.pow(2., 8.);

		if (isCancelled()) return null;

		int threadCount = AstroPixelProcessor.threadCount;
		// The first (height % threadCount) bands get one extra row; height 5 over 2 threads gives
		// [0,3),[3,5).
		int threadStride = height / threadCount;
		int remainderStride = (int) ((float) height % threadCount);
		int threadStartArray[][] = new int[threadCount][2];

		for (int count = 0; count < threadCount; count++) {
			if (count == 0) threadStartArray[count][0] = 0;
			else threadStartArray[count][0] = threadStartArray[count - 1][1];
			if (remainderStride > 0) {
				threadStartArray[count][1] = threadStartArray[count][0] + threadStride + 1;
				--remainderStride;
			}
			else {
				threadStartArray[count][1] = threadStartArray[count][0] + threadStride;
			}
		}

		ConvertPixelsRowsWorker[] rowWorker = new ConvertPixelsRowsWorker[threadCount];

		for (int count = 0; count < threadCount; count++) {
			rowWorker[count] = new ConvertPixelsRowsWorker(this, threadStartArray[count][0], threadStartArray[count][1]);
			// WORKER Thread
			AstroPixelProcessor.executorA.submit(rowWorker[count]);
		}

		for (int count = 0; count < threadCount; count++) {
			// Waits on each row worker in order; a cancel stops all unfinished row workers and
			// returns null with data unchanged.
			while (rowWorker[count].isDone() == false) {
				try {
					Thread.sleep(1);
				}
				catch (java.lang.InterruptedException ignore) {}

				// Check for abort.
				if (isCancelled()) {
					for (int count2 = 0; count2 < rowWorker.length; count2++) {
						if (rowWorker[count2] != null && rowWorker[count2].isDone() == false) rowWorker[count2].cancel(true);
						rowWorker[count2] = null;
					}
					rowWorker = null;

					return null;
				}
				// Progress is 5 + 90 * (count+1)/threadCount while waiting on worker count.
				setProgress((int) (5.0 + (90.0 * ((count + 1.0) / (double) threadCount))));
			}

			// A failure in any row worker cancels this worker, so the result is discarded below.
			try {
				rowWorker[count].get();
				rowWorker[count] = null;
			}
			catch (java.lang.InterruptedException e) {
				cancel(true);
			}
			catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
				cancel(true);
			}
			catch (java.util.concurrent.CancellationException ignore) {
				cancel(true);
			}
		}

		if (isCancelled()) return null;

		// Free original data array, create new buffereImage and exchange the pointers so
		// that data[1] becomes the returned newImage BufferedImage.
		rowWorker = null;
		ColorSpace cs = null;
		// Color space and alpha settings come from the source; the transfer type comes from the
		// BYTE raster.
		ColorSpace sRGB = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremult = ((BufferedImage) data[1]).getColorModel().isAlphaPremultiplied();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();
		ComponentColorModel colorModel = new ComponentColorModel(sRGB, hasAlpha, isAlphaPremult, transparency, outputRaster.getDataBuffer().getDataType());

		cs = sRGB = null;

		BufferedImage newImage = new BufferedImage(colorModel, outputRaster, false, new Properties());

		// data[1] keeps the source image until every row worker has finished reading it.
		data[1] = null;
		outputRaster = null;
		colorModel = null;
		data[1] = newImage;
		newImage = null;

		// data[23] records 255 as the new maximum and data[15] gets a fresh zeroed min/max array.
		data[23] = MAX_VALUE;
		int[] minMaxValues = new int[4];
		data[15] = minMaxValues;
		minMaxValues = null;

		if (normalize) ImageDataConverter.divideData(data, scale);

		if (isCancelled()) return null;

		setProgress(100);

		return data;
	}

	/**
	 * Clamp a value to unsigned byte range: 0 <= value <= 255
	 *
	 * @param pixel int - out of range value
	 * @return int - fixed value
	 */
	static int clampToByte(int pixel) {
		// Values above 255 clamp to 255 and negatives to 0.
		if (pixel > MAX_VALUE) pixel = (int) MAX_VALUE;
		if (pixel < 0) pixel = 0;

		return pixel;
	}

	/**
	 * Executed on the EDT when the ShortToByteImageObjectConvertorWorker is finished
	 * to do any cleanup work.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) { }
		catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ShortToByteImageObjectConvertorWorker"));
		}
		catch (java.util.concurrent.CancellationException ignore) { }

		data = null;
		outputRaster = null;
	}

	/**
	 * Execute ShortToByteImageObjectConvertorWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertImage();
	}
}
