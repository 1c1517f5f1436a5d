package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Calibrates a band of rows of calibrator.imageData[1] in place by subtracting the master bias and
 * a curve-corrected dark signal. Several workers can cover disjoint row ranges of the same image,
 * because each one writes only rows startRow to endRow.
 */
class BiasDarkCalibrationWorker extends SwingWorker {
	/** The start row. */
	private int startRow;
	/** The end row. */
	private int endRow;
	/** Boolean to check if custom coefficients or automatic coefficients are used. */
	private boolean useCustomCoefficients;
	/** Coefficients of the curve. */
	private double[] coefficients;

    final CalibrationWorker2 calibrator;

	/**
	 * Creates a worker that calibrates the rows from startRow (inclusive) to endRow (exclusive).
	 */
	BiasDarkCalibrationWorker(CalibrationWorker2 initiator, int startRow, int endRow, boolean useCustomCoefficients,
			double[] coefficients) {
		super();
	    calibrator = initiator;

		this.startRow = startRow;
		this.endRow = endRow;

		// Clamps endRow to the image height so the last worker of a split can be given a
		// rounded-up end. startRow is not checked, and an empty range (startRow >= endRow) skips
		// every row loop.
		if (this.endRow > initiator.calibHeight) this.endRow = initiator.calibHeight;

		this.useCustomCoefficients = useCustomCoefficients;

		// Custom coefficients are used as given, without copying or checking their length. Index 3
		// is read, so a non-null array needs at least four entries.
		if (this.useCustomCoefficients) {
			this.coefficients = coefficients;
			if (this.coefficients == null) {
				this.coefficients = new double[4];
				this.coefficients[0] = 1.0;
				this.coefficients[1] = 0.0;
				// With a=1, b=0 and both breakpoints at normalizedLevel, every segment gives corr
				// = d, so the plain dark minus bias is subtracted. The parabola segment is empty
				// because x1 == x2.
				this.coefficients[2] = initiator.normalizedLevel;
				this.coefficients[3] = initiator.normalizedLevel;
			}
		} else {
			this.coefficients = new double[4];
			this.coefficients[0] = 1.0;
			this.coefficients[1] = 0.0;
			this.coefficients[2] = initiator.normalizedLevel;
			this.coefficients[3] = initiator.normalizedLevel;
		}
	}

	/*****************************************************************************/
	/**************************** Protected Helper Methods ***********************/
	/*****************************************************************************/

