package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs computeCalibration on a SwingWorker background thread; the raw SwingWorker type means get()
 * yields a plain Object, which is either null or the six-element Object[] built at the end of
 * computeCalibration. All input arrays are held by reference and read from the background thread,
 * and done() releases them once the run has ended, whether it finished or was cancelled.
 */
public class MultipleViewDdcWorker extends SwingWorker {

    /**
     * Chooses between the shared-model branch, where one camera matrix and one inverse
     * undistortion array are handed to every frame, and the different-camera branch, where
     * parameters are produced per frame or for one reference frame only.
     */
    private boolean sameCamera;
    /**
     * Selection input for the CalibrationSetup schedule builders; it is set to null as soon as the
     * scheduled points have been gathered, and done() clears it again.
     */
    private int[][] frameIndices;
    /**
     * Only the length of this array is read: it sizes every per-frame output array, so output
     * index i always refers to the same frame as images index i.
     */
    private Object[][] images;
    /**
     * Per-frame rows: entries 4 and 5 are read as Integer width and height, and entry 6 as a
     * Boolean that decides whether a frame gets its own inverse undistortion array in the
     * per-frame branches.
     */
    private Object[][] imageInfo;
    /**
     * Indexed [reference][candidate][0][k]: k = 0 and 1 hold the matched reference and candidate
     * point arrays as double[][], and k = 4 holds a Boolean tested before a frame is fitted
     * against the reference in the reference-only branch.
     */
    private Object[][][][] registrationData;
    /**
     * Index of the frame whose width and height (imageInfo entries 4 and 5) become frameWidth and
     * frameHeight; it is also handed to the multi-frame solvers in the different-camera branch.
     */
    private int referenceIndex;
    /**
     * When false, the shared branch produces no camera matrix at all, the different-camera
     * branches leave camera slots null, and the constructor turns saveCameraProfile off.
     */
    private boolean calibrateCamera;
    /**
     * Read only at the end of the shared branch, where the fitted camera matrix and the inverse
     * array are passed to CameraProfileStore together.
     */
    private boolean saveCameraProfile;
    /**
     * Compared with equals() against entries 0, 1 and 2 of AstroPixelProcessor.registrationModes
     * in the different-camera branch; a value equal to none of them skips both sub-branches and
     * leaves every per-frame output null.
     */
    private String registrationMode;
    private int searchRadius;
    /**
     * Starting homographies passed unchanged to MultiViewSolver, HomographyRefiner and
     * StarFieldDistortionWorker in the uncalibrated comprehensive branch; no other code here reads
     * them.
     */
    private double[][][] initialHomographies;
    /**
     * Passed, with pointsB and pointWeights, only to DistortionFitTask in the calibrated
     * comprehensive branch.
     */
    private double[][][] pointsA;
    private double[][][] pointsB;
    /**
     * Weights that go with pointsA and pointsB; they reach only DistortionFitTask.
     */
    private double[][] pointWeights;
    /**
     * Focal length in pixels; 0 stands for unknown, and computeCalibration then overwrites this
     * field with the reference frame width, so the stored value changes during the run.
     */
    private double focalLength;

    /**
     * Stores every argument by reference, without copying. saveCameraProfile comes before
     * calibrateCamera in the parameter list, the reverse of the field order, so call sites must
     * pass the two booleans in that order or the profile rule below acts on the wrong flag. The
     * search radius is not a parameter and is fixed here.
     */
    public MultipleViewDdcWorker(boolean sameCamera, int[][] frameIndices, Object[][] images, Object[][] imageInfo, Object[][][][] registrationData, int referenceIndex, boolean saveCameraProfile, boolean calibrateCamera, String registrationMode, double[][][] initialHomographies, double focalLength, double[][][] pointsA, double[][][] pointsB, double[][] pointWeights) {
        this.sameCamera = sameCamera;
        this.frameIndices = frameIndices;
        this.images = images;
        this.imageInfo = imageInfo;
        this.registrationData = registrationData;
        this.referenceIndex = referenceIndex;
        this.calibrateCamera = calibrateCamera;
        // The requested value is stored first and then cleared when calibrateCamera is false, so
        // whenever a profile is saved later the calibrated branch has already set a camera matrix
        // to save.
        this.saveCameraProfile = saveCameraProfile;
        //a camera profile can only be saved after a camera calibration
        if (!this.calibrateCamera) this.saveCameraProfile = false;
        this.registrationMode = registrationMode;
        // This radius is passed only to CalibrationSetup.buildBalancedSampleSchedule in the comprehensive registration
        // mode.
        searchRadius = 9;
        this.initialHomographies = initialHomographies;
        this.pointsA = pointsA;
        this.pointsB = pointsB;
        this.pointWeights = pointWeights;
        this.focalLength = focalLength;
    }

