/*
 * Refines, on a SwingWorker thread, one 3x3 projective matrix per frame slot so that matched point
 * pairs from many view pairs line up, minimizing squared reprojection error with a trust-region
 * loop that blends a gradient (Cauchy) step and a Gauss-Newton step. doInBackground calls solve.
 * solve maps views to parameter slots through CalibrationSetup.computeIndexMapping, scales all
 * coordinates by one factor and packs the first eight entries of each slot's matrix into a column
 * vector. It then repeats residuals, a central-difference Jacobian and a step until the RMS
 * settles or the radius shrinks, and finally undoes the scaling. computeRms and computeCost
 * evaluate the same per-pair mapping, one as an RMS for logging, convergence and the result, the
 * other as half the sum of squares for the acceptance ratio.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Background worker that refines the homographies between multiple views from matched
 * star pairs, using a trust-region (dogleg) optimization on normalized coordinates.
 * <p>
 * The result holds a parameter vector per view (default values plus the view index),
 * the final RMS error, the number of star pairs and one homography per view.
 * </p>
 */
public class MultiViewSolver extends SwingWorker {

    /**
     * Each row is one matched view pair: entries 0 and 1 hold Integer view indices that are looked
     * up in the slot map, and entries 6 and 7 hold point arrays whose first two values are x and
     * y. The loops run over the length of entry 6 and read entry 7 at the same position, so entry
     * 7 needs at least as many points.
     */
    private Object[][] viewData;
    /**
     * A view index, compared with the view loop variable when initial matrices are loaded; it is
     * also passed to computeIndexMapping.
     */
    private int referenceIndex;
    /**
     * Indexed by view. A null entry is replaced in place by an identity matrix during solve, so
     * the caller's array changes too.
     */
    private double[][][] homographies; // Initial homography estimates, one per view.

    /**
     * Only references are stored, so the caller's arrays stay shared with this worker until done
     * clears the fields.
     */
    public MultiViewSolver(Object[][] viewData, int referenceIndex, double[][][] homographies) {
        this.viewData = viewData;
        this.referenceIndex = referenceIndex;
        this.homographies = homographies;
    }

    // Runs the whole optimization: normalization, trust-region iterations and denormalization.
    protected Object[] solve() {
        // solve returns null on cancellation or when the scaling matrix cannot be inverted, a
        // two-entry array when there are too few points, and otherwise a four-entry array; callers
        // must check for null and for the length before reading entries 2 and 3.
        ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: starting");

        // CalibrationSetup.computeIndexMapping gives the slot map, the frame count, the view count and the reference
        // slot. The slot map and reference slot decide which parameter block each view uses.
        final Object[] results = CalibrationSetup.computeIndexMapping(viewData, this.referenceIndex);
        final int[] frameIndex = (int[]) results[0]; // Frame number plus one per view; 0 for unused views.
        final int nF = ((Integer) results[1]).intValue(); // Number of frames.
        // nC is the highest view index: the loops that cover every view run from 0 to nC
        // inclusive, and the per-view results have nC + 1 entries.
        final int nC = ((Integer) results[2]).intValue();
        // This local value is a slot number, the same kind of value as a frameIndex entry minus
        // one. Every camera1/camera2 test below uses it, while the field of the same name holds a
        // view index.
        final int referenceIndex = ((Integer) results[3]).intValue();
        int n = 0; // Total number of points.
        for (int i = 0; i < viewData.length; i++) {
            // n sums the lengths of the entry-6 point arrays over all pairs; the residual vector
            // later has 2n rows, an x and a y per point.
            n += ((double[][]) viewData[i][6]).length;
        }
        int p = 0; // Total number of parameters to optimize.
        // Example: nF = 4 gives 3 blocks of 8, so p = 24. Each block holds the first eight entries
        // of a 3x3 matrix row by row; the ninth entry lives in scaleFactors and is not optimized.
        p += (nF - 1) * 8;
        // With p = 24 at least 25 points are needed to continue. The test compares points, not the
        // 2n residual rows.
        if (n <= p) {
            // The early result has two entries instead of four. Every row of params is the same
            // Distortion.distortionParams array object rather than a copy, so writing into one row
            // changes all rows and the shared array, and the error entry carries 9.9999E4 rather
            // than a measured RMS.
            Object[] result = new Object[2];
            double[][] params = new double[nC + 1][];
            for (int i = 0; i <= nC; i++) {
                params[i] = Distortion.distortionParams;
            }
            result[0] = params;
            result[1] = Double.valueOf(9.9999E4D);
            return result;
        }
        // Column vector of all block entries, zero until the seeding loop. A block that no view
        // seeds keeps zeros along with a zero scale factor, giving a matrix that cannot be
        // inverted.
        double[][] parameters = new double[p][1];
        double referenceFocal = 1.0;
        // With referenceFocal at 1 the factor is the reciprocal of the mean distance from
        // GeometryUtils.meanDistanceFromRecords. For a mean of 500 pixels it is 0.002, which
        // brings coordinates in the hundreds down to values near 1. A mean of 0 gives an infinite
        // factor under Java double division.
        double normFactor = referenceFocal / GeometryUtils.meanDistanceFromRecords(viewData);
        // Pure scaling with no translation: with factor 0.002 the pixel point (1000, 400) becomes
        // (2.0, 0.8, 1), and the last row (0, 0, 1) keeps the homogeneous weight at 1.
        double[][] normMatrix = new double[3][3];
        normMatrix[0][0] = normFactor;
        normMatrix[1][1] = normFactor;
        normMatrix[2][2] = 1.0D;
        normMatrix[0][2] = 0.0D;
        normMatrix[1][2] = 0.0D;
        SimpleMatrix normMat = new SimpleMatrix(normMatrix);

        // Convert the first point set of each pair to homogeneous coordinates and normalize it.
        double[][][] homogeneous1 = new double[viewData.length][][];
        double[][][] observed1 = new double[viewData.length][][];
        for (int i = 0; i < viewData.length; i++) {
            final double[][] coords = (double[][]) viewData[i][6];
            homogeneous1[i] = new double[coords.length][3];

            for (int j = 0; j < coords.length; j++) {
                homogeneous1[i][j][0] = coords[j][0];
                homogeneous1[i][j][1] = coords[j][1];
                homogeneous1[i][j][2] = 1.0D;
            }
            // Later code reads only entries 0 and 1 of each transformed point and never divides by
            // the third, which relies on the weight staying 1 under this matrix.
            observed1[i] = MatrixOperations.transformPoints(normMatrix, homogeneous1[i]);
        }

        // Same entries as normMatrix. Its inverse, diag(1/s, 1/s, 1) for factor s, converts
        // matrices between pixel and normalized coordinates in both directions.
        double[][] normMatrix2 = new double[3][3];
        normMatrix2[0][0] = normFactor;
        normMatrix2[1][1] = normFactor;
        normMatrix2[2][2] = 1.0D;
        normMatrix2[0][2] = 0.0D;
        normMatrix2[1][2] = 0.0D; // Normalized transform (homogenous).
        SimpleMatrix normMat2 = new SimpleMatrix(normMatrix2);
        SimpleMatrix invNorm;
        // SimpleMatrix.invert throws SingularMatrixException for a singular matrix, which happens
        // here when the factor is 0; returning null gives the caller the same value as a
        // cancellation.
        try {
            invNorm = normMat2.invert();
        } catch (SingularMatrixException e) {
            return null;
        }

        // Convert the second point set of each pair to homogeneous coordinates and normalize it.
        double[][][] homogeneous2 = new double[viewData.length][][];
        double[][][] observed2 = new double[viewData.length][][];
        for (int i = 0; i < viewData.length; i++) {
            // Entry 7 is the second point set of the pair; its j-th point is compared with the
            // mapped j-th point from entry 6, so matches are paired by position.
            final double[][] coords = (double[][]) viewData[i][7];
            homogeneous2[i] = new double[coords.length][3];

            for (int j = 0; j < coords.length; j++) {
                homogeneous2[i][j][0] = coords[j][0];
                homogeneous2[i][j][1] = coords[j][1];
                homogeneous2[i][j][2] = 1.0D;
            }
            observed2[i] = MatrixOperations.transformPoints(normMatrix2, homogeneous2[i]);
        }
        // One entry per slot that has a block. The [2][2] value copied here is never perturbed in
        // the Jacobian and never stepped, so it fixes the scale of each homogeneous matrix while
        // the other eight entries move.
        double[] scaleFactors = new double[nF - 1]; // Element [2][2] of each homography.
        // frameIndex[i] is the slot plus one, so a view whose entry is 0 gives frm = -1 and is
        // skipped. Only views other than the constructor's reference view get a block seeded here.
        for (int i = 0; i <= nC; i++) {
            int frm = frameIndex[i] - 1;//store the index in the parameters array
            if (frm < 0) continue;
            // This loop compares against the referenceIndex field passed to the constructor. The
            // residual, Jacobian and cost code below compare slots against the local value
            // returned by computeIndexMapping.
            if (i == this.referenceIndex) {
                if (frm != frameIndex.length - 1) {
                }
            } else {
                // A missing initial matrix becomes the identity. Because the field holds the
                // caller's array, the replacement is visible to the caller as well.
                if (homographies[i] == null) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: WARNING initial homography is null...");
                    double[][] Hhom = new double[3][3];
                    Hhom[0][0] = 1.0D;
                    Hhom[1][1] = 1.0D;
                    Hhom[2][2] = 1.0D;
                    homographies[i] = Hhom;
                }
                final SimpleMatrix H = new SimpleMatrix(homographies[i]);
                // The product N*H*N^-1 re-expresses a pixel-space matrix for normalized points:
                // the upper-left 2x2 stays the same, the translation column is multiplied by s and
                // the first two bottom-row entries are divided by s. With s = 0.002, H[0][2] = 100
                // becomes 0.2 and H[2][0] = 1e-5 becomes 0.005.
                SimpleMatrix Hd = normMat.mult(H);//express in normalized coordinates
                Hd = Hd.mult(invNorm);
                final double[][] ha = MatrixOperations.toArray(Hd);
                // Row-major packing into slot frm's block starting at frm*8; for slot 2, entry
                // [1][2] goes to index 5 + 16 = 21. Every other method reads blocks with these
                // same offsets.
                parameters[(0 + frm * 8)][0] = ha[0][0];
                parameters[(1 + frm * 8)][0] = ha[0][1];
                parameters[(2 + frm * 8)][0] = ha[0][2];
                parameters[(3 + frm * 8)][0] = ha[1][0];
                parameters[(4 + frm * 8)][0] = ha[1][1];
                parameters[(5 + frm * 8)][0] = ha[1][2];
                parameters[(6 + frm * 8)][0] = ha[2][0];
                parameters[(7 + frm * 8)][0] = ha[2][1];
                scaleFactors[frm] = ha[2][2];
            }
        }
        // RMS of the seeded matrices in normalized units; it seeds oldValue, the base for the
        // first relative-change test.
        double currentValue = computeRms(observed1, observed2, parameters, scaleFactors, viewData, frameIndex, referenceIndex);

