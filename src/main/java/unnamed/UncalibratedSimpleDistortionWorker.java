package unnamed;

import javax.swing.SwingWorker;

/**
 * Multiple view DDC without camera calibration, all frames from one camera and optics: one radial
 * distortion shared by every frame, fitted by least squares over all frame pairs together with a
 * homography per pair (estimated again on the undistorted points at each step). The simple model
 * has its centre fixed at the image centre and the terms r^2 and r^4; the complex model
 * (UncalibratedComplexDistortionWorker) frees the centre and adds r^6.
 *
 * The result holds the ten distortion parameters (DistortionTransform layout) at 0 to 9 and, at
 * 10, the RMS of the worst frame pair in pixels, the measure MultiViewRmsWorker gives without DDC;
 * 99999 when the complex model's centre left the allowed region (half the normalising radius around
 * the image centre), which keeps the caller from choosing it.
 */
public class UncalibratedSimpleDistortionWorker extends SwingWorker {

	private double[][][] refPoints;
	private double[][][] candPoints;
	private int width;
	private int height;
	// start values in the DistortionTransform layout, or null for no distortion
	private double[] initialDistortion;
	/**
	 * True fits the centre and three terms; false fits two terms about the fixed image centre.
	 */
	final boolean freeCentre;

	public UncalibratedSimpleDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] initialDistortion) {
		this(refPoints, candPoints, width, height, initialDistortion, false);
	}

	protected UncalibratedSimpleDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] initialDistortion, boolean freeCentre) {
		this.refPoints = refPoints;
		this.candPoints = candPoints;
		this.width = width;
		this.height = height;
		this.initialDistortion = initialDistortion;
		this.freeCentre = freeCentre;
	}

	/** The distortion of a parameter vector: [k1, k2] or [cx, cy, k1, k2, k3]. */
	private double[] distortion(double[] p, double[] centre, double radius) {
		// These layouts must match how computeDistortion builds start: centre at 0 and 1 with
		// three terms from 2, or two terms from 0.
		if (freeCentre) return DistortionLeastSquares.radial(p[0], p[1], p, 2, 3, radius);
		return DistortionLeastSquares.radial(centre[0], centre[1], p, 0, 2, radius);
	}

	/**
	 * Candidate points minus the reference points undistorted, mapped by the pair's homography and
	 * distorted back; null when a homography can't be estimated.
	 */
	private double[] residuals(double[] d) {
		int count = 0;
		// The vector holds x then y for each point of every pair. Two pairs of 30 and 40 points
		// give 140 entries. Each candPoints[j] must be as long as refPoints[j].
		for (int j = 0; j < refPoints.length; j++) count += refPoints[j].length;
		double[] r = new double[2 * count];
		double[] q = new double[2];
		double[] m = new double[2];
		int k = 0;
		for (int j = 0; j < refPoints.length; j++) {
			double[][] us = new double[refPoints[j].length][2];
			double[][] ut = new double[refPoints[j].length][2];
			DistortionTransform.transformPoints(d, refPoints[j], us);
			DistortionTransform.transformPoints(d, candPoints[j], ut);
			// The homography is estimated again on the undistorted points at every call, so it
			// follows the current distortion guess.
			double[][] h = Homography.estimateHomography(us, ut);
			// One pair without a homography makes the whole evaluation null.
			if (h == null) return null;
			for (int i = 0; i < us.length; i++) {
				Homography.applyHomographyToPoint(h, us[i], q);
				DistortionLeastSquares.redistort(d, q, candPoints[j][i], m);
				r[k++] = candPoints[j][i][0] - m[0];
				r[k++] = candPoints[j][i][1] - m[1];
			}
		}
		return r;
	}

	protected double[] computeDistortion() {
		if (isCancelled()) return null;
		final double[] centre = GeometryUtils.imageCentre(width, height);
		final double radius = GeometryUtils.halfDiagonal(width, height);
		double[] start = freeCentre ? new double[5] : new double[2];
		if (freeCentre) {
			// Without start values the free centre begins at the image centre and all terms at
			// zero.
			start[0] = centre[0];
			start[1] = centre[1];
		}
		if (initialDistortion != null) {
			if (freeCentre) {
				start[0] = initialDistortion[0];
				start[1] = initialDistortion[1];
			}
			int offset = freeCentre ? 2 : 0;
			// Terms come from slots 4, 6 and 8 of the layout. The simple model copies only [4] and
			// [6].
			for (int t = 0; t < start.length - offset; t++) start[offset + t] = initialDistortion[4 + 2 * t];
		}
		double[] p = DistortionLeastSquares.minimize(start, params -> residuals(distortion(params, centre, radius)), this);
		// Cancellation is checked again because the fit can run long.
		if (p == null || isCancelled()) return null;
		double[] d = distortion(p, centre, radius);
		// Residuals are recomputed from the final parameters for the reported RMS.
		double[] r = residuals(d);
		if (r == null) return null;
		return DistortionLeastSquares.result(d, r, refPoints, freeCentre, centre, radius);
	}

	@Override
	public void done() {
		// The point arrays are released once done, so computeDistortion cannot run on this worker
		// afterwards.
		refPoints = null;
		candPoints = null;
	}

	@Override
	protected Object doInBackground() {
		return computeDistortion();
	}
}
