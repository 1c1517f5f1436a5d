package unnamed;

import javax.swing.SwingWorker;

/**
 * Multiple view DDC without camera calibration for frames from different cameras: only the
 * reference frame's radial distortion is fitted, by least squares over its pairs with the other
 * frames, each pair with its own homography from the undistorted reference points to the frame's
 * points (estimated again at each step). The simple model has its centre fixed at the reference
 * image centre and the terms r^2 and r^4; the complex model (ReferenceComplexDistortionWorker)
 * frees the centre.
 *
 * The result holds the reference distortion (DistortionTransform layout) at 0 to 9 and, at 10, the
 * RMS of the worst frame pair in pixels, the measure MultiViewRmsWorker gives without DDC; 99999
 * when the complex model's centre left the allowed region (half the normalising radius around the
 * image centre), which keeps the caller from choosing it.
 */
public class ReferenceSimpleDistortionWorker extends SwingWorker {

	private double[][][] framePoints;
	private double[][][] refPoints;
	private int refWidth;
	private int refHeight;
	final boolean freeCentre;

	public ReferenceSimpleDistortionWorker(double[][][] framePoints, double[][][] refPoints, int[] frameWidths, int[] frameHeights, int refWidth, int refHeight) {
		// false fixes the centre at the reference image centre, so the parameters are [k1, k2].
		this(framePoints, refPoints, refWidth, refHeight, false);
	}

	protected ReferenceSimpleDistortionWorker(double[][][] framePoints, double[][][] refPoints, int refWidth, int refHeight, boolean freeCentre) {
		this.framePoints = framePoints;
		this.refPoints = refPoints;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.freeCentre = freeCentre;
	}

	/** The distortion of a parameter vector: [k1, k2] or [cx, cy, k1, k2]. */
	private double[] distortion(double[] p, double[] centre, double radius) {
		// cx and cy come first in p, so k1 and k2 start at index 2 here and at 0 with a fixed
		// centre.
		if (freeCentre) return DistortionLeastSquares.radial(p[0], p[1], p, 2, 2, radius);
		return DistortionLeastSquares.radial(centre[0], centre[1], p, 0, 2, radius);
	}

	/** Frame points minus the undistorted reference points mapped by the pair's homography. */
	private double[] residuals(double[] d) {
		int count = 0;
		for (int j = 0; j < refPoints.length; j++) count += refPoints[j].length;
		// Holds an x and a y residual for every reference point of every pair: 3 pairs of 20
		// points give 120 entries.
		double[] r = new double[2 * count];
		double[] q = new double[2];
		int k = 0;
		for (int j = 0; j < refPoints.length; j++) {
			double[][] us = new double[refPoints[j].length][2];
			DistortionTransform.transformPoints(d, refPoints[j], us);
			// The homography is estimated again for each trial distortion. If any pair has none,
			// the whole residual vector is null, which also ends computeDistortion with null.
			double[][] h = Homography.estimateHomography(us, framePoints[j]);
			if (h == null) return null;
			for (int i = 0; i < us.length; i++) {
				Homography.applyHomographyToPoint(h, us[i], q);
				r[k++] = framePoints[j][i][0] - q[0];
				r[k++] = framePoints[j][i][1] - q[1];
			}
		}
		return r;
	}

	protected double[] computeDistortion() {
		if (isCancelled()) return null;
		final double[] centre = GeometryUtils.imageCentre(refWidth, refHeight);
		final double radius = GeometryUtils.halfDiagonal(refWidth, refHeight);
		// The start is no distortion (k1 = k2 = 0), with a free centre beginning at the image
		// centre.
		double[] start = freeCentre ? new double[] {centre[0], centre[1], 0, 0} : new double[2];
		double[] p = DistortionLeastSquares.minimize(start, params -> residuals(distortion(params, centre, radius)), this);
		// A cancel during the fit discards whatever minimize returned.
		if (p == null || isCancelled()) return null;
		double[] d = distortion(p, centre, radius);
		// Recomputed with the final distortion for the RMS the result holds at index 10.
		double[] r = residuals(d);
		if (r == null) return null;
		return DistortionLeastSquares.result(d, r, refPoints, freeCentre, centre, radius);
	}

	@Override
	public void done() {
		// The worker runs only once, so the point arrays are released when it ends.
		framePoints = null;
		refPoints = null;
	}

	@Override
	protected Object doInBackground() {
		return computeDistortion();
	}
}
