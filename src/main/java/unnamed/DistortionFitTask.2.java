package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class DistortionFitTask extends SwingWorker {
	private Object[][] observations;
	private double[][][] points;

	// Each plane occupies 9 rows of parameters: fx, fy, cx, cy, two radial distortion
	// coefficients and three rotation angles.
	private double rmsError(double[][][] points1, double[][][] points2, double[][] parameters, double[] maximal_distances1, double[] maximal_distances2,
		Object[][] observations, int[] correspondence, int terminating_index) {
		double[][] lK = new double[3][3];
		double[][] lK2 = new double[3][3];
		double[] distortedCoords_r2 = new double[2];
		double[] distortedCoords_r1 = new double[2];
		double rms = 0.0;
		double[][] R1 = new double[3][3];
		double[][] R2 = new double[3][3];
		double[][] R3 = new double[3][3];
		double[][] easyE = null;
		int n = 0;
		for (int i = 0; i < points1.length; i++) {
			int second_plane_id = correspondence[((Integer) observations[i][1]).intValue()] - 1;
			int first_plane_id = correspondence[((Integer) observations[i][0]).intValue()] - 1;

			// With multiplier = (1 - k1 - k2) + k1*r^2 + k2*r^4, a point at r = 1 always gets
			// multiplier 1. For example, k1 = 0.1 and k2 = 0.02 give 0.88 + 0.1 + 0.02 = 1.0, so
			// points at the normalising distance keep their position whatever the coefficients
			// are.
			double normalization_multiplier2 = 1 - parameters[4 + second_plane_id * 9][0] - parameters[5 + second_plane_id * 9][0];
			double normalization_multiplier1 = 1 - parameters[4 + first_plane_id * 9][0] - parameters[5 + first_plane_id * 9][0];
			
			// The three branches cover every pair: first plane is the reference, second is the
			// reference, or neither is. The last condition is always true once the first two fail.
			// lK, lK2, R1, R2 and R3 are reused across observations, and every branch writes the
			// same entries, so no stale value from an earlier pair is left behind.
			if(first_plane_id == terminating_index){
				lK[0][0] = parameters[0 + first_plane_id * 9][0];
				lK[1][1] = parameters[1 + first_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + first_plane_id * 9][0];
				lK[1][2] = parameters[3 + first_plane_id * 9][0];

				lK2[0][0] = parameters[0 + second_plane_id * 9][0];
				lK2[1][1] = parameters[1 + second_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + second_plane_id * 9][0];
				lK2[1][2] = parameters[3 + second_plane_id * 9][0];
				
				// R1, R2 and R3 are elementary rotations about x, y and z built from parameter
				// rows 6, 7 and 8. Off-axis zeros are never written here, so they stay at their
				// initial zero from allocation.
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				// Here the reference is the first plane, so the second plane's rotation is
				// inverted to map from the first plane's frame into the second.
				easyE = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
			}
			else if(second_plane_id == terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];

				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				// Here the reference is the second plane, so the first plane's rotation is used
				// without inversion.
				easyE = MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true);
			}
			else if(first_plane_id != terminating_index && second_plane_id != terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];
				
				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				// Neither plane is the reference. The path goes from the first plane to the
				// reference through the first plane's rotation, then into the second plane through
				// the inverse of its rotation. easyC must be computed before R1 to R3 are
				// overwritten with the first plane's angles below.
				double[][] easyC = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(easyC, MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true), null,
					false, false, true);
			}
			// lK2 must be invertible, so fx and fy of that plane must be nonzero. T = lK * E *
			// inv(lK2) maps pixel coordinates on one plane to the other.
			SimpleMatrix matrix = new SimpleMatrix(lK2).invert();
			double[][] invertedK2 = MatrixOperations.toArray(matrix);
			double[][] T = MatrixOperations.multiplyTransposed(lK, MatrixOperations.multiplyTransposed(easyE, invertedK2, null, false, false, true), null, false, false, true);
			// easyE is reset so that a branch failing to set it cannot silently reuse the previous
			// observation's rotation.
			easyE = null;
			for (int k = 0; k < points1[i].length; k++) {
				// Distortion is applied about each plane's own principal point (cx, cy), not the
				// image origin.
				double x = points1[i][k][0] - parameters[2 + first_plane_id * 9][0];
				double y = points1[i][k][1] - parameters[3 + first_plane_id * 9][0];
				// The radius of a point from points1 is scaled by maximal_distances2[i], and a
				// point from points2 by maximal_distances1[i]. A zero entry gives an infinite or
				// NaN radius.
				double r = Math.sqrt(x * x + y * y) / maximal_distances2[i];

				double distortion_multiplier = normalization_multiplier1 + parameters[4 + first_plane_id * 9][0] * r * r
					+ parameters[5 + first_plane_id * 9][0] * r * r * r * r;
				// This applies the forward radial model to the first point before the homography.
				// The second point's multiplier is computed from its measured position, then
				// divided out after mapping.
				distortedCoords_r1[0] = distortion_multiplier * x + parameters[2 + first_plane_id * 9][0];
				distortedCoords_r1[1] = distortion_multiplier * y + parameters[3 + first_plane_id * 9][0];

				x = points2[i][k][0] - parameters[2 + second_plane_id * 9][0];
				y = points2[i][k][1] - parameters[3 + second_plane_id * 9][0];
				r = Math.sqrt(x * x + y * y) / maximal_distances1[i];
				distortion_multiplier = normalization_multiplier2 + parameters[4 + second_plane_id * 9][0] * r * r
					+ parameters[5 + second_plane_id * 9][0] * r * r * r * r;
				HomographyTransform.applyToPoint(T, distortedCoords_r1, distortedCoords_r2);
				// The projection is undistorted by dividing by the second plane's multiplier. If
				// that multiplier is zero, the result is infinite.
				x = (distortedCoords_r2[0] - parameters[2 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[2 + second_plane_id * 9][0];
				y = (distortedCoords_r2[1] - parameters[3 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[3 + second_plane_id * 9][0];
				double x0 = points2[i][k][0] - x;
				double y0 = points2[i][k][1] - y;
				rms += (x0 * x0 + y0 * y0);
			}
			// n counts every point pair over all observations. If all point lists are empty, rms/n
			// is 0/0 and the result is NaN.
			n += points1[i].length;
		}
		return Math.sqrt(rms/n);
	}

	/**
	 * This has the same model and branches as rmsError, but returns half the plain sum of squared
	 * residuals with no normalisation. This form suits least-squares optimisation, where the 0.5
	 * cancels the 2 from differentiation.
	 */
	private double halfSquaredError(double[][][] points1, double[][][] points2, double[][] parameters, double[] maximal_distances1, double[] maximal_distances2,
		Object[][] observations, int[] correspondence, int terminating_index) {
		double[][] lK = new double[3][3];
		double[][] lK2 = new double[3][3];
		double[] distortedCoords_r2 = new double[2];
		double[] distortedCoords_r1 = new double[2];
		double rms = 0.0;
		double[][] R1 = new double[3][3];
		double[][] R2 = new double[3][3];
		double[][] R3 = new double[3][3];
		double[][] easyE = null;
		for (int i = 0; i < points1.length; i++) {
			int second_plane_id = correspondence[((Integer) observations[i][1]).intValue()] - 1;
			int first_plane_id = correspondence[((Integer) observations[i][0]).intValue()] - 1;
			double normalization_multiplier2 = 1 - parameters[4 + second_plane_id * 9][0] - parameters[5 + second_plane_id * 9][0];
			double normalization_multiplier1 = 1 - parameters[4 + first_plane_id * 9][0] - parameters[5 + first_plane_id * 9][0];
			
			// The branch logic matches rmsError: the reference plane decides whether the other
			// plane's rotation is inverted or composed through the reference.
			if(first_plane_id == terminating_index){
				lK[0][0] = parameters[0 + first_plane_id * 9][0];
				lK[1][1] = parameters[1 + first_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + first_plane_id * 9][0];
				lK[1][2] = parameters[3 + first_plane_id * 9][0];

				lK2[0][0] = parameters[0 + second_plane_id * 9][0];
				lK2[1][1] = parameters[1 + second_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + second_plane_id * 9][0];
				lK2[1][2] = parameters[3 + second_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				easyE = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
			}
			else if(second_plane_id == terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];

				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true);
			}
			else if(first_plane_id != terminating_index && second_plane_id != terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];
				
				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				// easyC is taken from the second plane's angles before R1 to R3 are reused for the
				// first plane's angles.
				double[][] easyC = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(easyC, MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true), null,
					false, false, true);
			}
			// P plays the same role as T in rmsError: lK * E * inv(lK2).
			SimpleMatrix matrix = new SimpleMatrix(lK2).invert();
			double[][] P2 = MatrixOperations.toArray(matrix);
			double[][] P = MatrixOperations.multiplyTransposed(lK, MatrixOperations.multiplyTransposed(easyE, P2, null, false, false, true), null, false, false, true);
			// easyE is cleared for the same reason as in rmsError, so a later observation never
			// reuses it.
			easyE = null;
			for (int k = 0; k < points1[i].length; k++) {
				double x = points1[i][k][0] - parameters[2 + first_plane_id * 9][0];
				double y = points1[i][k][1] - parameters[3 + first_plane_id * 9][0];
				double r = Math.sqrt(x * x + y * y) / maximal_distances2[i];
				double distortion_multiplier = normalization_multiplier1 + parameters[4 + first_plane_id * 9][0] * r * r
					+ parameters[5 + first_plane_id * 9][0] * r * r * r * r;
				distortedCoords_r1[0] = distortion_multiplier * x + parameters[2 + first_plane_id * 9][0];
				distortedCoords_r1[1] = distortion_multiplier * y + parameters[3 + first_plane_id * 9][0];
				x = points2[i][k][0] - parameters[2 + second_plane_id * 9][0];
				y = points2[i][k][1] - parameters[3 + second_plane_id * 9][0];
				r = Math.sqrt(x * x + y * y) / maximal_distances1[i];
				distortion_multiplier = normalization_multiplier2 + parameters[4 + second_plane_id * 9][0] * r * r
					+ parameters[5 + second_plane_id * 9][0] * r * r * r * r;
				HomographyTransform.applyToPoint(P, distortedCoords_r1, distortedCoords_r2);
				x = (distortedCoords_r2[0] - parameters[2 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[2 + second_plane_id * 9][0];
				y = (distortedCoords_r2[1] - parameters[3 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[3 + second_plane_id * 9][0];
				double x0 = points2[i][k][0] - x;
				double y0 = points2[i][k][1] - y;
				rms = rms + (x0 * x0 + y0 * y0);
			}
		}
		return 0.5 * rms;
	}

	@Override
	public void done() {
		// Releasing the observations array once the worker completes lets it be reclaimed. Any
		// later use of this instance must not expect it.
		observations = null;
	}

	@Override
	protected Object doInBackground() {
		return doInBackground2();
	}
}
