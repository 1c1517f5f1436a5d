/*
 * Turns either a 2-D byte row array or a 3-plane byte array into a BufferedImage with 8-bit
 * samples. The rows are split across AstroPixelProcessor.threadCount MonoConverterWorker or
 * ColorConverterWorker tasks, which write into the shared pixels array through this object's
 * package-visible fields. convert() sets those fields, submits the sub-workers and polls them
 * until they finish, then wraps pixels in a raster and hands it to ColorImages.
 * FitsConverterWorker fills the bitpix field with its dimension count, so 2 selects rows and 3
 * selects planes. The result is a two-element array holding the image and 255.0.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class EightBitsConverterWorker extends SwingWorker {
	/**
	 * Upper clamp bound, 2^8 - 1 = 255.
	 */
	private static int maxValue = (int) Math.pow(2, 8) - 1;
	private Object source;
	double offset;
	double scale;
	private int bitpix;
	byte[] pixels; // destination pixel array
	int width;
	byte [][] rows; // source data rows if dimensions == 2
	byte[][][] planes3d; // source data planes if dimensions == 3
	int planes;
	int lineStride;
	boolean normalize;

	protected EightBitsConverterWorker(Object source, double offset, double scale, int bitpix, boolean normalize) {
		this.source = source;
		this.offset = offset;
		this.scale = scale;
		this.bitpix = bitpix;
		this.normalize = normalize;
	}
	
	protected Object[] convert() {
		if (this.isCancelled()) return null;
		setProgress(0);
		BufferedImage image = null;
		if (this.bitpix == 2) {
			this.rows = (byte[][]) source;
			source = null;
			// Width comes from the first row, so every row is indexed with that length, and an
			// empty outer array throws here.
			this.width = rows[0].length;
			int rowCount = rows.length;
			int pixelCount = this.width * rowCount, bandOffsets[] = {0};
			int pixelStride = 1, scanlineStride = pixelStride * this.width;
			this.pixels = new byte[pixelCount];
			int n = AstroPixelProcessor.threadCount;
			MonoConverterWorker[] w;
			int i, j;
			
			// Spawn n workers, each responsible for a range of rows of pixel data
			int subRange = rowCount / n + 1;
			// subRange adds one so the slices cover every row: 10 rows on 4 threads give [0,3),
			// [3,6), [6,9), [9,10). Ends past rowCount are clipped, which can leave a slice empty.
			int[][] range = new int[n][2];
			for (i = 0; i < n; i++) {
				range[i][0] = (i) * subRange;
				range[i][1] = (i) * subRange + subRange;
				if (range[i][1] > rowCount) range[i][1] = rowCount;
			}
			if (this.isCancelled()) return null;
			setProgress(10);
			
			// Assign the range of rows to convert to worker n
			w = new MonoConverterWorker[n];
			for (i = 0; i < n; i++) {
				w[i] = new MonoConverterWorker(this, range[i][0], range[i][1]);
				// A SwingWorker is a RunnableFuture, so submitting it runs its doInBackground on a
				// pool thread of that executor.
				AstroPixelProcessor.executorA.submit(w[i]);
			}
			
			// Wait for them to finish or handle their exceptions / interruptions
			for (i = 0; i < n; i++) {
				// Polls every millisecond instead of blocking in get(), so a cancellation of this
				// worker is noticed during the wait; interrupts of the sleep are ignored.
				while (!w[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// do nothing
					}
					if (this.isCancelled()) {
						for (j = 0; j < w.length; j++) {
							// Unfinished sub-workers are cancelled with interruption; they check
							// isCancelled once per row.
							if (w[j] != null && !w[j].isDone()) w[j].cancel(true);
							w[j] = null;
						}
						w = null;
						return null;
					}
					// Only the first sub-worker's progress drives the bar, mapped into 10..95: at
					// 50% it reports 10 + 42.5 = 52.
					if (i == 0) setProgress((int) (10 + 0.85 * w[i].getProgress()));
				}
				try {
					// get() rethrows a sub-worker's failure; any failure cancels this worker, and
					// the isCancelled check after the loop then discards the partial image.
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
			
			// Allow the garbage collector to reclaim the rows data
			source = null;
			rows = null;
			// DataBufferByte uses the given array as its storage, so nulling the field afterwards
			// only drops this object's reference.
			DataBufferByte buffer = new DataBufferByte(pixels, pixelCount);
			pixels = null;
			// One band, with pixel stride 1 and scanline stride width, matches the index x +
			// width*y written by MonoConverterWorker.
			WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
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
		} else if (this.bitpix == 3) {
			this.planes3d = (byte[][][]) source;
			source = null;
			// Width and height are taken from the first plane, and every plane is indexed with
			// those sizes.
			this.width = planes3d[0][0].length;
			int rowCount = planes3d[0].length;
			int planeCount = planes3d.length;
			
			int pixelCount = this.width * rowCount * planeCount, i, j, bandOffsets[];
			bandOffsets = new int[planeCount];
			// Band offsets 0, 1, 2… store each pixel's planes consecutively, matching
			// ColorConverterWorker's index plane + x*planes + lineStride*y.
			for (i = 0; i < planeCount; i++) bandOffsets[i] = i;
			this.planes = planeCount;
			this.lineStride = this.planes * this.width;
			this.pixels = new byte[pixelCount];
			int n = AstroPixelProcessor.threadCount;
			ColorConverterWorker[] w;
			// Spawn n workers, each responsible for a range of rows of pixel data
			int subRange = rowCount / n + 1;
			int[][] range = new int[n][2];
			for (i = 0; i < n; i++) {
				range[i][0] = (i) * subRange;
				range[i][1] = (i) * subRange + subRange;
				if (range[i][1] > rowCount) range[i][1] = rowCount;
			}
			if (this.isCancelled()) return null;
			setProgress(10);
			
			// Assign the range of rows to convert to worker n
			w = new ColorConverterWorker[n];
			for (i = 0; i < n; i++) {
				w[i] = new ColorConverterWorker(this, range[i][0], range[i][1]);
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
			source = null;
			planes3d = null;
			DataBufferByte buffer = new DataBufferByte(pixels, pixelCount);
			pixels = null;
			WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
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
			// Any other value cancels this worker, so the check below returns null.
			this.cancel(true);
		}
		if (this.isCancelled()) return null;
		setProgress(100);
		Object[] payload = new Object[2];
		payload[0] = image;
		image = null;
		// The second slot is the 8-bit maximum, 255.0, boxed as a Double.
		payload[1] = Math.pow(2, 8) - 1;
		return payload;
	}

	public void done() {
		try {
	        get();
	    } catch (InterruptedException e) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("EightBitsFitsConverter"));
	    } catch (CancellationException e) {
	    }
		// Drops the large arrays however the run ended, including after cancellation or failure.
		source = null;
		pixels = null;
		rows = null;
		planes3d = null;
	}

	/**
	 * Limits a scaled value to 0..255: 300 becomes 255 and -5 becomes 0. The callers' byte cast
	 * then keeps the low eight bits, which they read back as unsigned with & 0xff.
	 */
	static double clamp(double value) {
		if (value < 0) value = 0;
		else if (value > maxValue) value = maxValue;
		return (value);
	}

	@Override
	protected Object doInBackground() {
		return convert();
	}
}
