package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * BITPIX -64 twin of FloatConverterWorker: converts double data (2-D rows or 3-D planes) into a
 * double-backed BufferedImage, using DoubleMonoWorker or DoubleColorWorker over row ranges.
 */
public class DoubleConverterWorker extends SwingWorker {
	private Object source;
	double offset;
	double scale;
	private int dimensions;
	double[] pixels; // destination pixel array
	int width;
	double[][] rows; // source data rows if dimensions == 2
	double[][][] planes3d; // source data planes if dimensions == 3
	int planes; // if dimensions == 3
	int lineStride; // if dimensions == 3
	/**
	 * Reset to 0 at the start of convert(). It is floored at 1 when returned in payload[1].
	 */
	double maxValue;
	boolean normalize;
	
	/**
	 * source must be a double[][] for dimensions 2 and a double[][][] for dimensions 3; otherwise
	 * the casts in convert throw.
	 */
	protected DoubleConverterWorker(
			Object source,
			double offset,
			double scale,
			int dimensions,
			boolean normalize
	) {
		this.source = source;
		this.offset = offset;
		this.scale = scale;
		this.dimensions = dimensions;
		this.normalize = normalize;
	}
	
	/**
	 * Returns {image, maxValue}, or null on cancellation or when dimensions is neither 2 nor 3.
	 */
	protected Object[] convert() {
		if (this.isCancelled()) return null;
		this.setProgress(0);
		BufferedImage image = null;
		this.maxValue = 0;
		if (this.dimensions == 2) {
			this.rows = (double[][]) source;
			this.source = null;
			this.width = this.rows[0].length;
			int rowCount = this.rows.length;
			int pixelCount = this.width * rowCount;
			int bandOffsets[] = {0};
			int pixelStride = 1;
			int scanlineStride = pixelStride * this.width;
			this.pixels = new double[pixelCount]; // destination pixel array
			// threadCount must be at least 1, or the range split divides by zero.
			int n = AstroPixelProcessor.threadCount;
			DoubleMonoWorker[] w;
			int i, j;
			
			// Spawn n workers, each responsible for a range of rows of pixel data
			int subRange = rowCount / n + 1;
			int[][] range = new int[n][2];
			for (i = 0; i < n; i++) {
				range[i][0] = (i) * subRange;
				range[i][1] = (i) * subRange + subRange;
				if (range[i][1] > rowCount) range[i][1] = rowCount;
			}
			if (this.isCancelled()) return null;
			this.setProgress(10);
			
			// Assign the range of rows to convert to worker n
			w = new DoubleMonoWorker[n];
			for (i = 0; i < n; i++) {
				w[i] = new DoubleMonoWorker(this, range[i][0], range[i][1]);
				AstroPixelProcessor.executorA.submit(w[i]);
			}
			
			// Wait for them to finish or handle their exceptions / interruptions
			for (i = 0; i < n; i++) {
				// Only worker 0 reports progress, mapped onto 10-95. A sleep interrupt does not
				// stop the wait.
				while (!w[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// do nothing
					}
					// Cancelling this converter cancels every worker still running and drops the
					// partial pixels.
					if (this.isCancelled()) {
						for (j = 0; j < w.length; j++) {
							if (w[j] != null && !w[j].isDone()) w[j].cancel(true);
							w[j] = null;
						}
						w = null;
						return null;
					}
					if (i == 0) setProgress((int) (10 + 0.85 * w[i].getProgress()));
				}
				// A failed or cancelled worker cancels the converter. Any later wait loop then
				// cancels the remaining workers, and the check after the loop returns null.
				try {
					w[i].get();
					w[i] = null;
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
			}
			w = null;
			if (this.isCancelled()) return null;
			
			// Allow the garbage collector to reclaim the rows[][] data
			this.source = null;
			this.rows = null;
			// The DataBufferDouble wraps pixels directly, so the double values go into the image
			// unscaled.
			DataBufferDouble buffer = new DataBufferDouble(this.pixels, pixelCount);
			this.pixels = null;
			WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE,
																										this.width,
																										rowCount,
																										pixelStride,
																										scanlineStride,
																										bandOffsets), buffer, null);
			buffer = null;
			bandOffsets = null;
			image = ColorImages.createGrayImage(raster);
			raster = null;
			buffer = null;
		} else if (this.dimensions == 3) {
			this.planes3d = (double[][][]) source;
			this.source = null;
			this.width = planes3d[0][0].length;
			int rowCount = planes3d[0].length;
			int planeCount = planes3d.length;
			
			// Interleaved double layout: band i is at offset i within each pixel, and a row spans
			// planes * width doubles.
			int pixelCount = this.width * rowCount * planeCount, i, j, bandOffsets[];
			bandOffsets = new int[planeCount];
			for (i = 0; i < planeCount; i++) bandOffsets[i] = i;
			this.planes = planeCount;
			// For 3 planes and width 1000, lineStride is 3000 doubles per row.
			this.lineStride = this.planes * this.width;
			this.pixels = new double[pixelCount]; // destination pixel array
			int n = AstroPixelProcessor.threadCount;
			DoubleColorWorker[] w;
			// Spawn n workers, each responsible for a range of rows of pixel data
			int subRange = rowCount / n + 1;
			int[][] range = new int[n][2];
			for (i = 0; i < n; i++) {
				range[i][0] = (i) * subRange;
				range[i][1] = (i) * subRange + subRange;
				if (range[i][1] > rowCount) range[i][1] = rowCount;
			}
			if (this.isCancelled()) return null;
			this.setProgress(10);
			
			// Assign the range of rows to convert to worker n
			w = new DoubleColorWorker[n];
			for (i = 0; i < n; i++) {
				w[i] = new DoubleColorWorker(this, range[i][0], range[i][1]);
				AstroPixelProcessor.executorA.submit(w[i]);
			}
			
			// Wait for them to finish or handle their exceptions / interruptions
			for (i = 0; i < n; i++) {
				while (!w[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// do nothing
					}
					if (this.isCancelled()) {
						for (j = 0; j < w.length; j++) {
							if (w[j] != null && !w[j].isDone()) w[j].cancel(true);
							w[j] = null;
						}
						w = null;
						return null;
					}
					if (i == 0) setProgress((int) (10 + 0.85 * w[i].getProgress()));
				}
				try {
					w[i].get();
					w[i] = null;
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerColor"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
			}
			w = null;
			if (this.isCancelled()) return null;
			
			// Allow the garbage collector to reclaim the planes data
			this.source = null;
			this.planes3d = null;
			DataBufferDouble buffer = new DataBufferDouble(this.pixels, pixelCount);
			this.pixels = null;
			WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE,
																										this.width,
																										rowCount,
																										this.planes,
																										this.lineStride,
																										bandOffsets), buffer, null);
			buffer = null;
			bandOffsets = null;
			image = ColorImages.createSrgbImage(raster);
			raster = null;
		} else {
			// Any other dimensions value cancels, so the check below returns null and no image is
			// built.
			this.cancel(true);
		}
		if (this.isCancelled()) return null;
		this.setProgress(100);
		Object[] payload = new Object[2];
		payload[0] = image;
		image = null;
		// A maxValue below 1 is raised to 1, so payload[1] is always at least 1.
		if (this.maxValue < 1) this.maxValue = 1;
		payload[1] = this.maxValue;
		return payload;
	}

	@Override
	public void done() {
		try {
	        get();
	    } catch (InterruptedException e) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("DoubleFitsConverter"));
	    } catch (CancellationException e) {
	    }
		// References are cleared even after a failure or cancellation, so the source and pixel
		// arrays can be collected.
		this.source = null;
		this.pixels = null;
		this.rows = null;
		this.planes3d = null;
	}
	
	/**
	 * Only negative values are raised to 0. There is no upper bound for double data.
	 */
	static double clamp(double value) {
		// NaN fails the comparison and is returned unchanged.
		if (value < 0) value = 0;
		return (value);
	}
	
	@Override
	protected Object doInBackground() {
		return convert();
	}
}
