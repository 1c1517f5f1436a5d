package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * This class sets up and executes, in the background, a non-linear optimization that fits a homography with radial
 * distortion to two control point sets. The solution is found with a trust-region minimization of the squared
 * projection error, and the fitted distortion parameters are returned together with the remaining RMS error.
 */
public class WarpFitter extends SwingWorker
{
    private double[][] srcPoints, dstPoints;
    private int srcX, srcY, dstX, dstY;

    public WarpFitter(double[][] srcPoints, double[][] dstPoints, int srcX, int srcY, int dstX, int dstY)
    {
        this.srcPoints = srcPoints;
        this.dstPoints = dstPoints;
        this.srcX = srcX;
        this.srcY = srcY;
        this.dstX = dstX;
        this.dstY = dstY;
    }

    protected double[][] fitWarp()
    {
        // At most 12 pairs are rejected: 12 parameters need more than 12 points, and the -1 error
        // marks the result as unusable.
        if (srcPoints.length <= 12)
            return new double[][] {Distortion.distortionParams, Distortion.distortionParams, {-1d}};

        // =======================================================
        // ==================== Initialization ===================
        // =======================================================

        // Parameter vector: homography entries 0-7, distortion center 8-9, radial coefficients 10-11
        double[][] x = new double[12][1];

        // Fallback divisor for zero-sized distortion steps
        double projectiveTerm = 1;

        // Center of the source domain
        double[] srcCenter = GeometryUtils.imageCentre(srcX, srcY);

        // Normalize the source point domain to a unit mean distance from its center
        double srcScalar = 1 / GeometryUtils.meanDistance(srcPoints, srcCenter);

        // Initialize matrix to perform the normalization operation described above, in matrix form for speed
        double[][] normalize = {
                {srcScalar, 0, 0},
                {0, srcScalar, 0},
                {0, 0, 1}
        };

        SimpleMatrix normalize0 = new SimpleMatrix(normalize);

        // Homogeneous coordinates of the source points
        double[][] normalizedSourcePoints = new double[srcPoints.length][3];

        for (int i = 0; i < srcPoints.length; i++)
        {
            normalizedSourcePoints[i][0] = srcPoints[i][0];
            normalizedSourcePoints[i][1] = srcPoints[i][1];
            normalizedSourcePoints[i][2] = 1d;
        }

        normalizedSourcePoints = MatrixOperations.transformPoints(normalize, normalizedSourcePoints);

        // Repeat the above steps for the target points
        SimpleMatrix normalize1 = null;

        double[] dstCenter = GeometryUtils.imageCentre(dstX, dstY);

        // Tracks whether normalize is singular, and thus not invertible
        boolean singularInverse = false;

        // A zero mean distance makes the scalar infinite; the inversion below guards only against
        // a singular matrix, not this case.
        double dstScalar = 1 / GeometryUtils.meanDistance(dstPoints, dstCenter);

        double[][] unnormalized = {
                {dstScalar, 0, 0},
                {0, dstScalar, 0},
                {0, 0, 1}
        };

        try
        {
            // normalize1 is the inverse of the target normalization, applied after the fit to map
            // results back to pixel coordinates.
            normalize1 = new SimpleMatrix(unnormalized).invert();
        }
        catch (SingularMatrixException sie)
        {
            // normalize1 is singular
            singularInverse = true;
        }

        // Returns null instead of a result array; callers must handle both null and the sentinel
        // arrays.
        if (singularInverse)
            return null;

        // Homogeneous coordinates of the target points
        double[][] normalizedDstPoints = new double[dstPoints.length][3];

        for (int i = 0; i < dstPoints.length; i++)
        {
            normalizedDstPoints[i][0] = dstPoints[i][0];
            normalizedDstPoints[i][1] = dstPoints[i][1];
            normalizedDstPoints[i][2] = 1d;
        }

        normalizedDstPoints = MatrixOperations.transformPoints(unnormalized, normalizedDstPoints);

        // Fill homographic matrix H and radial distortion vector RD with initial parameters

        // Normalized diagonal, used to scale the distortion radius
        double radius = srcScalar * GeometryUtils.halfDiagonal(srcX, srcY);
        double u;

        // Center of the radial distortion
        x[8][0] = srcScalar * srcCenter[0];
        x[9][0] = srcScalar * srcCenter[1];

        // Distortion parameters
        x[10][0] = 0.0001;
        x[11][0] = 0.0001;

        double minX = x[8][0] - 0.5 * radius;
        double maxX = x[8][0] + 0.5 * radius;
        double minY = x[9][0] - 0.5 * radius;
        double maxY = x[9][0] + 0.5 * radius;

        // Storage for source points with the initial distortion applied, and the matching target points
        double[][] nonLinXY = new double[normalizedSourcePoints.length][2];
        double[][] homXY = new double[normalizedDstPoints.length][2];

        double rx, ry, temp;
        double r;

        // ==============================================================================
        // ==================== Main Loop - Points Used To Fit Actual ===================
        // ==============================================================================

        temp = 1 - x[10][0] - x[11][0];

        for (int i = 0; i < normalizedSourcePoints.length; i++)
        {
            rx = normalizedSourcePoints[i][0] - x[8][0];
            ry = normalizedSourcePoints[i][1] - x[9][0];
            r = Math.sqrt(rx * rx + ry * ry) / radius;
            u = temp + x[10][0] * r * r + x[11][0] * r * r * r * r;
            nonLinXY[i][0] = (u * rx + x[8][0]);
            nonLinXY[i][1] = (u * ry + x[9][0]);
            homXY[i][0] = normalizedDstPoints[i][0];
            homXY[i][1] = normalizedDstPoints[i][1];
        }

        // The initial homography is fitted to the already distorted source points, so it starts
        // consistent with the starting distortion.
        double[][] h = Homography.estimateHomography(nonLinXY, homXY);

        // Escape, unable to calculate a projection matrix for the initial point set with radial offset included
        if (h == null)
            return null;

        // Store h row by row in x, keeping h[2][2] apart as z
        x[0][0] = h[0][0];
        x[1][0] = h[0][1];
        x[2][0] = h[0][2];
        x[3][0] = h[1][0];
        x[4][0] = h[1][1];
        x[5][0] = h[1][2];
        x[6][0] = h[2][0];
        x[7][0] = h[2][1];
        // z is held fixed during optimization and is not in the 12-parameter vector, which fixes
        // the projective scale of H.
        double z = h[2][2];

        // Allocate storage for optimization parameters
        double[][] xIJ, deltaX;

        // Starting RMS error in normalized units; lastError takes this value before the first
        // convergence check.
        double error = rmsError(normalizedSourcePoints, normalizedDstPoints, x, z, radius);

        // Constants for the optimization
        double dx = 0.00001;
        double mu = 0.001;

        double lastError = error;

        if (isCancelled())
            return null;

        // Create and allocate storage arrays for use during the iterative solution
        double A[][], dS[][];
        double[][] g;
        double[][] d, x1;

        // At most 10000 iterations; each rebuilds the residuals and Jacobian from the current x,
        // so every early return leaves no partial state.
        for (int i = 0; i < 10000; i++)
        {
            if (isCancelled())
                return null;

            // r_i_prev, used to monitor improvement and check for convergence
            lastError = error;

            // Residuals between the target points and the projected source points
            xIJ = new double[normalizedSourcePoints.length * 2][1];

            temp = 1 - x[10][0] - x[11][0];

            for (int j = 0; j < normalizedSourcePoints.length; j++)
            {
                rx = normalizedSourcePoints[j][0] - x[8][0];
                ry = normalizedSourcePoints[j][1] - x[9][0];
                r = Math.sqrt(rx * rx + ry * ry) / radius;
                u = temp + x[10][0] * r * r + x[11][0] * r * r * r * r;
                double px = u * rx + x[8][0];
                double py = u * ry + x[9][0];
                double w = x[6][0] * px + x[7][0] * py + z;
                xIJ[j * 2][0] = normalizedDstPoints[j][0] - (x[0][0] * px + x[1][0] * py + x[2][0]) / w;
                xIJ[j * 2 + 1][0] = normalizedDstPoints[j][1] - (x[3][0] * px + x[4][0] * py + x[5][0]) / w;
            }

            if (isCancelled())
                return null;

            // Jacobian of the projected points = KJ, by central differences
            double[][] KJ = new double[normalizedSourcePoints.length * 2][12];

            for (int j = 0; j < normalizedSourcePoints.length; j++)
            {
                double px, py, w, step, plusU, plusV, minusU, minusV, pw;
                double sx, sy, sr, su, qx, qy, quadratic, quartic;

                temp = 1 - x[10][0] - x[11][0];
                rx = normalizedSourcePoints[j][0] - x[8][0];
                ry = normalizedSourcePoints[j][1] - x[9][0];
                r = Math.sqrt(rx * rx + ry * ry) / radius;
                u = temp + x[10][0] * r * r + x[11][0] * r * r * r * r;
                px = u * rx + x[8][0];
                py = u * ry + x[9][0];
                w = x[6][0] * px + x[7][0] * py + z;

                // Dx(e1) scalar
                step = Math.max(Math.abs(x[0][0]) * dx, dx);
                // These entries are linear in the parameter, so the central difference equals the
                // exact derivative up to rounding.
                plusU = ((x[0][0] + step) * px + x[1][0] * py + x[2][0]) / w;
                minusU = ((x[0][0] - step) * px + x[1][0] * py + x[2][0]) / w;
                KJ[j * 2][0] = (plusU - minusU) / (2 * step);

                // Dx(e2) scalar
                step = Math.max(Math.abs(x[1][0]) * dx, dx);
                plusU = (x[0][0] * px + (x[1][0] + step) * py + x[2][0]) / w;
                minusU = (x[0][0] * px + (x[1][0] - step) * py + x[2][0]) / w;
                KJ[j * 2][1] = (plusU - minusU) / (2 * step);

                // Dx(e3) scalar
                step = Math.max(Math.abs(x[2][0]) * dx, dx);
                plusU = (x[0][0] * px + x[1][0] * py + (x[2][0] + step)) / w;
                minusU = (x[0][0] * px + x[1][0] * py + (x[2][0] - step)) / w;
                KJ[j * 2][2] = (plusU - minusU) / (2 * step);

                // Dx(e4) scalar
                step = Math.max(Math.abs(x[3][0]) * dx, dx);
                plusV = ((x[3][0] + step) * px + x[4][0] * py + x[5][0]) / w;
                minusV = ((x[3][0] - step) * px + x[4][0] * py + x[5][0]) / w;
                KJ[j * 2 + 1][3] = (plusV - minusV) / (2 * step);

                // Dx(e5) scalar
                step = Math.max(Math.abs(x[4][0]) * dx, dx);
                plusV = (x[3][0] * px + (x[4][0] + step) * py + x[5][0]) / w;
                minusV = (x[3][0] * px + (x[4][0] - step) * py + x[5][0]) / w;
                KJ[j * 2 + 1][4] = (plusV - minusV) / (2 * step);

                // Dx(e6) scalar
                step = Math.max(Math.abs(x[5][0]) * dx, dx);
                plusV = (x[3][0] * px + x[4][0] * py + (x[5][0] + step)) / w;
                minusV = (x[3][0] * px + x[4][0] * py + (x[5][0] - step)) / w;
                KJ[j * 2 + 1][5] = (plusV - minusV) / (2 * step);

                // Dx(e7) scalar
                step = Math.max(Math.abs(x[6][0]) * dx, dx);
                // Perturbing the denominator terms changes w, so both u and v rows get a
                // derivative for e7 and e8.
                pw = (x[6][0] + step) * px + x[7][0] * py + z;
                // First term of d(u, v)/d(e7)
                plusU = (x[0][0] * px + x[1][0] * py + x[2][0]) / pw;
                plusV = (x[3][0] * px + x[4][0] * py + x[5][0]) / pw;
                pw = (x[6][0] - step) * px + x[7][0] * py + z;
                // Second term
                minusU = (x[0][0] * px + x[1][0] * py + x[2][0]) / pw;
                minusV = (x[3][0] * px + x[4][0] * py + x[5][0]) / pw;
                KJ[j * 2][6] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][6] = (plusV - minusV) / (2 * step);

                // Dx(e8) scalar
                step = Math.max(Math.abs(x[7][0]) * dx, dx);
                pw = x[6][0] * px + (x[7][0] + step) * py + z;
                // First term of d(u, v)/d(e8)
                plusU = (x[0][0] * px + x[1][0] * py + x[2][0]) / pw;
                plusV = (x[3][0] * px + x[4][0] * py + x[5][0]) / pw;
                pw = x[6][0] * px + (x[7][0] - step) * py + z;
                // Second term
                minusU = (x[0][0] * px + x[1][0] * py + x[2][0]) / pw;
                minusV = (x[3][0] * px + x[4][0] * py + x[5][0]) / pw;
                KJ[j * 2][7] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][7] = (plusV - minusV) / (2 * step);

                // Dx(e9) scalar
                step = x[8][0] * dx;
                // Moving the distortion center changes both the radius and the offset added back,
                // so the whole distortion is recomputed; ry is reused since only the x coordinate
                // of the center moves.
                sx = normalizedSourcePoints[j][0] - (x[8][0] + step);
                sr = Math.sqrt(sx * sx + ry * ry) / radius;
                su = temp + x[10][0] * sr * sr + x[11][0] * sr * sr * sr * sr;
                qx = su * sx + (x[8][0] + step);
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // First term of d(u, v)/d(e9)
                plusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                plusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                sx = normalizedSourcePoints[j][0] - (x[8][0] - step);
                sr = Math.sqrt(sx * sx + ry * ry) / radius;
                su = temp + x[10][0] * sr * sr + x[11][0] * sr * sr * sr * sr;
                qx = su * sx + (x[8][0] - step);
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // Second term
                minusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                minusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                KJ[j * 2][8] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][8] = (plusV - minusV) / (2 * step);

