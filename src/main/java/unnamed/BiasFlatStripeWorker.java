/*
 * Calibrates the rows from startRow up to endRow of the light frame in worker.imageData[1], in
 * place. Each sample has the master bias subtracted, is scaled by its channel's flat norm divided
 * by the master flat sample, gets CalibrationWorker2.pedestalLevel added, and then goes through
 * worker.clampAndCount. The branch taken depends on whether the light, bias and flat frames have
 * one or three bands; any other combination processes no pixels and jumps straight to progress
 * 100. The master frames are static on CalibrationWorker2, so every stripe reads the same masters
 * and writes only its own rows. Progress runs from 1 to 100, and cancellation is checked after
 * every row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BiasFlatStripeWorker extends SwingWorker {
	final CalibrationWorker2 worker;

	private int startRow;
	private int endRow;

	BiasFlatStripeWorker(CalibrationWorker2 worker, int s, int e) {
		this.worker = worker;

		startRow = s;
		endRow = e;

		// Clamps the end to the frame height so the last stripe stays inside the raster; e.g. a
		// 1000-row frame cut into stripes of 256 gives a last stripe of 768 to 1024, which is cut
		// back to 1000.
		if (endRow > worker.calibHeight)
			endRow = worker.calibHeight;
	}

	protected Void calibrate() {
		double biasSample, flatSample, calibSample;

		if (isCancelled())
			return null;
		setProgress(1);

		// Mono light frame: bias and flat are read from band 0, and flatChannelNorms[0] is the
		// only norm used.
		if (worker.lightBands == 1) {
			for (int j = startRow; j < endRow; j++) {
				for (int i = 0; i < worker.calibWidth; i++) {
					flatSample = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(i, j, 0);

					// A zero flat sample would divide by zero, so that pixel is left as it is.
					if (flatSample != 0.0D) {
						calibSample = ((BufferedImage) worker.imageData[1]).getRaster().getSampleDouble(i, j, 0);
						biasSample = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(i, j, 0);

						// E.g. light 1200, bias 200, norm 0.5 and flat 0.25 give (1200 - 200) * 2
						// = 2000, plus the pedestal.
						calibSample = (calibSample - biasSample) * (worker.flatChannelNorms[0] / flatSample)
								+ CalibrationWorker2.pedestalLevel;

						calibSample = worker.clampAndCount(calibSample, worker.normalizedLevel, worker.adaptivePedestal, i, j);

						// clampAndCount is called whatever pedestalActive is, but its result is
						// written back only when pedestalActive is true.
						if (worker.pedestalActive)
							((BufferedImage) worker.imageData[1]).getRaster().setSample(i, j, 0, calibSample);

					}
				}

				if (isCancelled())
					return null;
				// Maps the finished row to the range 1 to 99; e.g. rows 0 to 100 at j = 50 give 1
				// + 98 * 0.5 = 50.
				setProgress((int) (1.0D + 98.0D * (((double) j - startRow) / ((double) endRow - startRow))));
			}

		}
		else if (worker.lightBands == 3) {
			// Colour light with mono bias and mono flat: one bias value and one flat value per
			// pixel serve all three channels, each channel with its own norm.
			if (worker.biasBands == 1) {
				if (worker.flatBands == 1) {
					for (int j = startRow; j < endRow; j++) {
						for (int i = 0; i < worker.calibWidth; i++) {
							biasSample = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(i, j, 0);
							flatSample = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(i, j, 0);

							if (flatSample != 0.0D) {
								for (int k = 0; k < worker.lightBands; k++) {
									calibSample = ((BufferedImage) worker.imageData[1]).getRaster().getSampleDouble(i, j, k);

									// Unlike the mono branch, the colour branches also skip light
									// samples that are exactly zero and leave them unchanged.
									if (calibSample != 0.0D) {
										calibSample = (calibSample - biasSample) * (worker.flatChannelNorms[k] / flatSample)
												+ CalibrationWorker2.pedestalLevel;
										calibSample = worker.clampAndCount(calibSample, worker.normalizedLevel, worker.adaptivePedestal,
												i, j);

										if (worker.pedestalActive)
											((BufferedImage) worker.imageData[1]).getRaster().setSample(i, j, k, calibSample);

									}

								}

							}

						}

						if (isCancelled())
							return null;
						setProgress((int) (1.0D + 98.0D * (((double) j - startRow) / ((double) endRow - startRow))));
					}

				}
				else if (worker.flatBands == 3) {
					for (int j = startRow; j < endRow; j++) {
						for (int i = 0; i < worker.calibWidth; i++) {
							biasSample = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(i, j, 0);

							for (int k = 0; k < worker.lightBands; k++) {
								flatSample = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(i, j, k);

								if (flatSample != 0.0D) {
									calibSample = ((BufferedImage) worker.imageData[1]).getRaster().getSampleDouble(i, j, k);

									if (calibSample != 0.0D) {
										calibSample = (calibSample - biasSample) * (worker.flatChannelNorms[k] / flatSample)
												+ CalibrationWorker2.pedestalLevel;
										calibSample = worker.clampAndCount(calibSample, worker.normalizedLevel, worker.adaptivePedestal,
												i, j);

										if (worker.pedestalActive)
											((BufferedImage) worker.imageData[1]).getRaster().setSample(i, j, k, calibSample);

									}

								}

							}

						}

						if (isCancelled())
							return null;
						setProgress((int) (1.0D + 98.0D * (((double) j - startRow) / ((double) endRow - startRow))));
					}

				}

			}
			else if (worker.biasBands == 3) {
				if (worker.flatBands == 1) {
					for (int j = startRow; j < endRow; j++) {
						for (int i = 0; i < worker.calibWidth; i++) {
							flatSample = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(i, j, 0);

							if (flatSample != 0.0D) {
								for (int k = 0; k < worker.lightBands; k++) {
									biasSample = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(i, j, k);

									calibSample = ((BufferedImage) worker.imageData[1]).getRaster().getSampleDouble(i, j, k);

									if (calibSample != 0.0D) {
										calibSample = (calibSample - biasSample) * (worker.flatChannelNorms[k] / flatSample)
												+ CalibrationWorker2.pedestalLevel;
										calibSample = worker.clampAndCount(calibSample, worker.normalizedLevel, worker.adaptivePedestal,
												i, j);

										if (worker.pedestalActive)
											((BufferedImage) worker.imageData[1]).getRaster().setSample(i, j, k, calibSample);

									}

								}

							}

						}

						if (isCancelled())
							return null;
						setProgress((int) (1.0D + 98.0D * (((double) j - startRow) / ((double) endRow - startRow))));
					}

				}
				else if (worker.flatBands == 3) {
					// Colour bias and colour flat: bias and flat are read only once the light
					// sample is known to be non-zero.
					for (int j = startRow; j < endRow; j++) {
						for (int i = 0; i < worker.calibWidth; i++) {
							for (int k = 0; k < worker.lightBands; k++) {
								calibSample = ((BufferedImage) worker.imageData[1]).getRaster().getSampleDouble(i, j, k);

								if (calibSample != 0.0D) {
									biasSample = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(i, j, k);

									flatSample = ((BufferedImage) CalibrationWorker2.masterFlat[1]).getRaster().getSampleDouble(i, j, k);

									if (flatSample != 0.0D) {
										calibSample = (calibSample - biasSample) * (worker.flatChannelNorms[k] / flatSample)
												+ CalibrationWorker2.pedestalLevel;
										calibSample = worker.clampAndCount(calibSample, worker.normalizedLevel, worker.adaptivePedestal,
												i, j);

										if (worker.pedestalActive)
											((BufferedImage) worker.imageData[1]).getRaster().setSample(i, j, k, calibSample);

									}

								}

							}

						}

						if (isCancelled())
							return null;
						setProgress((int) (1.0D + 98.0D * (((double) j - startRow) / ((double) endRow - startRow))));
					}
				}
			}
		}

		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread after calibrate finishes. get rethrows any exception from
	 * the background as an ExecutionException, which is shown in a dialog; interruption and
	 * cancellation are ignored.
	 */
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) {
		}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("BiasFlatBufferedImageCalibratorWorker"));
		}
		catch (CancellationException ignore) {
		}
	}

	protected Object doInBackground() {
		return calibrate();
	}
}
