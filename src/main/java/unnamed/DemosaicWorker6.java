/*
 * Runs one demosaic pass over a CFA raster as a SwingWorker. doInBackground calls demosaic, which
 * can first convert a monochrome CFA raster to three bands. It then picks a sub-worker by
 * comparing the algorithm string with entries of AstroPixelProcessor.demosaicAlgorithms, using one
 * set of branches for X-Trans patterns and another for Bayer patterns. Each sub-worker is
 * submitted to IntegrationController.secondaryExecutor and polled every millisecond, so cancelling
 * this worker also cancels the running child. The raster field carries the image from step to
 * step, and a failure in any step shows an error dialog and cancels this worker, so demosaic
 * returns null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaic the CFA image. 
 * Linear, adaptive AiryDisc, Adaptive Edge, Narrowband Interpolation, Planetary 
 * with Super-pixel.
 */
public class DemosaicWorker6 extends SwingWorker {

	/**
	 * Input raster. The monochrome conversion or a super-pixel step can replace it with the
	 * child's output, and its final value is what demosaic returns.
	 */
	private WritableRaster raster;
	/**
	 * Must be non-null, because it is the receiver of every equals comparison in demosaic.
	 */
	private String algorithm;
	/**
	 * Passed unchanged to the converter and to every demosaic sub-worker except
	 * SuperPixelDemosaicWorker.
	 */
	private String cfaPattern;
	/**
	 * Chooses between the X-Trans and the Bayer set of branches. The X-Trans set never reads
	 * superPixelBinning.
	 */
	private boolean xTrans;
	/**
	 * Read only in the Bayer super-pixel branch, where true swaps the super-pixel worker for the
	 * adaptive Airy disc task.
	 */
	private boolean superPixelBinning;
	/**
	 * When true, demosaic first runs MonochromeCfaConverter and continues with its three-banded
	 * result.
	 */
	private boolean convertMonochrome;

	/**
	 * 
	 * @param raster
	 *            : The raster to demosaic.
	 * @param algorithm
	 *            : The demosaic algorithm to use.
	 * @param cfaPattern
	 *            : The CFA pattern of the color image. 
	 * @param convertMonochrome
	 *            : If true, interpolate the raster the same way as the
	 *            colorfilter yet treat it like a color image. 
	 * @param xTrans
	 *            : If true, an X-Trans CFA pattern. 
	 * @param superPixelBinning
	 *            : If true, the super pixel algorithm uses the adaptive
	 *            Airy disc demosaic instead.
	 */
	public DemosaicWorker6(WritableRaster raster, String algorithm,
			String cfaPattern, boolean convertMonochrome, boolean xTrans,
			boolean superPixelBinning) {

		// The constructor only stores its arguments, and no work starts until the worker is
		// executed. Callers passing boolean literals must follow the parameter order
		// convertMonochrome, xTrans, superPixelBinning, which differs from the field order.
		this.raster = raster;
		this.algorithm = algorithm;
		this.cfaPattern = cfaPattern;
		this.convertMonochrome = convertMonochrome;
		this.xTrans = xTrans;
		this.superPixelBinning = superPixelBinning;
	}