                // Dx(e10) scalar
                step = x[9][0] * dx;
                sy = normalizedSourcePoints[j][1] - (x[9][0] + step);
                // rx is reused since only the y coordinate of the center moves here.
                sr = Math.sqrt(rx * rx + sy * sy) / radius;
                su = temp + x[10][0] * sr * sr + x[11][0] * sr * sr * sr * sr;
                qx = su * rx + x[8][0];
                qy = su * sy + (x[9][0] + step);
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // First term of d(u, v)/d(e10)
                plusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                plusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                sy = normalizedSourcePoints[j][1] - (x[9][0] - step);
                sr = Math.sqrt(rx * rx + sy * sy) / radius;
                su = temp + x[10][0] * sr * sr + x[11][0] * sr * sr * sr * sr;
                qx = su * rx + x[8][0];
                qy = su * sy + (x[9][0] - step);
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // Second term
                minusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                minusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                KJ[j * 2][9] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][9] = (plusV - minusV) / (2 * step);

                // Dx(lambda) scalar
                step = x[10][0] * dx;

                // A zero coefficient gives no step, so fall back to an absolute one
                if (step == 0)
                    step = dx / projectiveTerm;
                quartic = x[11][0] * r * r * r * r;
                // The constant term 1 - lambda - gamma is perturbed together with lambda so that u
                // stays 1 at r = 1, matching the model used everywhere else.
                su = 1 - (x[10][0] + step) - x[11][0] + (x[10][0] + step) * r * r + quartic;
                qx = su * rx + x[8][0];
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // First term of d(u, v)/d(lambda)
                plusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                plusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                su = 1 - (x[10][0] - step) - x[11][0] + (x[10][0] - step) * r * r + quartic;
                qx = su * rx + x[8][0];
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // Second term
                minusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                minusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                KJ[j * 2][10] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][10] = (plusV - minusV) / (2 * step);

                // Dx(gamma) scalar
                step = x[11][0] * dx;

                // A zero coefficient gives no step, so fall back to an absolute one
                if (step == 0)
                    step = dx / projectiveTerm;

                quadratic = x[10][0] * r * r;
                su = 1 - x[10][0] - (x[11][0] + step) + quadratic + (x[11][0] + step) * r * r * r * r;
                qx = su * rx + x[8][0];
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // First term of d(u, v)/d(gamma)
                plusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                plusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                su = 1 - x[10][0] - (x[11][0] - step) + quadratic + (x[11][0] - step) * r * r * r * r;
                qx = su * rx + x[8][0];
                qy = su * ry + x[9][0];
                pw = x[6][0] * qx + x[7][0] * qy + z;
                // Second term
                minusU = (x[0][0] * qx + x[1][0] * qy + x[2][0]) / pw;
                minusV = (x[3][0] * qx + x[4][0] * qy + x[5][0]) / pw;
                KJ[j * 2][11] = (plusU - minusU) / (2 * step);
                KJ[j * 2 + 1][11] = (plusV - minusV) / (2 * step);
            }

            if (isCancelled())
                return null;

            double[][] KJT = MatrixOperations.transpose(KJ);
            double[][] KJTxIJ = MatrixOperations.multiplyTransposed(KJT, xIJ, null, false, false, true);
            double[][] xIJT = MatrixOperations.transpose(KJTxIJ);

            // temp is reused here as the scalar g'g (the squared gradient norm) for the Cauchy
            // step length; it no longer holds 1 - lambda - gamma until the next iteration resets
            // it.
            temp = MatrixOperations.multiplyTransposed(xIJT, KJTxIJ, null, false, false, true)[0][0];
            A = MatrixOperations.multiplyTransposed(KJ, null, KJT, true, false, true);
            // ax is the scalar g'Ag, the curvature along the gradient; g'g / g'Ag is the exact
            // minimizing step length along the gradient under the quadratic model.
            double[][] ax = MatrixOperations.multiplyTransposed(xIJT, MatrixOperations.multiplyTransposed(A, KJTxIJ, null, false, false, true), null, false, false, true);

            // Steepest-descent step (Cauchy point)
            g = new double[x.length][1];

            for (int j = 0; j < x.length; j++)
                g[j][0] = -(temp / ax[0][0]) * KJTxIJ[j][0];

            // gNorm comes from GeometryUtils.sumSquaredXNorm and is compared straight against mu,
            // so mu acts as the trust-region bound on the same measure as this norm.
            double gNorm = GeometryUtils.sumSquaredXNorm(g);

            // Use a Gauss-Newton step if the normal matrix can be inverted
            boolean haveNonlinearInverse = true;

            // A is the Gauss-Newton normal matrix J'J; MatrixOperations.inverse returns null when
            // it cannot be inverted, in which case only the gradient step is used.
            deltaX = MatrixOperations.inverse(A);

            if (deltaX == null)
                haveNonlinearInverse = false;

            d = new double[g.length][1];

            if (haveNonlinearInverse)
            {
                // Gauss-Newton step
                x1 = MatrixOperations.multiplyTransposed(deltaX, KJTxIJ, null, false, false, true);

                for (int j = 0; j < x.length; j++)
                    x1[j][0] = -x1[j][0];

                if (isCancelled())
                    return null;

                // If the gradient takes us outside of the trust region
                if (gNorm >= mu)
                {
                    // Scale the steepest-descent step to the trust region
                    double scale = mu / gNorm;
                    for (int j2 = 0; j2 < x.length; j2++)
                        d[j2][0] = scale * g[j2][0];
                }
                else
                {
                    double[][] leg = new double[x.length][1];

                    for (int j2 = 0; j2 < x.length; j2++)
                        leg[j2][0] = x1[j2][0] - g[j2][0];

                    // The +1 offset means the amount taken along the leg is legScale - 1, the
                    // trust-region slack (mu - gNorm) divided by the squared leg norm; for example
                    // mu = 0.001, gNorm = 0.0004 and a squared leg norm of 0.002 give legScale =
                    // 1.3, so 30% of the leg is added.
                    double legScale = (mu - gNorm) / GeometryUtils.sumSquaredXNorm(leg) + 1;
                    // Capping legScale at 2 bounds the move along the leg to at most one full leg
                    // length, so with legScale - 1 at most 1 the step never passes the
                    // Gauss-Newton point x1.
                    if (legScale > 2)
                        legScale = 2;

                    // d stores the dog-leg step between the steepest-descent and Gauss-Newton steps
                    for (int j2 = 0; j2 < x.length; j2++)
                        d[j2][0] = g[j2][0] + (legScale - 1) * leg[j2][0];
                }
            }
            else
            {
                if (isCancelled())
                    return null;

                // Can't long-jump, so step along the steepest-descent direction
                if (gNorm >= mu)
                {
                    // Scale the step to the trust region
                    double scale = mu / gNorm;
                    for (int j2 = 0; j2 < x.length; j2++)
                        d[j2][0] = scale * g[j2][0];
                }
                else
                {
                    double scale = 1;
                    for (int j2 = 0; j2 < x.length; j2++)
                        d[j2][0] = scale * g[j2][0];
                }
            }

            // Use the quadratic model to predict the error reduction of the step
            x1 = MatrixOperations.transpose(d);
            double[][] dY = MatrixOperations.multiplyTransposed(x1, KJTxIJ, null, false, false, true);
            dS = MatrixOperations.multiplyTransposed(x1, MatrixOperations.multiplyTransposed(A, d, null, false, false, true), null, false, false, true);

            // Predicted reduction of the half squared error under the model; r1 below divides by
            // it, so a zero prediction gives an infinite or NaN ratio.
            double deltaErrorEst = -dY[0][0] - 0.5 * dS[0][0];

            // Parameters are updated as x - d, so d holds the negated step; the
            // predicted-reduction sign above matches this convention.
            double[][] d1X = new double[x.length][x[0].length];
            for (int j = 0; j < d.length; j++)
                d1X[j][0] = x[j][0] - d[j][0];

            if (isCancelled())
                return null;

            // Use measured error vs predicted error in running out from x to see whether it's working
            double r1 = (halfSquaredError(normalizedSourcePoints, normalizedDstPoints, x, z, radius) - halfSquaredError(normalizedSourcePoints, normalizedDstPoints, d1X, z, radius)) / deltaErrorEst;

            if (r1 > 0.25)
            {
                error = rmsError(normalizedSourcePoints, normalizedDstPoints, d1X, z, radius);

                if (r1 > 0.75)
                    mu *= 2;

                // Change x to x'
                x = d1X;

                // Is the distortion center out of the allowed region, if so return a high-error result (effectively
                // telling the optimizer that this configuration is unreliable)
                if (x[8][0] < minX | x[8][0] > maxX | x[9][0] < minY | x[9][0] > maxY)
                    return new double[][] {Distortion.distortionParams, {0d}, {99999d}};

                // Relative change test; an error of exactly 0 divides by zero, and NaN compares
                // false, so neither case breaks here.
                if (Math.abs((error - lastError) / error) < 0.000001)
                    break;
            }
            else
            {
                mu /= 2;
                // If the trust region is too small then stop further optimization - this also handles the case of
                // successive "very bad" iterations
                if (mu < 0.000001)
                    break;
            }
        }

        // ================================================================================
        // ===================== Modulate The Translation Parameters ======================
        // ========================= And Reshape The Optimized Matrix =====================
        // ================================================================================

        double[][] unpacked = new double[3][3];
        unpacked[0][0] = x[0][0];
        unpacked[0][1] = x[1][0];
        unpacked[0][2] = x[2][0];
        unpacked[1][0] = x[3][0];
        unpacked[1][1] = x[4][0];
        unpacked[1][2] = x[5][0];
        unpacked[2][0] = x[6][0];
        unpacked[2][1] = x[7][0];
        unpacked[2][2] = z;
        // The fitted H maps normalized source points to normalized targets; the pixel homography
        // is inverse(Nd) * H * Ns.
        SimpleMatrix optimizedResults = normalize1.mult(new SimpleMatrix(unpacked));

        optimizedResults = optimizedResults.mult(normalize0);

        // Parameters mapped back to the original coordinates
        unpacked = MatrixOperations.toArray(optimizedResults);
        double[][] denormalized = new double[x.length][1];
        denormalized[0][0] = unpacked[0][0];
        denormalized[1][0] = unpacked[0][1];
        denormalized[2][0] = unpacked[0][2];
        denormalized[3][0] = unpacked[1][0];
        denormalized[4][0] = unpacked[1][1];
        denormalized[5][0] = unpacked[1][2];
        denormalized[6][0] = unpacked[2][0];
        denormalized[7][0] = unpacked[2][1];
        z = unpacked[2][2];

        // Undo the normalization of the distortion center and radius
        denormalized[8][0] = x[8][0] / srcScalar;
        denormalized[9][0] = x[9][0] / srcScalar;
        double srcRadius = radius / srcScalar;

        // Assign the distortion parameters
        denormalized[10][0] = x[10][0];
        denormalized[11][0] = x[11][0];

        // The final error is measured in original pixel units with the denormalized parameters,
        // unlike the normalized errors used inside the loop.
        double finalError = rmsError(srcPoints, dstPoints, denormalized, z, srcRadius);

        // Return the distortion parameters, an empty row and the remaining error
        double[] distortion = new double[10];
        distortion[0] = denormalized[8][0];
        distortion[1] = denormalized[9][0];
        distortion[2] = 1 - denormalized[10][0] - denormalized[11][0];
        distortion[4] = denormalized[10][0];
        distortion[6] = denormalized[11][0];
        distortion[9] = srcRadius;
        return new double[][] {distortion, new double[10], {finalError}};
    }

    /**
     * Root mean square reprojection error over all pairs; an empty point set divides by zero and
     * gives NaN.
     */
    private static double rmsError(double[][] srcPoints, double[][] dstPoints, double[][] x, double z, double diagonal)
    {
        double rx, ry, u, v, w, temp;
        double r;
        double sum = 0;

        temp = 1 - x[10][0] - x[11][0];

        for (int i = 0; i < srcPoints.length; i++)
        {
            rx = srcPoints[i][0] - x[8][0];
            ry = srcPoints[i][1] - x[9][0];
            r = Math.sqrt(rx * rx + ry * ry) / diagonal;
            u = temp + x[10][0] * r * r + x[11][0] * r * r * r * r;
            rx = u * rx + x[8][0];
            ry = u * ry + x[9][0];
            w = x[6][0] * rx + x[7][0] * ry + z;
            u = (x[0][0] * rx + x[1][0] * ry + x[2][0]) / w;
            v = (x[3][0] * rx + x[4][0] * ry + x[5][0]) / w;
            rx = dstPoints[i][0] - u;
            ry = dstPoints[i][1] - v;
            sum += (rx * rx + ry * ry);
        }
        sum = Math.sqrt(sum / srcPoints.length);
        return sum;
    }

    /**
     * Half the sum of squared residuals, which is the cost the quadratic model in the loop
     * predicts.
     */
    private static double halfSquaredError(double[][] srcPoints, double[][] dstPoints, double[][] x, double z, double diagonal)
    {
        double rx, ry, u, v, w, temp;
        double r;
        double sum = 0;

        temp = 1 - x[10][0] - x[11][0];

        for (int i = 0; i < srcPoints.length; i++)
        {
            rx = srcPoints[i][0] - x[8][0];
            ry = srcPoints[i][1] - x[9][0];
            r = Math.sqrt(rx * rx + ry * ry) / diagonal;
            u = temp + x[10][0] * r * r + x[11][0] * r * r * r * r;
            rx = u * rx + x[8][0];
            ry = u * ry + x[9][0];
            w = x[6][0] * rx + x[7][0] * ry + z;
            u = (x[0][0] * rx + x[1][0] * ry + x[2][0]) / w;
            v = (x[3][0] * rx + x[4][0] * ry + x[5][0]) / w;
            rx = dstPoints[i][0] - u;
            ry = dstPoints[i][1] - v;
            sum = sum + rx * rx + ry * ry;
        }
        return 0.5 * sum;
    }

    @Override
    public void done()
    {
        // Releases the point arrays after completion; fitWarp must not be run again on this
        // instance.
        srcPoints = null;
        dstPoints = null;
    }

    @Override
    protected Object doInBackground()
    {
        return fitWarp();
    }
}
