package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// Spread monochrome CFA samples into a three-band RGB array for AWT and Swing drawing and processing

class ByteThreeBandedRasterWorker extends SwingWorker {

	/**
	 * The range [startRow, endRow) is used as given, with no bounds clamping.
	 */
	int startRow, endRow;

	/**
	 * byteData in this shared object receives the output.
	 */
	final MonochromeCfaConverter imageData;

	/**
	 * endRow must be greater than startRow to avoid a zero divisor in the progress calculation.
	 */
	ByteThreeBandedRasterWorker(MonochromeCfaConverter imageData, int startRow, int endRow) {
		this.imageData = imageData;

		this.startRow = startRow;

		this.endRow = endRow;
	}

	/**
	 * Only the band of each pixel's filter colour is written. The other two bands of every output
	 * pixel keep whatever byteData already held.
	 */
	protected Void copyByteSamples() {

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		setProgress(1);

		// Don't scan outside of raster bounds for downsampled image data
		int maxColumnCount = imageData.width;
		// Columns past the last full pattern are not scanned. For example, width 5 with
		// patternSize 2 gives 4 columns.
		if (imageData.width % imageData.patternSize != 0)
			maxColumnCount = imageData.width - (maxColumnCount % imageData.patternSize);
		int currentPixelLinearIndex;
		int localImageRow;
		int localImageColumn;
		int patternIndex;

		// Rows are handled independently, so several workers can share byteData with disjoint row
		// ranges.
		for (int row = this.startRow; row < this.endRow; row++) {
			for (int column = 0; column < maxColumnCount; column++) {

				// Position of the current pixel (row, column) within the repeating CFA pattern
				localImageRow = row % imageData.patternSize;
				// For example, patternSize 2, row 3 and column 4 give localImageRow 1,
				// localImageColumn 0 and patternIndex 2.
				localImageColumn = column % imageData.patternSize;

				// Linear index of the pixel within the CFA pattern
				patternIndex = (localImageRow * imageData.patternSize) + localImageColumn;

				// Place each monochrome CFA sample into its color channel of the RGB output array
				currentPixelLinearIndex = (row * imageData.outputRowStride) + 
						(column * imageData.outputColumnStride) + imageData.channelIndexMap[patternIndex];

				// The (byte) cast keeps only the low 8 bits, so samples above 127 become
				// negative.
				imageData.byteData[currentPixelLinearIndex] = (byte) imageData.raster.getSample(column, row, 0);
			}

			// Cancellation is checked once per row, so rows already copied stay written after a
			// cancel.
			if (isCancelled())
				return null;
			// This maps the row position into 1..99. For example, startRow 10, endRow 20 and row
			// 15 give 1 + 49 = 50.
			setProgress((int) (1 + 98.0 *((double) row - (double) this.startRow) / ((double) this.endRow - (double) this.startRow)));
		}

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		setProgress(100);
		// The result is always null.
		return null;
	}

	// Executed in event dispatching thread
	@Override
	public void done()  {
		// Failures inside copyByteSamples arrive as an ExecutionException and are shown in a
		// dialog.
		try {
			get();
		} catch(InterruptedException ignore) {
		} catch(ExecutionException e)  {
			WorkerErrorDialog.showWorkerError(e, new String("ByteThreeBandedRasterWorker"));
		} catch(CancellationException ignore) {
		}
	}

	// Main task. Executed in background thread.
	@Override
	protected Object doInBackground()  {
			// The result is always null. The work is the filled byteData.
			return copyByteSamples();
	}
	
	
}
