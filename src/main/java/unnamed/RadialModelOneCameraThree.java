package unnamed;

import javax.swing.SwingWorker;

/**
 * Background fit of a homography plus a radial distortion shared by source and target (one camera
 * and optics) whose centre is free: the model three of the registration hypothesis, with the
 * terms r^2 and r^4 (model four adds r^6). The fit is a dogleg trust-region search on points
 * scaled to a mean distance of 1 from the image centre, like the fixed-centre models one and two.
 *
 * The result has the layout of its siblings: rows 0 and 1 hold the distortion centre, the
 * constant term 1 - k1 - ..., k1 at 4, k2 at 6, k3 at 8 and the normalising radius at 9; row 2
 * holds the RMS error, -1 when there are too few points, and 99999 when the distortion centre
 * leaves the allowed region (half the normalising radius around the image centre), which tells
 * the caller to fall back to the simpler model.
 */
public class RadialModelOneCameraThree extends SwingWorker {

	private double[][] sourcePoints;
	private double[][] targetPoints;
	private int width;
	private int height;
	// number of radial terms: r^2, r^4, r^6
	final int terms;

	public RadialModelOneCameraThree(double[][] sourcePoints, double[][] targetPoints, int width, int height) {
		this(sourcePoints, targetPoints, width, height, 2);
	}

