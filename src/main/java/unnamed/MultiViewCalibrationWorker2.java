/*
 * Fits intrinsics for several cameras from matched point pairs on a SwingWorker background thread:
 * focal lengths, principal points and two radial distortion terms per camera, plus three rotation
 * angles per image pair. doInBackground calls calibrate. calibrate scales all coordinates by one
 * factor, seeds each camera from its image centre, asks a SingleColorWorker on
 * IntegrationController.executor for a rotation seed per pair, then refines every parameter with a
 * dogleg trust-region loop. The loop's residuals, its finite-difference Jacobian, computeError
 * (RMS) and computeCost (half sum of squares) all evaluate one reprojection model, so a change to
 * that model has to be made in each of them. The result is an Object[3] of per-slot distortion
 * arrays, per-slot 3x3 intrinsic matrices and a final error, or null on cancellation or when a
 * fitted camera has no record.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * The result reaches callers through SwingWorker.get(), which hands back whatever calibrate
 * returned; because the type is raw, that value is a plain Object that callers cast to Object[]
 * and check for null.
 */
public class MultiViewCalibrationWorker2 extends SwingWorker
{
    /**
     * One record per image pair. As used below, [0] and [1] are the camera slot indices of the
     * current and reference image, [2]/[3] and [4]/[5] are the Integer pairs passed to imageCentre
     * and halfDiagonal for those two images, and [6]/[7] are double[][] point lists with x and y
     * in the first two columns, paired row by row, so [7] needs at least as many rows as [6].
     */
    private Object data[][];
    /**
     * Read only by CalibrationSetup.computeIndexMapping; the number of cameras that actually get a
     * parameter block comes back from that call.
     */
    private int cameraCount;
    /**
     * Seed focal length in the units of the point coordinates; it is multiplied by scale for
     * params and used as it stands in the fallback intrinsics.
     */
    private double focalLength;
    /**
     * When set, the optimiser also stops after an accepted step once the RMS error in original
     * units is below 10.
     */
    private boolean stopEarly;

    /**
     * Only stores references; the records are read later on the background thread, so changes made
     * to them before calibrate finishes are seen by the fit.
     */
    public MultiViewCalibrationWorker2(Object data[][], int cameraCount, double focalLength, boolean stopEarly)
    {
        this.data = data;
        this.cameraCount = cameraCount;
        this.focalLength = focalLength;
        this.stopEarly = stopEarly;
    }

