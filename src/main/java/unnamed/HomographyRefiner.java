/*
 * Fits, by an iterative trust-region least-squares loop, a two-term radial distortion model for
 * every mapped image slot and a 3x3 homography for every slot but the reference, so that measured
 * star positions passed through distortion correction and homography land on their paired ideal
 * positions. solve() rescales all coordinates, seeds a parameter vector from the caller's
 * homographies, then repeats residual evaluation, a central-difference Jacobian, a step mixing
 * steepest descent and Gauss–Newton inside a trust radius, and an accept-or-shrink test against
 * halfCost. rmsError and halfCost evaluate the same point model for any parameter vector, which is
 * what lets solve try a step before committing it. The work runs through doInBackground on a
 * SwingWorker thread, every loop polls isCancelled, and done() drops the input references
 * afterwards.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Single-use worker: construct it with the inputs, execute it, and read the result of solve()
 * through get(). That result is a four-entry Object[] on success, a two-entry Object[] when there
 * are too few star pairs for the parameter count, or null when the worker was cancelled or the
 * scaling matrix could not be inverted, so callers must check both for null and for the array
 * length.
 */
public class HomographyRefiner extends SwingWorker {

    /**
     * One row per matched image pair, read by fixed positions: [0] and [1] are the image indices
     * of the measured and the ideal side, [2]/[3] and [4]/[5] are the Integer size arguments given
     * to GeometryUtils for those two images, [6] holds the measured points and [7] the ideal
     * points. Rows of [7] are paired with rows of [6] by position, so [7] needs at least as many
     * rows as [6]; only columns 0 and 1 of each are read.
     */
    private Object[][] views;
    /**
     * Image index whose slot receives no homography entries; it is passed to
     * CalibrationSetup.computeIndexMapping and skipped when start homographies are copied into the
     * parameter vector.
     */
    private int referenceIndex;
    /**
     * Starting homographies indexed by image index, not by slot. The array is the caller's own: a
     * null entry for a mapped, non-reference image is replaced in place with the identity, so the
     * caller sees that change after the run.
     */
    private double[][][] homographies;


    /**
     * Only stores the three references without copying; all computation waits until the worker
     * executes, and solve() reads the arrays throughout its run.
     */
    public HomographyRefiner(Object[][] views, int referenceIndex, double[][][] homographies) {
        this.views = views;
        this.referenceIndex = referenceIndex;
        this.homographies = homographies;
    }

