package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Interpolate twice the number of OIII (green) pixels, int samples
 */
class IntDemosaicTask extends SwingWorker {
	/**
	 * Rows are clamped to [2, height - 2) because the kernels read up to two rows above and below
	 * the current row.
	 */
	private int startRow, endRow;
	/**
	 * Every task of a run shares this owner and writes its intData in place.
	 */
	final OiiiDemosaicWorker image;

	// Specifies a height/width region of the input data array to start and end the
	// interpolation
	IntDemosaicTask(OiiiDemosaicWorker imageData, int iStartRow, int iEndRow) {

		// This worker reads and overwrites image.intData in place, so workers covering
		// overlapping row ranges would read each other's output.
		this.image = imageData;

		// With a height of 4 or less, endRow ends up at or below startRow and nothing is written.
		this.startRow = iStartRow;

		// Do not modify data on the edges of the raster
		if (this.startRow < 2)
			this.startRow = 2;

		this.endRow = iEndRow;

		// Don't read outside of raster bounds
		if (this.endRow > image.height - 2)
			this.endRow = image.height - 2;

	}

	// Interpolate missing data suited to CFA pattern using gradient-weighted
	// and edge oriented interpolation
	protected Void runInterpolation() {
		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		// Progress only jumps from 1 to 100 and is never updated per row.
		setProgress(1);

		/** edge-based interpolation **/
		int pixelOffset, pixelNumber;

		// These are indices into intData; the ±1 and ±2 added below step to another band of the
		// same pixel, while whole-pixel steps use pixelStride.
		int greenOffsetA, greenOffsetB, redOffset, blueOffset;

		// Rows advance by 2, so startRow picks which row of each 2x2 kernel is processed; an odd
		// start shifts every kernel by one row.
		for (int row = this.startRow; row < endRow; row += 2) {
			pixelOffset = row * image.rowStride;
			// Columns start and stop 2 * pixelStride from the row edges, so the reads at column ±
			// 2 * pixelStride stay inside the row.
			for (int column = 2 * image.pixelStride; column < image.rowStride
					- 2 * image.pixelStride; column += 2 * image.pixelStride) {

				// Offset of the current 2x2 pixel kernel from start of pixel plane
				pixelNumber = column + pixelOffset;

				// Computer offset for RGB pixels within active 2x2 pixel kernel
				redOffset = pixelNumber + image.redOffset;
				// The green offsets are unused in this pass and are recomputed in the green pass.
				greenOffsetB = pixelNumber + image.greenOffsetB;
				greenOffsetA = pixelNumber + image.greenOffsetA;
				// Samples are masked to long as unsigned 32-bit values, so 2 * sample and the
				// differences below cannot overflow before the gradients become double.
				blueOffset = pixelNumber + image.blueOffset;

				// RED component interpolation

				// Calculate gradient 1 estimate in E direction
				double gradE = Math.abs((image.intData[redOffset - image.pixelStride + 1] & 0xffffffffL) 
						- (image.intData[redOffset + image.pixelStride + 1] & 0xffffffffL)) + 
						Math.abs(2 * (image.intData[redOffset] & 0xffffffffL)
						- (image.intData[redOffset - (2 * image.pixelStride)] & 0xffffffffL)
						- (image.intData[redOffset + (2 * image.pixelStride)] & 0xffffffffL));
				// Calculate gradient 2 estimate in F direction
				double gradF = Math.abs((image.intData[redOffset - image.rowStride + 1] & 0xffffffffL) 
						- (image.intData[redOffset + image.rowStride + 1] & 0xffffffffL)) + 
						Math.abs(2 * (image.intData[redOffset] & 0xffffffffL) 
						- (image.intData[redOffset - (2 * image.rowStride)] & 0xffffffffL)
						- (image.intData[redOffset + (2 * image.rowStride)] & 0xffffffffL));
				// Vector for combining estimates
				double gradSum = (gradE + gradF);

				// Each direction's average is weighted by the other direction's gradient, so the
				// smoother direction counts more. For example, gradE = 1 and gradF = 3 give an
				// E-average weight of 3/4 and an F-average weight of 1/4.
				if ((gradE != 0) && (gradF != 0)) {
					// use this formula if neither gradient is zero
					image.intData[redOffset + 1] = OiiiDemosaicWorker.clampToInt(
							((gradSum - gradE) * (((image.intData[redOffset - image.pixelStride + 1] & 0xffffffffL) 
									+ (image.intData[redOffset + image.pixelStride + 1] & 0xffffffffL)) / 2.0d) 
									+ (gradSum - gradF) * (((image.intData[redOffset - image.rowStride + 1] & 0xffffffffL) 
											+ (image.intData[redOffset + image.rowStride + 1] & 0xffffffffL)) / 2.0d))
									/ (gradSum));

				} else if ((gradE == 0) && (gradF != 0)) {
					// use this formula if the E gradient is zero but F is not
					image.intData[redOffset + 1] = OiiiDemosaicWorker.clampToInt(((image.intData[redOffset - image.pixelStride + 1] & 0xffffffffL) 
									+ (image.intData[redOffset + image.pixelStride + 1] & 0xffffffffL))
									/ 2.0d);
				} else if ((gradE != 0) && (gradF == 0))

				{ // use this formula if the F gradient is zero but E is not
					// When one gradient is zero, only the average along that flat direction is
					// used, so there is no division by gradSum.
					image.intData[redOffset + 1] = OiiiDemosaicWorker.clampToInt(
							((image.intData[redOffset - image.rowStride + 1] & 0xffffffffL) 
									+ (image.intData[redOffset + image.rowStride + 1] & 0xffffffffL)) 
									/ 2.0d);
				} else {
					// Use this formula if both gradients are zero
					image.intData[redOffset + 1] = OiiiDemosaicWorker.clampToInt(
							((image.intData[redOffset - image.pixelStride + 1] & 0xffffffffL) 
									+ (image.intData[redOffset + image.pixelStride + 1] & 0xffffffffL)
									+ (image.intData[redOffset - image.rowStride + 1] & 0xffffffffL) 
									+ (image.intData[redOffset + image.rowStride + 1] & 0xffffffffL)) 
									/ 4.0d);
				}

				// BLUE component interpolation

				// Calculate gradient 1 estimate in E direction
				double gradEBlue = Math.abs((image.intData[blueOffset - image.pixelStride - 1] & 0xffffffffL) 
						- (image.intData[blueOffset + image.pixelStride - 1] & 0xffffffffL)) + 
						Math.abs((2.0d * (image.intData[blueOffset] & 0xffffffffL))
								- (image.intData[blueOffset - (2 * image.pixelStride)] & 0xffffffffL) 
										- (image.intData[blueOffset + (2 * image.pixelStride)] & 0xffffffffL));
				// Calculate gradient 2 estimate in F direction
				double gradFBlue = Math.abs((image.intData[blueOffset - image.rowStride - 1] & 0xffffffffL) 
						- (image.intData[blueOffset + image.rowStride - 1] & 0xffffffffL)) + 
						Math.abs((2.0d * (image.intData[blueOffset] & 0xffffffffL)) 
								- (image.intData[blueOffset - (2 * image.rowStride)] & 0xffffffffL) 
										- (image.intData[blueOffset + (2 * image.rowStride)] & 0xffffffffL));
				// Vector for combining estimates
				double gradSumBlue = (gradEBlue + gradFBlue);

				// The blue weighting mirrors the red step above, but it writes at blueOffset - 1
				// and samples the neighbours at -1.
				if ((gradEBlue != 0) && (gradFBlue != 0)) {
					// use this formula if neither gradient is zero
					image.intData[blueOffset - 1] = OiiiDemosaicWorker.clampToInt(
							((gradSumBlue - gradEBlue) 
									* (((image.intData[blueOffset - image.pixelStride - 1] & 0xffffffffL) 
											+ (image.intData[blueOffset + image.pixelStride - 1] & 0xffffffffL)) / 2.0d) 
									+ (gradSumBlue - gradFBlue) 
									* (((image.intData[blueOffset - image.rowStride - 1] & 0xffffffffL) 
											+ (image.intData[blueOffset + image.rowStride - 1] & 0xffffffffL)) / 2.0d))
									/ (gradSumBlue));

				} else if ((gradEBlue == 0) && (gradFBlue != 0)) {
					// use this formula if the E gradient is zero but F is not
					image.intData[blueOffset - 1] = OiiiDemosaicWorker.clampToInt(((image.intData[blueOffset - image.pixelStride - 1] & 0xffffffffL) 
									+ (image.intData[blueOffset + image.pixelStride - 1] & 0xffffffffL))
									/ 2.0d);
				} else if ((gradEBlue != 0) && (gradFBlue == 0))

				{ // use this formula if the F gradient is zero but E is not
					// Blue mirrors red: a zero F gradient keeps only the F-direction average.
					image.intData[blueOffset - 1] = OiiiDemosaicWorker.clampToInt(
							((image.intData[blueOffset - image.rowStride - 1] & 0xffffffffL) 
									+ (image.intData[blueOffset + image.rowStride - 1] & 0xffffffffL))
									/ 2.0d);
				} else {
					// Use this formula if both gradients are zero
					image.intData[blueOffset - 1] = OiiiDemosaicWorker.clampToInt(
							((image.intData[blueOffset - image.pixelStride - 1] & 0xffffffffL) 
									+ (image.intData[blueOffset + image.pixelStride - 1] & 0xffffffffL)
									+ (image.intData[blueOffset - image.rowStride - 1] & 0xffffffffL) 
									+ (image.intData[blueOffset + image.rowStride - 1] & 0xffffffffL))
									/ 4.0d);
				}

			}

			// Attempt to respond to cancellation request from calling thread
			if (isCancelled())
				return null;
		}

		// More simple green interpolation
		for (int row = this.startRow; row < endRow; row += 2) {
			// This pass reads the red and blue values written by the first pass, so the two loops
			// must stay in this order.
			pixelOffset = row * image.rowStride;
			// A cancel seen after the first pass returns before this loop, leaving the red and
			// blue samples filled and the green ones not.
			for (int column = 2 * image.pixelStride; column < image.rowStride
					- 2 * image.pixelStride; column += 2 * image.pixelStride) {
				pixelNumber = column + pixelOffset;

				// Computer offset for RGB pixels within active 2x2 pixel kernel
				redOffset = pixelNumber + image.redOffset;
				greenOffsetB = pixelNumber + image.greenOffsetB;
				greenOffsetA = pixelNumber + image.greenOffsetA;
				// These must match the first pass's offsets, since this pass reads what that pass
				// wrote at redOffset + 1.
				blueOffset = pixelNumber + image.blueOffset;

				////// GREEN component interpolation
				final double gDelta = OiiiDemosaicWorker.INT_SCALE;

				// secondDiagonal and firstDiagonal hold the two diagonal estimates until they are averaged.
				double a00, a02, a10, a11, a12, g0, g1, secondDiagonal, firstDiagonal, diagonalMean, sum1, sum2, range;
				double minValue;
				double maxValue;

				// Simple edge oriented interpolation between most proximal pixels
				a00 = (double) (image.intData[greenOffsetA - image.pixelStride + 1] & 0xffffffffL);
				// a00 and a02 straddle the target sample, a10 and a12 straddle a11, and a11 is the
				// reference sample.
				a02 = (double) (image.intData[greenOffsetA + image.pixelStride + 1] & 0xffffffffL);
				a10 = (double) (image.intData[greenOffsetA - image.pixelStride] & 0xffffffffL);
				a11 = (double) (image.intData[greenOffsetA] & 0xffffffffL);
				a12 = (double) (image.intData[greenOffsetA + image.pixelStride] & 0xffffffffL);

				// gDelta keeps sum1 above zero when both neighbours are zero, avoiding a division
				// by zero.
				sum1 = a10 + a12 + gDelta;
				sum2 = a00 + a02 + gDelta;

				// Each estimate adds a neighbour to the relative difference (a11 - a10) / sum1
				// scaled by sum2. For example, a00 = 0.4, a10 = 0.5, a11 = 0.6 and a12 = 0.5 give
				// g0 of about 0.4 + 0.1 / 1.0 * 1.0 = 0.5.
				g0 = a00 + (1.0d * ((a11 - a10) / sum1) * sum2);
				// With the same numbers and a02 = 0.6, g1 is about 0.6 + 0.1 = 0.7; the mean 0.6
				// lies inside [0.4, 0.6] and is kept.
				g1 = a02 + (1.0d * ((a11 - a12) / sum1) * sum2);
				
				// This picks the smaller and larger of a00 and a02.
				maxValue = a00;
				minValue = a02;

				if (a02 > a00) {
					maxValue = a02;
					minValue = a00;
				}
				// When a00 equals a02 the range is 0 and the estimate is forced to that shared
				// value.
				range = maxValue - minValue;

				// Keep the estimate between the two neighbouring values
				g1 = (g0 + g1) / 2.0d;
				// The averaged estimate is clamped to [min(a00, a02), max(a00, a02)], so it cannot
				// overshoot its two neighbours.
				if (g1 > minValue + (1.0d * range)) {
					g1 = minValue + (1.0d * range);
				} else if (g1 < minValue + (0.0d * range)) {
						g1 = minValue + (0.0d * range);
					}

				// After the clamp to [min, max], the int clamp is applied as
				// well.
				image.intData[greenOffsetA + 1] = OiiiDemosaicWorker.clampToInt(g1);

				// Simple edge oriented interpolation between most proximal pixels
				a00 = (image.intData[greenOffsetB - image.rowStride + 1] & 0xffffffffL);
				// This is the same estimate as above, taken along the column direction (rowStride)
				// around greenOffsetB.
				a02 = (image.intData[greenOffsetB + image.rowStride + 1] & 0xffffffffL);
				a10 = (image.intData[greenOffsetB - image.rowStride] & 0xffffffffL);
				a11 = (image.intData[greenOffsetB] & 0xffffffffL);
				a12 = (image.intData[greenOffsetB + image.rowStride] & 0xffffffffL);

				sum1 = a10 + a12 + gDelta;
				sum2 = a00 + a02 + gDelta;
				g0 = a00 + (1.0d * (a11 - a10) / sum1 * sum2);
				g1 = a02 + (1.0d * (a11 - a12) / sum1 * sum2);

				maxValue = a00;
				minValue = a02;

				if (a02 > a00) {
					maxValue = a02;
					minValue = a00;
				}
				range = maxValue - minValue;
				
				g1 = (g0 + g1) / 2.0d;
				if (g1 > minValue + (1.0d * range)) {
					g1 = minValue + (1.0d * range);
				} else if (g1 < minValue + (0.0d * range)) {
						g1 = minValue + (0.0d * range);
					}
				// This writes the estimate for greenOffsetB + 1.
				image.intData[greenOffsetB + 1] = OiiiDemosaicWorker.clampToInt(g1);

				// Simple edge oriented interpolation along the first diagonal
				a00 = (image.intData[redOffset - image.pixelStride - image.rowStride + 2] & 0xffffffffL);
				// The first diagonal runs from up-left to down-right of redOffset + 1.
				a02 = (image.intData[redOffset + image.pixelStride + image.rowStride + 2] & 0xffffffffL);
				a10 = (image.intData[redOffset - image.pixelStride - image.rowStride + 1] & 0xffffffffL);
				// a11 is the value the first pass wrote at redOffset + 1; a00 and a02 read band +
				// 2 of the diagonal neighbours, a10 and a12 band + 1.
				a11 = (image.intData[redOffset + 1] & 0xffffffffL);
				a12 = (image.intData[redOffset + image.pixelStride + image.rowStride + 1] & 0xffffffffL);

				sum1 = a10 + a12 + gDelta;
				sum2 = a00 + a02 + gDelta;
				g0 = a00 + (1.0d * (a11 - a10) / sum1 * sum2);
				g1 = a02 + (1.0d * (a11 - a12) / sum1 * sum2);

				maxValue = a00;
				minValue = a02;

				if (a02 > a00) {
					maxValue = a02;
					minValue = a00;
				}
				range = maxValue - minValue;

				g1 = (g0 + g1) / 2.0d;
				if (g1 > minValue + (1.0d * range)) {
					g1 = minValue + (1.0d * range);
				} else if (g1 < minValue + (0.0d * range)) {
						g1 = minValue + (0.0d * range);
					}

				// firstDiagonal keeps the first diagonal's result before g1 is reused.
				firstDiagonal = g1;

				// Simple edge oriented interpolation along the second diagonal
				a00 = (image.intData[redOffset - image.pixelStride + image.rowStride + 2] & 0xffffffffL);
				// The second diagonal runs from down-left to up-right.
				a02 = (image.intData[redOffset + image.pixelStride - image.rowStride + 2] & 0xffffffffL);
				a10 = (image.intData[redOffset - image.pixelStride + image.rowStride + 1] & 0xffffffffL);
				// Same a11 as on the first diagonal; only the neighbour pair changes.
				a11 = (image.intData[redOffset + 1] & 0xffffffffL);
				a12 = (image.intData[redOffset + image.pixelStride - image.rowStride + 1] & 0xffffffffL);

				sum1 = a10 + a12 + gDelta;
				sum2 = a00 + a02 + gDelta;
				g0 = a00 + (1.0d * (a11 - a10) / sum1 * sum2);
				g1 = a02 + (1.0d * (a11 - a12) / sum1 * sum2);

				maxValue = a00;
				minValue = a02;

				if (a02 > a00) {
					maxValue = a02;
					minValue = a00;
				}
				range = maxValue - minValue;
				g1 = (g0 + g1) / 2.0d;
				if (g1 > minValue + (1.0d * range)) {
					g1 = minValue + (1.0d * range);
				} else if (g1 < minValue + (0.0d * range)) {
						g1 = minValue + (0.0d * range);
					}

				// secondDiagonal keeps the second diagonal's result.
				secondDiagonal = g1;

				// Average the interpolations along the two diagonals
				diagonalMean = 0.5d * (secondDiagonal + firstDiagonal);
				// redOffset + 2 receives the mean of the two clamped diagonal estimates.
				image.intData[redOffset + 2] = OiiiDemosaicWorker.clampToInt(diagonalMean);

				// Additional green pixels along a pixel row (also needed to fill in all
				// downsampled green pixels)
				image.intData[greenOffsetB - 1] = OiiiDemosaicWorker.clampToInt(
						((image.intData[greenOffsetB - image.pixelStride - 1] & 0xffffffffL) 
								+ (image.intData[greenOffsetB + image.pixelStride - 1] & 0xffffffffL))
								/ 2.0d);
				// This writes greenOffsetA - 1 as the mean of the values one row above and one row
				// below.
				image.intData[greenOffsetA - 1] = OiiiDemosaicWorker.clampToInt(
						((image.intData[greenOffsetA - image.rowStride - 1] & 0xffffffffL) 
								+ (image.intData[greenOffsetA + image.rowStride - 1] & 0xffffffffL))
								/ 2.0d);
				// 4 pixel diagonal averaging for missing blue pixels
				image.intData[blueOffset - 2] = OiiiDemosaicWorker.clampToInt(
						((image.intData[blueOffset - image.pixelStride - image.rowStride - 2] & 0xffffffffL) 
								+ (image.intData[blueOffset - image.pixelStride + image.rowStride - 2] & 0xffffffffL)
								+ (image.intData[blueOffset + image.pixelStride + image.rowStride - 2] & 0xffffffffL) 
								+ (image.intData[blueOffset + image.pixelStride - image.rowStride - 2] & 0xffffffffL))
								/ 4.0d);
			}

			// Attempt to respond to cancellation request from calling thread
			if (isCancelled())
				return null;
		}

		// Attempt to respond to cancellation request from calling thread
		if (isCancelled())
			return null;
		// Progress is set to 100 only when no cancellation was seen.
		setProgress(100);

		// A cancelled run returns null as well, so the result never tells a cancel from a finished
		// run.
		return null;
	}

	// Executed in event dispatching thread
	@Override
	public void done() {
		// get() rethrows any exception from runInterpolation as an ExecutionException, and that
		// case shows an error dialog. Cancellation and interruption are ignored.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("IntDemosaicTask"));
		} catch (CancellationException ignore) {
		}
	}

	// Main task. Executed in background thread.
	@Override
	protected Object doInBackground() {
		// The worker's result is always null. Its effect is the change to image.intData.
		return runInterpolation();
	}
}
