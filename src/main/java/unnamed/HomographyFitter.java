/*
 * Fits, on a SwingWorker background thread, a projective mapping plus one radial distortion
 * coefficient k between two matched point lists. estimateHomography scales each list about its
 * image centre and distorts both with a starting k. It takes a linear start from
 * Homography.estimateHomography, then refines eight matrix entries and k with a dogleg
 * trust-region loop over numeric derivatives, keeping the bottom-right entry H22 fixed. rmsError
 * and halfSquaredError share the loop's forward model: distort the source point, apply the matrix,
 * then divide out the target point's own distortion. Cancellation is polled between stages, and
 * done drops the input arrays once the worker finishes.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * The worker's result is the double[][] built by estimateHomography, or null on cancellation or a
 * failed fit; because the SwingWorker type is raw, callers receive it as Object.
 */
public class HomographyFitter extends SwingWorker {
    /**
     * Rows of x, y pairs, matched by index with targetPoints; the fit indexes both with the source
     * length, so targetPoints needs at least as many rows.
     */
    private double[][] sourcePoints;
    private double[][] targetPoints;
    /**
     * The four centre fields go to GeometryUtils.imageCentre for the distortion centre and to
     * GeometryUtils.halfDiagonal for the radius that distances are divided by.
     */
    private int sourceCenterX;
    private int sourceCenterY;
    private int targetCenterX;
    private int targetCenterY;


