package unnamed;

import javax.swing.SwingWorker;

/**
 * Multiple view DDC with camera calibration, all frames from one camera and optics: the model of
 * MultiViewCalibrationWorker (camera matrix fx, fy, cx, cy and three rotation angles per frame
 * pair, homography K R K^-1) with a radial distortion shared by all frames, fitted together by
 * least squares from the calibration's result. The simple model centres the distortion on the
 * principal point and has the terms r^2 and r^4; the complex model
 * (MultiViewComplexDistortionWorker) gives the distortion its own centre and adds r^6.
 *
 * The result: fx, fy, cx, cy at 0 to 3, the distortion centre at 4 and 5 (complex model only), the
 * six coefficients of r to r^6, the rotation angles, then the constant term, the normalising radius
 * and the RMS over all points in pixels as the last three values (99999 for a complex model whose
 * centre left the allowed region, half the normalising radius around the image centre).
 */
public class MultiViewSimpleDistortionWorker extends SwingWorker {

	private double[][][] refPoints;
	private double[][][] candPoints;
	private int width;
	private int height;
	// fx, fy, cx, cy, three angles per pair (MultiViewCalibrationWorker's result)
	private double[] calibrationData;
	// start values in the DistortionTransform layout, or null for no distortion
	private double[] initialDistortion;
	final boolean complex;

