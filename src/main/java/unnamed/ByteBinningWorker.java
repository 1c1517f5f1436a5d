package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * 2x2 software binning of one band of rows for byte samples: every sample of the half-size
 * image in owner.byteData is the mean of the same band in a 2x2 block of owner.byteCopy.
 */
class ByteBinningWorker extends SwingWorker {
	/**
	 * Rows of the full image, clamped to [0, height). Bands start on an even row.
	 */
	private int startRow, endRow;
	final SuperPixelDemosaicWorker owner;

	ByteBinningWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 0)
			this.startRow = 0;
		this.endRow = endRow;
		if (this.endRow > owner.height)
			this.endRow = owner.height;
	}

	/**
	 * Always returns null, because the result is the change to owner.byteData.
	 */
	protected Void bin() {
		if (isCancelled())
			return null;
		setProgress(1);
		final int c = owner.channelCount;
		final int r = owner.fullRowLength;
		// Each step reads source rows row and row + 1 and writes output row row / 2.
		for (int row = startRow; row < endRow; row += 2) {
			final int sourceRow = row * owner.fullRowLength;
			final int targetRow = (row / 2) * owner.halfRowStride;
			// evenRowLength leaves out an odd last column.
			for (int column = 0; column < owner.evenRowLength; column += 2 * owner.channelCount) {
				for (int band = 0; band < owner.channelCount; band++) {
					final int source = sourceRow + column + band;
					// The int division truncates, so samples 1, 2, 2 and 2 give 7 / 4 = 1.
					owner.byteData[targetRow + column / 2 + band] = SuperPixelDemosaicWorker.clampToByte(((owner.byteCopy[source] & 0xff) + (owner.byteCopy[source + c] & 0xff) + (owner.byteCopy[source + r] & 0xff) + (owner.byteCopy[source + r + c] & 0xff)) / 4, SuperPixelDemosaicWorker.MAX_BYTE_VALUE);
				}
			}
			if (isCancelled())
				return null;
			// For startRow 0, endRow 100 and row 50, progress is 1 + 98 * 50 / 100 = 50.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ByteBinningWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return bin();
	}
}