    /**
     * Returns null when cancelled, when interrupted while waiting for a rotation seed, or when a
     * fitted camera appears in no record. Otherwise returns {distortion per slot, intrinsics per
     * slot, error}; the error is an Integer on the too-few-points path and a Double on the full
     * path, so a cast to Double fails on the short path.
     */
    protected Object[] calibrate()
    {
        ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: starting");
        // cameras maps each slot index (the values found in data[i][0] and data[i][1]) to a
        // 1-based camera number, with 0 meaning the slot has no camera; numberOfCameras sizes the
        // parameter blocks and maxCameraIndex is the highest slot index, which sizes the output
        // arrays.
        Object setup[] = CalibrationSetup.computeIndexMapping(data, cameraCount);
        int cameras[] = (int[]) setup[0];
        int numberOfCameras = ((Integer) setup[1]).intValue();
        int maxCameraIndex = ((Integer) setup[2]).intValue();
        // One rotation triple is fitted per record, so this counts image pairs rather than
        // distinct images.
        int numberOfImages = data.length;
        // Total matched pairs over all records; the residual vector and the Jacobian have two rows
        // per pair.
        int numberOfPoints = 0;
        for(int i = 0; i < data.length; i++)
            numberOfPoints += ((double[][]) data[i][6]).length;

        // parameters: 6 per camera (fx, fy, cx, cy, k1, k2), then 3 rotation angles per image pair
        int rotationOffset = 6 * numberOfCameras;
        // Example: 2 cameras and 3 records give rotationOffset 12 and 21 parameters, with record
        // 1's three angles at indices 15, 16 and 17.
        int parameterCount = rotationOffset + 3 * numberOfImages;
        // Kept as an n x 1 column so it goes through the same MatrixOperations calls as the step
        // vectors.
        double params[][] = new double[parameterCount][1];
        // Every coordinate and every pixel-sized parameter is multiplied by this factor, which
        // keeps the fitted values of similar size for the relative finite-difference steps and the
        // trust region. Example: a value of 500 from meanDistanceFromRecords gives scale 0.002, so
        // a focal length of 1000 becomes 2.0 in params.
        double scale = 1.0D / GeometryUtils.meanDistanceFromRecords(data);
        // Pure scaling with no translation, so the coordinate origin is unchanged and a principal
        // point is moved into the same space just by multiplying it by scale.
        double transformationMatrix[][] = new double[3][3];
        transformationMatrix[0][0] = scale;
        transformationMatrix[1][1] = scale;
        transformationMatrix[2][2] = 1.0D;
        transformationMatrix[0][2] = 0.0D;
        transformationMatrix[1][2] = 0.0D;
        // pointsXY holds homogeneous copies (x, y, 1) of the current-image points so
        // transformPoints can apply the 3x3 matrix; pointsTransformed keeps the record order of
        // data.
        double pointsXY[][][] = new double[data.length][][];
        double pointsTransformed[][][] = new double[data.length][][];
        for(int i = 0; i < data.length; i++)
        {
            double currentPoints[][] = (double[][]) data[i][6];
            pointsXY[i] = new double[currentPoints.length][3];
            for(int j = 0; j < currentPoints.length; j++)
            {
                pointsXY[i][j][0] = currentPoints[j][0];
                pointsXY[i][j][1] = currentPoints[j][1];
                pointsXY[i][j][2] = 1.0D;
            }

            pointsTransformed[i] = MatrixOperations.transformPoints(transformationMatrix, pointsXY[i]);
        }

        // Rebuilt with the same entries for the reference-image points, so both point sets share
        // one scale.
        transformationMatrix = new double[3][3];
        transformationMatrix[0][0] = scale;
        transformationMatrix[1][1] = scale;
        transformationMatrix[2][2] = 1.0D;
        transformationMatrix[0][2] = 0.0D;
        transformationMatrix[1][2] = 0.0D;
        double pointsXYPredicted[][][] = new double[data.length][][];
        double pointsTransformedPredicted[][][] = new double[data.length][][];
        for(int i = 0; i < data.length; i++)
        {
            // The reference-image points of the pair; row j here is the partner of row j in
            // data[i][6].
            double currentPoints[][] = (double[][]) data[i][7];
            pointsXYPredicted[i] = new double[currentPoints.length][3];
            for(int j = 0; j < currentPoints.length; j++)
            {
                pointsXYPredicted[i][j][0] = currentPoints[j][0];
                pointsXYPredicted[i][j][1] = currentPoints[j][1];
                pointsXYPredicted[i][j][2] = 1.0D;
            }

            pointsTransformedPredicted[i] = MatrixOperations.transformPoints(transformationMatrix, pointsXYPredicted[i]);
        }

        // Per-record camera matrices used only for the rotation seed: cameraMatrices from the
        // Integer pair [4]/[5] of the reference image, anotherCameraMatrices from [2]/[3] of the
        // current image.
        double cameraMatrices[][][] = new double[data.length][3][3];
        double halfDiagonalConstants[] = new double[data.length];
        double anotherCameraMatrices[][][] = new double[data.length][3][3];
        double anotherHalfDiagonalConstants[] = new double[data.length];
        for(int i = 0; i < data.length; i++)
        {
            double principalPoint[] = GeometryUtils.imageCentre((Integer) data[i][4], (Integer) data[i][5]);
            cameraMatrices[i][0][0] = focalLength;
            cameraMatrices[i][1][1] = focalLength;
            cameraMatrices[i][0][2] = scale * principalPoint[0];
            cameraMatrices[i][1][2] = scale * principalPoint[1];
            cameraMatrices[i][2][2] = 1.0D;
            // Radii in the distortion model are divided by this scaled constant, so a point one
            // half diagonal from the principal point has r = 1, where the radial factor m equals
            // exactly 1.
            halfDiagonalConstants[i] = scale * GeometryUtils.halfDiagonal(((Integer) data[i][4]).intValue(), ((Integer) data[i][5]).intValue());
            principalPoint = GeometryUtils.imageCentre((Integer) data[i][2], (Integer) data[i][3]);
            anotherCameraMatrices[i][0][0] = focalLength;
            anotherCameraMatrices[i][1][1] = focalLength;
            anotherCameraMatrices[i][0][2] = scale * principalPoint[0];
            anotherCameraMatrices[i][1][2] = scale * principalPoint[1];
            anotherCameraMatrices[i][2][2] = 1.0D;
            anotherHalfDiagonalConstants[i] = scale * GeometryUtils.halfDiagonal(((Integer) data[i][2]).intValue(), ((Integer) data[i][3]).intValue());
        }

        // Unscaled copies of the seeds, read only by the too-few-points return below; their
        // distortion terms are zero instead of the small starting values placed in params.
        double initialParams[][] = new double[parameterCount][1];
        for(int i = 0; i < numberOfCameras; i++)
        {
            double principalPointAlias[] = null;
            // Takes the principal point from the first record that mentions camera i; within a
            // record the current image is checked before the reference image, so the first match
            // decides which Integer pair supplies the centre.
            for(int j = 0; j < data.length; j++)
            {
                int referenceFrame = cameras[((Integer) data[j][1]).intValue()] - 1;
                int currentFrame = cameras[((Integer) data[j][0]).intValue()] - 1;
                if(currentFrame == i)
                {
                    principalPointAlias = GeometryUtils.imageCentre((Integer) data[j][2], (Integer) data[j][3]);
                    break;
                }
                if(referenceFrame == i)
                {
                    principalPointAlias = GeometryUtils.imageCentre((Integer) data[j][4], (Integer) data[j][5]);
                    break;
                }
            }

            // A camera number that no record mentions cannot be seeded, and the whole calibration
            // returns null.
            if(principalPointAlias == null)
                return null;
            // params holds normalised values: fx and fy start at scale times the seed focal
            // length, cx and cy at the scaled image centre.
            params[0 + 6 * i][0] = scale * focalLength;
            params[1 + 6 * i][0] = scale * focalLength;
            params[2 + 6 * i][0] = scale * principalPointAlias[0];
            params[3 + 6 * i][0] = scale * principalPointAlias[1];
            // k1 and k2 start at small opposite values, so kappa = 1 - k1 - k2 is exactly 1 and m
            // = 1 at r = 1. Example at r = 0.5: m = 1 + 1e-5 * 0.25 - 1e-5 * 0.0625 = 1.000001875.
            params[4 + 6 * i][0] = 0.00001D;
            params[5 + 6 * i][0] = -0.00001D;
            initialParams[0 + 6 * i][0] = focalLength;
            initialParams[1 + 6 * i][0] = focalLength;
            initialParams[2 + 6 * i][0] = principalPointAlias[0];
            initialParams[3 + 6 * i][0] = principalPointAlias[1];
            initialParams[4 + 6 * i][0] = 0.0D;
            initialParams[5 + 6 * i][0] = 0.0D;
        }

        // too few points to fit the parameters: return the initial estimates
        if(numberOfPoints <= parameterCount)
        {
            // The fit is skipped when the number of pairs does not exceed the number of unknowns.
            // Example: 2 cameras and 1 record give 15 parameters, so 15 or fewer pairs end here.
            Object toReturn[] = new Object[3];
            // The same Distortion.distortionParams array object goes into every slot, so a write
            // through one slot is seen through all of them and through Distortion itself.
            double distortion[][] = new double[maxCameraIndex + 1][];
            for(int i = 0; i <= maxCameraIndex; i++)
                distortion[i] = Distortion.distortionParams;

            toReturn[0] = distortion;
            // Slots run from 0 to maxCameraIndex inclusive, so slots without a camera also receive
            // an entry.
            double intrinsics[][][] = new double[maxCameraIndex + 1][3][3];
            for(int i = 0; i <= maxCameraIndex; i++)
            {
                // A zero slot gives camera -1 and gets the seed focal length only.
                int camera = cameras[i] - 1;
                if(camera < 0)
                {
                    intrinsics[i][0][0] = focalLength;
                    intrinsics[i][1][1] = focalLength;
                    intrinsics[i][2][2] = 1.0D;
                    continue;
                }
                intrinsics[i][0][0] = initialParams[0 + 6 * camera][0];
                intrinsics[i][1][1] = initialParams[1 + 6 * camera][0];
                intrinsics[i][2][2] = 1.0D;
                intrinsics[i][0][2] = initialParams[2 + 6 * camera][0];
                intrinsics[i][1][2] = initialParams[3 + 6 * camera][0];
            }

            toReturn[1] = intrinsics;
            // A fixed large error, stored as an Integer rather than a Double, stands in for the
            // RMS of a fit that was not run.
            toReturn[2] = Integer.valueOf(999999);
            return toReturn;
        }
        // initial rotation estimate per image pair
        for(int i = 0; i < pointsTransformed.length; i++)
        {
            // Record i pairs a current image (slot data[i][0]) with a reference image (slot
            // data[i][1]); each slot is turned into a 0-based camera block index.
            int referenceFrame = cameras[((Integer) data[i][1]).intValue()] - 1;
            int currentFrame = cameras[((Integer) data[i][0]).intValue()] - 1;
            // kappa = 1 - k1 - k2 makes the radial factor m = kappa + k1 r^2 + k2 r^4 equal 1 at r
            // = 1, so points at one half diagonal are not moved by the model.
            double kappaRef = 1.0D - params[4 + 6 * referenceFrame][0] - params[5 + 6 * referenceFrame][0];
            double kappaCur = 1.0D - params[4 + 6 * currentFrame][0] - params[5 + 6 * currentFrame][0];
            // Despite the names, pointReference receives the undistorted current-image points and
            // pointCurrent the undistorted reference-image points, and they reach
            // SingleColorWorker in that order.
            double pointReference[][] = new double[pointsTransformed[i].length][2];
            double pointCurrent[][] = new double[pointsTransformedPredicted[i].length][2];
            for(int j = 0; j < pointsTransformed[i].length; j++)
            {
                // Undistorts around the current camera's principal point: the offset is multiplied
                // by m and the centre added back. The variable r2 holds the normalised radius
                // itself, not its square, so r2 * r2 is r squared.
                double x = pointsTransformed[i][j][0] - params[2 + 6 * currentFrame][0];
                double y = pointsTransformed[i][j][1] - params[3 + 6 * currentFrame][0];
                double r2 = Math.sqrt(x * x + y * y) / anotherHalfDiagonalConstants[i];
                double m = kappaCur + params[4 + 6 * currentFrame][0] * r2 * r2 + params[5 + 6 * currentFrame][0] * r2 * r2 * r2 * r2;
                pointReference[j][0] = m * x + params[2 + 6 * currentFrame][0];
                pointReference[j][1] = m * y + params[3 + 6 * currentFrame][0];
                // The reference-image point uses the reference camera's centre and k1, k2 and is
                // normalised by halfDiagonalConstants, the constant built from [4]/[5].
                x = pointsTransformedPredicted[i][j][0] - params[2 + 6 * referenceFrame][0];
                y = pointsTransformedPredicted[i][j][1] - params[3 + 6 * referenceFrame][0];
                r2 = Math.sqrt(x * x + y * y) / halfDiagonalConstants[i];
                m = kappaRef + params[4 + 6 * referenceFrame][0] * r2 * r2 + params[5 + 6 * referenceFrame][0] * r2 * r2 * r2 * r2;
                pointCurrent[j][0] = m * x + params[2 + 6 * referenceFrame][0];
                pointCurrent[j][1] = m * y + params[3 + 6 * referenceFrame][0];
            }

            double rotationEstimate[] = null;
            // Camera matrices follow the point order: anotherCameraMatrices (built from the
            // current image's pair) with the first list, cameraMatrices (from the reference
            // image's pair) with the second.
            SingleColorWorker worker = new SingleColorWorker(pointReference, pointCurrent, anotherCameraMatrices[i], cameraMatrices[i]);
            // Runs on the shared executor; the loop polls isDone every millisecond instead of
            // blocking in get, so an interrupt of this thread lands in Thread.sleep, cancels the
            // sub-worker and ends calibrate with null.
            IntegrationController.executor.submit(worker);
            do
            {
                if(worker.isDone())
                    break;
                try
                {
                    Thread.sleep(1L);
                }
                catch(InterruptedException e)
                {
                    worker.cancel(true);
                    return null;
                }
            } while(true);
            try
            {
                // Each of the three failures cancels this worker and leaves rotationEstimate null,
                // so the isCancelled check below has to stay ahead of the reads from
                // rotationEstimate.
                rotationEstimate = (double[]) worker.get();
            }
            catch(InterruptedException e){
                super.cancel(true);
            }
            catch(ExecutionException e)
            {
                // Reports the wrapped failure through the shared error dialog under a fixed task
                // label before cancelling.
                WorkerErrorDialog.showWorkerError(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker"));
                super.cancel(true);
            }
            catch(CancellationException e)
            {
                super.cancel(true);
            }
            // Dropping the references lets the per-record point copies be collected before the
            // next record builds its own.
            worker = null;
            if(super.isCancelled())
                return null;
            pointReference = null;
            pointCurrent = null;
            // The three returned values become the angles about x, y and z that the loops below
            // feed into rotationX, rotationY and rotationZ.
            params[rotationOffset + i * 3][0] = rotationEstimate[0];
            params[rotationOffset + 1 + i * 3][0] = rotationEstimate[1];
            params[rotationOffset + 2 + i * 3][0] = rotationEstimate[2];
            rotationEstimate = null;
        }
        // RMS in normalised units at the seeded parameters; it becomes lastError for the first
        // relative-change test.
        double initialError = computeError(pointsTransformed, pointsTransformedPredicted, params, halfDiagonalConstants, anotherHalfDiagonalConstants, data, cameras, rotationOffset);
        // Scratch 3x3 matrices reused across records and iterations: eA holds the reference
        // camera's intrinsics and eB the current camera's. Only the parameter entries are
        // rewritten, so the bottom-right 1 is set inside the loop and every other entry stays zero
        // from allocation.
        double eA[][] = new double[3][3];
        double eB[][] = new double[3][3];
        // Scratch points: xp is the undistorted current-image point and xpp receives its image
        // under a homography.
        double xp[] = new double[2];
        double xpp[] = new double[2];
        // Serves three roles: the relative step size for central differences, the threshold on the
        // relative change in RMS, and the lower limit of the trust-region size.
        double stopTolerance = 0.00001D;
        // Starting trust-region size in normalised parameter units. Four rejected steps in a row
        // from the start take it through 0.00025, 6.25e-5, 1.5625e-5 and 3.9e-6, and the last is
        // below stopTolerance, which ends the loop.
        double trustRegionSize = 0.001D;
        double currentError = initialError;
        if(super.isCancelled())
            return null;
        // At most 1000 iterations; each builds residuals and a Jacobian at the current params,
        // proposes a dogleg step, and accepts or rejects it by the ratio of the actual to the
        // predicted drop in cost.
        for(int iteration = 0; iteration < 1000; iteration++)
        {
            if(super.isCancelled())
                return null;
            double lastError = currentError;
            int currentPointCount = 0;
            // Despite its name, J is the residual vector: rows 2p and 2p+1 hold the x and y
            // residual of pair p, with pairs numbered across all records in order.
            double J[][] = new double[numberOfPoints * 2][1];
            // Allocated fresh each iteration with the fixed 1 on each matrix's own axis set once;
            // only the cosine and sine entries are rewritten per record.
            double rotationX[][] = new double[3][3];
            double rotationY[][] = new double[3][3];
            double rotationZ[][] = new double[3][3];
            eB[2][2] = 1.0D;
            eA[2][2] = 1.0D;
            rotationX[0][0] = 1.0D;
            rotationY[1][1] = 1.0D;
            rotationZ[2][2] = 1.0D;
            // residuals
            for(int j = 0; j < pointsTransformed.length; j++)
            {
                int reference = cameras[((Integer) data[j][1]).intValue()] - 1;
                int current = cameras[((Integer) data[j][0]).intValue()] - 1;
                double kappaRef = 1.0D - params[4 + 6 * reference][0] - params[5 + 6 * reference][0];
                double kappaCur = 1.0D - params[4 + 6 * current][0] - params[5 + 6 * current][0];
                eB[0][0] = params[0 + 6 * current][0];
                eB[1][1] = params[1 + 6 * current][0];
                eB[0][2] = params[2 + 6 * current][0];
                eB[1][2] = params[3 + 6 * current][0];
                // The inverse of the current camera's matrix takes its undistorted pixel to a ray
                // before the rotation is applied.
                double invertedEB[][] = MatrixOperations.toArray(new SimpleMatrix(eB).invert());
                eA[0][0] = params[0 + 6 * reference][0];
                eA[1][1] = params[1 + 6 * reference][0];
                eA[0][2] = params[2 + 6 * reference][0];
                eA[1][2] = params[3 + 6 * reference][0];
                // Angles of record j sit at rotationOffset + 3j for x, +1 for y and +2 for z; the
                // sign pattern of the sine entries has to stay identical in computeError,
                // computeCost and the Jacobian blocks.
                rotationX[1][1] = Math.cos(params[rotationOffset + j * 3][0]);
                rotationX[2][2] = Math.cos(params[rotationOffset + j * 3][0]);
                rotationX[1][2] = Math.sin(params[rotationOffset + j * 3][0]);
                rotationX[2][1] = -Math.sin(params[rotationOffset + j * 3][0]);
                rotationY[0][0] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                rotationY[2][2] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + j * 3][0]);
                rotationY[2][0] = Math.sin(params[rotationOffset + 1 + j * 3][0]);
                rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + j * 3][0]);
                rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + j * 3][0]);
                rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + j * 3][0]);
                rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + j * 3][0]);
                // packedHomography combines eA, the rotation product Rz (Rx Ry) and the inverse of
                // eB in that nesting, taking an undistorted current-image point into the reference
                // image.
                double packedHomography[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), invertedEB, null, false, false, true), null, false, false, true);
                invertedEB = null;
                if(super.isCancelled())
                    return null;
                for(int k = 0; k < pointsTransformed[j].length; k++)
                {
                    if(super.isCancelled())
                        return null;
                    double tx = pointsTransformed[j][k][0] - params[2 + 6 * current][0];
                    double ty = pointsTransformed[j][k][1] - params[3 + 6 * current][0];
                    double r2 = Math.sqrt(tx * tx + ty * ty) / anotherHalfDiagonalConstants[j];
                    double m = kappaCur + params[4 + 6 * current][0] * r2 * r2 + params[5 + 6 * current][0] * r2 * r2 * r2 * r2;
                    xp[0] = m * tx + params[2 + 6 * current][0];
                    xp[1] = m * ty + params[3 + 6 * current][0];
                    // Only the radial factor m is needed from the reference point: the mapped
                    // point is redistorted with m taken at the observed reference point's own
                    // radius, not at the mapped point's radius.
                    tx = pointsTransformedPredicted[j][k][0] - params[2 + 6 * reference][0];
                    ty = pointsTransformedPredicted[j][k][1] - params[3 + 6 * reference][0];
                    r2 = Math.sqrt(tx * tx + ty * ty) / halfDiagonalConstants[j];
                    m = kappaRef + params[4 + 6 * reference][0] * r2 * r2 + params[5 + 6 * reference][0] * r2 * r2 * r2 * r2;
                    Homography.applyHomographyToPoint(packedHomography, xp, xpp);
                    // Redistortion divides the offset from the reference principal point by m, the
                    // inverse of the undistortion applied to the current point.
                    double predictedX = (xpp[0] - params[2 + 6 * reference][0]) / m + params[2 + 6 * reference][0];
                    double predictedY = (xpp[1] - params[3 + 6 * reference][0]) / m + params[3 + 6 * reference][0];
                    // Residual is observed minus predicted. Example: an observed x of 1.20 and a
                    // predicted x of 1.18 store +0.02.
                    J[(currentPointCount + k) * 2][0] = pointsTransformedPredicted[j][k][0] - predictedX;
                    J[(currentPointCount + k) * 2 + 1][0] = pointsTransformedPredicted[j][k][1] - predictedY;
                }

                // Advances the running pair offset so the next record's rows follow without gaps;
                // the Jacobian loop advances pointArrayCounter the same way, so residual rows and
                // Jacobian rows line up.
                currentPointCount += pointsTransformed[j].length;
            }

            if(super.isCancelled())
                return null;
            // central-difference Jacobian of the residuals
            int m = numberOfPoints * 2;
            // Each row of Jt is one residual and each column one parameter; a record fills only
            // its cameras' blocks and its own three angle columns, and every other entry stays
            // zero.
            int numberOfUnknowns = parameterCount;
            // Jt holds derivatives of the predicted point, not of the residual; since the residual
            // is observed minus predicted, the step vectors below carry the opposite sign and are
            // subtracted from params.
            double Jt[][] = new double[m][numberOfUnknowns];
            int pointArrayCounter = 0;
            for(int j = 0; j < pointsTransformed.length; j++)
            {
                if(super.isCancelled())
                    return null;
                for(int k = 0; k < pointsTransformed[j].length; k++)
                {
                    // Camera indices and the unperturbed model are rebuilt for every point because
                    // the perturbation blocks below leave eA, eB and the rotation matrices altered
                    // at the end of each point.
                    int reference = cameras[((Integer) data[j][1]).intValue()] - 1;
                    int current = cameras[((Integer) data[j][0]).intValue()] - 1;
                    double kappaRef = 1.0D - params[4 + 6 * reference][0] - params[5 + 6 * reference][0];
                    double kappaCur = 1.0D - params[4 + 6 * current][0] - params[5 + 6 * current][0];
                    eB[0][0] = params[0 + 6 * current][0];
                    eB[1][1] = params[1 + 6 * current][0];
                    eB[0][2] = params[2 + 6 * current][0];
                    eB[1][2] = params[3 + 6 * current][0];
                    double invertedEB[][] = MatrixOperations.toArray(new SimpleMatrix(eB).invert());
                    eA[0][0] = params[0 + 6 * reference][0];
                    eA[1][1] = params[1 + 6 * reference][0];
                    eA[0][2] = params[2 + 6 * reference][0];
                    eA[1][2] = params[3 + 6 * reference][0];
                    rotationX[1][1] = Math.cos(params[rotationOffset + j * 3][0]);
                    rotationX[2][2] = Math.cos(params[rotationOffset + j * 3][0]);
                    rotationX[1][2] = Math.sin(params[rotationOffset + j * 3][0]);
                    rotationX[2][1] = -Math.sin(params[rotationOffset + j * 3][0]);
                    rotationY[0][0] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[2][2] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[2][0] = Math.sin(params[rotationOffset + 1 + j * 3][0]);
                    rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + j * 3][0]);
                    rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + j * 3][0]);
                    rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + j * 3][0]);
                    rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + j * 3][0]);
                    // rt is the unperturbed rotation product, reused by every intrinsic-parameter
                    // block of this point.
                    double rt[][] = MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true);
                    double packedHomography[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    // xp built here is the unperturbed undistorted current point and stays valid
                    // through all six reference-camera blocks, which never touch xp.
                    double x = pointsTransformed[j][k][0] - params[2 + 6 * current][0];
                    double y = pointsTransformed[j][k][1] - params[3 + 6 * current][0];
                    double r2 = Math.sqrt(x * x + y * y) / anotherHalfDiagonalConstants[j];
                    double m2 = kappaCur + params[4 + 6 * current][0] * r2 * r2 + params[5 + 6 * current][0] * r2 * r2 * r2 * r2;
                    xp[0] = m2 * x + params[2 + 6 * current][0];
                    xp[1] = m2 * y + params[3 + 6 * current][0];
                    // refX, refY and refM describe the observed reference point under the
                    // unperturbed reference model; refM is the redistortion factor whenever the
                    // reference model is not perturbed.
                    double refX = pointsTransformedPredicted[j][k][0] - params[2 + 6 * reference][0];
                    double refY = pointsTransformedPredicted[j][k][1] - params[3 + 6 * reference][0];
                    double refR = Math.sqrt(refX * refX + refY * refY) / halfDiagonalConstants[j];
                    double refM = kappaRef + params[4 + 6 * reference][0] * refR * refR + params[5 + 6 * reference][0] * refR * refR * refR * refR;
                    Homography.applyHomographyToPoint(packedHomography, xp, xpp);

                    // reference camera fx
                    double hFxRef = params[0 + 6 * reference][0] * stopTolerance;
                    // Steps are relative: h = p * 1e-5, falling back to 1e-5 when p is exactly 0;
                    // a negative p gives a negative h, which the division by 2h still handles.
                    // Example: fx = 2.0 gives h = 2e-5 and derivative (f(2.00002) - f(1.99998)) /
                    // 4e-5.
                    if(hFxRef == 0.0D)
                        hFxRef = stopTolerance / 1.0D;
                    // Only eA[0][0] is shifted; xp and refM stay unperturbed because the reference
                    // fx enters the model only through the homography.
                    eA[0][0] = params[0 + 6 * reference][0] + hFxRef;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true), xp, xpp);
                    double xPlusFxRef = (xpp[0] - params[2 + 6 * reference][0]) / refM + params[2 + 6 * reference][0];
                    double yPlusFxRef = (xpp[1] - params[3 + 6 * reference][0]) / refM + params[3 + 6 * reference][0];
                    eA[0][0] = params[0 + 6 * reference][0] - hFxRef;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true), xp, xpp);
                    double xMinusFxRef = (xpp[0] - params[2 + 6 * reference][0]) / refM + params[2 + 6 * reference][0];
                    double yMinusFxRef = (xpp[1] - params[3 + 6 * reference][0]) / refM + params[3 + 6 * reference][0];
                    // Writes column 6 * reference for both rows of this pair.
                    Jt[(pointArrayCounter + k) * 2][0 + 6 * reference] = (xPlusFxRef - xMinusFxRef) / (2.0D * hFxRef);
                    Jt[(pointArrayCounter + k) * 2 + 1][0 + 6 * reference] = (yPlusFxRef - yMinusFxRef) / (2.0D * hFxRef);

                    // reference camera fy
                    double hFyRef = params[1 + 6 * reference][0] * stopTolerance;
                    if(hFyRef == 0.0D)
                        hFyRef = stopTolerance / 1.0D;
                    // Each block first restores the entry that the previous block left at p - h
                    // (here eA[0][0]) before shifting its own, so reordering the blocks would
                    // leave a stale perturbation in later derivatives.
                    eA[0][0] = params[0 + 6 * reference][0];
                    eA[1][1] = params[1 + 6 * reference][0] + hFyRef;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true), xp, xpp);
                    double xPlusFyRef = (xpp[0] - params[2 + 6 * reference][0]) / refM + params[2 + 6 * reference][0];
                    double yPlusFyRef = (xpp[1] - params[3 + 6 * reference][0]) / refM + params[3 + 6 * reference][0];
                    eA[1][1] = params[1 + 6 * reference][0] - hFyRef;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true), xp, xpp);
                    double xMinusFyRef = (xpp[0] - params[2 + 6 * reference][0]) / refM + params[2 + 6 * reference][0];
                    double yMinusFyRef = (xpp[1] - params[3 + 6 * reference][0]) / refM + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][1 + 6 * reference] = (xPlusFyRef - xMinusFyRef) / (2.0D * hFyRef);
                    Jt[(pointArrayCounter + k) * 2 + 1][1 + 6 * reference] = (yPlusFyRef - yMinusFyRef) / (2.0D * hFyRef);

                    // reference camera cx
                    double hCxRef = params[2 + 6 * reference][0] * stopTolerance;
                    if(hCxRef == 0.0D)
                        hCxRef = stopTolerance / 1.0D;
                    // Restores eA[1][1] from the fy block's p - h value.
                    eA[1][1] = params[1 + 6 * reference][0];
                    // The reference cx enters three times: in eA, in the radius of the reference
                    // point and in the centre used for redistortion, so all three are shifted
                    // together; refY is reused because only the x offset moves.
                    eA[0][2] = params[2 + 6 * reference][0] + hCxRef;
                    double homographyCxRefPlus[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    double dxCxRefPlus = pointsTransformedPredicted[j][k][0] - (params[2 + 6 * reference][0] + hCxRef);
                    double rCxRefPlus = Math.sqrt(dxCxRefPlus * dxCxRefPlus + refY * refY) / halfDiagonalConstants[j];
                    double mCxRefPlus = kappaRef + params[4 + 6 * reference][0] * rCxRefPlus * rCxRefPlus + params[5 + 6 * reference][0] * rCxRefPlus * rCxRefPlus * rCxRefPlus * rCxRefPlus;
                    Homography.applyHomographyToPoint(homographyCxRefPlus, xp, xpp);
                    double xPlusCxRef = (xpp[0] - (params[2 + 6 * reference][0] + hCxRef)) / mCxRefPlus + (params[2 + 6 * reference][0] + hCxRef);
                    double yPlusCxRef = (xpp[1] - params[3 + 6 * reference][0]) / mCxRefPlus + params[3 + 6 * reference][0];
                    eA[0][2] = params[2 + 6 * reference][0] - hCxRef;
                    double homographyCxRefMinus[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    double dxCxRefMinus = pointsTransformedPredicted[j][k][0] - (params[2 + 6 * reference][0] - hCxRef);
                    double rCxRefMinus = Math.sqrt(dxCxRefMinus * dxCxRefMinus + refY * refY) / halfDiagonalConstants[j];
                    double mCxRefMinus = kappaRef + params[4 + 6 * reference][0] * rCxRefMinus * rCxRefMinus + params[5 + 6 * reference][0] * rCxRefMinus * rCxRefMinus * rCxRefMinus * rCxRefMinus;
                    Homography.applyHomographyToPoint(homographyCxRefMinus, xp, xpp);
                    double xMinusCxRef = (xpp[0] - (params[2 + 6 * reference][0] - hCxRef)) / mCxRefMinus + (params[2 + 6 * reference][0] - hCxRef);
                    double yMinusCxRef = (xpp[1] - params[3 + 6 * reference][0]) / mCxRefMinus + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][2 + 6 * reference] = (xPlusCxRef - xMinusCxRef) / (2.0D * hCxRef);
                    Jt[(pointArrayCounter + k) * 2 + 1][2 + 6 * reference] = (yPlusCxRef - yMinusCxRef) / (2.0D * hCxRef);

                    // reference camera cy
                    double hCyRef = params[3 + 6 * reference][0] * stopTolerance;
                    if(hCyRef == 0.0D)
                        hCyRef = stopTolerance / 1.0D;
                    // Restores eA[0][2], then the same three-way shift is applied for cy, with the
                    // x offset kept at its unperturbed value.
                    eA[0][2] = params[2 + 6 * reference][0];
                    eA[1][2] = params[3 + 6 * reference][0] + hCyRef;
                    double homographyCyRefPlus[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    // refDx is the unperturbed x offset of the reference point, reused by the cy,
                    // k1 and k2 blocks.
                    double refDx = pointsTransformedPredicted[j][k][0] - params[2 + 6 * reference][0];
                    double dyCyRefPlus = pointsTransformedPredicted[j][k][1] - (params[3 + 6 * reference][0] + hCyRef);
                    double rCyRefPlus = Math.sqrt(refDx * refDx + dyCyRefPlus * dyCyRefPlus) / halfDiagonalConstants[j];
                    double mCyRefPlus = kappaRef + params[4 + 6 * reference][0] * rCyRefPlus * rCyRefPlus + params[5 + 6 * reference][0] * rCyRefPlus * rCyRefPlus * rCyRefPlus * rCyRefPlus;
                    Homography.applyHomographyToPoint(homographyCyRefPlus, xp, xpp);
                    double xPlusCyRef = (xpp[0] - params[2 + 6 * reference][0]) / mCyRefPlus + params[2 + 6 * reference][0];
                    double yPlusCyRef = (xpp[1] - (params[3 + 6 * reference][0] + hCyRef)) / mCyRefPlus + (params[3 + 6 * reference][0] + hCyRef);
                    eA[1][2] = params[3 + 6 * reference][0] - hCyRef;
                    double homographyCyRefMinus[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    double dyCyRefMinus = pointsTransformedPredicted[j][k][1] - (params[3 + 6 * reference][0] - hCyRef);
                    double rCyRefMinus = Math.sqrt(refDx * refDx + dyCyRefMinus * dyCyRefMinus) / halfDiagonalConstants[j];
                    double mCyRefMinus = kappaRef + params[4 + 6 * reference][0] * rCyRefMinus * rCyRefMinus + params[5 + 6 * reference][0] * rCyRefMinus * rCyRefMinus * rCyRefMinus * rCyRefMinus;
                    Homography.applyHomographyToPoint(homographyCyRefMinus, xp, xpp);
                    double xMinusCyRef = (xpp[0] - params[2 + 6 * reference][0]) / mCyRefMinus + params[2 + 6 * reference][0];
                    double yMinusCyRef = (xpp[1] - (params[3 + 6 * reference][0] - hCyRef)) / mCyRefMinus + (params[3 + 6 * reference][0] - hCyRef);
                    Jt[(pointArrayCounter + k) * 2][3 + 6 * reference] = (xPlusCyRef - xMinusCyRef) / (2.0D * hCyRef);
                    Jt[(pointArrayCounter + k) * 2 + 1][3 + 6 * reference] = (yPlusCyRef - yMinusCyRef) / (2.0D * hCyRef);

                    // reference camera k1
                    double hK1Ref = params[4 + 6 * reference][0] * stopTolerance;
                    if(hK1Ref == 0.0D)
                        hK1Ref = stopTolerance / 1.0D;
                    // The reference k1 enters kappa as well as the r^2 term, so both are shifted;
                    // the homography and xp do not depend on k1, so homographyRef is the
                    // unperturbed mapping, reused for both k blocks.
                    double kappaK1RefPlus = 1.0D - (params[4 + 6 * reference][0] + hK1Ref) - params[5 + 6 * reference][0];
                    // Restores eA[1][2], leaving eA fully unperturbed for the remaining blocks of
                    // this point.
                    eA[1][2] = params[3 + 6 * reference][0];
                    double homographyRef[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, invertedEB, null, false, false, true), null, false, false, true);
                    double refDy = pointsTransformedPredicted[j][k][1] - params[3 + 6 * reference][0];
                    double refR2 = Math.sqrt(refDx * refDx + refDy * refDy) / halfDiagonalConstants[j];
                    double k1TermRefPlus = (params[4 + 6 * reference][0] + hK1Ref) * refR2 * refR2;
                    double k2TermRef = params[5 + 6 * reference][0] * refR2 * refR2 * refR2 * refR2;
                    double mK1RefPlus = kappaK1RefPlus + k1TermRefPlus + k2TermRef;
                    Homography.applyHomographyToPoint(homographyRef, xp, xpp);
                    double xPlusK1Ref = (xpp[0] - params[2 + 6 * reference][0]) / mK1RefPlus + params[2 + 6 * reference][0];
                    double yPlusK1Ref = (xpp[1] - params[3 + 6 * reference][0]) / mK1RefPlus + params[3 + 6 * reference][0];
                    // Shifting k1 by h changes m by h * (r^2 - 1). Example: r = 0.5 gives a change
                    // of -0.75h, so the derivative reflects the combined kappa and r^2 effect.
                    double mK1RefMinus = 1.0D - (params[4 + 6 * reference][0] - hK1Ref) - params[5 + 6 * reference][0]
                            + (params[4 + 6 * reference][0] - hK1Ref) * refR2 * refR2 + k2TermRef;
                    Homography.applyHomographyToPoint(homographyRef, xp, xpp);
                    double xMinusK1Ref = (xpp[0] - params[2 + 6 * reference][0]) / mK1RefMinus + params[2 + 6 * reference][0];
                    double yMinusK1Ref = (xpp[1] - params[3 + 6 * reference][0]) / mK1RefMinus + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][4 + 6 * reference] = (xPlusK1Ref - xMinusK1Ref) / (2.0D * hK1Ref);
                    Jt[(pointArrayCounter + k) * 2 + 1][4 + 6 * reference] = (yPlusK1Ref - yMinusK1Ref) / (2.0D * hK1Ref);

                    // reference camera k2
                    double hK2Ref = params[5 + 6 * reference][0] * stopTolerance;
                    if(hK2Ref == 0.0D)
                        hK2Ref = stopTolerance / 1.0D;
                    // Same pattern for k2: m changes by h * (r^4 - 1), which is -0.9375h at r =
                    // 0.5.
                    double kappaK2RefPlus = 1.0D - params[4 + 6 * reference][0] - (params[5 + 6 * reference][0] + hK2Ref);
                    double k1TermRef = params[4 + 6 * reference][0] * refR2 * refR2;
                    double mK2RefPlus = kappaK2RefPlus + k1TermRef + (params[5 + 6 * reference][0] + hK2Ref) * refR2 * refR2 * refR2 * refR2;
                    Homography.applyHomographyToPoint(homographyRef, xp, xpp);
                    double xPlusK2Ref = (xpp[0] - params[2 + 6 * reference][0]) / mK2RefPlus + params[2 + 6 * reference][0];
                    double yPlusK2Ref = (xpp[1] - params[3 + 6 * reference][0]) / mK2RefPlus + params[3 + 6 * reference][0];
                    double mK2RefMinus = 1.0D - params[4 + 6 * reference][0] - (params[5 + 6 * reference][0] - hK2Ref) + k1TermRef
                            + (params[5 + 6 * reference][0] - hK2Ref) * refR2 * refR2 * refR2 * refR2;
                    Homography.applyHomographyToPoint(homographyRef, xp, xpp);
                    double xMinusK2Ref = (xpp[0] - params[2 + 6 * reference][0]) / mK2RefMinus + params[2 + 6 * reference][0];
                    double yMinusK2Ref = (xpp[1] - params[3 + 6 * reference][0]) / mK2RefMinus + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][5 + 6 * reference] = (xPlusK2Ref - xMinusK2Ref) / (2.0D * hK2Ref);
                    Jt[(pointArrayCounter + k) * 2 + 1][5 + 6 * reference] = (yPlusK2Ref - yMinusK2Ref) / (2.0D * hK2Ref);

                    // current camera fx
                    double hFxCur = params[0 + 6 * current][0] * stopTolerance;
                    if(hFxCur == 0.0D)
                        hFxCur = stopTolerance / 1.0D;
                    // refKappa and mRef rebuild the unperturbed reference factor, equal to refM;
                    // the current-camera and rotation blocks leave the reference model alone, so
                    // mRef serves every remaining block.
                    double refKappa = 1.0D - params[4 + 6 * reference][0] - params[5 + 6 * reference][0];
                    // The current fx enters only through the inverse of eB, so eB is shifted and
                    // inverted again for each of the two evaluations; xp is unchanged.
                    eB[0][0] = params[0 + 6 * current][0] + hFxCur;
                    double homographyFxCurPlus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true);
                    double mRef = refKappa + k1TermRef + params[5 + 6 * reference][0] * refR2 * refR2 * refR2 * refR2;
                    Homography.applyHomographyToPoint(homographyFxCurPlus, xp, xpp);
                    double xPlusFxCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusFxCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    eB[0][0] = params[0 + 6 * current][0] - hFxCur;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true), xp, xpp);
                    double xMinusFxCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusFxCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][0 + 6 * current] = (xPlusFxCur - xMinusFxCur) / (2.0D * hFxCur);
                    Jt[(pointArrayCounter + k) * 2 + 1][0 + 6 * current] = (yPlusFxCur - yMinusFxCur) / (2.0D * hFxCur);

                    // current camera fy
                    double hFyCur = params[1 + 6 * current][0] * stopTolerance;
                    if(hFyCur == 0.0D)
                        hFyCur = stopTolerance / 1.0D;
                    // Restores eB[0][0] before the fy shift.
                    eB[0][0] = params[0 + 6 * current][0];
                    eB[1][1] = params[1 + 6 * current][0] + hFyCur;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true), xp, xpp);
                    double xPlusFyCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusFyCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    eB[1][1] = params[1 + 6 * current][0] - hFyCur;
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true), xp, xpp);
                    double xMinusFyCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusFyCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][1 + 6 * current] = (xPlusFyCur - xMinusFyCur) / (2.0D * hFyCur);
                    Jt[(pointArrayCounter + k) * 2 + 1][1 + 6 * current] = (yPlusFyCur - yMinusFyCur) / (2.0D * hFyCur);

                    // current camera cx
                    double hCxCur = params[2 + 6 * current][0] * stopTolerance;
                    if(hCxCur == 0.0D)
                        hCxCur = stopTolerance / 1.0D;
                    // Restores eB[1][1] before the cx shift.
                    eB[1][1] = params[1 + 6 * current][0];
                    eB[0][2] = params[2 + 6 * current][0] + hCxCur;
                    double homographyCxCurPlus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true);
                    // The current cx affects eB and also the undistortion of the current point, so
                    // xp is rebuilt from the shifted centre and its radius; y, the unshifted y
                    // offset, is reused.
                    double dxCxCurPlus = pointsTransformed[j][k][0] - (params[2 + 6 * current][0] + hCxCur);
                    double rCxCurPlus = Math.sqrt(dxCxCurPlus * dxCxCurPlus + y * y) / anotherHalfDiagonalConstants[j];
                    double mCxCurPlus = kappaCur + params[4 + 6 * current][0] * rCxCurPlus * rCxCurPlus + params[5 + 6 * current][0] * rCxCurPlus * rCxCurPlus * rCxCurPlus * rCxCurPlus;
                    // xp is overwritten here and left perturbed; each later block that depends on
                    // xp rebuilds it before use.
                    xp[0] = mCxCurPlus * dxCxCurPlus + (params[2 + 6 * current][0] + hCxCur);
                    xp[1] = mCxCurPlus * y + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCxCurPlus, xp, xpp);
                    double xPlusCxCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusCxCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    eB[0][2] = params[2 + 6 * current][0] - hCxCur;
                    double homographyCxCurMinus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true);
                    double dxCxCurMinus = pointsTransformed[j][k][0] - (params[2 + 6 * current][0] - hCxCur);
                    double rCxCurMinus = Math.sqrt(dxCxCurMinus * dxCxCurMinus + y * y) / anotherHalfDiagonalConstants[j];
                    double mCxCurMinus = kappaCur + params[4 + 6 * current][0] * rCxCurMinus * rCxCurMinus + params[5 + 6 * current][0] * rCxCurMinus * rCxCurMinus * rCxCurMinus * rCxCurMinus;
                    xp[0] = mCxCurMinus * dxCxCurMinus + (params[2 + 6 * current][0] - hCxCur);
                    xp[1] = mCxCurMinus * y + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCxCurMinus, xp, xpp);
                    double xMinusCxCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusCxCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][2 + 6 * current] = (xPlusCxCur - xMinusCxCur) / (2.0D * hCxCur);
                    Jt[(pointArrayCounter + k) * 2 + 1][2 + 6 * current] = (yPlusCxCur - yMinusCxCur) / (2.0D * hCxCur);

                    // current camera cy
                    double hCyCur = params[3 + 6 * current][0] * stopTolerance;
                    if(hCyCur == 0.0D)
                        hCyCur = stopTolerance / 1.0D;
                    // Restores eB[0][2], then shifts cy in eB and in the undistortion of the
                    // current point, keeping the x offset curDx unperturbed.
                    eB[0][2] = params[2 + 6 * current][0];
                    eB[1][2] = params[3 + 6 * current][0] + hCyCur;
                    double homographyCyCurPlus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true);
                    double curDx = pointsTransformed[j][k][0] - params[2 + 6 * current][0];
                    double dyCyCurPlus = pointsTransformed[j][k][1] - (params[3 + 6 * current][0] + hCyCur);
                    double rCyCurPlus = Math.sqrt(curDx * curDx + dyCyCurPlus * dyCyCurPlus) / anotherHalfDiagonalConstants[j];
                    double mCyCurPlus = kappaCur + params[4 + 6 * current][0] * rCyCurPlus * rCyCurPlus + params[5 + 6 * current][0] * rCyCurPlus * rCyCurPlus * rCyCurPlus * rCyCurPlus;
                    xp[0] = mCyCurPlus * curDx + params[2 + 6 * current][0];
                    xp[1] = mCyCurPlus * dyCyCurPlus + (params[3 + 6 * current][0] + hCyCur);
                    Homography.applyHomographyToPoint(homographyCyCurPlus, xp, xpp);
                    double xPlusCyCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusCyCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    eB[1][2] = params[3 + 6 * current][0] - hCyCur;
                    double homographyCyCurMinus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(rt, MatrixOperations.toArray(new SimpleMatrix(eB).invert()), null, false, false, true),
                            null, false, false, true);
                    double dyCyCurMinus = pointsTransformed[j][k][1] - (params[3 + 6 * current][0] - hCyCur);
                    double rCyCurMinus = Math.sqrt(curDx * curDx + dyCyCurMinus * dyCyCurMinus) / anotherHalfDiagonalConstants[j];
                    double mCyCurMinus = kappaCur + params[4 + 6 * current][0] * rCyCurMinus * rCyCurMinus + params[5 + 6 * current][0] * rCyCurMinus * rCyCurMinus * rCyCurMinus * rCyCurMinus;
                    xp[0] = mCyCurMinus * curDx + params[2 + 6 * current][0];
                    xp[1] = mCyCurMinus * dyCyCurMinus + (params[3 + 6 * current][0] - hCyCur);
                    Homography.applyHomographyToPoint(homographyCyCurMinus, xp, xpp);
                    double xMinusCyCur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusCyCur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][3 + 6 * current] = (xPlusCyCur - xMinusCyCur) / (2.0D * hCyCur);
                    Jt[(pointArrayCounter + k) * 2 + 1][3 + 6 * current] = (yPlusCyCur - yMinusCyCur) / (2.0D * hCyCur);

                    // current camera k1
                    double hK1Cur = params[4 + 6 * current][0] * stopTolerance;
                    if(hK1Cur == 0.0D)
                        hK1Cur = stopTolerance / 1.0D;
                    // The current k1 changes only the undistortion factor of xp, so homographyCur
                    // stays fixed and only xp is recomputed for the two evaluations.
                    double kappaK1CurPlus = 1.0D - (params[4 + 6 * current][0] + hK1Cur) - params[5 + 6 * current][0];
                    // Restores eB[1][2] and inverts once more; restoredInvertedEB is the
                    // unperturbed inverse and is reused by the k1, k2 and rotation blocks.
                    eB[1][2] = params[3 + 6 * current][0];
                    double restoredInvertedEB[][] = MatrixOperations.toArray(new SimpleMatrix(eB).invert());
                    double homographyCur[][] = MatrixOperations.multiplyTransposed(eA, MatrixOperations.multiplyTransposed(rt, restoredInvertedEB, null, false, false, true), null, false, false, true);
                    double curDy = pointsTransformed[j][k][1] - params[3 + 6 * current][0];
                    double curR2 = Math.sqrt(curDx * curDx + curDy * curDy) / anotherHalfDiagonalConstants[j];
                    double k1TermCurPlus = (params[4 + 6 * current][0] + hK1Cur) * curR2 * curR2;
                    double k2TermCur = params[5 + 6 * current][0] * curR2 * curR2 * curR2 * curR2;
                    double mK1CurPlus = kappaK1CurPlus + k1TermCurPlus + k2TermCur;
                    xp[0] = mK1CurPlus * curDx + params[2 + 6 * current][0];
                    xp[1] = mK1CurPlus * curDy + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCur, xp, xpp);
                    double xPlusK1Cur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusK1Cur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    // Same relation as for the reference camera: m shifts by h * (r^2 - 1), here
                    // with the current point's normalised radius curR2.
                    double mK1CurMinus = 1.0D - (params[4 + 6 * current][0] - hK1Cur) - params[5 + 6 * current][0]
                            + (params[4 + 6 * current][0] - hK1Cur) * curR2 * curR2 + k2TermCur;
                    xp[0] = mK1CurMinus * curDx + params[2 + 6 * current][0];
                    xp[1] = mK1CurMinus * curDy + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCur, xp, xpp);
                    double xMinusK1Cur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusK1Cur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][4 + 6 * current] = (xPlusK1Cur - xMinusK1Cur) / (2.0D * hK1Cur);
                    Jt[(pointArrayCounter + k) * 2 + 1][4 + 6 * current] = (yPlusK1Cur - yMinusK1Cur) / (2.0D * hK1Cur);

                    // current camera k2
                    double hK2Cur = params[5 + 6 * current][0] * stopTolerance;
                    if(hK2Cur == 0.0D)
                        hK2Cur = stopTolerance / 1.0D;
                    // For k2 of the current camera, m shifts by h * (r^4 - 1) with curR2, while
                    // the homography is unchanged.
                    double kappaK2CurPlus = 1.0D - params[4 + 6 * current][0] - (params[5 + 6 * current][0] + hK2Cur);
                    double k1TermCur = params[4 + 6 * current][0] * curR2 * curR2;
                    double mK2CurPlus = kappaK2CurPlus + k1TermCur + (params[5 + 6 * current][0] + hK2Cur) * curR2 * curR2 * curR2 * curR2;
                    xp[0] = mK2CurPlus * curDx + params[2 + 6 * current][0];
                    xp[1] = mK2CurPlus * curDy + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCur, xp, xpp);
                    double xPlusK2Cur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusK2Cur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    double mK2CurMinus = 1.0D - params[4 + 6 * current][0] - (params[5 + 6 * current][0] - hK2Cur) + k1TermCur
                            + (params[5 + 6 * current][0] - hK2Cur) * curR2 * curR2 * curR2 * curR2;
                    xp[0] = mK2CurMinus * curDx + params[2 + 6 * current][0];
                    xp[1] = mK2CurMinus * curDy + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyCur, xp, xpp);
                    double xMinusK2Cur = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusK2Cur = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][5 + 6 * current] = (xPlusK2Cur - xMinusK2Cur) / (2.0D * hK2Cur);
                    Jt[(pointArrayCounter + k) * 2 + 1][5 + 6 * current] = (yPlusK2Cur - yMinusK2Cur) / (2.0D * hK2Cur);

                    // rotation about x
                    double hRotX = params[rotationOffset + j * 3][0] * stopTolerance;
                    // Angle steps are relative as well; a zero angle gets the fixed step of 1e-5
                    // radians.
                    if(hRotX == 0.0D)
                        hRotX = stopTolerance / 1.0D;
                    double curKappa = 1.0D - params[4 + 6 * current][0] - params[5 + 6 * current][0];
                    // Only rotationX changes; rotationY and rotationZ still hold the unperturbed
                    // angles set at the start of this point.
                    rotationX[1][1] = Math.cos(params[rotationOffset + j * 3][0] + hRotX);
                    rotationX[2][2] = Math.cos(params[rotationOffset + j * 3][0] + hRotX);
                    rotationX[1][2] = Math.sin(params[rotationOffset + j * 3][0] + hRotX);
                    rotationX[2][1] = -Math.sin(params[rotationOffset + j * 3][0] + hRotX);
                    double homographyRotXPlus[][] = MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true);
                    // The k2 block left xp perturbed, so xp is rebuilt from the unperturbed factor
                    // mCur before the three rotation derivatives, which share it.
                    double mCur = curKappa + k1TermCur + params[5 + 6 * current][0] * curR2 * curR2 * curR2 * curR2;
                    xp[0] = mCur * curDx + params[2 + 6 * current][0];
                    xp[1] = mCur * curDy + params[3 + 6 * current][0];
                    Homography.applyHomographyToPoint(homographyRotXPlus, xp, xpp);
                    double xPlusRotX = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusRotX = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    rotationX[1][1] = Math.cos(params[rotationOffset + j * 3][0] - hRotX);
                    rotationX[2][2] = Math.cos(params[rotationOffset + j * 3][0] - hRotX);
                    rotationX[1][2] = Math.sin(params[rotationOffset + j * 3][0] - hRotX);
                    rotationX[2][1] = -Math.sin(params[rotationOffset + j * 3][0] - hRotX);
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true), xp, xpp);
                    double xMinusRotX = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusRotX = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][rotationOffset + j * 3] = (xPlusRotX - xMinusRotX) / (2.0D * hRotX);
                    Jt[(pointArrayCounter + k) * 2 + 1][rotationOffset + j * 3] = (yPlusRotX - yMinusRotX) / (2.0D * hRotX);

                    // rotation about y
                    double hRotY = params[rotationOffset + 1 + j * 3][0] * stopTolerance;
                    if(hRotY == 0.0D)
                        hRotY = stopTolerance / 1.0D;
                    // Restores rotationX before perturbing the y angle.
                    rotationX[1][1] = Math.cos(params[rotationOffset + j * 3][0]);
                    rotationX[2][2] = Math.cos(params[rotationOffset + j * 3][0]);
                    rotationX[1][2] = Math.sin(params[rotationOffset + j * 3][0]);
                    rotationX[2][1] = -Math.sin(params[rotationOffset + j * 3][0]);
                    rotationY[0][0] = Math.cos(params[rotationOffset + 1 + j * 3][0] + hRotY);
                    rotationY[2][2] = Math.cos(params[rotationOffset + 1 + j * 3][0] + hRotY);
                    rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + j * 3][0] + hRotY);
                    rotationY[2][0] = Math.sin(params[rotationOffset + 1 + j * 3][0] + hRotY);
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true), xp, xpp);
                    double xPlusRotY = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusRotY = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    rotationY[0][0] = Math.cos(params[rotationOffset + 1 + j * 3][0] - hRotY);
                    rotationY[2][2] = Math.cos(params[rotationOffset + 1 + j * 3][0] - hRotY);
                    rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + j * 3][0] - hRotY);
                    rotationY[2][0] = Math.sin(params[rotationOffset + 1 + j * 3][0] - hRotY);
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true), xp, xpp);
                    double xMinusRotY = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusRotY = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][rotationOffset + 1 + j * 3] = (xPlusRotY - xMinusRotY) / (2.0D * hRotY);
                    Jt[(pointArrayCounter + k) * 2 + 1][rotationOffset + 1 + j * 3] = (yPlusRotY - yMinusRotY) / (2.0D * hRotY);

                    // rotation about z
                    double hRotZ = params[rotationOffset + 2 + j * 3][0] * stopTolerance;
                    if(hRotZ == 0.0D)
                        hRotZ = stopTolerance / 1.0D;
                    // Restores rotationY; rotationZ is left at its minus value after this block,
                    // which does not matter because the next point rebuilds all three matrices.
                    rotationY[0][0] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[2][2] = Math.cos(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + j * 3][0]);
                    rotationY[2][0] = Math.sin(params[rotationOffset + 1 + j * 3][0]);
                    rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + j * 3][0] + hRotZ);
                    rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + j * 3][0] + hRotZ);
                    rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + j * 3][0] + hRotZ);
                    rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + j * 3][0] + hRotZ);
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true), xp, xpp);
                    double xPlusRotZ = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yPlusRotZ = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + j * 3][0] - hRotZ);
                    rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + j * 3][0] - hRotZ);
                    rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + j * 3][0] - hRotZ);
                    rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + j * 3][0] - hRotZ);
                    Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(eA,
                            MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), restoredInvertedEB,
                            null, false, false, true), null, false, false, true), xp, xpp);
                    double xMinusRotZ = (xpp[0] - params[2 + 6 * reference][0]) / mRef + params[2 + 6 * reference][0];
                    double yMinusRotZ = (xpp[1] - params[3 + 6 * reference][0]) / mRef + params[3 + 6 * reference][0];
                    Jt[(pointArrayCounter + k) * 2][rotationOffset + 2 + j * 3] = (xPlusRotZ - xMinusRotZ) / (2.0D * hRotZ);
                    Jt[(pointArrayCounter + k) * 2 + 1][rotationOffset + 2 + j * 3] = (yPlusRotZ - yMinusRotZ) / (2.0D * hRotZ);
                }

                // Advances in step with currentPointCount in the residual loop, so Jacobian row 2p
                // matches residual row 2p.
                pointArrayCounter += pointsTransformed[j].length;
            }

            if(super.isCancelled())
                return null;
            // dogleg trust-region step
            double g[][] = MatrixOperations.transpose(Jt);
            // g is the transpose of Jt and g2m its product with the residual vector, an n x 1
            // vector; with residuals taken as observed minus predicted, params - dl with dl = -c *
            // g2m for positive c lowers the cost.
            double g2m[][] = MatrixOperations.multiplyTransposed(g, J, null, false, false, true);
            J = null;
            double Jtxx[][] = MatrixOperations.transpose(g2m);
            // JtxxtJtx is the 1 x 1 product of g2m with itself, the numerator of the Cauchy step
            // length.
            double JtxxtJtx[][] = MatrixOperations.multiplyTransposed(Jtxx, g2m, null, false, false, true);
            // JtxJt is the n x n matrix built from Jt and g that serves as the curvature of the
            // quadratic model: it is inverted for the Gauss-Newton step and used in the
            // step-length and predicted-reduction terms.
            double JtxJt[][] = MatrixOperations.multiplyTransposed(Jt, null, g, true, false, true);
            Jt = null;
            g = null;
            // The 1 x 1 quadratic form of JtxJt in g2m, the denominator of the Cauchy step length.
            double JtxJtxxtJtx[][] = MatrixOperations.multiplyTransposed(Jtxx, MatrixOperations.multiplyTransposed(JtxJt, g2m, null, false, false, true), null, false, false, true);
            double dlm[][] = new double[params.length][1];
            // Cauchy step: g2m scaled by (g2m.g2m) / (g2m.A.g2m), the minimiser of the quadratic
            // model along that direction, negated to fit the params - dl update.
            for(int l = 0; l < params.length; l++)
                dlm[l][0] = -(JtxxtJtx[0][0] / JtxJtxxtJtx[0][0]) * g2m[l][0];

            Jtxx = null;
            JtxxtJtx = null;
            // Size of the Cauchy step as measured by sumSquaredXNorm, compared directly with
            // trustRegionSize below.
            double dlmL2 = GeometryUtils.sumSquaredXNorm(dlm);
            boolean isJtxxInvertible = true;
            // A null from inverse sends the step to the Cauchy-only branch below.
            double JtxxJtxInverted[][] = MatrixOperations.inverse(JtxJt);
            if(JtxxJtxInverted == null)
                isJtxxInvertible = false;
            double dl[][] = new double[params.length][1];
            if(isJtxxInvertible)
            {
                // Gauss-Newton step, negated to carry the same sign convention as dlm.
                double dlgn[][] = MatrixOperations.multiplyTransposed(JtxxJtxInverted, g2m, null, false, false, true);
                for(int l = 0; l < params.length; l++)
                    dlgn[l][0] = -dlgn[l][0];

                if(super.isCancelled())
                    return null;
                // The Cauchy step already reaches the region limit, so it is shrunk to it.
                // Example: dlmL2 = 0.004 with a region of 0.001 gives a factor of 0.25.
                if(dlmL2 >= trustRegionSize)
                {
                    double trConstant = trustRegionSize / dlmL2;
                    for(int k = 0; k < params.length; k++)
                        dl[k][0] = trConstant * dlm[k][0];

                }
                else
                {
                    // Otherwise the step moves from dlm toward dlgn: t = (region - dlmL2) /
                    // size(dlgn - dlm) + 1, capped at 2, and dl = dlm + (t - 1)(dlgn - dlm).
                    // Example: region 0.001, dlmL2 0.0004, size 0.0012 give t = 1.5, half way; a
                    // size of 0.0003 gives t = 3, capped at 2, so dl equals dlgn.
                    double dlgnMinusDlm[][] = new double[params.length][1];
                    for(int k = 0; k < params.length; k++)
                        dlgnMinusDlm[k][0] = dlgn[k][0] - dlm[k][0];

                    double trConstant = (trustRegionSize - dlmL2) / GeometryUtils.sumSquaredXNorm(dlgnMinusDlm) + 1.0D;
                    if(trConstant > 2D)
                        trConstant = 2D;
                    for(int k = 0; k < params.length; k++)
                        dl[k][0] = dlm[k][0] + (trConstant - 1.0D) * dlgnMinusDlm[k][0];

                }
            } else
            {
                if(super.isCancelled())
                    return null;
                if(dlmL2 >= trustRegionSize)
                {
                    double trConstant = trustRegionSize / dlmL2;
                    for(int k = 0; k < params.length; k++)
                        dl[k][0] = trConstant * dlm[k][0];

                } else
                {
                    // Without a Gauss-Newton step, a Cauchy step inside the region is taken at
                    // full length.
                    double trConstant = 1.0D;
                    for(int k = 0; k < params.length; k++)
                        dl[k][0] = trConstant * dlm[k][0];

                }
            }
            JtxxJtxInverted = null;
            dlm = null;
            double dlT[][] = MatrixOperations.transpose(dl);
            double m2[][] = MatrixOperations.multiplyTransposed(dlT, g2m, null, false, false, true);
            double ldlDSLldl[][] = MatrixOperations.multiplyTransposed(dlT, MatrixOperations.multiplyTransposed(JtxJt, dl, null, false, false, true), null, false, false, true);
            // L_d is the cost drop the quadratic model predicts for the step; with the sign
            // convention above it works out as -dl.g2m - 0.5 dl.A.dl.
            double L_d = -m2[0][0] - 0.5D * ldlDSLldl[0][0];
            ldlDSLldl = null;
            m2 = null;
            double paramsNew[][] = new double[params.length][params[0].length];
            for(int k = 0; k < dl.length; k++)
                paramsNew[k][0] = params[k][0] - dl[k][0];

            dl = null;
            if(super.isCancelled())
                return null;
            // Both costs are half sums of squares, matching the 0.5 in L_d so the ratio compares
            // like with like.
            double E = computeCost(pointsTransformed, pointsTransformedPredicted, params, halfDiagonalConstants, anotherHalfDiagonalConstants, data, cameras, rotationOffset);
            double ENew = computeCost(pointsTransformed, pointsTransformedPredicted, paramsNew, halfDiagonalConstants, anotherHalfDiagonalConstants, data, cameras, rotationOffset);
            // Gain ratio. Example: E = 1.0, ENew = 0.9 and L_d = 0.1 give r = 1.0, so the step is
            // accepted and the region doubles; r = 0.2 rejects it and divides the region by 4;
            // between 0.25 and 0.75 the step is accepted with the region unchanged.
            double r = (E - ENew) / L_d;
            if(r > 0.25D)
            {
                // RMS is recomputed only for an accepted step and stays in normalised units.
                currentError = computeError(pointsTransformed, pointsTransformedPredicted, paramsNew, halfDiagonalConstants, anotherHalfDiagonalConstants, data, cameras, rotationOffset);
                if(r > 0.75D)
                    trustRegionSize *= 2D;
                // Dividing by scale reports the RMS in original coordinate units. Example: a
                // normalised RMS of 0.004 with scale 0.002 prints 2.0.
                ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration " + iteration + " RMS " + (AstroPixelProcessor.numberFormat.format(currentError / scale)));
                params = paramsNew;
                paramsNew = null;
                // Relative change test. Example: lastError 0.0040 and currentError 0.0039999 give
                // about 2.5e-5, above 1e-5, so the loop continues.
                if(Math.abs((currentError - lastError) / currentError) < stopTolerance)
                {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration " + iteration + " convergence criterium reached");
                    break;
                }
                if(stopEarly)
                {
                    // The RMS is converted back to original units before comparing with 10.
                    if((currentError / scale) < 10D)
                    {
                        ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration " + iteration + " stopping, enough precision for initial parameters...");
                        break;
                    }
                }
            }
            else
            {
                paramsNew = null;
                ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration " + iteration + " decreasing trust region size");
                // A rejected step leaves params unchanged and only shrinks the region for the next
                // attempt.
                trustRegionSize /= 4D;
                if(trustRegionSize < stopTolerance)
                {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration " + iteration + " convergence criterium reached");
                    break;
                }
            }
        }
        // paramsPost converts the fitted values back to original units.
        double paramsPost[][] = new double[params.length][1];
        for(int i = 0; i < pointsTransformed.length; i++)
        {
            // Dividing the half-diagonal constants by scale keeps every normalised radius r the
            // same as during the fit, which is why k1 and k2 need no conversion.
            halfDiagonalConstants[i] = halfDiagonalConstants[i] / scale;
            anotherHalfDiagonalConstants[i] = anotherHalfDiagonalConstants[i] / scale;
        }

        for(int i = 0; i < numberOfCameras; i++)
        {
            // Pixel-sized values are divided by scale. Example: a fitted fx of 2.0 with scale
            // 0.002 becomes 1000.
            paramsPost[0 + 6 * i][0] = params[0 + 6 * i][0] / scale;
            paramsPost[1 + 6 * i][0] = params[1 + 6 * i][0] / scale;
            paramsPost[2 + 6 * i][0] = params[2 + 6 * i][0] / scale;
            paramsPost[3 + 6 * i][0] = params[3 + 6 * i][0] / scale;
            // k1 and k2 act on the dimensionless radius r, so they carry over unchanged.
            paramsPost[4 + 6 * i][0] = params[4 + 6 * i][0];
            paramsPost[5 + 6 * i][0] = params[5 + 6 * i][0];
        }

        for(int i = 0; i < pointsTransformed.length; i++)
        {
            // Angles do not depend on the coordinate scale and are copied as they are.
            paramsPost[rotationOffset + i * 3][0] = params[rotationOffset + i * 3][0];
            paramsPost[rotationOffset + 1 + i * 3][0] = params[rotationOffset + 1 + i * 3][0];
            paramsPost[rotationOffset + 2 + i * 3][0] = params[rotationOffset + 2 + i * 3][0];
        }

        // z1 and z2 are the raw point lists from data, so the final RMS comes out in original
        // units.
        double z1[][][] = new double[data.length][][];
        double z2[][][] = new double[data.length][][];
        for(int i = 0; i < data.length; i++)
        {
            z1[i] = (double[][]) data[i][6];
            z2[i] = (double[][]) data[i][7];
        }

        pointsTransformed = null;
        // Final RMS with unscaled params, unscaled half diagonals and raw points; this is the
        // value returned in element 2.
        double currentErrorPost = computeError(z1, z2, paramsPost, halfDiagonalConstants, anotherHalfDiagonalConstants, data, cameras, rotationOffset);
        z1 = null;
        z2 = null;
        Object toReturn[] = new Object[3];
        double distortion[][] = new double[maxCameraIndex + 1][];
        double intrinsics[][][] = new double[maxCameraIndex + 1][3][3];
        // Output is per slot index, not per camera: slots sharing a camera get the same values,
        // apart from their own slot index and half diagonal.
        for(int i = 0; i <= maxCameraIndex; i++)
        {
            if(cameras[i] != 0) 
            {
                // Takes the half diagonal from the first record mentioning slot i, checking the
                // current image before the reference image within each record; it stays -1 if no
                // record mentions the slot.
                double maxDiagonal = -1D;
                for(int j = 0; j < data.length; j++)
                    if(((Integer) data[j][0]).intValue() == i)
                    {
                        maxDiagonal = anotherHalfDiagonalConstants[j];
                        break;
                    }
                    else
                    if(((Integer) data[j][1]).intValue() == i)
                    {
                        maxDiagonal = halfDiagonalConstants[j];
                        break;
                    }

                int camera = cameras[i] - 1;
                // Distortion layout: [0] and [1] principal point in original units, [2] kappa, [4]
                // k1, [6] k2, [9] half diagonal, [10] slot index, every other entry 0; [4] and [6]
                // read params, which hold the same values as paramsPost for k1 and k2.
                distortion[i] = new double[11];
                distortion[i][0] = paramsPost[2 + 6 * camera][0];
                distortion[i][1] = paramsPost[3 + 6 * camera][0];
                distortion[i][2] = 1.0D - paramsPost[4 + 6 * camera][0] - paramsPost[5 + 6 * camera][0];
                distortion[i][4] = params[4 + 6 * camera][0];
                distortion[i][6] = params[5 + 6 * camera][0];
                distortion[i][9] = maxDiagonal;
                distortion[i][10] = i;
                // Intrinsic matrix with fx, fy on the diagonal and the principal point in the last
                // column, all in original units.
                intrinsics[i][0][0] = paramsPost[0 + 6 * camera][0];
                intrinsics[i][1][1] = paramsPost[1 + 6 * camera][0];
                intrinsics[i][2][2] = 1.0D;
                intrinsics[i][0][2] = paramsPost[2 + 6 * camera][0];
                intrinsics[i][1][2] = paramsPost[3 + 6 * camera][0];
            } 
            else
            {
                // A slot without a camera gets a new array holding selected entries copied from
                // Distortion.distortionParams, unlike the short path, which places the shared
                // array itself.
                distortion[i] = new double[11];
                distortion[i][0] = Distortion.distortionParams[0];
                distortion[i][1] = Distortion.distortionParams[1];
                distortion[i][2] = Distortion.distortionParams[2];
                distortion[i][4] = Distortion.distortionParams[4];
                distortion[i][6] = Distortion.distortionParams[6];
                distortion[i][9] = Distortion.distortionParams[9];
                distortion[i][10] = i;
                // A zero slot has no seeds of its own and gets the seed focal length only.
                intrinsics[i][0][0] = focalLength;
                intrinsics[i][1][1] = focalLength;
                intrinsics[i][2][2] = 1.0D;
            }
        }

        halfDiagonalConstants = null;
        anotherHalfDiagonalConstants = null;
        toReturn[0] = distortion;
        toReturn[1] = intrinsics;
        // The final error is boxed as a Double on this path.
        toReturn[2] = Double.valueOf(currentErrorPost);
        return toReturn;
    }

    /**
     * Root mean square of the per-pair residual distance over all pairs, using the main loop's
     * model: undistort the point from points with the current camera, map it by eA, the rotations
     * and the inverse of eB, redistort at the radius of the partner in points2, and compare.
     * halfDiagonalConstants2 normalises radii in points and halfDiagonalConstants1 those in
     * points2; units follow whatever units the inputs use.
     */
    private double computeError(double points[][][], double points2[][][], double params[][], double halfDiagonalConstants1[], double halfDiagonalConstants2[], Object data[][], int cameras[], int rotationOffset)
    {
        double toReturn = 0.0D;
        double eA[][] = new double[3][3];
        double eB[][] = new double[3][3];
        double xp[] = new double[2];
        double xpp[] = new double[2];
        int totalPoints = 0;
        for(int i = 0; i < points.length; i++)
        {
            int referenceFrame = cameras[((Integer) data[i][1]).intValue()] - 1;
            int currentFrame = cameras[((Integer) data[i][0]).intValue()] - 1;
            double kappaRef = 1.0D - params[4 + 6 * referenceFrame][0] - params[5 + 6 * referenceFrame][0];
            double kappaCur = 1.0D - params[4 + 6 * currentFrame][0] - params[5 + 6 * currentFrame][0];
            eB[0][0] = params[0 + 6 * currentFrame][0];
            eB[1][1] = params[1 + 6 * currentFrame][0];
            eB[2][2] = 1.0D;
            eB[0][2] = params[2 + 6 * currentFrame][0];
            eB[1][2] = params[3 + 6 * currentFrame][0];
            // The current camera's matrix is inverted once per record and shared by all of that
            // record's pairs.
            SimpleMatrix sm = new SimpleMatrix(eB).invert();
            double invertedEB[][] = null;
            invertedEB = MatrixOperations.toArray(sm);
            sm = null;
            eA[0][0] = params[0 + 6 * referenceFrame][0];
            eA[1][1] = params[1 + 6 * referenceFrame][0];
            eA[2][2] = 1.0D;
            eA[0][2] = params[2 + 6 * referenceFrame][0];
            eA[1][2] = params[3 + 6 * referenceFrame][0];
            // Rotation matrices are built fresh per record with the same angle slots and sine
            // signs as in calibrate.
            double rotationX[][] = new double[3][3];
            rotationX[0][0] = 1.0D;
            rotationX[1][1] = Math.cos(params[rotationOffset + i * 3][0]);
            rotationX[2][2] = Math.cos(params[rotationOffset + i * 3][0]);
            rotationX[1][2] = Math.sin(params[rotationOffset + i * 3][0]);
            rotationX[2][1] = -Math.sin(params[rotationOffset + i * 3][0]);
            double rotationY[][] = new double[3][3];
            rotationY[1][1] = 1.0D;
            rotationY[0][0] = Math.cos(params[rotationOffset + 1 + i * 3][0]);
            rotationY[2][2] = Math.cos(params[rotationOffset + 1 + i * 3][0]);
            rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + i * 3][0]);
            rotationY[2][0] = Math.sin(params[rotationOffset + 1 + i * 3][0]);
            double rotationZ[][] = new double[3][3];
            rotationZ[2][2] = 1.0D;
            rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + i * 3][0]);
            // rt combines the rotation product with the inverse of eB; ra adds eA, giving the same
            // mapping as packedHomography in the main loop.
            double rt[][] = MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), invertedEB, null, false, false, true);
            double ra[][] = MatrixOperations.multiplyTransposed(eA, rt, null, false, false, true);
            for(int n = 0; n < points[i].length; n++)
            {
                double x = points[i][n][0] - params[2 + 6 * currentFrame][0];
                double y = points[i][n][1] - params[3 + 6 * currentFrame][0];
                double r2 = Math.sqrt(x * x + y * y) / halfDiagonalConstants2[i];
                double m = kappaCur + params[4 + 6 * currentFrame][0] * r2 * r2 + params[5 + 6 * currentFrame][0] * r2 * r2 * r2 * r2;
                xp[0] = m * x + params[2 + 6 * currentFrame][0];
                xp[1] = m * y + params[3 + 6 * currentFrame][0];
                x = points2[i][n][0] - params[2 + 6 * referenceFrame][0];
                y = points2[i][n][1] - params[3 + 6 * referenceFrame][0];
                r2 = Math.sqrt(x * x + y * y) / halfDiagonalConstants1[i];
                m = kappaRef + params[4 + 6 * referenceFrame][0] * r2 * r2 + params[5 + 6 * referenceFrame][0] * r2 * r2 * r2 * r2;
                Homography.applyHomographyToPoint(ra, xp, xpp);
                double predictedX = (xpp[0] - params[2 + 6 * referenceFrame][0]) / m + params[2 + 6 * referenceFrame][0];
                double predictedY = (xpp[1] - params[3 + 6 * referenceFrame][0]) / m + params[3 + 6 * referenceFrame][0];
                double residualX = points2[i][n][0] - predictedX;
                double residualY = points2[i][n][1] - predictedY;
                double error = residualX * residualX + residualY * residualY;
                toReturn += error;
            }

            // totalPoints counts pairs, not coordinates, so the result is an RMS distance per
            // pair; calibrate calls this only after ensuring more pairs than parameters, so the
            // count is positive there.
            totalPoints += points[i].length;
        }

        eA = null;
        eB = null;
        xp = null;
        xpp = null;
        // Example: two pairs with squared distances 0.0002 and 0.0006 give sqrt(0.0008 / 2) =
        // 0.02.
        toReturn = Math.sqrt(toReturn / totalPoints);
        return toReturn;
    }

    /**
     * Same residuals as computeError, but returns half the plain sum of squares rather than an
     * average, so it matches the quadratic model behind L_d in the gain ratio;
     * halfDiagonalConstantsP normalises radii in points and halfDiagonalConstants those in
     * pointsP.
     */
    private double computeCost(double points[][][], double pointsP[][][], double params[][], double halfDiagonalConstants[], double halfDiagonalConstantsP[], Object data[][], int cameras[], int rotationOffset)
    {
        double eA[][] = new double[3][3];
        double eB[][] = new double[3][3];
        double xp[] = new double[2];
        double xpp[] = new double[2];
        double toReturn = 0.0D;
        for(int i = 0; i < points.length; i++)
        {
            int referenceFrame = cameras[((Integer) data[i][1]).intValue()] - 1;
            int currentFrame = cameras[((Integer) data[i][0]).intValue()] - 1;
            double kappaRef = 1.0D - params[4 + 6 * referenceFrame][0] - params[5 + 6 * referenceFrame][0];
            double kappaCur = 1.0D - params[4 + 6 * currentFrame][0] - params[5 + 6 * currentFrame][0];
            eB[0][0] = params[0 + 6 * currentFrame][0];
            eB[1][1] = params[1 + 6 * currentFrame][0];
            eB[2][2] = 1.0D;
            eB[0][2] = params[2 + 6 * currentFrame][0];
            eB[1][2] = params[3 + 6 * currentFrame][0];
            SimpleMatrix sm = new SimpleMatrix(eB).invert();
            double invertedEB[][] = null;
            invertedEB = MatrixOperations.toArray(sm);
            sm = null;
            eA[0][0] = params[0 + 6 * referenceFrame][0];
            eA[1][1] = params[1 + 6 * referenceFrame][0];
            eA[2][2] = 1.0D;
            eA[0][2] = params[2 + 6 * referenceFrame][0];
            eA[1][2] = params[3 + 6 * referenceFrame][0];
            double rotationX[][] = new double[3][3];
            rotationX[0][0] = 1.0D;
            rotationX[1][1] = Math.cos(params[rotationOffset + i * 3][0]);
            rotationX[2][2] = Math.cos(params[rotationOffset + i * 3][0]);
            rotationX[1][2] = Math.sin(params[rotationOffset + i * 3][0]);
            rotationX[2][1] = -Math.sin(params[rotationOffset + i * 3][0]);
            double rotationY[][] = new double[3][3];
            rotationY[1][1] = 1.0D;
            rotationY[0][0] = Math.cos(params[rotationOffset + 1 + i * 3][0]);
            rotationY[2][2] = Math.cos(params[rotationOffset + 1 + i * 3][0]);
            rotationY[0][2] = -Math.sin(params[rotationOffset + 1 + i * 3][0]);
            rotationY[2][0] = Math.sin(params[rotationOffset + 1 + i * 3][0]);
            double rotationZ[][] = new double[3][3];
            rotationZ[2][2] = 1.0D;
            rotationZ[0][0] = Math.cos(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[1][1] = Math.cos(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[0][1] = Math.sin(params[rotationOffset + 2 + i * 3][0]);
            rotationZ[1][0] = -Math.sin(params[rotationOffset + 2 + i * 3][0]);
            double rt[][] = MatrixOperations.multiplyTransposed(MatrixOperations.multiplyTransposed(rotationZ, MatrixOperations.multiplyTransposed(rotationX, rotationY, null, false, false, true), null, false, false, true), invertedEB, null, false, false, true);
            double ra[][] = MatrixOperations.multiplyTransposed(eA, rt, null, false, false, true);
            for(int n = 0; n < points[i].length; n++)
            {
                double x = points[i][n][0] - params[2 + 6 * currentFrame][0];
                double y = points[i][n][1] - params[3 + 6 * currentFrame][0];
                double r2 = Math.sqrt(x * x + y * y) / halfDiagonalConstantsP[i];
                double m = kappaCur + params[4 + 6 * currentFrame][0] * r2 * r2 + params[5 + 6 * currentFrame][0] * r2 * r2 * r2 * r2;
                xp[0] = m * x + params[2 + 6 * currentFrame][0];
                xp[1] = m * y + params[3 + 6 * currentFrame][0];
                x = pointsP[i][n][0] - params[2 + 6 * referenceFrame][0];
                y = pointsP[i][n][1] - params[3 + 6 * referenceFrame][0];
                r2 = Math.sqrt(x * x + y * y) / halfDiagonalConstants[i];
                m = kappaRef + params[4 + 6 * referenceFrame][0] * r2 * r2 + params[5 + 6 * referenceFrame][0] * r2 * r2 * r2 * r2;
                Homography.applyHomographyToPoint(ra, xp, xpp);
                double predictedX = (xpp[0] - params[2 + 6 * referenceFrame][0]) / m + params[2 + 6 * referenceFrame][0];
                double predictedY = (xpp[1] - params[3 + 6 * referenceFrame][0]) / m + params[3 + 6 * referenceFrame][0];
                double residualX = pointsP[i][n][0] - predictedX;
                double residualY = pointsP[i][n][1] - predictedY;
                double error = residualX * residualX + residualY * residualY;
                toReturn += error;
            }

        }

        eA = null;
        eB = null;
        xp = null;
        xpp = null;
        // Example: squared distances 0.0002 and 0.0006 give a cost of 0.0004.
        toReturn *= 0.5D;
        return toReturn;
    }

    /**
     * Runs on the Swing event thread once calibrate has returned or the worker was cancelled;
     * clearing data releases the records, while the result stays available from get().
     */
    @Override
    public void done()
    {
        data = null;
    }

    /**
     * The background entry point; the Object[] or null from calibrate becomes the worker's result.
     */
    @Override
    protected Object doInBackground()
    {
        return calibrate();
    }
}
