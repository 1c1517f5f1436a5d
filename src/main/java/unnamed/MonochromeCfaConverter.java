package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Spreads a single-band CFA mosaic onto a new three-band (R, G, B) pixel-interleaved raster of the
 * same size and data type. Every sample is written into the band that its position in the colour
 * filter pattern names; the two other bands of that pixel stay 0, for the demosaic algorithms and
 * the CFA hole fixer that follow. The rows are split into bands, each copied by one typed
 * *ThreeBandedRasterWorker on the shared executor.
 */
public class MonochromeCfaConverter extends SwingWorker<WritableRaster, Void> {

	/**
	 * The 6x6 X-Trans layouts, row by row, for the three pattern names the X-Trans demosaic
	 * workers know. They are the layouts those workers' site offsets describe.
	 */
	private static final String[][] XTRANS_LAYOUTS = {
			{ "RBGGGGBRGGGGRBGG", "RBGBRG" + "GGRGGB" + "GGBGGR" + "BRGRBG" + "GGBGGR" + "GGRGGB" },
			{ "GBRGGBGRBGGRGBRG", "GBGGRG" + "RGRBGB" + "GBGGRG" + "GRGGBG" + "BGBRGR" + "GRGGBG" },
			{ "GGGGBRGGGGRBGGGG", "GGRGGB" + "GGBGGR" + "BRGRBG" + "GGBGGR" + "GGRGGB" + "RBGBRG" } };

	/**
	 * The single-band source; the row workers read band 0 of it.
	 */
	WritableRaster raster;
	/**
	 * The pattern name picks the layout. An unknown name falls back to the RGGB Bayer layout.
	 */
	private String cfaPattern;
	int width, height;
	private int dataType;

	/**
	 * Side of the repeating pattern: 2 for Bayer, 6 for X-Trans.
	 */
	int patternSize;
	/**
	 * Sample of band b at (x, y) sits at y * outputRowStride + x * outputColumnStride + b. For
	 * width 4000 the row stride is 12000.
	 */
	int outputRowStride;
	int outputColumnStride;
	/**
	 * Band (0 red, 1 green, 2 blue) of every pattern cell, row by row.
	 */
	int[] channelIndexMap;

	/**
	 * Only the array of the raster's data type is set. The worker choice below relies on that.
	 * USHORT and SHORT both use shortData.
	 */
	byte[] byteData;
	short[] shortData;
	int[] integerData;
	float[] floatData;
	double[] doubleData;

	public MonochromeCfaConverter(WritableRaster raster, String cfaPattern) {
		this.raster = raster;
		this.cfaPattern = cfaPattern;
	}

