/*
 * Splits the pixel-interleaved bytes of the saver's flat byteData into one plane per band of
 * byteCube, for a block of rows of a region whose top-left corner is at regionX, regionY. Each
 * output row is read starting at the buffer position of that row's first region pixel, and a
 * buffer row is sampleModelWidth pixels long.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertColorDataBufferByteWorker extends SwingWorker {
	private int startRow, endRow;
	final FitsImageSaver data;

	public ConvertColorDataBufferByteWorker(FitsImageSaver data, int startRow, int endRow) {
		this.data = data;

		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Object doInBackground() {
		return copyRows();
	}

	protected Void copyRows() {

		if (isCancelled()) {
			return null;
		}

		setProgress(1);
		float a, b, c;
		a = endRow - startRow;
		int position;
		// One output row uses imageWidth pixels times numBands interleaved bytes.
		int len = data.imageWidth * data.numBands;
		for (int row = startRow; row < endRow; row++) {
			int rr = row + data.regionY;
			// Start offset of the row in byteData. For example, with sampleModelWidth 100, regionX
			// 10, regionY 5, 3 bands and row 0, it is (5 * 100 + 10) * 3 = 1530.
			position = ((rr * data.sampleModelWidth + data.regionX) * data.numBands);
			// interleaved samples are split into one plane per band
			for (int i = 0; i < len; i++) {
				// i % numBands gives the band and i / numBands gives the column. With 3 bands, i =
				// 7 goes to band 1, column 2.
				data.byteCube[i % data.numBands][row][i / data.numBands] = data.byteData[i + position];
			}
			b = (float) (row - startRow);
			c = 5 + 0.9f * (b / a);
			setProgress((int) c);
		}
		setProgress(100);
		return null;
	}

	/**
	 * A failure in the copy reaches the error dialog, while interrupts and cancellation are
	 * ignored.
	 */
	public void done() {
		try {
			get();
		} catch (InterruptedException e) { // Process interrupted while waiting,
											// we don't care!
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConvertColorDataBufferByteWorker"));
		} catch (CancellationException e) { // User stopped us, don't care!
		}
	}
}
