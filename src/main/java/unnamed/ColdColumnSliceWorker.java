/*
 * Counts, per column, the pixels in rows startRow to endRow of worker.channelBuffer that are local
 * minima. A pixel counts when both direct neighbours are below its cell's thresholds[2] value yet
 * above the pixel, and the pixels two columns away are also above it. The buffer is read as rows
 * of lightWidth samples, and hits go to worker.coldColumnSamples at column + plane * lightWidth,
 * so each plane has its own slots.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColdColumnSliceWorker extends SwingWorker {
	final CalibrationWorker2 worker;

	private int startRow;

	private int endRow;

	private int plane;

	private int cellWidth;

	private int xOffset;

	private int cellHeight;

	private int yOffset;

	private int cellsPerRow;

	private int cellsPerColumn;

	private double[][] thresholds;

	ColdColumnSliceWorker(CalibrationWorker2 worker, int startRow, int endRow, int i, int cellWidth, int cellHeight, int xOffset, int yOffset, int cellsPerRow, int cellsPerColumn, double[][] thresholds) {
		this.worker = worker;

		this.startRow = startRow;
		this.endRow = endRow;

		if (this.endRow > worker.calibHeight)
			this.endRow = worker.calibHeight;

		plane = i;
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

			// Cell row for this image row, clamped to the last one; e.g. yOffset 0, cellHeight 100
			// and 4 cells per column put row 450 in cell row 4, which is clamped to 3.
			int weightIndex = (j - yOffset) / cellHeight;
			if (weightIndex > cellsPerColumn - 1)
				weightIndex = cellsPerColumn - 1;

			// Columns start at 2 and stop 2 short of the width, so pixel - 2 and pixel + 2 stay in
			// the same row.
			for (int i = 2; i < worker.lightWidth - 2; i++) {
				int pixel = i + rowOffset;

				float s0 = (float) worker.channelBuffer[pixel];

				int cell = (i - xOffset) / cellWidth;
				if (cell > cellsPerRow - 1)
					cell = cellsPerRow - 1;

				cellIndex = weightIndex * cellsPerRow + cell;
				if (cellIndex > maxCells - 1)
					cellIndex = maxCells - 1;

				float u3 = (float) thresholds[2][cellIndex];
				float s1 = (float) worker.channelBuffer[pixel - 1];
				float s2 = (float) worker.channelBuffer[pixel + 1];
				float s3 = (float) worker.channelBuffer[pixel - 2];
				float s4 = (float) worker.channelBuffer[pixel + 2];

				if (s1 < u3 && s2 < u3 && s1 > s0 && s2 > s0 && s3 > s0
						&& s4 > s0) {
					// Slot 0 counts hits in this column over every row scanned; slots 1 and 2
					// record the column and plane that belong to that slot.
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
