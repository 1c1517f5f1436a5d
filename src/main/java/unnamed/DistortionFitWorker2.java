/*
 * Fits, on a SwingWorker background thread, a planar homography plus a two-coefficient radial
 * distortion that carries matched source points onto target points. fitParameters rescales both
 * point sets about their image centres and seeds the homography from Homography.estimateHomography
 * on slightly distorted features. It then refines the ten parameters with a dogleg trust-region
 * loop that builds its Jacobian by central differences and judges each step with computeCost. The
 * result is mapped back to pixel units, scored with computeError and packed into a three-row
 * array, and done releases the point arrays once the work ends.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Holds the inputs for one fit; doInBackground hands back the array from fitParameters, or null
 * when the fit is cancelled or a solve step fails.
 */
public class DistortionFitWorker2 extends SwingWorker {
    /**
     * Matched pairs: row i of sourcePoints goes with row i of targetPoints, with x at index 0 and
     * y at index 1, so targetPoints needs at least as many rows as sourcePoints.
     */
    private double[][] sourcePoints;
    private double[][] targetPoints;
    /**
     * The source size gives the centre used as the distortion origin and the half diagonal used as
     * the unit radius; the target size only gives the target centre for scaling.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int targetWidth;
    private int targetHeight;

    public DistortionFitWorker2(double[][] sourcePoints, double[][] targetPoints, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    /**
     * Returns three rows: row 0 holds the distortion model, row 1 holds ten zeros in the fitted
     * case, and row 2 holds the error. Returns null if the worker is cancelled, the scale inverse
     * throws or the initial homography is null.
     */
    protected double[][] fitParameters() {
        // With ten or fewer pairs there is no fit: the stored Distortion.distortionParams array
        // goes into both rows as the same reference, and -1 marks the error as absent.
        if (sourcePoints.length <= 10) {
            double[][] result = new double[3][];
            result[0] = Distortion.distortionParams;
            result[1] = Distortion.distortionParams;
            result[2] = new double[1];
            result[2][0] = -1.0;
            return result;
        } else {
            // param format:
            // 8 homography parameters ((0,0) -> (2,2)), followed by two radial distortion coefficients
            double[][] params = new double[10][1];
            // Divisor for the smallest finite-difference step; it stays at 1, so that floor is
            // 1e-5.
            double lambda = 1.0;

            // scale features and targets so that they have an average norm of 1;
            // then solve for homography, then solve for distortion and homography
            // jointly
            double[] centerInitA = GeometryUtils.imageCentre(sourceWidth, sourceHeight);
            // a rescales source coordinates so the GeometryUtils.meanDistance value about the
            // centre becomes 1; with a mean of 500 pixels, a = 0.002 and a point 1000 pixels out
            // lands at 2.
            double a = 1.0 / GeometryUtils.meanDistance(sourcePoints, centerInitA);

            double[][] m1 = new double[][]{{a, 0.0, 0.0}, {0.0, a, 0.0}, {0.0, 0.0, 1.0}};
            // Kept so that the source scaling can be undone when the result goes back to pixel
            // units.
            SimpleMatrix scaleA1 = new SimpleMatrix(m1);

            // Homogeneous copy with w = 1, so the 3x3 scale matrix can act on it.
            double[][] points = new double[sourcePoints.length][3];

            for (int i = 0; i < sourcePoints.length; ++i) {
                points[i][0] = sourcePoints[i][0];
                points[i][1] = sourcePoints[i][1];
                points[i][2] = 1.0;
            }

            points = MatrixOperations.transformPoints(m1, points);

            // Centre and radius scale by the same a, so r / radius, and with it each point's
            // distortion weight, is unchanged by the scaling; this is why k1 and k2 carry over to
            // pixel units at the end.
            double[] center = new double[]{a * centerInitA[0], a * centerInitA[1]};
            double radius = a * GeometryUtils.halfDiagonal(sourceWidth, sourceHeight);

            // Target points get their own factor b about the target centre, so the homography is
            // fitted between two unit-scale sets.
            double[] centerInitB = GeometryUtils.imageCentre(this.targetWidth, this.targetHeight);
            double b = 1.0 / GeometryUtils.meanDistance(targetPoints, centerInitB);

            double[][] m2 = new double[][]{{b, 0.0, 0.0}, {0.0, b, 0.0}, {0.0, 0.0, 1.0}};
            SimpleMatrix scaleB1;
            try {
                // The inverse diag(1/b, 1/b, 1) later returns fitted target coordinates to pixels;
                // if the inversion throws, the fit ends with null.
                scaleB1 = new SimpleMatrix(m2).invert();
            } catch (SingularMatrixException e) {
                return null;
            }

            double[][] initialPoints = new double[targetPoints.length][3];

            for (int i = 0; i < targetPoints.length; ++i) {
                initialPoints[i][0] = targetPoints[i][0];
                initialPoints[i][1] = targetPoints[i][1];
                initialPoints[i][2] = 1.0;
            }

            initialPoints = MatrixOperations.transformPoints(m2, initialPoints);

            // k1 and k2 start small but nonzero, so their relative finite-difference steps are
            // nonzero from the first iteration.
            params[8][0] = 1.0E-4;
            params[9][0] = 1.0E-4;
            // first, fit a plain homography to the features with the small
            // initial distortion applied
            double[][] distortedFeatures = new double[points.length][2];
            double[][] targets = new double[initialPoints.length][2];
            // The weight 1 - k1 - k2 + k1 r^2 + k2 r^4 equals 1 at r = 1, so points on the
            // half-diagonal circle stay fixed; with both terms at 1e-4, a point at the centre is
            // scaled by 0.9998.
            double baseScale = 1.0 - params[8][0] - params[9][0];

            for (int i = 0; i < points.length; ++i) {
                double dx = points[i][0] - center[0];
                double dy = points[i][1] - center[1];
                double r = Math.sqrt(dx * dx + dy * dy) / radius;
                double weight = baseScale + params[8][0] * r * r + params[9][0] * r * r * r * r;
                distortedFeatures[i][0] = weight * dx + center[0];
                distortedFeatures[i][1] = weight * dy + center[1];
                targets[i][0] = initialPoints[i][0];
                targets[i][1] = initialPoints[i][1];
            }

            // If no homography can be estimated (a null result), the whole fit returns null.
            double[][] currentTransform = Homography.estimateHomography(
                    distortedFeatures, targets);
            if (currentTransform == null) {
                return null;
            }

            // Only h00..h21 become free parameters; h22 keeps the estimate's value through the
            // whole refinement, which removes the homography's overall scale freedom.
            params[0][0] = currentTransform[0][0];
            params[1][0] = currentTransform[0][1];
            params[2][0] = currentTransform[0][2];
            params[3][0] = currentTransform[1][0];
            params[4][0] = currentTransform[1][1];
            params[5][0] = currentTransform[1][2];
            params[6][0] = currentTransform[2][0];
            params[7][0] = currentTransform[2][1];
            double h22 = currentTransform[2][2];

            // next, refine homography and distortion jointly with a dogleg
            // trust-region iteration
            double curParams = computeError(points, initialPoints, params, center[0], center[1], h22, radius);
            double epsilonStep = 1.0E-5;
            // Trust-region size, compared against the GeometryUtils.sumSquaredXNorm value of each
            // step and grown or shrunk according to rho.
            double kappaMax = 0.001;
            if (isCancelled()) {
                return null;
            }

            // At most 10000 iterations; cancellation is polled between the heavy phases, so a
            // cancelled worker stops soon and returns null.
            for (int iterCount = 0; iterCount < 10000; iterCount++) {
                if (isCancelled()) {
                    return null;
                }

                // RMS error before this step, kept to measure the relative change once a step is
                // accepted.
                double curParams1 = curParams;
                // Residuals are target minus projection, interleaved: row 2i holds the x error of
                // point i and row 2i+1 holds its y error.
                double[][] residualMatrix = new double[2 * points.length][1];
                double iterBaseScale = 1.0 - params[8][0] - params[9][0];

                for (int i = 0; i < points.length; ++i) {
                    double dx = points[i][0] - center[0];
                    double dy = points[i][1] - center[1];
                    double r = Math.sqrt(dx * dx + dy * dy) / radius;
                    double weight = iterBaseScale + params[8][0] * r * r + params[9][0] * r * r * r * r;
                    double x = weight * dx + center[0];
                    double y = weight * dy + center[1];
                    double lambda2 = params[6][0] * x + params[7][0] * y + h22;
                    double u = (params[0][0] * x + params[1][0] * y + params[2][0]) / lambda2;
                    double v = (params[3][0] * x + params[4][0] * y + params[5][0]) / lambda2;
                    residualMatrix[2 * i][0] = initialPoints[i][0] - u;
                    residualMatrix[2 * i + 1][0] = initialPoints[i][1] - v;
                }

                if (isCancelled()) {
                    return null;
                }

                // Jacobian of the projection, by central differences per parameter
                double[][] J_homography = new double[2 * points.length][10];

                for (int i = 0; i < points.length; ++i) {
                    double d1 = 1.0 - params[8][0] - params[9][0];
                    double dx = points[i][0] - center[0];
                    double dy = points[i][1] - center[1];
                    double r = Math.sqrt(dx * dx + dy * dy) / radius;
                    double k1Term = params[8][0] * r * r;
                    double d2 = params[9][0] * r * r * r * r;
                    double weight = d1 + k1Term + d2;
                    double x = weight * dx + center[0];
                    double y = weight * dy + center[1];
                    double w = params[6][0] * x + params[7][0] * y + h22;

                    // The step is relative to the parameter and floored at 1e-5: a parameter of 3
                    // gets a step of 3e-5, and a parameter of 0 gets 1e-5.
                    double h0Step = Math.max(Math.abs(params[0][0]) * epsilonStep, epsilonStep / lambda);
                    double h0Plus = ((params[0][0] + h0Step) * x + params[1][0] * y + params[2][0]) / w;
                    double h0Minus = ((params[0][0] - h0Step) * x + params[1][0] * y + params[2][0]) / w;
                    J_homography[2 * i][0] = (h0Plus - h0Minus) / (2.0 * h0Step);

                    double h1Step = Math.max(Math.abs(params[1][0]) * epsilonStep, epsilonStep / lambda);
                    double h1Plus = (params[0][0] * x + (params[1][0] + h1Step) * y + params[2][0]) / w;
                    double h1Minus = (params[0][0] * x + (params[1][0] - h1Step) * y + params[2][0]) / w;
                    J_homography[2 * i][1] = (h1Plus - h1Minus) / (2.0 * h1Step);

                    double h2Step = Math.max(Math.abs(params[2][0]) * epsilonStep, epsilonStep / lambda);
                    double h2Plus = (params[0][0] * x + params[1][0] * y + (params[2][0] + h2Step)) / w;
                    double h2Minus = (params[0][0] * x + params[1][0] * y + (params[2][0] - h2Step)) / w;
                    J_homography[2 * i][2] = (h2Plus - h2Minus) / (2.0 * h2Step);

                    double h3Step = Math.max(Math.abs(params[3][0]) * epsilonStep, epsilonStep / lambda);
                    double h3Plus = ((params[3][0] + h3Step) * x + params[4][0] * y + params[5][0]) / w;
                    double h3Minus = ((params[3][0] - h3Step) * x + params[4][0] * y + params[5][0]) / w;
                    J_homography[2 * i + 1][3] = (h3Plus - h3Minus) / (2.0 * h3Step);

                    double h4Step = Math.max(Math.abs(params[4][0]) * epsilonStep, epsilonStep / lambda);
                    double h4Plus = (params[3][0] * x + (params[4][0] + h4Step) * y + params[5][0]) / w;
                    double h4Minus = (params[3][0] * x + (params[4][0] - h4Step) * y + params[5][0]) / w;
                    J_homography[2 * i + 1][4] = (h4Plus - h4Minus) / (2.0 * h4Step);

                    double h5Step = Math.max(Math.abs(params[5][0]) * epsilonStep, epsilonStep / lambda);
                    double h5Plus = (params[3][0] * x + params[4][0] * y + (params[5][0] + h5Step)) / w;
                    double h5Minus = (params[3][0] * x + params[4][0] * y + (params[5][0] - h5Step)) / w;
                    J_homography[2 * i + 1][5] = (h5Plus - h5Minus) / (2.0 * h5Step);

                    // h6 and h7 sit in the shared denominator, so both u and v change and both
                    // rows get entries.
                    double h6Step = Math.max(Math.abs(params[6][0]) * epsilonStep, epsilonStep / lambda);
                    double w6Plus = (params[6][0] + h6Step) * x + params[7][0] * y + h22;
                    double u6Plus = (params[0][0] * x + params[1][0] * y + params[2][0]) / w6Plus;
                    double v6Plus = (params[3][0] * x + params[4][0] * y + params[5][0]) / w6Plus;
                    double w6Minus = (params[6][0] - h6Step) * x + params[7][0] * y + h22;
                    double u6Minus = (params[0][0] * x + params[1][0] * y + params[2][0]) / w6Minus;
                    double v6Minus = (params[3][0] * x + params[4][0] * y + params[5][0]) / w6Minus;
                    J_homography[2 * i][6] = (u6Plus - u6Minus) / (2.0 * h6Step);
                    J_homography[2 * i + 1][6] = (v6Plus - v6Minus) / (2.0 * h6Step);

                    double h7Step = Math.max(Math.abs(params[7][0]) * epsilonStep, epsilonStep / lambda);
                    double w7Plus = params[6][0] * x + (params[7][0] + h7Step) * y + h22;
                    double u7Plus = (params[0][0] * x + params[1][0] * y + params[2][0]) / w7Plus;
                    double v7Plus = (params[3][0] * x + params[4][0] * y + params[5][0]) / w7Plus;
                    double w7Minus = params[6][0] * x + (params[7][0] - h7Step) * y + h22;
                    double u7Minus = (params[0][0] * x + params[1][0] * y + params[2][0]) / w7Minus;
                    double v7Minus = (params[3][0] * x + params[4][0] * y + params[5][0]) / w7Minus;
                    J_homography[2 * i][7] = (u7Plus - u7Minus) / (2.0 * h7Step);
                    J_homography[2 * i + 1][7] = (v7Plus - v7Minus) / (2.0 * h7Step);

                    // A central-difference step relative to the value would be zero when k1 is
                    // zero, so a fixed step of epsilonStep / lambda (1e-5) is used then. The
                    // homography steps h0Step..h7Step use that value as a lower bound, so a zero
                    // or tiny entry still gets a usable step.
                    double k1Step = params[8][0] * epsilonStep;
                    if (k1Step == 0.0) {
                        k1Step = epsilonStep / lambda;
                    }

                    // The perturbed k1 enters both the constant term and the r^2 term, as in the
                    // weight formula, so the derivative keeps the weight pinned to 1 at r = 1.
                    double sc1 = 1.0 - (params[8][0] + k1Step) - params[9][0] + (params[8][0] + k1Step) * r * r + d2;
                    double x1 = sc1 * dx + center[0];
                    double y1 = sc1 * dy + center[1];
                    double dof = params[6][0] * x1 + params[7][0] * y1 + h22;
                    double k1UPlus = (params[0][0] * x1 + params[1][0] * y1 + params[2][0]) / dof;
                    double k1VPlus = (params[3][0] * x1 + params[4][0] * y1 + params[5][0]) / dof;
                    double sc1Minus = 1.0 - (params[8][0] - k1Step) - params[9][0] + (params[8][0] - k1Step) * r * r + d2;
                    double x1Minus = sc1Minus * dx + center[0];
                    double y1Minus = sc1Minus * dy + center[1];
                    double dofMinus = params[6][0] * x1Minus + params[7][0] * y1Minus + h22;
                    double k1UMinus = (params[0][0] * x1Minus + params[1][0] * y1Minus + params[2][0]) / dofMinus;
                    double k1VMinus = (params[3][0] * x1Minus + params[4][0] * y1Minus + params[5][0]) / dofMinus;
                    J_homography[2 * i][8] = (k1UPlus - k1UMinus) / (2.0 * k1Step);
                    J_homography[2 * i + 1][8] = (k1VPlus - k1VMinus) / (2.0 * k1Step);

                    // Same scheme as for k1, here applied to the constant and r^4 terms.
                    double k2Step = params[9][0] * epsilonStep;
                    if (k2Step == 0.0) {
                        k2Step = epsilonStep / lambda;
                    }

                    double sc2Base = 1.0 - params[8][0] - (params[9][0] + k2Step);
                    double k1Part = params[8][0] * r * r;
                    double sc2 = sc2Base + k1Part + (params[9][0] + k2Step) * r * r * r * r;
                    double x2 = sc2 * dx + center[0];
                    double y2 = sc2 * dy + center[1];
                    double dof2 = params[6][0] * x2 + params[7][0] * y2 + h22;
                    double k2UPlus = (params[0][0] * x2 + params[1][0] * y2 + params[2][0]) / dof2;
                    double k2VPlus = (params[3][0] * x2 + params[4][0] * y2 + params[5][0]) / dof2;
                    double sc2Minus = 1.0 - params[8][0] - (params[9][0] - k2Step) + k1Part + (params[9][0] - k2Step) * r * r * r * r;
                    double x2Minus = sc2Minus * dx + center[0];
                    double y2Minus = sc2Minus * dy + center[1];
                    double dof2Minus = params[6][0] * x2Minus + params[7][0] * y2Minus + h22;
                    double k2UMinus = (params[0][0] * x2Minus + params[1][0] * y2Minus + params[2][0]) / dof2Minus;
                    double k2VMinus = (params[3][0] * x2Minus + params[4][0] * y2Minus + params[5][0]) / dof2Minus;
                    J_homography[2 * i][9] = (k2UPlus - k2UMinus) / (2.0 * k2Step);
                    J_homography[2 * i + 1][9] = (k2VPlus - k2VMinus) / (2.0 * k2Step);
                }

                if (isCancelled()) {
                    return null;
                }

                // The products follow their names: gradient from JT and the residuals, fTf from
                // the gradient with itself, JTJ from the Jacobian, and gJg from the gradient, JTJ
                // and the gradient again; their [0][0] entries feed the Cauchy step.
                double[][] JT = MatrixOperations.transpose(J_homography);
                double[][] gradient = MatrixOperations.multiplyTransposed(JT, residualMatrix, null, false, false, true);
                double[][] gradientT = MatrixOperations.transpose(gradient);
                double[][] fTf = MatrixOperations.multiplyTransposed(gradientT, gradient, null, false, false, true);
                double[][] JTJ = MatrixOperations.multiplyTransposed(J_homography, null, JT, true, false, true);
                double[][] gJg = MatrixOperations.multiplyTransposed(gradientT, MatrixOperations.multiplyTransposed(JTJ, gradient, null, false, false, true), null, false, false, true);

                // steepest-descent (Cauchy) step
                double[][] scaledStep = new double[params.length][1];

                for (int j = 0; j < params.length; ++j) {
                    // The factor fTf / gJg minimizes the quadratic model along the gradient, and
                    // each parameter's step is that factor times its gradient entry.
                    scaledStep[j][0] = -(fTf[0][0] / gJg[0][0]) * gradient[j][0];
                }

                double scaledStepNorm = GeometryUtils.sumSquaredXNorm(scaledStep);
                boolean invertible = true;
                // A null inverse marks JTJ as singular, and then only the Cauchy step is used.
                double[][] inverseJTJ = MatrixOperations.inverse(JTJ);
                if (inverseJTJ == null) {
                    invertible = false;
                }

                double[][] dampedStep = new double[params.length][1];
                if (invertible) {
                    // Gauss-Newton step, combined with the Cauchy step by dogleg
                    double[][] gaussNewtonStep = MatrixOperations.multiplyTransposed(inverseJTJ, gradient, null, false, false, true);

                    for (int j = 0; j < params.length; ++j) {
                        gaussNewtonStep[j][0] = -gaussNewtonStep[j][0];
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // If the Cauchy step already reaches the trust size, it is shrunk to that size
                    // and the Gauss-Newton step is not used.
                    if (scaledStepNorm >= kappaMax) {
                        double alpha = kappaMax / scaledStepNorm;

                        for (int j = 0; j < params.length; ++j) {
                            dampedStep[j][0] = alpha * scaledStep[j][0];
                        }
                    } else {
                        double[][] nl = new double[params.length][1];

                        for (int j = 0; j < params.length; ++j) {
                            nl[j][0] = gaussNewtonStep[j][0] - scaledStep[j][0];
                        }

                        // alpha_dog - 1 is the fraction of the way from the Cauchy step toward the
                        // Gauss-Newton step, capped at reaching it. With kappaMax 0.001, a Cauchy
                        // value of 0.0004 and an nl value of 0.0003, alpha_dog = 3, capped to 2,
                        // which gives the full Gauss-Newton step; with an nl value of 0.0012 it is
                        // 1.5, halfway.
                        double alpha_dog = (kappaMax - scaledStepNorm) / GeometryUtils.sumSquaredXNorm(nl) + 1.0;
                        if (alpha_dog > 2.0) {
                            alpha_dog = 2.0;
                        }

                        for (int j = 0; j < params.length; ++j) {
                            dampedStep[j][0] = scaledStep[j][0] + (alpha_dog - 1.0) * nl[j][0];
                        }
                    }
                } else {
                    if (isCancelled()) {
                        return null;
                    }

                    double alpha;
                    // Without an inverse, the Cauchy step is clipped to kappaMax, or used
                    // unchanged (alpha 1) when it already lies inside.
                    if (scaledStepNorm >= kappaMax) {
                        alpha = kappaMax / scaledStepNorm;

                        for (int j = 0; j < params.length; ++j) {
                            dampedStep[j][0] = alpha * scaledStep[j][0];
                        }
                    } else {
                        alpha = 1.0;

                        for (int j = 0; j < params.length; ++j) {
                            dampedStep[j][0] = alpha * scaledStep[j][0];
                        }
                    }
                }

                double[][] stepT = MatrixOperations.transpose(dampedStep);
                double[][] gradientTerm = MatrixOperations.multiplyTransposed(stepT, gradient, null, false, false, true);
                double[][] Jdy = MatrixOperations.multiplyTransposed(stepT, MatrixOperations.multiplyTransposed(JTJ, dampedStep, null, false, false, true), null, false, false, true);
                // The quadratic model's predicted drop for the chosen step s is -g^T s - s^T JTJ s
                // / 2.
                double predictedReduction = -gradientTerm[0][0] - 0.5 * Jdy[0][0];
                double[][] hnew = new double[params.length][params[0].length];

                for (int j = 0; j < dampedStep.length; ++j) {
                    // Candidate parameters; params itself stays as it is until the step is
                    // accepted.
                    hnew[j][0] = params[j][0] - dampedStep[j][0];
                }

                if (isCancelled()) {
                    return null;
                }

                // ratio of actual to predicted cost reduction
                double rho = (computeCost(points, initialPoints, params, center[0], center[1], h22, radius)
                        - computeCost(points, initialPoints, hnew, center[0], center[1], h22, radius)) / predictedReduction;
                // A rho above 0.25 accepts the candidate, and above 0.75 the trust size also
                // doubles; otherwise the candidate is dropped and the size is halved. For example,
                // an actual drop of 0.8 against a predicted 1.0 gives rho = 0.8, so the step is
                // accepted and the size doubles.
                if (rho > 0.25) {
                    curParams = computeError(points, initialPoints, hnew, center[0], center[1], h22, radius);
                    if (rho > 0.75) {
                        kappaMax *= 2.0;
                    }

                    params = hnew;
                    // Stops once the RMS error changes by less than one part in ten million
                    // between accepted steps.
                    if (Math.abs((curParams - curParams1) / curParams) < 1.0E-7) {
                        break;
                    }
                } else {
                    kappaMax /= 2.0;
                    if (kappaMax < 1.0E-10) {
                        break;
                    }
                }
            }

            // restore points in original space
            double[][] h1 = new double[][]{{params[0][0], params[1][0], params[2][0]}, {params[3][0], params[4][0], params[5][0]}, {params[6][0], params[7][0], h22}};
            // Composes scaleB1 * H * scaleA1: source pixels are scaled by a, mapped, and then the
            // target scaling is undone, which gives a homography between pixel coordinates.
            SimpleMatrix H1 = scaleB1.mult(new SimpleMatrix(h1)).mult(scaleA1);
            double[][] restored = MatrixOperations.toArray(H1);
            double[][] finalParams = new double[params.length][1];
            finalParams[0][0] = restored[0][0];
            finalParams[1][0] = restored[0][1];
            finalParams[2][0] = restored[0][2];
            finalParams[3][0] = restored[1][0];
            finalParams[4][0] = restored[1][1];
            finalParams[5][0] = restored[1][2];
            finalParams[6][0] = restored[2][0];
            finalParams[7][0] = restored[2][1];
            double finalH22 = restored[2][2];
            // Centre and radius return to pixels by dividing by a; k1 and k2 are copied as they
            // are, since the weight depends only on r / radius.
            double x_c = center[0] / a;
            double y_c = center[1] / a;
            double scale = radius / a;
            finalParams[8][0] = params[8][0];
            finalParams[9][0] = params[9][0];

            // The error is computed on the raw pixel points with the restored model, so it is an
            // RMS distance in target pixels.
            double error = computeError(sourcePoints, targetPoints, finalParams, x_c, y_c, finalH22, scale);
            // Row 0 packs the centre, the constant term, k1 at index 4, k2 at index 6 and the
            // radius at index 9; indices 3, 5, 7 and 8 stay zero.
            double[][] best = new double[3][];
            best[0] = new double[10];
            best[1] = new double[10];
            best[2] = new double[1];
            best[2][0] = error;
            best[0][0] = x_c;
            best[0][1] = y_c;
            best[0][2] = 1.0 - finalParams[8][0] - finalParams[9][0];
            best[0][3] = 0.0;
            best[0][4] = finalParams[8][0];
            best[0][5] = 0.0;
            best[0][6] = finalParams[9][0];
            best[0][9] = scale;
            return best;
        }
    }

    /**
     * Root-mean-square reprojection distance: each point is scaled about (xc, yc) by 1 - k1 - k2 +
     * k1 s^2 + k2 s^4, with s = r / radius, then projected through params[0..7] with lambda as h22
     * and compared with its target. Residuals of length 3 and 4 give sqrt((9 + 16) / 2) ≈ 3.54;
     * with no points the result is 0/0, which is NaN.
     */
    private static double computeError(double[][] points, double[][] targets, double[][] params, double xc, double yc, double lambda, double radius) {
        double[][] allFeatures = new double[points.length][2];
        // The constant 1 of the weight formula, which makes the weight equal 1 at s = 1.
        double kappaMax = 1.0;
        double[] feat = null;
        double[] targ = null;
        double e = 0.0;

        double weight;
        for(int i = 0; i < points.length; ++i) {
            feat = new double[]{points[i][0] - xc, points[i][1] - yc};
            double r = Math.sqrt(feat[0] * feat[0] + feat[1] * feat[1]);
            weight = r / radius;
            weight = kappaMax - params[8][0] - params[9][0] + params[8][0] * weight * weight + params[9][0] * weight * weight * weight * weight;
            allFeatures[i][0] = weight * feat[0] + xc;
            allFeatures[i][1] = weight * feat[1] + yc;
            double dof = params[6][0] * allFeatures[i][0] + params[7][0] * allFeatures[i][1] + lambda;
            targ = new double[]{(params[0][0] * allFeatures[i][0] + params[1][0] * allFeatures[i][1] + params[2][0]) / dof, (params[3][0] * allFeatures[i][0] + params[4][0] * allFeatures[i][1] + params[5][0]) / dof};
            double ex = targets[i][0] - targ[0];
            double ey = targets[i][1] - targ[1];
            e += ex * ex + ey * ey;
        }

        e = Math.sqrt(e / (double)points.length);
        return e;
    }

    /**
     * Half the sum of squared residuals under the same model as computeError, neither averaged nor
     * rooted, so the difference between two parameter sets matches the 0.5 |r|^2 model behind
     * predictedReduction.
     */
    private static double computeCost(double[][] points, double[][] targets, double[][] params, double xc, double yc, double lambda, double radius) {
        double kappaMax = 1.0;
        double e = 0.0;

        for(int i = 0; i < points.length; ++i) {

            double[] feat = new double[]{points[i][0] - xc, points[i][1] - yc};
            double r = Math.sqrt(feat[0] * feat[0] + feat[1] * feat[1]);
            double weight = r / radius;
            weight = kappaMax - params[8][0] - params[9][0] + params[8][0] * weight * weight + params[9][0] * weight * weight * weight * weight;
            double[] allFeatures = new double[]{weight * feat[0] + xc, weight * feat[1] + yc};
            double dof = params[6][0] * allFeatures[0] + params[7][0] * allFeatures[1] + lambda;
            double[] targ = new double[]{(params[0][0] * allFeatures[0] + params[1][0] * allFeatures[1] + params[2][0]) / dof, (params[3][0] * allFeatures[0] + params[4][0] * allFeatures[1] + params[5][0]) / dof};
            double ex = targets[i][0] - targ[0];
            double ey = targets[i][1] - targ[1];
            e = e + ex * ex + ey * ey;
        }

        return e*0.5;
    }

    /**
     * Runs after doInBackground ends or is cancelled, and drops the references to the point
     * arrays.
     */
    @Override
    public void done() {
        this.sourcePoints = null;
        this.targetPoints = null;
    }

    /**
     * Runs the fit off the event thread; the returned array, or null, becomes the value that get()
     * reports.
     */
    @Override
    protected Object doInBackground() {
        return this.fitParameters();
    }
}
