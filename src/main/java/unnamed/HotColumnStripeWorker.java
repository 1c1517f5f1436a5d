/*
 * Counts, per column, local maxima in rows startRow to endRow of worker.monoSamples, comparing
 * each pixel with samples two and four columns away. A pixel counts when both samples two away
 * exceed its cell's thresholds[2] value yet lie below the pixel, and both samples four away are
 * below it too. Each hit adds 1 to worker.hotColumnSamples[0] at column + plane * lightWidth.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class HotColumnStripeWorker extends SwingWorker {
	final CalibrationWorker2 worker;

	private int startRow;

	private int endRow;

	private int plane;

	private int columnLimit;

	private int cellWidth;

	private int cellHeight;

	private int xOffset;

	private int yOffset;

	private int cellsPerRow;

	private int cellsPerColumn;

	private double[][] thresholds;

	HotColumnStripeWorker(CalibrationWorker2 worker, int startRow, int endRow,
			int i, int columnLimit, int cellWidth, int cellHeight, int xOffset,
			int yOffset, int cellsPerRow, int cellsPerColumn,
			double[][] thresholds) {
		this.worker = worker;

		this.startRow = startRow;
		// endRow is taken as given, with no clamp to calibHeight.
		this.endRow = endRow;
		plane = i;
		this.columnLimit = columnLimit;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.cellsPerRow = cellsPerRow;
		this.cellsPerColumn = cellsPerColumn;
		this.thresholds = thresholds;
	}

	protected Void findColdPeaks() {
		if (isCancelled())
			return null;
		setProgress(1);

		int cellIndex = -1;
		int maxCells = cellsPerRow * cellsPerColumn;

		for (int j = startRow; j < endRow; j++) {
			int rowOffset = j * worker.lightWidth;

			int weightIndex = (j - yOffset) / cellHeight;
			if (weightIndex > cellsPerColumn - 1)
				weightIndex = cellsPerColumn - 1;

			// Columns run from 4 to columnLimit - 1; pixel + 4 stays in the row only while
			// columnLimit is at most lightWidth - 4.
			for (int i = 4; i < columnLimit; i++) {
				int pixel = i + rowOffset;
				float s0 = (float) worker.monoSamples[pixel];

				int cell = (i - xOffset) / cellWidth;
				if (cell > cellsPerRow - 1)
					cell = cellsPerRow - 1;

				cellIndex = weightIndex * cellsPerRow + cell;
				if (cellIndex > maxCells - 1)
					cellIndex = maxCells - 1;

				float u3 = (float) thresholds[2][cellIndex];

				// neighbours of the same CFA colour, two and four columns away
				double s1 = (float) worker.monoSamples[pixel - 2];
				double s2 = (float) worker.monoSamples[pixel + 2];
				double s3 = (float) worker.monoSamples[pixel - 4];
				double s4 = (float) worker.monoSamples[pixel + 4];

				// Every comparison is strict, so a neighbour equal to the pixel or to the
				// threshold rules the pixel out.
				if (s1 > u3 && s2 > u3 && s1 < s0 && s2 < s0 && s3 < s0
						&& s4 < s0) {
					worker.hotColumnSamples[0][i + plane
							* worker.lightWidth] += 1.0F;
					worker.hotColumnSamples[1][i + plane
							* worker.lightWidth] = i;
					worker.hotColumnSamples[2][i + plane
							* worker.lightWidth] = plane;
				}
			}
		}
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	/**
	 * Exceptions from the scan arrive here wrapped in an ExecutionException and are reported in a
	 * dialog; interruption and cancellation end quietly.
	 */
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog
					.showWorkerError(e, new String(
							"CosmeticCorrectionHotColumnCFACalibratorWorker"));
		} catch (CancellationException ignore) {
		}
	}

	protected Object doInBackground() {
		return findColdPeaks();
	}
}
