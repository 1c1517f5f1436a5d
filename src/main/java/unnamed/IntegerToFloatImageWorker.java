package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

import javax.swing.SwingWorker;

/**
 * Convert integer image pixels to floating point pixels in the range 0 to scale.
 */
public class IntegerToFloatImageWorker extends SwingWorker {

	/**
	 * 2^32 - 1 = 4294967295, the largest unsigned 32-bit sample.
	 */
	private static final double MAX_VALUE = MathUtils.pow(2.0, 32.0) - 1.0;
	Object[] data;
	double scale;
	WritableRaster outputRaster;
	int bandCount, width;
	double multiplier;

	/**
	 * Create an IntegerToFloatImageWorker object.
	 *
	 * @param imageData Object[] - image data
	 * @param scaleName float - maximum normalized value
	 */
	public IntegerToFloatImageWorker(Object[] imageData, float scaleName) {
		data = imageData;
		scale = scaleName;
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

		// int product; overflows for images over about 2^31 samples.
		int numPixels = height * width;

		bandCount = ((BufferedImage) data[1]).getRaster().getNumBands();
		int[] bandOffsets = new int[bandCount];

		for (int band = 0; band < bandCount; band++) bandOffsets[band] = band;

		DataBufferFloat buffer = new DataBufferFloat(numPixels * bandCount);

		PixelInterleavedSampleModel raster = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bandCount, width * bandCount, bandOffsets);

		outputRaster = WritableRaster.createWritableRaster(raster, buffer, null);

		buffer = null;
		raster = null;
		// Divisor that maps the full unsigned 32-bit range onto 0..scale; with scale 1.0, a sample
		// of 4294967295 becomes 1.0.
		multiplier = (MAX_VALUE / scale);

		if (isCancelled()) return null;

		int threadCount = AstroPixelProcessor.threadCount;
		// The first (height % threadCount) bands get one extra row; height 7 over 3 threads gives
		// [0,3),[3,5),[5,7).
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

		IntegerToFloatRowsWorker[] rowWorker = new IntegerToFloatRowsWorker[threadCount];

		for (int count = 0; count < threadCount; count++) {
			rowWorker[count] = new IntegerToFloatRowsWorker(this, threadStartArray[count][0], threadStartArray[count][1]);
			// WORKER Thread
			AstroPixelProcessor.executorA.submit(rowWorker[count]);
		}

		for (int count = 0; count < threadCount; count++) {
			// Waits for each row worker in order; on cancel it cancels all unfinished row workers
			// and returns null with data untouched.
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

				// Progress while waiting on worker count is 5 + 90 * (count+1)/threadCount.
				setProgress((int) (5.0 + (90.0 * ((count + 1.0) / (double) threadCount))));
			}

			// Any row worker failure cancels this worker so the result below is never published.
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

		// Free original data array, create new BufferedImage and exchange the pointers so
		// that data[1] becomes the returned newImage BufferedImage.
		rowWorker = null;
		ColorSpace cs = null;
		// Color space and alpha settings are copied from the source; the transfer type comes from
		// the FLOAT raster.
		ColorSpace sRGB = ((BufferedImage) data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage) data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremult = ((BufferedImage) data[1]).getColorModel().isAlphaPremultiplied();
		int transparency = ((BufferedImage) data[1]).getColorModel().getTransparency();
		ComponentColorModel colorModel = new ComponentColorModel(sRGB, hasAlpha, isAlphaPremult, transparency, outputRaster.getDataBuffer().getDataType());

		cs = sRGB = null;

		BufferedImage newImage = new BufferedImage(colorModel, outputRaster, false, new Properties());

		// A cancel before this point leaves the source image in data[1].
		if (isCancelled()) return null;

		// data[1] must keep the source image until every row worker has finished reading it.
		data[1] = null;
		outputRaster = null;
		colorModel = null;

		data[1] = newImage;
		newImage = null;

		// data[23] holds scale as the new maximum and data[15] a fresh zeroed min/max array.
		data[23] = scale;  // Normalize max value scale
		int[] minMaxValues = new int[4];
		data[15] = minMaxValues;
		minMaxValues = null;

		// Called with multiplier on every run, with no flag to skip it as in the other converters.
		ImageDataConverter.divideData(data, multiplier);

		if (isCancelled()) return null;

		setProgress(100);

		return data;
	}

	/**
	 * Clamp a value to the range 0.0 <= value <= scale
	 *
	 * @param pixel double - out of range value
	 * @param max double - scale
	 * @return double - fixed value
	 */
	static double clampNormalized(double pixel, double max) {

		// Values above max clamp to max, and negatives clamp to 0.
		if (pixel > max) pixel = max;
		if (pixel < 0) pixel = 0;

		return pixel;
	}

	/**
	 * Executed on the EDT when the IntegersToNormalizedFloatsImageObjectConvertorWorker is
	 * finished to do any cleanup work.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) { }
		catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("IntegersToNormalizedFloatsImageObjectConvertorWorker"));
		}
		catch (java.util.concurrent.CancellationException ignore) { }

		data = null;
		outputRaster = null;
	}

	/**
	 * Execute IntegersToNormalizedFloatsImageObjectConvertorWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertImage();
	}
}