	/**
	 * Implement demosaic algorithms.
	 * @return the demosaiced raster, or null if cancelled.
	 */
	protected WritableRaster demosaic() {

		// Exits early if the worker was cancelled before it began running.
		if (isCancelled()) {
			return null;
		}
		// Progress runs from 1 to 35 during conversion, is set to 35 when demosaicing starts and
		// to 100 at the end. The demosaic sub-workers report no intermediate progress here.
		setProgress(1);
		/*
		 * ReSample the mono CFA image sample to 3 samples per pixel using the
		 * fastest possible method, that is, the same demosaic algorithm as the
		 * color raster.
		 */
		if (convertMonochrome) {

			MonochromeCfaConverter converter = new MonochromeCfaConverter(raster,
					cfaPattern);
			// The returned Future is ignored. The converter is itself a SwingWorker, so isDone,
			// cancel, getProgress and get are called on it directly.
			IntegrationController.secondaryExecutor.submit(converter);

			// Polling instead of a blocking get lets this loop notice cancellation within about a
			// millisecond and forward it to the converter.
			while (!converter.isDone()) {

				try {
					// An interrupt here, such as one from cancel(true) on this worker, is
					// swallowed. The isCancelled check just below is what ends the loop.
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
				if (isCancelled()) {
					converter.cancel(true);
					converter = null;
					return null;
				}
				// Maps the converter's 0 to 100 progress onto 1 to 35. For example, 50 gives 1 +
				// 17 = 18 and 100 gives 35; the cast truncates, so 51 also gives 18.
				setProgress((int) (1 + (0.34 * converter.getProgress())));
			}
			// Cleared before get, so if get throws, no single-band raster remains. The catch
			// blocks then cancel this worker, and the check below returns null.
			raster = null;
			try {
				/*
				 * Use the converted 3 banded raster.
				 */
				raster = converter.get();

			} catch (InterruptedException ignore) {
				// Cancelling itself marks the run as failed, and the later isCancelled check turns
				// that into a null result.
				cancel(true);

			} catch (ExecutionException ex) {
				// The string labels the failing step in the error dialog.
				WorkerErrorDialog.showWorkerError(ex, new String(
						"ConvertMonochromeCFAToThreeBandedRaster"));
				cancel(true);
			} catch (java.util.concurrent.CancellationException ignore) {
				// thrown by cancel(true)

				cancel(true);
			}
			/*
			 * Continue in the remaining demosaic methods as though the monochrome
			 * image was a debayered color image.
			 */
			converter = null;
			// Returns null if the conversion failed or was cancelled, since every catch above
			// calls cancel.
			if (isCancelled()) {
				return null;
			}
		}
			// This check covers the path without conversion and any cancel that arrived in the
			// meantime.
			if (isCancelled()) {
				return null;
			}

			// Index 0 runs nothing in either family. If algorithm matches no index tested below,
			// no sub-worker runs and the raster reaches the end unchanged.
			setProgress(35);
			/*
			 * Do a demosaic algorithm.
			 */
			if (xTrans) {

				/*
				 * Linear demosaicing.
				 */
				if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
					
				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[1])) { // Bilinear
					// Each branch below follows the same pattern: submit, poll with cancellation,
					// then get and turn any failure into a cancel. Here the result of get is
					// discarded, so the raster returned is the same object that was passed to the
					// sub-worker.
					BilinearXTransDemosaicer xTransBilinear = new BilinearXTransDemosaicer(
							raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(xTransBilinear);
					while (!xTransBilinear.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						// On cancel, the child is cancelled with interruption and this worker
						// returns at once without waiting for the child to stop.
						if (isCancelled()) {
							xTransBilinear.cancel(true);
							xTransBilinear = null;
							return null;
						}
					}
					try {
						xTransBilinear.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex,
								new String("DemosiacBilinearXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					// The reference is dropped before the cancellation check, so the child can be
					// collected whichever way this branch ends.
					xTransBilinear = null;
					if (isCancelled()) {
						return null;
					}
				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[2])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[3])) { 

					// Indices 2 and 3 share this worker on X-Trans.
					XTransDemosaicWorker xTrans = new XTransDemosaicWorker(raster,
							cfaPattern);
					IntegrationController.secondaryExecutor.submit(xTrans);
					while (!xTrans.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							xTrans.cancel(true);
							xTrans = null;
							return null;
						}
					}
					try {
						xTrans.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"demosaicAdaptiveXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					xTrans = null;
					if (isCancelled()) {
						return null;
					}
				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
/*
 * X-Trans super pixel
 */
					XTransDemosaicWorker xTrans = new XTransDemosaicWorker(raster,
							cfaPattern);
					// X-Trans super pixel runs two stages in order. XTransDemosaicWorker works on
					// the raster, then SuperPixelDemosaicWorker runs and its result replaces the
					// raster.
					IntegrationController.secondaryExecutor.submit(xTrans);
					while (!xTrans.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							xTrans.cancel(true);
							xTrans = null;
							return null;
						}
					}
					try {
						xTrans.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"demosaicAdaptiveXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					xTrans = null;
					if (isCancelled()) {
						return null;
					}
					// Starts only after the first stage finished without cancellation. It takes no
					// CFA pattern, only the raster the first stage was given.
					SuperPixelDemosaicWorker binning = new SuperPixelDemosaicWorker(
							raster);
					IntegrationController.secondaryExecutor.submit(binning);
					while (!binning.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							binning.cancel(true);
							binning = null;
							return null;
						}
					}
					try {
						// Casts the binning worker's result. If get throws, the raster keeps the
						// first-stage reference, but the cancel that follows makes demosaic return
						// null.
						raster = (WritableRaster) binning.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"softwareBinning2x2"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					binning = null;
					if (isCancelled()) {
						return null;
					}
				}
				/*
				 * Interpolation color algorithms.
				 */
				else if ((algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5])
						|| (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])) | (algorithm
						.equals(AstroPixelProcessor.demosaicAlgorithms[9])))) { // Narrowband

					// Indices 5, 7 and 9 share this worker on X-Trans.
					DemosaicBilinearXtransWorker bilinearXtrans = new DemosaicBilinearXtransWorker(
							raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(bilinearXtrans);
					while (!bilinearXtrans.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							bilinearXtrans.cancel(true);
							bilinearXtrans = null;
							return null;
						}
					}
					try {
						bilinearXtrans.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicHaSIINIIXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true)
						cancel(true);
					}
					bilinearXtrans = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {

					// Index 8 on X-Trans.
					DemosaicAdaptiveXTransWorker adaptiveXTrans = new DemosaicAdaptiveXTransWorker(
							raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(adaptiveXTrans);
					while (!adaptiveXTrans.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							adaptiveXTrans.cancel(true);
							adaptiveXTrans = null;
							return null;
						}
					}
					try {
						adaptiveXTrans.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicOIIIXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					adaptiveXTrans = null;
					if (isCancelled()) {
						return null;
					}
				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {

					// Index 6 on X-Trans uses BilinearXTransDemosaicWorker, a different class from
					// the BilinearXTransDemosaicer used for index 1.
					BilinearXTransDemosaicWorker bilinearXTransWorker = new BilinearXTransDemosaicWorker(
							raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(bilinearXTransWorker);
					while (!bilinearXTransWorker.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							bilinearXTransWorker.cancel(true);
							bilinearXTransWorker = null;
							return null;
						}
					}
					try {
						bilinearXTransWorker.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicHydrogenBetaXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					bilinearXTransWorker = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[10])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) { // Dual

					// Indices 10 to 13 reuse XTransDemosaicWorker, the same class used for indices
					// 2 to 4.
					XTransDemosaicWorker dualHaOiii = new XTransDemosaicWorker(raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(dualHaOiii);
					while (!dualHaOiii.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							dualHaOiii.cancel(true);
							dualHaOiii = null;
							return null;
						}
					}
					try {
						dualHaOiii.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicDualHaOIIIXTrans"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					dualHaOiii = null;
					if (isCancelled()) {
						return null;
					}
				}
			} else { // regular Bayer

				/*
				 * Linear demosaic algorithms.
				 */
				if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) { // No Demosaic
					// source in === destination out

				}

				else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[1])) { // Bilinear

					// The Bayer branches follow the X-Trans ones index by index with Bayer
					// workers. Index 0 above leaves the raster as it came in.
					DemosaicBilinearWorker bilinear = new DemosaicBilinearWorker(
							raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(bilinear);
					while (!bilinear.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							bilinear.cancel(true);
							bilinear = null;
							return null;
						}
					}
					try {
						bilinear.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicBilinear"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					bilinear = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[2])) { // Adaptive
// Edge
					AdaptiveEdgeDemosaic adaptiveEdge = new AdaptiveEdgeDemosaic(
							raster, cfaPattern);
					// Index 2, adaptive edge, on Bayer.
					IntegrationController.secondaryExecutor.submit(adaptiveEdge);
					while (!adaptiveEdge.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							adaptiveEdge.cancel(true);
							adaptiveEdge = null;
							return null;
						}
					}
					try {
						adaptiveEdge.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicAdaptiveEdge"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					adaptiveEdge = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[3])) { // Adaptive
// Airy
					AdaptiveAiryDiscDemosaicTask airyDisc = new AdaptiveAiryDiscDemosaicTask(
							raster, cfaPattern);
					// Index 3 on Bayer. The same task also runs for index 4 when binning is
					// requested.
					IntegrationController.secondaryExecutor.submit(airyDisc);
					while (!airyDisc.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							airyDisc.cancel(true);
							airyDisc = null;
							return null;
						}
					}
					try {
						airyDisc.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicAdaptiveAiryDisc"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					airyDisc = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) { // Super
// Pixel
					if (!superPixelBinning) {
						// Index 4 without binning. DemosaicSuperPixelWorker returns a new raster,
						// which replaces the field.
						DemosaicSuperPixelWorker superPixel = new DemosaicSuperPixelWorker(
								raster, cfaPattern);
						// The field is cleared once the worker holds the input. On failure the
						// field stays null, and the following cancel makes the run end as
						// cancelled.
						raster=null;
						IntegrationController.secondaryExecutor.submit(superPixel);
						while (!superPixel.isDone()) {

							try {
								Thread.sleep(1);
							} catch (InterruptedException ex) {
							}
							if (isCancelled()) {
								superPixel.cancel(true);
								superPixel = null;
								return null;
							}
						}
						try {
							raster = (WritableRaster) superPixel.get();

						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException ex) {
							WorkerErrorDialog.showWorkerError(ex, new String(
									"DemosaicSuperPixel"));
							cancel(true);
						} catch (java.util.concurrent.CancellationException ignore) {
							// thrown by cancel(true);
							cancel(true);
						}
						superPixel = null;
						if (isCancelled()) {
							return null;
						}
						
					} else { // binning requested: demosaic with the adaptive Airy disc instead

						// The same task as index 3 runs here and its result is discarded, so the
						// field still holds the raster that came in.
						AdaptiveAiryDiscDemosaicTask airyDisc = new AdaptiveAiryDiscDemosaicTask(
								raster, cfaPattern);
						IntegrationController.secondaryExecutor.submit(airyDisc);
						while (!airyDisc.isDone()) {

							try {
								Thread.sleep(1);
							} catch (InterruptedException ex) {
							}
							if (isCancelled()) {
								airyDisc.cancel(true);
								airyDisc = null;
								return null;
							}
						}
						try {
							airyDisc.get();

						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException ex) {
							WorkerErrorDialog.showWorkerError(ex, new String(
									"DemosaicAdaptiveAiryDisc"));
							cancel(true);
						} catch (java.util.concurrent.CancellationException ignore) {
							// thrown by cancel(true);
							cancel(true);
						}
						airyDisc = null;
						if (isCancelled()) {
							return null;
						}
					}
				}
				/*
				 * Interpolation color algorithms.
				 */
				else if ((algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5])
						|| (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])) | (algorithm
						.equals(AstroPixelProcessor.demosaicAlgorithms[9])))) { // Narrowband
// interp
					DemosaicHaSIIWorker haSiiWorker = new DemosaicHaSIIWorker(raster,
							cfaPattern);
					// Indices 5, 7 and 9 share this worker on Bayer.
					IntegrationController.secondaryExecutor.submit(haSiiWorker);
					while (!haSiiWorker.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							haSiiWorker.cancel(true);
							haSiiWorker = null;
							return null;
						}
					}
					try {
						haSiiWorker.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicHaSIINII"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true)
						cancel(true);
					}
					haSiiWorker = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) { // OIII

					// Index 8 on Bayer.
					DemosaicOIIIWorker oiii = new DemosaicOIIIWorker(raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(oiii);
					while (!oiii.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							oiii.cancel(true);
							oiii = null;
							return null;
						}
					}
					try {
						oiii.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicOIII"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					oiii = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
					// Hydrogen Beta

					DemosaicHydrogenBetaWorker hydrogenBeta = new DemosaicHydrogenBetaWorker(
							raster, cfaPattern);
					// Index 6 on Bayer.
					IntegrationController.secondaryExecutor.submit(hydrogenBeta);
					while (!hydrogenBeta.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							hydrogenBeta.cancel(true);
							hydrogenBeta = null;
							return null;
						}
					}
					try {
						hydrogenBeta.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosaicHydrogenBeta"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					hydrogenBeta = null;
					if (isCancelled()) {
						return null;
					}

				} else if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[10])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])
						|| algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) { // Dual

					// Indices 10 to 13 on Bayer use OiiiDemosaicWorker, not the DemosaicOIIIWorker
					// of index 8.
					OiiiDemosaicWorker dualOiii = new OiiiDemosaicWorker(raster, cfaPattern);
					IntegrationController.secondaryExecutor.submit(dualOiii);
					while (!dualOiii.isDone()) {

						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}
						if (isCancelled()) {
							dualOiii.cancel(true);
							dualOiii = null;
							return null;
						}
					}
					try {
						dualOiii.get();

					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException ex) {
						WorkerErrorDialog.showWorkerError(ex, new String(
								"DemosiacDualHaOIII"));
						cancel(true);
					} catch (java.util.concurrent.CancellationException ignore) {
						// thrown by cancel(true);
						cancel(true);
					}
					dualOiii = null;
					if (isCancelled()) {
						return null;
					}
				}
			}
		
		// A final check, so that a cancel during the last step never lets a raster be returned.
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		// Returns the input raster unless the conversion or a super-pixel step replaced it.
		return raster;
	}

	/**
	 * Catch any of the exceptions from get and release the references.
	 */
	@Override
	public void done() {

		// SwingWorker calls done on the event dispatch thread after doInBackground ends, so get
		// does not block here. A failure from demosaic arrives wrapped in ExecutionException and
		// is shown as a dialog, while cancellation and interruption are ignored.
		try {

			get();
		} catch (InterruptedException ex) {

		} catch (java.util.concurrent.ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex, new String(
					"DemosaicRaster"));
		} catch (CancellationException ignore) {
		}
		// References are dropped after the run ends. The result value stays available through get,
		// because it is held by the worker's future, not by these fields.
		raster = null;
		algorithm = null;
		cfaPattern = null;

	}

	/**
	 * Do the demosaic algorithm as a background task.
	 * 
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected Object doInBackground() {
		// The result is null if the run was cancelled or a step failed, and otherwise the final
		// raster.
		return demosaic();
	}
}
