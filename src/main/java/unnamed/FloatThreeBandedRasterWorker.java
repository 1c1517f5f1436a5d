package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// Spread monochrome CFA samples into a three-band RGB array for AWT and Swing drawing and processing

class FloatThreeBandedRasterWorker extends SwingWorker {

	/**
	 * The row range is [startRow, endRow). Unlike the OIII worker, it is not clamped here.
	 */
	int startRow, endRow;

	/**
	 * floatData in this shared object is written by this worker.
	 */
	final MonochromeCfaConverter imageData;

	/**
	 * endRow must be greater than startRow, or the progress division is by zero.
	 */
	FloatThreeBandedRasterWorker(MonochromeCfaConverter imageData, int startRow, int endRow) {
		this.imageData = imageData;

		this.startRow = startRow;

		this.endRow = endRow;
	}

	protected Void copyFloatSamples() {

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		setProgress(1);

		// Don't scan outside of raster bounds for downsampled image data
		int maxColumnCount = imageData.width;
		// This trims the width to a multiple of patternSize. For example, width 1001 with
		// patternSize 2 scans 1000 columns.
		if (imageData.width % imageData.patternSize != 0)
			maxColumnCount = imageData.width - (maxColumnCount % imageData.patternSize);
		int currentPixelLinearIndex;
		int localImageRow;
		int localImageColumn;
		int patternIndex;

		for (int row = this.startRow; row < this.endRow; row++) {
			for (int column = 0; column < maxColumnCount; column++) {

				// Position of the current pixel (row, column) within the repeating CFA pattern
				localImageRow = row % imageData.patternSize;
				localImageColumn = column % imageData.patternSize;

				// Linear index of the pixel within the CFA pattern
				patternIndex = (localImageRow * imageData.patternSize) + localImageColumn;

				// Place each monochrome CFA sample into its color channel of the RGB output array
				currentPixelLinearIndex = row * imageData.outputRowStride + column * imageData.outputColumnStride
						+ imageData.channelIndexMap[patternIndex];

				// Only the channel chosen by channelIndexMap is written for each pixel, and the
				// other two bands keep their previous values.
				imageData.floatData[currentPixelLinearIndex] = imageData.raster.getSampleFloat(column, row, 0);
			}

			if (isCancelled())
				return null;
			// Progress maps the rows into 1..99. For example, startRow 0, endRow 100 and row 50
			// give 1 + 49 = 50.
			setProgress((int) (1 + 98.0 * ((double) row - this.startRow) / ((double) this.endRow - this.startRow)));
		}

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		// 100 is reported only after a full pass without cancellation.
		setProgress(100);
		return null;
	}

	// Executed in event dispatching thread
	@Override
	public void done() {
		// Worker exceptions reach done() through get() as an ExecutionException, which shows an
		// error dialog.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("FloatThreeBandedRasterWorker"));
		} catch (CancellationException ignore) {
		}
	}

	// Main task. Executed in background thread.
	@Override
	protected Object doInBackground() {
		// This always returns null. The output is the filled floatData.
		return copyFloatSamples();
	}

}
