/*
 * Counts, per column, local minima in rows startRow to endRow of worker.monoSamples, comparing
 * each pixel with samples two and four columns away instead of its direct neighbours. A pixel
 * counts when both samples two away are below its cell's thresholds[2] value yet above the pixel,
 * and both samples four away are above it too. Hits are tallied in worker.coldColumnSamples at
 * column + plane * lightWidth.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColdColumnStripeWorker extends SwingWorker {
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

	ColdColumnStripeWorker(CalibrationWorker2 worker, int startRow, int endRow, int i, int columnLimit, int cellWidth, int cellHeight, int xOffset, int yOffset, int cellsPerRow, int cellsPerColumn, double[][] thresholds) {
		this.worker = worker;

		this.startRow = startRow;
		// endRow is not clamped to calibHeight here, so the caller's rows are used as given.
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

	protected Void findHotPeaks() {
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

			// Starting at 4 keeps pixel - 4 in the row; pixel + 4 stays in the row only while
			// columnLimit is at most lightWidth - 4.
			for (int i = 4; i < columnLimit; i++) {
				int pixel = i + rowOffset;

				float s0 = (float) worker.monoSamples[pixel];

				int cell = (i - xOffset) / cellWidth;
				if (cell > cellsPerRow - 1)
					cell = cellsPerRow - 1;

				// Cells are numbered row by row; e.g. 3 cells per row, cell row 1 and cell 2 give
				// index 5, clamped to the last cell.
				cellIndex = weightIndex * cellsPerRow + cell;
				if (cellIndex > maxCells - 1)
					cellIndex = maxCells - 1;

				float u3 = (float) thresholds[2][cellIndex];

				// neighbours of the same CFA colour, two and four columns away
				double s1 = (float) worker.monoSamples[pixel - 2];
				double s2 = (float) worker.monoSamples[pixel + 2];
				double s3 = (float) worker.monoSamples[pixel - 4];
				double s4 = (float) worker.monoSamples[pixel + 4];

				if (s1 < u3 && s2 < u3 && s1 > s0 && s2 > s0 && s3 > s0
						&& s4 > s0) {
					worker.coldColumnSamples[0][i + plane
							* worker.lightWidth] += 1.0F;
					worker.coldColumnSamples[1][i + plane
							* worker.lightWidth] = i;
					worker.coldColumnSamples[2][i + plane
							* worker.lightWidth] = plane;
				}
			}
		}
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String(
					"CosmeticCorrectionCalibratorWorker"));
		} catch (CancellationException ignore) {
		}
	}

	protected Object doInBackground() {
		return findHotPeaks();
	}
}