    /**
     * Runs the whole fit and returns null on cancellation. The parameter vector is a column of
     * 10-entry blocks, one per slot: offsets 0 and 1 hold the two radial coefficients, offsets 2
     * to 9 hold a homography row by row without its [2][2] entry, which lives in
     * thirdLineOfHomographies. The last slot only gets the two radial entries. With three slots
     * there are 22 parameters: slot 0 uses 0–9, slot 1 uses 10–19, slot 2 uses 20–21.
     */
    protected Object[] solve() {
        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: starting");

        // reindex the references
        Object[] oo = CalibrationSetup.computeIndexMapping(views, referenceIndex);
        // The mapping call returns four values packed in an Object[]. indexMap turns an image
        // index into a 1-based slot number, with 0 marking an image that takes no part in the fit,
        // which is why every lookup subtracts 1. referenceOfLastHomography is the slot whose
        // homography is treated as the identity and is never stored in the parameter vector.
        int[] indexMap = (int[]) oo[0];
        int numberOfReferences = (Integer) oo[1];
        int numberOfImages = (Integer) oo[2];
        int referenceOfLastHomography = (Integer) oo[3];

        // Counts star pairs over all views; each pair later gives two residual rows, one for x and
        // one for y.
        int numberOfMeasurements = 0;
        for (int i = 0; i < views.length; ++i) {
            numberOfMeasurements += ((double[][]) views[i][6]).length;
        }

        // Every slot but one contributes ten unknowns and the remaining slot only its two radial
        // terms, e.g. two slots give 12 parameters and four slots give 32.
        int numberOfParameters = 2 + 10 * (numberOfReferences - 1);

        // The guard compares pairs, not residual rows, with the unknown count, so three slots (22
        // parameters) need at least 23 pairs. When it fails no fit is attempted at all.
        if (numberOfMeasurements <= numberOfParameters) {
            Object[] inefficientCalibrationReturns = new Object[2];
            // Every row of the fallback refers to the same Distortion.distortionParams array
            // object rather than a copy, so writing into one row changes all rows and the shared
            // default itself.
            double[][] globalConstantCoefficients = new double[numberOfImages + 1][];
            for (int i = 0; i <= numberOfImages; ++i) {
                globalConstantCoefficients[i] = Distortion.distortionParams;
            }
            inefficientCalibrationReturns[0] = globalConstantCoefficients;
            // The fallback returns only two entries, with this large sentinel as its error,
            // instead of the four entries of a completed fit.
            inefficientCalibrationReturns[1] = 99999.0;
            return inefficientCalibrationReturns;
        }
        double[][] parameters = new double[numberOfParameters][1];
        // Coordinates are multiplied by this reciprocal of the mean distance reported by
        // GeometryUtils; with a mean of 1000 the scale is 0.001 and a point at (2000, 1500)
        // becomes (2, 1.5). Centers, radii, homographies and the finite-difference steps all live
        // in these units until the end of solve().
        double scale = 1.0 / GeometryUtils.meanDistanceFromRecords(views);

        // s is diag(scale, scale, 1): applied to a homogeneous point it scales x and y and leaves
        // the third coordinate at 1.
        double[][] sArray = new double[3][3];
        sArray[0][0] = scale;
        sArray[1][1] = scale;
        sArray[2][2] = 1.0;
        sArray[0][2] = 0.0;
        sArray[1][2] = 0.0;
        SimpleMatrix s = new SimpleMatrix(sArray);

        // Points are copied into homogeneous rows with w = 1 so that the 3x3 scaling can be
        // applied by MatrixOperations.transformPoints; the raw copies are discarded right after.
        double[][][] rawPoints = new double[views.length][][];
        double[][][] calibratedPoints = new double[views.length][][];
        for (int i = 0; i < views.length; ++i) {
            double[][] measurement = (double[][]) views[i][6];
            rawPoints[i] = new double[measurement.length][3];
            for (int j = 0; j < measurement.length; ++j) {
                rawPoints[i][j][0] = measurement[j][0];
                rawPoints[i][j][1] = measurement[j][1];
                rawPoints[i][j][2] = 1.0;
            }
            // Only the local reference is cleared; views still holds the unscaled points, which
            // are read again for the final RMS.
            measurement = null;
            // transformPoints applies the 3x3 scaling to every homogeneous row, giving the scaled
            // measured points of this view.
            calibratedPoints[i] = MatrixOperations.transformPoints(sArray, rawPoints[i]);
        }
        rawPoints = null;

        // Built with the same diagonal as sArray. invert() below returns a new matrix, so
        // sInvArray keeps diag(scale, scale, 1) and the ideals are scaled exactly like the
        // measured points, while the SimpleMatrix sInv becomes diag(1/scale, 1/scale, 1) for
        // converting homographies in both directions.
        double[][] sInvArray = new double[3][3];
        sInvArray[0][0] = scale;
        sInvArray[1][1] = scale;
        sInvArray[2][2] = 1.0;
        sInvArray[0][2] = 0.0;
        sInvArray[1][2] = 0.0;
        SimpleMatrix sInv = new SimpleMatrix(sInvArray);
        try {
            // EJML throws SingularMatrixException when the diagonal contains a zero, that is when
            // scale is 0; solve then gives up with null, the same result a cancelled run gives.
            sInv = sInv.invert();
        } catch (SingularMatrixException sme) {
            return null;
        }

        // apply s-transform to ideal points
        double[][][] rawIdeals = new double[views.length][][];
        double[][][] calibratedIdeals = new double[views.length][][];
        for (int i = 0; i < views.length; ++i) {
            double[][] ideal = (double[][]) views[i][7];
            rawIdeals[i] = new double[ideal.length][3];
            for (int j = 0; j < ideal.length; ++j) {
                rawIdeals[i][j][0] = ideal[j][0];
                rawIdeals[i][j][1] = ideal[j][1];
                rawIdeals[i][j][2] = 1.0;
            }
            ideal = null;
            // Ideals pass through sInvArray, which still holds the forward scaling, so both sides
            // of every pair end up in the same scaled coordinates.
            calibratedIdeals[i] = MatrixOperations.transformPoints(sInvArray, rawIdeals[i]);
        }
        rawIdeals = null;

        // Stores the [2][2] entry of each slot's homography apart from the parameter vector, so it
        // is never perturbed or stepped. Fixing it removes the free overall factor of a
        // homography, since H and cH map points identically and would otherwise leave a direction
        // the fit cannot pin down.
        double[] thirdLineOfHomographies = new double[numberOfImages - 1];
        // Per-slot distortion center and normalizing radius, in scaled units; rr below is a
        // point's distance from the center divided by the slot's rho.
        double[] xCenters = new double[numberOfReferences];
        double[] yCenters = new double[numberOfReferences];
        double[] rhos = new double[numberOfReferences];
        // Each view fills the center and radius for both of its slots; a slot seen in several
        // views is simply overwritten, so the last view listing that slot decides its values.
        for (int i = 0; i < views.length; ++i) {
            // refIndex1 is the slot of the ideal side (image views[i][1], sized by [4]/[5]) and
            // refIndex2 the slot of the measured side (image views[i][0], sized by [2]/[3]); the
            // same pairing is used in every loop of this class.
            int refIndex1 = indexMap[(Integer) views[i][1]] - 1;
            int refIndex2 = indexMap[(Integer) views[i][0]] - 1;
            // Center of the ideal-side image from GeometryUtils.imageCentre, multiplied by scale
            // so it matches the scaled ideals.
            double[] center = GeometryUtils.imageCentre((Integer) views[i][4], (Integer) views[i][5]);
            xCenters[refIndex1] = scale * center[0];
            yCenters[refIndex1] = scale * center[1];
            center = null;
            // The slot radius from GeometryUtils.halfDiagonal is scaled like the coordinates, so
            // rr stays a unitless ratio.
            rhos[refIndex1] = scale * GeometryUtils.halfDiagonal((Integer) views[i][4], (Integer) views[i][5]);
            // Same computation for the measured-side image, whose size arguments are views[i][2]
            // and [3].
            center = GeometryUtils.imageCentre((Integer) views[i][2], (Integer) views[i][3]);
            xCenters[refIndex2] = scale * center[0];
            yCenters[refIndex2] = scale * center[1];
            center = null;
            rhos[refIndex2] = scale * GeometryUtils.halfDiagonal((Integer) views[i][2], (Integer) views[i][3]);
        }

        // Visits every image index from 0 to numberOfImages inclusive, so indexMap must have at
        // least numberOfImages + 1 entries; images mapped to 0 are skipped.
        for (int i = 0; i <= numberOfImages; ++i) {
            int index = indexMap[i] - 1;
            if (index >= 0) {
                // The reference image gets no homography entries; only its two radial starting
                // values are set further down.
                if (i == referenceIndex) {
                    if (index != indexMap.length - 1) {
                    }
                } else {
                    // A missing start homography is replaced by the identity, written into the
                    // caller's array, so the conjugation below still has a matrix to work on.
                    if (homographies[i] == null) {
                        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: WARNING initial homography is null...");
                        homographies[i] = new double[3][3];
                        homographies[i][0][0] = 1.0;
                        homographies[i][1][1] = 1.0;
                        homographies[i][2][2] = 1.0;
                    }
                    // Conjugating as s·H·s⁻¹ re-expresses H for scaled coordinates. With scale
                    // 0.001 a pure shift of 50 in [0][2] becomes 0.05, while [0][0], [1][1] and
                    // [2][2] stay the same.
                    SimpleMatrix homography = new SimpleMatrix(homographies[i]);
                    homography = s.mult(homography);
                    homography = homography.mult(sInv);
                    double[][] homographyArray = MatrixOperations.toArray(homography);
                    homography = null;
                    // The eight stored entries go in row order to offsets 2–9 of the slot's block.
                    parameters[2 + index * 10][0] = homographyArray[0][0];
                    parameters[3 + index * 10][0] = homographyArray[0][1];
                    parameters[4 + index * 10][0] = homographyArray[0][2];
                    parameters[5 + index * 10][0] = homographyArray[1][0];
                    parameters[6 + index * 10][0] = homographyArray[1][1];
                    parameters[7 + index * 10][0] = homographyArray[1][2];
                    parameters[8 + index * 10][0] = homographyArray[2][0];
                    parameters[9 + index * 10][0] = homographyArray[2][1];
                    // The [2][2] entry goes to the side array instead of the parameter vector,
                    // keeping it out of the fit.
                    thirdLineOfHomographies[index] = homographyArray[2][2];
                    homographyArray = null;
                }
                // Every mapped slot, including the reference, starts with radial terms 1e-5 and
                // -1e-5. Then f = 1 - 1e-5 + 1e-5 = 1 and the radial factor is 1 + 1e-5·(rr² -
                // rr⁴), which differs from 1 by at most 2.5e-6 (at rr² = 0.5), so the fit starts
                // practically free of distortion.
                parameters[0 + index * 10][0] = 1.0E-5;
                parameters[1 + index * 10][0] = -1.0E-5;
            }
        }

        // RMS of the starting parameters in scaled units; it seeds rmsErrorAfter so the first
        // convergence test has a previous value.
        double rmsErrorBefore = rmsError(calibratedPoints, calibratedIdeals, parameters, thirdLineOfHomographies, xCenters, yCenters, rhos, views, indexMap, referenceOfLastHomography);
        // Relative finite-difference step: a parameter p is moved by ±p·eps, e.g. 0.8 gives ±8e-6;
        // zero-valued parameters use eps itself as an absolute step.
        double eps = 1.0E-5;
        // Initial trust radius, compared with the size that GeometryUtils.sumSquaredXNorm reports
        // for the steepest-descent step; it is doubled after very good steps and halved after
        // rejected ones.
        double trust = 1.0E-3;
        double rmsErrorAfter = rmsErrorBefore;
        // Cancellation is polled here and throughout the loops; any positive check abandons the
        // fit with null.
        if (this.isCancelled()) {
            return null;
        }
        // Scratch matrices reused for every view and point. The Jacobian section writes perturbed
        // entries into them in place, which is why they are rebuilt from the parameter vector at
        // the start of each point.
        double[][] referenceToRef2Homography = new double[3][3];
        double[][] refToReference = new double[3][3];
        double[][] ref2ToReference = new double[3][3];
        // At most 10000 iterations, unless one of the two break conditions below ends the loop
        // first.
        for (int k = 0; k < 10000; ++k) {
            if (this.isCancelled()) {
                return null;
            }
            // rmsErrorAfter only changes when a step is accepted, so after a run of rejected steps
            // rmsErrorBefore still holds the RMS of the last accepted parameters.
            rmsErrorBefore = rmsErrorAfter;
            // row offset of the current measurement
            int ii = 0;
            // residuals, two rows (x, y) per star pair
            double[][] r = new double[2 * numberOfMeasurements][1];
            // calibratedPoints has one entry per view, so i indexes it, calibratedIdeals and views
            // together.
            for (int i = 0; i < calibratedPoints.length; ++i) {
                if (this.isCancelled()) {
                    return null;
                }
                int refIndex1 = indexMap[(Integer) views[i][1]] - 1;
                int refIndex2 = indexMap[(Integer) views[i][0]] - 1;
                // f is the constant term chosen so that f + k1 + k2 = 1, which makes the radial
                // factor exactly 1 at rr = 1 whatever the coefficients; only the shape of the
                // correction between the center and that radius is fitted.
                double f1 = 1.0 - parameters[0 + refIndex1 * 10][0] - parameters[1 + refIndex1 * 10][0];
                double f2 = 1.0 - parameters[0 + refIndex2 * 10][0] - parameters[1 + refIndex2 * 10][0];
                // projected homography from the "from" view to the "to" view
                if (refIndex2 == referenceOfLastHomography) {
                    // When the measured side is the reference slot, the prediction uses the
                    // inverse of slot refIndex1's homography.
                    refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                    refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                    refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                    refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                    refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                    refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                    refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                    refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                    refToReference[2][2] = thirdLineOfHomographies[refIndex1];
                    referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                } else if (refIndex1 == referenceOfLastHomography) {
                    // When the ideal side is the reference slot, slot refIndex2's homography is
                    // applied as is.
                    ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                    ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                    ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                    ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                    ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                    ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                    ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                    ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                    ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                    // This assignment aliases the scratch matrix instead of copying it, so any
                    // later write to ref2ToReference also changes referenceToRef2Homography.
                    referenceToRef2Homography = ref2ToReference;
                } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                    // Neither side is the reference: the inverse of slot refIndex1's homography is
                    // combined with slot refIndex2's homography, chaining the two slots through
                    // the reference frame.
                    refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                    refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                    refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                    refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                    refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                    refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                    refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                    refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                    refToReference[2][2] = thirdLineOfHomographies[refIndex1];
                    double[][] secondToRef = MatrixOperations.inverse(refToReference);
                    ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                    ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                    ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                    ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                    ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                    ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                    ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                    ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                    ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                    referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                }
                // compute residual for all measured points in measurement i
                for (int j = 0; j < calibratedPoints[i].length; ++j) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Offsets of the measured point from its slot's center; rr is that distance in
                    // units of the slot's rho.
                    double xi = calibratedPoints[i][j][0] - xCenters[refIndex2];
                    double eta = calibratedPoints[i][j][1] - yCenters[refIndex2];
                    double rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex2];
                    // Radial factor of the measured side. With k1 = 1e-5, k2 = -1e-5 and rr = 0.5:
                    // zz = 1 + 1e-5·0.25 - 1e-5·0.0625 = 1.000001875; at rr = 1 it is exactly 1
                    // and at the center it equals f2.
                    double zz = f2 + parameters[0 + refIndex2 * 10][0] * rr * rr + parameters[1 + refIndex2 * 10][0] * rr * rr * rr * rr;
                    // The measured point is moved along its ray from the slot center by the factor
                    // zz before the homography is applied.
                    double ksi = zz * xi + xCenters[refIndex2];
                    double nu = zz * eta + yCenters[refIndex2];
                    // On the ideal side the factor is evaluated at the ideal point's own radius
                    // and later used as a divisor, so both directions of the model are closed-form
                    // and no iterative inversion of the distortion is needed.
                    xi = calibratedIdeals[i][j][0] - xCenters[refIndex1];
                    eta = calibratedIdeals[i][j][1] - yCenters[refIndex1];
                    rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex1];

