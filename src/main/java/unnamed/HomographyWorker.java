/*
 * Fits, on a background thread, a homography plus one radial distortion coefficient k to paired
 * source and target points, then reports the distortion centre, 1 - k, k, the normalizing radius
 * and the RMS reprojection error. doInBackground calls computeHomography, which scales both point
 * sets by one factor, seeds the homography from Homography.estimateHomography, refines nine
 * parameters with a dogleg trust region loop built on a central-difference Jacobian, and maps the
 * result back to original units. The two private helpers give the RMS error used for convergence
 * and the half sum of squares used to judge each step. isCancelled is polled between stages, and
 * done drops the point arrays afterwards.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so get() yields the double[][] from computeHomography as an Object that callers
 * must cast; a null result means the run was cancelled or the fit failed.
 */
public class HomographyWorker extends SwingWorker {
    /**
     * Rows of x, y pairs; only columns 0 and 1 are read, and each row is paired with the target
     * row at the same index.
     */
    private double[][] sourcePoints;
    /**
     * Indexed at every source index, so it must have at least as many rows as sourcePoints.
     */
    private double[][] targetPoints;
    /**
     * Passed with centerY to GeometryUtils to derive the distortion centre and the normalizing
     * radius; neither field is read anywhere else.
     */
    private int centerX;
    private int centerY;