	public MultiViewSimpleDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] calibrationData, double[] initialDistortion) {
		this(refPoints, candPoints, width, height, calibrationData, initialDistortion, false);
	}

	protected MultiViewSimpleDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] calibrationData, double[] initialDistortion, boolean complex) {
		this.refPoints = refPoints;
		this.candPoints = candPoints;
		this.width = width;
		this.height = height;
		this.calibrationData = calibrationData;
		this.initialDistortion = initialDistortion;
		this.complex = complex;
	}

	/** Index of the first distortion parameter in the parameter vector. */
	private int distortionStart() {
		// The parameters are fx, fy, cx, cy, then three angles per pair. With 5 pairs the
		// distortion starts at 19.
		return 4 + 3 * refPoints.length;
	}

	/** The distortion of a parameter vector: [.. k1, k2] or [.. dcx, dcy, k1, k2, k3]. */
	private double[] distortion(double[] p, double radius) {
		int s = distortionStart();
		// Complex model: centre at s and s + 1, three coefficients from s + 2. Simple model: the
		// centre is the principal point p[2], p[3], with two coefficients from s.
		if (complex) return DistortionLeastSquares.radial(p[s], p[s + 1], p, s + 2, 3, radius);
		return DistortionLeastSquares.radial(p[2], p[3], p, s, 2, radius);
	}

	/** Homography K R K^-1 of pair j, with the rotation built as in MultiViewCalibrationWorker. */
	private static double[][] homography(double[] p, int j) {
		double[][] K = {{p[0], 0, p[2]}, {0, p[1], p[3]}, {0, 0, 1}};
		// This is the inverse of K with zero skew. fx and fy must not be 0.
		double[][] Ki = {{1 / p[0], 0, -p[2] / p[0]}, {0, 1 / p[1], -p[3] / p[1]}, {0, 0, 1}};
		double a = p[4 + j * 3];
		double b = p[5 + j * 3];
		double c = p[6 + j * 3];
		double[][] Rx = {{1, 0, 0}, {0, Math.cos(a), Math.sin(a)}, {0, -Math.sin(a), Math.cos(a)}};
		double[][] Ry = {{Math.cos(b), 0, -Math.sin(b)}, {0, 1, 0}, {Math.sin(b), 0, Math.cos(b)}};
		double[][] Rz = {{Math.cos(c), Math.sin(c), 0}, {-Math.sin(c), Math.cos(c), 0}, {0, 0, 1}};
		double[][] R = MatrixOperations.multiplyTransposed(Rz, MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false, false), null, false, false, false);
		return MatrixOperations.multiplyTransposed(K, MatrixOperations.multiplyTransposed(R, Ki, null, false, false, false), null, false, false, false);
	}

	/** Candidate points minus the undistorted reference points, projected and distorted back. */
	private double[] residuals(double[] p, double radius) {
		double[] d = distortion(p, radius);
		int count = 0;
		for (int j = 0; j < refPoints.length; j++) count += refPoints[j].length;
		// Two residuals (x, y) per point. refPoints[j] and candPoints[j] are paired by index and
		// must have the same length.
		double[] r = new double[2 * count];
		double[] u = new double[2];
		double[] q = new double[2];
		double[] m = new double[2];
		int k = 0;
		for (int j = 0; j < refPoints.length; j++) {
			double[][] h = homography(p, j);
			for (int i = 0; i < refPoints[j].length; i++) {
				DistortionTransform.applyRadial(d, refPoints[j][i], u);
				Homography.applyHomographyToPoint(h, u, q);
				DistortionLeastSquares.redistort(d, q, candPoints[j][i], m);
				r[k++] = candPoints[j][i][0] - m[0];
				r[k++] = candPoints[j][i][1] - m[1];
			}
		}
		return r;
	}

	protected double[] computeDistortion() {
		if (isCancelled()) return null;
		final double radius = GeometryUtils.halfDiagonal(width, height);
		int s = distortionStart();
		int terms = complex ? 3 : 2;
		// With 5 pairs the vector holds 21 values (simple) or 24 (complex). Coefficients left
		// unset start at 0, meaning no distortion.
		double[] start = new double[s + (complex ? 2 : 0) + terms];
		System.arraycopy(calibrationData, 0, start, 0, s);
		int k0 = s;
		if (complex) {
			// Without start values the distortion centre starts at the principal point.
			start[s] = initialDistortion != null ? initialDistortion[0] : calibrationData[2];
			start[s + 1] = initialDistortion != null ? initialDistortion[1] : calibrationData[3];
			k0 = s + 2;
		}
		if (initialDistortion != null)
			for (int t = 0; t < terms; t++) start[k0 + t] = initialDistortion[4 + 2 * t];
		double[] p = DistortionLeastSquares.minimize(start, params -> residuals(params, radius), this);
		if (p == null || isCancelled()) return null;
		double[] d = distortion(p, radius);
		double[] r = residuals(p, radius);
		int offset = complex ? 6 : 4;
		// With 5 pairs the result holds 4 + 6 + 15 + 3 = 28 values (simple) or 30 (complex).
		double[] result = new double[offset + 6 + 3 * refPoints.length + 3];
		System.arraycopy(p, 0, result, 0, 4);
		if (complex) {
			result[4] = d[0];
			result[5] = d[1];
		}
		// the coefficients of r to r^6 are d[3] to d[8]
		System.arraycopy(d, 3, result, offset, 6);
		System.arraycopy(p, 4, result, offset + 6, 3 * refPoints.length);
		result[result.length - 3] = d[2];
		result[result.length - 2] = d[9];
		// The sum over x and y residuals is divided by the point count, giving an RMS point
		// distance. With no points this is 0/0, which is NaN.
		result[result.length - 1] = Math.sqrt(DistortionLeastSquares.sumOfSquares(r) / (r.length / 2));
		// a distortion centre that left the allowed region makes the complex model unreliable: 99999 keeps it from being chosen
		double[] centre = GeometryUtils.imageCentre(width, height);
		// Each axis is checked on its own, so the allowed region is a square of half-side 0.5 *
		// radius.
		if (complex && (Math.abs(d[0] - centre[0]) > 0.5 * radius || Math.abs(d[1] - centre[1]) > 0.5 * radius))
			result[result.length - 1] = 99999d;
		return result;
	}

	@Override
	public void done() {
		// Drops the point sets and calibration once finished. The result stays with get().
		refPoints = null;
		candPoints = null;
		calibrationData = null;
	}

	@Override
	protected Object doInBackground() {
		return computeDistortion();
	}
}
