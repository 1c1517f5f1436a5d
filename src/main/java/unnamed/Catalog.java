package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The Local Normalization Correction (LNC) models and the fit of one LNC pass. models lists the
 * degree options of the LNC combos, lowest first; entry 0 means no LNC. The worker runs the
 * regression of the chosen degree over the location samples of all frames and returns
 * {double[frame][band][coefficients] model, double[band] rms, String model name}; the model is
 * null when no model of that degree could be solved.
 */
public class Catalog extends SwingWorker<Object[], Void>
{
	/**
	 * The position of each entry selects the regression class in fitModel, and degree is matched
	 * by string equality. Reordering or renaming entries changes which model runs.
	 */
	public static String[] models = { "no LNC", "1st degree LNC", "2nd degree LNC", "4th degree LNC",
			"6th degree LNC", "8th degree LNC" };

	private Object[][] samples;
	private int referenceIndex;
	private double[][] centers;
	private int bandCount;
	private int width;
	private int height;
	private String degree;

	/**
	 * samples holds per frame the tile centres [0] (int[tile][2]) and the per-band local
	 * locations [1] (double[band][tile]); centers holds per frame its centre x, y and area.
	 */
	public Catalog(Object[][] samples, int referenceIndex, double[][] centers, int bandCount, int width, int height, String degree)
	{
		super();
		this.samples = samples;
		this.referenceIndex = referenceIndex;
		this.centers = centers;
		this.bandCount = bandCount;
		this.width = width;
		this.height = height;
		this.degree = degree;
	}

	protected Object[] fitModel()
	{
		if (isCancelled()) {
			return null;
		}

		SwingWorker regression = null;
		if (degree.equals(models[1])) {
			regression = new FirstDegreeRegressionWorker(samples, referenceIndex, centers, bandCount, width, height);
		} else if (degree.equals(models[2])) {
			regression = new SecondDegreeRegressionWorker(samples, referenceIndex, centers, bandCount, width, height);
		} else if (degree.equals(models[3])) {
			regression = new FourthDegreeRegressionWorker(samples, referenceIndex, centers, bandCount, width, height);
		} else if (degree.equals(models[4])) {
			regression = new SixthDegreeRegressionWorker(samples, referenceIndex, centers, bandCount, width, height);
		} else if (degree.equals(models[5])) {
			regression = new EightDegreeRegressionWorker(samples, referenceIndex, centers, bandCount, width, height);
		} else {
			// models[0] and any unknown string give no model, without running a regression.
			return new Object[] { null, null, degree };
		}

		// The regression runs on the shared pool and is polled every 1 ms. An interrupt during the
		// sleep is swallowed and polling continues.
		IntegrationController.regressionPool.submit(regression);
		while (!regression.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			// Cancelling this worker also cancels the running regression.
			if (isCancelled()) {
				regression.cancel(true);
				return null;
			}
		}

		Object[] fit = null;
		try {
			fit = (Object[]) regression.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("LNCRegressionWorker"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		// A regression that ends with no result is reported the same way as "no LNC".
		if (fit == null) {
			return new Object[] { null, null, degree };
		}

		// A band whose equations could not be solved has a null model (rms Double.MAX_VALUE); the
		// degree is then no use and the caller tries the next lower one.
		double[][][] model = (double[][][]) fit[0];
		double[] rms = (double[]) fit[1];
		// One unsolved band discards the model for all bands, while rms is still returned.
		for (int b = 0; b < rms.length; b++) {
			if (rms[b] == Double.MAX_VALUE) {
				model = null;
				break;
			}
		}
		return new Object[] { model, rms, (String) fit[2] };
	}

	@Override
	protected Object[] doInBackground()
	{
		return this.fitModel();
	}

	@Override
	public void done()
	{
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionWorker"));
		} catch (CancellationException e) {
		}
		// Large inputs are released once the fit has finished.
		samples = null;
		centers = null;
	}
}