                    double yy = f1 + parameters[0 + refIndex1 * 10][0] * rr * rr + parameters[1 + refIndex1 * 10][0] * rr * rr * rr * rr;
                    // Homogeneous coordinate of the mapped point, divided out in the next two
                    // lines.
                    double w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    // The mapped point's offset from the ideal slot's center is divided by yy and
                    // the center added back. With mapped x 1.2, center 1.0 and yy 1.01 the
                    // prediction is 1.0 + 0.2/1.01 ≈ 1.19802.
                    double x = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    double y = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    // fill the residual array
                    r[(ii + j) * 2][0] = calibratedIdeals[i][j][0] - x;
                    // Residuals are ideal minus predicted. Pair j of view i sits in rows 2(ii + j)
                    // and 2(ii + j) + 1; if view 0 has 5 pairs, pair 2 of view 1 fills rows 14 and
                    // 15.
                    r[(ii + j) * 2 + 1][0] = calibratedIdeals[i][j][1] - y;
                }
                // ii advances by this view's pair count so the next view's rows follow without
                // gaps.
                ii += calibratedPoints[i].length;
            }
            if (this.isCancelled()) {
                return null;
            }

            // Jacobian by central differences
            double[][] jMatrix = new double[2 * numberOfMeasurements][numberOfParameters];
            // jMatrix holds derivatives of the predicted position, not of the residual; since the
            // residual is ideal minus prediction, its derivative has the opposite sign, which the
            // update accounts for by subtracting the step. Columns of slots not involved in a view
            // stay zero in that view's rows.
            ii = 0;
            for (int i = 0; i < calibratedPoints.length; ++i) {
                if (this.isCancelled()) {
                    return null;
                }
                for (int j = 0; j < calibratedPoints[i].length; ++j) {
                    // Slots and the homography are recomputed for every point because the
                    // perturbation blocks below leave modified entries in the scratch matrices;
                    // rebuilding them here restores the unperturbed state before any derivative is
                    // taken.
                    int refIndex1 = indexMap[(Integer) views[i][1]] - 1;
                    int refIndex2 = indexMap[(Integer) views[i][0]] - 1;
                    double f1 = 1.0 - parameters[0 + refIndex1 * 10][0] - parameters[1 + refIndex1 * 10][0];
                    double f2 = 1.0 - parameters[0 + refIndex2 * 10][0] - parameters[1 + refIndex2 * 10][0];
                    // projected homography from the "from" view to the "to" view
                    if (refIndex2 == referenceOfLastHomography) {
                        refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                        refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                        refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                        refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                        refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                        refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                        refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                        refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                        refToReference[2][2] = thirdLineOfHomographies[refIndex1];
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                        ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                        ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                        ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                        ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                        ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                        ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                        ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                        ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                        refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                        refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                        refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                        refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                        refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                        refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                        refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                        refToReference[2][2] = thirdLineOfHomographies[refIndex1];

                        double[][] secondToRef = MatrixOperations.inverse(refToReference);
                        ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                        ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                        ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                        ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                        ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                        ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                        ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                        ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                        ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];

                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                    }

                    // xi and eta keep the measured point's offsets for the whole point, while the
                    // ideal side uses separate idealXi/idealEta, so ksi and nu can be recomputed
                    // whenever a measured-side radial term is perturbed.
                    double xi = calibratedPoints[i][j][0] - xCenters[refIndex2];
                    double eta = calibratedPoints[i][j][1] - yCenters[refIndex2];
                    double rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex2];
                    // rr2 and rr4 already include their coefficients; each is reused unchanged
                    // while the other coefficient of the same slot is perturbed.
                    double rr2 = parameters[0 + refIndex2 * 10][0] * rr * rr;
                    double rr4 = parameters[1 + refIndex2 * 10][0] * rr * rr * rr * rr;
                    double zz = f2 + rr2 + rr4;
                    double ksi = zz * xi + xCenters[refIndex2];
                    double nu = zz * eta + yCenters[refIndex2];
                    double idealXi = calibratedIdeals[i][j][0] - xCenters[refIndex1];
                    double idealEta = calibratedIdeals[i][j][1] - yCenters[refIndex1];
                    double idealRr = Math.sqrt(idealXi * idealXi + idealEta * idealEta) / rhos[refIndex1];
                    double idealRr2 = parameters[0 + refIndex1 * 10][0] * idealRr * idealRr;
                    double idealRr4 = parameters[1 + refIndex1 * 10][0] * idealRr * idealRr * idealRr * idealRr;
                    double yy = f1 + idealRr2 + idealRr4;
                    // Unperturbed w; the blocks below overwrite it with perturbed values.
                    double w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];

                    // first radial coefficient of refIndex1
                    double deltaPar = parameters[0 + refIndex1 * 10][0] * eps;
                    // A zero parameter would give a zero step and a division by zero in the
                    // difference quotient, so the absolute step eps is used instead.
                    if (deltaPar == 0.0) {
                        deltaPar = eps;
                    }
                    // Perturbing k1 of the ideal slot changes both f1 and the rr² term: yy = 1 -
                    // (k1+d) - k2 + (k1+d)·rr² + k2·rr⁴, so dyy/dk1 = rr² - 1, e.g. -0.75 at rr =
                    // 0.5. Only yy differs between the plus and minus evaluations; ksi, nu and the
                    // homography stay as computed above.
                    yy = 1.0 - (parameters[0 + refIndex1 * 10][0] + deltaPar) - parameters[1 + refIndex1 * 10][0];
                    // The homography is rebuilt from the same unperturbed scratch matrices, giving
                    // the same matrix as before.
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    yy = yy + (parameters[0 + refIndex1 * 10][0] + deltaPar) * idealRr * idealRr + idealRr4;
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    double hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    double hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    yy = 1.0 - (parameters[0 + refIndex1 * 10][0] - deltaPar) - parameters[1 + refIndex1 * 10][0];
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    yy = yy + (parameters[0 + refIndex1 * 10][0] - deltaPar) * idealRr * idealRr + idealRr4;
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    double hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    double hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    // The central difference (plus - minus)/(2·delta) has an error of order delta
                    // squared; the result goes to column 10·refIndex1 of both rows of this pair.
                    jMatrix[(ii + j) * 2][0 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                    jMatrix[(ii + j) * 2 + 1][0 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                    // second radial coefficient of refIndex1
                    deltaPar = parameters[1 + refIndex1 * 10][0] * eps;
                    if (deltaPar == 0.0) {
                        deltaPar = eps;
                    }
                    // Same pattern for k2 of the ideal slot: yy changes by delta·(rr⁴ - 1), which
                    // is zero at rr = 1 where the factor is pinned to 1.
                    yy = 1.0 - parameters[0 + refIndex1 * 10][0] - (parameters[1 + refIndex1 * 10][0] + deltaPar);
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    // Recomputed with the unperturbed k1, so it equals the value from the first
                    // evaluation.
                    idealRr2 = parameters[0 + refIndex1 * 10][0] * idealRr * idealRr;
                    yy = yy + idealRr2 + (parameters[1 + refIndex1 * 10][0] + deltaPar) * idealRr * idealRr * idealRr * idealRr;
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    yy = 1.0 - parameters[0 + refIndex1 * 10][0] - (parameters[1 + refIndex1 * 10][0] - deltaPar);
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    yy = yy + idealRr2 + (parameters[1 + refIndex1 * 10][0] - deltaPar) * idealRr * idealRr * idealRr * idealRr;
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    // Column 10·refIndex1 + 1 receives the k2 derivative of the ideal slot.
                    jMatrix[(ii + j) * 2][1 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                    jMatrix[(ii + j) * 2 + 1][1 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                    // if refIndex1 is not the reference, then perturb its homography
                    if (refIndex1 != referenceOfLastHomography) {
                        // Entry [0][0] of the ideal slot's homography, column 10·refIndex1 + 2.
                        // The value is perturbed inside refToReference, which is then inverted, so
                        // the derivative passes through the inverse.
                        deltaPar = parameters[2 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        // yy is reset to its unperturbed value because the k2 block left it at its
                        // minus evaluation; this value is shared by all eight homography
                        // perturbations of this slot.
                        yy = 1.0 - parameters[0 + refIndex1 * 10][0] - parameters[1 + refIndex1 * 10][0];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        yy = yy + idealRr2 + parameters[1 + refIndex1 * 10][0] * idealRr * idealRr * idealRr * idealRr;
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        // The minus evaluation reuses the yy, ksi and nu of the plus evaluation,
                        // since a homography entry affects none of them.
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][2 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][2 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Each following entry first writes back the previous entry's unperturbed
                        // value (here [0][0]), because refToReference still holds that entry's
                        // minus value; without the restore the derivative would be taken at a
                        // shifted homography.
                        deltaPar = parameters[3 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][3 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][3 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [0][2], the x translation term of the homography, column
                        // 10·refIndex1 + 4; [0][1] is restored first.
                        deltaPar = parameters[4 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][4 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][4 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][0], column 10·refIndex1 + 5, after restoring [0][2].
                        deltaPar = parameters[5 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][5 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][5 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][1], column 10·refIndex1 + 6, after restoring [1][0].
                        deltaPar = parameters[6 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][6 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][6 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][2], the y translation term, column 10·refIndex1 + 7, after
                        // restoring [1][1].
                        deltaPar = parameters[7 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][7 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][7 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [2][0], one of the two perspective terms that enter w, column
                        // 10·refIndex1 + 8.
                        deltaPar = parameters[8 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][8 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][8 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [2][1], the last stored entry, column 10·refIndex1 + 9; its minus
                        // value stays in refToReference until the next block restores it.
                        deltaPar = parameters[9 + refIndex1 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                            refToReference[2][1] = parameters[9 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                            refToReference[2][1] = parameters[9 + refIndex1 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            refToReference[2][1] = parameters[9 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            refToReference[2][1] = parameters[9 + refIndex1 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][9 + refIndex1 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][9 + refIndex1 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);
                    }

                    // first radial coefficient of refIndex2
                    deltaPar = parameters[0 + refIndex2 * 10][0] * eps;
                    if (deltaPar == 0.0) {
                        deltaPar = eps;
                    }
                    // Perturbing k1 of the measured slot changes zz, hence ksi and nu and the
                    // mapped point; yy is left at its current value.
                    zz = 1.0 - (parameters[0 + refIndex2 * 10][0] + deltaPar) - parameters[1 + refIndex2 * 10][0];
                    if (refIndex2 == referenceOfLastHomography) {
                        // Writes back [2][1] of the ideal slot's homography, the last entry
                        // perturbed above, so the measured-side derivatives use the unperturbed
                        // homography.
                        refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    // Plus evaluation: zz = 1 - (k1+d) - k2 + (k1+d)·rr² + rr4, where rr4 carries
                    // the unperturbed k2.
                    zz = zz + (parameters[0 + refIndex2 * 10][0] + deltaPar) * rr * rr + rr4;
                    ksi = zz * xi + xCenters[refIndex2];
                    nu = zz * eta + yCenters[refIndex2];
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    zz = 1.0 - (parameters[0 + refIndex2 * 10][0] - deltaPar) - parameters[1 + refIndex2 * 10][0];
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    zz = zz + (parameters[0 + refIndex2 * 10][0] - deltaPar) * rr * rr + rr4;
                    ksi = zz * xi + xCenters[refIndex2];
                    nu = zz * eta + yCenters[refIndex2];
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    // Column 10·refIndex2 holds the measured-side k1 derivative.
                    jMatrix[(ii + j) * 2][0 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                    jMatrix[(ii + j) * 2 + 1][0 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                    // second radial coefficient of refIndex2
                    deltaPar = parameters[1 + refIndex2 * 10][0] * eps;
                    if (deltaPar == 0.0) {
                        deltaPar = eps;
                    }
                    // k2 of the measured slot: zz changes by delta·(rr⁴ - 1), and ksi, nu follow.
                    zz = 1.0 - parameters[0 + refIndex2 * 10][0] - (parameters[1 + refIndex2 * 10][0] + deltaPar);
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    // Recomputed from the unperturbed k1, equal to its earlier value.
                    rr2 = parameters[0 + refIndex2 * 10][0] * rr * rr;
                    zz = zz + rr2 + (parameters[1 + refIndex2 * 10][0] + deltaPar) * rr * rr * rr * rr;
                    ksi = zz * xi + xCenters[refIndex2];
                    nu = zz * eta + yCenters[refIndex2];
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    zz = 1.0 - parameters[0 + refIndex2 * 10][0] - (parameters[1 + refIndex2 * 10][0] - deltaPar);
                    if (refIndex2 == referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                    } else if (refIndex1 == referenceOfLastHomography) {
                        referenceToRef2Homography = ref2ToReference;
                    } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                        referenceToRef2Homography = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refToReference), ref2ToReference, null, false, false, true);
                    }
                    zz = zz + rr2 + (parameters[1 + refIndex2 * 10][0] - deltaPar) * rr * rr * rr * rr;
                    ksi = zz * xi + xCenters[refIndex2];
                    nu = zz * eta + yCenters[refIndex2];
                    w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                    hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                    hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                    // Column 10·refIndex2 + 1 holds the measured-side k2 derivative.
                    jMatrix[(ii + j) * 2][1 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                    jMatrix[(ii + j) * 2 + 1][1 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                    // if refIndex2 is not the reference, then perturb its homography
                    if (refIndex2 != referenceOfLastHomography) {
                        // Entry [0][0] of the measured slot's homography. It is perturbed inside
                        // ref2ToReference, which is either used directly through the alias (ideal
                        // side is the reference) or combined behind the inverse of the ideal
                        // slot's homography.
                        deltaPar = parameters[2 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        // zz, then ksi and nu, go back to unperturbed values because the k2 block
                        // left them at its minus evaluation; they stay fixed for all eight entries
                        // of this slot.
                        zz = 1.0 - parameters[0 + refIndex2 * 10][0] - parameters[1 + refIndex2 * 10][0];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            // Writing the entry also changes referenceToRef2Homography, which
                            // aliases ref2ToReference in this branch.
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            // The inverse of the unperturbed ideal-slot homography is recomputed
                            // for each evaluation before being combined.
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        zz = zz + rr2 + parameters[1 + refIndex2 * 10][0] * rr * rr * rr * rr;
                        ksi = zz * xi + xCenters[refIndex2];
                        nu = zz * eta + yCenters[refIndex2];
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        // Minus evaluation: only the homography differs from the plus evaluation.
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][2 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][2 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [0][1], column 10·refIndex2 + 3, after restoring [0][0] in
                        // ref2ToReference.
                        deltaPar = parameters[3 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][3 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][3 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [0][2], the x translation term, column 10·refIndex2 + 4.
                        deltaPar = parameters[4 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][4 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][4 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][0], column 10·refIndex2 + 5.
                        deltaPar = parameters[5 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][5 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][5 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][1], column 10·refIndex2 + 6.
                        deltaPar = parameters[6 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][6 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][6 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [1][2], the y translation term, column 10·refIndex2 + 7.
                        deltaPar = parameters[7 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][7 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][7 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [2][0], a perspective term, column 10·refIndex2 + 8.
                        deltaPar = parameters[8 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][8 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][8 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);

                        // Entry [2][1], column 10·refIndex2 + 9. Its minus value is not written
                        // back here; the next point rebuilds ref2ToReference from the parameter
                        // vector before using it.
                        deltaPar = parameters[9 + refIndex2 * 10][0] * eps;
                        if (deltaPar == 0.0) {
                            deltaPar = eps;
                        }
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                            ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                            ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0] + deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingPlusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingPlusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        if (refIndex2 == referenceOfLastHomography) {
                            referenceToRef2Homography = MatrixOperations.inverse(refToReference);
                        } else if (refIndex1 == referenceOfLastHomography) {
                            ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = ref2ToReference;
                        } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                            double[][] secondToRef = MatrixOperations.inverse(refToReference);
                            ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0] - deltaPar;
                            referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
                        }
                        w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                        hingMinusX = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                        hingMinusY = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];
                        jMatrix[(ii + j) * 2][9 + refIndex2 * 10] = (hingPlusX - hingMinusX) / (2.0 * deltaPar);
                        jMatrix[(ii + j) * 2 + 1][9 + refIndex2 * 10] = (hingPlusY - hingMinusY) / (2.0 * deltaPar);
                    }
                }
                // Same row bookkeeping as the residual loop, so each residual row and Jacobian row
                // describe the same coordinate of the same pair.
                ii += calibratedPoints[i].length;
            }

            if (this.isCancelled()) {
                return null;
            }

            // gradient, Hessian approximation and the steepest descent step
            double[][] jMatrixTransposed = MatrixOperations.transpose(jMatrix);
            // g = Jᵀr has one entry per parameter. Because J holds prediction derivatives, g
            // equals minus the gradient of ½Σr², so moving the parameters along +g lowers the
            // cost.
            double[][] gradient = MatrixOperations.multiplyTransposed(jMatrixTransposed, r, null, false, false, true);
            // Row form of g, used to build gᵀg and gᵀHg.
            double[][] gradientTransposed = MatrixOperations.transpose(gradient);
            // gᵀg, a 1x1 matrix.
            double[][] gradientNormSquared = MatrixOperations.multiplyTransposed(gradientTransposed, gradient, null, false, false, true);
            // Gauss–Newton approximation of the cost's second derivatives, built from jMatrix and
            // its transpose and numberOfParameters square; the sign of J cancels in it.
            double[][] hessian = MatrixOperations.multiplyTransposed(jMatrix, null, jMatrixTransposed, true, false, true);
            // gᵀHg, the curvature of the quadratic model along g.
            double[][] gradientHessianGradient = MatrixOperations.multiplyTransposed(gradientTransposed, MatrixOperations.multiplyTransposed(hessian, gradient, null, false, false, true), null, false, false, true);
            double[][] stepSize = new double[parameters.length][1];
            for (int i = 0; i < parameters.length; ++i) {
                // Scaling g by gᵀg/gᵀHg gives the minimum of the quadratic model along g; the
                // minus sign pairs with the subtraction at the update. One-parameter example: g =
                // 2, H = 4 gives gᵀg = 4, gᵀHg = 16, stepSize = -0.25·2 = -0.5, so the update adds
                // 0.5, where the model c - 2t + 2t² is lowest.
                stepSize[i][0] = -(gradientNormSquared[0][0] / gradientHessianGradient[0][0]) * gradient[i][0];
            }
            // Size of the steepest-descent step as reported by GeometryUtils.sumSquaredXNorm; it
            // decides between trimming and the blend toward Gauss–Newton.
            double l2NormL = GeometryUtils.sumSquaredXNorm(stepSize);
            int linearSystemSolved = 1;
            // MatrixOperations.inverse returns null for a matrix it cannot invert; then only
            // steepest-descent steps are used this iteration.
            double[][] hessianInverse = MatrixOperations.inverse(hessian);
            if (hessianInverse == null) {
                linearSystemSolved = 0;
            }
            double[][] step = new double[parameters.length][1];
            if (linearSystemSolved != 0) {
                // Gauss-Newton step
                double[][] gaussNewtonStep = MatrixOperations.multiplyTransposed(hessianInverse, gradient, null, false, false, true);
                for (int i = 0; i < parameters.length; ++i) {
                    // Negated so that subtracting the step at the update adds H⁻¹g, the
                    // Gauss–Newton move.
                    gaussNewtonStep[i][0] = -gaussNewtonStep[i][0];
                }
                if (this.isCancelled()) {
                    return null;
                }
                // A steepest-descent step already at or beyond the trust radius is shortened;
                // otherwise the step is moved toward the Gauss–Newton point.
                if (l2NormL >= trust) {
                    // steepest descent step trimmed back to the trust region boundary
                    double gamma = trust / l2NormL;
                    for (int i = 0; i < parameters.length; ++i) {
                        // gamma = trust/size; a size of 4e-3 with trust 1e-3 gives gamma 0.25.
                        step[i][0] = gamma * stepSize[i][0];
                    }
                } else {
                    // dogleg between the steepest descent and the Gauss-Newton step
                    double[][] w2 = new double[parameters.length][1];
                    for (int i = 0; i < parameters.length; ++i) {
                        // w2 runs from the steepest-descent point to the Gauss–Newton point.
                        w2[i][0] = gaussNewtonStep[i][0] - stepSize[i][0];
                    }
                    // gamma - 1 is the fraction of w2 added, set from the unused part of the trust
                    // radius: trust 1e-3, steepest-descent size 4e-4 and w2 size 1.5e-3 give gamma
                    // 1.4, so 40% of w2 is added.
                    double gamma = (trust - l2NormL) / GeometryUtils.sumSquaredXNorm(w2) + 1.0;
                    // Capped at 2 so the step at most reaches the Gauss–Newton point, which it
                    // equals at the cap.
                    if (gamma > 2.0) {
                        gamma = 2.0;
                    }
                    for (int i = 0; i < parameters.length; ++i) {
                        // step = stepSize + (gamma - 1)·w2, a point on the segment from the
                        // steepest-descent point toward the Gauss–Newton point.
                        step[i][0] = stepSize[i][0] + (gamma - 1.0) * w2[i][0];
                    }
                }
            } else {
                // singular (degenerate) hessian
                if (this.isCancelled()) {
                    return null;
                }
                if (l2NormL >= trust) {
                    // Same trimming as in the invertible case.
                    double gamma = trust / l2NormL;
                    for (int i = 0; i < parameters.length; ++i) {
                        step[i][0] = gamma * stepSize[i][0];
                    }
                } else {
                    // Inside the trust radius the full steepest-descent step is used.
                    double gamma = 1.0;
                    for (int i = 0; i < parameters.length; ++i) {
                        step[i][0] = gamma * stepSize[i][0];
                    }
                }
            }

            // predicted change of the cost
            double[][] stepTransposed = MatrixOperations.transpose(step);
            // With the cost gradient equal to -g, the quadratic model predicts cost(p - s) ≈
            // cost(p) + gᵀs + ½sᵀHs, so the predicted drop is -gᵀs - ½sᵀHs, assembled from this
            // product and the next.
            double[][] deltaK2 = MatrixOperations.multiplyTransposed(stepTransposed, gradient, null, false, false, true);
            // sᵀHs, the curvature term of the prediction.
            double[][] auxMatB = MatrixOperations.multiplyTransposed(stepTransposed, MatrixOperations.multiplyTransposed(hessian, step, null, false, false, true), null, false, false, true);
            double predictedKChange = -deltaK2[0][0] - 0.5 * auxMatB[0][0];
            // Trial parameters go into a new array so the current parameters survive a rejected
            // step.
            double[][] takenStep = new double[parameters.length][parameters[0].length];
            for (int i = 0; i < step.length; ++i) {
                // Subtraction, not addition, because J and hence g carry the sign of the
                // prediction rather than of the residual.
                takenStep[i][0] = parameters[i][0] - step[i][0];
            }
            if (this.isCancelled()) {
                return null;
            }
            // Actual drop of ½Σr² from current to trial parameters; halfCost keeps the ½ so actual
            // and predicted drops are on the same scale. Each call re-evaluates every pair.
            double actualKChange = halfCost(calibratedPoints, calibratedIdeals, parameters, thirdLineOfHomographies, xCenters, yCenters, rhos, views, indexMap, referenceOfLastHomography) - halfCost(calibratedPoints, calibratedIdeals, takenStep, thirdLineOfHomographies, xCenters, yCenters, rhos, views, indexMap, referenceOfLastHomography);
            // If both changes are 0 the ratio is NaN, which fails both comparisons below and is
            // handled as a rejection.
            double actualToPredictedChangeRatio = actualKChange / predictedKChange;
            // A ratio above 0.25 accepts; above 0.75 it also doubles the trust radius; 0.25 or
            // below rejects and halves it. A ratio of 0.5 is accepted with the radius unchanged.
            if (actualToPredictedChangeRatio > 0.25) {
                // step acceptable, so keep it
                rmsErrorAfter = rmsError(calibratedPoints, calibratedIdeals, takenStep, thirdLineOfHomographies, xCenters, yCenters, rhos, views, indexMap, referenceOfLastHomography);
                if (actualToPredictedChangeRatio > 0.75) {
                    trust *= 2.0;
                }
                // The only place where the parameter vector changes.
                parameters = takenStep;
                takenStep = null;
                // Dividing by scale reports the RMS in the original coordinate units.
                ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full , Not Same Camera: iteration " + k + " RMS " + AstroPixelProcessor.numberFormat.format(rmsErrorAfter / scale));
                // convergence criterium
                if (Math.abs((rmsErrorAfter - rmsErrorBefore) / rmsErrorAfter) < 1.0E-6) {
                    // Stops when the RMS changes by less than one part in a million relative to
                    // the new value; going from 0.0020000 to 0.0019999 is a relative change of
                    // 5e-5 and continues.
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration " + k + " convergence criterium reached");
                    break;
                }
            } else {
                // step not acceptable
                takenStep = null;
                ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration " + k + " decreasing trust region size");
                // Starting from 1e-3 with no doubling, ten rejections in a row give 9.765625e-7,
                // which falls below the 1e-6 limit and stops the loop.
                trust /= 2.0;
                if (trust < 1.0E-6) {
                    ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full, Not Same Camera: iteration " + k + " convergence criterium reached");
                    break;
                }
            }
        }

        // Same block layout as the fitted vector, but in original coordinate units.
        double[][] finalParameters = new double[parameters.length][1];
        for (int i = 0; i < numberOfReferences; ++i) {
            // Centers and radii are divided by scale to return to original units. The radial
            // coefficients need no conversion because rr is a distance divided by rho, both scaled
            // alike.
            xCenters[i] = xCenters[i] / scale;
            yCenters[i] = yCenters[i] / scale;
            rhos[i] = rhos[i] / scale;
            // radial coefficients
            finalParameters[0 + i * 10][0] = parameters[0 + i * 10][0];
            finalParameters[1 + i * 10][0] = parameters[1 + i * 10][0];
            // homographies
            if (i == numberOfReferences - 1) {
                // The last slot only owns its two radial entries.
                continue;
            }
            // hOrig rebuilds the slot's homography in scaled units, including the side-stored
            // [2][2].
            double[][] hOrig = new double[3][3];
            hOrig[0][0] = parameters[2 + i * 10][0];
            hOrig[0][1] = parameters[3 + i * 10][0];
            hOrig[0][2] = parameters[4 + i * 10][0];
            hOrig[1][0] = parameters[5 + i * 10][0];
            hOrig[1][1] = parameters[6 + i * 10][0];
            hOrig[1][2] = parameters[7 + i * 10][0];
            hOrig[2][0] = parameters[8 + i * 10][0];
            hOrig[2][1] = parameters[9 + i * 10][0];
            hOrig[2][2] = thirdLineOfHomographies[i];
            SimpleMatrix h = new SimpleMatrix(hOrig);
            // s⁻¹·H·s undoes the conjugation applied when the parameters were seeded: [0][2] and
            // [1][2] are divided by scale, [2][0] and [2][1] multiplied by it, and the other
            // entries come back unchanged; a shift of 0.05 at scale 0.001 becomes 50.
            h = sInv.mult(h);
            h = h.mult(s);
            double[][] hFinal = MatrixOperations.toArray(h);
            h = null;
            hOrig = null;
            finalParameters[2 + i * 10][0] = hFinal[0][0];
            finalParameters[3 + i * 10][0] = hFinal[0][1];
            finalParameters[4 + i * 10][0] = hFinal[0][2];
            finalParameters[5 + i * 10][0] = hFinal[1][0];
            finalParameters[6 + i * 10][0] = hFinal[1][1];
            finalParameters[7 + i * 10][0] = hFinal[1][2];
            finalParameters[8 + i * 10][0] = hFinal[2][0];
            finalParameters[9 + i * 10][0] = hFinal[2][1];
            // Written back in place so the final RMS and the output read converted values for
            // every slot.
            thirdLineOfHomographies[i] = hFinal[2][2];
            hFinal = null;
        }
        // The scaling matrices are no longer needed once every homography is converted.
        sArray = null;
        sInv = null;
        sInvArray = null;
        // The unscaled point arrays are taken straight from views; rmsError reads only columns 0
        // and 1, so no homogeneous column is needed.
        double[][][] tempPoints = new double[views.length][][];
        double[][][] tempIdeals = new double[views.length][][];
        for (int i = 0; i < views.length; ++i) {
            tempPoints[i] = (double[][]) views[i][6];
            tempIdeals[i] = (double[][]) views[i][7];
        }
        calibratedPoints = null;
        calibratedIdeals = null;
        // Final RMS from original points with converted parameters, so it is already in original
        // units without dividing by scale.
        double rmsErrorFinal = rmsError(tempPoints, tempIdeals, finalParameters, thirdLineOfHomographies, xCenters, yCenters, rhos, views, indexMap, referenceOfLastHomography);

        Object[] returnArray = new Object[4];
        // Both output arrays are indexed by image index from 0 to numberOfImages.
        double[][] globalConstantCoefficients = new double[numberOfImages + 1][];
        double[][][] globalConstantHomographies = new double[numberOfImages + 1][][];
        // pass back the DDC parameters for each frame
        for (int i = 0; i <= numberOfImages; ++i) {
            // Images outside the fit get the first ten default values from
            // Distortion.distortionParams, their own index in entry 10 and an identity homography.
            if (indexMap[i] == 0) {
                globalConstantCoefficients[i] = new double[11];
                globalConstantCoefficients[i][0] = Distortion.distortionParams[0];
                globalConstantCoefficients[i][1] = Distortion.distortionParams[1];
                globalConstantCoefficients[i][2] = Distortion.distortionParams[2];
                globalConstantCoefficients[i][3] = Distortion.distortionParams[3];
                globalConstantCoefficients[i][4] = Distortion.distortionParams[4];
                globalConstantCoefficients[i][5] = Distortion.distortionParams[5];
                globalConstantCoefficients[i][6] = Distortion.distortionParams[6];
                globalConstantCoefficients[i][7] = Distortion.distortionParams[7];
                globalConstantCoefficients[i][8] = Distortion.distortionParams[8];
                globalConstantCoefficients[i][9] = Distortion.distortionParams[9];
                // Entry 10 carries the image index so each row identifies its image.
                globalConstantCoefficients[i][10] = i;
                globalConstantHomographies[i] = new double[3][3];
                globalConstantHomographies[i][0][0] = 1.0;
                globalConstantHomographies[i][0][1] = 0.0;
                globalConstantHomographies[i][0][2] = 0.0;
                globalConstantHomographies[i][1][0] = 0.0;
                globalConstantHomographies[i][1][1] = 1.0;
                globalConstantHomographies[i][1][2] = 0.0;
                globalConstantHomographies[i][2][0] = 0.0;
                globalConstantHomographies[i][2][1] = 0.0;
                globalConstantHomographies[i][2][2] = 1.0;
            } else {
                // Fitted images: entries 0 and 1 hold the center, 2, 4 and 6 the constant, rr² and
                // rr⁴ terms of the radial factor, 9 the radius rho, and 10 the image index;
                // entries 3, 5, 7 and 8 stay at 0 from array creation.
                int index = indexMap[i] - 1;
                double xCenter = xCenters[index];
                double yCenter = yCenters[index];
                double rho = rhos[index];
                globalConstantCoefficients[i] = new double[11];
                globalConstantCoefficients[i][0] = xCenter;
                globalConstantCoefficients[i][1] = yCenter;
                // Constant term recomputed from the fitted coefficients, so the three stored terms
                // still add up to 1.
                globalConstantCoefficients[i][2] = 1.0 - finalParameters[0 + index * 10][0] - finalParameters[1 + index * 10][0];
                globalConstantCoefficients[i][4] = finalParameters[0 + index * 10][0];
                globalConstantCoefficients[i][6] = finalParameters[1 + index * 10][0];
                globalConstantCoefficients[i][9] = rho;
                globalConstantCoefficients[i][10] = i;
                // Non-reference slots return their refined homography; the reference slot returns
                // the identity.
                if (index != referenceOfLastHomography) {
                    globalConstantHomographies[i] = new double[3][3];
                    globalConstantHomographies[i][0][0] = finalParameters[2 + index * 10][0];
                    globalConstantHomographies[i][0][1] = finalParameters[3 + index * 10][0];
                    globalConstantHomographies[i][0][2] = finalParameters[4 + index * 10][0];
                    globalConstantHomographies[i][1][0] = finalParameters[5 + index * 10][0];
                    globalConstantHomographies[i][1][1] = finalParameters[6 + index * 10][0];
                    globalConstantHomographies[i][1][2] = finalParameters[7 + index * 10][0];
                    globalConstantHomographies[i][2][0] = finalParameters[8 + index * 10][0];
                    globalConstantHomographies[i][2][1] = finalParameters[9 + index * 10][0];
                    globalConstantHomographies[i][2][2] = thirdLineOfHomographies[index];
                } else {
                    globalConstantHomographies[i] = new double[3][3];
                    globalConstantHomographies[i][0][0] = 1.0;
                    globalConstantHomographies[i][0][1] = 0.0;
                    globalConstantHomographies[i][0][2] = 0.0;
                    globalConstantHomographies[i][1][0] = 0.0;
                    globalConstantHomographies[i][1][1] = 1.0;
                    globalConstantHomographies[i][1][2] = 0.0;
                    globalConstantHomographies[i][2][0] = 0.0;
                    globalConstantHomographies[i][2][1] = 0.0;
                    globalConstantHomographies[i][2][2] = 1.0;
                }
            }
        }
        // Four entries: coefficients per image, the final RMS as a Double, the pair count as an
        // Integer, and homographies per image.
        returnArray[0] = globalConstantCoefficients;
        returnArray[1] = rmsErrorFinal;
        // Number of star pairs, not of residual rows.
        returnArray[2] = numberOfMeasurements;
        returnArray[3] = globalConstantHomographies;
        // Logs the RMS, already in original units.
        ConsolePanel.writeLine("Multiple View Uncalibrated Simple DDC Full , Not Same Camera: final solution RMS : " + AstroPixelProcessor.numberFormat.format(rmsErrorFinal) + " on " + numberOfMeasurements + " star pairs");
        return returnArray;
    }

    /**
     * Root mean square of the distance between each ideal point and its prediction, using the same
     * model as the residual loop in solve(). The divisor counts pairs, not coordinates: residuals
     * (3, 4) and (0, 0) give √(25/2) ≈ 3.536. Units follow the inputs: scaled during iteration,
     * original for the final call. A change to the model must be repeated here, in halfCost and in
     * both loops of solve().
     */
    private static double rmsError(double[][][] rawPoints,
            double[][][] ideals, double[][] parameters, double[] thirdLineOfHomographies, double[] xCenters, double[] yCenters, double[] rhos, Object[][] views, int[] indexMap, int referenceOfLastHomography) {

        // Sum of squared pair distances over all views.
        double ssr = 0.0;
        // Scratch matrices are local, so this method shares no state with solve() and can be
        // called with any parameter vector.
        double[][] referenceToRef2Homography = new double[3][3];
        double[][] refToReference = new double[3][3];
        double[][] ref2ToReference = new double[3][3];
        // Counts pairs; solve() only calls this after confirming more pairs than parameters, so
        // the divisor is positive there.
        int nPoints = 0;
        for (int i = 0; i < rawPoints.length; ++i) {

            int refIndex1 = indexMap[(Integer) views[i][1]] - 1;
            int refIndex2 = indexMap[(Integer) views[i][0]] - 1;
            // Constant terms with f + k1 + k2 = 1, as in solve().
            double f1 = 1.0 - parameters[0 + refIndex1 * 10][0] - parameters[1 + refIndex1 * 10][0];
            double f2 = 1.0 - parameters[0 + refIndex2 * 10][0] - parameters[1 + refIndex2 * 10][0];
            // projected homography from the "from" view to the "to" view
            if (refIndex2 == referenceOfLastHomography) {
                // Branch structure matches the residual loop in solve(): the inverse of the ideal
                // slot's homography when the measured side is the reference.
                refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                refToReference[2][2] = thirdLineOfHomographies[refIndex1];
                referenceToRef2Homography = MatrixOperations.inverse(refToReference);
            } else if (refIndex1 == referenceOfLastHomography) {
                ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                referenceToRef2Homography = ref2ToReference;
            } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                refToReference[2][2] = thirdLineOfHomographies[refIndex1];

                double[][] secondToRef = MatrixOperations.inverse(refToReference);
                ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
            }

            // apply the calibration to measured stars and add up the square of the residual
            for (int j = 0; j < rawPoints[i].length; ++j) {
                double xi = rawPoints[i][j][0] - xCenters[refIndex2];
                double eta = rawPoints[i][j][1] - yCenters[refIndex2];
                double rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex2];
                // yy first serves as the measured side's radial factor and is overwritten with the
                // ideal side's factor once ksi and nu are formed.
                double yy = f2 + parameters[0 + refIndex2 * 10][0] * rr * rr + parameters[1 + refIndex2 * 10][0] * rr * rr * rr * rr;
                // ksi, nu are the radial-corrected coordinates of the measured star
                double ksi = yy * xi + xCenters[refIndex2];
                double nu = yy * eta + yCenters[refIndex2];

                // Ideal-side offsets overwrite xi and eta, which are no longer needed after ksi
                // and nu.
                xi = ideals[i][j][0] - xCenters[refIndex1];
                eta = ideals[i][j][1] - yCenters[refIndex1];
                rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex1];

                // Ideal-side factor evaluated at the ideal point's radius and used as a divisor
                // below, as in solve().
                yy = f1 + parameters[0 + refIndex1 * 10][0] * rr * rr + parameters[1 + refIndex1 * 10][0] * rr * rr * rr * rr;
                double w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                // x, y are the predicted position of the ideal star
                double x = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                double y = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];

                // compute the squared residual and add it to numerator
                double resX = ideals[i][j][0] - x;
                double resY = ideals[i][j][1] - y;
                // Squared Euclidean distance between the ideal point and its prediction.
                ssr += resX * resX + resY * resY;
            }
            nPoints += rawPoints[i].length;
        }
        // return RMS
        return Math.sqrt(ssr / nPoints);
    }

    /**
     * Half the sum of squared pair distances, with no averaging and no square root, so its
     * differences match the predicted drop from the quadratic model in solve(). solve() calls it
     * with the current and the trial parameter vector; the point model is the same as in rmsError.
     */
    private static double halfCost(double[][][] rawPoints,
            double[][][] ideals, double[][] parameters, double[] thirdLineOfHomographies, double[] xCenters, double[] yCenters, double[] rhos, Object[][] views, int[] indexMap, int referenceOfLastHomography) {

        // Local scratch matrices, as in rmsError.
        double[][] refToReference = new double[3][3];
        double[][] ref2ToReference = new double[3][3];
        double referenceToRef2Homography[][] = new double[3][3];
        double ssr = 0.0;
        for (int i = 0; i < rawPoints.length; ++i) {

            int refIndex1 = indexMap[(Integer) views[i][1]] - 1;
            int refIndex2 = indexMap[(Integer) views[i][0]] - 1;
            double f1 = 1.0 - parameters[0 + refIndex1 * 10][0] - parameters[1 + refIndex1 * 10][0];
            double f2 = 1.0 - parameters[0 + refIndex2 * 10][0] - parameters[1 + refIndex2 * 10][0];
            // projected homography from the "from" view to the "to" view
            if (refIndex2 == referenceOfLastHomography) {
                refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                refToReference[2][2] = thirdLineOfHomographies[refIndex1];
                referenceToRef2Homography = MatrixOperations.inverse(refToReference);
            } else if (refIndex1 == referenceOfLastHomography) {
                ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];
                referenceToRef2Homography = ref2ToReference;
            } else if (refIndex1 != referenceOfLastHomography && refIndex2 != referenceOfLastHomography) {
                refToReference[0][0] = parameters[2 + refIndex1 * 10][0];
                refToReference[0][1] = parameters[3 + refIndex1 * 10][0];
                refToReference[0][2] = parameters[4 + refIndex1 * 10][0];
                refToReference[1][0] = parameters[5 + refIndex1 * 10][0];
                refToReference[1][1] = parameters[6 + refIndex1 * 10][0];
                refToReference[1][2] = parameters[7 + refIndex1 * 10][0];
                refToReference[2][0] = parameters[8 + refIndex1 * 10][0];
                refToReference[2][1] = parameters[9 + refIndex1 * 10][0];
                refToReference[2][2] = thirdLineOfHomographies[refIndex1];

                double[][] secondToRef = MatrixOperations.inverse(refToReference);
                ref2ToReference[0][0] = parameters[2 + refIndex2 * 10][0];
                ref2ToReference[0][1] = parameters[3 + refIndex2 * 10][0];
                ref2ToReference[0][2] = parameters[4 + refIndex2 * 10][0];
                ref2ToReference[1][0] = parameters[5 + refIndex2 * 10][0];
                ref2ToReference[1][1] = parameters[6 + refIndex2 * 10][0];
                ref2ToReference[1][2] = parameters[7 + refIndex2 * 10][0];
                ref2ToReference[2][0] = parameters[8 + refIndex2 * 10][0];
                ref2ToReference[2][1] = parameters[9 + refIndex2 * 10][0];
                ref2ToReference[2][2] = thirdLineOfHomographies[refIndex2];

                referenceToRef2Homography = MatrixOperations.multiplyTransposed(secondToRef, ref2ToReference, null, false, false, true);
            }

            // apply the calibration to measured stars and add up the square of the residual
            for (int j = 0; j < rawPoints[i].length; ++j) {
                double xi = rawPoints[i][j][0] - xCenters[refIndex2];
                double eta = rawPoints[i][j][1] - yCenters[refIndex2];
                double rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex2];
                double yy = f2 + parameters[0 + refIndex2 * 10][0] * rr * rr + parameters[1 + refIndex2 * 10][0] * rr * rr * rr * rr;
                // ksi, nu are the radial-corrected coordinates of the measured star
                double ksi = yy * xi + xCenters[refIndex2];
                double nu = yy * eta + yCenters[refIndex2];

                xi = ideals[i][j][0] - xCenters[refIndex1];
                eta = ideals[i][j][1] - yCenters[refIndex1];
                rr = Math.sqrt(xi * xi + eta * eta) / rhos[refIndex1];

                yy = f1 + parameters[0 + refIndex1 * 10][0] * rr * rr + parameters[1 + refIndex1 * 10][0] * rr * rr * rr * rr;
                double w = referenceToRef2Homography[2][0] * ksi + referenceToRef2Homography[2][1] * nu + referenceToRef2Homography[2][2];
                // x, y are the predicted position of the ideal star
                double x = ((referenceToRef2Homography[0][0] * ksi + referenceToRef2Homography[0][1] * nu + referenceToRef2Homography[0][2]) / w - xCenters[refIndex1]) / yy + xCenters[refIndex1];
                double y = ((referenceToRef2Homography[1][0] * ksi + referenceToRef2Homography[1][1] * nu + referenceToRef2Homography[1][2]) / w - yCenters[refIndex1]) / yy + yCenters[refIndex1];

                // compute the squared residual and add it to sum of squares
                double resX = ideals[i][j][0] - x;
                double resY = ideals[i][j][1] - y;
                ssr += resX * resX + resY * resY;
            }
        }
        // The ½ matches the factor in the predicted change computed in solve().
        return 0.5 * ssr;
    }

    /**
     * SwingWorker calls done() on the event dispatch thread when the task completes or is
     * cancelled. Clearing the fields lets the point arrays be collected while the result stays
     * available through get(); the caller's homographies array itself is not altered here.
     */
    @Override
    public void done() {
        this.views = null;
        this.homographies = null;
    }

    /**
     * Runs solve() on the worker thread; its return value, including null for cancellation or a
     * singular scaling matrix, becomes the worker's result.
     */
    @Override
    protected Object doInBackground() {
        return this.solve();
    }
}
