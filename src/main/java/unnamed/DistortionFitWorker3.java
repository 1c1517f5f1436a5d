/*
 * Fits a planar homography together with one radial distortion coefficient for the source image
 * and one for the target image, so that index-paired source points map onto target points, and
 * runs the fit off the Swing event thread. doInBackground calls estimateParameters, which scales
 * both point sets, seeds the homography from slightly distorted points and refines ten parameters
 * with a dogleg trust-region loop. computeCost judges each step and computeResidual the
 * convergence, and the result is then mapped back to pixel coordinates. The point arrays stay in
 * fields until done clears them, and isCancelled is checked between stages so that a cancel yields
 * null.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker: the background result is the double[][] from estimateParameters, or null after
 * a cancel or a failed stage, read through get() once the work completes.
 */
public class DistortionFitWorker3 extends SwingWorker {
	/**
	 * Index-paired point lists with x in column 0 and y in column 1; every loop runs over
	 * sourcePoints.length and reads targetPoints with the same index, so targetPoints needs at
	 * least as many rows.
	 */
	private double[][] sourcePoints, targetPoints;
	/**
	 * Image sizes from which each image's distortion centre (the image centre) and radius scale
	 * (the half diagonal) are taken.
	 */
	private int sourceWidth,sourceHeight ,targetWidth, targetHeight;
	
