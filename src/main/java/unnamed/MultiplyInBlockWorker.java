package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multiplies every sample of the owner's image at index 1 by the owner's factor, for one block of
 * rows, and clamps each result to between zero and the owner's maximum value. DataMultiplier sets
 * the width, band count and maximum before it creates these workers. Each worker gets its own row
 * range, so several can write the shared raster at the same time.
 */
class MultiplyInBlockWorker extends SwingWorker {
	/**
	 * Half-open range: startRow is included and endRow is not. An empty or inverted range skips
	 * the loop.
	 */
	private int startRow, endRow;
	final DataMultiplier owner;

	MultiplyInBlockWorker(DataMultiplier p, int start, int end) {

		this.owner = p;
		this.startRow = start;
		this.endRow = end;
	}

	protected Object doInBackground() {
		return multiplyRows();
	}

	protected Void multiplyRows() {

		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		for (int y = startRow; y < endRow; y++) {
			// Cancellation is checked once per row, so a cancel takes effect only after the
			// current row is finished.
			if (isCancelled()) {
				return null;
			}
			for (int band = 0; band < owner.numBands; band++) {
				for (int x = 0; x < owner.width; x++) {
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, band,
							DataMultiplier.clamp(
									((BufferedImage) owner.images[1]).getRaster().getSampleDouble(x, y, band) * owner.factor, owner.maxValue));
				}
			}
			// Maps the share of rows done onto 1 to 99. For rows 0 to 25, after row 24 this gives
			// 1 + 98 * 24 / 25 = 95.08, which is reported as 95, and 100 follows at the end.
			setProgress((int) (1.0 + 98.0 * ((double) (y - startRow) / (double) (endRow - startRow))));
		}

		if (isCancelled()) {
			return null;
		}

		setProgress(100);
		return null;
	}

	/**
	 * A failure in multiplyRows reaches the error dialog, while interrupts and cancellation are
	 * ignored.
	 */
	public void done() {
		try {
			get();
		} catch (InterruptedException e) { // Process interrupted while waiting,
											// we don't care!
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("MultiplyInBlockWorker"));
		} catch (CancellationException e) { // User stopped us, don't care!
		}
	}
}