        // Trust-region (dogleg) iteration.
        int maxIterations = 1000;
        double epsilon = 1E-5D;
        double delta = 1.0E-3D;
        double oldValue = currentValue;
        if (isCancelled()) {
            return null;
        }
        // Scratch matrices reused across pairs and points. F is sometimes set to refer to F2
        // itself, so later writes into F2 also change F.
        double[][] F = new double[3][3];
        double[][] F1 = new double[3][3];
        double[][] F2 = new double[3][3];
        double[][] F3 = new double[3][3];
        // Each pass builds residuals, a numerical Jacobian and a step inside radius delta, then
        // accepts or rejects it. The loop ends on cancellation, on the convergence test after an
        // accepted step, on delta falling below 1e-6, or after 1000 passes, keeping the last
        // accepted parameters.
        for (int t = 0; t < maxIterations; t++) {
            // Cancellation is polled per pass, per pair and per point so a long pass stops
            // quickly; every such exit returns null and discards the work done so far.
            if (isCancelled()) {
                return null;
            }

            // oldValue changes only when a step is accepted, so after a run of rejections the next
            // accepted RMS is compared with the RMS from before those rejections.
            double previousValue = oldValue;
            int level = 0;
            // Point j of pair i fills rows 2*(level + j) for x and 2*(level + j) + 1 for y, with
            // pairs in viewData order.
            double[][] residuals = new double[n * 2][1];//compute the residuals
            for (int i = 0; i < observed1.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // Slots of the pair's second and first view: viewData[i][1] and viewData[i][0] are
                // view indices, turned into slots through frameIndex minus one.
                int camera2 = frameIndex[((Integer) viewData[i][1]).intValue()] - 1;
                int camera1 = frameIndex[((Integer) viewData[i][0]).intValue()] - 1;
                // F must map the first view's normalized points onto the second's. Each block maps
                // its own view onto the reference slot, so: if the first view is the reference,
                // use the inverse of the second's block; if the second view is, use the first's
                // block; otherwise go first to reference to second with inverse(second) times
                // first.
                if (camera1 == referenceIndex) {
                    F1[0][0] = parameters[(0 + camera2 * 8)][0];
                    F1[0][1] = parameters[(1 + camera2 * 8)][0];
                    F1[0][2] = parameters[(2 + camera2 * 8)][0];
                    F1[1][0] = parameters[(3 + camera2 * 8)][0];
                    F1[1][1] = parameters[(4 + camera2 * 8)][0];
                    F1[1][2] = parameters[(5 + camera2 * 8)][0];
                    F1[2][0] = parameters[(6 + camera2 * 8)][0];
                    F1[2][1] = parameters[(7 + camera2 * 8)][0];
                    F1[2][2] = scaleFactors[camera2];
                    // Inverse of the second view's block, mapping reference points onto the second
                    // view.
                    F = MatrixOperations.inverse(F1);
                } else if (camera2 == referenceIndex) {
                    F2[0][0] = parameters[(0 + camera1 * 8)][0];
                    F2[0][1] = parameters[(1 + camera1 * 8)][0];
                    F2[0][2] = parameters[(2 + camera1 * 8)][0];
                    F2[1][0] = parameters[(3 + camera1 * 8)][0];
                    F2[1][1] = parameters[(4 + camera1 * 8)][0];
                    F2[1][2] = parameters[(5 + camera1 * 8)][0];
                    F2[2][0] = parameters[(6 + camera1 * 8)][0];
                    F2[2][1] = parameters[(7 + camera1 * 8)][0];
                    F2[2][2] = scaleFactors[camera1];
                    // F now refers to F2 itself rather than to a copy.
                    F = F2;
                } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                    F1[0][0] = parameters[(0 + camera2 * 8)][0];
                    F1[0][1] = parameters[(1 + camera2 * 8)][0];
                    F1[0][2] = parameters[(2 + camera2 * 8)][0];
                    F1[1][0] = parameters[(3 + camera2 * 8)][0];
                    F1[1][1] = parameters[(4 + camera2 * 8)][0];
                    F1[1][2] = parameters[(5 + camera2 * 8)][0];
                    F1[2][0] = parameters[(6 + camera2 * 8)][0];
                    F1[2][1] = parameters[(7 + camera2 * 8)][0];
                    F1[2][2] = scaleFactors[camera2];
                    // The second view's block is inverted first so the product can carry
                    // first-view points through the reference frame into the second view.
                    double[][] invF1 = MatrixOperations.inverse(F1);
                    F2[0][0] = parameters[(0 + camera1 * 8)][0];
                    F2[0][1] = parameters[(1 + camera1 * 8)][0];
                    F2[0][2] = parameters[(2 + camera1 * 8)][0];
                    F2[1][0] = parameters[(3 + camera1 * 8)][0];
                    F2[1][1] = parameters[(4 + camera1 * 8)][0];
                    F2[1][2] = parameters[(5 + camera1 * 8)][0];
                    F2[2][0] = parameters[(6 + camera1 * 8)][0];
                    F2[2][1] = parameters[(7 + camera1 * 8)][0];
                    F2[2][2] = scaleFactors[camera1];
                    F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                }
                for (int j = 0; j < observed1[i].length; j++) {
                    if (isCancelled()) {
                        return null;
                    }
                    final double x = observed1[i][j][0], y = observed1[i][j][1];
                    // Projective mapping: the first two rows are divided by the third. The
                    // residual is observed minus predicted in normalized units, so it has the
                    // opposite sign to the prediction.
                    double denom = F[2][0] * x + F[2][1] * y + F[2][2];
                    double xpred = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                    double ypred = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                    residuals[((level + j) * 2)][0] = (observed2[i][j][0] - xpred);
                    residuals[((level + j) * 2 + 1)][0] = (observed2[i][j][1] - ypred);
                }
                // level advances by the pair's point count so rows stay contiguous: with 30 points
                // in pair 0, point 5 of pair 1 fills rows 70 and 71.
                level += observed1[i].length;
            }
            if (isCancelled()) {
                return null;
            }
            // Numerical jacobian by central differences.
            double[][] jacobian = new double[n * 2][p];
            level = 0;
            for (int i = 0; i < observed1.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                for (int j = 0; j < observed1[i].length; j++) {
                    // F1 and F2 are rebuilt from parameters for every point because the
                    // perturbation steps below leave some of their entries altered.
                    int camera2 = frameIndex[((Integer) viewData[i][1]).intValue()] - 1;
                    int camera1 = frameIndex[((Integer) viewData[i][0]).intValue()] - 1;
                    if (camera1 == referenceIndex) {
                        F1[0][0] = parameters[(0 + camera2 * 8)][0];
                        F1[0][1] = parameters[(1 + camera2 * 8)][0];
                        F1[0][2] = parameters[(2 + camera2 * 8)][0];
                        F1[1][0] = parameters[(3 + camera2 * 8)][0];
                        F1[1][1] = parameters[(4 + camera2 * 8)][0];
                        F1[1][2] = parameters[(5 + camera2 * 8)][0];
                        F1[2][0] = parameters[(6 + camera2 * 8)][0];
                        F1[2][1] = parameters[(7 + camera2 * 8)][0];
                        F1[2][2] = scaleFactors[camera2];
                        F = MatrixOperations.inverse(F1);
                    } else if (camera2 == referenceIndex) {
                        F2[0][0] = parameters[(0 + camera1 * 8)][0];
                        F2[0][1] = parameters[(1 + camera1 * 8)][0];
                        F2[0][2] = parameters[(2 + camera1 * 8)][0];
                        F2[1][0] = parameters[(3 + camera1 * 8)][0];
                        F2[1][1] = parameters[(4 + camera1 * 8)][0];
                        F2[1][2] = parameters[(5 + camera1 * 8)][0];
                        F2[2][0] = parameters[(6 + camera1 * 8)][0];
                        F2[2][1] = parameters[(7 + camera1 * 8)][0];
                        F2[2][2] = scaleFactors[camera1];
                        F = F2;
                    } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                        F1[0][0] = parameters[(0 + camera2 * 8)][0];
                        F1[0][1] = parameters[(1 + camera2 * 8)][0];
                        F1[0][2] = parameters[(2 + camera2 * 8)][0];
                        F1[1][0] = parameters[(3 + camera2 * 8)][0];
                        F1[1][1] = parameters[(4 + camera2 * 8)][0];
                        F1[1][2] = parameters[(5 + camera2 * 8)][0];
                        F1[2][0] = parameters[(6 + camera2 * 8)][0];
                        F1[2][1] = parameters[(7 + camera2 * 8)][0];
                        F1[2][2] = scaleFactors[camera2];
                        double[][] invF1 = MatrixOperations.inverse(F1);
                        F2[0][0] = parameters[(0 + camera1 * 8)][0];
                        F2[0][1] = parameters[(1 + camera1 * 8)][0];
                        F2[0][2] = parameters[(2 + camera1 * 8)][0];
                        F2[1][0] = parameters[(3 + camera1 * 8)][0];
                        F2[1][1] = parameters[(4 + camera1 * 8)][0];
                        F2[1][2] = parameters[(5 + camera1 * 8)][0];
                        F2[2][0] = parameters[(6 + camera1 * 8)][0];
                        F2[2][1] = parameters[(7 + camera1 * 8)][0];
                        F2[2][2] = scaleFactors[camera1];
                        F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                    }
                    double x = observed1[i][j][0], y = observed1[i][j][1];
                    double xdenom = F[2][0] * x + F[2][1] * y + F[2][2];
                    // Columns of the second view's block; skipped when that view is the reference
                    // slot, which has no block.
                    if (camera2 != referenceIndex) {
                        // Step size relative to the entry: a value of 0.8 gives hl = 8e-6. A zero
                        // entry would give 0, so it falls back to epsilon / referenceFocal = 1e-5.
                        double hl = parameters[(0 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            // Plus step: only F1[0][0] changes, and the mapping is re-derived from
                            // F1 so the change reaches the prediction through the inverse.
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        double denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        double xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        double yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            // Minus step on the same entry. F1[0][0] stays at its minus value
                            // until the next parameter's plus step writes back the unperturbed
                            // value.
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        double xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        double yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        // Central difference (plus minus minus) / (2*hl). Example: xp = 2.000016,
                        // xn = 1.999984 and hl = 8e-6 give 3.2e-5 / 1.6e-5 = 2.0.
                        jacobian[((level + j) * 2)][(0 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(0 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(1 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            // The previous entry is put back before the next one is perturbed, so
                            // each column reflects exactly one changed entry; this
                            // restore-then-perturb pattern runs through all eight entries of the
                            // block.
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0]);
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][0] = (parameters[(0 + camera2 * 8)][0]);
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(1 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(1 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 2 is entry [0][2]; for slot 1 that is column 10.
                        hl = parameters[(2 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0]);
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][1] = (parameters[(1 + camera2 * 8)][0]);
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(2 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(2 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 3 is entry [1][0], the first entry of the second row in the
                        // row-major packing; for slot 1 that is column 11.
                        hl = parameters[(3 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0]);
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[0][2] = (parameters[(2 + camera2 * 8)][0]);
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(3 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(3 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 4 is entry [1][1]; for slot 1 that is column 12.
                        hl = parameters[(4 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0]);
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][0] = (parameters[(3 + camera2 * 8)][0]);
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(4 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(4 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 5 is entry [1][2]; for slot 1 that is column 13.
                        hl = parameters[(5 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0]);
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][1] = (parameters[(4 + camera2 * 8)][0]);
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(5 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(5 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 6 is entry [2][0], in the row that forms the projective
                        // denominator; for slot 1 that is column 14.
                        hl = parameters[(6 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0]);
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[1][2] = (parameters[(5 + camera2 * 8)][0]);
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(6 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(6 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                        // Offset 7 is entry [2][1], the last one in the block. Its minus value is
                        // left in F1 after this step and is put back when the first view's columns
                        // begin, or replaced when F1 is rebuilt for the next point.
                        hl = parameters[(7 + camera2 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0]);
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0] + hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[2][0] = (parameters[(6 + camera2 * 8)][0]);
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0] + hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0] - hl);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0] - hl);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(7 + camera2 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(7 + camera2 * 8)] = ((yp - yn) / (2.0D * hl));
                    }
                    // Columns of the first view's block, skipped when it is the reference slot.
                    // Here F2 is perturbed while F1 only supplies the fixed inverse.
                    if (camera1 != referenceIndex) {
                        double hl = parameters[(0 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0]);
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            // F refers to F2, so changing F2 in place changes the mapping
                            // directly.
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            // The second view's pass ends with F1[2][1] at its minus value;
                            // putting it back before inverting keeps the first view's differences
                            // on the unperturbed second matrix. When the second view is the
                            // reference, that pass did not run and F1 is untouched.
                            F1[2][1] = (parameters[(7 + camera2 * 8)][0]);
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        double denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        double xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        double yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            // invF1 is formed again although F1 does not change between the plus
                            // and minus steps; only F2[0][0] differs.
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        double xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        double yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        // The first view's columns use the same packing as the second's; for a
                        // pair whose slots are 0 and 1, each row fills columns 0 to 7 and 8 to 15.
                        jacobian[((level + j) * 2)][(0 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(0 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(1 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0]);
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][0] = (parameters[(0 + camera1 * 8)][0]);
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(1 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(1 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(2 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0]);
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][1] = (parameters[(1 + camera1 * 8)][0]);
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(2 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(2 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(3 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0]);
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[0][2] = (parameters[(2 + camera1 * 8)][0]);
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(3 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(3 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(4 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0]);
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][0] = (parameters[(3 + camera1 * 8)][0]);
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(4 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(4 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(5 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0]);
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][1] = (parameters[(4 + camera1 * 8)][0]);
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(5 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(5 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(6 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0]);
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[1][2] = (parameters[(5 + camera1 * 8)][0]);
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(6 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(6 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                        hl = parameters[(7 + camera1 * 8)][0] * epsilon;
                        if (hl == 0.0D) {
                            hl = epsilon / referenceFocal;
                        }
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0]);
                            F2[2][1] = (parameters[(7 + camera1 * 8)][0] + hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[2][0] = (parameters[(6 + camera1 * 8)][0]);
                            F2[2][1] = (parameters[(7 + camera1 * 8)][0] + hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xp = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yp = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        if (camera1 == referenceIndex) {
                            F = MatrixOperations.inverse(F1);
                        } else if (camera2 == referenceIndex) {
                            F2[2][1] = (parameters[(7 + camera1 * 8)][0] - hl);
                            F = F2;
                        } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                            double[][] invF1 = MatrixOperations.inverse(F1);
                            F2[2][1] = (parameters[(7 + camera1 * 8)][0] - hl);
                            F = MatrixOperations.multiplyTransposed(invF1, F2, null, false, false, true);
                        }
                        x = observed1[i][j][0];
                        y = observed1[i][j][1];
                        denom = F[2][0] * x + F[2][1] * y + F[2][2];
                        xn = (F[0][0] * x + F[0][1] * y + F[0][2]) / denom;
                        yn = (F[1][0] * x + F[1][1] * y + F[1][2]) / denom;
                        jacobian[((level + j) * 2)][(7 + camera1 * 8)] = ((xp - xn) / (2.0D * hl));
                        jacobian[((level + j) * 2 + 1)][(7 + camera1 * 8)] = ((yp - yn) / (2.0D * hl));
                    }
                }
                level += observed1[i].length;
            }
            if (isCancelled()) {
                return null;
            }
            // Gradient column g = Jt r with p rows. Because J differentiates the prediction and r
            // is observed minus predicted, the true gradient of half the squared error is -g;
            // subtracting the step from the parameters further down restores the sign.
            double[][] trans = MatrixOperations.transpose(jacobian);
            double[][] gradient = MatrixOperations.multiplyTransposed(trans, residuals, null, false, false, true);
            residuals = null;
            double[][] gradT = MatrixOperations.transpose(gradient);
            // Scalar g'g held as a 1x1 array.
            double[][] gradTg = MatrixOperations.multiplyTransposed(gradT, gradient, null, false, false, true);
            // JtJ, the p-by-p Gauss-Newton matrix; it serves for the curvature along g, the Newton
            // step and the predicted decrease, and is released only after that last use.
            double[][] jtj = MatrixOperations.multiplyTransposed(jacobian, null, trans, true, false, true);
            trans = null;
            jacobian = null;
            // Two products give the scalar g'(JtJ)g, the curvature of the quadratic model along g.
            double[][] gradTJtjGrad = MatrixOperations.multiplyTransposed(jtj, gradient, null, false, false, true);
            gradTJtjGrad = MatrixOperations.multiplyTransposed(gradT, gradTJtjGrad, null, false, false, true);
            gradT = null;
            // Example: g'g = 4 and g'(JtJ)g = 2 give pCauchy = -2*g.
            double[][] pCauchy = new double[parameters.length][1];
            for (int i = 0; i < parameters.length; i++) {
                // Cauchy point: the minimizer of the quadratic model along the gradient, with step
                // length g'g / g'(JtJ)g. gradTJtjGrad[0][0] is zero only if the gradient is zero or lies
                // in the null space of JtJ. In that case the division is not finite.
                pCauchy[i][0] = (-(gradTg[0][0] / gradTJtjGrad[0][0]) * gradient[i][0]);
            }
            gradTJtjGrad = null;
            gradTg = null;
            // Size of the Cauchy step as returned by GeometryUtils.sumSquaredXNorm; it is compared
            // directly with delta and divides delta when the step is cut back.
            double dCauchy = GeometryUtils.sumSquaredXNorm(pCauchy);
            boolean ok = true;
            // A null inverse means JtJ could not be inverted, for example when a slot's block
            // appears in no pair and its columns stay zero; only the Cauchy step is used then.
            double[][] iJtj = MatrixOperations.inverse(jtj);
            if (iJtj == null) ok = false;
            double[][] pNewton = new double[parameters.length][1];
            if (!ok) {
                if (isCancelled()) {
                    return null;
                }
                // Cut the Cauchy step back to the radius: delta = 1e-3 and dCauchy = 4e-3 give
                // factor 0.25.
                if (dCauchy >= delta) {
                    double factor = delta / dCauchy;
                    for (int i = 0; i < parameters.length; i++) {
                        pNewton[i][0] = (factor * pCauchy[i][0]);
                    }
                } else {
                    // Inside the radius the whole Cauchy step is taken.
                    double factor = 1;
                    for (int i = 0; i < parameters.length; i++) {
                        pNewton[i][0] = (factor * pCauchy[i][0]);
                    }
                }
            } else {
                // pn = -(JtJ)^-1 g. After the subtraction further down this becomes +(JtJ)^-1 Jt
                // r, the Gauss-Newton step for residuals defined as observed minus predicted.
                double[][] pn = MatrixOperations.multiplyTransposed(iJtj, gradient, null, false, false, true);
                iJtj = null;
                for (int i = 0; i < parameters.length; i++) {
                    pn[i][0] = (-pn[i][0]);
                }
                if (isCancelled()) {
                    return null;
                }
                // A Cauchy step already beyond the radius is cut back as in the singular case, and
                // the Newton step is not used.
                if (dCauchy >= delta) {
                    double factor = delta / dCauchy;
                    for (int i = 0; i < parameters.length; i++) {
                        pNewton[i][0] = (factor * pCauchy[i][0]);
                    }
                } else {
                    double[][] cauchyToNewton = new double[parameters.length][1];
                    for (int i = 0; i < parameters.length; i++) {
                        cauchyToNewton[i][0] = (pn[i][0] - pCauchy[i][0]);
                    }
                    // Moves from the Cauchy point toward the Newton point by (delta - dCauchy)
                    // over the measure of the gap, capped at the full Newton step. Example: delta
                    // = 1e-3, dCauchy = 4e-4 and gap 1.2e-3 give factor 1.5, half way; factor 2
                    // gives pn exactly. A zero gap divides to infinity, is capped at 2 and leaves
                    // pCauchy.
                    double factor = (delta - dCauchy) / GeometryUtils.sumSquaredXNorm(cauchyToNewton) + 1.0D;
                    if (factor > 2.0D) {
                        factor = 2.0D;
                    }
                    for (int i = 0; i < parameters.length; i++) {
                        pNewton[i][0] = (pCauchy[i][0] + (factor - 1.0D) * cauchyToNewton[i][0]);
                    }
                    cauchyToNewton = null;
                }
                pn = null;
            }
            pCauchy = null;
            // Predicted decrease of half the squared error when s = pNewton is subtracted: r(p -
            // s) is about r + Js, so the model cost is half of r'r plus s'g plus half of s'(JtJ)s,
            // and the decrease is -s'g - 0.5*s'(JtJ)s.
            double[][] pNewtonT = MatrixOperations.transpose(pNewton);
            double[][] pm = MatrixOperations.multiplyTransposed(pNewtonT, gradient, null, false, false, true);
            double[][] pm2 = MatrixOperations.multiplyTransposed(pNewtonT, MatrixOperations.multiplyTransposed(jtj, pNewton, null, false, false, true), null, false, false, true);
            jtj = null;
            double predictedValue = -pm[0][0] - 0.5D * pm2[0][0];
            pm = null;
            pm2 = null;

            double[][] newParameters = new double[parameters.length][parameters[0].length];
            for (int i = 0; i < pNewton.length; i++) {
                // The step is subtracted, which the sign conventions of g, pCauchy and pn all
                // assume.
                newParameters[i][0] = (parameters[i][0] - pNewton[i][0]);
            }
            pNewton = null;
            if (isCancelled()) {
                return null;
            }
            // newValue is the half sum of squares at the current parameters and decreaseCoef the
            // value at the candidate, so comparison is actual decrease over predicted decrease.
            // Example: 0.50 to 0.42 with 0.10 predicted gives 0.8, which accepts and doubles
            // delta; 0.3 accepts without growing; 0.1 rejects and halves.
            double newValue = computeCost(observed1, observed2, parameters, scaleFactors, viewData, frameIndex, referenceIndex);
            double decreaseCoef = computeCost(observed1, observed2, newParameters, scaleFactors, viewData, frameIndex, referenceIndex);
            double comparison = (newValue - decreaseCoef) / predictedValue;
            if (comparison > 0.25D) {
                oldValue = computeRms(observed1, observed2, newParameters, scaleFactors, viewData, frameIndex, referenceIndex);//store the clean error for convergence checking
                if (comparison > 0.75D)
                    delta *= 2.0D;
                // The accepted vector replaces parameters; scaleFactors are never stepped, so they
                // carry over unchanged.
                parameters = newParameters;
                newParameters = null;
                // The logged RMS is in normalized units; dividing by referenceFocal, which is 1,
                // leaves it unchanged.
                ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full , Not Same Camera: iteration " + t + " RMS " + AstroPixelProcessor.numberFormat.format(oldValue / referenceFocal));
                //if converged
                if (Math.abs((oldValue - previousValue) / oldValue) < 1E-6D) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + t + " convergence criterium reached");
                    break;
                }
            } else {
                newParameters = null;
                ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + t + " decreasing trust region size");
                // Halving from 1e-3 with no doubling in between falls below 1e-6 on the tenth
                // rejection: 1e-3 / 2^10 is about 9.77e-7.
                delta /= 2.0D;
                if (delta < 1.0E-6D) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full, Not Same Camera: iteration " + t + " convergence criterium reached");
                    break;
                }
            }
        }
        // Same block layout as parameters, filled with pixel-space entries.
        double[][] denormalizedParameters = new double[parameters.length][1];
        double[][] homography = new double[3][3];
        // f runs over slots; only slots 0 to nF - 2 own a block in parameters.
        for (int f = 0; f < nF; f++) {
            // The last slot never has a parameter block, so its entries in denormalizedParameters stay zero.
            if (f == nF - 1) {//the last frame has no parameter block
            } else {
                homography[0][0] = parameters[(0 + f * 8)][0];
                homography[0][1] = parameters[(1 + f * 8)][0];
                homography[0][2] = parameters[(2 + f * 8)][0];
                homography[1][0] = parameters[(3 + f * 8)][0];
                homography[1][1] = parameters[(4 + f * 8)][0];
                homography[1][2] = parameters[(5 + f * 8)][0];
                homography[2][0] = parameters[(6 + f * 8)][0];
                homography[2][1] = parameters[(7 + f * 8)][0];
                homography[2][2] = scaleFactors[f];
                SimpleMatrix normalizedHomography = new SimpleMatrix(homography);
                // Inverse of the seeding product: N^-1 * Hd * N. With s = 0.002, a normalized
                // [0][2] of 0.2 returns to 100 and a [2][0] of 0.005 returns to 1e-5.
                SimpleMatrix IH = invNorm.mult(normalizedHomography); // denormalize the homography
                IH = IH.mult(normMat);
                // Both scaling matrices are diagonal with a last entry of 1, so iha2[2][2] equals
                // the normalized [2][2] and the write into scaleFactors keeps its value.
                double[][] iha2 = MatrixOperations.toArray(IH);
                denormalizedParameters[(0 + f * 8)][0] = iha2[0][0];
                denormalizedParameters[(1 + f * 8)][0] = iha2[0][1];
                denormalizedParameters[(2 + f * 8)][0] = iha2[0][2];
                denormalizedParameters[(3 + f * 8)][0] = iha2[1][0];
                denormalizedParameters[(4 + f * 8)][0] = iha2[1][1];
                denormalizedParameters[(5 + f * 8)][0] = iha2[1][2];
                denormalizedParameters[(6 + f * 8)][0] = iha2[2][0];
                denormalizedParameters[(7 + f * 8)][0] = iha2[2][1];
                // Overwrites the fixed [2][2] entry with its pixel-unit value. After this point
                // scaleFactors matches denormalizedParameters, not parameters, so it must not be combined with the
                // normalized parameters again.
                scaleFactors[f] = iha2[2][2];
                normalizedHomography = null;
            }
        }
        homography = null;
        normMat = null;
        invNorm = null;
        String s = "";
        for (int i = 0; i < parameters.length; i++) s = s + " " + denormalizedParameters[i][0];
        double[][][] rawPoints1 = new double[viewData.length][][];
        double[][][] rawPoints2 = new double[viewData.length][][];
        // The final error is measured on the raw pixel points; computeRms reads only entries 0 and
        // 1 of each point, so these arrays need no homogeneous conversion.
        for (int i = 0; i < viewData.length; i++) {
            rawPoints1[i] = ((double[][]) viewData[i][6]);
            rawPoints2[i] = ((double[][]) viewData[i][7]);
        }
        // Pixel-space RMS from the denormalized blocks and scaleFactors under the same pairing
        // cases; this value, not the normalized RMS from the loop, goes into the result.
        final double avgerror = computeRms(rawPoints1, rawPoints2, denormalizedParameters, scaleFactors, viewData, frameIndex, referenceIndex);
        rawPoints1 = null;
        rawPoints2 = null;
        Object[] result = new Object[4];
        // Both arrays are indexed by view from 0 to nC; each view gets its own 11-entry array
        // here, unlike the early exit, which shares one array across rows.
        double[][] viewParameters = new double[nC + 1][];
        double[][][] viewHomographies = new double[nC + 1][][];
        for (int i = 0; i <= nC; i++) {
            final int k = frameIndex[i];
            // A view with no slot gets the first ten values of Distortion.distortionParams, its
            // own index in entry 10 and a null homography, so callers must handle that null.
            if (k == 0) {
                viewParameters[i] = new double[11];
                viewParameters[i][0] = Distortion.distortionParams[0];
                viewParameters[i][1] = Distortion.distortionParams[1];
                viewParameters[i][2] = Distortion.distortionParams[2];
                viewParameters[i][3] = Distortion.distortionParams[3];
                viewParameters[i][4] = Distortion.distortionParams[4];
                viewParameters[i][5] = Distortion.distortionParams[5];
                viewParameters[i][6] = Distortion.distortionParams[6];
                viewParameters[i][7] = Distortion.distortionParams[7];
                viewParameters[i][8] = Distortion.distortionParams[8];
                viewParameters[i][9] = Distortion.distortionParams[9];
                viewParameters[i][10] = i; // Store view index.
                viewHomographies[i] = null;
            } else {
                // l is the view's slot.
                final int l = frameIndex[i] - 1;
                viewParameters[i] = new double[11];
                viewParameters[i][0] = Distortion.distortionParams[0];
                viewParameters[i][1] = Distortion.distortionParams[1];
                viewParameters[i][2] = Distortion.distortionParams[2];
                viewParameters[i][3] = Distortion.distortionParams[3];
                viewParameters[i][4] = Distortion.distortionParams[4];
                viewParameters[i][5] = Distortion.distortionParams[5];
                viewParameters[i][6] = Distortion.distortionParams[6];
                viewParameters[i][7] = Distortion.distortionParams[7];
                viewParameters[i][8] = Distortion.distortionParams[8];
                viewParameters[i][9] = Distortion.distortionParams[9];
                viewParameters[i][10] = i;
                // Compared with the local slot number: the reference slot gets the identity, every
                // other slot its pixel-space block with [2][2] taken from scaleFactors.
                if (l != referenceIndex) {
                    viewHomographies[i] = new double[3][3];
                    viewHomographies[i][0][0] = denormalizedParameters[(0 + l * 8)][0];
                    viewHomographies[i][0][1] = denormalizedParameters[(1 + l * 8)][0];
                    viewHomographies[i][0][2] = denormalizedParameters[(2 + l * 8)][0];
                    viewHomographies[i][1][0] = denormalizedParameters[(3 + l * 8)][0];
                    viewHomographies[i][1][1] = denormalizedParameters[(4 + l * 8)][0];
                    viewHomographies[i][1][2] = denormalizedParameters[(5 + l * 8)][0];
                    viewHomographies[i][2][0] = denormalizedParameters[(6 + l * 8)][0];
                    viewHomographies[i][2][1] = denormalizedParameters[(7 + l * 8)][0];
                    viewHomographies[i][2][2] = scaleFactors[l];
                } else {
                    viewHomographies[i] = new double[3][3];
                    viewHomographies[i][0][0] = 1.0D;
                    viewHomographies[i][0][1] = 0.0D;
                    viewHomographies[i][0][2] = 0.0D;
                    viewHomographies[i][1][0] = 0.0D;
                    viewHomographies[i][1][1] = 1.0D;
                    viewHomographies[i][1][2] = 0.0D;
                    viewHomographies[i][2][0] = 0.0D;
                    viewHomographies[i][2][1] = 0.0D;
                    viewHomographies[i][2][2] = 1.0D;
                }
            }
        }
        denormalizedParameters = null;
        // result[0] and result[3] both have nC + 1 entries, indexed by view.
        result[0] = viewParameters;
        result[1] = Double.valueOf(avgerror); // RMS error on the original coordinates.
        result[2] = Integer.valueOf(n); // Total number of star pairs used.
        result[3] = viewHomographies;

        // The logged count n includes the points of every pair.
        ConsolePanel.writeLine("Multiple View Uncalibrated no DDC Full , Not Same Camera: final solution RMS : " + AstroPixelProcessor.numberFormat.format(avgerror) + " on " + n + " star pairs");
        return result;
    }

    /**
     * Computes RMS (root-mean-square) reprojection error across all views.
     */
    private static double computeRms(double[][][] view0Pts, double[][][] view1Pts, double[][] parameters, double[] scaleFactors, Object[][] viewData, int[] frameIndex, int referenceIndex) {
        // Sums dx*dx + dy*dy over every point of every pair, choosing each pair's mapping by the
        // same three slot cases as the residual loop in solve.
        double sumSq = 0.0;
        double[][] Ml = new double[3][3];
        double[][] Mr = new double[3][3];
        double[][] M = new double[3][3];
        double[][] M3 = new double[3][3];
        // totalPts counts points from view0Pts only; view1Pts must have at least as many per pair.
        int totalPts = 0;
        for (int i = 0; i < view0Pts.length; i++) {
            int camera2 = frameIndex[((Integer) viewData[i][1]).intValue()] - 1;
            int camera1 = frameIndex[((Integer) viewData[i][0]).intValue()] - 1;
            // First view is the reference: the inverse of the second view's block maps reference
            // points onto the second view.
            if (camera1 == referenceIndex) {
                Ml[0][0] = parameters[(0 + camera2 * 8)][0];
                Ml[0][1] = parameters[(1 + camera2 * 8)][0];
                Ml[0][2] = parameters[(2 + camera2 * 8)][0];
                Ml[1][0] = parameters[(3 + camera2 * 8)][0];
                Ml[1][1] = parameters[(4 + camera2 * 8)][0];
                Ml[1][2] = parameters[(5 + camera2 * 8)][0];
                Ml[2][0] = parameters[(6 + camera2 * 8)][0];
                Ml[2][1] = parameters[(7 + camera2 * 8)][0];
                Ml[2][2] = scaleFactors[camera2];
                M = MatrixOperations.inverse(Ml);
            } else if (camera2 == referenceIndex) {
                Mr[0][0] = parameters[(0 + camera1 * 8)][0];
                Mr[0][1] = parameters[(1 + camera1 * 8)][0];
                Mr[0][2] = parameters[(2 + camera1 * 8)][0];
                Mr[1][0] = parameters[(3 + camera1 * 8)][0];
                Mr[1][1] = parameters[(4 + camera1 * 8)][0];
                Mr[1][2] = parameters[(5 + camera1 * 8)][0];
                Mr[2][0] = parameters[(6 + camera1 * 8)][0];
                Mr[2][1] = parameters[(7 + camera1 * 8)][0];
                Mr[2][2] = scaleFactors[camera1];
                // M refers to Mr itself; the next pair that takes another branch reassigns M, so
                // Mr can be refilled safely.
                M = Mr;
            } else if ((camera2 != referenceIndex) && (camera1 != referenceIndex)) {
                Ml[0][0] = parameters[(0 + camera2 * 8)][0];
                Ml[0][1] = parameters[(1 + camera2 * 8)][0];
                Ml[0][2] = parameters[(2 + camera2 * 8)][0];
                Ml[1][0] = parameters[(3 + camera2 * 8)][0];
                Ml[1][1] = parameters[(4 + camera2 * 8)][0];
                Ml[1][2] = parameters[(5 + camera2 * 8)][0];
                Ml[2][0] = parameters[(6 + camera2 * 8)][0];
                Ml[2][1] = parameters[(7 + camera2 * 8)][0];
                Ml[2][2] = scaleFactors[camera2];
                double[][] invMl = MatrixOperations.inverse(Ml);
                Mr[0][0] = parameters[(0 + camera1 * 8)][0];
                Mr[0][1] = parameters[(1 + camera1 * 8)][0];
                Mr[0][2] = parameters[(2 + camera1 * 8)][0];
                Mr[1][0] = parameters[(3 + camera1 * 8)][0];
                Mr[1][1] = parameters[(4 + camera1 * 8)][0];
                Mr[1][2] = parameters[(5 + camera1 * 8)][0];
                Mr[2][0] = parameters[(6 + camera1 * 8)][0];
                Mr[2][1] = parameters[(7 + camera1 * 8)][0];
                Mr[2][2] = scaleFactors[camera1];
                M = MatrixOperations.multiplyTransposed(invMl, Mr, null, false, false, true);
            }
            // Points are read as (x, y) with weight 1 assumed; only entries 0 and 1 are used, so
            // both normalized and raw arrays work.
            for (int j = 0; j < view0Pts[i].length; j++) {
                double x = view0Pts[i][j][0], y = view0Pts[i][j][1];
                double denom = M[2][0] * x + M[2][1] * y + M[2][2];
                double xp = (M[0][0] * x + M[0][1] * y + M[0][2]) / denom;
                double yp = (M[1][0] * x + M[1][1] * y + M[1][2]) / denom;
                x = view1Pts[i][j][0] - xp;
                y = view1Pts[i][j][1] - yp;
                sumSq += x * x + y * y;
            }
            totalPts += view0Pts[i].length;
        }
        // Example: errors (3, 4) and (0, 0) give sumSq 25 over 2 points, so the RMS is the square
        // root of 12.5, about 3.54. With no points the division is 0/0 and the result is NaN.
        return Math.sqrt(sumSq / ((double) totalPts));
    }

    /**
     * Computes half the sum of squared reprojection errors for the given parameters.
     */
    private static double computeCost(double[][][] view0Pts, double[][][] view1Pts, double[][] parameters, double[] scaleFactors, Object[][] viewData, int[] frameIndex, int referenceIndex) {
        double[][] M = new double[3][3];
        double[][] Ml = new double[3][3];
        double[][] Mr = new double[3][3];
        double[][] M3 = new double[3][3];
        // Same mapping and per-point error as computeRms, but it returns half the plain sum, the
        // quantity that the predicted decrease in solve models.
        double totalSq = 0.0;
        for (int i = 0; i < view0Pts.length; i++) {
            int frm2 = frameIndex[((Integer) viewData[i][1]).intValue()] - 1;
            int frm1 = frameIndex[((Integer) viewData[i][0]).intValue()] - 1;
            // frm1 and frm2 play the roles of camera1 and camera2 in solve, with the same three
            // cases.
            if (frm1 == referenceIndex) {
                Ml[0][0] = parameters[(0 + frm2 * 8)][0];
                Ml[0][1] = parameters[(1 + frm2 * 8)][0];
                Ml[0][2] = parameters[(2 + frm2 * 8)][0];
                Ml[1][0] = parameters[(3 + frm2 * 8)][0];
                Ml[1][1] = parameters[(4 + frm2 * 8)][0];
                Ml[1][2] = parameters[(5 + frm2 * 8)][0];
                Ml[2][0] = parameters[(6 + frm2 * 8)][0];
                Ml[2][1] = parameters[(7 + frm2 * 8)][0];
                Ml[2][2] = scaleFactors[frm2];
                M = MatrixOperations.inverse(Ml);
            } else if (frm2 == referenceIndex) {
                Mr[0][0] = parameters[(0 + frm1 * 8)][0];
                Mr[0][1] = parameters[(1 + frm1 * 8)][0];
                Mr[0][2] = parameters[(2 + frm1 * 8)][0];
                Mr[1][0] = parameters[(3 + frm1 * 8)][0];
                Mr[1][1] = parameters[(4 + frm1 * 8)][0];
                Mr[1][2] = parameters[(5 + frm1 * 8)][0];
                Mr[2][0] = parameters[(6 + frm1 * 8)][0];
                Mr[2][1] = parameters[(7 + frm1 * 8)][0];
                Mr[2][2] = scaleFactors[frm1];
                M = Mr;
            } else if ((frm2 != referenceIndex) && (frm1 != referenceIndex)) {
                Ml[0][0] = parameters[(0 + frm2 * 8)][0];
                Ml[0][1] = parameters[(1 + frm2 * 8)][0];
                Ml[0][2] = parameters[(2 + frm2 * 8)][0];
                Ml[1][0] = parameters[(3 + frm2 * 8)][0];
                Ml[1][1] = parameters[(4 + frm2 * 8)][0];
                Ml[1][2] = parameters[(5 + frm2 * 8)][0];
                Ml[2][0] = parameters[(6 + frm2 * 8)][0];
                Ml[2][1] = parameters[(7 + frm2 * 8)][0];
                Ml[2][2] = scaleFactors[frm2];
                double[][] invMl = MatrixOperations.inverse(Ml);
                Mr[0][0] = parameters[(0 + frm1 * 8)][0];
                Mr[0][1] = parameters[(1 + frm1 * 8)][0];
                Mr[0][2] = parameters[(2 + frm1 * 8)][0];
                Mr[1][0] = parameters[(3 + frm1 * 8)][0];
                Mr[1][1] = parameters[(4 + frm1 * 8)][0];
                Mr[1][2] = parameters[(5 + frm1 * 8)][0];
                Mr[2][0] = parameters[(6 + frm1 * 8)][0];
                Mr[2][1] = parameters[(7 + frm1 * 8)][0];
                Mr[2][2] = scaleFactors[frm1];
                M = MatrixOperations.multiplyTransposed(invMl, Mr, null, false, false, true);
            }
            for (int j = 0; j < view0Pts[i].length; j++) {
                double x = view0Pts[i][j][0], y = view0Pts[i][j][1];
                double denom = M[2][0] * x + M[2][1] * y + M[2][2];
                double xp = (M[0][0] * x + M[0][1] * y + M[0][2]) / denom;
                double yp = (M[1][0] * x + M[1][1] * y + M[1][2]) / denom;
                x = view1Pts[i][j][0] - xp;
                y = view1Pts[i][j][1] - yp;
                totalSq = totalSq + x * x + y * y;
            }
        }
        // Example: a single point off by (3, 4) gives 0.5 * 25 = 12.5. Unlike computeRms it does
        // not divide by a point count, so an empty input gives 0.
        return 0.5D * totalSq;
    }

    /**
     * SwingWorker calls done on the event dispatch thread after doInBackground finishes or the
     * worker is cancelled; dropping the references releases the caller's arrays. solve reads both
     * arrays through these fields, so it must not run after this.
     */
    @Override
    public void done() {
        this.viewData = null;
        this.homographies = null;
    }

    /**
     * Runs solve on the worker thread; its return value, including null for cancellation or a
     * singular scaling matrix, is what get() hands back.
     */
    @Override
    protected Object doInBackground() {
        return this.solve();
    }

}
