package unnamed;

import org.ejml.simple.SimpleMatrix;

/**
 * Polynomial point mapping (x, y) -> (u, v) of degree 1 ("affine degree"), 2 ("2nd degree") or 4
 * ("4th degree"), fitted by least squares. The coefficient array holds the degree, the centre x
 * and y and the scale of the normalised input coordinates, then the coefficients of u and then of
 * v, one per monomial x^i y^j (i + j <= degree, ordered by i + j, then by falling i).
 */
public class PolynomialTransform {

	/**
	 * Fits the polynomial mapping the from points onto the to points (same length and order);
	 * returns null when the points do not determine it.
	 */
	public static double[] fit(double[][] from, double[][] to, String degreeName) {
		// Any name other than the two below fits degree 1.
		int degree = 1;
		if (degreeName.equals("2nd degree")) {
			degree = 2;
		} else if (degreeName.equals("4th degree")) {
			degree = 4;
		}
		// Monomial count of a two-variable polynomial: degree 1 gives 3, 2 gives 6, 4 gives 15;
		// fewer points cannot fix them.
		int terms = (degree + 1) * (degree + 2) / 2;
		if (from.length < terms) {
			return null;
		}
		// normalise the input to a mean distance of 1 around its centroid
		double[] centre = CoordinateTransforms.centroid(from);
		double meanDistance = GeometryUtils.meanDistance(from, centre);
		// Coincident points give a mean distance of 0; the scale then stays 1 instead of dividing
		// by zero.
		double scale = meanDistance > 0 ? 1.0 / meanDistance : 1.0;

		double[][] a = new double[from.length][];
		double[][] b = new double[from.length][2];
		for (int i = 0; i < from.length; i++) {
			a[i] = monomials((from[i][0] - centre[0]) * scale, (from[i][1] - centre[1]) * scale, degree, terms);
			b[i][0] = to[i][0];
			b[i][1] = to[i][1];
		}
		SimpleMatrix solution;
		try {
			// With more points than terms, solve returns the least squares fit; a singular system
			// throws and the fit yields null.
			solution = new SimpleMatrix(a).solve(new SimpleMatrix(b));
		} catch (RuntimeException e) {
			return null;
		}
		double[] coefficients = new double[4 + 2 * terms];
		coefficients[0] = degree;
		coefficients[1] = centre[0];
		coefficients[2] = centre[1];
		coefficients[3] = scale;
		for (int t = 0; t < terms; t++) {
			coefficients[4 + t] = solution.get(t, 0);
			coefficients[4 + terms + t] = solution.get(t, 1);
		}
		return coefficients;
	}

	/**
	 * Maps one point; input and output may be the same array.
	 */
	public static void apply(double[] coefficients, double[] input, double[] output) {
		int degree = (int) coefficients[0];
		int terms = (degree + 1) * (degree + 2) / 2;
		// The input is read fully here before output is written, which is why input and output may
		// alias.
		double[] m = monomials((input[0] - coefficients[1]) * coefficients[3], (input[1] - coefficients[2]) * coefficients[3], degree, terms);
		double u = 0;
		double v = 0;
		for (int t = 0; t < terms; t++) {
			u += coefficients[4 + t] * m[t];
			v += coefficients[4 + terms + t] * m[t];
		}
		output[0] = u;
		output[1] = v;
	}

	/**
	 * Maps every point of input into the rows of output.
	 */
	public static void apply(double[] coefficients, double[][] input, double[][] output) {
		for (int i = 0; i < input.length; i++) {
			apply(coefficients, input[i], output[i]);
		}
	}

	/**
	 * Order for degree 2: 1, x, y, x^2, xy, y^2; fit and apply must build the same order.
	 */
	private static double[] monomials(double x, double y, int degree, int terms) {
		double[] m = new double[terms];
		int t = 0;
		for (int n = 0; n <= degree; n++) {
			for (int i = n; i >= 0; i--) {
				m[t++] = Math.pow(x, i) * Math.pow(y, n - i);
			}
		}
		return m;
	}
}
