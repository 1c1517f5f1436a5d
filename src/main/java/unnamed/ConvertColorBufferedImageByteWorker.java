/*
 * Copies one block of rows from the raster of the image in the saver's second frameData slot into
 * byteCube, indexed by band, row and column. Several workers can fill separate row ranges of the
 * same cube. There is no cancellation check inside the loop, so a block that has started runs to
 * its end.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertColorBufferedImageByteWorker extends SwingWorker {
	private int startRow, endRow;
	final FitsImageSaver data;

	public ConvertColorBufferedImageByteWorker(FitsImageSaver data, int startRow, int endRow) {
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
		// Progress is 5 plus 0.9 times the share of rows done. Halfway through this gives 5.45,
		// which is reported as 5, and 100 is set once every row is copied.
		float a, b, c = 0;
		a = endRow - startRow;

		for (int y = startRow; y < endRow; y++) {
			for (int band1 = 0; band1 < data.numBands; band1++) {
				for (int x1 = 0; x1 < data.imageWidth; x1++) {
					// The byte cast keeps only the low eight bits of the sample, so 200 is stored
					// as -56.
					data.byteCube[band1][y][x1] = (byte) (((BufferedImage) data.frameData[1]).getRaster().getSample(x1, y, band1));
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
			WorkerErrorDialog.showWorkerError(e, new String("ConvertColorBufferedImageByteWorker"));
		} catch (CancellationException e) { // User stopped us, don't care!
		}
	}
}
