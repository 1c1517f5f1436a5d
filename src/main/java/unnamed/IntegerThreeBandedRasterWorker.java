package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This spreads monochrome CFA samples into integerData, one channel per pixel chosen by the CFA
 * pattern.
 */
class IntegerThreeBandedRasterWorker extends SwingWorker {

	int startRow, endRow;

	final MonochromeCfaConverter imageData;

	/**
	 * endRow must be greater than startRow, or the progress computation divides by zero.
	 */
	IntegerThreeBandedRasterWorker(MonochromeCfaConverter imageData, int startRow, int endRow) {
		this.imageData = imageData;

		this.startRow = startRow;

		this.endRow = endRow;
	}

	/**
	 * Rows in [startRow, endRow) are copied, with no clamping to the raster height.
	 */
	protected Void copyIntegerSamples() {

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		setProgress(1);

		// Don't scan outside of raster bounds for downsampled image data
		int maxColumnCount = imageData.width;
		// Trailing columns that do not fill a whole pattern are skipped. For example, width 7 with
		// patternSize 2 scans 6 columns.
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
				// row % patternSize and column % patternSize, combined into patternIndex, select
				// the entry in channelIndexMap.
				localImageColumn = column % imageData.patternSize;

				// Linear index of the pixel within the CFA pattern
				patternIndex = (localImageRow * imageData.patternSize) + localImageColumn;

				// Place each monochrome CFA sample into its color channel of the RGB output array
				currentPixelLinearIndex = row * imageData.outputRowStride + column * imageData.outputColumnStride
						+ imageData.channelIndexMap[patternIndex];

				// Each pixel fills only its own channel. The other bands stay as they were.
				imageData.integerData[currentPixelLinearIndex] = imageData.raster.getSample(column, row, 0);
			}

			if (isCancelled())
				return null;
			// Progress covers 1..99 while looping. For example, rows 0..200 at row 100 give 1 + 49
			// = 50.
			setProgress((int) (1 + 98.0  * ((double) row - this.startRow) / ((double) this.endRow - this.startRow)));
		}

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;

		setProgress(100);
		return null;
	}

	// Executed in event dispatching thread
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			// get() surfaces exceptions from copyIntegerSamples here for the error dialog.
			WorkerErrorDialog.showWorkerError(e, new String("IntegerThreeBandedRasterWorker"));
		} catch (CancellationException ignore) {
		}
	}

	// Main task. Executed in background thread.
	@Override
	protected Object doInBackground() {
		return copyIntegerSamples();
	}

}
