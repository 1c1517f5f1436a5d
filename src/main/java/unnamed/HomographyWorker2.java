/*
 * Runs the normalized homography estimate of Homography.estimateHomography on a SwingWorker
 * background thread, for the point arrays given to the constructor. doInBackground calls
 * computeTransform, which checks isCancelled between stages and once per correspondence. It
 * returns null on cancellation, or on the same failures the static version reports as null. done
 * then waits on get, ignores any exception and drops the point arrays, while the matrix stays
 * available through get.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.factory.LinearSolverFactory_FDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;
import org.ejml.simple.SimpleMatrix;

public class HomographyWorker2 extends SwingWorker {
	
	/**
	 * These are held only until done runs, which sets both to null.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;
	
	
	public HomographyWorker2(final double[][] sourcePoints, final double[][] targetPoints) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
	}
	
	/**
	 * Follows the same steps as Homography.estimateHomography, except that each isCancelled check
	 * returns null at once. A cancelled run therefore yields no partial matrix.
	 */
	protected double[][] computeTransform() {
		
		double scale;
		double[][] normalizer;
		SimpleMatrix normalizerMatrix;
		double[][] homographyMatrix;
		double[] centroid;
		SimpleMatrix homographyMatrixSimple;
		
		if (this.isCancelled()) { return null; }
		centroid = CoordinateTransforms.centroid(this.sourcePoints);
		scale =  GeometryUtils.meanDistance(this.sourcePoints, centroid);
		// sqrt(2)/d scales the source set's mean distance d to sqrt(2), so d = 10 gives about
		// 0.141.
		scale = Math.sqrt(2.0) / scale;
		
		normalizer = new double[3][3];
		normalizer[0][0] = scale;
		normalizer[1][1] = scale;
		normalizer[2][2] = 1.0;
		normalizer[0][2] = -scale * centroid[0];
		normalizer[1][2] = -scale * centroid[1];
		normalizerMatrix = new SimpleMatrix(normalizer);
		
		if (this.isCancelled()) { return null; }
		double[][] multiplicator = new double[this.sourcePoints.length][3];
		for (int i = 0; i < this.sourcePoints.length; ++i) {
			multiplicator[i][0] = this.sourcePoints[i][0];
			multiplicator[i][1] = this.sourcePoints[i][1];
			multiplicator[i][2] = 1.0;
		}
		
		double[][] normalizedPoints1 = MatrixOperations.transformPoints(normalizer, multiplicator);
		normalizer = null;
		centroid = null;
		
		centroid = CoordinateTransforms.centroid(this.targetPoints);
		scale =  GeometryUtils.meanDistance(this.targetPoints, centroid);
		scale = Math.sqrt(2.0) / scale;
		
		
		SimpleMatrix normalizerMatrixInverto;
		if (this.isCancelled()) { return null; }
		normalizer = new double[3][3];
		normalizer[0][0] = scale;
		normalizer[1][1] = scale;
		normalizer[2][2] = 1.0;
		normalizer[0][2] = -scale * centroid[0];
		normalizer[1][2] = -scale * centroid[1];
		SimpleMatrix targetNormalizerMatrix = new SimpleMatrix(normalizer);
		// A SingularMatrixException from invert ends the computation with null.
		try {
			normalizerMatrixInverto = targetNormalizerMatrix.invert();
		} catch (final SingularMatrixException ex) {
			return null;
		}
		targetNormalizerMatrix = null;
		
		if (this.isCancelled()) { return null; }
		multiplicator  = new double[this.targetPoints.length][3];
		for (int i = 0; i < this.targetPoints.length; ++i) {
			multiplicator[i][0] = this.targetPoints[i][0];
			multiplicator[i][1] = this.targetPoints[i][1];
			multiplicator[i][2] = 1.0;
		}
		
		double[][] normalizedPoints2 = MatrixOperations.transformPoints(normalizer, multiplicator);
		multiplicator = null;
		normalizer = null;
		centroid = null;
		
		
		// few correspondences: full 9-column system; otherwise least squares with h33 fixed to 1
		if ((normalizedPoints1.length * 2) < 80) {
			final double[][] homo = new double[normalizedPoints1.length * 2][9];
			if (this.isCancelled()) { return null; }
			for (int i = 0; i < normalizedPoints1.length; ++i) {
				// Checking once per correspondence lets a cancel take effect partway through a
				// large point set.
				if (this.isCancelled()) { return null; }
				double u1 = normalizedPoints1[i][0];
				double v1 = normalizedPoints1[i][1];
				double u2 = normalizedPoints2[i][0];
				double v2 = normalizedPoints2[i][1];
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
			// A null from vectorToMatrix3 is passed on as the result.
			homographyMatrix = MatrixOperations.vectorToMatrix3(homo);
			if (homographyMatrix == null) {
				return null;
			}
		} else {
			if (this.isCancelled()) { return null; }
			final float[][] homo = new float[normalizedPoints1.length*2][8];
			final float[][] storage2 = new float[normalizedPoints1.length*2][1];
			for (int i = 0; i < normalizedPoints1.length; ++i) {
				if (this.isCancelled()) { return null; }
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
			// storage2 holds u2 and v2 as the right-hand side. EJML solves the tall system by
			// least squares, and a false return from setA ends the computation with null.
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
			hMat[2][2]	= 1.0;
			homographyMatrix = hMat;
			hMat = null;
		}
		
		if (this.isCancelled()) { return null; }
		homographyMatrixSimple = new SimpleMatrix(homographyMatrix);
		homographyMatrix = null;
		// Raw source points go through the source normalizer, then the solved matrix, then the
		// inverse target normalizer.
		SimpleMatrix matrix4 = ((normalizerMatrixInverto.mult(homographyMatrixSimple)).mult(normalizerMatrix));
		normalizerMatrixInverto = null;
		homographyMatrixSimple = null;
		normalizerMatrix = null;
		
		if (this.isCancelled()) { return null; }
		double[][] H = MatrixOperations.toArray(matrix4);
		matrix4 = null;
		return H;
	}
	
	
	@Override
	public void done() {
		try {
			// get is called only to settle the outcome. Interruption, failure and cancellation are
			// swallowed so none of them escapes done, and the inputs are released afterwards.
			this.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {}
		this.sourcePoints = null;
		this.targetPoints = null;
	}


	@Override
	protected Object doInBackground() {
		return this.computeTransform();
	}
}
