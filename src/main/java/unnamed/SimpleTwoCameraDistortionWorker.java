package unnamed;

import javax.swing.SwingWorker;

/**
 * DDC of one frame from another camera than the reference, whose distortion is known: the frame's
 * points are undistorted with the frame's own radial distortion and mapped by a homography onto the
 * reference points (already corrected with the reference distortion by the caller); the
 * distortion is fitted by least squares with the homography estimated again at each step. The
 * simple model has its centre fixed at the frame's image centre and the terms r^2 and r^4; the
 * complex model (ComplexTwoCameraDistortionWorker) frees the centre and adds r^6.
 *
 * The result has the layout of the two-camera fitters: row 0 the frame's distortion, row 1 the
 * reference side (not fitted: no distortion), row 2 the RMS in pixels; 99999 there means the
 * complex model's centre left the allowed region (half the normalising radius around the image
 * centre) and the caller falls back to the simple model.
 */
public class SimpleTwoCameraDistortionWorker extends SwingWorker {

	private double[][] refPoints;
	private double[][] framePoints;
	private int frameWidth;
	private int frameHeight;
	private int refWidth;
	private int refHeight;
	final boolean freeCentre;

	public SimpleTwoCameraDistortionWorker(double[][] framePoints, double[][] refPoints, int frameWidth, int frameHeight, int refWidth, int refHeight) {
		this(framePoints, refPoints, frameWidth, frameHeight, refWidth, refHeight, false);
	}

	protected SimpleTwoCameraDistortionWorker(double[][] framePoints, double[][] refPoints, int frameWidth, int frameHeight, int refWidth, int refHeight, boolean freeCentre) {
		this.refPoints = refPoints;
		this.framePoints = framePoints;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.freeCentre = freeCentre;
	}

	/** The distortion of a parameter vector: [k1, k2] or [cx, cy, k1, k2, k3]. */
	private double[] distortion(double[] p, double[] centre, double radius) {
		// The free-centre vector is [cx, cy, k1, k2, k3]: the centre is taken from p[0] and p[1],
		// and the three terms start at index 2. The simple vector is [k1, k2], used from index 0
		// with the centre fixed at the image centre.
		if (freeCentre) return DistortionLeastSquares.radial(p[0], p[1], p, 2, 3, radius);
		return DistortionLeastSquares.radial(centre[0], centre[1], p, 0, 2, radius);
	}

	/** Reference points minus the undistorted frame points mapped by the homography. */
	private double[] residuals(double[] d) {
		double[][] uf = new double[framePoints.length][2];
		DistortionTransform.transformPoints(d, framePoints, uf);
		// The homography is estimated again for every trial distortion, so each residual vector
		// measures the best projective fit for that distortion. A null homography is passed up
		// unchanged as a null residual vector.
		double[][] h = Homography.estimateHomography(uf, refPoints);
		if (h == null) return null;
		// There are two entries per point, x then y, so n points give 2n residuals.
		double[] r = new double[2 * uf.length];
		double[] q = new double[2];
		for (int i = 0; i < uf.length; i++) {
			Homography.applyHomographyToPoint(h, uf[i], q);
			r[2 * i] = refPoints[i][0] - q[0];
			r[2 * i + 1] = refPoints[i][1] - q[1];
		}
		return r;
	}

	protected double[][] computeDistortion() {
		if (isCancelled()) return null;
		final double[] centre = GeometryUtils.imageCentre(frameWidth, frameHeight);
		final double radius = GeometryUtils.halfDiagonal(frameWidth, frameHeight);
		double[] refCentre = GeometryUtils.imageCentre(refWidth, refHeight);
		// The reference side is built with no terms (count 0), so it carries no distortion. It
		// uses the reference image's own centre and radius.
		double[] refSide = DistortionLeastSquares.radial(refCentre[0], refCentre[1], null, 0, 0, GeometryUtils.halfDiagonal(refWidth, refHeight));
		// Both models start from zero distortion. The free-centre model also starts with its
		// centre at the image centre.
		double[] start = freeCentre ? new double[] {centre[0], centre[1], 0, 0, 0} : new double[2];
		double[] p = DistortionLeastSquares.minimize(start, params -> residuals(distortion(params, centre, radius)), this);
		// A failed fit or a cancellation yields no result at all, not a partial one.
		if (p == null || isCancelled()) return null;
		double[] d = distortion(p, centre, radius);
		// Each axis is checked on its own against half the radius. For example, with a radius of
		// 2500 the centre may move up to 1250 px along x and along y. A centre outside that square
		// returns 99999 as the RMS without computing residuals.
		if (freeCentre && (Math.abs(d[0] - centre[0]) > 0.5 * radius || Math.abs(d[1] - centre[1]) > 0.5 * radius))
			return new double[][] {d, refSide, {99999d}};
		double[] r = residuals(d);
		// The residuals can still be null here if the homography fails for the final distortion.
		if (r == null) return null;
		return new double[][] {d, refSide, {DistortionLeastSquares.rms(r, 0, framePoints.length)}};
	}

	@Override
	public void done() {
		// The point arrays are released once the worker has finished, since a SwingWorker never
		// runs twice.
		refPoints = null;
		framePoints = null;
	}

	@Override
	protected Object doInBackground() {
		return computeDistortion();
	}
}
