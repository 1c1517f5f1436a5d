package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * The least squares shared by the dynamic distortion correction (DDC) fitters: a Levenberg-Marquardt
 * search with Marquardt's diagonal scaling and a Jacobian by central differences, and the radial
 * model of DistortionTransform (ten parameters: centre at 0 and 1, the radial polynomial with the
 * constant term at 2, the normalising radius at 9).
 *
 * The fitted terms are k1 (r^2, index 4), k2 (r^4, index 6) and k3 (r^6, index 8); the constant term
 * is 1 - k1 - k2 - k3, so the correction factor is 1 at the normalising radius and the image scale
 * is left to the projective part of the model.
 */
final class DistortionLeastSquares {

	/** Residuals (observed minus modelled) of a parameter vector. */
	interface Residuals {
		/**
		 * May return null when the model cannot be evaluated at params. minimize treats that as a
		 * failed step.
		 */
		double[] at(double[] params);
	}

	private DistortionLeastSquares() {
	}

	/**
	 * Minimises the sum of squared residuals from start; returns the fitted parameters, or null if the
	 * worker was cancelled.
	 */
	static double[] minimize(double[] start, Residuals model, SwingWorker worker) {
		int n = start.length;
		double[] p = start.clone();
		double[] r = model.at(p);
		// A start the model rejects gives null, the same as cancellation.
		if (r == null) return null;
		double cost = sumOfSquares(r);
		double lambda = 1E-3;
		// At most 500 Jacobians are built. If the limit is hit, the last accepted parameters are
		// returned.
		for (int iteration = 0; iteration < 500; iteration++) {
			if (worker.isCancelled()) return null;
			// Jacobian of the residuals by central differences, with steps relative to the parameter
			double[][] J = new double[r.length][n];
			for (int j = 0; j < n; j++) {
				double keep = p[j];
				// The step is 1e-6 of the value but at least 1e-8, so a zero parameter still
				// moves. For example, 250 gives a step of 2.5e-4.
				double step = 1E-6 * Math.max(Math.abs(keep), 1E-2);
				p[j] = keep + step;
				double[] plus = model.at(p);
				p[j] = keep - step;
				double[] minus = model.at(p);
				// Restored before the next column, so every column is taken around the same point.
				p[j] = keep;
				// a failed model evaluation leaves the column at zero
				if (plus == null || minus == null) continue;
				for (int i = 0; i < r.length; i++) J[i][j] = (plus[i] - minus[i]) / (2 * step);
			}
			double[][] A = new double[n][n];
			double[][] g = new double[n][1];
			// Builds the normal equations A = J^T J and g = -J^T r, filling only the upper
			// triangle. Zero Jacobian entries, such as failed columns, are skipped.
			for (int i = 0; i < r.length; i++) {
				double[] row = J[i];
				for (int a = 0; a < n; a++) {
					if (row[a] == 0) continue;
					g[a][0] -= row[a] * r[i];
					for (int b = a; b < n; b++) A[a][b] += row[a] * row[b];
				}
			}
			for (int a = 0; a < n; a++)
				for (int b = 0; b < a; b++) A[a][b] = A[b][a];
			// Released before the damping loop, since it holds one row per residual.
			J = null;
			boolean improved = false;
			while (!improved) {
				if (worker.isCancelled()) return null;
				double[][] damped = new double[n][n];
				for (int a = 0; a < n; a++) {
					System.arraycopy(A[a], 0, damped[a], 0, n);
					// Marquardt's scaling by the diagonal. The 1e-12 floor keeps a parameter with
					// a zero column solvable.
					damped[a][a] += lambda * Math.max(A[a][a], 1E-12);
				}
				double[] next = null;
				try {
					SimpleMatrix delta = new SimpleMatrix(damped).solve(new SimpleMatrix(g));
					next = new double[n];
					for (int a = 0; a < n; a++) next[a] = p[a] + delta.get(a, 0);
				} catch (RuntimeException e) {
					// a singular damped system: more damping
				}
				double[] nextR = next == null ? null : model.at(next);
				double nextCost = nextR == null ? Double.NaN : sumOfSquares(nextR);
				// A NaN cost fails this comparison, so such a step is rejected like a worse one.
				if (nextR != null && nextCost < cost) {
					improved = true;
					// Converged when the relative gain is at most 1e-12 of the cost.
					boolean converged = (cost - nextCost) <= 1E-12 * cost;
					p = next;
					r = nextR;
					cost = nextCost;
					lambda = Math.max(lambda / 10, 1E-12);
					if (converged) return p;
				} else {
					lambda *= 10;
					// Stops with the current parameters once damping beyond 1e12 still finds no
					// lower cost.
					if (lambda > 1E12) return p;
				}
			}
		}
		return p;
	}

