/*
 * Refines a camera's focal lengths (fx, fy), principal point (cx, cy) and three rotation angles
 * per image on a SwingWorker background thread. The refinement starts from a given camera matrix
 * and angle list and uses a trust-region (dogleg) least-squares search. Both point sets are scaled
 * by one factor before the search, and the intrinsics are scaled back afterwards. Each iteration
 * fills a residual vector and a central-difference Jacobian, then picks a Cauchy, Newton or
 * blended step and accepts or rejects it by actual-versus-predicted cost. reprojectionRms and
 * reprojectionCost project every point through the same homography built from K, the rotation and
 * K inverse.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * This class provides the logic to compute full camera calibration for multiple views.
 *
 */
public class MultiViewCalibrationWorker extends SwingWorker
{
	/**
	 * Indexed [image][point][coordinate]; only coordinates 0 and 1 are read, and the outer length
	 * sets the number of images n.
	 */
	private double[][][] worldPoints;
	/**
	 * Same [image][point][coordinate] layout as worldPoints; point i of image j is treated as the
	 * observation of world point i of image j.
	 */
	private double[][][] imagePoints;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Only entries [0][0], [1][1], [0][2] and [1][2] are read, as the starting fx, fy, cx and cy.
	 */
	private double[][] cameraMatrix;
	/**
	 * Three starting angles per image, at indices 3*i, 3*i+1 and 3*i+2, so its length must be at
	 * least 3*n.
	 */
	private double[] extrinsics;
	