    public HomographyWorker(double[][] sourcePoints, double[][] targetPoints, int centerX, int centerY) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * Fits a homography together with one radial distortion coefficient to the paired source and target points,
     * using a trust region (dogleg) least squares search on scaled coordinates.
     *
     * @return rows 0 and 1 hold the distortion center, 1 - k, k and the normalizing radius; row 2 holds the
     *         RMS reprojection error (-1 when there are too few points); null when cancelled or the fit fails
     */
    protected double[][] computeHomography() {
        if (isCancelled()) return null;
        // At least 11 pairs are needed to reach the fit; each pair gives two residual rows, so 11
        // pairs give 22 rows for the 9 unknowns.
        if(sourcePoints.length <= 10) {
            return new double[][]{Distortion.distortionParams, Distortion.distortionParams, {-1}};
        }

        int n = 9; // Number of parameters in optimization search
        double[][] p = new double[n][1]; // Matrix of parameters [h0; h1; h2; h3; h4; h5; h6; h7; k]

        // Scale points so that their mean distance from the center is 1
        double[] centOrig = GeometryUtils.imageCentre(centerX, centerY);
        // For example, a mean source distance of 250 from the centre gives scalex1 = 0.004, so
        // scaled distances average 1.
        double scalex1 = 1.0 / GeometryUtils.meanDistance(sourcePoints, centOrig);
        double[][] tNorm1 = new double[][]{{scalex1, 0, 0}, {0, scalex1, 0}, {0, 0, 1}};// Scaling transform for the source points
        SimpleMatrix tNorm1Mat = new SimpleMatrix(tNorm1);
        // Scale the source points, given in homogeneous coordinates
        double[][] sourceHomogeneous = new double[sourcePoints.length][3];
        for(int i = 0; i < sourcePoints.length; i++) {
            sourceHomogeneous[i][0] = sourcePoints[i][0];
            sourceHomogeneous[i][1] = sourcePoints[i][1];
            sourceHomogeneous[i][2] = 1.0;
        }
        double[][] upNorm = MatrixOperations.transformPoints(tNorm1, sourceHomogeneous);// Normalized form of source points
        double[][] tNorm2 = new double[][]{{scalex1, 0, 0}, {0, scalex1, 0}, {0, 0, 1}}; // Transform matrix that uses the same scaling as tNorm1
        SimpleMatrix invtNorm2;
        try {
            invtNorm2 = new SimpleMatrix(tNorm2).invert();
        } catch(SingularMatrixException e) {
            return null; // Singular matrix for transformation, so result is rejected
        }
        SimpleMatrix tParam = null;
        double[][] targetHomogeneous = new double[targetPoints.length][3];
        for(int i = 0; i < targetPoints.length; i++) {
            targetHomogeneous[i][0] = targetPoints[i][0];
            targetHomogeneous[i][1] = targetPoints[i][1];
            targetHomogeneous[i][2] = 1.0;
        }
        double[][] vNorm = MatrixOperations.transformPoints(tNorm2, targetHomogeneous); // Normalized form of target points

        // Distortion center and normalizing radius in scaled coordinates
        double centerX1 = scalex1 * centOrig[0], centerX2 = scalex1 * centOrig[1];
        // Radius that turns a point's distance from the centre into the ratio d used below; the
        // centre is scaled by the same factor as the points so offsets stay consistent.
        double halfDiag1 = scalex1 * GeometryUtils.halfDiagonal(centerX, centerY);

        // Initialization of radial distortion parameter
        p[8][0] = 1.0E-6;

        double p6;
        if(isCancelled()) return null;

        // Apply the initial radial distortion to the source and target points
        double[][] upa = new double[upNorm.length][2];
        double[][] va = new double[vNorm.length][2];
        double p8a = ((1.0 - p[8][0]));
        for(int i = 0; i < upNorm.length; i++) {
            double uPrime = (upNorm[i][0] - centerX1);
            double vPrime = (upNorm[i][1] - centerX2);
            // The correction factor is (1 - k) + k * d * d, so a point exactly at the normalizing
            // radius (d = 1) is never moved, while a point at the centre shrinks by 1 - k; with k
            // = 1e-6 and d = 0.5 the factor is 1 - 0.75e-6.
            double dsquareda = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            double invM = (p8a + p[8][0] * dsquareda * dsquareda);

            upa[i][0] = invM * uPrime + centerX1;
            upa[i][1] = invM * vPrime + centerX2;

            uPrime = (vNorm[i][0] - centerX1);
            vPrime = (vNorm[i][1] - centerX2);
            dsquareda = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            invM = (p8a + p[8][0] * dsquareda * dsquareda);

            va[i][0] = invM * uPrime + centerX1;
            va[i][1] = invM * vPrime + centerX2;
        }
        // Both sets are corrected with the same starting k before the linear estimate, and with k
        // this small the correction is close to the identity.
        double[][] hOrig = Homography.estimateHomography(upa, va); // Initial estimate of the homography

        if(null == hOrig) return null; // In case of estimation failure

        // Extract parameters from homography matrix
        p[0][0] = hOrig[0][0];
        p[1][0] = hOrig[0][1];
        p[2][0] = hOrig[0][2];
        p[3][0] = hOrig[1][0];
        p[4][0] = hOrig[1][1];
        p[5][0] = hOrig[1][2];
        p[6][0] = hOrig[2][0];
        p[7][0] = hOrig[2][1];
        // The bottom-right entry is kept out of the search as p6 and stays fixed, which pins the
        // overall scale of the homography so only 8 of its entries and k are free.
        p6 = hOrig[2][2];
        upa = null;
        va = null;
        if(isCancelled()) return null;

        // Determine initial error
        double e = reprojectionError(upNorm, vNorm, p, centerX1, centerX2, p6, halfDiag1);

        double eps = 1.0E-5; // small step derivative factor
        double lambda = 1.0E-3;// Initial trust region radius
        double vfactor = 2.0;// Growth factor for lambda
        double minval = 1.0E-10;
        int maxIter = 10000;
        double elast;
        if(isCancelled()) return null;
        double elast2;
        for(int repeatIter = 0; repeatIter < maxIter; repeatIter++) {
            if (isCancelled()) return null;

            // Snapshot of the error before this iteration, for the relative change test after an
            // accepted step.
            elast = e;

            // Evaluate the reprojection error vector
            double[][] evec = new double[upNorm.length * 2][1];
            double p8 = 1.0 - p[8][0];
            double dsquaredb1;
            for(int i = 0; i < upNorm.length; i++) {
                double uPrime = (upNorm[i][0] - centerX1);
                double vPrime = (upNorm[i][1] - centerX2);
                double dsquared = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
                double invM = (p8 + p[8][0] * dsquared * dsquared);
                double u = (invM * uPrime + centerX1);
                double v = (invM * vPrime + centerX2);

                uPrime = (vNorm[i][0] - centerX1);
                vPrime = (vNorm[i][1] - centerX2);
                dsquaredb1 = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
                invM = (p8 + p[8][0] * dsquaredb1 * dsquaredb1);
                // The prediction corrects the source point, maps it through the homography, then
                // divides its offset from the centre by the factor taken from the target point's
                // own radius.
                double mi = invM;
                double ux = (p[0][0] * u + p[1][0] * v + p[2][0]) / (p[6][0] * u + p[7][0] * v + p6);
                double uy = (p[3][0] * u + p[4][0] * v + p[5][0]) / (p[6][0] * u + p[7][0] * v + p6);
                double deltax = (ux - centerX1);
                double deltay = (uy - centerX2);
                uPrime = (deltax / mi + centerX1);
                vPrime = (deltay / mi + centerX2);

                evec[i * 2][0] = (vNorm[i][0] - uPrime);
                evec[i * 2 + 1][0] = (vNorm[i][1] - vPrime);
            }
            if(isCancelled()) return null;

            // Evaluate the jacobian matrix by central differences
            double[][] j = new double[upNorm.length * 2][n];
            for(int i = 0; i < upNorm.length; i++) {
                p8 = 1.0 - p[8][0];
                double uPrime = (upNorm[i][0] - centerX1);
                double vPrime = (upNorm[i][1] - centerX2);
                double dsquared = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
                double invM = (p8 + p[8][0] * dsquared * dsquared);
                double u = (invM * uPrime + centerX1);
                double v = (invM * vPrime + centerX2);

                double uPrimeB = (vNorm[i][0] - centerX1);
                double vPrimeB = (vNorm[i][1] - centerX2);
                dsquaredb1 = Math.sqrt(uPrimeB * uPrimeB + vPrimeB * vPrimeB) / halfDiag1;
                double mi = (p8 + p[8][0] * dsquaredb1 * dsquaredb1);

                // Parameters 0 to 5 are not in the denominator, so it is computed once and shared
                // by their perturbed values.
                double dblDenom = (p[6][0] * u + p[7][0] * v + p6);
                // Each step is relative to the parameter it perturbs, with eps as its lower bound,
                // so a zero or tiny entry still gets a usable step.
                double delta = Math.max(Math.abs(p[0][0]) * eps, eps);
                double ux1 = (((p[0][0] + delta) * u + p[1][0] * v + p[2][0]) / dblDenom - centerX1) / mi + centerX1;
                double ux2 = (((p[0][0] - delta) * u + p[1][0] * v + p[2][0]) / dblDenom - centerX1) / mi + centerX1;
                // Parameters 0 to 2 enter only the x prediction, so their y entries are left at
                // zero; the same holds for 3 to 5 and the x row.
                j[i * 2][0] = (ux1 - ux2) / (2.0 * delta);
                delta = Math.max(Math.abs(p[1][0]) * eps, eps);
                ux1 = ((p[0][0] * u + (p[1][0] + delta) * v + p[2][0]) / dblDenom - centerX1) / mi + centerX1;
                ux2 = ((p[0][0] * u + (p[1][0] - delta) * v + p[2][0]) / dblDenom - centerX1) / mi + centerX1;
                j[i * 2][1] = (ux1 - ux2) / (2.0 * delta);
                delta = Math.max(Math.abs(p[2][0]) * eps, eps);
                ux1 = ((p[0][0] * u + p[1][0] * v + (p[2][0] + delta)) / dblDenom - centerX1) / mi + centerX1;
                ux2 = ((p[0][0] * u + p[1][0] * v + (p[2][0] - delta)) / dblDenom - centerX1) / mi + centerX1;
                j[i * 2][2] = (ux1 - ux2) / (2.0 * delta);
                delta = Math.max(Math.abs(p[3][0]) * eps, eps);
                double uy1 = (((p[3][0] + delta) * u + p[4][0] * v + p[5][0]) / dblDenom - centerX2) / mi + centerX2;
                double uy2 = (((p[3][0] - delta) * u + p[4][0] * v + p[5][0]) / dblDenom - centerX2) / mi + centerX2;
                j[i * 2 + 1][3] = (uy1 - uy2) / (2.0 * delta);
                delta = Math.max(Math.abs(p[4][0]) * eps, eps);
                uy1 = ((p[3][0] * u + (p[4][0] + delta) * v + p[5][0]) / dblDenom - centerX2) / mi + centerX2;
                uy2 = ((p[3][0] * u + (p[4][0] - delta) * v + p[5][0]) / dblDenom - centerX2) / mi + centerX2;
                j[i * 2 + 1][4] = (uy1 - uy2) / (2.0 * delta);
                delta = Math.max(Math.abs(p[5][0]) * eps, eps);
                uy1 = ((p[3][0] * u + p[4][0] * v + (p[5][0] + delta)) / dblDenom - centerX2) / mi + centerX2;
                uy2 = ((p[3][0] * u + p[4][0] * v + (p[5][0] - delta)) / dblDenom - centerX2) / mi + centerX2;
                j[i * 2 + 1][5] = (uy1 - uy2) / (2.0 * delta);
                // Parameters 6 and 7 sit in the denominator, so perturbing them changes both the x
                // and the y prediction.
                delta = Math.max(Math.abs(p[6][0]) * eps, eps);
                double dblD1 = (p[6][0] + delta) * u + p[7][0] * v + p6;
                double xPlus = ((p[0][0] * u + p[1][0] * v + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                double yPlus = ((p[3][0] * u + p[4][0] * v + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                dblD1 = (p[6][0] - delta) * u + p[7][0] * v + p6;
                double xMinus = ((p[0][0] * u + p[1][0] * v + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                double yMinus = ((p[3][0] * u + p[4][0] * v + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                j[i * 2][6] = (xPlus - xMinus) / (2.0 * delta);
                j[i * 2 + 1][6] = (yPlus - yMinus) / (2.0 * delta);
                delta = Math.max(Math.abs(p[7][0]) * eps, eps);
                dblD1 = p[6][0] * u + (p[7][0] + delta) * v + p6;
                xPlus = ((p[0][0] * u + p[1][0] * v + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                yPlus = ((p[3][0] * u + p[4][0] * v + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                dblD1 = p[6][0] * u + (p[7][0] - delta) * v + p6;
                xMinus = ((p[0][0] * u + p[1][0] * v + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                yMinus = ((p[3][0] * u + p[4][0] * v + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                j[i * 2][7] = (xPlus - xMinus) / (2.0 * delta);
                j[i * 2 + 1][7] = (yPlus - yMinus) / (2.0 * delta);
                // The step for k is not taken as an absolute value, so it is negative when k is
                // negative; the division by 2 * delta cancels that sign.
                delta = p[8][0] * eps;
                if(delta == 0.0) delta = eps / 1.0;
                // Perturbing k changes both the correction of the source point and the target's
                // factor mi, so both are recomputed for each side of the difference.
                p8 = ((1.0 - (p[8][0] + delta)));
                double m = (p8 + (p[8][0] + delta) * dsquared * dsquared);
                double uPlus = (m * uPrime + centerX1);
                double vPlus = (m * vPrime + centerX2);
                mi = (p8 + (p[8][0] + delta) * dsquaredb1 * dsquaredb1);
                dblD1 = p[6][0] * uPlus + p[7][0] * vPlus + p6;
                xPlus = ((p[0][0] * uPlus + p[1][0] * vPlus + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                yPlus = ((p[3][0] * uPlus + p[4][0] * vPlus + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                p8 = ((1.0 - (p[8][0] - delta)));
                m = (p8 + (p[8][0] - delta) * dsquared * dsquared);
                double uMinus = (m * uPrime + centerX1);
                double vMinus = (m * vPrime + centerX2);
                mi = (p8 + (p[8][0] - delta) * dsquaredb1 * dsquaredb1);
                dblD1 = p[6][0] * uMinus + p[7][0] * vMinus + p6;
                xMinus = ((p[0][0] * uMinus + p[1][0] * vMinus + p[2][0]) / dblD1 - centerX1) / mi + centerX1;
                yMinus = ((p[3][0] * uMinus + p[4][0] * vMinus + p[5][0]) / dblD1 - centerX2) / mi + centerX2;
                j[i * 2][8] = (xPlus - xMinus) / (2.0 * delta);
                j[i * 2 + 1][8] = (yPlus - yMinus) / (2.0 * delta);
            }
            if(isCancelled()) return null;
            double[][] jT = MatrixOperations.transpose(j);

            double[][] jtg = MatrixOperations.multiplyTransposed(jT, evec, null, false, false, true);
            double[][] jTgT = MatrixOperations.transpose(jtg);

            double[][] sp = MatrixOperations.multiplyTransposed(jTgT, jtg, null, false, false, true); // Numerator of the steepest descent step length
            double[][] jTj = MatrixOperations.multiplyTransposed(j, null, jT, true, false, true);
            double[][] jTjg = MatrixOperations.multiplyTransposed(jTj, jtg, null, false, false, true);
            double[][] sp2 = MatrixOperations.multiplyTransposed(jTgT, jTjg, null, false, false, true);// Denominator of the steepest descent step length

            double[][] h = new double[p.length][1];
            for(int i2 = 0; i2 < p.length; i2++) {
                // Cauchy step: the direction of jtg scaled by sp / sp2, the length that minimizes
                // the quadratic model along that direction.
                h[i2][0] = (-(sp[0][0] / sp2[0][0]) * jtg[i2][0]);
            }

            double xNorm = GeometryUtils.sumSquaredXNorm(h);// norm of the steepest descent step

            boolean completedFlag = true;// false when jTj cannot be inverted

            double[][] j2 = MatrixOperations.inverse(jTj);
            if (j2 == null) completedFlag = false;
            double[][] i = new double[p.length][1];// Parameter increment vector
            double inormratio = 1.0;
            if(completedFlag) {
                double[][] parint = MatrixOperations.multiplyTransposed(j2, jtg, null, false, false, true);
                for(int i2 = 0; i2 < p.length; i2++) parint[i2][0] = (-parint[i2][0]);// Gauss-Newton step
                if(isCancelled()) return null;

                // Both branches produce a step i that is later subtracted from p, matching the
                // sign relation between j and evec.
                if(xNorm >= lambda) { // Steepest descent step shortened to the trust region radius
                    inormratio = (lambda / xNorm);
                    for(int i3 = 0; i3 < p.length; i3++) i[i3][0] = (inormratio * h[i3][0]);
                } else { // Step between the steepest descent step and the Gauss-Newton step
                    double[][] tr = new double[p.length][1];
                    for(int i3 = 0; i3 < tr.length; i3++) tr[i3][0] = (parint[i3][0] - h[i3][0]);
                    // The step walks from h toward the Gauss-Newton step by the radius left over
                    // divided by the norm of tr; for example lambda = 1e-3, xNorm = 4e-4 and a
                    // norm of tr of 1.2e-3 give 1.5, halfway along tr.
                    inormratio = ((lambda - xNorm) / GeometryUtils.sumSquaredXNorm(tr) + 1.0);
                    if(inormratio > 2.0) {
                        inormratio = 2.0;// stop at the Gauss-Newton step
                    }
                    for(int i3 = 0; i3 < tr.length; i3++) {
                        // At a ratio of 2 this is h + tr, which equals the Gauss-Newton step.
                        i[i3][0] = h[i3][0] + (inormratio - 1.0) * tr[i3][0];
                    }
                }
            } else {
                if(isCancelled()) return null;
                // Without an inverse of jTj there is no Gauss-Newton point, so only the Cauchy
                // step is used, clipped to the radius when it is longer.
                if(xNorm >= lambda) { // Steepest descent step shortened to the trust region radius
                    inormratio = (lambda / xNorm);
                } else { // Take the full steepest descent step
                    inormratio = 1.0;
                }
                for(int i2 = 0; i2 < p.length; i2++) i[i2][0] = (inormratio * h[i2][0]);
            }
            // Evaluate the model improvement
            double[][] i_transpose = MatrixOperations.transpose(i);
            double[][] fc1a = MatrixOperations.multiplyTransposed(i_transpose, jtg, null, false, false, true);
            double[][] jTji = MatrixOperations.multiplyTransposed(jTj, i, null, false, false, true);
            double[][] fc2a = MatrixOperations.multiplyTransposed(i_transpose, jTji, null, false, false, true);
            double deltafa = -(fc1a[0][0] + 0.5 * fc2a[0][0]);// reduction predicted by the first and second order taylor series expansion
            if(isCancelled()) return null;

            double[][] sptemp = new double[p.length][p[0].length];
            for(int i2 = 0; i2 < i.length; i2++) sptemp[i2][0] = (p[i2][0] - i[i2][0]);
            // Both costs are half sums of squares, on the same scale as deltafa, so rho compares
            // like with like.
            double eA = reprojectionErrorHalf(upNorm, vNorm, p, centerX1, centerX2, p6, halfDiag1);
            double e3 = reprojectionErrorHalf(upNorm, vNorm, sptemp, centerX1, centerX2, p6, halfDiag1);
            // For example, a predicted reduction of 2e-4 against an actual one of 1.6e-4 gives rho
            // = 0.8, which accepts the step and doubles lambda; a NaN rho fails both comparisons
            // and counts as a rejection.
            double rho = (eA - e3) / deltafa;// ratio of the actual to the predicted reduction

            if(rho > 0.25) {// Accept the model update
                e = reprojectionError(upNorm, vNorm, sptemp, centerX1, centerX2, p6, halfDiag1);
                if(rho > 0.75) {// Model fits well, so enlarge the trust region
                    lambda = lambda * vfactor;
                }
                p = sptemp;
                // Relative change of the RMS error between the start of this iteration and the
                // accepted step.
                elast2 = Math.abs((e - elast) / e);
                if(elast2 < 1.0E-7) { // convergence has reached the desired tolerance
                    break;
                }
            } else {// Reject the update and shrink the trust region
                lambda = lambda / vfactor;
                // From the initial radius of 1e-3, 24 consecutive rejections halve lambda below
                // 1e-10 and end the search.
                if(lambda < minval) {
                    break;
                }
            }
        }
        if(isCancelled()) return null;

        // Undo the scaling so that the homography applies to the original points
        double[][] h3x3 = new double[3][3];
        h3x3[0][0] = p[0][0];
        h3x3[0][1] = p[1][0];
        h3x3[0][2] = p[2][0];
        h3x3[1][0] = p[3][0];
        h3x3[1][1] = p[4][0];
        h3x3[1][2] = p[5][0];
        h3x3[2][0] = p[6][0];
        h3x3[2][1] = p[7][0];
        h3x3[2][2] = p6;
        // The scaled homography is conjugated back as inverse(tNorm2) * H * tNorm1, so it acts on
        // the original source and target coordinates.
        tParam = invtNorm2.mult(new SimpleMatrix(h3x3));
        tParam = tParam.mult(tNorm1Mat);
        double[][] temp = MatrixOperations.toArray(tParam);
        double[][] pNorm = p;
        p = new double[p.length][1];
        p[0][0] = temp[0][0];
        p[1][0] = temp[0][1];
        p[2][0] = temp[0][2];
        p[3][0] = temp[1][0];
        p[4][0] = temp[1][1];
        p[5][0] = temp[1][2];
        p[6][0] = temp[2][0];
        p[7][0] = temp[2][1];
        p6 = temp[2][2];
        // The scale cancels, leaving the original centre, and the radius returns to original
        // units.
        centerX1 = scalex1 * centOrig[0] / scalex1;
        centerX2 = scalex1 * centOrig[1] / scalex1;
        halfDiag1 = halfDiag1 / scalex1;
        // k carries over unchanged because the correction depends only on distance divided by the
        // normalizing radius, a ratio the common scale factor leaves unchanged.
        p[8][0] = pNorm[8][0];// radial distortion

        if(isCancelled()) return null;

        // RMS error of the fitted model on the original points
        elast2 = reprojectionError(sourcePoints, targetPoints, p, centerX1, centerX2, p6, halfDiag1);
        if(isCancelled()) return null;

        // Rows 0 and 1 are filled identically; their entries 3 and 5 to 8 stay zero.
        double[][] num = new double[3][];
        num[0] = new double[10];
        num[1] = new double[10];
        num[2] = new double[]{elast2};// RMS reprojection error
        num[0][0] = centerX1;
        num[0][1] = centerX2;
        num[0][2] = (1.0 - p[8][0]);
        num[0][4] = p[8][0];// radial distortion coefficient
        num[0][9] = halfDiag1;

        num[1][0] = centerX1;
        num[1][1] = centerX2;
        num[1][2] = (1.0 - p[8][0]);
        num[1][4] = p[8][0];// radial distortion coefficient
        num[1][9] = halfDiag1;

        return num;
    }


    /**
     * Returns the square root of the summed squared x and y distances divided by the number of
     * pairs; errors of 3 and 4 on one pair and none on another give sqrt(25 / 2), about 3.54.
     */
    private static double reprojectionError(double[][] upNorm, double[][] vNorm, double[][] p, double centerX1, double centerX2, double p6, double halfDiag1) {
        double e = 0;
        double p8 = 1.0 - p[8][0];
        double dsquaredb1;
        for(int i2 = 0; i2 < upNorm.length; i2++) {
            double uPrime = (upNorm[i2][0] - centerX1);
            double vPrime = (upNorm[i2][1] - centerX2);
            double dsquared = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            double invM = (p8 + p[8][0] * dsquared * dsquared);
            double u = (invM * uPrime + centerX1);
            double v = (invM * vPrime + centerX2);

            uPrime = (vNorm[i2][0] - centerX1);
            vPrime = (vNorm[i2][1] - centerX2);
            dsquaredb1 = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            invM = (p8 + p[8][0] * dsquaredb1 * dsquaredb1);

            // Same prediction as in the main loop: corrected source, mapped through the
            // homography, offset divided by the target's own factor.
            double mi = ((p[0][0] * u + p[1][0] * v + p[2][0]) / (p[6][0] * u + p[7][0] * v + p6) - centerX1) / invM + centerX1;
            double ux = ((p[3][0] * u + p[4][0] * v + p[5][0]) / (p[6][0] * u + p[7][0] * v + p6) - centerX2) / invM + centerX2;
            double deltax = (vNorm[i2][0] - mi);
            double deltay = (vNorm[i2][1] - ux);
            e += deltax * deltax + deltay * deltay;
        }
        return Math.sqrt(e / upNorm.length);// RMS error
    }

    /**
     * Half the summed squared residuals, the cost whose change is measured against the predicted
     * reduction when judging a step.
     */
    private static double reprojectionErrorHalf(double[][] upNorm, double[][] vNorm, double[][] p, double centerX1, double centerX2, double p6, double halfDiag1) {
        double e = 0;
        double dsquaredb1;

        double p8 = 1 - p[8][0];
        for(int i2 = 0; i2 < upNorm.length; i2++) {
            double uPrime = (upNorm[i2][0] - centerX1);
            double vPrime = (upNorm[i2][1] - centerX2);
            double dsquared = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            double invM = (p8 + p[8][0] * dsquared * dsquared);
            double u = (invM * uPrime + centerX1);
            double v = (invM * vPrime + centerX2);

            uPrime = (vNorm[i2][0] - centerX1);
            vPrime = (vNorm[i2][1] - centerX2);
            dsquaredb1 = Math.sqrt(uPrime * uPrime + vPrime * vPrime) / halfDiag1;
            invM = (p8 + p[8][0] * dsquaredb1 * dsquaredb1);

            double mi = ((p[0][0] * u + p[1][0] * v + p[2][0]) / (p[6][0] * u + p[7][0] * v + p6) - centerX1) / invM + centerX1;
            double ux = ((p[3][0] * u + p[4][0] * v + p[5][0]) / (p[6][0] * u + p[7][0] * v + p6) - centerX2) / invM + centerX2;
            double deltax = (vNorm[i2][0] - mi);
            double deltay = (vNorm[i2][1] - ux);
            e = e + deltax * deltax + deltay * deltay;
        }
        return e * 0.5;
    }

    /**
     * Runs after doInBackground ends; a SwingWorker executes only once, so the point arrays are
     * not needed again.
     */
    @Override
    public void done() {
        this.sourcePoints = null;
        this.targetPoints = null;
    }

    /**
     * Runs on the worker thread; the returned array or null becomes the value of get().
     */
    @Override
    protected Object doInBackground() {
        return computeHomography();
    }
}