    /**
     * Builds the six-element result: 0 holds per-frame 3x3 camera matrices or null, 1 per-frame
     * inverse undistortion arrays or null, 2 per-frame homographies (filled only by the
     * uncalibrated comprehensive branch), 3 the mean residual as Double, 4 the seed index as
     * Integer, and 5 per-frame 3x3 fallback transforms (filled only by the calibrated
     * comprehensive branch). Each sub-worker runs on an executor while this thread polls it; null
     * is returned whenever an interrupt or a cancellation check ends the run.
     */
    protected Object[] computeCalibration() {
        // Reports 50 percent before any work is done; Math.min(50, 100) evaluates to 50, and this
        // method makes no later progress update.
        setProgress(Math.min(50, 100));
        if (isCancelled()) return null;
        // All four output arrays have one slot per input image, so a frame index read back from a
        // worker result can be used directly as an output index.
        double[][][] cameraParams = new double[this.images.length][][];
        double[][] undistortionParams = new double[this.images.length][];
        // homographies and fallbackDistortionParams stay filled with nulls in every branch except
        // the comprehensive one, so callers must expect null entries there.
        double[][][] homographies = new double[this.images.length][][];
        double[][][] fallbackDistortionParams = new double[this.images.length][][];
        // These -1 values are what result slots 3 and 4 carry whenever no comprehensive solve
        // assigns a residual or seed index.
        double meanResidual = -1d;
        int seedIndex = -1;
        // The reference frame's size is used wherever one frame size is needed: the default focal
        // length, the initial camera matrix, and the shared or reference inverse undistortion
        // arrays.
        int frameWidth = (Integer) this.imageInfo[this.referenceIndex][4];
        int frameHeight = (Integer) this.imageInfo[this.referenceIndex][5];
        // The profile flag shown here is the value after the constructor's rule, so it reads false
        // whenever calibration is off even if saving was requested.
        ConsolePanel.writeLine(
            "Multiple View DDC: starting with params: " + System.lineSeparator() +
            "Multiple View DDC: sameCamera = " + this.sameCamera + System.lineSeparator() +
            "Multiple View DDC: calibrate camera = " + this.calibrateCamera + System.lineSeparator() +
            "Multiple View DDC: save camera profile = " + this.saveCameraProfile + System.lineSeparator() +
            "Multiple View DDC: registration mode = " + this.registrationMode);
        if (isCancelled()) return null;
        // Splits the method into the shared-model branch, which fits one model from up to 40 frame
        // pairs, and the else branch, which fits per-frame or reference-only models.
        if (this.sameCamera) {
            //use all selected frame-pairs as control points
            Object[][] framePairIndices = CalibrationSetup.buildSampleSchedule(this.frameIndices);
            // A null schedule cancels this worker, so the check that follows returns null before
            // the schedule length is read.
            if (framePairIndices == null) cancel(true);
            if (isCancelled()) return null;
            ConsolePanel.writeLine("Multiple View DDC: frames to register = " + framePairIndices.length);
            double[][][] framePairCandPoints = new double[framePairIndices.length][][];
            double[][][] framePairRefPoints = new double[framePairIndices.length][][];
            // Keeps, for each scheduled pair, only the control points named by the row's index
            // list; each kept entry is the same double[] object found in registrationData, not a
            // copy, so changing a point here would change the shared registration data.
            for (int i = 0; (i < framePairIndices.length); i++) {
                int iRef = (Integer) framePairIndices[i][0];
                int iCand = (Integer) framePairIndices[i][1];
                int[] cpIndices = (int[]) framePairIndices[i][2];
                double[][] cpRefArr = (double[][]) this.registrationData[iRef][iCand][0][0];
                double[][] cpCandArr = (double[][]) this.registrationData[iRef][iCand][0][1];
                //samples
                framePairRefPoints[i] = new double[cpIndices.length][];
                framePairCandPoints[i] = new double[cpIndices.length][];
                for (int j = 0; (j < cpIndices.length); j++) {
                    framePairRefPoints[i][j] = cpRefArr[cpIndices[j]];
                    framePairCandPoints[i][j] = cpCandArr[cpIndices[j]];
                }
                // Clearing these locals does not free the point arrays, which stay reachable
                // through registrationData; it only drops the extra references held by this loop.
                cpRefArr = null;
                cpCandArr = null;
                cpIndices = null;
            }
            if (isCancelled()) return null;
            //framePairIndices not longer needed: release
            framePairIndices = null;
            // With the field nulled the schedule input cannot be rebuilt by a later call; done()
            // clears it once more when the run ends.
            this.frameIndices = null;
            //compute rotation parameters with a selection of atmost 40 frames
            int totalFrames = framePairRefPoints.length;
            // axisAlignedHomography[i] records the CoordinateTransforms.isNearIdentity verdict for
            // pair i, and distortionCandidates[i] holds the estimateDistortionScale value followed
            // by i itself, stored as a double so the pair index survives the sort further down.
            boolean[] axisAlignedHomography = new boolean[totalFrames];
            double[][] distortionCandidates = new double[totalFrames][2];
            // Counts the pairs whose isNearIdentity verdict is false; this count alone picks which
            // of the three selection cases below runs.
            int directFrameCount = 0;
            for (int i = 0; (i < totalFrames); i++) {
                // One homography is fitted per scheduled pair on AstroPixelProcessor.executorE,
                // strictly one pair at a time, because this thread waits for each result before
                // submitting the next worker.
                HomographyWorker2 homographyWorker2 = new HomographyWorker2(framePairRefPoints[i], framePairCandPoints[i]);
                AstroPixelProcessor.executorE.submit(homographyWorker2);
                // Polls every millisecond instead of blocking in get(), so an interrupt of this
                // thread surfaces in Thread.sleep; the sub-worker is then cancelled and null is
                // returned at once, without marking this worker cancelled. The same wait loop
                // guards every later sub-worker in this method.
                while (!homographyWorker2.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                        homographyWorker2.cancel(true);
                        return null;
                    }
                }
                double[][] h = null;
                // Any exception from get() cancels this worker instead of propagating, and the
                // isCancelled() check after the null test then returns null. cancel(true) on a
                // SwingWorker from inside its own background method also interrupts this thread,
                // so a later wait loop would end the run as well.
                try {
                    h = (double[][]) homographyWorker2.get();
                } catch (InterruptedException interruptedException) {
                    cancel(true);
                } catch (ExecutionException executionException) {
                    cancel(true);
                } catch (CancellationException cancellationException) {
                    cancel(true);
                }
                // A missing homography is handled like a failed fit and cancels the run, because
                // both CoordinateTransforms calls need a matrix.
                if (h == null) {
                    cancel(true);
                }
                homographyWorker2 = null;
                if (isCancelled()) return null;
                // calibrateCamera is passed into the check, so the same homography can be
                // classified differently depending on whether a camera calibration was requested.
                axisAlignedHomography[i] = CoordinateTransforms.isNearIdentity(h, frameWidth, frameHeight, this.calibrateCamera);
                distortionCandidates[i][0] = CoordinateTransforms.estimateDistortionScale(h, frameWidth, frameHeight);
                distortionCandidates[i][1] = i;
                if (axisAlignedHomography[i] == false) directFrameCount++;
                h = null;
            }
            // selectedFrameCount ends as 0, as directFrameCount, or as 40, and later decides
            // whether any multi-view fit runs at all: 0 skips every fitting worker in favour of
            // the no-distortion parameter set.
            int selectedFrameCount = 0;
            double[][][] selectedRefPoints;
            double[][][] selectedCandPoints;
            // Example with 55 scheduled pairs: 0 direct pairs turns the fits off, 12 direct pairs
            // keeps exactly those 12, and 50 direct pairs keeps 40 pairs chosen by the ranking.
            if (directFrameCount == 0) {
                //all frames only have small translation and rotation differences:
                //no multiple view distortion calculation required
                if (this.calibrateCamera) {
                    ConsolePanel.writeLine("Multiple View DDC: DDC and internal camera parameter calculation turned off: " +
                        "the frames only have small translations & rotations" + System.lineSeparator() +
                        "Multiple View DDC: DDC and internal camera parameter calculation turned off: " +
                        "between them and they have similar image scales ");
                } else {
                    ConsolePanel.writeLine("Multiple View DDC: DDC turned off: " +
                        "the frames only have small translations & rotations" + System.lineSeparator() +
                        "Multiple View DDC: DDC turned off: " +
                        "between them and they have similar image scales ");
                }
                // In this case framePairRefPoints still holds every pair, but with
                // selectedFrameCount at 0 no later step in this branch passes the points to a
                // worker.
                selectedCandPoints = null;
                selectedRefPoints = null;
                selectedFrameCount = 0;
            } else if (directFrameCount <= 40) {
                //use all frames with a direct homography
                ConsolePanel.writeLine("Multiple View DDC: " + directFrameCount + " frames were selected to calculate the optical distortion model" + System.lineSeparator() +
                    "Multiple View DDC: based on the homography of these frames");
                selectedFrameCount = directFrameCount;
                selectedRefPoints = new double[selectedFrameCount][][];
                selectedCandPoints = new double[selectedFrameCount][][];
                //copy/transfer
                int c = 0;
                int l = framePairRefPoints.length;
                for (int i = 0; (i < l); i++) {
                    if (axisAlignedHomography[i] == false) {
                        selectedRefPoints[c] = framePairRefPoints[i];
                        selectedCandPoints[c] = framePairCandPoints[i];
                        c++;
                    }
                }
                // The point arrays are replaced by the selection, so every later worker in this
                // branch sees only the chosen pairs.
                framePairRefPoints = selectedRefPoints;
                framePairCandPoints = selectedCandPoints;
                selectedRefPoints = null;
                selectedCandPoints = null;
            } else {
                //select a set of 40 frames based on distortionCandidates
                ConsolePanel.writeLine("Multiple View DDC: 40 frames were selected to calculate the optical distortion model" + System.lineSeparator() +
                    "Multiple View DDC: based on the homography of these frames");
                selectedFrameCount = 40;
                selectedRefPoints = new double[selectedFrameCount][][];
                selectedCandPoints = new double[selectedFrameCount][][];
                // Orders the candidate rows with DescendingFirstComparator, built with this
                // worker, and keeps the pairs named by the first 40 rows; the ranking runs over
                // every scheduled pair, including those flagged by isNearIdentity.
                Arrays.sort(distortionCandidates, new DescendingFirstComparator(this));
                for (int i = 0; (i < selectedRefPoints.length); i++) {
                    // Column 1 was stored as a double holding a small integer, so the cast back to
                    // int recovers the original pair index exactly.
                    selectedRefPoints[i] = framePairRefPoints[(int) distortionCandidates[i][1]];
                    selectedCandPoints[i] = framePairCandPoints[(int) distortionCandidates[i][1]];
                }
                framePairRefPoints = selectedRefPoints;
                framePairCandPoints = selectedCandPoints;
                selectedRefPoints = null;
                selectedCandPoints = null;
            }
            if (isCancelled()) return null;
            //if unknown, use the image width as focal length
            if (this.focalLength == 0d) this.focalLength = frameWidth;
            // Example: a 6000-pixel-wide reference frame with focalLength 0 continues with a focal
            // length of 6000 pixels.
            double[][] initialCameraMatrix = null;
            boolean wideFieldCorrection = false;
            if (this.calibrateCamera) {
                //initial camera parameters
                if (this.focalLength < 8 * frameWidth) wideFieldCorrection = true;
                ConsolePanel.writeLine(
                    "Multiple View DDC: initial camera parameters " + System.lineSeparator() +
                    "Multiple View DDC: focal length (pixels) = " + (int) Math.round(this.focalLength) + System.lineSeparator() +
                    "Multiple View DDC: principal point (pixels) x = " + Math.round(frameWidth / 2) + " y = " + Math.round(frameHeight / 2) + System.lineSeparator() +
                    "Multiple View DDC: wideField " + wideFieldCorrection);
                // Standard 3x3 pinhole layout: fx = fy = focal length, zero skew and the principal
                // point at half the frame size. frameWidth / 2 is integer division before widening
                // to double, so a 6001-pixel width gives 3000, not 3000.5. This matrix exists only
                // when calibrating, which is the only branch that reads it.
                initialCameraMatrix = new double[3][3];
                initialCameraMatrix[0][0] = this.focalLength;
                initialCameraMatrix[1][1] = this.focalLength;
                initialCameraMatrix[2][2] = 1d;
                initialCameraMatrix[0][1] = 0d;
                initialCameraMatrix[0][2] = frameWidth / 2;
                initialCameraMatrix[1][2] = frameHeight / 2;
            }
            if (isCancelled()) return null;
            // cameraMatrix stays null unless calibrateCamera is set, and that null is what every
            // camera slot of the result receives in the uncalibrated case.
            double[][] cameraMatrix = null;
            if (isCancelled()) return null;
            double[] paramsArray = null;
            // Every inverse undistortion array in the shared branch is computed with this one
            // model name.
            String model = "radialUndistortion";
            double[] distortionParams1;
            // The calibrated fits are tried in order of complexity and stop as soon as one reaches
            // an RMS of 0.25 or less; the complex model is kept only if it beats the simple one.
            if (this.calibrateCamera) {//do full multi-view calibration
                // With no direct pairs there is nothing to fit, so the initial camera matrix is
                // copied and paired with the no-distortion parameter set.
                if (selectedFrameCount == 0) {//use initial camera parameters
                    double[] imageCenter = GeometryUtils.imageCentre(frameWidth, frameHeight);
                    //no distortion param
                    distortionParams1 = new double[10];
                    distortionParams1[0] = imageCenter[0];
                    distortionParams1[1] = imageCenter[1];
                    distortionParams1[2] = 1.0d;
                    distortionParams1[3] = 0d;
                    distortionParams1[4] = 0d;
                    distortionParams1[5] = 0d;
                    distortionParams1[6] = 0d;
                    distortionParams1[7] = 0d;
                    distortionParams1[8] = 0d;
                    distortionParams1[9] = GeometryUtils.halfDiagonal(frameWidth, frameHeight);
                    imageCenter = null;
                    // A fresh matrix is built instead of sharing initialCameraMatrix; its skew
                    // entry [0][1] keeps Java's default of 0.
                    cameraMatrix = new double[3][3];
                    cameraMatrix[0][0] = initialCameraMatrix[0][0];
                    cameraMatrix[1][1] = initialCameraMatrix[1][1];
                    cameraMatrix[2][2] = 1d;
                    cameraMatrix[0][2] = initialCameraMatrix[0][2];
                    cameraMatrix[1][2] = initialCameraMatrix[1][2];
                } else {
                    ConsolePanel.writeLine("Multiple View DDC: estimating rotation parameters for all frames using initial camera parameters");
                    if (isCancelled()) return null;
                    double[] rotationParameters = null;
                    // Rotation parameters are estimated from the selected pairs and the initial
                    // camera matrix on IntegrationController.rotationExecutor, and then seed the
                    // full calibration that follows.
                    MatrixSolveWorker rotationParameterWorker = new MatrixSolveWorker(framePairRefPoints, framePairCandPoints, initialCameraMatrix);
                    IntegrationController.rotationExecutor.submit(rotationParameterWorker);
                    while (!rotationParameterWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            rotationParameterWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        rotationParameters = (double[]) rotationParameterWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        // Execution failures are shown to the user through WorkerErrorDialog with
                        // a label naming the stage before the run is cancelled; interrupts and
                        // cancellations cancel it without a dialog.
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewRotationAlignmentEstimationWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    rotationParameterWorker = null;
                    ConsolePanel.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix");
                    if (isCancelled()) return null;
                    double[] calibrationData = null;
                    // The full calibration refines the initial camera matrix using the rotation
                    // estimates; its result is read by position, with entries 0 to 3 giving fx, fy
                    // and the principal point and the last entry the RMS.
                    MultiViewCalibrationWorker multiViewCalibrationWorker = new MultiViewCalibrationWorker(framePairRefPoints, framePairCandPoints, frameWidth, frameHeight, initialCameraMatrix, rotationParameters);
                    IntegrationController.workerExecutor.submit(multiViewCalibrationWorker);
                    while (!multiViewCalibrationWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            multiViewCalibrationWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        calibrationData = (double[]) multiViewCalibrationWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewFullCameraCalibration"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    multiViewCalibrationWorker = null;
                    if (isCancelled()) return null;
                    // The RMS is taken from the last element, whatever length the worker's result
                    // has.
                    double rms = calibrationData[calibrationData.length - 1];
                    ConsolePanel.writeLine("Multiple View DDC: full camera calibration RMS " + AstroPixelProcessor.rmsFormat.format(rms));
                    // Example: a calibration RMS of 0.4 starts the simple-model fit, while 0.2
                    // keeps the calibrated camera with no distortion parameters.
                    if (rms > 0.25d) {
                        //try simple distortion
                        ConsolePanel.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and simpel model optical distortion parameters");
                        if (isCancelled()) return null;
                        double[] correctionParams = null;
                        // The simple fit starts from the full calibration result, not from the
                        // initial camera matrix; its last argument is null.
                        MultiViewSimpleDistortionWorker multiViewDistortionCorrectionWorker = new MultiViewSimpleDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidth, frameHeight, calibrationData, null);
                        IntegrationController.workerExecutor.submit(multiViewDistortionCorrectionWorker);
                        while (!multiViewDistortionCorrectionWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                                multiViewDistortionCorrectionWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            correctionParams = (double[]) multiViewDistortionCorrectionWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrection"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        multiViewDistortionCorrectionWorker = null;
                        if (isCancelled()) return null;
                        // The simple fit's result is used even if its RMS is above the full
                        // calibration's; only the 0.25 limit decides whether the complex model is
                        // also tried.
                        double rms2 = correctionParams[correctionParams.length - 1];
                        ConsolePanel.writeLine("Multiple View DDC: full camera calibration with simple DDC RMS " + AstroPixelProcessor.rmsFormat.format(rms2));
                        // Example: rms2 = 0.3 starts the complex fit; a complex RMS of 0.28 makes
                        // the complex parameters win, while 0.3 or more keeps the simple ones
                        // because the test is strict.
                        if (rms2 > 0.25d) {
                            //try complex distortion model
                            ConsolePanel.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and complex model optical distortion parameters");
                            if (isCancelled()) return null;
                            double[] complexCorrectionParams = null;
                            // The complex fit also starts from the full calibration result, not
                            // from the simple fit's parameters.
                            MultiViewComplexDistortionWorker multiViewDistortionCorrectionWorker2 = new MultiViewComplexDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidth, frameHeight, calibrationData, null);
                            IntegrationController.workerExecutor.submit(multiViewDistortionCorrectionWorker2);
                            while (!multiViewDistortionCorrectionWorker2.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                    multiViewDistortionCorrectionWorker2.cancel(true);
                                    return null;
                                }
                            }
                            try {
                                complexCorrectionParams = (double[]) multiViewDistortionCorrectionWorker2.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewFullCameraCalibrationComplexDistortionCorrection"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            multiViewDistortionCorrectionWorker2 = null;
                            if (isCancelled()) return null;
                            double rms3 = complexCorrectionParams[complexCorrectionParams.length - 1];
                            ConsolePanel.writeLine("Multiple View DDC: full camera calibration with complex DDC RMS " + AstroPixelProcessor.rmsFormat.format(rms3));
                            if (rms3 < rms2) {
                                //use complex distortion parameters
                                ConsolePanel.writeLine("Multiple View DDC: saving full camera calirbation with complex DDC parameters");
                                // Complex result layout as read here: entries 0 to 3 give fx, fy
                                // and the principal point, 4 and 5 the first two distortion
                                // entries, 6 to 11 distortion entries 3 to 8, and the third-last
                                // and second-last values distortion entries 2 and 9; the last
                                // value is the RMS.
                                distortionParams1 = new double[10];
                                distortionParams1[0] = complexCorrectionParams[4];
                                distortionParams1[1] = complexCorrectionParams[5];
                                distortionParams1[2] = complexCorrectionParams[complexCorrectionParams.length - 3];
                                distortionParams1[3] = complexCorrectionParams[6];
                                distortionParams1[4] = complexCorrectionParams[7];
                                distortionParams1[5] = complexCorrectionParams[8];
                                distortionParams1[6] = complexCorrectionParams[9];
                                distortionParams1[7] = complexCorrectionParams[10];
                                distortionParams1[8] = complexCorrectionParams[11];
                                distortionParams1[9] = complexCorrectionParams[complexCorrectionParams.length - 2];
                                cameraMatrix = new double[3][3];
                                cameraMatrix[0][0] = complexCorrectionParams[0];
                                cameraMatrix[1][1] = complexCorrectionParams[1];
                                cameraMatrix[2][2] = 1d;
                                cameraMatrix[0][2] = complexCorrectionParams[2];
                                cameraMatrix[1][2] = complexCorrectionParams[3];
                            } else {
                                //use simple distortion parameters
                                ConsolePanel.writeLine("Multiple View DDC: saving full camera calirbation with simple DDC parameters");
                                // Simple result layout: entries 0 to 3 give fx, fy and the
                                // principal point, and entries 2 and 3 are reused as distortion
                                // entries 0 and 1, so in this model they always equal the
                                // principal point. Entries 4 to 9 fill distortion entries 3 to 8,
                                // and the third-last and second-last values fill entries 2 and 9.
                                distortionParams1 = new double[10];
                                distortionParams1[0] = correctionParams[2];
                                distortionParams1[1] = correctionParams[3];
                                distortionParams1[2] = correctionParams[correctionParams.length - 3];
                                distortionParams1[3] = correctionParams[4];
                                distortionParams1[4] = correctionParams[5];
                                distortionParams1[5] = correctionParams[6];
                                distortionParams1[6] = correctionParams[7];
                                distortionParams1[7] = correctionParams[8];
                                distortionParams1[8] = correctionParams[9];
                                distortionParams1[9] = correctionParams[correctionParams.length - 2];
                                //camera param
                                cameraMatrix = new double[3][3];
                                cameraMatrix[0][0] = correctionParams[0];
                                cameraMatrix[1][1] = correctionParams[1];
                                cameraMatrix[2][2] = 1d;
                                cameraMatrix[0][2] = correctionParams[2];
                                cameraMatrix[1][2] = correctionParams[3];
                            }
                        } else {
                            //use simple distortion parameters
                            ConsolePanel.writeLine("Multiple View DDC: saving full camera calirbation with simple DDC parameters");
                            // Same copy as the simple-parameter case above, reached when the
                            // simple fit is already at or below 0.25 and the complex fit is
                            // skipped.
                            distortionParams1 = new double[10];
                            distortionParams1[0] = correctionParams[2];
                            distortionParams1[1] = correctionParams[3];
                            distortionParams1[2] = correctionParams[correctionParams.length - 3];
                            distortionParams1[3] = correctionParams[4];
                            distortionParams1[4] = correctionParams[5];
                            distortionParams1[5] = correctionParams[6];
                            distortionParams1[6] = correctionParams[7];
                            distortionParams1[7] = correctionParams[8];
                            distortionParams1[8] = correctionParams[9];
                            distortionParams1[9] = correctionParams[correctionParams.length - 2];
                            //camera param
                            cameraMatrix = new double[3][3];
                            cameraMatrix[0][0] = correctionParams[0];
                            cameraMatrix[1][1] = correctionParams[1];
                            cameraMatrix[2][2] = 1d;
                            cameraMatrix[0][2] = correctionParams[2];
                            cameraMatrix[1][2] = correctionParams[3];
                        }
                    } else {
                        //use the calibrated camera without distortion correction
                        ConsolePanel.writeLine("Multiple View DDC: saving full camera calirbation without DDC parameters");
                        // The full calibration alone reached 0.25 or less, so the no-distortion
                        // parameter set is paired with the calibrated camera matrix.
                        double[] imageCenter = GeometryUtils.imageCentre(frameWidth, frameHeight);
                        //no distortion param
                        distortionParams1 = new double[10];
                        distortionParams1[0] = imageCenter[0];
                        distortionParams1[1] = imageCenter[1];
                        distortionParams1[2] = 1.0d;
                        distortionParams1[3] = 0d;
                        distortionParams1[4] = 0d;
                        distortionParams1[5] = 0d;
                        distortionParams1[6] = 0d;
                        distortionParams1[7] = 0d;
                        distortionParams1[8] = 0d;
                        distortionParams1[9] = GeometryUtils.halfDiagonal(frameWidth, frameHeight);
                        imageCenter = null;
                        cameraMatrix = new double[3][3];
                        cameraMatrix[0][0] = calibrationData[0];
                        cameraMatrix[1][1] = calibrationData[1];
                        cameraMatrix[2][2] = 1d;
                        cameraMatrix[0][2] = calibrationData[2];
                        cameraMatrix[1][2] = calibrationData[3];
                    }
                }
                // Every calibrated sub-branch above sets cameraMatrix, which is why this log can
                // read its entries without a null check.
                ConsolePanel.writeLine("Multiple View DDC: focal length along x-axis Fx = " + AstroPixelProcessor.pixelFormat.format(cameraMatrix[0][0]) + " pixels" + System.lineSeparator() +
                "Multiple View DDC: focal length along y-axis Fy = " + AstroPixelProcessor.pixelFormat.format(cameraMatrix[1][1]) + " pixels" + System.lineSeparator() +
                "Multiple View DDC: principal point on sensor = [ " + AstroPixelProcessor.pixelFormat.format(cameraMatrix[0][2]) + " , " + AstroPixelProcessor.pixelFormat.format(cameraMatrix[1][2]) + " ]");

            } else {//no camera calibration
                // Without calibration and with no direct pairs, only the no-distortion parameter
                // set is produced and no fitting worker runs.
                if (selectedFrameCount == 0){//use initial camera parameters
                    double[] imageCenter = GeometryUtils.imageCentre(frameWidth, frameHeight);
                    //no distortion param
                    distortionParams1 = new double[10];
                    distortionParams1[0] = imageCenter[0];
                    distortionParams1[1] = imageCenter[1];
                    distortionParams1[2] = 1.0d;
                    distortionParams1[3] = 0d;
                    distortionParams1[4] = 0d;
                    distortionParams1[5] = 0d;
                    distortionParams1[6] = 0d;
                    distortionParams1[7] = 0d;
                    distortionParams1[8] = 0d;
                    distortionParams1[9] = GeometryUtils.halfDiagonal(frameWidth, frameHeight);
                    imageCenter = null;
                } else {
                    //calculate multiple view rms
                    ConsolePanel.writeLine("Multiple View DDC: calculating multiple view parameters");
                    if (isCancelled()) return null;
                    double[] calibrationData = null;
                    // Measures the selected pairs with no distortion model; element 0 of the
                    // result is that RMS and becomes the baseline for the acceptance rule further
                    // down.
                    MultiViewRmsWorker multiViewRmsWorker = new MultiViewRmsWorker(framePairRefPoints, framePairCandPoints);
                    IntegrationController.workerExecutor.submit(multiViewRmsWorker);
                    while (!multiViewRmsWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            multiViewRmsWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        calibrationData = (double[]) multiViewRmsWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedNoDDCCorrection"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    multiViewRmsWorker = null;
                    if (isCancelled()) return null;
                    double rms = calibrationData[0];
                    ConsolePanel.writeLine("Multiple View DDC: no DDC RMS " + AstroPixelProcessor.rmsFormat.format(rms));
                    //camera center
                    double[] imageCenter = GeometryUtils.imageCentre(frameWidth, frameHeight);
                    //no distortion param
                    distortionParams1 = new double[10];
                    distortionParams1[0] = imageCenter[0];
                    distortionParams1[1] = imageCenter[1];
                    distortionParams1[2] = 1d;
                    distortionParams1[3] = 0d;
                    distortionParams1[4] = 0d;
                    distortionParams1[5] = 0d;
                    distortionParams1[6] = 0d;
                    distortionParams1[7] = 0d;
                    distortionParams1[8] = 0d;
                    distortionParams1[9] = GeometryUtils.halfDiagonal(frameWidth, frameHeight);
                    imageCenter = null;
                    // An RMS below 0.25 keeps the no-distortion set; otherwise the simple model is
                    // fitted from the point pairs and the frame size, with a null last argument.
                    if (rms < 0.25d) {
                        ConsolePanel.writeLine("Multiple View DDC: saving Multiple View parameters without DDC");
                    } else {
                        //try simple distortion correction
                        ConsolePanel.writeLine("Multiple View DDC: calculating multiple view simple model optical distortion parameters");
                        if (isCancelled()) return null;
                        calibrationData = null;
                        UncalibratedSimpleDistortionWorker uncalibratedSimpleDistortionWorker = new UncalibratedSimpleDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidth, frameHeight, null);
                        IntegrationController.workerExecutor.submit(uncalibratedSimpleDistortionWorker);
                        while (!uncalibratedSimpleDistortionWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                                uncalibratedSimpleDistortionWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            calibrationData = (double[]) uncalibratedSimpleDistortionWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedSimpleDistortionCorrection"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        uncalibratedSimpleDistortionWorker = null;
                        if (isCancelled()) return null;
                        // Simple-model result layout: entries 0 to 9 are the distortion
                        // parameters, copied one to one, and entry 10 is the RMS.
                        double rms2 = calibrationData[10];
                        ConsolePanel.writeLine("Multiple View DDC: simple DDC RMS " + AstroPixelProcessor.rmsFormat.format(rms2));
                        //the simple model must give a significant improvement
                        double candidateDdcRms;
                        // The required improvement grows with the starting RMS. Examples: rms 0.4
                        // needs rms2 below 0.36 (10 percent better), rms 0.8 below 0.64 (20
                        // percent), and rms 1.2 below 0.84 (30 percent).
                        if (rms < 0.5d) {
                            candidateDdcRms = 0.9d * rms;
                        } else if ((rms >= 0.5d) && (rms < 1.0d)) {
                            candidateDdcRms = 0.8d * rms;
                        } else {
                            candidateDdcRms = 0.7d * rms;
                        }
                        boolean useSimpleDdc = false;
                        // The test is strict, so an rms2 exactly at the computed limit keeps the
                        // no-distortion set.
                        if (rms2 < candidateDdcRms) {
                            //use simple distortion correction parameters
                            useSimpleDdc = true;
                            distortionParams1 = new double[10];
                            distortionParams1[0] = calibrationData[0];
                            distortionParams1[1] = calibrationData[1];
                            distortionParams1[2] = calibrationData[2];
                            distortionParams1[3] = calibrationData[3];
                            distortionParams1[4] = calibrationData[4];
                            distortionParams1[5] = calibrationData[5];
                            distortionParams1[6] = calibrationData[6];
                            distortionParams1[7] = calibrationData[7];
                            distortionParams1[8] = calibrationData[8];
                            distortionParams1[9] = calibrationData[9];
                            ConsolePanel.writeLine("Multiple View DDC: saving Multiple View parameters with simple DDC");
                        } else {
                            ConsolePanel.writeLine("Multiple View DDC: saving Multiple View parameters without DDC because DDC gives no significant registration improvement.");
                        }
                        // The complex model is tried only after the simple model was accepted and
                        // still leaves an RMS above 0.25, for example rms2 = 0.3.
                        if ((useSimpleDdc) && (rms2 > 0.25d)) {
                            //try complex distortion model
                            ConsolePanel.writeLine("Multiple View DDC: calculating multiple view complex model optical distortion parameters");
                            if (isCancelled()) return null;
                            double[] correctionParams = null;
                            UncalibratedComplexDistortionWorker uncalibratedComplexDistortionWorker = new UncalibratedComplexDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidth, frameHeight, null);
                            IntegrationController.workerExecutor.submit(uncalibratedComplexDistortionWorker);
                            while (!uncalibratedComplexDistortionWorker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                    uncalibratedComplexDistortionWorker.cancel(true);
                                    return null;
                                }
                            }
                            try {
                                correctionParams = (double[]) uncalibratedComplexDistortionWorker.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedComplexDistortionCorrection"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            uncalibratedComplexDistortionWorker = null;
                            // The complex result has the same layout as the simple one: ten
                            // parameters, then the RMS at entry 10.
                            double rms3 = correctionParams[10];
                            ConsolePanel.writeLine("Multiple View DDC: complex DDC RMS " + AstroPixelProcessor.rmsFormat.format(rms3));
                            // The complex parameters replace the accepted simple ones only on a
                            // strictly lower RMS; otherwise the simple ones stay.
                            if (rms3 < rms2) {
                                //use complex distortion correction parameters
                                distortionParams1 = new double[10];
                                distortionParams1[0] = correctionParams[0];
                                distortionParams1[1] = correctionParams[1];
                                distortionParams1[2] = correctionParams[2];
                                distortionParams1[3] = correctionParams[3];
                                distortionParams1[4] = correctionParams[4];
                                distortionParams1[5] = correctionParams[5];
                                distortionParams1[6] = correctionParams[6];
                                distortionParams1[7] = correctionParams[7];
                                distortionParams1[8] = correctionParams[8];
                                distortionParams1[9] = correctionParams[9];
                                ConsolePanel.writeLine("Multiple View DDC: saving Multiple View parameters with complex DDC");
                            }
                            correctionParams = null;
                            if (isCancelled()) return null;
                        }
                    }
                }
            }
            // Converts the chosen forward parameters into the inverse array used for resampling,
            // once, at the reference frame's size.
            ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
            if (isCancelled()) return null;
            paramsArray = null;
            UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(distortionParams1, frameWidth, frameHeight, model);
            IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
            while (!undistortionParameterWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                    undistortionParameterWorker.cancel(true);
                    return null;
                }
            }
            try {
                paramsArray = (double[]) undistortionParameterWorker.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            undistortionParameterWorker = null;
            //same inverse mapping for all frames
            for (int i = 0; (i < this.images.length); i++) {
                undistortionParams[i] = paramsArray;
                cameraParams[i] = cameraMatrix;
            }
            // The profile stores the shared camera matrix with the inverse array just computed;
            // the outputs are already filled when this runs.
            if (this.saveCameraProfile) {
                ConsolePanel.writeLine("Multiple View DDC: saving camera profile");
                if (isCancelled()) return null;
                CameraProfileStore.saveCameraProfile(cameraMatrix, paramsArray);
            }
        } else {//frames from different cameras
            // Different-camera branch: the focal default and the initial-parameter log follow the
            // shared branch, but no initial camera matrix is built; the focal length goes straight
            // to the calibration workers.
            if (this.focalLength == 0d) this.focalLength = frameWidth;
            if (isCancelled()) return null;
            boolean wideFieldCorrection = false;
            if (this.calibrateCamera) {
                //initial camera parameters
                if (this.focalLength < 8 * frameWidth) wideFieldCorrection = true;
                ConsolePanel.writeLine("Multiple View DDC: initial camera parameters " + System.lineSeparator() +
                "Multiple View DDC: focal length (pixels) = " + (int) Math.round(this.focalLength) + System.lineSeparator() +
                "Multiple View DDC: principal point (pixels) x = " + Math.round(frameWidth / 2) + " y = " + Math.round(frameHeight / 2) + System.lineSeparator() +
                "Multiple View DDC: wideField " + wideFieldCorrection + System.lineSeparator());
            }
            if (isCancelled()) return null;
            // Registration modes 0 and 2 share this limited-schedule branch; mode 1 takes the
            // balanced-schedule branch further down.
            if ((this.registrationMode.equals(AstroPixelProcessor.registrationModes[0])) || (this.registrationMode.equals(AstroPixelProcessor.registrationModes[2]))) {
                //register the frames to the reference frame
                Object[][] framePairIndices = CalibrationSetup.buildLimitedSampleSchedule(this.frameIndices);
                if (framePairIndices == null) cancel(true);
                if (isCancelled()) return null;
                ConsolePanel.writeLine("Multiple View DDC: frames to register = " + framePairIndices.length);
                // Points go either into the two frame-pair arrays when not calibrating or into
                // calibrationInput rows when calibrating, never both, so only the matching
                // worker's input is filled.
                double[][][] framePairCandPoints = null;
                double[][][] framePairRefPoints = null;
                Object[][] calibrationInput = null;
                if (this.calibrateCamera == false) {
                    framePairCandPoints = new double[framePairIndices.length][][];
                    framePairRefPoints = new double[framePairIndices.length][][];
                } else {
                    // Row layout: 0 candidate index, 1 reference index, 2 and 3 candidate width
                    // and height, 4 and 5 reference width and height, 6 reference points, 7
                    // candidate points.
                    calibrationInput = new Object[framePairIndices.length][8];
                }
                // Candidate frame sizes per pair, handed to the reference-only distortion workers
                // alongside the reference frame's size.
                int[] frameWidths = new int[framePairIndices.length];
                int[] frameHeights = new int[framePairIndices.length];
                // maxFrameIndex takes the reference index of the schedule's first row and is not
                // changed afterwards; the reference-only fits store their parameters under this
                // index.
                int maxFrameIndex = -1;
                for (int i = 0; (i < framePairIndices.length); i++) {
                    int iRef = (Integer) framePairIndices[i][0];
                    if (i == 0) maxFrameIndex = iRef;
                    int iCand = (Integer) framePairIndices[i][1];
                    //consistency set
                    int[] cpIndices = (int[]) framePairIndices[i][2];
                    double[][] cpRefArr = (double[][]) this.registrationData[iRef][iCand][0][0];
                    double[][] cpCandArr = (double[][]) this.registrationData[iRef][iCand][0][1];
                    if (this.calibrateCamera == true) {
                        calibrationInput[i][0] = iCand;
                        calibrationInput[i][1] = iRef;
                        calibrationInput[i][2] = (Integer) this.imageInfo[iCand][4];
                        calibrationInput[i][3] = (Integer) this.imageInfo[iCand][5];
                        calibrationInput[i][4] = (Integer) this.imageInfo[iRef][4];
                        calibrationInput[i][5] = (Integer) this.imageInfo[iRef][5];
                    }
                    frameWidths[i] = (Integer) this.imageInfo[iCand][4];
                    frameHeights[i] = (Integer) this.imageInfo[iCand][5];
                    // Unlike the shared branch, the selected points are first gathered into new
                    // arrays and then handed to whichever input is in use; the point rows
                    // themselves are still shared with registrationData.
                    double[][] refPoints = new double[cpIndices.length][];
                    double[][] candPoints = new double[cpIndices.length][];
                    for (int j = 0; (j < cpIndices.length); j++) {
                        refPoints[j] = cpRefArr[cpIndices[j]];
                        candPoints[j] = cpCandArr[cpIndices[j]];
                    }
                    cpRefArr = null;
                    cpCandArr = null;
                    if (this.calibrateCamera == true) {
                        calibrationInput[i][6] = refPoints;
                        calibrationInput[i][7] = candPoints;
                    }
                    if (this.calibrateCamera == false) {
                        framePairRefPoints[i] = refPoints;
                        framePairCandPoints[i] = candPoints;
                    }
                    refPoints = null;
                    candPoints = null;
                }
                if (isCancelled()) return null;
                //framePairIndices not longer needed: release
                framePairIndices = null;
                this.frameIndices = null;
                // cameraMatrices starts as an all-zero 3x3 per frame and distortionParams as all
                // null, so frames missing from a fit result keep those values.
                double[][] distortionParams = new double[this.images.length][];
                double[][][] cameraMatrices = new double[this.images.length][3][3];
                String model = "radialUndistortion";
                // model names the resampling model; undistortionModel records which reference fit
                // was kept, "UndistortionModelTwo" for simple and "UndistortionModelFour" for
                // complex, and later selects the matching per-frame worker.
                String undistortionModel = "noUndistortionModel";
                boolean distortionCorrected;
                if (this.calibrateCamera == true) {
                    ConsolePanel.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and simpel model optical distortion parameters");
                    if (isCancelled()) return null;
                    Object[] retVal = null;
                    // Fits the cameras and a simple distortion model in one solve from
                    // calibrationInput, the reference index and the focal length; the final
                    // argument is fixed to false.
                    MultiViewCalibrationWorker2 multiViewCalibrationWorker = new MultiViewCalibrationWorker2(calibrationInput, this.referenceIndex, this.focalLength, false);
                    IntegrationController.workerExecutor.submit(multiViewCalibrationWorker);
                    while (!multiViewCalibrationWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            multiViewCalibrationWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        retVal = (Object[]) multiViewCalibrationWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    multiViewCalibrationWorker = null;
                    if (isCancelled()) return null;
                    // Result layout: 0 per-camera distortion rows, 1 camera matrices in the same
                    // order, 2 the RMS as Double.
                    ConsolePanel.writeLine("Multiple View DDC: Multiple View full camera parameters with simple DDC RMS " + ((Double) retVal[2]).doubleValue());
                    double[][] cameraDistortions = (double[][]) retVal[0];
                    double[][][] cameras = (double[][][]) retVal[1];
                    ConsolePanel.writeLine("Multiple View DDC: saving Multiple View full camera parameters with simple DDC ");
                    for (int i = 0; (i < cameraDistortions.length); i++) {
                        // Column 10 of each distortion row carries the frame index as a double,
                        // and rounding maps it back to an output slot. Only entries 0, 1, 2, 4, 6
                        // and 9 are copied, so entries 3, 5, 7 and 8 stay zero.
                        int frameIdx = (int) Math.round(cameraDistortions[i][10]);
                        distortionParams[frameIdx] = new double[10];
                        distortionParams[frameIdx][0] = cameraDistortions[i][0];
                        distortionParams[frameIdx][1] = cameraDistortions[i][1];
                        distortionParams[frameIdx][2] = cameraDistortions[i][2];
                        distortionParams[frameIdx][4] = cameraDistortions[i][4];
                        distortionParams[frameIdx][6] = cameraDistortions[i][6];
                        distortionParams[frameIdx][9] = cameraDistortions[i][9];
                        // Only the two focal entries, [2][2] and the principal-point column are
                        // copied; skew [0][1] and the rest of the bottom row stay zero.
                        cameraMatrices[frameIdx][0][0] = cameras[i][0][0];
                        cameraMatrices[frameIdx][1][1] = cameras[i][1][1];
                        cameraMatrices[frameIdx][2][2] = cameras[i][2][2];
                        cameraMatrices[frameIdx][0][2] = cameras[i][0][2];
                        cameraMatrices[frameIdx][1][2] = cameras[i][1][2];
                    }
                    cameraDistortions = null;
                    cameras = null;
                    // The calibrated solve counts as distortion-corrected in every case, and this
                    // flag picks the per-frame undistortion loop later on.
                    distortionCorrected = true;
                } else {
                    ConsolePanel.writeLine("Multiple View DDC: calculating multiple view parameter");
                    if (isCancelled()) return null;
                    double[] calibrationData = null;
                    // Uncalibrated: the pairs are first measured with no model, as in the shared
                    // branch, and element 0 is the baseline RMS.
                    MultiViewRmsWorker multiViewRmsWorker = new MultiViewRmsWorker(framePairRefPoints, framePairCandPoints);
                    IntegrationController.workerExecutor.submit(multiViewRmsWorker);
                    while (!multiViewRmsWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            multiViewRmsWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        calibrationData = (double[]) multiViewRmsWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedNoDDCCorrection"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    multiViewRmsWorker = null;
                    if (isCancelled()) return null;
                    double rms = calibrationData[0];
                    ConsolePanel.writeLine("Multiple View DDC: Multiple View no DDC RMS " + rms);
                    distortionCorrected = false;
                    undistortionModel = "noUndistortionModel";
                    // Below 0.25 nothing is fitted, and the no-model state set just before stands.
                    if (rms < 0.25d) {
                        distortionCorrected = false;
                        ConsolePanel.writeLine("Multiple View DDC: saving Multiple View no DDC parameters");
                    } else {
                        //try simple distortion correction of the reference frame
                        ConsolePanel.writeLine("Multiple View DDC: calculating multiple view simple model optical distortion parameters");
                        if (isCancelled()) return null;
                        double[] simpleParams = null;
                        // Fits a simple model for the reference frame only, from every pair's
                        // points with the candidate sizes and the reference size; result entries 0
                        // to 9 are parameters and entry 10 the RMS.
                        ReferenceSimpleDistortionWorker referenceSimpleDistortionWorker = new ReferenceSimpleDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidths, frameHeights, frameWidth, frameHeight);
                        IntegrationController.workerExecutor.submit(referenceSimpleDistortionWorker);
                        while (!referenceSimpleDistortionWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                                referenceSimpleDistortionWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            simpleParams = (double[]) referenceSimpleDistortionWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedSimpleDistortionCorrectonReferenceOnly"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        referenceSimpleDistortionWorker = null;
                        if (isCancelled()) return null;
                        double rms2 = simpleParams[10];
                        ConsolePanel.writeLine("Multiple View DDC: Multiple View simple DDC RMS " + rms2);
                        // Here any strict improvement over the no-model RMS is enough, with no
                        // percentage margin as in the shared branch; for example 0.50 falling to
                        // 0.49 is accepted.
                        if (rms2 < rms) {
                            ConsolePanel.writeLine("Multiple View DDC: saving Multiple View simple DDC parameters");
                            // Only entries 0, 1, 2, 4, 6 and 9 are stored; the other entries of
                            // the new array stay zero.
                            distortionParams[maxFrameIndex] = new double[10];
                            distortionParams[maxFrameIndex][0] = simpleParams[0];
                            distortionParams[maxFrameIndex][1] = simpleParams[1];
                            distortionParams[maxFrameIndex][2] = simpleParams[2];
                            distortionParams[maxFrameIndex][4] = simpleParams[4];
                            distortionParams[maxFrameIndex][6] = simpleParams[6];
                            distortionParams[maxFrameIndex][9] = simpleParams[9];
                            distortionCorrected = true;
                            undistortionModel = "UndistortionModelTwo";
                        }
                        // This test uses rms2 whether or not the simple model was accepted, so the
                        // complex fit can follow a rejected simple fit and is then weighed against
                        // rms2 rather than the no-model RMS.
                        if (rms2 > 0.25d) {
                            //try complex distortion model
                            ConsolePanel.writeLine("Multiple View DDC: calculating multiple view complex model optical distortion parameters");
                            if (isCancelled()) return null;
                            double[] complexParams = null;
                            // The complex reference fit takes the same arguments as the simple one
                            // and returns the same layout, with the RMS at entry 10.
                            ReferenceComplexDistortionWorker referenceComplexDistortionWorker = new ReferenceComplexDistortionWorker(framePairRefPoints, framePairCandPoints, frameWidths, frameHeights, frameWidth, frameHeight);
                            IntegrationController.workerExecutor.submit(referenceComplexDistortionWorker);
                            while (!referenceComplexDistortionWorker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                    referenceComplexDistortionWorker.cancel(true);
                                    return null;
                                }
                            }
                            try {
                                complexParams = (double[]) referenceComplexDistortionWorker.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedComplexDistortionCorrectionReferenceOnly"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            referenceComplexDistortionWorker = null;
                            double rms3 = complexParams[10];
                            ConsolePanel.writeLine("Multiple View DDC: Multiple View complex DDC RMS " + rms3);
                            // Acceptance overwrites the same six entries under maxFrameIndex and
                            // switches undistortionModel to the complex name, which makes the
                            // per-frame loop use the complex two-camera worker.
                            if (rms3 < rms2) {
                                ConsolePanel.writeLine("Multiple View DDC: saving Multiple View complex DDC parameters");
                                distortionParams[maxFrameIndex] = new double[10];
                                distortionParams[maxFrameIndex][0] = complexParams[0];
                                distortionParams[maxFrameIndex][1] = complexParams[1];
                                distortionParams[maxFrameIndex][2] = complexParams[2];
                                distortionParams[maxFrameIndex][4] = complexParams[4];
                                distortionParams[maxFrameIndex][6] = complexParams[6];
                                distortionParams[maxFrameIndex][9] = complexParams[9];
                                distortionCorrected = true;
                                undistortionModel = "UndistortionModelFour";
                            }
                            complexParams = null;
                            if (isCancelled()) return null;
                        }
                    }
                }
                // Four outcomes follow: calibrated with or without a kept model, and uncalibrated
                // with or without one; each fills undistortionParams and cameraParams for every
                // frame or leaves chosen entries null.
                if (this.calibrateCamera) {
                    if (!distortionCorrected) {
                        ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                        if (isCancelled()) return null;
                        double[] paramsArray = null;
                        // With null parameters and "noUndistortionModel", one inverse array is
                        // made at the reference size and shared by all frames.
                        UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(null, frameWidth, frameHeight, "noUndistortionModel");
                        IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                        while (!undistortionParameterWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                                undistortionParameterWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            paramsArray = (double[]) undistortionParameterWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        undistortionParameterWorker = null;
                        if (isCancelled()) return null;
                        for (int i = 0; (i < this.images.length); i++) {
                            undistortionParams[i] = paramsArray;
                            cameraParams[i] = cameraMatrices[i];
                        }
                    } else {
                        // Each frame gets its own calibrated camera matrix; a frame whose
                        // imageInfo entry 6 is false keeps a null inverse array.
                        for (int i = 0; (i < this.images.length); i++) {
                            undistortionParams[i] = null;
                            cameraParams[i] = cameraMatrices[i];
                            if ((Boolean) this.imageInfo[i][6]) {
                                // Frames that received distortion parameters get an inverse array
                                // from them at their own size; the rest get a no-model array, also
                                // at their own size.
                                if (distortionParams[i] != null) {
                                    ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                                    if (isCancelled()) return null;
                                    int width = (Integer) this.imageInfo[i][4];
                                    int height = (Integer) this.imageInfo[i][5];
                                    double[] paramsArray = null;
                                    UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(distortionParams[i], width, height, model);
                                    IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                                    while (!undistortionParameterWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ex) {
                                            undistortionParameterWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    try {
                                        paramsArray = (double[]) undistortionParameterWorker.get();
                                        ConsolePanel.writeLine("Multiple View DDC: received inverse undistortion parameters for image resampling");
                                    } catch (InterruptedException ex) {
                                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation was cancelled");
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation encountered an exectuion exception");
                                        WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation encountered was cancelled");
                                        cancel(true);
                                    }
                                    undistortionParameterWorker = null;
                                    if (isCancelled()) return null;
                                    undistortionParams[i] = paramsArray;
                                } else {
                                    ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                                    if (isCancelled()) return null;
                                    double[] paramsArray = null;
                                    int width = (Integer) this.imageInfo[i][4];
                                    int height = (Integer) this.imageInfo[i][5];
                                    UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(null, width, height, "noUndistortionModel");
                                    IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                                    while (!undistortionParameterWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ex) {
                                            undistortionParameterWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    try {
                                        paramsArray = (double[]) undistortionParameterWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    undistortionParameterWorker = null;
                                    if (isCancelled()) return null;
                                    undistortionParams[i] = paramsArray;
                                }
                            }
                        }
                    }
                } else if (!distortionCorrected) {
                    // Uncalibrated with no kept model: one shared no-model inverse array and no
                    // camera matrices for any frame.
                    ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                    if (isCancelled()) return null;
                    double[] paramsArray = null;
                    UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(null, frameWidth, frameHeight, "noUndistortionModel");
                    IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                    while (!undistortionParameterWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            undistortionParameterWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        paramsArray = (double[]) undistortionParameterWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    undistortionParameterWorker = null;
                    if (isCancelled()) return null;
                    for (int i = 0; (i < this.images.length); i++) {
                        undistortionParams[i] = paramsArray;
                        cameraParams[i] = null;
                    }
                } else {
                    //undistortion of the reference frame
                    ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                    double[] paramsArray = null;
                    // The kept reference parameters are inverted at frameWidth and frameHeight,
                    // the size of the frame at referenceIndex, and the result is stored under
                    // maxFrameIndex.
                    UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(distortionParams[maxFrameIndex], frameWidth, frameHeight, model);
                    IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                    while (!undistortionParameterWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            undistortionParameterWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        paramsArray = (double[]) undistortionParameterWorker.get();
                        ConsolePanel.writeLine("Multiple View DDC: received inverse undistortion parameters for image resampling");
                    } catch (InterruptedException ex) {
                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation was cancelled");
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation encountered an exectuion exception");
                        WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        ConsolePanel.writeLine("Multiple View DDC: inverse undistortion parameters calculation encountered was cancelled");
                        cancel(true);
                    }
                    undistortionParameterWorker = null;
                    // The reference frame's array is stored before the other frames are visited,
                    // and the loop skips maxFrameIndex so it is not overwritten.
                    undistortionParams[maxFrameIndex] = paramsArray;
                    if (isCancelled()) return null;
                    //count the frames registered to the reference frame
                    int linkedFrameCount = 0;
                    for (int i = 0; (i < this.images.length); i++) {
                        if (i != maxFrameIndex && (Boolean) this.imageInfo[i][6] && (Boolean) this.registrationData[maxFrameIndex][i][0][4]) {
                            linkedFrameCount++;
                        }
                    }
                    int linkedFrame = 0;
                    for (int i = 0; (i < this.images.length); i++) {
                        // Every frame other than maxFrameIndex starts with null outputs; only
                        // frames passing both Boolean tests receive an inverse array, and no frame
                        // here gets a camera matrix.
                        if (i != maxFrameIndex) {
                            undistortionParams[i] = null;
                            cameraParams[i] = null;
                            if ((Boolean) this.imageInfo[i][6] && (Boolean) this.registrationData[maxFrameIndex][i][0][4]) {
                                linkedFrame++;
                                ConsolePanel.writeLine("Multiple View DDC: calculating optical distortion parameters for registration of frame "
                                        + linkedFrame + " of " + linkedFrameCount + " with reference frame");
                                if (isCancelled()) return null;
                                // Unlike the scheduled pairs, every stored point of this pair is
                                // used, with no index selection.
                                double[][] refPoints = (double[][]) this.registrationData[maxFrameIndex][i][0][0];
                                double[][] candPoints = (double[][]) this.registrationData[maxFrameIndex][i][0][1];
                                int width = (Integer) this.imageInfo[i][4];
                                int height = (Integer) this.imageInfo[i][5];
                                // Candidate points are passed through
                                // DistortionTransform.transformPoints with the reference frame's
                                // parameters into a new n-by-2 array, and that array is what the
                                // per-frame fit receives.
                                double[][] transformedCandPoints = new double[candPoints.length][2];
                                DistortionTransform.transformPoints(distortionParams[maxFrameIndex], candPoints, transformedCandPoints);
                                double[][] frameDistortion = null;
                                // The frame's model follows the reference choice: the simple
                                // two-camera worker after "UndistortionModelTwo", the complex one
                                // after "UndistortionModelFour".
                                if (undistortionModel.equals("UndistortionModelTwo")) {
                                    SimpleTwoCameraDistortionWorker simpleWorker = new SimpleTwoCameraDistortionWorker(refPoints, transformedCandPoints, width, height, frameWidth, frameHeight);
                                    IntegrationController.workerExecutor.submit(simpleWorker);
                                    while (!simpleWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ex) {
                                            simpleWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    try {
                                        frameDistortion = (double[][]) simpleWorker.get();
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, new String("RadialModelSimpleTwoCamerasReferenceKnown"));
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    simpleWorker = null;
                                } else if (undistortionModel.equals("UndistortionModelFour")) {
                                    ComplexTwoCameraDistortionWorker complexWorker = new ComplexTwoCameraDistortionWorker(refPoints, transformedCandPoints, width, height, frameWidth, frameHeight);
                                    IntegrationController.workerExecutor.submit(complexWorker);
                                    while (!complexWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ex) {
                                            complexWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    try {
                                        frameDistortion = (double[][]) complexWorker.get();
                                        //99999 marks a failed complex model fit: fall back to the simple model
                                        if (frameDistortion[2][0] == 99999.0) {
                                            // The fallback re-fits the same points with the simple
                                            // worker and overwrites frameDistortion.
                                            SimpleTwoCameraDistortionWorker simpleWorker = new SimpleTwoCameraDistortionWorker(refPoints, transformedCandPoints, width, height, frameWidth, frameHeight);
                                            IntegrationController.workerExecutor.submit(simpleWorker);
                                            while (!simpleWorker.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ex) {
                                                    simpleWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                frameDistortion = (double[][]) simpleWorker.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                WorkerErrorDialog.showWorkerError(ex, new String("RadialModelSimpleTwoCamerasReferenceKnown"));
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }
                                            simpleWorker = null;
                                        }
                                    } catch (InterruptedException ex) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        WorkerErrorDialog.showWorkerError(ex, new String("RadialModelComplexTwoCamerasReferenceKnown"));
                                        cancel(true);
                                    } catch (CancellationException ex) {
                                        cancel(true);
                                    }
                                    complexWorker = null;
                                }
                                ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                                if (isCancelled()) return null;
                                double[] frameParamsArray = null;
                                // Only row 0 of the per-frame fit result is used as forward
                                // parameters, inverted at this frame's own size.
                                UndistortionParameterWorker frameUndistortionWorker = new UndistortionParameterWorker(frameDistortion[0], width, height, model);
                                IntegrationController.undistortionExecutor.submit(frameUndistortionWorker);
                                while (!frameUndistortionWorker.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                        frameUndistortionWorker.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    frameParamsArray = (double[]) frameUndistortionWorker.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                                frameUndistortionWorker = null;
                                // Frames failing either Boolean test keep the nulls set at the
                                // start of this iteration.
                                undistortionParams[i] = frameParamsArray;
                            }
                        }
                    }
                }
            } else if (this.registrationMode.equals(AstroPixelProcessor.registrationModes[1])) {//comprehensive set frame-pairs
                // Comprehensive mode: the schedule comes from buildBalancedSampleSchedule with
                // searchRadius, and both calibrationInput, in the same eight-entry row layout, and
                // the point arrays are filled for every pair.
                Object[][] framePairIndices = CalibrationSetup.buildBalancedSampleSchedule(this.frameIndices, searchRadius);
                if (framePairIndices == null) cancel(true);
                if (isCancelled()) return null;
                ConsolePanel.writeLine("Multiple View DDC: frames to register = " + framePairIndices.length);
                double[][][] framePairCandPoints = new double[framePairIndices.length][][];
                double[][][] framePairRefPoints = new double[framePairIndices.length][][];
                Object[][] calibrationInput = new Object[framePairIndices.length][8];
                for (int i = 0; (i < framePairIndices.length); i++) {
                    int iRef = (Integer) framePairIndices[i][0];
                    int iCand = (Integer) framePairIndices[i][1];
                    //consistency set
                    int[] cpIndices = (int[]) framePairIndices[i][2];
                    double[][] cpRefArr = (double[][]) this.registrationData[iRef][iCand][0][0];
                    double[][] cpCandArr = (double[][]) this.registrationData[iRef][iCand][0][1];
                    calibrationInput[i][0] = iCand;
                    calibrationInput[i][1] = iRef;
                    calibrationInput[i][2] = (Integer) this.imageInfo[iCand][4];
                    calibrationInput[i][3] = (Integer) this.imageInfo[iCand][5];
                    calibrationInput[i][4] = (Integer) this.imageInfo[iRef][4];
                    calibrationInput[i][5] = (Integer) this.imageInfo[iRef][5];
                    //samples
                    double[][] refPoints = new double[cpIndices.length][];
                    double[][] candPoints = new double[cpIndices.length][];
                    for (int j = 0; (j < cpIndices.length); j++) {
                        refPoints[j] = cpRefArr[cpIndices[j]];
                        candPoints[j] = cpCandArr[cpIndices[j]];
                    }
                    cpRefArr = null;
                    cpCandArr = null;
                    calibrationInput[i][6] = refPoints;
                    calibrationInput[i][7] = candPoints;
                    framePairRefPoints[i] = refPoints;
                    framePairCandPoints[i] = candPoints;
                    refPoints = null;
                    candPoints = null;
                }
                if (isCancelled()) return null;
                //framePairIndices not longer needed: release
                framePairIndices = null;
                this.frameIndices = null;
                double[][] distortionParams = new double[this.images.length][];
                double[][][] cameraMatrices = new double[this.images.length][3][3];
                // One 3x3 per frame, all zero until the calibrated solve fills the frames it
                // returns.
                double[][][] frameFallbackParams = new double[this.images.length][3][3];
                String model = "radialUndistortion";
                boolean distortionCorrected;
                if (this.calibrateCamera == true) {
                    Object[] retVal = null;
                    // Besides the calibration rows it takes pointsA, pointsB and pointWeights; the
                    // result holds distortion rows, camera matrices, fallback 3x3 transforms, the
                    // mean residual as Double and the seed index as Integer, in that order.
                    DistortionFitTask distortionFitTask = new DistortionFitTask(calibrationInput, this.referenceIndex, this.focalLength, this.pointsA, this.pointsB, this.pointWeights);
                    IntegrationController.workerExecutor.submit(distortionFitTask);
                    while (!distortionFitTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            distortionFitTask.cancel(true);
                            return null;
                        }
                    }
                    try {
                        retVal = (Object[]) distortionFitTask.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraComplete"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    ((Double) retVal[3]).doubleValue();
                    double[][] cameraDistortions = (double[][]) retVal[0];
                    double[][][] cameras = (double[][][]) retVal[1];
                    double[][][] fallbackTransforms = (double[][][]) retVal[2];
                    ConsolePanel.writeLine("Multiple View DDC: saving full camera calibration simple DDC");
                    for (int i = 0; (i < cameraDistortions.length); i++) {
                        // As in the limited branch, column 10 holds the frame index and only
                        // entries 0, 1, 2, 4, 6 and 9 are copied; the fallback transform is copied
                        // whole.
                        int frameIdx = (int) Math.round(cameraDistortions[i][10]);
                        distortionParams[frameIdx] = new double[10];
                        distortionParams[frameIdx][0] = cameraDistortions[i][0];
                        distortionParams[frameIdx][1] = cameraDistortions[i][1];
                        distortionParams[frameIdx][2] = cameraDistortions[i][2];
                        distortionParams[frameIdx][4] = cameraDistortions[i][4];
                        distortionParams[frameIdx][6] = cameraDistortions[i][6];
                        distortionParams[frameIdx][9] = cameraDistortions[i][9];
                        cameraMatrices[frameIdx][0][0] = cameras[i][0][0];
                        cameraMatrices[frameIdx][1][1] = cameras[i][1][1];
                        cameraMatrices[frameIdx][2][2] = cameras[i][2][2];
                        cameraMatrices[frameIdx][0][2] = cameras[i][0][2];
                        cameraMatrices[frameIdx][1][2] = cameras[i][1][2];
                        frameFallbackParams[frameIdx][0][0] = fallbackTransforms[i][0][0];
                        frameFallbackParams[frameIdx][0][1] = fallbackTransforms[i][0][1];
                        frameFallbackParams[frameIdx][0][2] = fallbackTransforms[i][0][2];
                        frameFallbackParams[frameIdx][1][0] = fallbackTransforms[i][1][0];
                        frameFallbackParams[frameIdx][1][1] = fallbackTransforms[i][1][1];
                        frameFallbackParams[frameIdx][1][2] = fallbackTransforms[i][1][2];
                        frameFallbackParams[frameIdx][2][0] = fallbackTransforms[i][2][0];
                        frameFallbackParams[frameIdx][2][1] = fallbackTransforms[i][2][1];
                        frameFallbackParams[frameIdx][2][2] = fallbackTransforms[i][2][2];
                    }
                    // These two values go straight to result slots 3 and 4.
                    meanResidual = (Double) retVal[3];
                    seedIndex = (Integer) retVal[4];
                    distortionCorrected = true;
                    distortionFitTask = null;
                    cameraDistortions = null;
                    cameras = null;
                    fallbackTransforms = null;
                } else {
                    if (isCancelled()) return null;
                    ConsolePanel.writeLine("Multiple View DDC: calculating multiple view parameters" + System.lineSeparator() + "Multiple View DDC: starting no DDC mosaic calculation...");
                    Object[] noDdcRetVal = null;
                    // Fits whole mosaics without calibration; every result here has the layout 0
                    // distortion rows with the frame index in column 10, 1 residual as Double, 2
                    // seed index as Integer, 3 homographies in row order.
                    MultiViewSolver registrationWorker = new MultiViewSolver(calibrationInput, referenceIndex, initialHomographies);
                    IntegrationController.workerExecutor.submit(registrationWorker);
                    while (!registrationWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            registrationWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        noDdcRetVal = (Object[]) registrationWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedNoDistortionCorrection"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    registrationWorker = null;
                    if (isCancelled()) return null;
                    double residual = (Double) noDdcRetVal[1];
                    // Below 0.1 the no-DDC mosaic is final; otherwise the simple-DDC mosaic is run
                    // and, unless it drops below 0.3, the complex one too.
                    if (residual < 0.1d) {
                        ConsolePanel.writeLine("Multiple View DDC: no DDC full mosaic calculation has very low RMS, not starting simple DDC full mosaic calculation");
                        double[][] mosaicDistortions = (double[][]) noDdcRetVal[0];
                        double[][][] mosaicHomographies = (double[][][]) noDdcRetVal[3];
                        // All ten parameter entries are copied here, unlike the calibrated
                        // branches, and each frame's homography goes to the output slot with the
                        // same index.
                        for (int i = 0; (i < mosaicDistortions.length); i++) {
                            int frameIdx = (int) Math.round(mosaicDistortions[i][10]);
                            distortionParams[frameIdx] = new double[10];
                            distortionParams[frameIdx][0] = mosaicDistortions[i][0];
                            distortionParams[frameIdx][1] = mosaicDistortions[i][1];
                            distortionParams[frameIdx][2] = mosaicDistortions[i][2];
                            distortionParams[frameIdx][3] = mosaicDistortions[i][3];
                            distortionParams[frameIdx][4] = mosaicDistortions[i][4];
                            distortionParams[frameIdx][5] = mosaicDistortions[i][5];
                            distortionParams[frameIdx][6] = mosaicDistortions[i][6];
                            distortionParams[frameIdx][7] = mosaicDistortions[i][7];
                            distortionParams[frameIdx][8] = mosaicDistortions[i][8];
                            distortionParams[frameIdx][9] = mosaicDistortions[i][9];
                            homographies[frameIdx] = mosaicHomographies[i];
                        }
                        mosaicDistortions = null;
                        mosaicHomographies = null;
                        meanResidual = (Double) noDdcRetVal[1];
                        seedIndex = (Integer) noDdcRetVal[2];
                        distortionCorrected = false;
                    } else {
                        ConsolePanel.writeLine("Multiple View DDC: starting simple DDC full mosaic calculation");
                        Object[] simpleRetVal = null;
                        // The simple-DDC mosaic uses HomographyRefiner with the same three inputs
                        // as the no-DDC solve.
                        HomographyRefiner objDistortionCorrectionWorker = new HomographyRefiner(calibrationInput, referenceIndex, initialHomographies);
                        IntegrationController.workerExecutor.submit(objDistortionCorrectionWorker);
                        while (!objDistortionCorrectionWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                                objDistortionCorrectionWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            simpleRetVal = (Object[]) objDistortionCorrectionWorker.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedSimpleDistortionCorrectionNotSameCameraNew"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        objDistortionCorrectionWorker = null;
                        if (isCancelled()) return null;
                        double noDdcSimpleResidual = (Double) simpleRetVal[1];
                        // Examples with a no-DDC residual of 0.4: a simple residual of 0.25 keeps
                        // the simple mosaic; 0.35 runs the complex mosaic, which wins at 0.32;
                        // 0.45 falls back to the no-DDC mosaic.
                        if (noDdcSimpleResidual < residual) {
                            // 0.3 is the limit below which the simple mosaic is final and the
                            // complex mosaic is not attempted.
                            if (noDdcSimpleResidual < 0.3) {
                                ConsolePanel.writeLine("Multiple View DDC: simple DDC full mosaic calculation has very low RMS, not starting complex DDC full mosaic calculation");
                                double[][] mosaicDistortions = (double[][]) simpleRetVal[0];
                                double[][][] mosaicHomographies = (double[][][]) simpleRetVal[3];
                                for (int i = 0; (i < mosaicDistortions.length); i++) {
                                    int frameIdx = (int) Math.round(mosaicDistortions[i][10]);
                                    distortionParams[frameIdx] = new double[10];
                                    distortionParams[frameIdx][0] = mosaicDistortions[i][0];
                                    distortionParams[frameIdx][1] = mosaicDistortions[i][1];
                                    distortionParams[frameIdx][2] = mosaicDistortions[i][2];
                                    distortionParams[frameIdx][3] = mosaicDistortions[i][3];
                                    distortionParams[frameIdx][4] = mosaicDistortions[i][4];
                                    distortionParams[frameIdx][5] = mosaicDistortions[i][5];
                                    distortionParams[frameIdx][6] = mosaicDistortions[i][6];
                                    distortionParams[frameIdx][7] = mosaicDistortions[i][7];
                                    distortionParams[frameIdx][8] = mosaicDistortions[i][8];
                                    distortionParams[frameIdx][9] = mosaicDistortions[i][9];
                                    homographies[frameIdx] = mosaicHomographies[i];
                                }
                                mosaicDistortions = null;
                                mosaicHomographies = null;
                                meanResidual = (Double) simpleRetVal[1];
                                seedIndex = (Integer) simpleRetVal[2];
                                distortionCorrected = true;
                            } else {
                                Object[] complexRetVal = null;
                                // The complex mosaic uses StarFieldDistortionWorker, again with
                                // calibrationInput, referenceIndex and initialHomographies.
                                StarFieldDistortionWorker starObjectiveDistortionWorker = new StarFieldDistortionWorker(calibrationInput, referenceIndex, initialHomographies);
                                IntegrationController.workerExecutor.submit(starObjectiveDistortionWorker);
                                while (!starObjectiveDistortionWorker.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                        starObjectiveDistortionWorker.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    complexRetVal = (Object[]) starObjectiveDistortionWorker.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    WorkerErrorDialog.showWorkerError(ex, new String("MultipleViewUncalibratedComplexDistortionCorrectionNotSameCameraNew"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                                starObjectiveDistortionWorker = null;
                                if (isCancelled()) return null;
                                // The test is strict, so on a tie the simple mosaic is kept.
                                if ((Double) complexRetVal[1] < noDdcSimpleResidual) {
                                    ConsolePanel.writeLine("Multiple View DDC: complex DDC full mosaic calculation has lower RMS then simple DDC full mosaic, using complex model parameters");
                                    double[][] mosaicDistortions = (double[][]) complexRetVal[0];
                                    double[][][] mosaicHomographies = (double[][][]) complexRetVal[3];
                                    for (int i = 0; (i < mosaicDistortions.length); i++) {
                                        int frameIdx = (int) Math.round(mosaicDistortions[i][10]);
                                        distortionParams[frameIdx] = new double[10];
                                        distortionParams[frameIdx][0] = mosaicDistortions[i][0];
                                        distortionParams[frameIdx][1] = mosaicDistortions[i][1];
                                        distortionParams[frameIdx][2] = mosaicDistortions[i][2];
                                        distortionParams[frameIdx][3] = mosaicDistortions[i][3];
                                        distortionParams[frameIdx][4] = mosaicDistortions[i][4];
                                        distortionParams[frameIdx][5] = mosaicDistortions[i][5];
                                        distortionParams[frameIdx][6] = mosaicDistortions[i][6];
                                        distortionParams[frameIdx][7] = mosaicDistortions[i][7];
                                        distortionParams[frameIdx][8] = mosaicDistortions[i][8];
                                        distortionParams[frameIdx][9] = mosaicDistortions[i][9];
                                        homographies[frameIdx] = mosaicHomographies[i];
                                    }
                                    mosaicDistortions = null;
                                    mosaicHomographies = null;
                                    meanResidual = (Double) complexRetVal[1];
                                    seedIndex = (Integer) complexRetVal[2];
                                    distortionCorrected = true;
                                } else {
                                    ConsolePanel.writeLine("Multiple View DDC: simple DDC full mosaic calculation has lower RMS then complex DDC full mosaic, using simpel model parameters");
                                    double[][] mosaicDistortions = (double[][]) simpleRetVal[0];
                                    double[][][] mosaicHomographies = (double[][][]) simpleRetVal[3];
                                    for (int i = 0; (i < mosaicDistortions.length); i++) {
                                        int frameIdx = (int) Math.round(mosaicDistortions[i][10]);
                                        distortionParams[frameIdx] = new double[10];
                                        distortionParams[frameIdx][0] = mosaicDistortions[i][0];
                                        distortionParams[frameIdx][1] = mosaicDistortions[i][1];
                                        distortionParams[frameIdx][2] = mosaicDistortions[i][2];
                                        distortionParams[frameIdx][3] = mosaicDistortions[i][3];
                                        distortionParams[frameIdx][4] = mosaicDistortions[i][4];
                                        distortionParams[frameIdx][5] = mosaicDistortions[i][5];
                                        distortionParams[frameIdx][6] = mosaicDistortions[i][6];
                                        distortionParams[frameIdx][7] = mosaicDistortions[i][7];
                                        distortionParams[frameIdx][8] = mosaicDistortions[i][8];
                                        distortionParams[frameIdx][9] = mosaicDistortions[i][9];
                                        homographies[frameIdx] = mosaicHomographies[i];
                                    }
                                    mosaicDistortions = null;
                                    mosaicHomographies = null;
                                    meanResidual = (Double) simpleRetVal[1];
                                    seedIndex = (Integer) simpleRetVal[2];
                                    distortionCorrected = true;
                                }
                            }
                        } else {
                            ConsolePanel.writeLine("Multiple View DDC: no DDC full mosaic calculation has lowest RMS");
                            // The no-DDC mosaic is kept whenever the simple one does not lower its
                            // residual, and distortionCorrected is false.
                            double[][] mosaicDistortions = (double[][]) noDdcRetVal[0];
                            double[][][] mosaicHomographies = (double[][][]) noDdcRetVal[3];
                            for (int i = 0; (i < mosaicDistortions.length); i++) {
                                int frameIdx = (int) Math.round(mosaicDistortions[i][10]);
                                distortionParams[frameIdx] = new double[10];
                                distortionParams[frameIdx][0] = mosaicDistortions[i][0];
                                distortionParams[frameIdx][1] = mosaicDistortions[i][1];
                                distortionParams[frameIdx][2] = mosaicDistortions[i][2];
                                distortionParams[frameIdx][3] = mosaicDistortions[i][3];
                                distortionParams[frameIdx][4] = mosaicDistortions[i][4];
                                distortionParams[frameIdx][5] = mosaicDistortions[i][5];
                                distortionParams[frameIdx][6] = mosaicDistortions[i][6];
                                distortionParams[frameIdx][7] = mosaicDistortions[i][7];
                                distortionParams[frameIdx][8] = mosaicDistortions[i][8];
                                distortionParams[frameIdx][9] = mosaicDistortions[i][9];
                                homographies[frameIdx] = mosaicHomographies[i];
                            }
                            mosaicDistortions = null;
                            mosaicHomographies = null;
                            meanResidual = (Double) noDdcRetVal[1];
                            seedIndex = (Integer) noDdcRetVal[2];
                            distortionCorrected = false;
                        }
                    }
                }
                // With no kept model, one no-model inverse array at the reference size is shared
                // by all frames; the chosen mosaic's homographies, residual and seed index still
                // reach the output.
                if (!distortionCorrected) {
                    ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                    if (isCancelled()) return null;
                    double[] paramsArray = null;
                    UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(null, frameWidth, frameHeight, "noUndistortionModel");
                    IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                    while (!undistortionParameterWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            undistortionParameterWorker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        paramsArray = (double[]) undistortionParameterWorker.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    undistortionParameterWorker = null;
                    for (int i = 0; (i < this.images.length); i++) {
                        undistortionParams[i] = paramsArray;
                        // Camera matrices are handed on only when calibrating; otherwise the slot
                        // is null.
                        if (this.calibrateCamera) {
                            cameraParams[i] = cameraMatrices[i];
                        } else {
                            cameraParams[i] = null;
                        }
                    }
                } else {
                    // Kept model: each frame whose imageInfo entry 6 is true gets an inverse array
                    // from its own parameters at its own size, or a no-model array if it has none;
                    // fallback transforms are handed on only when calibrating.
                    for (int i = 0; (i < this.images.length); i++) {
                        undistortionParams[i] = null;
                        if (this.calibrateCamera) {
                            cameraParams[i] = cameraMatrices[i];
                            fallbackDistortionParams[i] = frameFallbackParams[i];
                        } else {
                            cameraParams[i] = null;
                            fallbackDistortionParams[i] = null;
                        }
                        if ((Boolean) this.imageInfo[i][6]) {
                            if (distortionParams[i] != null) {
                                ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                                if (isCancelled()) return null;
                                int width = (Integer) this.imageInfo[i][4];
                                int height = (Integer) this.imageInfo[i][5];
                                double[] paramsArray = null;
                                UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(distortionParams[i], width, height, model);
                                IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                                while (!undistortionParameterWorker.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                        undistortionParameterWorker.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    paramsArray = (double[]) undistortionParameterWorker.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                                undistortionParameterWorker = null;
                                undistortionParams[i] = paramsArray;
                            } else {
                                ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
                                if (isCancelled()) return null;
                                double[] paramsArray = null;
                                int width = (Integer) this.imageInfo[i][4];
                                int height = (Integer) this.imageInfo[i][5];
                                UndistortionParameterWorker undistortionParameterWorker = new UndistortionParameterWorker(null, width, height, "noUndistortionModel");
                                IntegrationController.undistortionExecutor.submit(undistortionParameterWorker);
                                while (!undistortionParameterWorker.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                        undistortionParameterWorker.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    paramsArray = (double[]) undistortionParameterWorker.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    WorkerErrorDialog.showWorkerError(ex, new String("ForwardAndInverseUndistortionParameterWorker"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                                undistortionParameterWorker = null;
                                undistortionParams[i] = paramsArray;
                            }
                        }
                    }
                }
            }
        }
        // The finishing message is written before the last cancellation check, so it also appears
        // for a run whose result is then discarded.
        ConsolePanel.writeLine("Multiple View DDC: finished");
        if (isCancelled()) return null;
        // Slots 3 and 4 are autoboxed to Double and Integer, so callers must cast them back to
        // those wrapper types.
        Object[] procResult = new Object[6];
        procResult[0] = cameraParams;
        procResult[1] = undistortionParams;
        procResult[2] = homographies;
        procResult[3] = meanResidual;
        procResult[4] = seedIndex;
        procResult[5] = fallbackDistortionParams;
        return procResult;
    }

    /**
     * Runs on the Swing event thread after the background method ends, whether it finished or was
     * cancelled; it drops the references to the large inputs and asks for a collection, while the
     * result array itself is left untouched.
     */
    @Override
    public void done() {
        this.frameIndices = null;
        this.images = null;
        this.imageInfo = null;
        this.registrationData = null;
        this.initialHomographies = null;
        // System.gc() only requests a collection, and the nulled inputs become collectable only if
        // the caller holds no other references to them.
        System.gc();
    }

    /**
     * Runs on the SwingWorker background thread; a null return comes from an interrupt or a
     * cancellation check inside computeCalibration.
     */
    @Override
    protected Object doInBackground() {
        return this.computeCalibration();
    }
}
