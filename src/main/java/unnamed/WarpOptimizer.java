/*
 * Fits a plane projective transform plus a two-coefficient radial distortion for each image, so
 * that distortion-corrected source control points land on the matching target points, and runs the
 * fit on a SwingWorker background thread. doInBackground calls computeWarp, which scales both
 * point sets, seeds eight homography entries from Homography.estimateHomography, then refines
 * twelve parameters in a trust-region loop that blends steepest-descent and Gauss-Newton steps
 * built from finite-difference Jacobians. computeCost drives the accept/reject test, and
 * computeError drives the stopping test and the reported error. The fitted transform, centres and
 * radii are scaled back to the input units before returning, and done releases the point arrays.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Holds one pair of control point lists and the two image sizes; rows are read in step by index,
 * so row i of targetPoints must match row i of sourcePoints, and targetPoints needs at least as
 * many rows.
 */
public class WarpOptimizer extends SwingWorker {

   /**
    * Each row is read as x at index 0 and y at index 1; no other column is used.
    */
   private double[][] sourcePoints;
   private double[][] targetPoints;
   /**
    * The four sizes are used only to get each image's centre and the radius the distortion is
    * measured against.
    */
   private int sourceWidth;
   private int sourceHeight;
   private int targetWidth;
   private int targetHeight;

   /**
    * The arrays are stored as given, without copying, so a caller that changes them before the
    * worker runs changes what computeWarp fits.
    */
   public WarpOptimizer(double[][] sourcePoints, double[][] targetPoints, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
      this.sourcePoints = sourcePoints;
      this.targetPoints = targetPoints;
      this.sourceWidth = sourceWidth;
      this.sourceHeight = sourceHeight;
      this.targetWidth = targetWidth;
      this.targetHeight = targetHeight;
   }