    /**
     * Stores the given array references as they are; nothing is read until doInBackground runs.
     */
    public HomographyFitter(double[][] sourcePoints, double[][] targetPoints,
                            int sourceCenterX, int sourceCenterY,
                            int targetCenterX, int targetCenterY) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.sourceCenterX = sourceCenterX;
        this.sourceCenterY = sourceCenterY;
        this.targetCenterX = targetCenterX;
        this.targetCenterY = targetCenterY;
    }

    /**
     * Fits a 3 x 3 homography together with a radial distortion parameter using a trust-region algorithm, using the
     * Hessian when it is invertible.
     *
     * @return The distortion parameters of the source and target points and the RMS error, or null if cancelled or
     * the fit fails.
     */
    protected double[][] estimateHomography() {
        // The loop fits 9 parameters from 2 residuals per pair, so ten or fewer pairs skip the fit
        // and return the default distortion parameters for both sides with -1 in place of an RMS
        // error.
        if (sourcePoints.length <= 10) {
            return new double[][]{Distortion.distortionParams, Distortion.distortionParams, new double[]{-1d}};
        }

        // tolerance1 bounds the relative change in RMS error that ends the loop, eps1 sets the
        // finite-difference steps, and maxStepSize is the starting trust-region radius lambda.
        double tolerance1 = 1e-07;      // for convergence
        double eps1 = 0.00001;           // for numerical differentiation
        int iterCutoff = 10000;
        double maxStepSize = 0.001;         // initial trust region radius

        // Now set up the problem.
        int numFitParams = 9;
        // Column vector of parameters: rows 0 to 7 hold the matrix entries in row-major order
        // without H22, and row 8 holds k.
        double[][] fitParams = new double[numFitParams][1];

        // Scale the images.
        double factor = 1d;
        double[] sourceCenter = GeometryUtils.imageCentre(sourceCenterX, sourceCenterY);
        // The scale is the reciprocal of GeometryUtils.meanDistance for the source points about
        // their centre; for example a value of 250 gives 0.004.
        double scaleFactor = factor / GeometryUtils.meanDistance(sourcePoints, sourceCenter);
        // A is a uniform scale with no translation; the off-diagonal cells not set here stay 0
        // from array creation. sourceTransfoMatrix keeps it so the fitted matrix can be mapped
        // back to pixel units at the end.
        double[][] A = new double[3][3];
        A[0][0] = scaleFactor;
        A[1][1] = scaleFactor;
        A[2][2] = 1d;
        A[0][2] = 0d;
        A[1][2] = 0d;
        SimpleMatrix sourceTransfoMatrix = new SimpleMatrix(A);

        // Each point gets w = 1 so the 3x3 matrix A can act on it.
        double[][] homogeneousMatrix = new double[sourcePoints.length][3];
        for (int i = 0; i < sourcePoints.length; i++) {
            homogeneousMatrix[i][0] = sourcePoints[i][0];
            homogeneousMatrix[i][1] = sourcePoints[i][1];
            homogeneousMatrix[i][2] = 1d;
        }

        double[][] normalizedThisPoints = MatrixOperations.transformPoints(A, homogeneousMatrix);
        homogeneousMatrix = null;

        // The centre and radius are scaled by the same factor so the distortion is computed in the
        // same frame as the normalised points.
        double centerThisX = scaleFactor * sourceCenter[0];
        double centerThisY = scaleFactor * sourceCenter[1];
        double normRadiusThis = scaleFactor * GeometryUtils.halfDiagonal(sourceCenterX, sourceCenterY);

        double[] targetCenter = GeometryUtils.imageCentre(targetCenterX, targetCenterY);
        double targetScaleFactor = factor / GeometryUtils.meanDistance(targetPoints, targetCenter);
        double[][] B = new double[3][3];
        B[0][0] = targetScaleFactor;
        B[1][1] = targetScaleFactor;
        B[2][2] = 1d;
        B[0][2] = 0d;
        B[1][2] = 0d;
        SimpleMatrix targetTransfoMatrix = new SimpleMatrix(B);
        SimpleMatrix B2;
        // B is inverted now so a singular case returns null before any fitting work; B2 later
        // turns the fitted matrix's output back into target pixel coordinates.
        try {
            B2 = targetTransfoMatrix.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        homogeneousMatrix = new double[targetPoints.length][3];
        for (int i = 0; i < targetPoints.length; i++) {
            homogeneousMatrix[i][0] = targetPoints[i][0];
            homogeneousMatrix[i][1] = targetPoints[i][1];
            homogeneousMatrix[i][2] = 1d;
        }

        double[][] normalizedThatPoints = MatrixOperations.transformPoints(B, homogeneousMatrix);
        homogeneousMatrix = null;

        double centerThatX = targetScaleFactor * targetCenter[0];
        double centerThatY = targetScaleFactor * targetCenter[1];
        double normRadiusThat = targetScaleFactor * GeometryUtils.halfDiagonal(targetCenterX, targetCenterY);

        // Starting value of k.
        fitParams[8][0] = 0.0001;

        double[][] normalizedThisPointsTransformed = new double[normalizedThisPoints.length][2];
        double[][] normalizedThatPointsTransformed = new double[normalizedThatPoints.length][2];
        // Holds 1 - k, so fd = (1 - k) + k r^2 equals 1 at r = 1 and points on the normalising
        // radius do not move; with k = 0.0001 and r = 0.5, fd = 0.9999 + 0.000025 = 0.999925.
        double maxStepJump = 1.0 - fitParams[8][0];
        // Both lists are distorted with the same k about their own centres before the linear
        // estimate.
        for (int i = 0; i < normalizedThisPoints.length; i++) {
            double x = normalizedThisPoints[i][0] - centerThisX;
            double y = normalizedThisPoints[i][1] - centerThisY;
            double r = Math.sqrt(x * x + y * y) / normRadiusThis;
            double fd = maxStepJump + fitParams[8][0] * r * r;
            normalizedThisPointsTransformed[i][0] = fd * x + centerThisX;
            normalizedThisPointsTransformed[i][1] = fd * y + centerThisY;
            x = normalizedThatPoints[i][0] - centerThatX;
            y = normalizedThatPoints[i][1] - centerThatY;
            r = Math.sqrt(x * x + y * y) / normRadiusThat;
            fd = maxStepJump + fitParams[8][0] * r * r;
            normalizedThatPointsTransformed[i][0] = fd * x + centerThatX;
            normalizedThatPointsTransformed[i][1] = fd * y + centerThatY;
        }

        // The linear estimate sees distorted points, matching the model the loop refines; a null
        // estimate ends the fit with null.
        double[][] Href = Homography.estimateHomography(normalizedThisPointsTransformed, normalizedThatPointsTransformed);
        normalizedThisPointsTransformed = null;
        normalizedThatPointsTransformed = null;
        if (Href == null) {
            return null;
        }

        fitParams[0][0] = Href[0][0];
        fitParams[1][0] = Href[0][1];
        fitParams[2][0] = Href[0][2];
        fitParams[3][0] = Href[1][0];
        fitParams[4][0] = Href[1][1];
        fitParams[5][0] = Href[1][2];
        fitParams[6][0] = Href[2][0];
        fitParams[7][0] = Href[2][1];
        // H22 is taken out and never changed by the loop, which fixes the overall scale of the
        // matrix, so only the other eight entries and k are fitted.
        double H22 = Href[2][2];
        Href = null;    // garbage collect


        // Now do non-linear least squares trust-region fitting.
        double lambda = maxStepSize;

        // Baseline RMS error for the first relative-change test; rmsError changes only when a step
        // is accepted.
        double rmsError = rmsError(normalizedThisPoints, normalizedThatPoints, fitParams, centerThisX, centerThisY,
                centerThatX, centerThatY, H22, normRadiusThis, normRadiusThat);

        if (isCancelled()) {
            return null;
        }

        // Each pass builds residuals and the Jacobian, chooses a step inside radius lambda, and
        // accepts or rejects it by comparing the actual error drop with the drop the quadratic
        // model predicts.
        for (int iter = 0; iter < iterCutoff; iter++) {
            if (isCancelled()) {
                return null;
            }
            double prevRmsError = rmsError;

            // Residuals are interleaved, x in row 2i and y in row 2i + 1, each being observed
            // target minus predicted target.
            double[][] residuals = new double[2 * normalizedThisPoints.length][1];
            maxStepJump = 1.0 - fitParams[8][0];
            for (int i = 0; i < normalizedThisPoints.length; i++) {
                double x = normalizedThisPoints[i][0] - centerThisX;
                double y = normalizedThisPoints[i][1] - centerThisY;
                double r = Math.sqrt(x * x + y * y) / normRadiusThis;
                double fd = maxStepJump + fitParams[8][0] * r * r;
                x = fd * x + centerThisX;
                y = fd * y + centerThisY;

                // The target point's own radius sets fdStar, and the prediction is divided by it
                // about the target centre, so k acts on both sides of the match.
                double xx = normalizedThatPoints[i][0] - centerThatX;
                double yy = normalizedThatPoints[i][1] - centerThatY;
                double rStar = Math.sqrt(xx * xx + yy * yy) / normRadiusThat;
                double fdStar = maxStepJump + fitParams[8][0] * rStar * rStar;
                double D = fitParams[6][0] * x + fitParams[7][0] * y + H22;
                double predictedX = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerThatX)
                        / fdStar
                        + centerThatX;
                double predictedY = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerThatY)
                        / fdStar
                        + centerThatY;
                residuals[2 * i][0] = normalizedThatPoints[i][0] - predictedX;
                residuals[2 * i + 1][0] = normalizedThatPoints[i][1] - predictedY;
            }

            if (isCancelled()) {
                return null;
            }

            // Compute the Jacobian matrix. &#8706;f/&#8706;p
            double[][] jacobian = new double[2 * normalizedThisPoints.length][numFitParams];
            // Rows follow the residual layout, and each entry is the derivative of the predicted
            // coordinate, not of the residual, with respect to one parameter.
            for (int i = 0; i < normalizedThisPoints.length; i++) {
                maxStepJump = 1.0 - fitParams[8][0];
                double x = normalizedThisPoints[i][0] - centerThisX;
                double y = normalizedThisPoints[i][1] - centerThisY;
                double r = Math.sqrt(x * x + y * y) / normRadiusThis;
                double fd = maxStepJump + fitParams[8][0] * r * r;
                x = fd * x + centerThisX;
                y = fd * y + centerThisY;

                double xx = normalizedThatPoints[i][0] - centerThatX;
                double yy = normalizedThatPoints[i][1] - centerThatY;
                double rStar = Math.sqrt(xx * xx + yy * yy) / normRadiusThat;
                double fdStar = maxStepJump + fitParams[8][0] * rStar * rStar;
                double D = fitParams[6][0] * x + fitParams[7][0] * y + H22;

                // Central differences with a step relative to each parameter, with eps1 as the
                // lower bound of the homography steps, so a zero or tiny entry still gets a usable
                // step; parameter 8 falls back to an absolute step when its step is 0.
                double difference = Math.max(eps1 * Math.abs(fitParams[0][0]), eps1);
                // Parameters 0 to 2 only enter the x prediction, so their y rows stay 0; for
                // parameter 2 the quotient works out to 1 / (D * fdStar).
                jacobian[i * 2][0] = (((fitParams[0][0] + difference) * x + fitParams[1][0] * y + fitParams[2][0]) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][0] -= (((fitParams[0][0] - difference) * x + fitParams[1][0] * y + fitParams[2][0]) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][0] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[1][0]), eps1);
                jacobian[i * 2][1] = ((fitParams[0][0] * x + (fitParams[1][0] + difference) * y + fitParams[2][0]) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][1] -= ((fitParams[0][0] * x + (fitParams[1][0] - difference) * y + fitParams[2][0]) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][1] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[2][0]), eps1);
                jacobian[i * 2][2] = ((fitParams[0][0] * x + fitParams[1][0] * y + (fitParams[2][0] + difference)) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][2] -= ((fitParams[0][0] * x + fitParams[1][0] * y + (fitParams[2][0] - difference)) / D
                        - centerThatX) / fdStar + centerThatX;
                jacobian[i * 2][2] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[3][0]), eps1);
                // Likewise parameters 3 to 5 only enter the y prediction, leaving their x rows at
                // 0.
                jacobian[i * 2 + 1][3] = (((fitParams[3][0] + difference) * x + fitParams[4][0] * y + fitParams[5][0]) /
                        D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][3] -= (((fitParams[3][0] - difference) * x + fitParams[4][0] * y + fitParams[5][0])
                        / D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][3] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[4][0]), eps1);
                jacobian[i * 2 + 1][4] = ((fitParams[3][0] * x + (fitParams[4][0] + difference) * y + fitParams[5][0]) /
                        D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][4] -= ((fitParams[3][0] * x + (fitParams[4][0] - difference) * y + fitParams[5][0])
                        / D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][4] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[5][0]), eps1);
                jacobian[i * 2 + 1][5] = ((fitParams[3][0] * x + fitParams[4][0] * y + (fitParams[5][0] + difference)) /
                        D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][5] -= ((fitParams[3][0] * x + fitParams[4][0] * y + (fitParams[5][0] - difference))
                        / D - centerThatY) / fdStar + centerThatY;
                jacobian[i * 2 + 1][5] /= (2 * difference);

                difference = Math.max(eps1 * Math.abs(fitParams[6][0]), eps1);
                // Parameters 6 and 7 sit in the denominator D and change both the x and y
                // predictions, so both rows are filled from predictions made with a perturbed D.
                double dOld = D;
                D = (fitParams[6][0] + difference) * x + fitParams[7][0] * y + H22;
                double xPredicted = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerThatX) / fdStar
                        + centerThatX;
                double yPredicted = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerThatY) / fdStar
                        + centerThatY;
                jacobian[i * 2][6] = xPredicted;
                jacobian[i * 2 + 1][6] = yPredicted;
                D = ((fitParams[6][0] - difference) * x + fitParams[7][0] * y + H22);
                xPredicted = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerThatX) / fdStar
                        + centerThatX;
                yPredicted = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerThatY) / fdStar
                        + centerThatY;
                jacobian[i * 2][6] -= xPredicted;
                jacobian[i * 2][6] /= (2 * difference);
                jacobian[i * 2 + 1][6] -= yPredicted;
                jacobian[i * 2 + 1][6] /= (2 * difference);
                D = dOld;

                difference = Math.max(eps1 * Math.abs(fitParams[7][0]), eps1);
                D = fitParams[6][0] * x + (fitParams[7][0] + difference) * y + H22;
                xPredicted = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerThatX) / fdStar
                        + centerThatX;
                yPredicted = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerThatY) / fdStar
                        + centerThatY;
                jacobian[i * 2][7] = xPredicted;
                jacobian[i * 2 + 1][7] = yPredicted;
                D = fitParams[6][0] * x + (fitParams[7][0] - difference) * y + H22;
                xPredicted = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerThatX) / fdStar
                        + centerThatX;
                yPredicted = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerThatY) / fdStar
                        + centerThatY;
                jacobian[i * 2][7] -= xPredicted;
                jacobian[i * 2][7] /= (2 * difference);
                jacobian[i * 2 + 1][7] -= yPredicted;
                jacobian[i * 2 + 1][7] /= (2 * difference);

                difference = eps1 * fitParams[8][0];
                if (difference == 0.0d) {
                    difference = eps1 / factor;
                }
                // Changing k alters both the source distortion and the target divisor, so both are
                // rebuilt from the raw normalised point; r and rStar come from positions only and
                // are reused. A negative k gives a negative step, which the division by 2 *
                // difference still handles.
                double focusDifference = 1.0 - (fitParams[8][0] + difference);
                fd = focusDifference + (fitParams[8][0] + difference) * r * r;
                double xDistorted = fd * (normalizedThisPoints[i][0] - centerThisX) + centerThisX;
                double yDistorted = fd * (normalizedThisPoints[i][1] - centerThisY) + centerThisY;
                fdStar = focusDifference + (fitParams[8][0] + difference) * rStar * rStar;
                D = fitParams[6][0] * xDistorted + fitParams[7][0] * yDistorted + H22;
                xPredicted = ((fitParams[0][0] * xDistorted + fitParams[1][0] * yDistorted + fitParams[2][0]) / D -
                        centerThatX) / fdStar + centerThatX;
                yPredicted = ((fitParams[3][0] * xDistorted + fitParams[4][0] * yDistorted + fitParams[5][0]) / D -
                        centerThatY) / fdStar + centerThatY;
                focusDifference = 1.0 - (fitParams[8][0] - difference);
                fd = focusDifference + (fitParams[8][0] - difference) * r * r;
                xDistorted = fd * (normalizedThisPoints[i][0] - centerThisX) + centerThisX;
                yDistorted = fd * (normalizedThisPoints[i][1] - centerThisY) + centerThisY;
                fdStar = focusDifference + (fitParams[8][0] - difference) * rStar * rStar;
                D = fitParams[6][0] * xDistorted + fitParams[7][0] * yDistorted + H22;
                double xPredicted1 = ((fitParams[0][0] * xDistorted + fitParams[1][0] * yDistorted + fitParams[2][0]) / D -
                        centerThatX) / fdStar + centerThatX;
                double yPredicted1 = ((fitParams[3][0] * xDistorted + fitParams[4][0] * yDistorted + fitParams[5][0]) / D -
                        centerThatY) / fdStar + centerThatY;
                jacobian[i * 2][8] = xPredicted - xPredicted1;
                jacobian[i * 2][8] /= (2 * difference);
                jacobian[i * 2 + 1][8] = yPredicted - yPredicted1;
                jacobian[i * 2 + 1][8] /= (2 * difference);
            }
            // Finished the jacobian stuff...

            if (isCancelled()) {
                return null;
            }

            // The jacobian is a 2Nx9 matrix.
            double[][] jTrans = MatrixOperations.transpose(jacobian);
            // transposedDiffVector is J^T r, a 9x1 vector; since the residuals are observed minus
            // predicted, it points in the direction that lowers the error.
            double[][] transposedDiffVector = MatrixOperations.multiplyTransposed(jTrans, residuals, null, false, false, true);
            residuals = null; // garbage
            double[][] diffVector = MatrixOperations.transpose(transposedDiffVector);
            // diffLengthVector is the 1x1 product g^T g with g = J^T r.
            double[][] diffLengthVector = MatrixOperations.multiplyTransposed(diffVector, transposedDiffVector, null, false, false, true);

            // hessian is the 9x9 curvature matrix built from the Jacobian and its transpose; it
            // drives both the Newton step and the predicted reduction.
            double[][] hessian = MatrixOperations.multiplyTransposed(jacobian, null, jTrans, true, false, true);

            // g^T H g; the ratio g^T g / g^T H g below is the exact minimiser of the quadratic
            // model along g.
            double normalizationFactor = (MatrixOperations.multiplyTransposed(diffVector,
                    MatrixOperations.multiplyTransposed(hessian, transposedDiffVector, null, false, false, true),
                    null, false, false, true))[0][0];

            double[][] horizontalDiff = new double[fitParams.length][1];
            for (int i = 0; i < fitParams.length; i++) {
                // horizontalDiff is the steepest-descent step with its sign flipped, because steps
                // are subtracted from the parameters when the candidate is formed.
                horizontalDiff[i][0] = -(diffLengthVector[0][0] / normalizationFactor) * transposedDiffVector[i][0];
            }

            double[][] deltaParams = new double[fitParams.length][1];
            // s0Norm, the size GeometryUtils.sumSquaredXNorm gives for that step, is what gets
            // compared with lambda.
            double s0Norm = GeometryUtils.sumSquaredXNorm(horizontalDiff);
            // A null inverse sends the step choice to the steepest-descent-only branch.
            double[][] hessianInv = MatrixOperations.inverse(hessian);
            if (hessianInv != null) {
                double[][] s1 = MatrixOperations.multiplyTransposed(hessianInv, transposedDiffVector, null, false, false, true);
                hessianInv = null;
                for (int i = 0; i < fitParams.length; i++) {
                    // Negating gives the Newton step s1 = -H^-1 g in the same flipped-sign form as
                    // horizontalDiff.
                    s1[i][0] = -s1[i][0];
                }

                if (isCancelled()) {
                    return null;
                }

                if (s0Norm >= lambda) {
                    // Do the steepest descent method instead.
                    double fd = lambda / s0Norm;
                    for (int i = 0; i < fitParams.length; i++) {
                        deltaParams[i][0] = fd * horizontalDiff[i][0];
                    }
                } else {
                    // The steepest descent step is inside the trust region, so
                    // move from it towards the Newton step s1.
                    double[][] diff = new double[fitParams.length][1];
                    for (int i = 0; i < fitParams.length; i++) {
                        diff[i][0] = s1[i][0] - horizontalDiff[i][0];
                    }

                    // Now solve for the scalar 'tau', capped at 2.
                    double constant = (lambda - s0Norm) / GeometryUtils.sumSquaredXNorm(diff) + 1.0;
                    if (constant > 2.0) {
                        constant = 2.0;
                    }

                    // Assign the deltaParams to be:
                    // s0 + (tau - 1) * (s1 - s0)
                    for (int i = 0; i < fitParams.length; i++) {
                        deltaParams[i][0] = horizontalDiff[i][0] + (constant - 1) * diff[i][0];
                    }
                    diff = null;
                }
                s1 = null;
            } else {
                if (isCancelled()) {
                    return null;
                }

                // The hessian is not invertible. Maybe a zero eigenvalue.
                // Try either the steepest descent or truncated gradient.
                if (s0Norm >= lambda) {
                    // Do the steepest descent method instead.
                    double fd = lambda / s0Norm;
                    for (int i = 0; i < fitParams.length; i++) {
                        deltaParams[i][0] = fd * horizontalDiff[i][0];
                    }
                } else {
                    // The diff vector is smaller than the max step jump length, so
                    // try the truncated gradient method.
                    double constant = 1.0;
                    for (int i = 0; i < fitParams.length; i++) {
                        deltaParams[i][0] = constant * horizontalDiff[i][0];
                    }
                }
            }

            // Solve for the reduction in error and the reduction in predicted error.
            double[][] deltaParamsTrans = MatrixOperations.transpose(deltaParams);
            // b1 is d^T g for the chosen step d.
            double[][] b1 = MatrixOperations.multiplyTransposed(deltaParamsTrans, transposedDiffVector, null, false, false, true);
            diffVector = null; // garbage
            // The reused variable now holds d^T H d, so bb1 = -d^T g - 0.5 d^T H d is the
            // reduction the quadratic model predicts.
            deltaParamsTrans = MatrixOperations.multiplyTransposed(deltaParamsTrans, MatrixOperations.multiplyTransposed(hessian, deltaParams, null, false, false, true), null, false, false, true);
            double bb1 = -b1[0][0] - 0.5 * deltaParamsTrans[0][0];

            double[][] oldDeltaParams = new double[deltaParams.length][deltaParams[0].length];
            for (int i = 0; i < deltaParams.length; i++) {
                // oldDeltaParams holds the candidate parameters, the current ones minus the step.
                oldDeltaParams[i][0] = fitParams[i][0] - deltaParams[i][0];
            }
            deltaParams = null;
            double oldRmsError;

            if (isCancelled()) {
                return null;
            }

            // Both calls use the half sum of squares, the same scale as the predicted reduction,
            // so their difference can be set against bb1.
            oldRmsError = halfSquaredError(normalizedThisPoints, normalizedThatPoints, fitParams, centerThisX, centerThisY,
                    centerThatX, centerThatY, H22, normRadiusThis, normRadiusThat);
            double newHalfSquaredError = halfSquaredError(normalizedThisPoints, normalizedThatPoints, oldDeltaParams, centerThisX, centerThisY,
                    centerThatX, centerThatY, H22, normRadiusThis, normRadiusThat);

            b1 = null;
            // bb1 becomes the ratio of actual to predicted reduction; for example a drop of 1.8e-6
            // against 2e-6 predicted gives 0.9, which accepts the step and doubles lambda.
            bb1 = (oldRmsError - newHalfSquaredError) / bb1;
            if (bb1 > 0.25) {
                rmsError = rmsError(normalizedThisPoints, normalizedThatPoints, oldDeltaParams, centerThisX, centerThisY,
                        centerThatX, centerThatY, H22, normRadiusThis, normRadiusThat);
                // The observed reduction is more than 25% of the predicted one,
                // so accept the new parameters.
                if (bb1 > 0.75d) {
                    // Expand the region.
                    lambda = 2.0 * lambda;
                }
                for (int i = 0; i < oldDeltaParams.length; i++) {
                    fitParams[i][0] = oldDeltaParams[i][0];
                }
                // Relative change in RMS error against the value from the start of this pass;
                // under 1e-7 the fit has converged.
                double finishedCode = Math.abs((rmsError - prevRmsError) / rmsError);
                if (finishedCode < tolerance1) {
                    break;
                }
            } else {
                // A rejected step keeps the parameters and halves the radius, and once it falls
                // below 1e-10 no useful step remains, so the loop ends.
                lambda = lambda / 2.0;
                if (lambda < 1e-10) {
                    break;
                }
            }

            oldDeltaParams = null;
        }

        // The fitted matrix, with H22 put back, maps normalised source points to normalised target
        // points.
        double[][] fitParametersArr = new double[3][3];
        fitParametersArr[0][0] = fitParams[0][0];
        fitParametersArr[0][1] = fitParams[1][0];
        fitParametersArr[0][2] = fitParams[2][0];
        fitParametersArr[1][0] = fitParams[3][0];
        fitParametersArr[1][1] = fitParams[4][0];
        fitParametersArr[1][2] = fitParams[5][0];
        fitParametersArr[2][0] = fitParams[6][0];
        fitParametersArr[2][1] = fitParams[7][0];
        fitParametersArr[2][2] = H22;
        SimpleMatrix fitMat = new SimpleMatrix(fitParametersArr);
        // B2 * H * A gives a matrix that takes raw source pixels to raw target pixels, and H22 is
        // refreshed from the product.
        fitMat = B2.mult(fitMat);
        fitMat = fitMat.mult(sourceTransfoMatrix);
        double[][] fitMatArr = MatrixOperations.toArray(fitMat);
        double[][] retv = new double[fitParams.length][1];
        retv[0][0] = fitMatArr[0][0];
        retv[1][0] = fitMatArr[0][1];
        retv[2][0] = fitMatArr[0][2];
        retv[3][0] = fitMatArr[1][0];
        retv[4][0] = fitMatArr[1][1];
        retv[5][0] = fitMatArr[1][2];
        retv[6][0] = fitMatArr[2][0];
        retv[7][0] = fitMatArr[2][1];
        H22 = fitMatArr[2][2];

        // Centres and radii go back to pixel units; k needs no change because r is a distance
        // divided by the radius, and both scale by the same factor.
        centerThisX /= scaleFactor;
        centerThisY /= scaleFactor;
        centerThatX /= targetScaleFactor;
        centerThatY /= targetScaleFactor;
        normRadiusThis /= scaleFactor;
        normRadiusThat /= targetScaleFactor;
        retv[8][0] = fitParams[8][0];

        // The reported error is measured on the original pixel points with the back-mapped matrix
        // and centres.
        rmsError = rmsError(sourcePoints, targetPoints, retv, centerThisX, centerThisY,
                centerThatX, centerThatY, H22, normRadiusThis, normRadiusThat);

        // Rows 0 and 1 describe source and target distortion alike: centre x and y, then 1 - k and
        // k as the two terms of fd at entries 2 and 4, zeros in the other entries, and the
        // normalising radius last; row 2 holds the RMS error.
        double[][] resultArr = new double[3][];
        resultArr[0] = new double[10];
        resultArr[1] = new double[10];
        resultArr[2] = new double[1];
        resultArr[2][0] = rmsError;
        resultArr[0][0] = centerThisX;
        resultArr[0][1] = centerThisY;
        resultArr[0][2] = 1.0 - retv[8][0];
        resultArr[0][3] = 0.0;
        resultArr[0][4] = retv[8][0];
        resultArr[0][5] = 0.0;
        resultArr[0][6] = 0.0;
        resultArr[0][7] = 0.0;
        resultArr[0][8] = 0.0;
        resultArr[0][9] = normRadiusThis;
        resultArr[1][0] = centerThatX;
        resultArr[1][1] = centerThatY;
        resultArr[1][2] = 1.0 - retv[8][0];
        resultArr[1][3] = 0.0;
        resultArr[1][4] = retv[8][0];
        resultArr[1][5] = 0.0;
        resultArr[1][6] = 0.0;
        resultArr[1][7] = 0.0;
        resultArr[1][8] = 0.0;
        resultArr[1][9] = normRadiusThat;

        return resultArr;
    }

    /**
     * Root of the summed squared x and y residuals divided by the number of points, so it is per
     * point rather than per coordinate; residuals (3, 4) and (0, 0) give sqrt(25 / 2) ≈ 3.54.
     */
    private static double rmsError(double[][] normalizedThisPoints, double[][] normalizedThatPoints, double[][] fitParams, double centerThisX, double centerThisY, double centerStarX, double centerStarY, double H22, double normRadiusThis, double normRadiusStar) {
        double s = 0.0;
        // Here fdStar holds 1 - k, the constant term shared by both distortion factors.
        double fdStar = 1.0 - fitParams[8][0];
        for (int i = 0; i < normalizedThisPoints.length; i++) {
            double x = normalizedThisPoints[i][0] - centerThisX;
            double y = normalizedThisPoints[i][1] - centerThisY;
            double r = Math.sqrt(x * x + y * y) / normRadiusThis;
            double fd = fdStar + fitParams[8][0] * r * r;
            x = fd * x + centerThisX;
            y = fd * y + centerThisY;

            double xx = normalizedThatPoints[i][0] - centerStarX;
            double yy = normalizedThatPoints[i][1] - centerStarY;
            double rStar = Math.sqrt(xx * xx + yy * yy) / normRadiusStar;
            double fdStar2 = fdStar + fitParams[8][0] * rStar * rStar;
            double D = fitParams[6][0] * x + fitParams[7][0] * y + H22;
            double predictedX = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerStarX)
                    / fdStar2 + centerStarX;
            double predictedY = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerStarY)
                    / fdStar2 + centerStarY;

            double difX = normalizedThatPoints[i][0] - predictedX;
            double difY = normalizedThatPoints[i][1] - predictedY;
            s += difX * difX + difY * difY;
        }
        return Math.sqrt(s / (double) normalizedThisPoints.length);
    }


    /**
     * Same forward model as rmsError, but returns half the raw sum of squares to match the scale
     * of the trust-region model's predicted reduction.
     */
    private static double halfSquaredError(double[][] normalizedThisPoints, double[][] normalizedThatPoints,
                                           double[][] fitParams, double centerThisX, double centerThisY,
                                           double centerStarX, double centerStarY,
                                           double H22, double normRadiusThis, double normRadiusStar) {

        double temp = 1.0d - fitParams[8][0];
        double s = 0.0;

        for (int i = 0; i < normalizedThisPoints.length; i++) {
            double x = normalizedThisPoints[i][0] - centerThisX;
            double y = normalizedThisPoints[i][1] - centerThisY;
            double r = Math.sqrt(x * x + y * y) / normRadiusThis;
            double fd = temp + fitParams[8][0] * r * r;
            x = fd * x + centerThisX;
            y = fd * y + centerThisY;

            double xx = normalizedThatPoints[i][0] - centerStarX;
            double yy = normalizedThatPoints[i][1] - centerStarY;
            double rStar = Math.sqrt(xx * xx + yy * yy) / normRadiusStar;
            double fdStar = temp + fitParams[8][0] * rStar * rStar;
            double D = fitParams[6][0] * x + fitParams[7][0] * y + H22;
            double predictedX = ((fitParams[0][0] * x + fitParams[1][0] * y + fitParams[2][0]) / D - centerStarX)
                    / fdStar + centerStarX;
            double predictedY = ((fitParams[3][0] * x + fitParams[4][0] * y + fitParams[5][0]) / D - centerStarY)
                    / fdStar + centerStarY;

            double difX = normalizedThatPoints[i][0] - predictedX;
            double difY = normalizedThatPoints[i][1] - predictedY;
            s = s + difX * difX + difY * difY;
        }
        return 0.5 * s;
    }

    /**
     * SwingWorker calls this on the event dispatch thread after the background work finishes or is
     * cancelled; the result stays available from get.
     */
    @Override
    public void done() {
        sourcePoints = null;    //garbage
        targetPoints = null;    //garbage
    }

    /**
     * Runs on the worker thread; cancel makes isCancelled true, which estimateHomography checks
     * between stages and answers with null.
     */
    @Override
    protected Object doInBackground() {
        return estimateHomography();
    }
}
