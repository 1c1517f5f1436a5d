package unnamed;

import org.ejml.simple.SimpleMatrix;

import javax.swing.SwingWorker;

/**
 * Fits the radial and tangential distortion parameters (Distortion.distort layout, 16 values) that
 * map fromPoints onto toPoints, with the centre and the normalising radius of initialParams kept:
 * the six radial coefficients at 3 to 8 and the tangential p1, p2 at 10 and 11. Used to find the
 * inverse of a radial-tangential undistortion. The search is a Levenberg-Marquardt loop with a
 * central-difference Jacobian. Returns the 16 values, or null if cancelled or the fit fails.
 */
public class RadialTangentialInverseTask extends SwingWorker {

	private double[][] fromPoints;
	private double[][] toPoints;
	private double[] initialParams;

	// indices of the fitted parameters
	private static final int[] FREE = {3, 4, 5, 6, 7, 8, 10, 11};

	public RadialTangentialInverseTask(double[][] fromPoints, double[][] toPoints, double[] initialParams) {
		this.fromPoints = fromPoints;
		this.toPoints = toPoints;
		this.initialParams = initialParams;
	}

	protected double[] fitParameters() {
		if (isCancelled()) return null;
		double[] params = new double[16];
		params[0] = initialParams[0];
		params[1] = initialParams[1];
		params[2] = 1.0;
		params[9] = initialParams[9];
		// Eight free parameters need at least eight point pairs; a zero normalising radius is
		// rejected.
		if (params[9] == 0 || fromPoints.length < FREE.length) return null;

		double error = squaredError(params);
		double mu = 1e-3;
		// Absolute step of 1e-7 for every parameter in the central differences.
		final double EPS = 1e-7;
		double[] point = new double[2];
		boolean converged = false;
		for (int iteration = 0; iteration < 200 && !converged; iteration++) {
			if (isCancelled()) return null;
			int n = fromPoints.length;
			double[][] J = new double[2 * n][FREE.length];
			double[][] R = new double[2 * n][1];
			for (int i = 0; i < n; i++) {
				constrained(params);
				Distortion.distort(params, fromPoints[i], point);
				R[2 * i][0] = toPoints[i][0] - point[0];
				R[2 * i + 1][0] = toPoints[i][1] - point[1];
			}
			for (int p = 0; p < FREE.length; p++) {
				double keep = params[FREE[p]];
				params[FREE[p]] = keep + EPS;
				constrained(params);
				double[][] plus = new double[n][2];
				for (int i = 0; i < n; i++) Distortion.distort(params, fromPoints[i], plus[i]);
				params[FREE[p]] = keep - EPS;
				constrained(params);
				for (int i = 0; i < n; i++) {
					Distortion.distort(params, fromPoints[i], point);
					J[2 * i][p] = (plus[i][0] - point[0]) / (2 * EPS);
					J[2 * i + 1][p] = (plus[i][1] - point[1]) / (2 * EPS);
				}
				params[FREE[p]] = keep;
			}
			constrained(params);
			SimpleMatrix j = new SimpleMatrix(J);
			SimpleMatrix jt = j.transpose();
			SimpleMatrix jtj = jt.mult(j);
			SimpleMatrix jtr = jt.mult(new SimpleMatrix(R));
			boolean improved = false;
			// mu grows tenfold on each failed or singular step; reaching 1e10 without improvement
			// ends the fit with the current parameters.
			while (!improved && mu < 1e10) {
				SimpleMatrix damped = jtj.copy();
				// Marquardt scaling of the diagonal by 1 + mu: small mu gives a Gauss-Newton step,
				// large mu a short gradient-like one.
				for (int d = 0; d < FREE.length; d++) damped.set(d, d, jtj.get(d, d) * (1 + mu));
				SimpleMatrix step;
				try {
					step = damped.solve(jtr);
				} catch (RuntimeException e) {
					mu *= 10;
					continue;
				}
				double[] trial = params.clone();
				for (int p = 0; p < FREE.length; p++) trial[FREE[p]] += step.get(p, 0);
				constrained(trial);
				double trialError = squaredError(trial);
				if (trialError < error) {
					improved = true;
					// Relative decrease; below 1e-10 the fit counts as converged, and the max
					// guards against a zero error.
					double change = (error - trialError) / Math.max(error, 1e-30);
					params = trial;
					error = trialError;
					mu /= 10;
					if (change < 1e-10) converged = true;
				} else {
					mu *= 10;
				}
			}
			if (!improved) break;
		}
		if (isCancelled()) return null;
		constrained(params);
		return params;
	}

	/**
	 * The constant radial term is 1 minus the coefficients, so the normalising radius keeps its
	 * length.
	 */
	private static void constrained(double[] params) {
		// E.g. coefficients 0.1 and -0.05 with the rest zero give a constant of 0.95.
		params[2] = 1.0 - params[3] - params[4] - params[5] - params[6] - params[7] - params[8];
	}

	private double squaredError(double[] params) {
		constrained(params);
		double[] point = new double[2];
		double error = 0;
		for (int i = 0; i < fromPoints.length; i++) {
			Distortion.distort(params, fromPoints[i], point);
			double dx = toPoints[i][0] - point[0];
			double dy = toPoints[i][1] - point[1];
			error += dx * dx + dy * dy;
		}
		return error;
	}

	@Override
	public void done() {
		fromPoints = null;
		toPoints = null;
	}

	@Override
	protected Object doInBackground() {
		return fitParameters();
	}
}
