/*
 * Fills intCube, indexed by band, row and column, for one block of rows, from the image in the
 * saver's second frameData slot. Each sample is scaled by bscale, shifted down by
 * UNSIGNED_INT_RANGE and then divided by bscale again. Several workers can fill separate row
 * ranges of the same cube.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertColorBufferedImageIntWorker extends SwingWorker {
	private int startRow, endRow;
	final FitsImageSaver data;

	public ConvertColorBufferedImageIntWorker(FitsImageSaver data, int startRow, int endRow) {
		this.data = data;

		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Object doInBackground() {
		return convertRows();
	}

	protected Void convertRows() {

		if (isCancelled()) {
			return null;
		}

		setProgress(1);
		// Progress is 5 plus 0.9 times the share of rows done, so it is reported as 5 until 100 is
		// set after the last row.
		float a, b, c = 0;
		a = endRow - startRow;

		for (int y = startRow; y < endRow; y++) {
			for (int band1 = 0; band1 < data.numBands; band1++) {
				for (int x1 = 0; x1 < data.imageWidth; x1++) {
					// The formula equals sample minus UNSIGNED_INT_RANGE divided by bscale,
					// computed in double and truncated toward zero by the int cast. With a bscale
					// of 1 it is simply the sample minus the constant.
					data.intCube[band1][y][x1] = (int) ((data.bscale * (((BufferedImage) data.frameData[1]).getRaster()
							.getSampleDouble(x1, y, band1)) - FitsImageSaver.UNSIGNED_INT_RANGE) / data.bscale);
				}
			}
			b = (float) (y - startRow);
			c = 5 + 0.9f * (b / a);
			setProgress((int) c);
		}
		setProgress(100);
		return null;
	}

	/**
	 * A failure in the conversion reaches the error dialog, while interrupts and cancellation are
	 * ignored.
	 */
	public void done() {
		try {
			get();
		} catch (InterruptedException e) { // Process interrupted while waiting,
											// we don't care!
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConvertColorBufferedImageIntWorker"));
		} catch (CancellationException e) { // User stopped us, don't care!
		}
	}
}