	/**
	 * Stores the given arrays as references, not copies, so callers must not change them while the
	 * worker runs; done() later drops these references.
	 */
	public MultiViewCalibrationWorker(double[][][] worldPoints, double[][][] imagePoints, int imageWidth,  int imageHeight, double[][] cameraMatrix, double[] extrinsics)
	{
		this.worldPoints=worldPoints;
		this.imagePoints=imagePoints;
		this.imageWidth=imageWidth;
		this.imageHeight=imageHeight;
		this.cameraMatrix=cameraMatrix;
		this.extrinsics=extrinsics;
	}
	/**
	 * Returns the refined parameters as fx, fy, cx, cy, then three angles per image, then the RMS
	 * reprojection error in unscaled coordinates as the last element. Returns null if the worker
	 * is cancelled at any check point.
	 */
	protected double[] computeCalibration()
	{
		// parameters fx, fy, cx, cy and rotation angles for each image (3*nr images)
		// if there are not enough points the initial parameters are returned unchanged
		ConsolePanel.writeLine("Multiple View Full Camera Calibration: starting");
		// n counts images and m counts points over all images; each point gives two residuals, so
		// the system has 2m rows and 4 + 3n unknowns.
		int n = worldPoints.length;
		int m = 0;
		for (int i=0; i< worldPoints.length; i++)
			m = m + worldPoints[i].length;
		int numberParameters = 4 + 3*n;
		// Compares the point count m with the parameter count. For example, 2 images with 5 points
		// each give m = 10 and 10 parameters, so the start values are returned; with 6 points
		// each, m = 12 and the search runs.
		if (m <= numberParameters)
		{
			// not enough points
			double[] cp = new double[numberParameters];
			cp[0] = cameraMatrix[0][0];
			cp[1] = cameraMatrix[1][1];
			cp[2] = cameraMatrix[0][2];
			cp[3] = cameraMatrix[1][2];
			for (int i=0; i< worldPoints.length; i++)
			{
				cp[4 + i*3] = extrinsics[i*3];
				cp[4 + i*3 + 1] = extrinsics[i*3 + 1];
				cp[4 + i*3 + 2] = extrinsics[i*3 + 2];
			}
			// This early result has 4 + 3n entries and no trailing error value, unlike the 4 + 3n
			// + 1 entries of the normal result.
			return cp;
		}
		
		// initial parameters fx, fy, cx, cy column vector
		double[][] cp = new double[4 + 3*n][1];
		
		// compute normalization matrix, i.e. conditioning 
		double sz = 1.0;
		// dis is the mean distance that GeometryUtils.meanDistanceNested reports for the world
		// points relative to the image centre. s = 1/dis, so if dis is 500, s = 0.002.
		double[] center = GeometryUtils.imageCentre(imageWidth, imageHeight);
		double dis = GeometryUtils.meanDistanceNested(worldPoints, center);
		double s = sz/dis;	// scale
		// T only scales x and y by s; its translation entries are zero, so points are not shifted
		// to the centre.
		double[][] T = new double[3][3];
		T[0][0] = s;
		T[1][1] = s;
		T[2][2] = 1;
		T[0][2] = 0;
		T[1][2] = 0;
		// transform world points
		double[][][] imw = new double[worldPoints.length][][];
		double[][][] Npt = new double[worldPoints.length][][];
		
		for (int i=0; i< worldPoints.length; i++)
		{
			imw[i] = new double[worldPoints[i].length][3];
			for (int img=0; img < worldPoints[i].length; img++)
			{
				imw[i][img][0] = worldPoints[i][img][0];
				imw[i][img][1] = worldPoints[i][img][1];
				imw[i][img][2] = 1;
			}
			// Npt holds the scaled world points per image in the homogeneous form that
			// transformPoints returns for T.
			Npt[i] = MatrixOperations.transformPoints(T,imw[i]);
		}
		imw = null;
		// point transformation done
		
		// define transformation matrix for image points
		
		T = new double[3][3];
		T[0][0] = s;
		T[1][1] = s;
		T[2][2] = 1;
		T[0][2] = 0;
		T[1][2] = 0;
		// transform image points
		imw = new double[imagePoints.length][][];
		double[][][] Npix = new double[imagePoints.length][][];
		for (int i=0; i< imagePoints.length; i++)
		{
			imw[i] = new double[imagePoints[i].length][3];
			for (int img=0; img < worldPoints[i].length; img++)
			{
				imw[i][img][0] = imagePoints[i][img][0];
				imw[i][img][1] = imagePoints[i][img][1];
				imw[i][img][2] = 1;
			}
			// Npix holds the scaled image points and is compared against projections of Npt
			// throughout the search.
			Npix[i] = MatrixOperations.transformPoints(T,imw[i]);
		}
		imw = null;
		// point transformation done
		
		
		double[][] hh = null;

		// initial parameters in transformed space
		cp[0][0] = s*cameraMatrix[0][0];
		// The intrinsics are multiplied by s to match the scaled points; for example, fx = 1000
		// with s = 0.002 becomes 2.0. The angles are copied below unchanged because rotation does
		// not depend on scale.
		cp[1][0] = s*cameraMatrix[1][1];
		cp[2][0] = s*cameraMatrix[0][2];
		cp[3][0] = s*cameraMatrix[1][2];
		
		for (int i=0; i< Npt.length; i++)
		{
			// angles for each image
			cp[4 + i*3][0] = extrinsics[i*3];
			cp[4 + i*3 + 1][0] = extrinsics[i*3 + 1];
			cp[4 + i*3 + 2][0] = extrinsics[i*3 + 2];
		}
			
		
		
		// trust region optimization
		double err;
		double dd;
		
		// The residual vector stores x and y residuals of every point in turn, image by image; k
		// is its write position.
		double[][] r = new double[m*2][1];
		int k = 0;
		// initial error
		err = reprojectionRms(Npt,Npix,cp);
		// relative step for the numerical derivatives
		double epsilon = 1E-5;
		// dd is the trust-region radius; it doubles on very good steps and halves on rejected
		// ones.
		dd = 0.001;
		double[] p2 = new double[2];
		// fpt1 carries the RMS of the current parameters from one iteration to the next.
		double fpt1 = err;
		if (isCancelled()) return null;
		// The loop runs at most 10000 iterations; it ends earlier on convergence, on a trust
		// radius below 1E-10, or on cancellation.
		for (int iter=0; iter< 10000; iter++)
		{
			if (isCancelled()) return null;
			// err keeps the RMS at the start of this iteration for the relative-change convergence
			// test after an accepted step.
			err = fpt1;
			k = 0;
			for (int j=0; j< Npt.length; j++)
			{
				if (isCancelled()) return null;
				double[][] K = new double[3][3];
				K[0][0] = cp[0][0];
				K[1][1] = cp[1][0];
				K[2][2] = 1;
				K[0][2] = cp[2][0];
				K[1][2] = cp[3][0];
				SimpleMatrix tv = new SimpleMatrix(K);
				// Inverts K through EJML; K stays invertible as long as fx and fy are nonzero.
				tv = tv.invert();
				double[][] Ki = MatrixOperations.toArray(tv);
				tv = null;
				double[][] Rx = new double[3][3];
				Rx[0][0] = 1;
				Rx[1][1] = Math.cos(cp[4+j*3][0]);
				Rx[2][2] = Math.cos(cp[4+j*3][0]);
				Rx[1][2] = Math.sin(cp[4+j*3][0]);
				Rx[2][1] = -Math.sin(cp[4+j*3][0]);
				double[][] Ry = new double[3][3];
				Ry[1][1] = 1;
				Ry[0][0] = Math.cos(cp[5+j*3][0]);
				Ry[2][2] = Math.cos(cp[5+j*3][0]);
				Ry[0][2] = -Math.sin(cp[5+j*3][0]);
				Ry[2][0] = Math.sin(cp[5+j*3][0]);
				double[][] Rz = new double[3][3];
				Rz[2][2] = 1;
				Rz[0][0] = Math.cos(cp[6+j*3][0]);
				Rz[1][1] = Math.cos(cp[6+j*3][0]);
				Rz[0][1] = Math.sin(cp[6+j*3][0]);
				Rz[1][0] = -Math.sin(cp[6+j*3][0]);
				// Rcp is the per-image rotation composed from the X, Y and Z angle matrices; the
				// same composition is used in every method so that projections agree.
				double[][] Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
				Rx = null;
				Ry = null;
				Rz = null;
				// hh is built from K, Rcp and Ki and is applied as a homography mapping a scaled
				// world point to a predicted scaled pixel.
				hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
				K = null;
				Rcp = null;
				Ki = null;
				for (int i=0; i< Npt[j].length; i++)
				{
					// project points
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					// Residuals are observed minus predicted, stored as x then y.
					r[k][0] = Npix[j][i][0] - p2[0];
					r[k+1][0] = Npix[j][i][1] - p2[1];
					k = k + 2;
				}
				hh = null;
			}
			if (isCancelled()) return null;
			// compute jacobian by central differences
			double[][] J = new double[m*2][4 + 3*n];
			// startr is the index of the first point of the current image over all images, so row
			// 2*(startr+i) is the x residual of point i.
			int startr = 0;
			for (int j=0; j< Npt.length; j++)
			{
				if (isCancelled()) return null;
				double[][] K= null;
				double[][] Rx = null;
				double[][] Ry = null;
				double[][] Rz = null;
				double[][] Rcp = null;
				for (int i=0; i< Npt[j].length; i++)
				{
					double Ep1p,Ep1m,Ep2p,Ep2m,delta;
					// K and the rotations are rebuilt for every point because the end of the point
					// loop nulls them.
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					SimpleMatrix tv = new SimpleMatrix(K);
					tv = tv.invert();
					double[][] Ki = MatrixOperations.toArray(tv);
					tv = null;
					Rx = new double[3][3];
					Ry = new double[3][3];
					Rz = new double[3][3];
					Rx[0][0] = 1;
					Rx[1][1] = Math.cos(cp[4+j*3][0]);
					Rx[2][2] = Math.cos(cp[4+j*3][0]);
					Rx[1][2] = Math.sin(cp[4+j*3][0]);
					Rx[2][1] = -Math.sin(cp[4+j*3][0]);
					Ry[1][1] = 1;
					Ry[0][0] = Math.cos(cp[5+j*3][0]);
					Ry[2][2] = Math.cos(cp[5+j*3][0]);
					Ry[0][2] = -Math.sin(cp[5+j*3][0]);
					Ry[2][0] = Math.sin(cp[5+j*3][0]);
					Rz[2][2] = 1;
					Rz[0][0] = Math.cos(cp[6+j*3][0]);
					Rz[1][1] = Math.cos(cp[6+j*3][0]);
					Rz[0][1] = Math.sin(cp[6+j*3][0]);
					Rz[1][0] = -Math.sin(cp[6+j*3][0]);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					delta = cp[0][0]*epsilon;
					// The step is relative (value times 1E-5); a zero parameter falls back to
					// epsilon/sz so that the division below never uses a zero step.
					if (delta == 0) delta = epsilon/sz;
					K[0][0] = cp[0][0] + delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					delta = cp[0][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K[0][0] = cp[0][0] - delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					// Central difference of the projected x and y: for fx = 2.0, delta = 2E-5 and
					// the column value is (x(2.00002) - x(1.99998)) / 4E-5.
					J[(startr+i)*2][0] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2 + 1][0] = (Ep2p - Ep2m)/(2*delta);
					delta = cp[1][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K = new double[3][3];
					K[0][0] = cp[0][0];
					// Only the entry for the parameter being differenced is changed, and K is
					// rebuilt fresh so that the previous perturbation does not carry over.
					K[1][1] = cp[1][0] + delta;
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					delta = cp[1][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K[1][1] = cp[1][0] - delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][1] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2 + 1][1] = (Ep2p - Ep2m)/(2*delta);
					delta = cp[2][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0]+delta;
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					delta = cp[2][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K[0][2] = cp[2][0]-delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][2] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2+1][2] = (Ep2p - Ep2m)/(2*delta);
					delta = cp[3][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0]+delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					delta = cp[3][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					K[1][2] = cp[3][0]-delta;
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					tv = null;
					hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
					K = null;
					Ki = null;
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][3] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2+1][3] = (Ep2p - Ep2m)/(2*delta);
					K = new double[3][3];
					K[0][0] = cp[0][0];
					K[1][1] = cp[1][0];
					K[2][2] = 1;
					K[0][2] = cp[2][0];
					K[1][2] = cp[3][0];
					tv = new SimpleMatrix(K);
					tv = tv.invert();
					Ki = MatrixOperations.toArray(tv);
					// For the angle columns K and Ki stay unperturbed and only one rotation matrix
					// is changed at a time.
					delta = cp[4+j*3][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					Rx[1][1] = Math.cos(cp[4+j*3][0]+delta);
					Rx[2][2] = Math.cos(cp[4+j*3][0]+delta);
					Rx[1][2] = Math.sin(cp[4+j*3][0]+delta);
					Rx[2][1] = -Math.sin(cp[4+j*3][0]+delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					// Here hh is built in two steps, Rcp with Ki and then K, which gives the same
					// product as the nested form used above.
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					Rx[1][1] = Math.cos(cp[4+j*3][0]-delta);
					Rx[2][2] = Math.cos(cp[4+j*3][0]-delta);
					Rx[1][2] = Math.sin(cp[4+j*3][0]-delta);
					Rx[2][1] = -Math.sin(cp[4+j*3][0]-delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][4+j*3] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2+1][4+j*3] = (Ep2p - Ep2m)/(2*delta);
					delta = cp[5+j*3][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					// Rx is restored to the current angle before Ry is perturbed; without this,
					// the Y-angle column would be taken at a shifted X angle.
					Rx[1][1] = Math.cos(cp[4+j*3][0]);
					Rx[2][2] = Math.cos(cp[4+j*3][0]);
					Rx[1][2] = Math.sin(cp[4+j*3][0]);
					Rx[2][1] = -Math.sin(cp[4+j*3][0]);
					Ry[0][0] = Math.cos(cp[5+j*3][0]+delta);
					Ry[2][2] = Math.cos(cp[5+j*3][0]+delta);
					Ry[0][2] = -Math.sin(cp[5+j*3][0]+delta);
					Ry[2][0] = Math.sin(cp[5+j*3][0]+delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					Ry[0][0] = Math.cos(cp[5+j*3][0]-delta);
					Ry[2][2] = Math.cos(cp[5+j*3][0]-delta);
					Ry[0][2] = -Math.sin(cp[5+j*3][0]-delta);
					Ry[2][0] = Math.sin(cp[5+j*3][0]-delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][5+j*3] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2+1][5+j*3] = (Ep2p - Ep2m)/(2*delta);
					delta = cp[6+j*3][0]*epsilon;
					if (delta == 0) delta = epsilon/sz;
					// Ry is restored for the same reason before the Z angle is perturbed. Rz is
					// left perturbed because the next point rebuilds it.
					Ry[0][0] = Math.cos(cp[5+j*3][0]);
					Ry[2][2] = Math.cos(cp[5+j*3][0]);
					Ry[0][2] = -Math.sin(cp[5+j*3][0]);
					Ry[2][0] = Math.sin(cp[5+j*3][0]);
					Rz[0][0] = Math.cos(cp[6+j*3][0]+delta);
					Rz[1][1] = Math.cos(cp[6+j*3][0]+delta);
					Rz[0][1] = Math.sin(cp[6+j*3][0]+delta);
					Rz[1][0] = -Math.sin(cp[6+j*3][0]+delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1p = p2[0];
					Ep2p = p2[1];
					Rz[0][0] = Math.cos(cp[6+j*3][0]-delta);
					Rz[1][1] = Math.cos(cp[6+j*3][0]-delta);
					Rz[0][1] = Math.sin(cp[6+j*3][0]-delta);
					Rz[1][0] = -Math.sin(cp[6+j*3][0]-delta);
					Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
					Rcp = MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true);
					hh = MatrixOperations.multiplyTransposed(K,Rcp,null,false,false,true);
					Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
					Ep1m = p2[0];
					Ep2m = p2[1];
					J[(startr+i)*2][6+j*3] = (Ep1p - Ep1m)/(2*delta);
					J[(startr+i)*2+1][6+j*3] = (Ep2p - Ep2m)/(2*delta);
					K = null;
					Ki = null;
					Rx = null;
					Ry = null;
					Rz = null;
					Rcp = null;
					hh = null;
				}
				K = null;
				Rx = null;
				Ry = null;
				Rz = null;
				Rcp = null;
				hh = null;
				// Advances the row offset by this image's point count so the next image's rows
				// follow directly.
				startr = startr + Npt[j].length;
			}
			if (isCancelled()) {
				return null;
			}
			// JR is J transposed times r (the gradient direction), RpR its squared length, and
			// RpJpJR its quadratic form with J transposed times J.
			double[][] JpR = MatrixOperations.transpose(J);
			double[][] JR = MatrixOperations.multiplyTransposed(JpR,r,null,false,false,true);
			double[][] Rp = MatrixOperations.transpose(JR);
			double[][] RpR = MatrixOperations.multiplyTransposed(Rp,JR,null,false,false,true);
			double[][] JpJ = MatrixOperations.multiplyTransposed(J,null,JpR, true, false, true);
			double[][] RpJpJR = MatrixOperations.multiplyTransposed(Rp,MatrixOperations.multiplyTransposed(JpJ,JR,null,false,false,true),null,false,false,true);
			double[][] gd = new double[cp.length][1];
			for (int p=0; p< cp.length; p++)
			{
				// The Cauchy step: the steepest-descent direction scaled by |g|^2 / (g' JtJ g),
				// which minimises the quadratic model along that direction.
				gd[p][0] = -(RpR[0][0]/RpJpJR[0][0])*JR[p][0];
			}
			// get norm of gradient step
			double normg = GeometryUtils.sumSquaredXNorm(gd);
			boolean flag = true;
			// A null inverse of J transposed times J makes the step fall back to the Cauchy step
			// alone.
			double[][] Hessian = MatrixOperations.inverse(JpJ);
			if (Hessian == null)
			{
				flag = false;
			}
			double[][] ds = new double[cp.length][1];
			if (flag)
			{
				// inverse calculated - calculate Newton step
				ds = MatrixOperations.multiplyTransposed(Hessian,JR,null,false,false,true);
				for (int p=0; p< cp.length; p++)
					ds[p][0] = -ds[p][0];
				if (isCancelled()) {
					return null;
				}
				// When the Cauchy step already reaches the radius, the step is the Cauchy step
				// scaled to the radius, and the Newton step computed above is overwritten.
				if (normg >= dd)
				{
					double A = dd/normg;
					for (int p=0; p< cp.length; p++)
					{
						ds[p][0] = A*gd[p][0];
					}
				}
				else
				{
					double[][] u = new double[cp.length][1];
						for (int p=0; p< cp.length; p++)
					{
						u[p][0] = ds[p][0] - gd[p][0];
					}
					// A walks from the Cauchy point toward the Newton point. For example, dd =
					// 0.001, normg = 0.0004 and a size of 0.002 for u give A = 1.3, so the step is
					// gd + 0.3*u.
					double A = (dd - normg)/GeometryUtils.sumSquaredXNorm(u);
					A = A + 1;
					// Capping A at 2 makes the step at most the full Newton step, since gd + 1*u
					// equals ds.
					if (A > 2) A = 2;
					for (int p=0; p< cp.length; p++)
					{
						ds[p][0] = gd[p][0] + (A-1)*u[p][0];
					}
					u = null;
				}
			}
			else
			{
				if (isCancelled()) {
					return null;
				}
				// Without a Newton step, the Cauchy step is clipped to the radius if needed and
				// otherwise used as is.
				if (normg >= dd)
				{
					double A = dd/normg;
					for (int p=0; p< cp.length; p++)
					{
						ds[p][0] = A*gd[p][0];
					}
				}
				else
				{
					double A = 1;
					for (int p=0; p< cp.length; p++)
					{
						ds[p][0] = A*gd[p][0];
					}
				}
			}
			double[][] xpnew = MatrixOperations.transpose(ds);
			double[][] mk = MatrixOperations.multiplyTransposed(xpnew,JR,null,false,false,true);
			double[][] mk2 = MatrixOperations.multiplyTransposed(xpnew,MatrixOperations.multiplyTransposed(JpJ,ds,null,false,false,true),null,false,false,true);
			// mkv is the reduction predicted by the quadratic model for step ds, -(ds' g) - 0.5
			// ds' JtJ ds, and is the denominator of the ratio below.
			double mkv = -mk[0][0] - 0.5*mk2[0][0];
			// compute actual/predicted
			double t1 = 0;
			double t1p;
			double[][] cpn = new double[cp.length][cp[0].length];
			for (int p=0; p< ds.length; p++)
			{
				// The candidate parameters are formed by subtracting ds from the current ones.
				cpn[p][0] = cp[p][0] - ds[p][0];
			}
			if (isCancelled()) {
				return null;
			}
			t1p = reprojectionCost(Npt,Npix,cp);
			// t1 is the ratio of actual to predicted cost reduction, using half the sum of squared
			// residuals to match the 0.5 in the model.
			t1 = (t1p - reprojectionCost(Npt,Npix,cpn))/mkv;
			// Ratios above 0.25 accept the candidate and above 0.75 also double the radius. After
			// acceptance, a relative RMS change below 1E-7 between err and fpt1 stops the loop.
			if (t1 > 0.25)
			{
			// accept step
				cp = cpn;
				cpn = null;
				fpt1 = reprojectionRms(Npt,Npix,cp); 
				if (t1 > 0.75)
				{
					dd = dd*2;
				}
				
				// The RMS is divided by s so that the log shows it in the unscaled coordinate
				// units.
				ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration "+iter+" RMS "+AstroPixelProcessor.numberFormat.format(fpt1/s));
				
				// check convergence
				if (Math.abs((fpt1 - err)/fpt1) < 1E-7)
				{

					ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration "+iter+" convergence criterium reached");
					break;
				}
			}
			else
			{
			// shrink trust region
				dd = dd/2;
				// On a rejected step cp is kept and only the radius halves; the loop stops once it
				// drops below 1E-10.
				ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration "+iter+" decreasing trust region size");
				if (dd < 1E-10) 
				{

					ConsolePanel.writeLine("Multiple View Full Camera Calibration: iteration "+iter+" convergence criterium reached");
					break;
				}
						
			}
		}

		
		// return original scale to parameters and calculate error
		
		double[][] cp2 = new double[cp.length][1];
		// Dividing by s undoes the earlier scaling of the intrinsics; for example, 2.0 with s =
		// 0.002 gives 1000 again.
		cp2[0][0] = cp[0][0]/s;
		cp2[1][0] = cp[1][0]/s;
		cp2[2][0] = cp[2][0]/s;
		cp2[3][0] = cp[3][0]/s;
		for (int p=0; p<n; p++)
		{
			cp2[4+p*3][0] = cp[4+p*3][0];
			cp2[5+p*3][0] = cp[5+p*3][0];
			cp2[6+p*3][0] = cp[6+p*3][0];
		}
		// calculate error in original coordinates (not normalized points)

		err = reprojectionRms(worldPoints,imagePoints,cp2);
		// The output has one more entry than the parameters, the last holding this error.
		double[] cpo = new double[cp2.length+1];
		for (int p=0; p< cp2.length; p++)
			cpo[p] = cp2[p][0];
		cpo[cpo.length-1] = err;
		return cpo;
	}
	
