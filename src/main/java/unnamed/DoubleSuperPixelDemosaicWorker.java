package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Super pixel demosaic of one band of rows for double samples. Every 2x2 Bayer cell of the full
 * mosaic in owner.doubleBackup becomes one pixel of the half-size image in owner.doubleData: red and
 * blue are taken as recorded, green is the mean of the cell's two greens.
 */
class DoubleSuperPixelDemosaicWorker extends SwingWorker {
	/**
	 * Rows of the full mosaic, clamped to [0, height). Bands start on an even row, so each step
	 * of two rows covers one row of Bayer cells.
	 */
	private int startRow, endRow;
	final DemosaicSuperPixelWorker owner;

	/**
	 * Only the bounds are clamped. An end at or below the start leaves the band empty, so the
	 * progress division below never runs with a zero span.
	 */
	DoubleSuperPixelDemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 0)
			this.startRow = 0;
		this.endRow = endRow;
		if (this.endRow > owner.height)
			this.endRow = owner.height;
	}

	protected Void demosaic() {
		if (isCancelled())
			return null;
		setProgress(1);
		// The half-size image has width / 2 pixels per row; an odd last column is left out.
		final int halfWidth = owner.rowStride / owner.channels / 2;
		final int halfRowStride = halfWidth * owner.channels;
		for (int row = startRow; row < endRow; row += 2) {
			final int sourceRow = row * owner.rowStride;
			// Every two mosaic rows make one output row: mosaic row 6 writes output row 3.
			final int targetRow = (row / 2) * halfRowStride;
			for (int column = 0; column < halfWidth; column++) {
				// Cell column k starts two pixels in, so with 3 channels cell 5 begins 30 elements
				// into the mosaic row.
				final int source = sourceRow + 2 * column * owner.channels;
				final int target = targetRow + column * owner.channels;
				owner.doubleData[target] = owner.doubleBackup[source + owner.redOffset];
				owner.doubleData[target + 1] = (owner.doubleBackup[source + owner.greenOffsetOdd] + owner.doubleBackup[source + owner.greenOffsetEven]) / 2.0;
				owner.doubleData[target + 2] = owner.doubleBackup[source + owner.blueOffset];
			}
			if (isCancelled())
				return null;
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		// Cancellation and interruption are dropped silently; only an exception thrown by demosaic
		// is shown.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DoubleSuperPixelDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