   // Computes the warp for a pair of control point lists
   // Returns double[3][]
   //   double[0][0-1] = source distortion center x,y
   //   double[0][2]   = 1 - k1 - k2 of the source distortion
   //   double[0][4]   = source distortion coefficient k1
   //   double[0][6]   = source distortion coefficient k2
   //   double[0][9]   = source radius
   //   double[1][0-9] = the same for the target
   //   the remaining cells are 0
   // double[2][0] = final error value, -1 when there are too few points
   // Returns null when cancelled or when no warp is found
   protected double[][] computeWarp() {
       // Twelve parameters are fitted from two residuals per point, so at least 13 points (26
       // residual rows) are required; 12 or fewer points return the default parameters with error
       // -1.
       if (sourcePoints.length <= 12) {
          // The same Distortion.distortionParams array object is placed in both slots, so a caller
          // that changes one slot changes the other.
          return new double[][] { Distortion.distortionParams, Distortion.distortionParams, new double[] { -1 } };
       }
       // Parameter layout: 0-7 are the first eight homography entries in row order, 8-9 are the
       // source k1 and k2, and 10-11 are the target k1 and k2; each is a one-element row so the
       // vector can enter the matrix helpers.
       int numParams = 12;
       double[][] params = new double[numParams][1];
        // Normalize the points by center & radius before the iterations
        double radiusSource = 1d;
        // The scale is the reciprocal of the mean distance from this centre, so after scaling the
        // source points sit on average at distance 1 from it; for example a mean distance of 200
        // gives a scale of 0.005.
        double[] centerSource = GeometryUtils.imageCentre(sourceWidth, sourceHeight);
        radiusSource = radiusSource / GeometryUtils.meanDistance(sourcePoints, centerSource);
        // The matrix scales x and y and leaves the homogeneous weight at 1; there is no
        // translation, so the centre moves by the same scale as the points.
        double[][] normalizeSourceMatrix = {{radiusSource, 0d, 0d},
                                            {0d, radiusSource, 0d},
                                            {0d, 0d, 1d}};
        // Tsource is kept to undo the normalization after the loop, where it is multiplied onto
        // the right of the fitted transform.
        SimpleMatrix Tsource = new SimpleMatrix(normalizeSourceMatrix);
        // Convert sourcePoints [double[][](numPoints,2)] into a homogeneous coordinate matrix [double[][] (numPoints,3)]
        double[][] homSourcePoints = new double[sourcePoints.length][3];
        // Appending a weight of 1 makes every row a homogeneous point, so transformPoints can
        // apply the 3x3 matrix to it.
        for (int i = 0; i < sourcePoints.length; i++) {
          homSourcePoints[i][0] = sourcePoints[i][0];
          homSourcePoints[i][1] = sourcePoints[i][1];
          homSourcePoints[i][2] = 1.0;
        }
        // Transform the source points using normalizeSourceMatrix
        double[][] normalizedSourcePoints = MatrixOperations.transformPoints(normalizeSourceMatrix, homSourcePoints);
        // keep normalized radius & center for further use
        double sourceCenterX = radiusSource * centerSource[0];
        // The centre and radius go through the same scale so they stay in the coordinates of the
        // normalized points; for example a scale of 0.005 and a half-diagonal of 1000 give a
        // sourceRadius of 5.
        double sourceCenterY = radiusSource * centerSource[1];
        double sourceRadius = radiusSource * GeometryUtils.halfDiagonal(sourceWidth, sourceHeight);
        //
        // target points
        double radiusTarget = 1d;
        double[] centerTarget = GeometryUtils.imageCentre(targetWidth, targetHeight);
        // The target side is scaled separately, with its own centre and mean distance, so the two
        // images can have different sizes.
        radiusTarget = radiusTarget / GeometryUtils.meanDistance(targetPoints, centerTarget);
        double[][] normalizeTargetMatrix = {{radiusTarget, 0d, 0d},
                                            {0d, radiusTarget, 0d},
                                            {0d, 0d, 1d}};
        SimpleMatrix Ttarget = new SimpleMatrix(normalizeTargetMatrix);
        // We'll need the inverse of normalizeTargetMatrix to find the de-normalized warp at the end. Find the inverse now
        SimpleMatrix TtargetInverse = null;
        // Inverting a scaling matrix only fails when the scale is zero; a failed inverse ends the
        // fit with null, because the final transform cannot be taken back to target units without
        // it.
        try {
            TtargetInverse = Ttarget.invert();
        } catch (SingularMatrixException e) {
            return null;
        }
        // Only the inverse is needed from here on, so the reference is dropped.
        Ttarget = null;
        // Convert targetPoints [double[][](numPoints,2)] into a homogeneous coordinate matrix [double[][] (numPoints,3)]
        double[][] homTargetPoints = new double[targetPoints.length][3];
        // This loop runs over targetPoints.length, while the later loops read target rows by
        // source index, which is why the two lists must match in length.
        for (int i = 0; i < targetPoints.length; i++) {
          homTargetPoints[i][0] = targetPoints[i][0];
          homTargetPoints[i][1] = targetPoints[i][1];
          homTargetPoints[i][2] = 1.0;
        }
        // Transform the target points using normalizeTargetMatrix
        double[][] normalizedTargetPoints = MatrixOperations.transformPoints(normalizeTargetMatrix, homTargetPoints);
        // keep normalized radius & center for further use
        double targetCenterX = radiusTarget * centerTarget[0];
        double targetCenterY = radiusTarget * centerTarget[1];
        double targetRadius = radiusTarget * GeometryUtils.halfDiagonal(targetWidth, targetHeight);
        //
        double distortionFactor1 = 0.001;
        double distortionFactor2 = distortionFactor1;
        params[8][0] = distortionFactor1;
        params[9][0] = distortionFactor2;
        //
        double distortionFactor3 = distortionFactor1;
        double distortionFactor4 = distortionFactor1;
        params[10][0] = distortionFactor3;
        params[11][0] = distortionFactor4;
        //
        // correct source distortion
        double[][] correctedSourcePoints = new double [normalizedSourcePoints.length][2];
        // correct target distortion
        double[][] correctedTargetPoints = new double [normalizedTargetPoints.length][2];
        //
        double initCc0 = 1d - params[8][0] - params[9][0], initCc1 = params[8][0], initCc2 = params[9][0];
        // The constant term is 1 - k1 - k2, so the factor dis is exactly 1 at h = 1 and points at
        // the radius are never moved; for example with k1 = k2 = 0.001 and h = 0.5, dis = 0.998 +
        // 0.00025 + 0.0000625 = 0.9983125, pulling the point slightly toward the centre.
        double initTargetCc0 = 1d - params[10][0] - params[11][0], initTargetCc1 = params[10][0], initTargetCc2 = params[11][0];
        // Target rows are read by the source index here, so each pair is corrected together.
        for(int i=0;i<normalizedSourcePoints.length;i++) {
            //
            // correct source
            double dx = normalizedSourcePoints[i][0] - sourceCenterX;
            double dy = normalizedSourcePoints[i][1] - sourceCenterY;
            // h is the distance from the centre divided by the radius, a ratio that does not
            // change when both are scaled, so the same coefficients hold in normalized and input
            // units.
            double h = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
            double dis = initCc0 + initCc1 * h * h + initCc2 * h * h * h * h;
            double tx = dis * dx + sourceCenterX;
            double ty = dis * dy + sourceCenterY;
            correctedSourcePoints[i][0] = tx;
            correctedSourcePoints[i][1] = ty;
            //
            // correct target
            dx =  normalizedTargetPoints[i][0] - targetCenterX;
            dy = normalizedTargetPoints[i][1] - targetCenterY;
            h = Math.sqrt(dx * dx + dy * dy) / targetRadius;
            dis = initTargetCc0 + initTargetCc1 * h * h + initTargetCc2 * h * h * h * h;
            tx = dis * dx + targetCenterX;
            ty = dis * dy + targetCenterY;
            correctedTargetPoints[i][0] = tx;
            correctedTargetPoints[i][1] = ty;
        }
        //
        double[][] homography = Homography.estimateHomography(correctedSourcePoints, correctedTargetPoints);
        correctedSourcePoints = null;
        correctedTargetPoints = null;
        // an initial homography should be found, otherwise resign
        if(homography == null) {
            return null;
        }
        // Only the first eight entries become free parameters; the bottom-right entry is held
        // fixed as w2, which removes the scale freedom of a homography.
        params[0][0] = homography[0][0];
        params[1][0] = homography[0][1];
        params[2][0] = homography[0][2];
        params[3][0] = homography[1][0];
        params[4][0] = homography[1][1];
        params[5][0] = homography[1][2];
        params[6][0] = homography[2][0];
        params[7][0] = homography[2][1];
        // w2 keeps its seed value for the whole loop and only changes when the normalization is
        // undone.
        double w2=homography[2][2];
        homography = null;
        // Initial error
        double error = computeError(normalizedSourcePoints, normalizedTargetPoints, params, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY, w2, sourceRadius, targetRadius);
        // stopMul is the relative step for the central finite differences that build the Jacobian.
        double stopMul = 0.00001;
        // delta is the trust-region bound, compared against the squared norm of the
        // steepest-descent step; it starts at 0.001, is doubled after very good steps and halved
        // after rejected ones.
        double initDelta = 0.001;
        double delta = initDelta;
        if (isCancelled())
          return null;
        // Begin iterating.
        for(int iterations = 0; iterations < 10000; ++iterations) {
          // Cancellations of SwingWorker objects must be checked with standard code such as this.
          if (isCancelled())
            return null;
          // prevError holds the error before this iteration's step for the convergence test.
          double prevError = error;
          // Get the current error vector, which is a "residuals vector".
          double[][] kt = new double[normalizedSourcePoints.length * 2][1];
          // The coefficients are read from params each iteration because an accepted step replaces
          // params with a new array.
          double cc00 = 1d - params[8][0] - params[9][0], cc11 = params[8][0], cc22 = params[9][0];
          double tcc00 = 1d - params[10][0] - params[11][0], tcc11 = params[10][0], tcc22 = params[11][0];
          //
          for (int i = 0; i < normalizedSourcePoints.length; i++) {
            // correct source
            double dx = normalizedSourcePoints[i][0] - sourceCenterX;
            double dy = normalizedSourcePoints[i][1] - sourceCenterY;
            double h = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
            double dis = cc00 + cc11 * h * h + cc22 * h * h * h * h;
            double tx = dis * dx + sourceCenterX;
            double ty = dis * dy + sourceCenterY;
            //
            // correct target
            dx = normalizedTargetPoints[i][0] - targetCenterX;
            dy = normalizedTargetPoints[i][1] - targetCenterY;
            h = Math.sqrt(dx * dx + dy * dy) / targetRadius;
            // The target factor is taken at the observed target point, not at the mapped point, so
            // it depends only on the target data and the target coefficients.
            dis = tcc00 + tcc11 * h * h + tcc22 * h * h * h * h;
            //
            double lambda = params[6][0] * tx + params[7][0] * ty + w2;
            double hx = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
            double hy = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
            //
            double qx = (hx - targetCenterX) / dis + targetCenterX;
            double qy = (hy - targetCenterY) / dis + targetCenterY;
            //
            // Set the difference between the target point and the model point.
            kt[i*2][0] = normalizedTargetPoints[i][0] - qx;
            kt[(i*2)+1][0] = normalizedTargetPoints[i][1] - qy;
          }
          //
          // Cancellations of SwingWorker objects must be checked with standard code such as this.
          if (isCancelled())
            return null;
          //
          // Get the JxX matrix of chained Jacobians of the warping function.
          double[][] JxX = new double[normalizedSourcePoints.length * 2][numParams];
          //
          for(int i = 0; i < normalizedSourcePoints.length; ++i) {
              //
              double cc0 = 1d - params[8][0] - params[9][0], cc1 = params[8][0], cc2 = params[9][0];
              double targetCc0 = 1d - params[10][0] - params[11][0], targetCc1 = params[10][0], targetCc2 = params[11][0];
              // source point
              double dx = normalizedSourcePoints[i][0] - sourceCenterX;
              double dy = normalizedSourcePoints[i][1] - sourceCenterY;
              // source radius
              double h = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
              double cc1h2 = cc1 * h * h, cc2h4 = cc2 * h * h * h * h;
              double dis = cc0 + cc1h2 + cc2h4;
              double tx = dis * dx + sourceCenterX;
              double ty = dis * dy + sourceCenterY;
              // target point
              double targetDx = normalizedTargetPoints[i][0] - targetCenterX;
              double targetDy = normalizedTargetPoints[i][1] - targetCenterY;
              // target radius
              double targetH = Math.sqrt(targetDx * targetDx + targetDy * targetDy) / targetRadius;
              double targetCc1h2 = targetCc1 * targetH * targetH, targetCc2h4 = targetCc2 * targetH * targetH * targetH * targetH;
              double targetDis = targetCc0 + targetCc1h2 + targetCc2h4;
              // denominator of the homography
              double lambda = params[6][0] * tx + params[7][0] * ty + w2;
              // The step size is relative to the parameter value, so its size scales with the
              // parameter it perturbs, but it never drops below stopMul.
              double epsilon = Math.max(Math.abs(params[0][0]) * stopMul, stopMul);
              //
              double p0dx = (((params[0][0] + epsilon) * tx + params[1][0] * ty + params[2][0]) / lambda - targetCenterX) / targetDis + targetCenterX;
              double p0sx = (((params[0][0] - epsilon) * tx + params[1][0] * ty + params[2][0]) / lambda - targetCenterX) / targetDis + targetCenterX;
              // Parameters 0 to 2 only enter the numerator of x, so only the x row gets a value;
              // the y row entries for these columns stay 0.
              JxX[2*i][0] = (p0dx - p0sx) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[1][0]) * stopMul, stopMul);
              p0dx = (params[0][0] * tx + (params[1][0] + epsilon) * ty + params[2][0]) / lambda;
              p0dx = (p0dx - targetCenterX) / targetDis + targetCenterX;
              p0sx = (params[0][0] * tx + (params[1][0] - epsilon) * ty + params[2][0]) / lambda;
              p0sx = (p0sx - targetCenterX) / targetDis + targetCenterX;
              JxX[2*i][1] = (p0dx - p0sx) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[2][0]) * stopMul, stopMul);
              p0dx = (params[0][0] * tx + params[1][0] * ty + (params[2][0] + epsilon)) / lambda;
              p0dx = (p0dx - targetCenterX) / targetDis + targetCenterX;
              p0sx = (params[0][0] * tx + params[1][0] * ty + (params[2][0] - epsilon)) / lambda;
              p0sx = (p0sx - targetCenterX) / targetDis + targetCenterX;
              JxX[2*i][2] = (p0dx - p0sx) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[3][0]) * stopMul, stopMul);
              // Parameters 3 to 5 only enter the numerator of y, so only the y row is filled and
              // the x row keeps 0 in columns 3 to 5.
              double p1dy = ((params[3][0] + epsilon) * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1dy = (p1dy - targetCenterY) / targetDis + targetCenterY;
              double p1sy = ((params[3][0] - epsilon) * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1sy = (p1sy - targetCenterY) / targetDis + targetCenterY;
              JxX[2*i+1][3] = (p1dy - p1sy) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[4][0]) * stopMul, stopMul);
              p1dy = (params[3][0] * tx + (params[4][0] + epsilon) * ty + params[5][0]) / lambda;
              p1dy = (p1dy - targetCenterY) / targetDis + targetCenterY;
              p1sy = (params[3][0] * tx + (params[4][0] - epsilon) * ty + params[5][0]) / lambda;
              p1sy = (p1sy - targetCenterY) / targetDis + targetCenterY;
              JxX[2*i+1][4] = (p1dy - p1sy) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[5][0]) * stopMul, stopMul);
              p1dy = (params[3][0] * tx + params[4][0] * ty + (params[5][0] + epsilon)) / lambda;
              p1dy = (p1dy - targetCenterY) / targetDis + targetCenterY;
              p1sy = (params[3][0] * tx + params[4][0] * ty + (params[5][0] - epsilon)) / lambda;
              p1sy = (p1sy - targetCenterY) / targetDis + targetCenterY;
              JxX[2*i+1][5] = (p1dy - p1sy) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[6][0]) * stopMul, stopMul);
              // Parameters 6 and 7 enter the shared denominator, so both the x and the y row get a
              // derivative, each from the same perturbed lambda.
              double lambdaDPlus = (params[6][0] + epsilon) * tx + params[7][0] * ty + w2;
              double p0dx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambdaDPlus;
              p0dx2 = (p0dx2 - targetCenterX) / targetDis + targetCenterX;
              double p1dy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambdaDPlus;
              p1dy2 = (p1dy2 - targetCenterY) / targetDis + targetCenterY;
              //
              double lambdaDMinus = (params[6][0] - epsilon) * tx + params[7][0] * ty + w2;
              double p0sx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambdaDMinus;
              p0sx2 = (p0sx2 - targetCenterX) / targetDis + targetCenterX;
              double p1sy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambdaDMinus;
              p1sy2 = (p1sy2 - targetCenterY) / targetDis + targetCenterY;
              //
              JxX[2*i  ][6] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][6] = (p1dy2 - p1sy2) / (2d*epsilon);
              //
              epsilon = Math.max(Math.abs(params[7][0]) * stopMul, stopMul);
              lambdaDPlus = params[6][0] * tx + (params[7][0] + epsilon) * ty + w2;
              p0dx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambdaDPlus;
              p0dx2 = (p0dx2 - targetCenterX) / targetDis + targetCenterX;
              p1dy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambdaDPlus;
              p1dy2 = (p1dy2 - targetCenterY) / targetDis + targetCenterY;
              //
              lambdaDMinus = params[6][0] * tx + (params[7][0] - epsilon) * ty + w2;
              p0sx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambdaDMinus;
              p0sx2 = (p0sx2 - targetCenterX) / targetDis + targetCenterX;
              p1sy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambdaDMinus;
              p1sy2 = (p1sy2 - targetCenterY) / targetDis + targetCenterY;
              //
              JxX[2*i  ][7] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][7] = (p1dy2 - p1sy2) / (2d*epsilon);
              // derivative of source distortion coefficient
              epsilon = params[8][0]*stopMul;
              if(epsilon==0){
                  epsilon = stopMul/1;
              }
              // Changing k1 also changes the constant term 1 - k1 - k2, so the whole source factor
              // is rebuilt and the corrected source point, lambda and both outputs are recomputed.
              double lcc0 = 1d - (params[8][0] + epsilon) - params[9][0], lcc1 = params[8][0] + epsilon, lcc2 = params[9][0];
              double ldis = lcc0 + lcc1 * h * h + lcc2 * h * h * h * h;
              tx = ldis * dx + sourceCenterX;
              ty = ldis * dy + sourceCenterY;
              lambda = params[6][0] * tx + params[7][0] * ty + w2;
              p0dx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
              p0dx2 = (p0dx2 - targetCenterX) / targetDis + targetCenterX;
              p1dy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1dy2 = (p1dy2 - targetCenterY) / targetDis + targetCenterY;
              //
              lcc0 = 1d - (params[8][0] - epsilon) - params[9][0]; lcc1 = params[8][0] - epsilon; lcc2 = params[9][0];
              ldis = lcc0 + lcc1 * h * h + lcc2 * h * h * h * h;
              tx = ldis * dx + sourceCenterX;
              ty = ldis * dy + sourceCenterY;
              lambda = params[6][0] * tx + params[7][0] * ty + w2;
              p0sx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
              p0sx2 = (p0sx2 - targetCenterX) / targetDis + targetCenterX;
              p1sy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1sy2 = (p1sy2 - targetCenterY) / targetDis + targetCenterY;
              //
              JxX[2*i  ][8] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][8] = (p1dy2 - p1sy2) / (2d*epsilon);
              // derivative of source distortion coefficient
              epsilon = params[9][0]*stopMul;
              if(epsilon==0){
                  epsilon = stopMul/1;
              }
              lcc0 = 1d - params[8][0] - (params[9][0] + epsilon); lcc1 = params[8][0]; lcc2 = params[9][0] + epsilon;
              ldis = lcc0 + lcc1 * h * h + lcc2 * h * h * h * h;
              tx = ldis * dx + sourceCenterX;
              ty = ldis * dy + sourceCenterY;
              lambda = params[6][0] * tx + params[7][0] * ty + w2;
              p0dx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
              p0dx2 = (p0dx2 - targetCenterX) / targetDis + targetCenterX;
              p1dy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1dy2 = (p1dy2 - targetCenterY) / targetDis + targetCenterY;
              //
              lcc0 = 1d - params[8][0] - (params[9][0] - epsilon); lcc1 = params[8][0]; lcc2 = params[9][0] - epsilon;
              ldis = lcc0 + lcc1 * h * h + lcc2 * h * h * h * h;
              tx = ldis * dx + sourceCenterX;
              ty = ldis * dy + sourceCenterY;
              lambda = params[6][0] * tx + params[7][0] * ty + w2;
              p0sx2 = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
              p0sx2 = (p0sx2 - targetCenterX) / targetDis + targetCenterX;
              p1sy2 = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
              p1sy2 = (p1sy2 - targetCenterY) / targetDis + targetCenterY;
              //
              JxX[2*i  ][9] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][9] = (p1dy2 - p1sy2) / (2d*epsilon);
              //
              // derivative of target distortion coefficient
              epsilon = params[10][0]*stopMul;
              if(epsilon==0){
                  epsilon = stopMul/1;
              }
              // These lines rebuild the unperturbed source correction, because tx and ty were
              // overwritten by the k2 perturbation above.
              lcc0 = 1d - params[8][0] - params[9][0]; lcc1 = params[8][0]; lcc2 = params[9][0];
              ldis = lcc0 + lcc1 * h * h + lcc2 * h * h * h * h;
              tx = ldis * dx + sourceCenterX;
              ty = ldis * dy + sourceCenterY;
              lambda = params[6][0] * tx + params[7][0] * ty + w2;
              double hx = (params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda;
              double hy = (params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda;
              //
              double tcc0 = 1d - (params[10][0] + epsilon) - params[11][0], tcc1 = params[10][0] + epsilon, tcc2 = params[11][0];
              double tdis = tcc0 + tcc1 * targetH * targetH + tcc2 * targetH * targetH * targetH * targetH;
              p0dx2 = (hx - targetCenterX) / tdis + targetCenterX;
              p1dy2 = (hy - targetCenterY) / tdis + targetCenterY;
              //
              tcc0 = 1d - (params[10][0] - epsilon) - params[11][0]; tcc1 = params[10][0] - epsilon; tcc2 = params[11][0];
              tdis = tcc0 + tcc1 * targetH * targetH + tcc2 * targetH * targetH * targetH * targetH;
              p0sx2 = (hx - targetCenterX) / tdis + targetCenterX;
              p1sy2 = (hy - targetCenterY) / tdis + targetCenterY;
              //
              JxX[2*i  ][10] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][10] = (p1dy2 - p1sy2) / (2d*epsilon);
              // derivative of target distortion coefficient
              epsilon = params[11][0]*stopMul;
              if(epsilon==0){
                  epsilon = stopMul/1;
              }
              // Same as above for the target k2, reusing hx and hy.
              tcc0 = 1d - params[10][0] - (params[11][0] + epsilon);tcc1 = params[10][0];tcc2 = params[11][0] + epsilon;
              tdis = tcc0 + tcc1 * targetH * targetH + tcc2 * targetH * targetH * targetH * targetH;
              p0dx2 = (hx - targetCenterX) / tdis + targetCenterX;
              p1dy2 = (hy - targetCenterY) / tdis + targetCenterY;
              //
              tcc0 = 1d - params[10][0] - (params[11][0] - epsilon);tcc1 = params[10][0];tcc2 = params[11][0] - epsilon;
              tdis = tcc0 + tcc1 * targetH * targetH + tcc2 * targetH * targetH * targetH * targetH;
              p0sx2 = (hx - targetCenterX) / tdis + targetCenterX;
              p1sy2 = (hy - targetCenterY) / tdis + targetCenterY;
              //
              JxX[2*i  ][11] = (p0dx2 - p0sx2) / (2d*epsilon);
              JxX[2*i+1][11] = (p1dy2 - p1sy2) / (2d*epsilon);
          }
          //
          if (isCancelled())
            return null;
          //
          // Steepest-descent and Gauss-Newton steps, combined below into a trust region step.
          double[][] JxXt = MatrixOperations.transpose(JxX);
          // JxXtkt is used as the vector g with one entry per parameter, the Jacobian transposed
          // times the residuals.
          double[][] JxXtkt = MatrixOperations.multiplyTransposed(JxXt, kt, null, false, false, true);
          kt = null;
          double[][] JxXtktT = MatrixOperations.transpose(JxXtkt);
          // JxXtktTJxXtkt is g transposed times g, a one-by-one matrix holding the squared length
          // of g.
          double[][] JxXtktTJxXtkt = MatrixOperations.multiplyTransposed(JxXtktT, JxXtkt, null, false, false, true);
          //
          double[][] JxXJxXt = MatrixOperations.multiplyTransposed(JxX, null, JxXt, true, false, true);
          JxX = null;
          JxXt = null;
          // This one-by-one result is g transposed times A times g, the curvature of the cost
          // along g.
          double[][] JxXJxXtJxXtkt = MatrixOperations.multiplyTransposed(JxXtktT, MatrixOperations.multiplyTransposed(JxXJxXt, JxXtkt, null, false, false, true), null, false, false, true);
          //
          // steepest-descent step
          double[][] dp1 = new double[params.length][1];
          // The steepest-descent step is -(g.g / g.A.g) times g, the step length that minimizes
          // the quadratic model along g; the minus sign matches the convention that dp is
          // subtracted from params.
          for(int i = 0; i < params.length; ++i)
              dp1[i][0] = -(JxXtktTJxXtkt[0][0] / JxXJxXtJxXtkt[0][0]) * JxXtkt[i][0];
          JxXtktT = null;
          JxXJxXtJxXtkt = null;
          // dpSqNorm is the squared length of the steepest-descent step and is compared directly
          // with delta.
          double dpSqNorm = GeometryUtils.sumSquaredXNorm(dp1);
          boolean hit = true;
          //
          double[][] invJxXJxXt = MatrixOperations.inverse(JxXJxXt);
          if(invJxXJxXt == null)
            hit = false;
          double[][] dp = new double[params.length][1];
          if(hit) {
            // Gauss-Newton step
            double[][] dp2 = MatrixOperations.multiplyTransposed (invJxXJxXt,JxXtkt,null,false,false,true);
            // The Gauss-Newton step is -(A inverse) g, negated for the same subtraction convention
            // as dp1.
            for(int i = 0; i < params.length; ++i)
                dp2[i][0] = -dp2[i][0];
            //
            // Cancellations of SwingWorker objects must be checked with standard code such as this.
            if (isCancelled())
              return null;
            //
            // Calculate dp based on the trust region constraints.
            if(dpSqNorm >= delta){
                // When the steepest-descent step already exceeds the bound it is scaled down; for
                // example dpSqNorm 0.004 and delta 0.001 give mul 0.25.
                double mul = delta / dpSqNorm;
                for(int i = 0; i < params.length; ++i)
                    dp[i][0] = mul * dp1[i][0];
            }
            else{
                // Otherwise the step moves from dp1 toward the Gauss-Newton step along dp3 = dp2 -
                // dp1, by a fraction set from the remaining bound.
                double[][] dp3 = new double[params.length][1];
                for(int i = 0; i < params.length; ++i)
                    dp3[i][0] = dp2[i][0] - dp1[i][0];
                // mul - 1 is the fraction of dp3 added; for example delta 0.001, dpSqNorm 0.0004
                // and squared dp3 length 0.0012 give mul 1.5, a step halfway between dp1 and dp2;
                // since delta exceeds dpSqNorm here, mul is always above 1.
                double mul = (delta-dpSqNorm) / GeometryUtils.sumSquaredXNorm (dp3) + 1d;
                // The cap at 2 stops the step from passing the Gauss-Newton step, and also catches
                // a zero-length dp3, whose division gives positive infinity.
                if(mul > 2d)
                    mul = 2d;
                for(int i = 0; i < params.length; ++i)
                    dp[i][0] = dp1[i][0] + (mul-1d) * dp3[i][0];
                dp3 = null;
            }
            dp2 = null;
          }
          else{
            //
            // Cancellations of SwingWorker objects must be checked with standard code such as this.
            if (isCancelled())
              return null;
            //
            // Calculate dp based on the trust region constraints.
            if(dpSqNorm >= delta) {
              // Without a Gauss-Newton step only the steepest-descent step can be used, shrunk to
              // the bound when needed.
              double mul = delta / dpSqNorm;
              for (int i = 0; i < params.length; ++i)
                dp[i][0] = mul * dp1[i][0];
            } else {
              // Within the bound the full steepest-descent step is taken unchanged.
              double mul = 1d;
              for (int i = 0; i < params.length; ++i)
                dp[i][0] = mul * dp1[i][0];
            }
          }
          dp1 = null;
          // The predicted reduction f1 is -dp.g - 0.5 dp.A.dp, the decrease the quadratic model
          // expects when params move to params - dp.
          double[][] dpt= MatrixOperations.transpose(dp);
          double[][] dptdf1 = MatrixOperations.multiplyTransposed(dpt,JxXtkt,null,false,false,true);
          double[][] dptdf12 = MatrixOperations.multiplyTransposed (dpt,MatrixOperations.multiplyTransposed(JxXJxXt,dp,null,false,false,true),null,false,false,true);
          JxXtkt = null;
          double f1 = -dptdf1[0][0] - 0.5d * dptdf12[0][0];
          dptdf1 = null;
          dptdf12 = null;
          //
          double[][] dp2 = new double[params.length][params[0].length];
          // dp2 is reused here as the candidate parameter vector, params minus dp, in a new array
          // so params stays untouched until the step is accepted.
          for(int i = 0; i < dp.length; ++i)
            dp2[i][0] = params[i][0] - dp[i][0];
          dp = null;
          //
          // Cancellations of SwingWorker objects must be checked with standard code such as this.
          if (isCancelled())
            return null;
          // The actual reduction f2 is the cost at the current parameters minus the cost at the
          // candidate; both use the same fixed w2, centres and radii.
          double f2 = computeCost(normalizedSourcePoints, normalizedTargetPoints, params, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY, w2, sourceRadius, targetRadius) - computeCost(normalizedSourcePoints, normalizedTargetPoints, dp2, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY, w2, sourceRadius, targetRadius);
          // Accept/reject updates based on standard LM trust region model.
          double f3 = f2 / f1;
          // A ratio above 0.25 means the model predicted at least a quarter of the real gain, so
          // the candidate is accepted and its error measured.
          if(f3 > 0.25) {
            error = computeError(normalizedSourcePoints, normalizedTargetPoints, dp2, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY, w2, sourceRadius, targetRadius);
            // A ratio above 0.75 means the model is reliable in this region, so the bound is
            // doubled for the next iteration.
            if(f3 > 0.75)
                delta *= 2d;
            // params now refers to the candidate array; the next iteration rebuilds residuals and
            // Jacobian from it.
            params = dp2;
            dp2 = null;
            // The fit stops when an accepted step changes the error by less than one part in ten
            // million.
            if(Math.abs((error - prevError) / error) < 1E-7) {
              break;
            }
          } else {
            dp2 = null;
            // A rejected step halves the bound and retries from the same parameters; starting from
            // 0.001 with no accepted step in between, 24 halvings take delta below 1e-10 and end
            // the loop.
            delta /= 2d;
            if(delta < 1E-10) {
              break;
            }
          }
        }
        // compute the final warp
        double[][] warp = { {params[0][0],params[1][0],params[2][0]}, {params[3][0],params[4][0],params[5][0]},{params[6][0],params[7][0],w2} };
        // The fitted matrix maps normalized source to normalized target points, so the full
        // transform is TtargetInverse times warp times Tsource: scale the source, apply the fit,
        // undo the target scale.
        SimpleMatrix finalTransformTarget = new SimpleMatrix(warp);
        SimpleMatrix finalTransform = TtargetInverse.mult(finalTransformTarget);
        finalTransform = finalTransform.mult(Tsource);
        warp = null;
        // Convert the final warp to double[][]
        double[][] normalizedWarp = MatrixOperations.toArray(finalTransform);
        finalTransform = null;
        // denormalized uses the same twelve-row layout as params so computeError can read it.
        double[][] denormalized = new double[params.length][1];
        denormalized[0][0] = normalizedWarp[0][0];
        denormalized[1][0] = normalizedWarp[0][1];
        denormalized[2][0] = normalizedWarp[0][2];
        denormalized[3][0] = normalizedWarp[1][0];
        denormalized[4][0] = normalizedWarp[1][1];
        denormalized[5][0] = normalizedWarp[1][2];
        denormalized[6][0] = normalizedWarp[2][0];
        denormalized[7][0] = normalizedWarp[2][1];
        // w2 now holds the bottom-right entry of the product, no longer the fixed seed value.
        w2 = normalizedWarp[2][2];
        // de-normalize the centers and radii
        sourceCenterX = sourceCenterX / radiusSource;
        sourceCenterY = sourceCenterY / radiusSource;
        targetCenterX = targetCenterX / radiusTarget;
        targetCenterY = targetCenterY / radiusTarget;
        sourceRadius = sourceRadius / radiusSource;
        targetRadius = targetRadius / radiusTarget;
        //
        denormalized[8][0] = params[8][0];
        denormalized[9][0] = params[9][0];
        //
        denormalized[10][0] = params[10][0];
        denormalized[11][0] = params[11][0];
        //
        // the final error is the error measured on the original control points
        normalizedWarp = null;
        // The reported error is measured on the original control points with the denormalized
        // values, so it is in input units, not the normalized units used inside the loop.
        error = computeError(sourcePoints, targetPoints, denormalized, sourceCenterX, sourceCenterY, targetCenterX, targetCenterY, w2, sourceRadius, targetRadius);
        //
        // the first two elements of the return value are ten cell arrays: center x,y, the distortion
        // coefficients 1 - k1 - k2, k1 and k2 (other cells 0) and the radius
        double[][] returnValue = new double[3][];
        // Rows 0 and 1 get ten cells each and row 2 a single cell holding the error.
        returnValue[0] = new double[10];
        returnValue[1] = new double[10];
        returnValue[2] = new double[1];
        returnValue[2][0] = error;
        //
        returnValue[0][0] = sourceCenterX;
        returnValue[0][1] = sourceCenterY;
        // The constant term is stored explicitly so a consumer can read all three coefficients of
        // the polynomial without recomputing it.
        returnValue[0][2] = 1d - denormalized[8][0] - denormalized[9][0];
        returnValue[0][3] = 0d;
        returnValue[0][4] = denormalized[8][0];
        returnValue[0][5] = 0d;
        returnValue[0][6] = denormalized[9][0];
        returnValue[0][7] = 0d;
        returnValue[0][8] = 0d;
        returnValue[0][9] = sourceRadius;
        //
        returnValue[1][0] = targetCenterX;
        returnValue[1][1] = targetCenterY;
        returnValue[1][2] = 1d - denormalized[10][0] - denormalized[11][0];
        returnValue[1][3] = 0d;
        returnValue[1][4] = denormalized[10][0];
        returnValue[1][5] = 0d;
        returnValue[1][6] = denormalized[11][0];
        returnValue[1][7] = 0d;
        returnValue[1][8] = 0d;
        returnValue[1][9] = targetRadius;
        return returnValue;
   }
    // Returns the RMS error of the transformation on the source-target points.
    private static double computeError(double[][] sourcePoints, double[][] targetPoints, double[][] params, double sourceCenterX, double sourceCenterY, double targetCenterX, double targetCenterY, double w2, double sourceRadius, double targetRadius) {
        // The loop runs over sourcePoints.length, so computeWarp's guard keeps the count above 12
        // and the division below never sees zero.
        double error = 0.0;
        // The coefficients are rebuilt from params on each call, so the candidate array and the
        // current array can be evaluated with the same code.
        double cc0 = 1d - params[8][0] - params[9][0], cc1 = params[8][0], cc2 = params[9][0];
        double targetCc0 = 1d - params[10][0] - params[11][0], targetCc1 = params[10][0], targetCc2 = params[11][0];
        for(int i = 0; i < sourcePoints.length; ++i)
        {
            double dx = sourcePoints[i][0] - sourceCenterX;
            double dy = sourcePoints[i][1] - sourceCenterY;
            double h = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
            double dis = cc0 + cc1 * h * h + cc2 * h * h * h * h;
            double tx = dis * dx + sourceCenterX;
            double ty = dis * dy + sourceCenterY;
            //
            dx = targetPoints[i][0] - targetCenterX;
            dy = targetPoints[i][1] - targetCenterY;
            h = Math.sqrt(dx * dx + dy * dy) / targetRadius;
            dis = targetCc0 + targetCc1 * h * h + targetCc2 * h * h * h * h;
            // This is the same model as in computeWarp's residual loop: correct the source, apply
            // the homography with w2, then divide out the target factor.
            double lambda = params[6][0] * tx + params[7][0] * ty + w2;
            double qx = ((params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda - targetCenterX) / dis + targetCenterX;
            double qy = ((params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda - targetCenterY) / dis + targetCenterY;
            //
            double dx2 = targetPoints[i][0] - qx;
            double dy2 = targetPoints[i][1] - qy;
            error += dx2 * dx2 + dy2 * dy2;
        }
        // The result is the root mean square of the point distances; for example two points with
        // squared distances 3 and 5 give sqrt(8 / 2) = 2.
        return Math.sqrt(error / sourcePoints.length);
    }
    // Returns half the sum of squared residuals of the transformation on the source-target points.
    private static double computeCost(double[][] sourcePoints, double[][] targetPoints, double[][] params, double sourceCenterX, double sourceCenterY, double targetCenterX, double targetCenterY, double w2, double sourceRadius, double targetRadius) {
        // The model matches computeError, so the two differ only in how the squared distances are
        // summed up.
        double cc0 = 1d - params[8][0] - params[9][0], cc1 = params[8][0], cc2 = params[9][0];
        double targetCc0 = 1d - params[10][0] - params[11][0], targetCc1 = params[10][0], targetCc2 = params[11][0];
        double error = 0.0;
        for(int i = 0; i < sourcePoints.length; ++i)
        {
            double dx = sourcePoints[i][0] - sourceCenterX;
            double dy = sourcePoints[i][1] - sourceCenterY;
            double h = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
            double dis = cc0 + cc1 * h * h + cc2 * h * h * h * h;
            double tx = dis * dx + sourceCenterX;
            double ty = dis * dy + sourceCenterY;
            //
            dx = targetPoints[i][0] - targetCenterX;
            dy = targetPoints[i][1] - targetCenterY;
            h = Math.sqrt(dx * dx + dy * dy) / targetRadius;
            dis = targetCc0 + targetCc1 * h * h + targetCc2 * h * h * h * h;
            double lambda = params[6][0] * tx + params[7][0] * ty + w2;
            double qx = ((params[0][0] * tx + params[1][0] * ty + params[2][0]) / lambda - targetCenterX) / dis + targetCenterX;
            double qy = ((params[3][0] * tx + params[4][0] * ty + params[5][0]) / lambda - targetCenterY) / dis + targetCenterY;
            //
            double dx2 = targetPoints[i][0] - qx;
            double dy2 = targetPoints[i][1] - qy;
            error = error + dx2 * dx2 + dy2 * dy2;
        }
        // Half the sum of squares matches the quadratic model used for f1; for the same two points
        // with squared distances 3 and 5 this gives 4.
        return 0.5d * error;
    }
    /**
     * SwingWorker calls done after doInBackground has returned or been cancelled, so computeWarp
     * no longer reads these fields; a SwingWorker runs only once, so they are not needed again.
     */
    @Override
    public void done() {
    // When finished, help the garbage collector.
        sourcePoints = null;
        targetPoints = null;
    }
    /**
     * The result is the array from computeWarp, or null when cancelled or no warp was found;
     * callers read it through get.
     */
    @Override
    protected Object doInBackground() {
        return computeWarp();
    }
}