	/**
	 * Returns the three-band raster, or null when cancelled or when a row worker failed.
	 */
	protected WritableRaster convert() {

		if (isCancelled())
			return null;
		setProgress(1);

		width = raster.getWidth();
		height = raster.getHeight();
		dataType = raster.getDataBuffer().getDataType();

		// The layout is read from the pattern name. A Bayer pattern other than the four known
		// ones falls back to RGGB, as in the Bayer demosaic workers.
		String layout = null;
		// Pattern names are distinct, so at most one entry matches even without a break.
		for (int i = 0; i < XTRANS_LAYOUTS.length; i++) {
			if (XTRANS_LAYOUTS[i][0].equals(cfaPattern))
				layout = XTRANS_LAYOUTS[i][1];
		}
		if (layout != null) {
			patternSize = 6;
		} else {
			patternSize = 2;
			layout = "RGGB";
			// A layout string is read row by row. For "GBRG" the cells (0,0), (0,1), (1,0), (1,1)
			// are G, B, R, G, so the map is {1, 2, 0, 1}.
			if (cfaPattern.equals("GBRG") || cfaPattern.equals("BGGR") || cfaPattern.equals("GRBG"))
				layout = cfaPattern;
		}
		channelIndexMap = new int[patternSize * patternSize];
		for (int i = 0; i < channelIndexMap.length; i++) {
			// Layouts hold only R, G and B, so indexOf yields 0, 1 or 2, never -1.
			channelIndexMap[i] = "RGB".indexOf(layout.charAt(i));
		}

		outputColumnStride = 3;
		outputRowStride = outputColumnStride * width;
		// 3 * width * height must fit an int. Above 715,827,882 pixels the product overflows.
		int samples = outputRowStride * height;

		DataBuffer output;
		if (dataType == DataBuffer.TYPE_BYTE) {
			output = new DataBufferByte(samples);
			byteData = ((DataBufferByte) output).getData();
		} else if (dataType == DataBuffer.TYPE_USHORT) {
			output = new DataBufferUShort(samples);
			shortData = ((DataBufferUShort) output).getData();
		} else if (dataType == DataBuffer.TYPE_SHORT) {
			output = new DataBufferShort(samples);
			shortData = ((DataBufferShort) output).getData();
		} else if (dataType == DataBuffer.TYPE_INT) {
			output = new DataBufferInt(samples);
			integerData = ((DataBufferInt) output).getData();
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			output = new DataBufferFloat(samples);
			floatData = ((DataBufferFloat) output).getData();
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			output = new DataBufferDouble(samples);
			doubleData = ((DataBufferDouble) output).getData();
		} else {
			// An unsupported buffer type cancels the task, so nothing is converted.
			cancel(true);
			return null;
		}
		// Band offsets 0, 1, 2 interleave R, G, B at a pixel stride of 3, matching the strides
		// above.
		WritableRaster threeBanded = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width,
				height, 3, outputRowStride, new int[] { 0, 1, 2 }), output, null);

		int numberOfWorkers = AstroPixelProcessor.threadCount;
		// Each worker copies one band of rows; the last band ends at the height.
		int workerHeight = (height / numberOfWorkers) + 1;
		SwingWorker[] workers = new SwingWorker[numberOfWorkers];
		for (int i = 0; i < numberOfWorkers; i++) {
			int startRow = Math.min(i * workerHeight, height);
			int endRow = Math.min((i + 1) * workerHeight, height);
			if (byteData != null)
				workers[i] = new ByteThreeBandedRasterWorker(this, startRow, endRow);
			else if (shortData != null)
				workers[i] = new ShortThreeBandedRasterWorker(this, startRow, endRow);
			else if (integerData != null)
				workers[i] = new IntegerThreeBandedRasterWorker(this, startRow, endRow);
			else if (floatData != null)
				workers[i] = new FloatThreeBandedRasterWorker(this, startRow, endRow);
			else
				workers[i] = new DoubleThreeBandedRasterWorker(this, startRow, endRow);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		// Workers are awaited in order, polled every millisecond.
		for (int i = 0; i < numberOfWorkers; i++) {
			while (!workers[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// Interrupted: cancel every worker still running and give up.
					for (int j = 0; j < numberOfWorkers; j++) {
						if (workers[j] != null && !workers[j].isDone())
							workers[j].cancel(true);
						workers[j] = null;
					}
					return null;
				}
				// The first band drives the progress: 0..100 maps onto 1..99.
				if (i == 0)
					setProgress((int) (1 + 0.98 * workers[i].getProgress()));
			}
			try {
				// get() rethrows a worker's failure as ExecutionException. The error is shown
				// once, and the whole conversion is cancelled.
				workers[i].get();
				workers[i] = null;
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ThreeBandedRasterWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled()) {
				for (int j = 0; j < numberOfWorkers; j++) {
					if (workers[j] != null && !workers[j].isDone())
						workers[j].cancel(true);
					workers[j] = null;
				}
				return null;
			}
		}

		// The returned raster keeps the buffer. Only the converter's own references are dropped.
		byteData = null;
		shortData = null;
		integerData = null;
		floatData = null;
		doubleData = null;

		if (isCancelled())
			return null;
		setProgress(100);
		return threeBanded;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
		} catch (CancellationException e) {
		}
		raster = null;
		cfaPattern = null;
	}

	@Override
	protected WritableRaster doInBackground() {
		return convert();
	}
}
