package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

import javax.swing.SwingWorker;

/**
 * Convert integer image pixels to unsigned short pixels.
 */
public class IntegerToUShortImageWorker extends SwingWorker {

	/**
	 * 2^16 - 1 = 65535, the largest unsigned short sample.
	 */
	private static final double MAX_VALUE = MathUtils.pow(2.0, 16.0) - 1.0;
	Object[] data;
	boolean normalize;
	WritableRaster outputRaster;
	int bandCount, width, scale;

	/**
	 * Create an IntegerToUShortImageWorker object.
	 *
	 * @param imageData Object[] - image data
	 */
	public IntegerToUShortImageWorker(Object[] imageData, boolean normalizeData) {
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

		// Plain int product; very large images overflow before the buffer is allocated.
		int numPixels = height * width;

		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();
		int[] bandOffsets = new int[bandCount];

		// Offsets 0..bandCount-1 with a pixel stride of bandCount give interleaved samples, e.g.
		// RGB as R,G,B,R,G,B.
		for (int band = 0; band < bandCount; band++) bandOffsets[band] = band;

		DataBufferUShort buffer = new DataBufferUShort(numPixels * bandCount);

		PixelInterleavedSampleModel raster = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, bandCount, width * bandCount, bandOffsets);

		outputRaster = WritableRaster.createWritableRaster(raster, buffer, null);

		// 65536, used as the divisor when normalize is set, so a sample of 131072 becomes 2.
		scale = (int) MathUtils.pow(2.0f, 16.0f);

		if (isCancelled()) return null;

		int threadCount = AstroPixelProcessor.threadCount;
		// Rows are split so the first (height % threadCount) bands get one extra row; height 10
		// over 4 threads gives bands [0,3),[3,6),[6,8),[8,10). A threadCount of 0 throws here.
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

		IntegerToUShortRowsWorker[] rowWorker = new IntegerToUShortRowsWorker[threadCount];

		for (int count = 0; count < threadCount; count++) {
			rowWorker[count] = new IntegerToUShortRowsWorker(this, threadStartArray[count][0], threadStartArray[count][1]);
			// WORKER Thread
			AstroPixelProcessor.executorA.submit(rowWorker[count]);
		}

		for (int count = 0; count < threadCount; count++) {
			// Polls each row worker in order; a cancel of this worker cancels every row worker
			// still running and returns null without touching data.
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

				// Progress reaches 5 + 90 * (count+1)/threadCount while waiting on worker count,
				// e.g. 50 for the first of two.
				setProgress((int) (5.0 + (90.0 * ((count + 1.0) / (double) threadCount))));
			}

			// get() surfaces a row worker failure; any failure cancels this worker so the
			// isCancelled check below abandons the result.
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
		// The new color model reuses the source color space and alpha settings but takes its
		// transfer type from the new USHORT raster.
		ColorSpace sRGB = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremult = ((BufferedImage) data[1]).getColorModel().isAlphaPremultiplied();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();
		ComponentColorModel colorModel = new ComponentColorModel(sRGB, hasAlpha, isAlphaPremult, transparency, outputRaster.getDataBuffer().getDataType());

		cs = sRGB = null;

		BufferedImage newImage = new BufferedImage(colorModel, outputRaster, false, new Properties());

		// data[1] is replaced only after all rows are converted, because row workers read the
		// source image from data[1] until then.
		data[1] = null;
		outputRaster = null;
		colorModel = null;
		data[1] = newImage;
		newImage = null;

		// data[23] records the new maximum sample value and data[15] gets a fresh zeroed min/max
		// array.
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
	 * Executed on the EDT when the IntegerToUShortImageObjectConvertorWorker is finished
	 * to do any cleanup work.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) { }
		catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("IntegerToUShortImageObjectConvertorWorker"));
		}
		catch (java.util.concurrent.CancellationException ignore) { }

		data = null;
		outputRaster = null;
	}

	/**
	 * Clamp a value to USHORT range: 0 <= value <= 65535
	 *
	 * @param pixel int - out of range value
	 * @return int - fixed value
	 */
	static int clampUShort(long pixel) {
		// Values above 65535 clamp to 65535 and negatives to 0.
		if (pixel > MAX_VALUE) pixel = (int) MAX_VALUE;
		if (pixel < 0) pixel = 0;

		return (int) pixel;
	}

	/**
	 * Execute IntegerToUShortImageObjectConvertorWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertImage();
	}
}
