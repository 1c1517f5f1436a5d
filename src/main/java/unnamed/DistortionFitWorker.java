/*
 * Fits a plane-to-plane projective mapping plus a two-term radial correction between index-paired
 * source and target points, off the Swing event thread. doInBackground runs computeTransform. It
 * rescales the coordinates by the inverse of the source points' mean distance from the image
 * centre, and seeds the eight free homography entries from Homography.estimateHomography. It then
 * refines those entries and both radial coefficients with a trust-region dogleg loop that uses
 * central-difference derivatives. Finally it maps the result back to pixel units. Cancellation is
 * polled between stages and makes computeTransform return null, and done drops the point arrays
 * once the work ends.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

public class DistortionFitWorker extends SwingWorker {

	/**
	 * Paired with targetPoints by row index: every loop over these rows also reads
	 * targetPoints[i], so targetPoints needs at least as many rows, and each row needs at least
	 * two entries.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;
	/**
	 * width and height are used only to derive the centre and the radial normalizer through
	 * GeometryUtils.
	 */
	private int width;
	private int height;

	/**
	 * Stores the array references as given; nothing is computed until the worker executes.
	 */
	public DistortionFitWorker(double[][] sourcePoints, double[][] targetPoints, int width, int height) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns null on cancellation, on a singular scale matrix or when no initial homography is
	 * found. Otherwise it returns three rows: two rows of ten radial-model values and a
	 * one-element row holding the RMS error in pixel units.
	 */
	protected double[][] computeTransform() {
		if (isCancelled()) return null;

		// With ten or fewer pairs no fit is attempted. The error slot gets -1, a value that the
		// square root in rmsError can never produce, so callers can tell this case apart.
		if (sourcePoints.length <= 10) {
			double[][] result = new double[3][];
			result[0] = Distortion.distortionParams;
			result[1] = Distortion.distortionParams;
			result[2] = new double[1];
			result[2][0] = -1;
			return result;
		}

		// Initialize parameters with a vector full of zeros with 10 elements
		// Parameters from indices 0 to 7 are the homography parameters, parameters (8,9) are the undistortion parameters
		final int paramCount = 10;
		// A 10x1 column, so params has the same shape as the step vectors it is combined with.
		double[][] params = new double[paramCount][1];

		// Determine center
		double[] center = GeometryUtils.imageCentre(width, height);

		// Determine normalizing factor from the distance of the source points to the center
		double meanDist = GeometryUtils.meanDistance(sourcePoints, center);
		// For example, a mean distance of 250 gives scale 0.004, so a point 500 units from the
		// origin lands at 2.0. A mean distance of zero gives positive infinity in double
		// arithmetic rather than an exception.
		double scale = 1d / meanDist;

		// Scales x and y but leaves the homogeneous coordinate at 1, so it can be applied directly
		// to the points built below.
		final double[][] scaleMatrix = {
			{ scale, 0, 0 },
			{ 0, scale, 0 },
			{ 0, 0, 1 }
		};
		SimpleMatrix scaleSimple = new SimpleMatrix(scaleMatrix);

		// Convert to homogeneous coordinates
		double[][] newSourcePoints = new double[sourcePoints.length][3];
		// The third coordinate of 1 lets the 3x3 scale matrix act on each point. The scaling is
		// about the origin, not the centre, which is why the centre itself is scaled at the line
		// that computes cx.
		for (int i = 0; i < sourcePoints.length; i++) {
			newSourcePoints[i][0] = sourcePoints[i][0];
			newSourcePoints[i][1] = sourcePoints[i][1];
			newSourcePoints[i][2] = 1;
		}

		// Calculate normalized source points
		newSourcePoints = MatrixOperations.transformPoints(scaleMatrix, newSourcePoints);

		// Holds the same diagonal as scaleMatrix, so target points are scaled by the same factor
		// as source points. Its inverse, diag(1/scale, 1/scale, 1), is what later undoes the
		// normalization on the output side of the homography.
		final double[][] inverseScaleMatrix = {
			{ scale, 0, 0 },
			{ 0, scale, 0 },
			{ 0, 0, 1 }
		};
		SimpleMatrix inverseScaleSimple = new SimpleMatrix(inverseScaleMatrix);
		SimpleMatrix inverseScaleInv;
		try {
			// EJML signals a non-invertible matrix with SingularMatrixException; the fit then
			// gives up with null.
			inverseScaleInv = inverseScaleSimple.invert();
		} catch(SingularMatrixException smex) {
			return null;
		}
		inverseScaleSimple = null;

		// Convert target points to homogeneous coordinates
		double[][] newTargetPoints = new double[targetPoints.length][3];
		for (int i = 0; i < targetPoints.length; i++) {
			newTargetPoints[i][0] = targetPoints[i][0];
			newTargetPoints[i][1] = targetPoints[i][1];
			newTargetPoints[i][2] = 1;
		}

		// Calculate normalized target points
		newTargetPoints = MatrixOperations.transformPoints(inverseScaleMatrix, newTargetPoints);

		// Transform the center point
		double cx = scale * center[0];
		double cy = scale * center[1];

		// Transform the normalizing factor
		double d = scale * GeometryUtils.halfDiagonal(width, height);

		// The radial factor is (1 - k1 - k2) + k1*r^2 + k2*r^4, which equals 1 exactly at r = 1
		// for any k1 and k2. With these starting values, at r = 0.5 it is 1 + 2.5e-7 - 6.25e-8,
		// about 1.0000001875. The values are nonzero so the relative derivative steps for k1 and
		// k2 start nonzero.
		params[8][0] = 1e-6;
		params[9][0] = -1e-6;

		if (isCancelled()) return null;

		double[][] undistortedSourcePoints = new double[newSourcePoints.length][2];
		double[][] undistortedTargetPoints = new double[newTargetPoints.length][2];

		double oneMinusKappa = 1 - params[8][0] - params[9][0];

		// Applies the current radial factor to both point sets about (cx, cy), so the linear
		// homography estimate starts from points consistent with the model being fitted.
		for (int i = 0; i < newSourcePoints.length; i++) {
			// Calculate source points
			double ux = newSourcePoints[i][0] - cx;
			double uy = newSourcePoints[i][1] - cy;
			double r = Math.sqrt(ux*ux + uy*uy) / d;

			double scalingFactor = oneMinusKappa + params[8][0]*r*r + params[9][0]*r*r*r*r;

			undistortedSourcePoints[i][0] = scalingFactor * ux + cx;
			undistortedSourcePoints[i][1] = scalingFactor * uy + cy;

			// Calculate target points
			double ux2 = newTargetPoints[i][0] - cx;
			double uy2 = newTargetPoints[i][1] - cy;
			double r2 = Math.sqrt(ux2*ux2 + uy2*uy2) / d;

			double scalingFactor2 = oneMinusKappa + params[8][0]*r2*r2 + params[9][0]*r2*r2*r2*r2;

			undistortedTargetPoints[i][0] = scalingFactor2 * ux2 + cx;
			undistortedTargetPoints[i][1] = scalingFactor2 * uy2 + cy;
		}

		// The initial homography is estimated on the radially adjusted points; a null result ends
		// the fit with null.
		double[][] homography = Homography.estimateHomography(undistortedSourcePoints, undistortedTargetPoints);
		undistortedSourcePoints = null;
		undistortedTargetPoints = null;

		if (homography == null) {
			return null;
		}

		// Only eight entries are optimized. The bottom-right entry is frozen as initialLambda,
		// because a homography is defined only up to overall scale.
		params[0][0] = homography[0][0];
		params[1][0] = homography[0][1];
		params[2][0] = homography[0][2];
		params[3][0] = homography[1][0];
		params[4][0] = homography[1][1];
		params[5][0] = homography[1][2];
		params[6][0] = homography[2][0];
		params[7][0] = homography[2][1];

		final double initialLambda = homography[2][2];
		homography = null;

		if (isCancelled()) return null;

		// RMS error in normalized units; it serves as the first iteration's baseline for the
		// convergence test.
		double currentError = rmsError(newSourcePoints, newTargetPoints, params, cx, cy, initialLambda, d);

		// Trust-region (dogleg) optimization
		final double EPS = 1e-5;
		final int maxIterations = 10000;
		// Trust-region radius, compared against l_sd. It is doubled after very good steps and
		// halved after rejected ones.
		double lambda = 1d / 1000d;

		if (isCancelled()) return null;

		// Each iteration builds residuals, a central-difference Jacobian and a dogleg step, then
		// accepts or rejects the step by comparing actual and predicted reduction.
		for (int i = 0; i < maxIterations; i++) {
			if (isCancelled()) return null;

			double prevError = currentError;

			// Calculate residuals
			double[][] R = new double[newSourcePoints.length * 2][1];

			double oneMinusKappa2 = 1 - params[8][0] - params[9][0];

			for (int j = 0; j < newSourcePoints.length; j++) {
				// Calculate source points
				double ux3 = newSourcePoints[j][0] - cx;
				double uy3 = newSourcePoints[j][1] - cy;
				double r3 = Math.sqrt(ux3*ux3 + uy3*uy3) / d;

				double scalingFactor3 = oneMinusKappa2 + params[8][0]*r3*r3 + params[9][0]*r3*r3*r3*r3;

				double x2 = scalingFactor3 * ux3 + cx;
				double y2 = scalingFactor3 * uy3 + cy;

				// Calculate target points
				double ux4 = newTargetPoints[j][0] - cx;
				double uy4 = newTargetPoints[j][1] - cy;
				double r4 = Math.sqrt(ux4*ux4 + uy4*uy4) / d;

				double scalingFactor4 = oneMinusKappa2 + params[8][0]*r4*r4 + params[9][0]*r4*r4*r4*r4;

				// Model: the source point is radially adjusted by its own factor and mapped
				// through the homography. The result's offset from the centre is then divided by
				// the target point's factor. rmsError, halfSquaredError and the Jacobian below
				// repeat this formula, so any change must be made in every copy.
				double denom = params[6][0] * x2 + params[7][0] * y2 + initialLambda;

				double transformedX = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / denom - cx) / scalingFactor4 + cx;
				double transformedY = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / denom - cy) / scalingFactor4 + cy;

				R[2*j][0] = newTargetPoints[j][0] - transformedX;
				R[2*j+1][0] = newTargetPoints[j][1] - transformedY;
			}

			if (isCancelled()) return null;

			// Calculate Jacobian by central differences
			double[][] J = new double[newSourcePoints.length * 2][paramCount];
			for (int j = 0; j < newSourcePoints.length; j++) {
				double oneMinusKappa3 = 1 - params[8][0] - params[9][0];

				// Calculate source points
				double ux5 = newSourcePoints[j][0] - cx;
				double uy5 = newSourcePoints[j][1] - cy;
				double r5 = Math.sqrt(ux5*ux5 + uy5*uy5) / d;

				double scalingFactor5 = oneMinusKappa3 + params[8][0]*r5*r5 + params[9][0]*r5*r5*r5*r5;

				double x2 = scalingFactor5 * ux5 + cx;
				double y2 = scalingFactor5 * uy5 + cy;

				// Calculate target points
				double ux6 = newTargetPoints[j][0] - cx;
				double uy6 = newTargetPoints[j][1] - cy;
				double r6 = Math.sqrt(ux6*ux6 + uy6*uy6) / d;

				double scalingFactor6 = oneMinusKappa3 + params[8][0]*r6*r6 + params[9][0]*r6*r6*r6*r6;

				double denom = params[6][0] * x2 + params[7][0] * y2 + initialLambda;

				// 0 - h11
				double dJ = Math.max(Math.abs(params[0][0]) * EPS, EPS);
				double h11Plus = params[0][0] + dJ;
				double h11Minus = params[0][0] - dJ;

				double transformedX07Plus = ((h11Plus * x2 + params[1][0] * y2 + params[2][0]) / denom - cx) / scalingFactor6 + cx;
				double transformedX07Minus = ((h11Minus * x2 + params[1][0] * y2 + params[2][0]) / denom - cx) / scalingFactor6 + cx;

				J[2*j][0] = (transformedX07Plus - transformedX07Minus) / (2 * dJ);

				// 1 - h12
				double dh12 = Math.max(Math.abs(params[1][0]) * EPS, EPS);
				double transformedX08Plus = ((params[0][0] * x2 + (params[1][0] + dh12) * y2 + params[2][0]) / denom - cx) / scalingFactor6 + cx;
				double transformedX08Minus = ((params[0][0] * x2 + (params[1][0] - dh12) * y2 + params[2][0]) / denom - cx) / scalingFactor6 + cx;
				J[2*j][1] = (transformedX08Plus - transformedX08Minus) / (2 * dh12);

				// 2 - h13
				double dh13 = Math.max(Math.abs(params[2][0]) * EPS, EPS);
				double transformedX09Plus = ((params[0][0] * x2 + params[1][0] * y2 + (params[2][0] + dh13)) / denom - cx) / scalingFactor6 + cx;
				double transformedX09Minus = ((params[0][0] * x2 + params[1][0] * y2 + (params[2][0] - dh13)) / denom - cx) / scalingFactor6 + cx;
				J[2*j][2] = (transformedX09Plus - transformedX09Minus) / (2 * dh13);

				// 3 - h21
				double dh21 = Math.max(Math.abs(params[3][0]) * EPS, EPS);
				double transformedY07Plus = (((params[3][0] + dh21) * x2 + params[4][0] * y2 + params[5][0]) / denom - cy) / scalingFactor6 + cy;
				double transformedY07Minus = (((params[3][0] - dh21) * x2 + params[4][0] * y2 + params[5][0]) / denom - cy) / scalingFactor6 + cy;
				J[2*j+1][3] = (transformedY07Plus - transformedY07Minus) / (2 * dh21);

				// 4 - h22
				double dh22 = Math.max(Math.abs(params[4][0]) * EPS, EPS);
				double transformedY08Plus = ((params[3][0] * x2 + (params[4][0] + dh22) * y2 + params[5][0]) / denom - cy) / scalingFactor6 + cy;
				double transformedY08Minus = ((params[3][0] * x2 + (params[4][0] - dh22) * y2 + params[5][0]) / denom - cy) / scalingFactor6 + cy;
				J[2*j+1][4] = (transformedY08Plus - transformedY08Minus) / (2 * dh22);

				// 5 - h23
				double dh23 = Math.max(Math.abs(params[5][0]) * EPS, EPS);
				double transformedY09Plus = ((params[3][0] * x2 + params[4][0] * y2 + (params[5][0] + dh23)) / denom - cy) / scalingFactor6 + cy;
				double transformedY09Minus = ((params[3][0] * x2 + params[4][0] * y2 + (params[5][0] - dh23)) / denom - cy) / scalingFactor6 + cy;
				J[2*j+1][5] = (transformedY09Plus - transformedY09Minus) / (2 * dh23);

				// 6 - h31
				double dJ2 = Math.max(Math.abs(params[6][0]) * EPS, EPS);
				// h31 and h32 sit in the shared denominator, so each fills both the x and the y
				// row.
				double transformedX10Plus = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / ((params[6][0] + dJ2) * x2 + params[7][0] * y2 + initialLambda) - cx) / scalingFactor6 + cx;
				double transformedY10Plus = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / ((params[6][0] + dJ2) * x2 + params[7][0] * y2 + initialLambda) - cy) / scalingFactor6 + cy;
				double transformedX10Minus = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / ((params[6][0] - dJ2) * x2 + params[7][0] * y2 + initialLambda) - cx) / scalingFactor6 + cx;
				double transformedY10Minus = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / ((params[6][0] - dJ2) * x2 + params[7][0] * y2 + initialLambda) - cy) / scalingFactor6 + cy;
				J[2*j][6] = (transformedX10Plus - transformedX10Minus) / (2 * dJ2);
				J[2*j+1][6] = (transformedY10Plus - transformedY10Minus) / (2 * dJ2);

				// 7 - h32
				double dJ3 = Math.max(Math.abs(params[7][0]) * EPS, EPS);
				double transformedX11Plus = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / (params[6][0] * x2 + (params[7][0] + dJ3) * y2 + initialLambda) - cx) / scalingFactor6 + cx;
				double transformedY11Plus = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / (params[6][0] * x2 + (params[7][0] + dJ3) * y2 + initialLambda) - cy) / scalingFactor6 + cy;
				double transformedX11Minus = ((params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / (params[6][0] * x2 + (params[7][0] - dJ3) * y2 + initialLambda) - cx) / scalingFactor6 + cx;
				double transformedY11Minus = ((params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / (params[6][0] * x2 + (params[7][0] - dJ3) * y2 + initialLambda) - cy) / scalingFactor6 + cy;
				J[2*j][7] = (transformedX11Plus - transformedX11Minus) / (2 * dJ3);
				J[2*j+1][7] = (transformedY11Plus - transformedY11Minus) / (2 * dJ3);

				// 8 - k1
				double dk1 = params[8][0] * EPS;
				if (dk1 == 0) dk1 = EPS / 1;
				double oneMinusKappa9Plus = 1 - (params[8][0] + dk1) - params[9][0];
				double scalingFactor12Plus = oneMinusKappa9Plus + (params[8][0] + dk1)*r5*r5 + params[9][0]*r5*r5*r5*r5;
				double x12Plus = scalingFactor12Plus * ux5 + cx;
				double y12Plus = scalingFactor12Plus * uy5 + cy;

				double scalingFactor12Plus2 = oneMinusKappa9Plus + (params[8][0] + dk1)*r6*r6 + params[9][0]*r6*r6*r6*r6;
				double denomPlus = params[6][0] * x12Plus + params[7][0] * y12Plus + initialLambda;
				double transformedX12Plus = ((params[0][0] * x12Plus + params[1][0] * y12Plus + params[2][0]) / denomPlus - cx) / scalingFactor12Plus2 + cx;
				double transformedY12Plus = ((params[3][0] * x12Plus + params[4][0] * y12Plus + params[5][0]) / denomPlus - cy) / scalingFactor12Plus2 + cy;

				double oneMinusKappa9Minus = 1 - (params[8][0] - dk1) - params[9][0];
				double scalingFactor12Minus = oneMinusKappa9Minus + (params[8][0] - dk1)*r5*r5 + params[9][0]*r5*r5*r5*r5;
				double x12Minus = scalingFactor12Minus * ux5 + cx;
				double y12Minus = scalingFactor12Minus * uy5 + cy;

				double scalingFactor12Minus2 = oneMinusKappa9Minus + (params[8][0] - dk1)*r6*r6 + params[9][0]*r6*r6*r6*r6;
				double denomMinus = params[6][0] * x12Minus + params[7][0] * y12Minus + initialLambda;
				double transformedX12Minus = ((params[0][0] * x12Minus + params[1][0] * y12Minus + params[2][0]) / denomMinus - cx) / scalingFactor12Minus2 + cx;
				double transformedY12Minus = ((params[3][0] * x12Minus + params[4][0] * y12Minus + params[5][0]) / denomMinus - cy) / scalingFactor12Minus2 + cy;

				J[2*j+0][8] = (transformedX12Plus - transformedX12Minus) / (2 * dk1);
				J[2*j+1][8] = (transformedY12Plus - transformedY12Minus) / (2 * dk1);

				// 9 - k2
				double dk2 = params[9][0] * EPS;
				if (dk2 == 0) dk2 = EPS / 1;
				double oneMinusKappa10Plus = 1 - params[8][0] - (params[9][0] + dk2);
				double scalingFactor13Plus = oneMinusKappa10Plus + params[8][0]*r5*r5 + (params[9][0] + dk2)*r5*r5*r5*r5;
				double x13Plus = scalingFactor13Plus * ux5 + cx;
				double y13Plus = scalingFactor13Plus * uy5 + cy;

				double scalingFactor13Plus2 = oneMinusKappa10Plus + params[8][0]*r6*r6 + (params[9][0] + dk2)*r6*r6*r6*r6;
				double denomPlus2 = params[6][0] * x13Plus + params[7][0] * y13Plus + initialLambda;
				double transformedX13Plus = ((params[0][0] * x13Plus + params[1][0] * y13Plus + params[2][0]) / denomPlus2 - cx) / scalingFactor13Plus2 + cx;
				double transformedY13Plus = ((params[3][0] * x13Plus + params[4][0] * y13Plus + params[5][0]) / denomPlus2 - cy) / scalingFactor13Plus2 + cy;

				double oneMinusKappa10Minus = 1 - params[8][0] - (params[9][0] - dk2);
				double scalingFactor13Minus = oneMinusKappa10Minus + params[8][0]*r5*r5 + (params[9][0] - dk2)*r5*r5*r5*r5;
				double x13Minus = scalingFactor13Minus * ux5 + cx;
				double y13Minus = scalingFactor13Minus * uy5 + cy;

				double scalingFactor13Minus2 = oneMinusKappa10Minus + params[8][0]*r6*r6 + (params[9][0] - dk2)*r6*r6*r6*r6;
				double denomMinus2 = params[6][0] * x13Minus + params[7][0] * y13Minus + initialLambda;
				double transformedX13Minus = ((params[0][0] * x13Minus + params[1][0] * y13Minus + params[2][0]) / denomMinus2 - cx) / scalingFactor13Minus2 + cx;
				double transformedY13Minus = ((params[3][0] * x13Minus + params[4][0] * y13Minus + params[5][0]) / denomMinus2 - cy) / scalingFactor13Minus2 + cy;

				J[2*j+0][9] = (transformedX13Plus - transformedX13Minus) / (2 * dk2);
				J[2*j+1][9] = (transformedY13Plus - transformedY13Minus) / (2 * dk2);
			}

			if (isCancelled()) return null;

			// JTR is built from the Jacobian and residuals, and jj is the square matrix of the
			// quadratic model. jtrJTR is JTR's inner product with itself, and jjjtrjtr is JTR
			// against jj times JTR; their ratio is the steepest-descent step length.
			double[][] JT = MatrixOperations.transpose(J);
			double[][] JTR = MatrixOperations.multiplyTransposed(JT, R, null, false, false, true);
			double[][] JTRT = MatrixOperations.transpose(JTR);
			double[][] jtrJTR = MatrixOperations.multiplyTransposed(JTRT, JTR, null, false, false, true);
			double[][] jj = MatrixOperations.multiplyTransposed(J, null, JT, true, false, true);
			JT = null;
			J = null;
			R = null;
			double[][] jjjtr = MatrixOperations.multiplyTransposed(jj, JTR, null, false, false, true);
			double[][] jjjtrjtr = MatrixOperations.multiplyTransposed(JTRT, jjjtr, null, false, false, true);
			jjjtr = null;
			JTRT = null;

			// Step length along the steepest descent direction
			double alpha = jtrJTR[0][0] / jjjtrjtr[0][0];

			// Steepest descent
			double[][] h_sd = new double[params.length][1];
			for (int j = 0; j < params.length; j++) h_sd[j][0] = - alpha * JTR[j][0];
			alpha = 0;
			double l_sd = GeometryUtils.sumSquaredXNorm(h_sd);

			// Gauss-Newton, combined with steepest descent into a dogleg step inside the trust region
			boolean acceptGN = true;
			// A null inverse disables the Gauss-Newton candidate, and the step falls back to
			// steepest descent.
			double[][] jjInverse = MatrixOperations.inverse(jj);
			if (jjInverse == null) {
				acceptGN = false;
			}
			double[][] step = new double[params.length][1];
			if (acceptGN) {
				double[][] h_gn = MatrixOperations.multiplyTransposed(jjInverse, JTR, null, false, false, true);
				for (int j = 0; j < params.length; j++) h_gn[j][0] = - h_gn[j][0];
				if (isCancelled()) return null;
				// A steepest-descent step at or beyond the radius is shrunk onto it. For example,
				// l_sd = 0.004 with lambda = 0.001 gives beta = 0.25.
				if (l_sd >= lambda) {
					double beta = lambda / l_sd;
					for (int j = 0; j < params.length; j++) {
						step[j][0] = beta * h_sd[j][0];
					}
				} else {
					// Moves from h_sd toward h_gn. For example, lambda = 0.001, l_sd = 0.0004 and
					// a difference norm of 0.0012 give beta = 1.5, halfway between the two.
					// Clamping beta at 2 caps the step at h_gn itself.
					double[][] h_gn_minus_sd = new double[params.length][1];
					for (int j = 0; j < params.length; j++) h_gn_minus_sd[j][0] = h_gn[j][0] - h_sd[j][0];
					double beta = (lambda - l_sd) / GeometryUtils.sumSquaredXNorm(h_gn_minus_sd) + 1;
					if (beta > 2) beta = 2;
					for (int j = 0; j < params.length; j++) {
						step[j][0] = h_sd[j][0] + (beta - 1) * h_gn_minus_sd[j][0];
					}
					h_gn_minus_sd = null;
				}
				h_gn = null;
			} else {
				if (isCancelled()) return null;
				if (l_sd >= lambda) {
					double beta = lambda / l_sd;
					for (int j = 0; j < params.length; j++) {
						step[j][0] = beta * h_sd[j][0];
					}
				} else {
					// Inside the radius, the full steepest-descent step is taken.
					double beta = 1;
					for (int j = 0; j < params.length; j++) {
						step[j][0] = beta * h_sd[j][0];
					}
				}
			}

			// Predicted reduction of the quadratic model
			double[][] stepT = MatrixOperations.transpose(step);
			// The predicted reduction is -(stepT·JTR) - 0.5*(stepT·jj·step), the decrease the
			// quadratic model expects from this step.
			double rho = MatrixOperations.multiplyTransposed(stepT, JTR, null, false, false, true)[0][0];
			double[][] stepTJJstep = MatrixOperations.multiplyTransposed(stepT, MatrixOperations.multiplyTransposed(jj, step, null, false, false, true), null, false, false, true);
			jj = null;
			h_sd = null;
			JTR = null;
			double predictedReduction = -rho - 0.5 * stepTJJstep[0][0];
			stepT = null;
			stepTJJstep = null;

			double[][] newParams = new double[params.length][params[0].length];
			for (int j = 0; j < step.length; j++) {
				// Candidate parameters are formed by subtracting the step; params itself changes
				// only if the candidate is accepted.
				newParams[j][0] = params[j][0] - step[j][0];
			}
			step = null;

			if (isCancelled()) return null;

			// Gain ratio: the actual drop in half squared error divided by the model's predicted
			// drop.
			double rho_k = (halfSquaredError(newSourcePoints, newTargetPoints, params, cx, cy, initialLambda, d) - halfSquaredError(newSourcePoints, newTargetPoints, newParams, cx, cy, initialLambda, d)) / predictedReduction;

			// Steps with a ratio above 0.25 are accepted, and a ratio above 0.75 also doubles the
			// radius.
			if (rho_k > .25f) {
				currentError = rmsError(newSourcePoints, newTargetPoints, newParams, cx, cy, initialLambda, d);

				if (rho_k > .75f) {
					lambda *= 2;
				}

				params = newParams;
				newParams = null;

				// Stops when the relative RMS change falls below 1e-7. An exact zero error gives
				// an infinite or NaN ratio, which fails this test.
				if (Math.abs((currentError - prevError) / currentError) < 1E-7) {
					break;
				}
			} else {
				// From the starting 1e-3, 24 consecutive halvings with no doubling drop the radius
				// below 1e-10 (2^24 is about 1.68e7), which ends the loop.
				lambda /= 2;
				if (lambda < 1E-10) {
					break;
				}
			}
		}

		newSourcePoints = null;
		newTargetPoints = null;

		if (isCancelled()) return null;

		// Rebuilds the 3x3 matrix from the eight fitted entries and the frozen bottom-right entry.
		double[][] homographyArray = new double[3][3];
		homographyArray[0][0] = params[0][0];
		homographyArray[0][1] = params[1][0];
		homographyArray[0][2] = params[2][0];
		homographyArray[1][0] = params[3][0];
		homographyArray[1][1] = params[4][0];
		homographyArray[1][2] = params[5][0];
		homographyArray[2][0] = params[6][0];
		homographyArray[2][1] = params[7][0];
		homographyArray[2][2] = initialLambda;

		SimpleMatrix homographyScaled = new SimpleMatrix(homographyArray);
		// Computes diag(1/s,1/s,1) * H * diag(s,s,1). The top-left 2x2 block is unchanged, the
		// translation column is divided by s, the perspective row is multiplied by s, and the
		// corner is unchanged. The result maps pixel source points to pixel target points.
		homographyScaled = inverseScaleInv.mult(homographyScaled);
		SimpleMatrix denormalizedHomography = homographyScaled.mult(scaleSimple);
		scaleSimple = null;
		inverseScaleInv = null;
		homographyArray = MatrixOperations.toArray(denormalizedHomography);

		double[][] newParams = new double[params.length][1];
		newParams[0][0] = homographyArray[0][0];
		newParams[1][0] = homographyArray[0][1];
		newParams[2][0] = homographyArray[0][2];
		newParams[3][0] = homographyArray[1][0];
		newParams[4][0] = homographyArray[1][1];
		newParams[5][0] = homographyArray[1][2];
		newParams[6][0] = homographyArray[2][0];
		newParams[7][0] = homographyArray[2][1];

		final double correctLambda = homographyArray[2][2];

		// Dividing by scale returns the centre and radial normalizer to pixel units. The
		// coefficients k1 and k2 carry over unchanged because r is a ratio.
		final double correctCX = cx / scale;
		final double correctCY = cy / scale;
		final double correctD = d / scale;

		newParams[8][0] = params[8][0];
		newParams[9][0] = params[9][0];

		homographyScaled = null;

		if (isCancelled()) return null;

		homographyArray = null;
		denormalizedHomography = null;

		// The error is measured on the original pixel arrays, which rmsError reads only through
		// columns 0 and 1.
		final double correctRmsError = rmsError(sourcePoints, targetPoints, newParams, correctCX, correctCY, correctLambda, correctD);

		if (isCancelled()) return null;

		// Rows 0 and 1 are identical. Index 0 holds centre x, 1 centre y, 2 holds 1 - k1 - k2, 4
		// holds k1, 6 holds k2 and 9 holds d; indices 3, 5, 7 and 8 stay zero. Row 2 holds the RMS
		// error.
		double[][] result = new double[3][];
		result[0] = new double[paramCount];
		result[1] = new double[paramCount];
		result[2] = new double[1];
		result[2][0] = correctRmsError;
		result[0][0] = correctCX;
		result[0][1] = correctCY;
		result[0][2] = 1 - newParams[8][0] - newParams[9][0];
		result[0][4] = newParams[8][0];
		result[0][6] = newParams[9][0];
		result[0][9] = correctD;
		result[1][0] = correctCX;
		result[1][1] = correctCY;
		result[1][2] = 1 - newParams[8][0] - newParams[9][0];
		result[1][4] = newParams[8][0];
		result[1][6] = newParams[9][0];
		result[1][9] = correctD;

		return result;
	}

	/**
	 * Returns sqrt(sum of squared residuals / n) under the same model as the optimizer. For
	 * example, residual lengths 3 and 4 give sqrt(12.5), about 3.54. With zero rows it would
	 * divide 0 by 0, but computeTransform calls it only with more than ten pairs.
	 */
	private static double rmsError(double[][] sourcePoints, double[][] targetPoints, double[][] params, double cx, double cy, double initialLambda, double d) {
		double error = 0;

		double oneMinusKappa = 1 - params[8][0] - params[9][0];

		for (int i = 0; i < sourcePoints.length; i++) {
			// Calculate source points
			double ux = sourcePoints[i][0] - cx;
			double uy = sourcePoints[i][1] - cy;
			double r = Math.sqrt(ux*ux + uy*uy) / d;

			double scalingFactor = oneMinusKappa + params[8][0]*r*r + params[9][0]*r*r*r*r;

			ux = scalingFactor * ux + cx;
			uy = scalingFactor * uy + cy;

			// Calculate target points
			double ux2 = targetPoints[i][0] - cx;
			double uy2 = targetPoints[i][1] - cy;
			double r2 = Math.sqrt(ux2*ux2 + uy2*uy2) / d;

			double scalingFactor2 = oneMinusKappa + params[8][0]*r2*r2 + params[9][0]*r2*r2*r2*r2;

			double denom = params[6][0] * ux + params[7][0] * uy + initialLambda;
			double transformedX = ((params[0][0] * ux + params[1][0] * uy + params[2][0]) / denom - cx) / scalingFactor2 + cx;
			double transformedY = ((params[3][0] * ux + params[4][0] * uy + params[5][0]) / denom - cy) / scalingFactor2 + cy;

			double dx = targetPoints[i][0] - transformedX;
			double dy = targetPoints[i][1] - transformedY;

			error += dx*dx + dy*dy;
		}

		return Math.sqrt(error / sourcePoints.length);
	}

	/**
	 * Half the summed squared residuals, not divided by the count. Only differences of this value
	 * are used, in the gain ratio against the predicted reduction.
	 */
	private static double halfSquaredError(double[][] sourcePoints, double[][] targetPoints, double[][] params, double cx, double cy, double initialLambda, double d) {
		double error = 0;

		double oneMinusKappa = 1 - params[8][0] - params[9][0];

		for (int i = 0; i < sourcePoints.length; i++) {
			// Calculate source points
			double ux = sourcePoints[i][0] - cx;
			double uy = sourcePoints[i][1] - cy;
			double r = Math.sqrt(ux*ux + uy*uy) / d;

			double scalingFactor = oneMinusKappa + params[8][0]*r*r + params[9][0]*r*r*r*r;

			ux = scalingFactor * ux + cx;
			uy = scalingFactor * uy + cy;

			// Calculate target points
			double ux2 = targetPoints[i][0] - cx;
			double uy2 = targetPoints[i][1] - cy;
			double r2 = Math.sqrt(ux2*ux2 + uy2*uy2) / d;

			double scalingFactor2 = oneMinusKappa + params[8][0]*r2*r2 + params[9][0]*r2*r2*r2*r2;

			double denom = params[6][0] * ux + params[7][0] * uy + initialLambda;
			double transformedX = ((params[0][0] * ux + params[1][0] * uy + params[2][0]) / denom - cx) / scalingFactor2 + cx;
			double transformedY = ((params[3][0] * ux + params[4][0] * uy + params[5][0]) / denom - cy) / scalingFactor2 + cy;

			double dx = targetPoints[i][0] - transformedX;
			double dy = targetPoints[i][1] - transformedY;

			error += dx*dx + dy*dy;
		}

		return .5f * error;
	}

	/**
	 * Runs on the event dispatch thread after the background work ends. Calling computeTransform
	 * afterwards would throw NullPointerException on the cleared arrays.
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
	}

	/**
	 * Runs on a worker thread; callers receive computeTransform's arrays, or null, through get().
	 */
	@Override
	protected Object doInBackground() {
		return computeTransform();
	}
}
