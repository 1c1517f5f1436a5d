/*
 * Estimates a 3x3 homography from index-paired source and target points, and applies such matrices
 * to 2D points. estimateHomography normalizes each point set and solves a linear system for the
 * normalized pairs, using one of two methods chosen by pair count. It then converts the result
 * back to raw coordinates. The apply methods read x from column 0 and y from column 1. They either
 * divide by the projective w, or combine one projective matrix with the affine part of another.
 */
package unnamed;

import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.factory.LinearSolverFactory_FDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;
import org.ejml.simple.SimpleMatrix;

public class Homography {
	
	/**
	 * Returns null when the target normalizer won't invert, when vectorToMatrix3 returns null or
	 * when the solver rejects its matrix. Normalized target rows are read at every source index.
	 */
	public static double[][] estimateHomography(final double[][] sourcePoints, final double[][] targetPoints) {
		
		double scale;
		double[][] normalizer;
		SimpleMatrix normalizerMatrix;
		double[][] homographyMatrix;
		double[] centroid;
		SimpleMatrix homographyMatrixSimple;
		centroid = CoordinateTransforms.centroid(sourcePoints);
		scale =  GeometryUtils.meanDistance(sourcePoints, centroid);
		// The scale is sqrt(2) over the mean distance to the centroid, so a mean of 5 gives about
		// 0.283.
		scale = Math.sqrt(2.0) / scale;
		
		normalizer = new double[3][3];
		normalizer[0][0] = scale;
		normalizer[1][1] = scale;
		normalizer[2][2] = 1.0;
		// The matrix maps (x, y, 1) to (scale*(x - cx), scale*(y - cy), 1), where (cx, cy) is the
		// centroid.
		normalizer[0][2] = -scale * centroid[0];
		normalizer[1][2] = -scale * centroid[1];
		normalizerMatrix = new SimpleMatrix(normalizer);
		double[][] multiplicator = new double[sourcePoints.length][3];
		for (int i = 0; i < sourcePoints.length; ++i) {
			multiplicator[i][0] = sourcePoints[i][0];
			multiplicator[i][1] = sourcePoints[i][1];
			multiplicator[i][2] = 1.0;
		}
		
		double[][] normalizedPoints1 = MatrixOperations.transformPoints(normalizer, multiplicator);
		normalizer = null;
		centroid = null;
		
		centroid = CoordinateTransforms.centroid(targetPoints);
		scale =  GeometryUtils.meanDistance(targetPoints, centroid);
		scale = Math.sqrt(2.0) / scale;
		
		
		SimpleMatrix normalizerMatrixInverto;
		normalizer = new double[3][3];
		normalizer[0][0] = scale;
		normalizer[1][1] = scale;
		normalizer[2][2] = 1.0;
		normalizer[0][2] = -scale * centroid[0];
		normalizer[1][2] = -scale * centroid[1];
		SimpleMatrix targetNormalizerMatrix = new SimpleMatrix(normalizer);
		try {
			// invert signals a singular matrix with SingularMatrixException, which is returned
			// here as null. Only this normalizer is inverted, because the final back-conversion
			// needs its inverse.
			normalizerMatrixInverto = targetNormalizerMatrix.invert();
		} catch (final SingularMatrixException ex) {
			return null;
		}
		targetNormalizerMatrix = null;
		
		multiplicator  = new double[targetPoints.length][3];
		for (int i = 0; i < targetPoints.length; ++i) {
			multiplicator[i][0] = targetPoints[i][0];
			multiplicator[i][1] = targetPoints[i][1];
			multiplicator[i][2] = 1.0;
		}
		
		double[][] normalizedPoints2 = MatrixOperations.transformPoints(normalizer, multiplicator);
		multiplicator = null;
		normalizer = null;
		centroid = null;
		
		
		// few correspondences: full 9-column system; otherwise least squares with h33 fixed to 1
		if ((normalizedPoints1.length * 2) < 80) {
			final double[][] homo = new double[normalizedPoints1.length * 2][9];
			for (int i = 0; i < normalizedPoints1.length; ++i) {
				
				double u1 = normalizedPoints1[i][0];
				double v1 = normalizedPoints1[i][1];
				double u2 = normalizedPoints2[i][0];
				double v2 = normalizedPoints2[i][1];
				// Each pair gives two rows by cross-multiplying u2 = (h11 u1 + h12 v1 + h13) /
				// (h31 u1 + h32 v1 + h33) and the matching v2 equation. The unknowns h11..h33 are
				// in row order.
				homo[i * 2][0] = u1;
				homo[i * 2][1] = v1;
				homo[i * 2][2] = 1.0;
				homo[i * 2][6] = -u1 * u2;
				homo[i * 2][7] = -v1 * u2;
				homo[i * 2][8] = -u2;
				homo[i * 2 + 1][3] = u1;
				homo[i * 2 + 1][4] = v1;
				homo[i * 2 + 1][5] = 1.0;
				homo[i * 2 + 1][6] = -u1 * v2;
				homo[i * 2 + 1][7] = -v1 * v2;
				homo[i * 2 + 1][8] = -v2;
			}
			normalizedPoints1 = null;
			normalizedPoints2 = null;
			// A null from vectorToMatrix3 ends the estimate with null.
			homographyMatrix = MatrixOperations.vectorToMatrix3(homo);
			if (homographyMatrix == null) {
				return null;
			}
		} else {
			// Fixing h33 at 1 moves the -u2 and -v2 terms into the right-hand side storage2, which
			// leaves 8 columns. The values are cast to float for FMatrixRMaj.
			final float[][] homo = new float[normalizedPoints1.length*2][8];
			final float[][] storage2 = new float[normalizedPoints1.length*2][1];
			for (int i = 0; i < normalizedPoints1.length; ++i) {
				float u1 = (float)normalizedPoints1[i][0];
				float v1 = (float)normalizedPoints1[i][1];
				float u2 = (float)normalizedPoints2[i][0];
				float v2 = (float)normalizedPoints2[i][1];
				homo[i * 2][0] = u1;
				homo[i * 2][1] = v1;
				homo[i * 2][2] = 1.0f;
				homo[i * 2][6] = -u1 * u2;
				homo[i * 2][7] = -v1 * u2;
				storage2[i * 2][0] = u2;
				homo[i * 2 + 1][3] = u1;
				homo[i * 2 + 1][4] = v1;
				homo[i * 2 + 1][5] = 1.0f;
				homo[i * 2 + 1][6] = -u1 * v2;
				homo[i * 2 + 1][7] = -v1 * v2;
				storage2[i * 2 + 1][0] = v2;
			}
			normalizedPoints1 = null;
			normalizedPoints2 = null;
			final FMatrixRMaj Hmat = new FMatrixRMaj(homo);
			final FMatrixRMaj b1Mat = new FMatrixRMaj(storage2);
			final FMatrixRMaj hVecMat = new FMatrixRMaj(new float[8][1]);
			LinearSolverDense solver = null;
			// When there are more rows than columns, EJML's general solver gives a least-squares
			// solution. A false return from setA means the decomposition failed.
			solver = LinearSolverFactory_FDRM.general(homo.length, 8);
			if (!solver.setA(Hmat)) {
				return null;
			}
			solver.solve(b1Mat,hVecMat);
			normalizedPoints1 = null;
			normalizedPoints2 = null;
			
			double[][] hMat = new double[3][3];
			hMat[0][0]	= hVecMat.get(0, 0);
			hMat[0][1]	= hVecMat.get(1, 0);
			hMat[0][2]	= hVecMat.get(2, 0);
			hMat[1][0]	= hVecMat.get(3, 0);
			hMat[1][1]	= hVecMat.get(4, 0);
			hMat[1][2]	= hVecMat.get(5, 0);
			hMat[2][0]	= hVecMat.get(6, 0);
			hMat[2][1]	= hVecMat.get(7, 0);
			// h33 is restored to the 1 it was fixed at.
			hMat[2][2]	= 1.0;
			homographyMatrix = hMat;
			hMat = null;
		}
		
		homographyMatrixSimple = new SimpleMatrix(homographyMatrix);
		homographyMatrix = null;
		// Raw source points pass through the source normalizer, then the solved matrix, then the
		// inverse target normalizer.
		SimpleMatrix matrix4 = ((normalizerMatrixInverto.mult(homographyMatrixSimple)).mult(normalizerMatrix));
		normalizerMatrixInverto = null;
		homographyMatrixSimple = null;
		normalizerMatrix = null;
		
		double[][] H = MatrixOperations.toArray(matrix4);
		matrix4 = null;
		return H;
	}
	
	
	/**
	 * targetCoords needs at least as many rows as sourceCoords. Because u and v are read first, it
	 * may be the same array. A zero divisor gives infinite or NaN values.
	 */
	public static void applyHomography(final double[][] comulativeHomography, final double[][] sourceCoords, double[][] targetCoords) {
		double u, v, divisor;
		for (int i = 0; i < sourceCoords.length; i++) {
			u = sourceCoords[i][0];
			v = sourceCoords[i][1];
			divisor = u * comulativeHomography[ 2][0]
					+ v * comulativeHomography[2][1] + comulativeHomography[2][2];
			targetCoords[i][0] = (u * comulativeHomography[ 0][0]
					+ v * comulativeHomography[0][1] + comulativeHomography[0][2]) / divisor;
			targetCoords[i][1] = (u * comulativeHomography[ 1][0]
					+ v * comulativeHomography[1][1] + comulativeHomography[1][2]) / divisor;
		}
	}
	
	
	/**
	 * Applies the projective homography first, then rows 0 and 1 of h as an affine map with no
	 * division. With an identity homography and h shifting by (2, 3), the point (1, 1) becomes (3,
	 * 4).
	 */
	public static void applyComposedHomography(final double[][] homography, final double[][] x, double[][] out, double[][] h) {
		double u, v, divisor;
		for (int i = 0; i < x.length; i++) {
			divisor = x[i][0] * homography[ 2][0]
					+ x[i][1] * homography[2][1] + homography[2][2];
			u = (x[i][0] * homography[ 0][0]
					+ x[i][1] * homography[0][1] + homography[0][2]) / divisor;
			v = (x[i][0] * homography[ 1][0]
					+ x[i][1] * homography[1][1] + homography[1][2]) / divisor;
			out[i][0] = (u * h[ 0][0]
					+ v * h[0][1] + h[0][2]);
			out[i][1] = (u * h[ 1][0]
					+ v * h[1][1] + h[1][2]);
		}
	}
	
	
	/**
	 * Single-point form of applyHomography, where targetCoords may be the same array as
	 * sourceCoords.
	 */
	public static void applyHomographyToPoint(final double[][] comulativeHomography, final double[] sourceCoords, double[] targetCoords) {
		double u, v, divisor;
		u = sourceCoords[0];
		v = sourceCoords[1];
		divisor = u * comulativeHomography[ 2][0]
				+ v * comulativeHomography[2][1] + comulativeHomography[2][2];
		targetCoords[0] = (u * comulativeHomography[ 0][0]
				+ v * comulativeHomography[0][1] + comulativeHomography[0][2]) / divisor;
		targetCoords[1] = (u * comulativeHomography[ 1][0]
				+ v * comulativeHomography[1][1] + comulativeHomography[1][2]) / divisor;
	}
	
	
	/**
	 * Uses the opposite order to applyComposedHomography: the affine part of h comes first, then
	 * homography with its division.
	 */
	public static void applyComposedHomographyToPoint(final double[][] homography, final double[] x, double[] out, double[][] h) {
		double u, v, divisor;
		u = (x[ 0] * h[ 0][0]
				+ x[ 1] * h[0][1] + h[0][2]);
		v = (x[ 0] * h[ 1][0]
				+ x[1] * h[1][1] + h[1][2]);
		divisor = u * homography[ 2][0]
				+ v * homography[2][1] + homography[2][2];
		out[0] = (u * homography[ 0][0] + v * homography[0][1] + homography[0][2]) / divisor;
		out[1] = (u * homography[ 1][0] + v * homography[1][1] + homography[1][2]) / divisor;
	}
	
	
	/**
	 * Per-point form of applyComposedHomography: the projective homography first, then the affine
	 * part of h.
	 */
	public static void applyHomographyChainedToPoint(final double[][] homography, final double[] x, double[] out, double[][] h) {
		double u, v, divisor;
		divisor = x[ 0] * homography[ 2][0]
				+ x[ 1] * homography[2][1] + homography[2][2];
		u = (x[ 0] * homography[ 0][0]
				+ x[ 1] * homography[0][1] + homography[0][2]) / divisor;
		v = (x[ 0] * homography[ 1][0]
				+ x[1] * homography[1][1] + homography[1][2]) / divisor;
		out[0] = (u * h[ 0][0] + v * h[0][1] + h[0][2]);
		out[1] = (u * h[ 1][0] + v * h[1][1] + h[1][2]);
	}
}
