/*
 * Marks isolated hot pixels in rows startRow to endRow of worker.monoSamples, comparing each pixel
 * only with same-colour samples at distances 2 and 4. A pixel is tested further only if it exceeds
 * its cell's thresholds[2] plus CalibrationWorker2.normalizationScale times thresholds[3]. It must
 * then stand above at least one group of four neighbours and pass a median test on the two rings
 * of eight samples. Each hit calls worker.nextHotPixelCount and sets worker.samplesBuffer at that
 * pixel to 255.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class HotPixelStripeWorker extends SwingWorker {
	final CalibrationWorker2 worker;

	private int startRow;

	private int endRow;

	private int columnLimit;

	private int cellWidth;

	private int xOffset;

	private int cellHeight;

	private int yOffset;

	private int cellsPerRow;

	private int cellsPerColumn;

	private double[][] thresholds;

	HotPixelStripeWorker(CalibrationWorker2 worker, int startRow, int endRow,
			int columnLimit, int cellWidth, int cellHeight, int xOffset,
			int yOffset, int cellsPerRow, int cellsPerColumn,
			double[][] thresholds) {
		this.worker = worker;

		this.startRow = startRow;
		this.endRow = endRow;
		this.columnLimit = columnLimit;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.cellsPerRow = cellsPerRow;
		this.cellsPerColumn = cellsPerColumn;
		this.thresholds = thresholds;
	}

	protected Void correctHotPixels() {
		if (isCancelled())
			return null;
		setProgress(1);

		int cellIndex = -1;
		int maxCells = cellsPerRow * cellsPerColumn;

		// same-colour neighbours at distance 2 and at distance 4
		double[] d0 = new double[8];
		double[] d1 = new double[8];

		for (int j = startRow; j < endRow; j++) {
			int rowOffset = j * worker.lightWidth;

			int weightIndex = (j - yOffset) / cellHeight;
			if (weightIndex > cellsPerColumn - 1)
				weightIndex = cellsPerColumn - 1;

			// Starting at column 4 keeps pixel - 4 in the row; the reads four rows up and down
			// also need j to lie at least 4 rows inside the frame.
			for (int i = 4; i < columnLimit; i++) {
				int pixel = i + rowOffset;
				double s0 = (float) worker.monoSamples[pixel];

				// d0[0..1] and d1[0..1] are refilled for every pixel, while slots 2 to 7 are
				// filled only once the threshold below passes, which is the only case in which the
				// arrays are read.
				double s1 = d0[0] = (float) worker.monoSamples[pixel - 2];
				double s2 = d0[1] = (float) worker.monoSamples[pixel + 2];
				double s3 = d1[0] = (float) worker.monoSamples[pixel - 4];
				double s4 = d1[1] = (float) worker.monoSamples[pixel + 4];

				int cell = (i - xOffset) / cellWidth;
				if (cell > cellsPerRow - 1)
					cell = cellsPerRow - 1;
				cellIndex = weightIndex * cellsPerRow + cell;
				if (cellIndex > maxCells - 1)
					cellIndex = maxCells - 1;
				float u1 = (float) thresholds[2][cellIndex];
				float u2 = (float) thresholds[3][cellIndex];

				// E.g. thresholds of 100 and 10 with a normalizationScale of 3 require a sample
				// above 130.
				if (s0 > u1 + CalibrationWorker2.normalizationScale * u2) {
					double s5 = d0[2] = worker.monoSamples[pixel - 2
							* worker.calibWidth];
					double s6 = d0[3] = worker.monoSamples[pixel + 2
							* worker.calibWidth];
					double s7 = d0[4] = worker.monoSamples[pixel - 2
							* worker.calibWidth - 2];
					double s8 = d0[5] = worker.monoSamples[pixel - 2
							* worker.calibWidth + 2];
					double s9 = d0[6] = worker.monoSamples[pixel + 2
							* worker.calibWidth - 2];
					double s10 = d0[7] = worker.monoSamples[pixel + 2
							* worker.calibWidth + 2];
					double s11 = d1[2] = worker.monoSamples[pixel - 4
							* worker.lightWidth];
					double s12 = d1[3] = worker.monoSamples[pixel + 4
							* worker.lightWidth];
					double s13 = d1[4] = worker.monoSamples[pixel - 4
							* worker.lightWidth - 4];
					double s14 = d1[5] = worker.monoSamples[pixel - 4
							* worker.lightWidth + 4];
					double s15 = d1[6] = worker.monoSamples[pixel + 4
							* worker.lightWidth - 4];
					double s16 = d1[7] = worker.monoSamples[pixel + 4
							* worker.lightWidth + 4];

					// There are four groups: the horizontal and vertical neighbours at distance 2,
					// the diagonals at distance 2, and the same two groups at distance 4. The
					// pixel must exceed all four samples of any one group.
					if (s1 < s0 && s2 < s0 && s5 < s0 && s6 < s0
							|| s7 < s0 && s8 < s0 && s9 < s0 && s10 < s0
							|| s3 < s0 && s4 < s0 && s11 < s0 && s12 < s0
							|| s13 < s0 && s14 < s0 && s15 < s0 && s16 < s0) {
						double u3 = u1 + 1.1F * u2;
						double u4 = StatisticsUtils.median(d0, false);
						double u5 = StatisticsUtils.median(d1, false);

						// E.g. u1 100 and u2 10 give u3 = 111; a distance-4 median of 105 passes,
						// and a distance-2 median of 110 is below 1.1 * 105 = 115.5, so the pixel
						// is marked.
						if (u4 < 1.1D * u5 && u5 < u3) {
							worker.nextHotPixelCount();
							worker.samplesBuffer[pixel] = 255;
						}

					}

				}

			}

		}

		d0 = null;
		d1 = null;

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
			WorkerErrorDialog
					.showWorkerError(e, new String(
							"CosmeticHotPixelCorrectionCFACalibratorWorker"));
		}catch (CancellationException ignore) {
		}
	}

	protected Object doInBackground() {
		return correctHotPixels();
	}
}