	/**
	 * Returns the root of the mean squared point distance. For example, squared distances of 3 and
	 * 1 over 2 points give sqrt(4/2), about 1.414. With no points at all, kt is 0 and the result
	 * is NaN.
	 */
	private double reprojectionRms(double[][][] Npt, double[][][] Npix, double[][] cp)
	{
		double totalError = 0.0;
		double[][] K = new double[3][3];
		K[0][0] = cp[0][0];
		K[1][1] = cp[1][0];
		K[2][2] = 1;
		K[0][2] = cp[2][0];
		K[1][2] = cp[3][0];
		SimpleMatrix tv = new SimpleMatrix(K);
		tv = tv.invert();
		double[][] Ki = MatrixOperations.toArray(tv);	//inverse K
		tv = null;
		
		// total number of points
		int kt = 0;
		double[] p2 = new double[2];
		
		// K and Ki are shared by all images; only the rotation changes per image, read from that
		// image's three angles in cp.
		for (int j=0; j<Npt.length; j++)
		{
			
			double[][] Rx = new double[3][3];
			Rx[0][0] = 1;
			Rx[1][1] = Math.cos(cp[4+j*3][0]);
			Rx[2][2] = Math.cos(cp[4+j*3][0]);
			Rx[1][2] = Math.sin(cp[4+j*3][0]);
			Rx[2][1] = -Math.sin(cp[4+j*3][0]);
			double[][] Ry = new double[3][3];
			Ry[1][1] = 1;
			Ry[0][0] = Math.cos(cp[5+j*3][0]);
			Ry[2][2] = Math.cos(cp[5+j*3][0]);
			Ry[0][2] = -Math.sin(cp[5+j*3][0]);
			Ry[2][0] = Math.sin(cp[5+j*3][0]);
			double[][] Rz = new double[3][3];
			Rz[2][2] = 1;
			Rz[0][0] = Math.cos(cp[6+j*3][0]);
			Rz[1][1] = Math.cos(cp[6+j*3][0]);
			Rz[0][1] = Math.sin(cp[6+j*3][0]);
			Rz[1][0] = -Math.sin(cp[6+j*3][0]);
			double[][] Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
			
			double[][] hh = null;
			hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
			
			double sd=0; 
			for (int i=0; i<Npt[j].length; i++)
			{
				// project points and accumulate squared distances
				Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
				double pp1 = p2[0];
				double pp2 = p2[1];
				double n1 = (Npix[j][i][0] - pp1);
				double n2 = (Npix[j][i][1] - pp2);
				sd = sd + n1*n1 + n2*n2;
			}
			totalError = totalError + sd;
			kt = kt + Npt[j].length;
		}
		return Math.sqrt(totalError/(double)kt);
	}
	