	/**
	 * Keeps references to the given arrays without copying them, so changing them before the
	 * worker finishes changes the fit.
	 */
	public DistortionFitWorker3(double[][] sourcePoints, double[][] targetPoints, int sourceWidth, int sourceHeight , int targetWidth, int targetHeight) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
	}

	/**
	 * Returns three rows: source distortion parameters, target distortion parameters and a
	 * one-element RMS error in pixels. It returns null on a cancel, on a failed inverse or when no
	 * starting homography can be estimated. All solving happens in scaled coordinates, and only
	 * the final block converts back.
	 */
	protected double[][] estimateParameters() {
		// With ten or fewer points no fit runs: Distortion.distortionParams is returned for both
		// images and -1 takes the place of the error.
		if (sourcePoints.length <= 10)
			return new double[][] { Distortion.distortionParams, Distortion.distortionParams, { -1 } };
		double[][] initParams;
		final int numParams = 10;
		double[] calibrationCenter;
		
		// Column vector of the ten unknowns: 0 to 7 hold the homography row by row without its
		// last entry, 8 is the source distortion coefficient and 9 the target one.
		initParams = new double[numParams][1];
		calibrationCenter = GeometryUtils.imageCentre(sourceWidth, sourceHeight);
		
		// normalize source points
		double normalizeScale = 1.0 / GeometryUtils.meanDistance(sourcePoints, calibrationCenter);
		// The matrix is diag(s, s, 1) with zero translation, so it only scales about the origin;
		// the centre and half diagonal are scaled by the same s below, which keeps radii relative
		// to the half diagonal unchanged. Example: a mean distance of 400 px gives s = 0.0025.
		double[][] normalizeValues = new double[3][3];
		normalizeValues[0][0] = normalizeScale;
		normalizeValues[1][1] = normalizeScale;
		normalizeValues[2][2] = 1;
		normalizeValues[0][2] = 0;
		normalizeValues[1][2] = 0;
		SimpleMatrix normalizeMatrix = new SimpleMatrix(normalizeValues); 
		// Each point gets a homogeneous 1 so the 3x3 matrix can be applied to it.
		double[][] sourcePointsHomogenous = new double[sourcePoints.length][3];
		for (int i = 0; i < sourcePoints.length; i++) {
			sourcePointsHomogenous[i][0] = sourcePoints[i][0];
			sourcePointsHomogenous[i][1] = sourcePoints[i][1];
			sourcePointsHomogenous[i][2] = 1;
		}
		double[][] sourceX = MatrixOperations.transformPoints(normalizeValues, sourcePointsHomogenous);
		sourcePointsHomogenous = normalizeValues = null;	
		// Centre and half diagonal in the scaled frame; every distortion evaluation during the fit
		// uses these.
		double normCenterX = normalizeScale * calibrationCenter[0];
		double normCenterY = normalizeScale * calibrationCenter[1];
		double normDiagonal = normalizeScale * GeometryUtils.halfDiagonal(sourceWidth, sourceHeight);
		
		double[] targetCenter = GeometryUtils.imageCentre(targetWidth, targetHeight);
		// normalize target points
		double targetNormalizeScale = 1.0 / GeometryUtils.meanDistance(targetPoints, targetCenter);
		// The target gets the same kind of scaling with its own factor; the inverse of this matrix
		// maps the fitted homography back to target pixels at the end.
		double[][] targetNormalizeValues = new double[3][3];
		targetNormalizeValues[0][0] = targetNormalizeScale;
		targetNormalizeValues[1][1] = targetNormalizeScale;
		targetNormalizeValues[2][2] = 1;
		targetNormalizeValues[0][2] = 0;
		targetNormalizeValues[1][2] = 0;
		SimpleMatrix targetNormalizeMatrix = new SimpleMatrix(targetNormalizeValues);
		SimpleMatrix inverseTargetNormalizeMatrix;
		// If EJML reports the scaling matrix as singular, the fit is abandoned with null.
		try {
			inverseTargetNormalizeMatrix = targetNormalizeMatrix.invert();
		} catch (SingularMatrixException e) {
			return null;
		}

		double[][] targetPointsHomogenous = new double[targetPoints.length][3];
		for (int i = 0; i < targetPoints.length; i++) {

			targetPointsHomogenous[i][0] = targetPoints[i][0];
			targetPointsHomogenous[i][1] = targetPoints[i][1];
			targetPointsHomogenous[i][2] = 1;
		}
		double[][] targetX = MatrixOperations.transformPoints(targetNormalizeValues, targetPointsHomogenous);
		targetNormalizeValues = targetPointsHomogenous = null;
		double normTargetCenterX = targetNormalizeScale * targetCenter[0];
		double normTargetCenterY = targetNormalizeScale * targetCenter[1];
		double normTargetDiagonal = targetNormalizeScale * GeometryUtils.halfDiagonal(targetWidth, targetHeight);
		// End of points normalization

		// initializing radial distortion coefficients
		double neutralRadialDistortion = 0.001;
		// Both coefficients start near no distortion: with k = 0.001 the factor (1 − k) + k·ru² is
		// 0.999 at the centre and exactly 1 at ru = 1.
		initParams[8][0] = neutralRadialDistortion;

		initParams[9][0] = neutralRadialDistortion;

		// Buffers for the points after the starting distortion, so the seed homography agrees with
		// the starting coefficients.
		double[][] radialTransform1 = new double[sourceX.length][2];
		double[][] radialTransform2 = new double[targetX.length][2];

		// Translation for applying radial distortion coefficients in order to
		// find good parameters for projective transformation
		double xTemp, yTemp, ru, xd, yd, rut;

		// decomposed distortion coefficients to simplify the solver
		double k1 = 1 - initParams[8][0];
		double k2 = 1 - initParams[9][0];
		// Each point moves along its ray from the centre by rut = (1 − k) + k·ru², where ru is the
		// radius over the half diagonal. Example with k = 0.001 and ru = 0.5: rut = 0.999 +
		// 0.00025 = 0.99925.
		for (int i = 0; i < sourceX.length; i++) {
			xTemp = sourceX[i][0] - normCenterX;
			yTemp = sourceX[i][1] - normCenterY;
			// point radius before distortion
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / normDiagonal;
			// correction factor of the radial distortion coefficients
			rut = k1 + initParams[8][0] * ru * ru;
			// final distorted source corner position
			xd = rut * xTemp + normCenterX;
			yd = rut * yTemp + normCenterY;
			radialTransform1[i][0] = xd;
			radialTransform1[i][1] = yd;
			
			// The target point gets the same treatment with the target coefficient, taken at the
			// same index i.
			xTemp = targetX[i][0] - normTargetCenterX;
			yTemp = targetX[i][1] - normTargetCenterY;
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / normTargetDiagonal;
			rut = k2 + initParams[9][0] * ru * ru;
			xd = rut * xTemp + normTargetCenterX;
			yd = rut * yTemp + normTargetCenterY;
			radialTransform2[i][0] = xd;
			radialTransform2[i][1] = yd;
		}

		// estimation of homography or initial projective transformation
		double[][] H = Homography.estimateHomography(radialTransform1, radialTransform2);
		radialTransform1 = radialTransform2 = null;
		// Without a starting homography there is nothing to refine, so the fit stops with null.
		if (H == null)
			return null;
		initParams[0][0] = H[0][0];
		initParams[1][0] = H[0][1];
		initParams[2][0] = H[0][2];
		initParams[3][0] = H[1][0];
		initParams[4][0] = H[1][1];
		initParams[5][0] = H[1][2];
		initParams[6][0] = H[2][0];
		initParams[7][0] = H[2][1];
		// H[2][2] is kept out of the unknowns as H_8 and stays fixed for the whole loop, which
		// pins the homography's overall scale so that only eight entries are refined.
		double H_8 = H[2][2];
		H = null;

		// Start of iteration for the trust region solver
		double[][] retParamsArr, r1, j, jT, gradient, gradientT, gradNorm, jTj, jTjInverse, curvature, steep, gaussNewton,
				dogleg, step, stepT, linearTerm, quadraticTerm, candidate;
		// Starting trust-region size, compared with the value sumSquaredXNorm gives for steep; the
		// ratio test at the end of each pass doubles or halves it.
		double trust_region = 1e-3;
		
		// Central difference step relative to each parameter's value, with fd_eps as the lower
		// bound of the homography steps, so a zero or tiny entry still gets a usable step;
		// parameters 8 and 9 fall back to fd_eps when their step is 0.
		double fd_eps = 1e-5; // params have scale around 1
		
		double trust_region_growth_factor = 2.0;
		double trust_region_reduction_factor = 2.0;
		
		// A step is kept when the actual cost drop exceeds a quarter of the predicted drop; above
		// three quarters the region also grows.
		double trust_region_step_accept = 0.25;
		double trust_region_grow_thresh = 0.75;
		
		// Stop rules: the relative change of the RMS residual between accepted steps falls below
		// 1e-7, or the region shrinks below 1e-10; otherwise the loop ends after 10000 passes.
		double numeric_rel_tol = 1e-7;			
		double trust_region_abs_tol = 1e-10;
		
		double steep_scaling, steepLength, q1, m1, m2, m3, m4, predicted, diffGain;
		boolean wellb;
		// RMS residual of the starting parameters, the baseline for the first convergence test.
		double prevGError = computeResidual(sourceX, targetX, initParams, normCenterX, normCenterY, normTargetCenterX,
				normTargetCenterY, H_8, normDiagonal, normTargetDiagonal);
		double prevGError2;				
		retParamsArr = initParams;
		if (isCancelled())
			return null;
		// Each pass builds residuals and a finite-difference Jacobian at the current parameters,
		// chooses a dogleg step, then accepts or rejects it by the ratio of actual to predicted
		// cost drop.
		for (int ctr = 0; ctr < 10000; ctr++) {
			// check if there was a cancel
			if (isCancelled())
				return null;
			// cancel check end 

			prevGError2 = prevGError;
			// compute r1 (i.e. -F(x))
			r1 = new double[sourceX.length * 2][1];
			k1 = 1 - retParamsArr[8][0];
			k2 = 1 - retParamsArr[9][0];
			// r1 is target minus model, with two rows per point (x, then y). The model distorts
			// the source point, applies the homography with the fixed H_8, then divides the offset
			// from the target centre by the target factor rut, undoing the target distortion.
			for (int i = 0; i < sourceX.length; i++) {
				xTemp = sourceX[i][0] - normCenterX;
				yTemp = sourceX[i][1] - normCenterY;
				// point radius before distortion
				ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / normDiagonal;
				// correction factor of the radial distortion coefficients
				rut = k1 + retParamsArr[8][0] * ru * ru;
				xd = rut * xTemp + normCenterX;
				yd = rut * yTemp + normCenterY;

				xTemp = targetX[i][0] - normTargetCenterX;
				yTemp = targetX[i][1] - normTargetCenterY;
				ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / normTargetDiagonal;
				rut = k2 + retParamsArr[9][0] * ru * ru;

				q1 = retParamsArr[6][0] * xd + retParamsArr[7][0] * yd + H_8;
				r1[2 * i][0] = targetX[i][0]
						- ((((retParamsArr[0][0] * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1)
								- normTargetCenterX) / rut + normTargetCenterX);
				r1[2 * i + 1][0] = targetX[i][1]
						- ((((retParamsArr[3][0] * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1)
								- normTargetCenterY) / rut + normTargetCenterY);
			}
			// cancel check
			if (isCancelled())
				return null;
			// cancel check end 

			// compute Jacobi by central differences
			j = new double[sourceX.length * 2][numParams];
			// j holds slopes of the model position, not of r1, with row 2i for x and 2i+1 for y.
			// Columns 0 to 2 touch only x rows and 3 to 5 only y rows, so the other entries of
			// those columns stay 0.
			for (int i = 0; i < sourceX.length; i++) {
				// decomposed distortion coefficients to simplify the solver
				k1 = 1 - retParamsArr[8][0];
				k2 = 1 - retParamsArr[9][0];

				double sx = sourceX[i][0] - normCenterX;
				double sy = sourceX[i][1] - normCenterY;
				// point radius before distortion 
				ru = Math.sqrt(sx * sx + sy * sy) / normDiagonal;

				// correction factor of the radial distortion coefficients
				rut = k1 + retParamsArr[8][0] * ru * ru;					
				xd = rut * sx + normCenterX;
				yd = rut * sy + normCenterY;

				xTemp = targetX[i][0] - normTargetCenterX;
				yTemp = targetX[i][1] - normTargetCenterY;
				double ruTarget = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / normTargetDiagonal;
				rut = k2 + retParamsArr[9][0] * ruTarget * ruTarget;

				q1 = retParamsArr[6][0] * xd + retParamsArr[7][0] * yd + H_8;

				// Example: a value of 2.0 gives the step max(2e-5, 1e-5) = 2e-5 and the slope (m2
				// − m1) / 4e-5; a value of 0.0 gives 1e-5.
				double fd_epsilon = Math.max(Math.abs(retParamsArr[0][0]) * fd_eps, fd_eps);
				m2 = ((((retParamsArr[0][0] + fd_epsilon) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m1 = ((((retParamsArr[0][0] - fd_epsilon) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				j[2 * i][0] = (m2 - m1) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[1][0]) * fd_eps, fd_eps);
				m2 = ((((retParamsArr[0][0]) * xd + (retParamsArr[1][0] + fd_epsilon) * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m1 = ((((retParamsArr[0][0]) * xd + (retParamsArr[1][0] - fd_epsilon) * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				j[2 * i][1] = (m2 - m1) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[2][0]) * fd_eps, fd_eps);
				m2 = ((((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + (retParamsArr[2][0] + fd_epsilon)) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m1 = ((((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + (retParamsArr[2][0] - fd_epsilon)) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				j[2 * i][2] = (m2 - m1) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[3][0]) * fd_eps, fd_eps);
				m2 = (((retParamsArr[3][0] + fd_epsilon) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				m1 = (((retParamsArr[3][0] - fd_epsilon) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				j[2 * i + 1][3] = (m2 - m1) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[4][0]) * fd_eps, fd_eps);
				m2 = (((retParamsArr[3][0]) * xd + (retParamsArr[4][0] + fd_epsilon) * yd + retParamsArr[5][0]) / q1 - normTargetCenterY)
						/ rut + normTargetCenterY;
				m1 = (((retParamsArr[3][0]) * xd + (retParamsArr[4][0] - fd_epsilon) * yd + retParamsArr[5][0]) / q1 - normTargetCenterY)
						/ rut + normTargetCenterY;
				j[2 * i + 1][4] = (m2 - m1) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[5][0]) * fd_eps, fd_eps);
				m2 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + (retParamsArr[5][0] + fd_epsilon)) / q1 - normTargetCenterY) / rut
						+ normTargetCenterY;
				m1 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + (retParamsArr[5][0] - fd_epsilon)) / q1 - normTargetCenterY) / rut
						+ normTargetCenterY;
				j[2 * i + 1][5] = (m2 - m1) / (2.0 * fd_epsilon);

				// Parameters 6 and 7 sit in the shared denominator q1, so one pair of evaluations
				// gives both the x and the y slope; q1 is overwritten here, and each later column
				// recomputes it.
				fd_epsilon = Math.max(Math.abs(retParamsArr[6][0]) * fd_eps, fd_eps);
				q1 = ((retParamsArr[6][0] + fd_epsilon) * xd + retParamsArr[7][0] * yd + H_8);
				m2 = ((((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m3 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				q1 = ((retParamsArr[6][0] - fd_epsilon) * xd + retParamsArr[7][0] * yd + H_8);

				m1 = (((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX;
				m4 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				// m2 and m3 come from the plus step, m1 and m4 from the minus step, so both
				// differences are plus minus minus.
				j[2 * i][6] = (m2 - m1) / (2.0 * fd_epsilon);
				j[2 * i + 1][6] = (m3 - m4) / (2.0 * fd_epsilon);

				fd_epsilon = Math.max(Math.abs(retParamsArr[7][0]) * fd_eps, fd_eps);
				q1 = (retParamsArr[6][0] * xd + (retParamsArr[7][0] + fd_epsilon) * yd + H_8);
				m2 = ((((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m3 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				q1 = (retParamsArr[6][0] * xd + (retParamsArr[7][0] - fd_epsilon) * yd + H_8);
				m1 = ((((retParamsArr[0][0]) * xd + retParamsArr[1][0] * yd + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut + normTargetCenterX);
				m4 = (((retParamsArr[3][0]) * xd + retParamsArr[4][0] * yd + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut + normTargetCenterY;
				j[2 * i][7] = (m2 - m1) / (2.0 * fd_epsilon);
				j[2 * i + 1][7] = (m3 - m4) / (2.0 * fd_epsilon);

				// start distortion jacobi

				// source distortion coefficient
				fd_epsilon = retParamsArr[8][0] * fd_eps;
				// A coefficient of exactly 0 would give a zero step and a division by zero. A
				// negative coefficient gives a negative step, and dividing by 2·step still yields
				// the right slope.
				if (fd_epsilon == 0.0) {
					fd_epsilon = fd_eps;
				}
				// Perturbing the source coefficient moves the distorted source point, so q1 and
				// both coordinates are recomputed while the target factor rut keeps its
				// unperturbed value.
				double factor = 1 - (retParamsArr[8][0] + fd_epsilon) + (retParamsArr[8][0] + fd_epsilon) * ru * ru;
				// x_dist = x_pre + (x_pre - x_center) * D_r
				xTemp = factor * sx + normCenterX;
				yTemp = factor * sy + normCenterY;
				q1 = (retParamsArr[6][0] * xTemp + retParamsArr[7][0] * yTemp + H_8);
				m2 = ((((retParamsArr[0][0] * xTemp + retParamsArr[1][0] * yTemp + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut) + normTargetCenterX);
				m3 = ((((retParamsArr[3][0] * xTemp + retParamsArr[4][0] * yTemp + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut) + normTargetCenterY);

				factor = 1 - (retParamsArr[8][0] - fd_epsilon) + (retParamsArr[8][0] - fd_epsilon) * ru * ru;
				xTemp = factor * sx + normCenterX;
				yTemp = factor * sy + normCenterY;
				q1 = (retParamsArr[6][0] * xTemp + retParamsArr[7][0] * yTemp + H_8);
				m1 = ((((retParamsArr[0][0] * xTemp + retParamsArr[1][0] * yTemp + retParamsArr[2][0]) / q1 - normTargetCenterX) / rut) + normTargetCenterX);
				m4 = ((((retParamsArr[3][0] * xTemp + retParamsArr[4][0] * yTemp + retParamsArr[5][0]) / q1 - normTargetCenterY) / rut) + normTargetCenterY);
				j[2 * i][8] = (m2 - m1) / (2.0 * fd_epsilon);
				j[2 * i + 1][8] = (m3 - m4) / (2.0 * fd_epsilon);

				// target distortion coefficient
				fd_epsilon = retParamsArr[9][0] * fd_eps;
				if (fd_epsilon == 0.0) {
					fd_epsilon = fd_eps;
				}
				// For the target coefficient the source point is rebuilt with the unperturbed
				// source coefficient, and only rut changes, evaluated at ruTarget.
				k1 = 1 - retParamsArr[8][0];
				k2 = 1 - (retParamsArr[9][0] + fd_epsilon);
				factor = k1 + retParamsArr[8][0] * ru * ru;
				xTemp = factor * sx + normCenterX;
				yTemp = factor * sy + normCenterY;
				rut = k2 + (retParamsArr[9][0] + fd_epsilon) * ruTarget * ruTarget;
				q1 = (retParamsArr[6][0] * xTemp + retParamsArr[7][0] * yTemp + H_8);
				m2 = ((((retParamsArr[0][0] * xTemp + retParamsArr[1][0] * yTemp + retParamsArr[2][0]) / q1) - normTargetCenterX) / rut) + normTargetCenterX;
				m3 = ((((retParamsArr[3][0] * xTemp + retParamsArr[4][0] * yTemp + retParamsArr[5][0]) / q1) - normTargetCenterY) / rut) + normTargetCenterY;

				rut = 1 - (retParamsArr[9][0] - fd_epsilon) + (retParamsArr[9][0] - fd_epsilon) * ruTarget * ruTarget;
				q1 = (retParamsArr[6][0] * xTemp + retParamsArr[7][0] * yTemp + H_8);
				m1 = ((((retParamsArr[0][0] * xTemp + retParamsArr[1][0] * yTemp + retParamsArr[2][0]) / q1) - normTargetCenterX) / rut) + normTargetCenterX;
				m4 = ((((retParamsArr[3][0] * xTemp + retParamsArr[4][0] * yTemp + retParamsArr[5][0]) / q1) - normTargetCenterY) / rut) + normTargetCenterY;
				j[2 * i][9] = (m2 - m1) / (2.0 * fd_epsilon);
				j[2 * i + 1][9] = (m3 - m4) / (2.0 * fd_epsilon);
			}
			// cancel check
			if (isCancelled())
				return null;
			// cancel check end

			jT = MatrixOperations.transpose(j);
			// With r1 = target − model and j the model slope, this product points toward lower
			// cost. The step built below is subtracted from the parameters, so steep and
			// gaussNewton carry the negated direction.
			gradient = MatrixOperations.multiplyTransposed(jT, r1, null, false, false, true);
			gradientT = MatrixOperations.transpose(gradient);
			// gradNorm is g·g and curvature is gᵀ·jTj·g, both 1x1, giving the steepest-descent
			// length below.
			gradNorm = MatrixOperations.multiplyTransposed(gradientT, gradient, null, false, false, true);
			jTj = MatrixOperations.multiplyTransposed(j, null, jT, true, false, true);
			curvature = MatrixOperations.multiplyTransposed(gradientT,
					MatrixOperations.multiplyTransposed(jTj, gradient, null, false, false, true), null, false, false, true);

			// steepest descent step along the gradient
			steep = new double[retParamsArr.length][1];
			for (int i = 0; i < retParamsArr.length; i++) {
				// Cauchy point: the factor (g·g)/(gᵀ·jTj·g) is the length that minimizes the
				// quadratic model along g.
				steep[i][0] = -(gradNorm[0][0] / curvature[0][0]) * gradient[i][0];
			}

			steepLength = GeometryUtils.sumSquaredXNorm(steep);
			// check jTj for singularity
			wellb = true;
			// When inverse reports jTj as singular by returning null, only a steepest-descent step
			// is taken.
			jTjInverse = MatrixOperations.inverse(jTj);
			if (jTjInverse == null)
				wellb = false;
			step = new double[retParamsArr.length][1];

			if (wellb) {
				gaussNewton = MatrixOperations.multiplyTransposed(jTjInverse, gradient, null, false, false, true);
				for (int i = 0; i < retParamsArr.length; i++)
					gaussNewton[i][0] = -gaussNewton[i][0];

				if (isCancelled())
					return null;

				// If even the steepest-descent step reaches the trust region, it is shrunk to the
				// boundary.
				if (steepLength >= trust_region) {
					// scale the steepest descent step down to the trust region
					steep_scaling = trust_region / steepLength;
					for (int i = 0; i < retParamsArr.length; i++) {
						step[i][0] = steep_scaling * steep[i][0];
					}
				} else {
					// move from the steepest descent step towards the Gauss-Newton step
					dogleg = new double[retParamsArr.length][1];
					for (int i = 0; i < retParamsArr.length; i++) {
						dogleg[i][0] = gaussNewton[i][0] - steep[i][0];
					}
					// Moves along the leg from steep toward gaussNewton; the cap at 2 keeps the
					// leg factor at most 1, so the step never passes the Gauss-Newton point.
					// Example: region 1e-3, steepLength 4e-4 and a leg value of 2e-3 give 0.3 + 1
					// = 1.3, which is 30% of the way.
					steep_scaling = (trust_region - steepLength) / GeometryUtils.sumSquaredXNorm(dogleg) + 1.0;
					if (steep_scaling > 2.0)
						steep_scaling = 2.0;
					for (int i = 0; i < retParamsArr.length; i++) {
						step[i][0] = steep[i][0] + (steep_scaling - 1.0) * dogleg[i][0];
					}
				}

			} else {
				// we do steepest descent step

				if (isCancelled())
					return null;

				if (steepLength >= trust_region) {
					steep_scaling = trust_region / steepLength;
				} else {
					// A steepest-descent step inside the region is used unscaled.
					steep_scaling = 1.0;
				}

				for (int i = 0; i < retParamsArr.length; i++) {
					step[i][0] = steep_scaling * steep[i][0];
				}
			}

			// predicted reduction of the quadratic model
			stepT = MatrixOperations.transpose(step);
			// predicted is the cost drop the quadratic model expects for the parameters minus
			// step; it is the denominator of the gain ratio.
			linearTerm = MatrixOperations.multiplyTransposed(stepT, gradient, null, false, false, true);
			quadraticTerm = MatrixOperations.multiplyTransposed(stepT,
					MatrixOperations.multiplyTransposed(jTj, step, null, false, false, true), null, false, false, true);
			predicted = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];

			// calculate future estimate of parameters
			candidate = new double[retParamsArr.length][retParamsArr[0].length];
			for (int i = 0; i < step.length; i++) {
				// The candidate goes into a new array, so a rejected step leaves retParamsArr as
				// it was.
				candidate[i][0] = retParamsArr[i][0] - step[i][0];
			}

			if (isCancelled())
				return null;

			// ratio of actual to predicted reduction
			diffGain = (computeCost(sourceX, targetX, retParamsArr, normCenterX, normCenterY, normTargetCenterX, normTargetCenterY, H_8, normDiagonal,
					normTargetDiagonal)
					- computeCost(sourceX, targetX, candidate, normCenterX, normCenterY, normTargetCenterX, normTargetCenterY, H_8, normDiagonal,
							normTargetDiagonal))
					/ predicted;

			// An accepted step replaces the parameters and refreshes the RMS residual, which is
			// compared with the value saved at the start of this pass. Example: going from 1.0 to
			// 0.99999995 is a relative change of about 5e-8, below 1e-7, so the loop ends.
			if (diffGain > trust_region_step_accept) {
				prevGError = computeResidual(sourceX, targetX, candidate, normCenterX, normCenterY, normTargetCenterX, normTargetCenterY, H_8,
						normDiagonal, normTargetDiagonal);
				if (diffGain > trust_region_grow_thresh)
					trust_region *= trust_region_growth_factor;
				retParamsArr = candidate;
				if (Math.abs((prevGError - prevGError2) / prevGError) < numeric_rel_tol)
					break;
			} else {
				// A rejected step halves the region, and the next pass retries from the same
				// parameters with a shorter step.
				trust_region /= trust_region_reduction_factor;
				if (trust_region < trust_region_abs_tol)
					break;
			}
		}

		// transform back to original coordinate systems
		double[][] homography = new double[3][3];
		// Rebuilds the 3x3 homography with the fixed H_8 in the corner.
		homography[0][0] = retParamsArr[0][0];
		homography[0][1] = retParamsArr[1][0];
		homography[0][2] = retParamsArr[2][0];
		homography[1][0] = retParamsArr[3][0];
		homography[1][1] = retParamsArr[4][0];
		homography[1][2] = retParamsArr[5][0];
		homography[2][0] = retParamsArr[6][0];
		homography[2][1] = retParamsArr[7][0];
		homography[2][2] = H_8;

		// Maps the fit back to pixels as T_target⁻¹ · H · T_source: source pixels are scaled into
		// the fitted frame, mapped, and then scaled out of the target frame.
		SimpleMatrix denormalized = inverseTargetNormalizeMatrix.mult(new SimpleMatrix(homography)).mult(normalizeMatrix);
		double[][] denormalizedValues = MatrixOperations.toArray(denormalized);
		double[][] finalParams = new double[retParamsArr.length][1];
		finalParams[0][0] = denormalizedValues[0][0];
		finalParams[1][0] = denormalizedValues[0][1];
		finalParams[2][0] = denormalizedValues[0][2];
		finalParams[3][0] = denormalizedValues[1][0];
		finalParams[4][0] = denormalizedValues[1][1];
		finalParams[5][0] = denormalizedValues[1][2];
		finalParams[6][0] = denormalizedValues[2][0];
		finalParams[7][0] = denormalizedValues[2][1];
		double finalH_8 = denormalizedValues[2][2];
		// Dividing by the scale factors gives back the image centres and half diagonals in pixels.
		double sourceCenterX = normCenterX / normalizeScale;
		double sourceCenterY = normCenterY / normalizeScale;
		double targetCenterX = normTargetCenterX / targetNormalizeScale;
		double targetCenterY = normTargetCenterY / targetNormalizeScale;
		double sourceDiagonal = normDiagonal / normalizeScale;
		double targetDiagonal = normTargetDiagonal / targetNormalizeScale;
		// The coefficients carry over unchanged because ru is a radius over the half diagonal, and
		// both were scaled by the same factor.
		finalParams[8][0] = retParamsArr[8][0];
		finalParams[9][0] = retParamsArr[9][0];

		// The final error is the RMS pixel distance over the original points, using the converted
		// homography.
		double finalError = computeResidual(sourcePoints, targetPoints, finalParams, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY,
				finalH_8, sourceDiagonal, targetDiagonal);

		// source and target distortion parameters, followed by the remaining error
		double[][] result = new double[3][];
		// Each distortion row has ten slots: 0 and 1 hold the centre, 2 the constant term 1 − k, 4
		// the coefficient k of ru², and 9 the half diagonal; slots 3 and 5 to 8 stay 0.
		result[0] = new double[10];
		result[1] = new double[10];
		result[2] = new double[1];
		result[2][0] = finalError;
		result[0][0] = sourceCenterX;
		result[0][1] = sourceCenterY;
		result[0][2] = 1 - finalParams[8][0];
		result[0][4] = finalParams[8][0];
		result[0][9] = sourceDiagonal;
		result[1][0] = targetCenterX;
		result[1][1] = targetCenterY;
		result[1][2] = 1 - finalParams[9][0];
		result[1][4] = finalParams[9][0];
		result[1][9] = targetDiagonal;
		return result;
	}
	
	
	
	// root mean squared distance between mapped source points and target points
	private static double computeResidual(double x[][], double y[][], double params[][], double cx, double cy, double cx2, double cy2, double h8, double maxR, double maxR2) {
		// Uses the same mapping as computeCost and the solver loop, with _k1 and _k2 as the
		// constant terms 1 − k of the two factors, computed once for all points.
		double _k1 = 1.0 - params[8][0], _k2 = 1.0 - params[9][0], xTemp, yTemp, ru, rut, xd, yd, q1, zRes, dRes;
		double error = 0;

		for (int xc = 0; xc < x.length; xc++) {
			xTemp = x[xc][0] - cx;
			yTemp = x[xc][1] - cy;
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / maxR;
			rut = _k1 + params[8][0] * ru * ru;
			xd = rut * xTemp + cx;
			yd = rut * yTemp + cy;
			xTemp = y[xc][0] - cx2;
			yTemp = y[xc][1] - cy2;
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / maxR2;
			rut = _k2 + params[9][0] * ru * ru;

			q1 = (params[6][0] * xd + params[7][0] * yd + h8);

			zRes = (((((params[0][0] * xd + params[1][0] * yd + params[2][0]) / q1) - cx2) / rut) + cx2) - y[xc][0];
			dRes = ((((params[3][0] * xd + params[4][0] * yd + params[5][0]) / q1) - cy2) / rut + cy2) - y[xc][1];
			error += zRes * zRes + dRes * dRes;
		}
		// Divides by the point count before the root. Example: two points with squared distances 3
		// and 5 give sqrt(8 / 2) = 2; an empty x gives 0/0, which is NaN.
		return Math.sqrt(error / x.length);
	}

	
	
	
	// half of the summed squared distances between mapped source points and target points
	private static double computeCost(double x[][], double y[][], double params[][], double cx, double cy, double cx2, double cy2, double h8, double maxR, double maxR2) {
		// The factor 0.5 matches the quadratic model behind predicted, so the actual and predicted
		// drops in the gain ratio are on the same scale; unlike computeResidual, the sum is not
		// divided by the point count.
		double k1 = 1 - params[8][0], k2 = 1 - params[9][0];
		double xTemp, yTemp;
		double errorX, errorY;
		double error = 0;
		double ru, rut, q1, xd, yd;

		for (int xc = 0; xc < x.length; xc++) {
			// distort xh
			xTemp = (x[xc][0] - cx);
			yTemp = (x[xc][1] - cy);
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / maxR;
			rut = k1 + params[8][0] * ru * ru;
			xd = rut * xTemp + cx;
			yd = rut * yTemp + cy;
			xTemp = (y[xc][0] - cx2);
			yTemp = (y[xc][1] - cy2);
			ru = Math.sqrt(xTemp * xTemp + yTemp * yTemp) / maxR2;
			rut = k2 + params[9][0] * ru * ru;

			q1 = (params[6][0] * xd + params[7][0] * yd + h8);

			// X-component
			errorX = ((((((params[0][0] * xd + params[1][0] * yd + params[2][0]) / q1) - cx2) / rut) + cx2) - y[xc][0]);
			// Y-component
			errorY = ((((((params[3][0] * xd + params[4][0] * yd + params[5][0]) / q1) - cy2) / rut) + cy2) - y[xc][1]);

			error = error + (errorX * errorX) + (errorY * errorY);
			
		}
		return 0.5 * error;
	}
	

	/**
	 * Runs on the event dispatch thread after doInBackground ends, including after a cancel; it
	 * drops the point arrays, while the result stays reachable through get().
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;
	}

	/**
	 * Runs estimateParameters on the worker thread; a cancel takes effect only at the isCancelled
	 * checks inside it.
	 */
	@Override
	protected Object doInBackground() {
		return estimateParameters();
	}
	

}
