package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Computes the dark scaling curve that BiasDarkCalibrationWorker and BiasDarkFlatWorker apply to
 * the dark signal d = dark - bias of every pixel:
 *   corr = a*d                                 for d <= x1
 *   corr = a*d + b*(d - x1)^2                  for x1 < d <= x2
 *   corr = y(x2) + y'(x2)*(d - x2)             for d > x2
 * The result is {a, b, x1, x2}.
 *
 * a starts from the ratio of the light's and the dark's exposure and ISO/gain (dark current grows
 * with both), and is then fitted to the light itself: a is the value that minimises the variance of
 * light - bias - a*d over the pixels of normal dark signal, with stars and other outliers sigma
 * clipped away. x1 lies 3 noise units above the dark signal level of the master dark (above it only
 * warm and hot pixels remain); b is the least squares fit of the residual of those hot pixels; x2 is
 * the normalized (maximum) level of the light.
 */
class DarkScaleWorker extends SwingWorker<double[], Void> {

	/** Upper bound for the number of pixels used in the fits. */
	private static final int MAX_SAMPLES = 1000000;

	final CalibrationWorker2 calibrator;
	private final double[] biasLocations;
	private final double[] darkLocations;
	private final double[] darkNoise;
	private final double darkExposure, lightExposure;
	private final double darkIso, lightIso;

	/**
	 * biasLocations and darkLocations are the per-channel location estimates (median) of the master
	 * bias and the master dark, darkNoise the per-channel noise of the master dark; then the dark's
	 * and the light's exposure, and the dark's and the light's ISO/gain.
	 */
	DarkScaleWorker(CalibrationWorker2 calibrator, double[] biasLocations, double[] darkLocations, double[] darkNoise,
			double darkExposure, double lightExposure, double darkIso, double lightIso) {
		this.calibrator = calibrator;
		this.biasLocations = biasLocations;
		this.darkLocations = darkLocations;
		this.darkNoise = darkNoise;
		this.darkExposure = darkExposure;
		this.lightExposure = lightExposure;
		this.darkIso = darkIso;
		this.lightIso = lightIso;
	}

	@Override
	protected double[] doInBackground() {

		// first guess from exposure and ISO/gain
		double a0 = 1.0;
		// A missing or zero exposure or ISO/gain leaves that factor at 1. For example, light 300 s
		// at ISO 1600 against dark 120 s at ISO 800 gives a0 = 2.5 * 2 = 5.
		if (darkExposure > 0.0 && lightExposure > 0.0) {
			a0 = lightExposure / darkExposure;
		}
		if (darkIso > 0.0 && lightIso > 0.0) {
			a0 *= lightIso / darkIso;
		}

		// dark signal level and noise of the master dark, over its channels
		double darkSignal = 0.0;
		double noise = 0.0;
		int channels = 0;
		if (darkLocations != null && biasLocations != null) {
			for (int c = 0; c < darkLocations.length; c++) {
				// A bias with fewer channels than the dark reuses its last channel, so a
				// single-channel bias still serves every channel of a colour dark.
				double biasLoc = biasLocations[Math.min(c, biasLocations.length - 1)];
				darkSignal += darkLocations[c] - biasLoc;
				if (darkNoise != null && darkNoise.length > 0) {
					noise += darkNoise[Math.min(c, darkNoise.length - 1)];
				}
				channels++;
			}
		}
		// With no channel data, darkSignal and noise stay 0, so x1 is 0 and every pixel with
		// positive dark signal counts as hot.
		if (channels > 0) {
			darkSignal /= channels;
			noise /= channels;
		}

		// For example, a dark signal of 40 with noise 5 puts x1 at 55.
		double x1 = darkSignal + 3.0 * noise;
		double x2 = calibrator.normalizedLevel;
		// x2 never falls below x1. When they are equal, the quadratic segment is empty and b stays
		// 0.
		if (x2 < x1) {
			x2 = x1;
		}

		BufferedImage lightImage = (BufferedImage) calibrator.imageData[1];
		BufferedImage biasImage = (BufferedImage) CalibrationWorker2.masterBias[1];
		BufferedImage darkImage = (BufferedImage) CalibrationWorker2.masterDark[1];
		Raster light = lightImage.getRaster();
		Raster bias = biasImage.getRaster();
		Raster dark = darkImage.getRaster();

		int width = calibrator.calibWidth;
		int height = calibrator.calibHeight;
		int lightBands = light.getNumBands();
		int biasBands = bias.getNumBands();
		int darkBands = dark.getNumBands();

		// The product is taken in long so that large frames cannot overflow int. For example,
		// 6000*4000*3 = 72,000,000 samples gives step 72, and totals up to MAX_SAMPLES give step
		// 1.
		long total = (long) width * height * lightBands;
		int step = (int) Math.max(1L, total / MAX_SAMPLES);

		// collect the samples: lb = light - bias, d = dark - bias
		int capacity = (int) Math.min(total / step + lightBands + 1, Integer.MAX_VALUE - 8);
		double[] lb = new double[capacity];
		double[] ds = new double[capacity];
		int n = 0;
		// index counts every sample, including skipped zero ones, so the stride follows pixel
		// position rather than the number collected.
		long index = 0;
		for (int y = 0; y < height && n < capacity; y++) {
			if (isCancelled()) {
				return null;
			}
			for (int x = 0; x < width && n < capacity; x++) {
				for (int z = 0; z < lightBands && n < capacity; z++, index++) {
					if (index % step != 0) {
						continue;
					}
					double l = light.getSampleDouble(x, y, z);
					// zero samples hold no data (for instance outside a CFA colour)
					if (l == 0.0) {
						continue;
					}
					double b = bias.getSampleDouble(x, y, Math.min(z, biasBands - 1));
					double d = dark.getSampleDouble(x, y, Math.min(z, darkBands - 1));
					lb[n] = l - b;
					ds[n] = d - b;
					n++;
				}
			}
		}

		// a is fitted only on samples with d <= x1, so hot pixels cannot pull the linear term.
		double a = fitScale(lb, ds, n, x1, a0);
		if (isCancelled()) {
			return null;
		}

		// hot pixel term: residual r = (light - bias) - a*d of the pixels between x1 and x2,
		// least squares fit of r - median(r) = b*(d - x1)^2
		double b = 0.0;
		double[] normalResidual = new double[n];
		int normal = 0;
		for (int i = 0; i < n; i++) {
			if (ds[i] <= x1) {
				normalResidual[normal++] = lb[i] - a * ds[i];
			}
		}
		if (normal > 0 && x2 > x1) {
			double[] copy = new double[normal];
			System.arraycopy(normalResidual, 0, copy, 0, normal);
			// The median residual of the normal pixels removes any offset between light and master
			// bias before fitting b.
			double level = StatisticsUtils.median(copy, false);
			double sxy = 0.0, sxx = 0.0;
			for (int i = 0; i < n; i++) {
				if (ds[i] > x1 && ds[i] <= x2) {
					// For example, d = x1 + 10 gives q = 100.
					double q = (ds[i] - x1) * (ds[i] - x1);
					sxy += q * (lb[i] - a * ds[i] - level);
					sxx += q * q;
				}
			}
			// With no samples between x1 and x2, sxx stays 0 and b stays 0.
			if (sxx > 0.0) {
				b = sxy / sxx;
			}
		}

		double[] coefficients = new double[4];
		coefficients[0] = a;
		coefficients[1] = b;
		coefficients[2] = x1;
		coefficients[3] = x2;
		return coefficients;
	}