	protected RadialModelOneCameraThree(double[][] sourcePoints, double[][] targetPoints, int width, int height, int terms) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.width = width;
		this.height = height;
		this.terms = terms;
	}

	protected double[][] computeModel() {
		if (isCancelled()) return null;
		// 8 homography entries, the centre and the radial terms need more pairs than parameters
		final int paramCount = 10 + terms;
		// With two terms there are 12 parameters, so at least 13 pairs are needed; -1 in row 2
		// marks too few.
		if (sourcePoints.length <= paramCount) {
			return new double[][] {Distortion.distortionParams, Distortion.distortionParams, {-1}};
		}

		double[] center = GeometryUtils.imageCentre(width, height);
		// Scaling to a mean distance of 1 keeps the parameters of similar size for the numeric
		// Jacobian and the fixed step sizes.
		double scale = 1d / GeometryUtils.meanDistance(sourcePoints, center);
		double[][] source = new double[sourcePoints.length][2];
		double[][] target = new double[targetPoints.length][2];
		for (int i = 0; i < sourcePoints.length; i++) {
			source[i][0] = scale * sourcePoints[i][0];
			source[i][1] = scale * sourcePoints[i][1];
			target[i][0] = scale * targetPoints[i][0];
			target[i][1] = scale * targetPoints[i][1];
		}
		// d is the half diagonal in scaled units; the radial factor is 1 at this radius.
		double d = scale * GeometryUtils.halfDiagonal(width, height);

		double[][] homography = Homography.estimateHomography(source, target);
		if (homography == null) return null;
		// h33 is held at the estimated value; parameters 8 and 9 are the centre, then the terms
		double[][] params = new double[paramCount][1];
		params[0][0] = homography[0][0];
		params[1][0] = homography[0][1];
		params[2][0] = homography[0][2];
		params[3][0] = homography[1][0];
		params[4][0] = homography[1][1];
		params[5][0] = homography[1][2];
		params[6][0] = homography[2][0];
		params[7][0] = homography[2][1];
		params[8][0] = scale * center[0];
		params[9][0] = scale * center[1];
		// the terms start slightly off zero so that their relative difference steps are not zero
		for (int t = 0; t < terms; t++)
			params[10 + t][0] = (t % 2 == 0) ? 1e-6 : -1e-6;
		final double h33 = homography[2][2];
		homography = null;

		// the centre may move half the normalising radius from the image centre
		double minX = params[8][0] - 0.5 * d;
		double maxX = params[8][0] + 0.5 * d;
		double minY = params[9][0] - 0.5 * d;
		double maxY = params[9][0] + 0.5 * d;

		double currentError = rmsError(source, target, params, h33, d);
		final double EPS = 1e-5;
		double lambda = 1d / 1000d;
		for (int iteration = 0; iteration < 10000; iteration++) {
			if (isCancelled()) return null;
			double prevError = currentError;
			double[][] R = residuals(source, target, params, h33, d);
			// Jacobian of the modelled target positions, by central differences
			double[][] J = new double[source.length * 2][paramCount];
			for (int p = 0; p < paramCount; p++) {
				// Relative steps of 1e-5, at least 1e-5 absolute, so parameters near zero still
				// move.
				double step = params[p][0] * EPS;
				if (Math.abs(step) < EPS) step = EPS;
				double keep = params[p][0];
				params[p][0] = keep + step;
				double[][] plus = residuals(source, target, params, h33, d);
				params[p][0] = keep - step;
				double[][] minus = residuals(source, target, params, h33, d);
				params[p][0] = keep;
				for (int r = 0; r < R.length; r++)
					// residual = target - model, so the model derivative has the opposite sign
					J[r][p] = (minus[r][0] - plus[r][0]) / (2 * step);
			}
			if (isCancelled()) return null;

			double[][] JT = MatrixOperations.transpose(J);
			double[][] JTR = MatrixOperations.multiplyTransposed(JT, R, null, false, false, true);
			double[][] JTRT = MatrixOperations.transpose(JTR);
			double[][] jtrJTR = MatrixOperations.multiplyTransposed(JTRT, JTR, null, false, false, true);
			double[][] jj = MatrixOperations.multiplyTransposed(J, null, JT, true, false, true);
			JT = null;
			J = null;
			double[][] jjjtr = MatrixOperations.multiplyTransposed(jj, JTR, null, false, false, true);
			double[][] jjjtrjtr = MatrixOperations.multiplyTransposed(JTRT, jjjtr, null, false, false, true);

			// steepest descent and Gauss-Newton, combined into a dogleg step in the trust region
			double alpha = jtrJTR[0][0] / jjjtrjtr[0][0];
			double[][] h_sd = new double[paramCount][1];
			for (int j = 0; j < paramCount; j++) h_sd[j][0] = -alpha * JTR[j][0];
			double l_sd = GeometryUtils.sumSquaredXNorm(h_sd);
			double[][] step = new double[paramCount][1];
			double[][] jjInverse = MatrixOperations.inverse(jj);
			// Gauss-Newton is blended in only when jj inverts and the steepest descent step stays
			// within the trust region lambda; otherwise the gradient step is cut back to it.
			if (jjInverse != null && l_sd < lambda) {
				double[][] h_gn = MatrixOperations.multiplyTransposed(jjInverse, JTR, null, false, false, true);
				double[][] gnMinusSd = new double[paramCount][1];
				for (int j = 0; j < paramCount; j++) gnMinusSd[j][0] = -h_gn[j][0] - h_sd[j][0];
				double beta = (lambda - l_sd) / GeometryUtils.sumSquaredXNorm(gnMinusSd) + 1;
				// beta 2 makes the step -h_gn, the full Gauss-Newton step, which is the limit.
				if (beta > 2) beta = 2;
				for (int j = 0; j < paramCount; j++) step[j][0] = h_sd[j][0] + (beta - 1) * gnMinusSd[j][0];
			} else {
				double beta = l_sd >= lambda ? lambda / l_sd : 1;
				for (int j = 0; j < paramCount; j++) step[j][0] = beta * h_sd[j][0];
			}
			double[][] stepT = MatrixOperations.transpose(step);
			double rho = MatrixOperations.multiplyTransposed(stepT, JTR, null, false, false, true)[0][0];
			double[][] stepTJJstep = MatrixOperations.multiplyTransposed(stepT, MatrixOperations.multiplyTransposed(jj, step, null, false, false, true), null, false, false, true);
			// Reduction of the half squared error that the linear model predicts for this step.
			double predictedReduction = -rho - 0.5 * stepTJJstep[0][0];

			double[][] newParams = new double[paramCount][1];
			for (int j = 0; j < paramCount; j++) newParams[j][0] = params[j][0] - step[j][0];
			// gain is the actual reduction over the predicted one; near 1 the linear model is
			// accurate.
			double gain = (halfSquaredError(source, target, params, h33, d) - halfSquaredError(source, target, newParams, h33, d)) / predictedReduction;
			// Gains above 0.25 accept the step, above 0.75 the trust region doubles; rejected
			// steps halve it and the search ends below 1e-10.
			if (gain > .25) {
				currentError = rmsError(source, target, newParams, h33, d);
				if (gain > .75) lambda *= 2;
				params = newParams;
				// a centre outside the allowed region makes this model unreliable
				if (params[8][0] < minX | params[8][0] > maxX | params[9][0] < minY | params[9][0] > maxY)
					return new double[][] {Distortion.distortionParams, Distortion.distortionParams, {99999d}};
				// Stops when the RMS error changes by less than 1e-7 relative.
				if (Math.abs((currentError - prevError) / currentError) < 1E-7) break;
			} else {
				lambda /= 2;
				if (lambda < 1E-10) break;
			}
		}
		if (isCancelled()) return null;

		// back to pixel units: the homography is conjugated with the scaling, the centre and the
		// radius are divided by it, the terms are ratios and need no change
		double[][] h = {
			{params[0][0], params[1][0], params[2][0] / scale},
			{params[3][0], params[4][0], params[5][0] / scale},
			{params[6][0] * scale, params[7][0] * scale, h33}};
		// h follows from S^-1 H S with S = diag(scale, scale, 1): entry (0,2) and (1,2) divide by
		// scale, (2,0) and (2,1) multiply by it.
		double[][] pixelParams = new double[paramCount][1];
		pixelParams[0][0] = h[0][0];
		pixelParams[1][0] = h[0][1];
		pixelParams[2][0] = h[0][2];
		pixelParams[3][0] = h[1][0];
		pixelParams[4][0] = h[1][1];
		pixelParams[5][0] = h[1][2];
		pixelParams[6][0] = h[2][0];
		pixelParams[7][0] = h[2][1];
		pixelParams[8][0] = params[8][0] / scale;
		pixelParams[9][0] = params[9][0] / scale;
		for (int t = 0; t < terms; t++) pixelParams[10 + t][0] = params[10 + t][0];
		double pixelRadius = d / scale;
		// The final error is measured on the unscaled points, so it is in pixels.
		double finalError = rmsError(sourcePoints, targetPoints, pixelParams, h33, pixelRadius);

		double[] distortion = new double[10];
		distortion[0] = pixelParams[8][0];
		distortion[1] = pixelParams[9][0];
		double constant = 1;
		for (int t = 0; t < terms; t++) {
			// r^2 at 4, r^4 at 6, r^6 at 8
			distortion[4 + 2 * t] = pixelParams[10 + t][0];
			// The constant makes the factor 1 at the radius; e.g. k1 = 0.02, k2 = -0.01 gives
			// 0.99.
			constant -= pixelParams[10 + t][0];
		}
		distortion[2] = constant;
		distortion[9] = pixelRadius;
		return new double[][] {distortion, distortion.clone(), {finalError}};
	}

	/**
	 * Radial factor (1 - k1 - ...) + k1 r^2 + k2 r^4 + ..., which is 1 at the normalising radius.
	 */
	private double factor(double[][] params, double r) {
		double f = 1;
		double power = 1;
		for (int t = 0; t < terms; t++) {
			power *= r * r;
			// Written as k (r^2n - 1), so r = 1 gives 1 for any k; r here is the radius divided by
			// d.
			f += params[10 + t][0] * (power - 1);
		}
		return f;
	}

	/**
	 * Target minus modelled target: the source is undistorted around the centre, mapped by the
	 * homography and distorted again with the factor of the target point.
	 */
	private double[][] residuals(double[][] source, double[][] target, double[][] params, double h33, double d) {
		double[][] R = new double[source.length * 2][1];
		double cx = params[8][0];
		double cy = params[9][0];
		for (int j = 0; j < source.length; j++) {
			double ux = source[j][0] - cx;
			double uy = source[j][1] - cy;
			double fs = factor(params, Math.sqrt(ux * ux + uy * uy) / d);
			double x2 = fs * ux + cx;
			double y2 = fs * uy + cy;
			double tx = target[j][0] - cx;
			double ty = target[j][1] - cy;
			double ft = factor(params, Math.sqrt(tx * tx + ty * ty) / d);
			double denom = params[6][0] * x2 + params[7][0] * y2 + h33;
			double mx = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / denom - cx) / ft + cx;
			double my = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / denom - cy) / ft + cy;
			R[2 * j][0] = target[j][0] - mx;
			R[2 * j + 1][0] = target[j][1] - my;
		}
		return R;
	}

	private double rmsError(double[][] source, double[][] target, double[][] params, double h33, double d) {
		return Math.sqrt(2 * halfSquaredError(source, target, params, h33, d) / source.length);
	}

	private double halfSquaredError(double[][] source, double[][] target, double[][] params, double h33, double d) {
		double[][] R = residuals(source, target, params, h33, d);
		double error = 0;
		for (int r = 0; r < R.length; r++) error += R[r][0] * R[r][0];
		return .5 * error;
	}

	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
	}

	@Override
	protected Object doInBackground() {
		return computeModel();
	}
}