	static double sumOfSquares(double[] r) {
		double s = 0;
		for (int i = 0; i < r.length; i++) s += r[i] * r[i];
		return s;
	}

	/**
	 * The ten radial parameters of centre (cx, cy), normalising radius and terms k[offset ...
	 * offset + terms - 1] for r^2, r^4 and r^6.
	 */
	static double[] radial(double cx, double cy, double[] k, int offset, int terms, double radius) {
		// terms must be at most 3. The odd powers at 3, 5 and 7 stay 0. For k = (0.01, -0.002) the
		// constant is 0.992, and the factor at r = 1 is 1.
		double[] d = new double[10];
		d[0] = cx;
		d[1] = cy;
		double constant = 1;
		for (int t = 0; t < terms; t++) {
			d[4 + 2 * t] = k[offset + t];
			constant -= k[offset + t];
		}
		d[2] = constant;
		d[9] = radius;
		return d;
	}

	/**
	 * Back from undistorted to observed coordinates of a point whose observed position is near
	 * observed: the undistorted offset to the centre divided by the correction factor at the
	 * observed point (the inverse used by the one-camera models).
	 */
	static void redistort(double[] d, double[] undistorted, double[] observed, double[] dest) {
		double dx = observed[0] - d[0];
		double dy = observed[1] - d[1];
		// d[9] must be non-zero here.
		double r = Math.sqrt(dx * dx + dy * dy) / d[9];
		double korr = d[2] + d[3] * r + d[4] * r * r + d[5] * r * r * r + d[6] * r * r * r * r
				+ d[7] * r * r * r * r * r + d[8] * r * r * r * r * r * r;
		// A one-step inverse: the factor is taken at the observed point, not at the undistorted
		// one.
		dest[0] = d[0] + (undistorted[0] - d[0]) / korr;
		dest[1] = d[1] + (undistorted[1] - d[1]) / korr;
	}

	/** Root mean square of the distances between two point lists of one frame pair. */
	static double rms(double[] residuals, int from, int count) {
		double s = 0;
		// Each point contributes an x and a y residual, while the sum is divided by the point
		// count, so this is the RMS distance. An empty pair gives 0.
		for (int i = from; i < from + 2 * count; i++) s += residuals[i] * residuals[i];
		return count == 0 ? 0 : Math.sqrt(s / count);
	}

	/**
	 * The 10 distortion values followed by the worst frame pair's RMS; a centre that left the allowed
	 * region makes the complex model unreliable: 99999 keeps it from being chosen.
	 */
	static double[] result(double[] d, double[] r, double[][][] refPoints, boolean freeCentre, double[] centre, double radius) {
		double maxRms = 0;
		int k = 0;
		// Residuals of all pairs lie one after another, x then y per point, in refPoints order.
		for (int j = 0; j < refPoints.length; j++) {
			maxRms = Math.max(maxRms, rms(r, k, refPoints[j].length));
			k += 2 * refPoints[j].length;
		}
		double[] result = new double[11];
		System.arraycopy(d, 0, result, 0, 10);
		result[10] = maxRms;
		// With radius 1000, the fitted centre may move at most 500 pixels on each axis.
		if (freeCentre && (Math.abs(d[0] - centre[0]) > 0.5 * radius || Math.abs(d[1] - centre[1]) > 0.5 * radius))
			result[10] = 99999d;
		return result;
	}
}