	/**
	 * Minimises the variance of lb - a*d over the samples with d <= x1: a = cov(lb, d) / var(d),
	 * repeated with the samples whose residual lies more than 3 sigma from the median removed.
	 * Without any spread in d (a flat dark) the first guess is kept.
	 */
	private double fitScale(double[] lb, double[] ds, int n, double x1, double a0) {

		boolean[] use = new boolean[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			use[i] = ds[i] <= x1;
			if (use[i]) {
				count++;
			}
		}

		double a = a0;
		// At most 5 rounds, and only with more than 2 usable samples; otherwise a0 is returned
		// unchanged.
		for (int iteration = 0; iteration < 5 && count > 2; iteration++) {

			double ml = 0.0, md = 0.0;
			for (int i = 0; i < n; i++) {
				if (use[i]) {
					ml += lb[i];
					md += ds[i];
				}
			}
			ml /= count;
			md /= count;

			double cov = 0.0, var = 0.0;
			for (int i = 0; i < n; i++) {
				if (use[i]) {
					cov += (lb[i] - ml) * (ds[i] - md);
					var += (ds[i] - md) * (ds[i] - md);
				}
			}
			// A zero spread returns a0 and drops any a fitted in an earlier round.
			if (var <= 0.0) {
				return a0;
			}
			a = cov / var;
			// A negative slope is clamped to 0, so the dark is never added to the light.
			if (a < 0.0) {
				a = 0.0;
			}

			// clip the outliers of the residual
			double[] residual = new double[count];
			int k = 0;
			for (int i = 0; i < n; i++) {
				if (use[i]) {
					residual[k++] = lb[i] - a * ds[i];
				}
			}
			double median = StatisticsUtils.median(residual, false);
			double sigma = StatisticsUtils.standardDeviation(residual, median, false);
			int newCount = 0;
			for (int i = 0; i < n; i++) {
				if (use[i]) {
					double r = lb[i] - a * ds[i];
					// sigma is measured around the median. If sigma is 0, every residual that
					// differs from the median is clipped.
					if (Math.abs(r - median) > 3.0 * sigma) {
						use[i] = false;
					}
					else {
						newCount++;
					}
				}
			}
			// The fit ends once a round clips nothing, or when the task is cancelled.
			if (newCount == count || isCancelled()) {
				break;
			}
			count = newCount;
		}
		return a;
	}
}