	/**
	 * Returns half the summed squared residuals with no averaging or root. For example, squared
	 * distances of 3 and 1 give 2.0; this is the cost the trust-region ratio compares.
	 */
	private double reprojectionCost(double[][][] Npt, double[][][] Npix, double cp[][])
	{
		double totalError = 0.0;
		double[][] K = new double[3][3];
		K[0][0] = cp[0][0];
		K[1][1] = cp[1][0];
		K[2][2] = 1;
		K[0][2] = cp[2][0];
		K[1][2] = cp[3][0];
		SimpleMatrix tv = new SimpleMatrix(K);
		tv = tv.invert();
		double[][] Ki = MatrixOperations.toArray(tv);	//inverse K
		tv = null;
		
		double[] p2 = new double[2];
		
		for (int j=0; j<Npt.length; j++)
		{
			
			double[][] Rx = new double[3][3];
			Rx[0][0] = 1;
			Rx[1][1] = Math.cos(cp[4+j*3][0]);
			Rx[2][2] = Math.cos(cp[4+j*3][0]);
			Rx[1][2] = Math.sin(cp[4+j*3][0]);
			Rx[2][1] = -Math.sin(cp[4+j*3][0]);
			double[][] Ry = new double[3][3];
			Ry[1][1] = 1;
			Ry[0][0] = Math.cos(cp[5+j*3][0]);
			Ry[2][2] = Math.cos(cp[5+j*3][0]);
			Ry[0][2] = -Math.sin(cp[5+j*3][0]);
			Ry[2][0] = Math.sin(cp[5+j*3][0]);
			double[][] Rz = new double[3][3];
			Rz[2][2] = 1;
			Rz[0][0] = Math.cos(cp[6+j*3][0]);
			Rz[1][1] = Math.cos(cp[6+j*3][0]);
			Rz[0][1] = Math.sin(cp[6+j*3][0]);
			Rz[1][0] = -Math.sin(cp[6+j*3][0]);
			double[][] Rcp = MatrixOperations.multiplyTransposed(Rz,MatrixOperations.multiplyTransposed(Rx,Ry,null,false,false,true),null,false,false,true);
			
			double[][] hh = null;
			hh = MatrixOperations.multiplyTransposed(K,MatrixOperations.multiplyTransposed(Rcp,Ki,null,false,false,true),null,false,false,true);
			
			double sd=0; 
			for (int i=0; i<Npt[j].length; i++)
			{
				// project points and accumulate squared distances
				Homography.applyHomographyToPoint(hh,Npt[j][i],p2);
				double pp1 = p2[0];
				double pp2 = p2[1];
				double n1 = (Npix[j][i][0] - pp1);
				double n2 = (Npix[j][i][1] - pp2);
				sd = sd + n1*n1 + n2*n2;
			}
			totalError = totalError + sd;
		}
		return totalError * 0.5;
	}
	
	/**
	 * Runs after the background work finishes and drops the input references; computeCalibration
	 * cannot run again on this instance after that.
	 */
	@Override
	public void done()
	{
		worldPoints=null;
		imagePoints=null;
		cameraMatrix=null;
		extrinsics=null;
	}
	/**
	 * Runs on the SwingWorker background thread; the calibration array, or null on cancellation,
	 * becomes the worker's result.
	 */
	@Override
	/**
	 * Main method. Carries out camera calibration.
	 */
	protected Object doInBackground()
	{
		return computeCalibration();
	}

}
