package unnamed;

/**
 * Thin plate spline evaluation with shared control points for the X and Y mappings.
 */
public class ThinPlateSpline {

    /**
     * Radial basis function U(r) = r^2 * log(r).
     * When r = 0, returns 0.
     */
    private static double radialBasis(final double[] p, final double[] q) {
        final double dx = p[0] - q[0];
        final double dy = p[1] - q[1];
        final double r2 = dx * dx + dy * dy;
        // The limit of r^2*log(r) as r goes to 0 is 0, so a control point returns 0 instead of
        // NaN.
        return (r2 == 0.0) ? 0.0 : (r2 * Math.log(Math.sqrt(r2)));
    }

    /**
     * Evaluates the combined TPS for X and Y at a single point.
     *
     * @param L the coefficient vector, X coefficients followed by Y coefficients
     * @param rawPoint the [x, y] coordinates to evaluate
     * @param rawIntersectionPoints the control points
     * @param result output array [xResult, yResult]
     */
    public static void evaluateSpline(final double[] L,
                                       final double[] rawPoint,
                                       final double[][] rawIntersectionPoints,
                                       final double[] result) {
        // L holds two halves of n+3 values each: n radial weights, then the constant, x and y
        // affine terms.
        final int numPoints = L.length / 2;
        // Example: L.length 16 gives 8 per axis and 5 control points.
        final int numControlPoints = numPoints - 3;

        // Initialize with affine component
        result[0] = L[numControlPoints]
                     + L[numControlPoints + 1] * rawPoint[0]
                     + L[numControlPoints + 2] * rawPoint[1];
        result[1] = L[numPoints + numControlPoints]
                     + L[numPoints + numControlPoints + 1] * rawPoint[0]
                     + L[numPoints + numControlPoints + 2] * rawPoint[1];

        // Add non-linear RBF component
        double nonLinearX = 0.0;
        double nonLinearY = 0.0;
        // Only the first numControlPoints entries of rawIntersectionPoints are used, so the array
        // must hold at least that many.
        for (int i = 0; i < numControlPoints; i++) {
            final double basisValue = radialBasis(rawIntersectionPoints[i], rawPoint);
            nonLinearX += L[i] * basisValue;
            nonLinearY += L[numPoints + i] * basisValue;
        }

        result[0] += nonLinearX;
        result[1] += nonLinearY;
    }
}