	protected Void calibrateRows() {
		// Start the calibration
		if (this.isCancelled()) return null;
		// Progress starts at 1 and the per-row updates stay in the 1..99 range, so 100 is only
		// reported once every row is done.
		this.setProgress(1);

		// Variables for Bias/Dark calibration
		double d, b, corr;

		// Code for curve function 1 ***********************************************************//
		// To speedup calculation, calculate constant terms which are needed for each pixel
		double y2equal = this.coefficients[0] * this.coefficients[3] + this.coefficients[1] * (
			this.coefficients[3] - this.coefficients[2]
		) * (this.coefficients[3] - this.coefficients[2]);
		// Slope of the parabola segment at coefficients[3]: a + 2b(x2 - x1). With this slope the
		// outer linear piece joins the parabola without a kink. For example, a=1, b=0.01, x1=100,
		// x2=200 gives y2equal=300 and y3equal=3.0.
		double y3equal = this.coefficients[0] + 2.0 * this.coefficients[1] * (
			this.coefficients[3] - this.coefficients[2]
		);
		// End of code curve function 1 *******************************************************//

		if (calibrator.lightBands == 1) {
			for (int y = startRow; y < endRow; y++) {
				for (int x = 0; x < calibrator.calibWidth; x++) {
					double light = ((BufferedImage)calibrator.imageData[1]).getRaster().getSampleDouble(x, y, 0);
					b = ((BufferedImage)CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(x, y, 0);
					double dark = ((BufferedImage)CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
					d = dark - b;

					// Compute correction based on dark signal level
					// Function is polynomial ax+bx^2
					if (d <= this.coefficients[2]) {
						// Linear function y=ax
						corr = this.coefficients[0] * d;
					} else if (d > this.coefficients[2] && d <= this.coefficients[3]) {
						// Parabola function y=ax+b(x-x1)^2
						corr = this.coefficients[0] * d +
						this.coefficients[1] * (d - this.coefficients[2]) * (d - this.coefficients[2]);
					} else {
						// Linear function y=y2+y3*(x-x2)
						corr = y2equal + y3equal * (d - this.coefficients[3]);
					}

					// The pedestal keeps results from going below zero. clampAndCount receives the
					// pixel position, so out-of-range results can be tallied per pixel. The result
					// is only written back when pedestalActive is set, and the clamped value is
					// still computed otherwise.
					d = calibrator.clampAndCount(light - b - corr + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
					if (calibrator.pedestalActive)
						((BufferedImage)calibrator.imageData[1]).getRaster().setSample(x, y, 0, d);
				}

				if (this.isCancelled()) return null;
				// Reports per-row progress. For rows 0..100 at y=50, this gives 1 + 98*0.5 = 50.
				// The last row reports just under 99.
				this.setProgress((int)(1 + 98.0 * ((y - startRow) / (double)(endRow - startRow))));
			}
		} else if (calibrator.lightBands == 3) {
			// If the band counts are any combination other than 1 or 3, no branch matches and the
			// rows are left untouched while progress still reaches 100.
			if (calibrator.biasBands == 1) {
				if (calibrator.darkBands == 1) {
					// Single-band bias master; single-band dark master
					for (int y = startRow; y < endRow; y++) {
						for (int x = 0; x < calibrator.calibWidth; x++) {
							b = ((BufferedImage)CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(x, y, 0);
							double dark = ((BufferedImage)CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
							d = dark - b;

							// Compute correction based on dark signal level
							// Function is polynomial ax+bx^2
							if (d <= this.coefficients[2]) {
								// Linear function y=ax
								corr = this.coefficients[0] * d;
							} else if (d > this.coefficients[2] && d <= this.coefficients[3]) {
								// Parabola function y=ax+b(x-x1)^2
								corr = this.coefficients[0] * d +
								this.coefficients[1] * (d - this.coefficients[2]) * (d - this.coefficients[2]);
							} else {
								// Linear function y=y2+y3*(x-x2)
								corr = y2equal + y3equal * (d - this.coefficients[3]);
							}

							// A single-band dark and bias give one correction per pixel, so it is
							// computed once outside the band loop and applied to all three colour
							// bands.
							for (int z = 0; z < calibrator.lightBands; z++) {
								double light = ((BufferedImage)calibrator.imageData[1]).getRaster().getSampleDouble(x, y, z);
								// Skip zero-valued samples
								if (light == 0.0) continue;

								d = calibrator.clampAndCount(light - b - corr + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
								// Set the result
								if (calibrator.pedestalActive)
									((BufferedImage)calibrator.imageData[1]).getRaster().setSample(x, y, z, d);
							}
						}

						if (this.isCancelled()) return null;
						this.setProgress((int)(1 + 98.0 * ((y - startRow) / (double)(endRow - startRow))));
					}
				} else if (calibrator.darkBands == 3) {
					// Single-band bias master; three-band dark master
					for (int y = startRow; y < endRow; y++) {
						for (int x = 0; x < calibrator.calibWidth; x++) {
							b = ((BufferedImage)CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(x, y, 0);

							// With a three-band dark master, the correction depends on the band,
							// so it is computed inside the band loop.
							for (int z = 0; z < calibrator.lightBands; z++) {
								double light = ((BufferedImage)calibrator.imageData[1]).getRaster().getSampleDouble(x, y, z);
								// Skip zero-valued samples
								if (light == 0.0) continue;

								double dark = ((BufferedImage)CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, z);
								d = dark - b;

								// Compute correction based on dark signal level
								// Function is polynomial ax+bx^2
								if (d <= this.coefficients[2]) {
									// Linear function y=ax
									corr = this.coefficients[0] * d;
								} else if (d > this.coefficients[2] && d <= this.coefficients[3]) {
									// Parabola function y=ax+b(x-x1)^2
									corr = this.coefficients[0] * d +
									this.coefficients[1] * (d - this.coefficients[2]) * (d - this.coefficients[2]);
								} else {
									// Linear function y=y2+y3*(x-x2)
									corr = y2equal + y3equal * (d - this.coefficients[3]);
								}

								d = calibrator.clampAndCount(light - b - corr + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
								// Set the result
								if (calibrator.pedestalActive)
									((BufferedImage)calibrator.imageData[1]).getRaster().setSample(x, y, z, d);
							}
						}

						if (this.isCancelled()) return null;
						this.setProgress((int)(1 + 98.0 * ((y - startRow) / (double)(endRow - startRow))));
					}
				}
			} else if (calibrator.biasBands == 3) {
				if (calibrator.darkBands == 1) {
					// Three-band bias master; single-band dark master
					for (int y = startRow; y < endRow; y++) {
						for (int x = 0; x < calibrator.calibWidth; x++) {
							for (int z = 0; z < calibrator.lightBands; z++) {
								double light = ((BufferedImage)calibrator.imageData[1]).getRaster().getSampleDouble(x, y, z);
								// Skip zero-valued samples
								if (light == 0.0) continue;

								b = ((BufferedImage)CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(x, y, z);
								// Band 0 of the single-band dark is paired with each band of the
								// three-band bias. As a result, d can differ per band even though
								// the dark is shared.
								double dark = ((BufferedImage)CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, 0);
								d = dark - b;

								// Compute correction based on dark signal level
								// Function is polynomial ax+bx^2
								if (d <= this.coefficients[2]) {
									// Linear function y=ax
									corr = this.coefficients[0] * d;
								} else if (d > this.coefficients[2] && d <= this.coefficients[3]) {
									// Parabola function y=ax+b(x-x1)^2
									corr = this.coefficients[0] * d +
									this.coefficients[1] * (d - this.coefficients[2]) * (d - this.coefficients[2]);
								} else {
									// Linear function y=y2+y3*(x-x2)
									corr = y2equal + y3equal * (d - this.coefficients[3]);
								}

								d = calibrator.clampAndCount(light - b - corr + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
								// Set the result
								if (calibrator.pedestalActive)
									((BufferedImage)calibrator.imageData[1]).getRaster().setSample(x, y, z, d);
							}
						}

						if (this.isCancelled()) return null;
						this.setProgress((int)(1 + 98.0 * ((y - startRow) / (double)(endRow - startRow))));
					}
				} else if (calibrator.darkBands == 3) {
					// Three-band bias master; three-band dark master
					for (int y = startRow; y < endRow; y++) {
						for (int x = 0; x < calibrator.calibWidth; x++) {
							for (int z = 0; z < calibrator.lightBands; z++) {
								double light = ((BufferedImage)calibrator.imageData[1]).getRaster().getSampleDouble(x, y, z);
								// Skip zero-valued samples
								if (light == 0.0) continue;

								b = ((BufferedImage)CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(x, y, z);
								double dark = ((BufferedImage)CalibrationWorker2.masterDark[1]).getRaster().getSampleDouble(x, y, z);
								d = dark - b;

								// Compute correction based on dark signal level
								// Function is polynomial ax+bx^2
								if (d <= this.coefficients[2]) {
									// Linear function y=ax
									corr = this.coefficients[0] * d;
								} else if (d > this.coefficients[2] && d <= this.coefficients[3]) {
									// Parabola function y=ax+b(x-x1)^2
									corr = this.coefficients[0] * d +
									this.coefficients[1] * (d - this.coefficients[2]) * (d - this.coefficients[2]);
								} else {
									// Linear function y=y2+y3*(x-x2)
									corr = y2equal + y3equal * (d - this.coefficients[3]);
								}

								d = calibrator.clampAndCount(light - b - corr + CalibrationWorker2.pedestalLevel, calibrator.normalizedLevel, calibrator.adaptivePedestal, x, y);
								// Set the result
								if (calibrator.pedestalActive)
									((BufferedImage)calibrator.imageData[1]).getRaster().setSample(x, y, z, d);
							}
						}

						if (this.isCancelled()) return null;
						this.setProgress((int)(1 + 98.0 * ((y - startRow) / (double)(endRow - startRow))));
					}
				}
			}
		}

		if (this.isCancelled()) return null;
		this.setProgress(100);

		return null;
	}

	@Override
	public void done() {
		try {
			// get() rethrows any exception from calibrateRows as an ExecutionException, which is
			// the only case shown to the user. Cancellation and interruption are silently ignored.
			this.get();
		}
		catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("BiasDarkBufferedImageCalibratorWorker"));
		} catch (CancellationException e) {}
	}

	@Override
	protected Object doInBackground() {
		// Runs off the event thread. The returned null only signals completion, because all
		// results are written straight into the shared image.
		return this.calibrateRows();
	}
}
