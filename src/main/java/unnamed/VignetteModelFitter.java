package unnamed;

import static java.lang.Math.exp;
import static java.lang.System.lineSeparator;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Fits a model for the background illumination field (the vignetting).

 Kang-Weiss circular vignetting model without geometric factor, with a linear light pollution,
 fitted to the logarithm of the intensities by a trust-region iteration.
 */
public class VignetteModelFitter extends SwingWorker {

    /** Data. Each row holds the x and y position and the background level.*/
    private double[][] points;
    /** Image width. */
    private int width;
    /** Image height. */
    private int height;
    private double residual;
    private double[] residuals;
    private String modelName;
    /** Initial model parameters; element 0 seeds A, element 3 seeds B (see {@link #fit()}). */
    private double[][] initialParams;
    private String report;

    protected VignetteModelFitter(double[][] points, int width, int height, double[][] initialParams) {
        this.points = points;
        this.width = width;
        this.height = height;
        this.initialParams = initialParams;
    }

    protected String getModelName() {

        return modelName;
    }

    /** Text report of the fitted parameters.
     *
     * @return report, null before the fit has finished
     */
    public String getReport() {

        return report;
    }

    /**  Computes model on relative intension in a grid of points X and Y.
     *
     * @param minX minimum X of the region
     * @param maxX maximum X of the region (exclusive)
     * @param minY minimum Y of the region
     * @param maxY maximum Y of the region (exclusive)
     * @param params model parameters {@see fit}
     * @return three objects encapsulated in Object, the first being a double array
     * with relative intensities, the second a minimum value (double),
     * the third a maximum value (double)
     */
    public static Object[] modelGrid(int minX, int maxX, int minY, int maxY, double[][] params) {

        Object[] results = new Object[3];
        double[] model = null;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double backgroundLevel;
        int height, width;
        height = maxY - minY;
        width = maxX - minX;

        // Row-major layout, index x + y * width relative to minX and minY. If max is less than min
        // the size can be negative and allocation throws. With an empty region, min stays
        // +infinity and max stays -infinity.
        model = new double[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            double dy = (y + minY - params[5][0]);
            for (int x = 0; x < width; x++) {
                int point = x + row;
                double dx = (x + minX - params[4][0]);

                // Linear light pollution exp(A + C x + D y), evaluated at absolute pixel positions
                // while r is measured from the centre (params 4 and 5).
                double lp = exp(params[0][0] + params[2][0] * (x + minX) + params[3][0] * (y + minY));
                backgroundLevel = params[1][0] * dx * dx + params[1][0] * dy * dy;
                // Kang-Weiss factor without geometric term. For example, B r^2 = 4 gives a = 2, so
                // the value is lp / 4.
                double a = 1 + (backgroundLevel) / 4;
                double gridValue = lp / (a * a);
                model[point] = gridValue;
                if (gridValue < min) {
                    min = gridValue;
                }
                if (gridValue > max) {
                    max = gridValue;
                }

            }
        }

        results[0] = model;
        results[1] = min;
        results[2] = max;
        return results;
    }

    /**  Gives back darkest background level.
     *
     * @param params model parameters {@see fit}
     * @return darkest background level in the model
     */
    public static double backgroundLevel(double[][] params) {
        // Only exp(A), without the linear or vignetting terms.
        double result = exp(params[0][0]);

        return result;
    }

    protected double getResidual() {

        return residual;

    }

    /** Goodness of fit for each light source.
     *
     * @return array with distance of each point from model
     */
    protected double[] getResiduals() {

        return residuals;

    }

    /** Vignette model fitting.
     *
     * The model of the log intensity is A + C x + D y + log(1 / (1 + B r^2 / 4)^2),
     * r being the distance from the centre (x0, y0); the background level is exp(A).
     *
     * @return array with model parameters A, B, C, D, x0, y0,
     * or null if the task has been cancelled
     */
    protected double[][] fit() {

        // Math.min(1, 100) is 1, so progress is reported as 1 percent.
        setProgress(Math.min(1, 100));

        if (isCancelled()) {
            return null;
        }

        /* Number of fitted parameters of the model*/
        int ma = 4;
        int maxItP = 10000;
        double dStopCrit = 1e-5;
        double seedLambda = 0.0001;
        double[][] arParam = new double[ma][1];

        int n = points.length;
        double[][] duplicatePoints = new double[n][3];
        double[] logI = new double[n];

        for (int i = 0; i < logI.length; i++) {
            // Intensities must be positive: zero gives negative infinity and a negative value
            // gives NaN, and either spoils the fit.
            logI[i] = Math.log(points[i][2]);
        }

        double logMax = StatisticsUtils.max(logI);
        double rms2 = Math.sqrt(2.d);
        double[] moyenne = VignetteFitWorker.centerOf(width, height);
        double dbMeanDistToCog = VignetteFitWorker.meanDistance(duplicatePoints, moyenne);
        // scale factor of the point coordinates
        double dpoints = rms2 / dbMeanDistToCog;

        for (int i = 0; i < n; i++) {
            duplicatePoints[i][0] = points[i][0] * dpoints;
            duplicatePoints[i][1] = points[i][1] * dpoints;
            duplicatePoints[i][2] = Math.log(points[i][2]);
        }

        double initialA = initialParams[0][0];
        arParam[0][0] = initialA;

        // weights of the points by their log intensity, not used by the fit
        double logMin = StatisticsUtils.min(logI);
        double[][] weights = new double[n][n];
        for (int i = 0; i < n; i++) {
            weights[i][i] = Math.pow(1.0 - (logI[i] - logMin) / (logMax - logMin), 2.0);
        }

        // The vignetting centre is the image centre in scaled coordinates. It is held fixed and is
        // not one of the four fitted parameters.
        double wProbCurvatureX = moyenne[0] * dpoints;
        double wProbCurvatureY = moyenne[1] * dpoints;
        // r^2 scales by dpoints squared, so B is divided by it here to keep B r^2 unchanged. The
        // end of the fit multiplies it back.
        double initialB = initialParams[3][0] / (dpoints * dpoints);
        arParam[1][0] = initialB;
        // C and D start slightly off zero so that their relative difference steps are not zero.
        arParam[2][0] = 0.00001;
        arParam[3][0] = 0.00001;

        double error = rmsResidual(duplicatePoints, arParam, wProbCurvatureX, wProbCurvatureY);
        // step of the numerical derivatives
        double step = dStopCrit;
        // trust region radius
        double alamda = seedLambda;

        for (int iter = 0; iter < maxItP; iter++) {
            double previousError = error;

            // residuals of the log intensities
            double dztemp[][] = new double[n][1];
            for (int i = 0; i < n; i++) {
                double dx = duplicatePoints[i][0] - wProbCurvatureX;
                double dy = duplicatePoints[i][1] - wProbCurvatureY;
                double distance = arParam[1][0] * dx * dx + arParam[1][0] * dy * dy;
                double dymodel = arParam[0][0] + arParam[2][0] * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                dztemp[i][0] = duplicatePoints[i][2] - dymodel;
            }

            // Jacobian by central differences
            double dytemp[][] = new double[n][ma];
            for (int i = 0; i < n; i++) {
                double dx = duplicatePoints[i][0] - wProbCurvatureX;
                double dy = duplicatePoints[i][1] - wProbCurvatureY;
                double distance = arParam[1][0] * dx * dx + arParam[1][0] * dy * dy;

                // Difference step relative to the parameter value. A zero parameter would give a
                // zero step and a division by zero, so the seed value is used instead. If the seed
                // is zero too, the derivative is NaN.
                double drs = arParam[0][0] * step;
                if (drs == 0.) {
                    drs = step * initialA;
                }

                double dbpint = arParam[0][0] + drs + arParam[2][0] * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                double dbppint = arParam[0][0] - drs + arParam[2][0] * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                dytemp[i][0] = (dbpint - dbppint) / (2. * drs);

                drs = arParam[1][0] * step;
                if (drs == 0.) {
                    drs = step * initialB;
                }

                distance = (arParam[1][0] + drs) * dx * dx + (arParam[1][0] + drs) * dy * dy;
                double dquadint = arParam[0][0] + arParam[2][0] * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                distance = (arParam[1][0] - drs) * dx * dx + (arParam[1][0] - drs) * dy * dy;
                double ddddint = arParam[0][0] + arParam[2][0] * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));

                dytemp[i][1] = (dquadint - ddddint) / (2. * drs);

                drs = arParam[2][0] * step;
                // C and D fall back to an absolute step of step * 0.001 when they are exactly
                // zero.
                if (drs == 0.) {
                    drs = step * 0.001;
                }

                distance = arParam[1][0] * dx * dx + arParam[1][0] * dy * dy;

                double Wx = arParam[0][0] + (arParam[2][0] + drs) * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                double Wy = arParam[0][0] + (arParam[2][0] - drs) * duplicatePoints[i][0] + arParam[3][0] * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                dytemp[i][2] = (Wx - Wy) / (2. * drs);

                drs = arParam[3][0] * step;
                if (drs == 0.) {
                    drs = step * 0.001;
                }

                double modelPlusD = arParam[0][0] + arParam[2][0] * duplicatePoints[i][0] + (arParam[3][0] + drs) * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                double modelMinusD = arParam[0][0] + arParam[2][0] * duplicatePoints[i][0] + (arParam[3][0] - drs) * duplicatePoints[i][1]
                        + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
                dytemp[i][3] = (modelPlusD - modelMinusD) / (2. * drs);
            }

            if (isCancelled()) {
                return null;
            }

            double jacobianT[][] = MatrixOperations.transpose(dytemp);
            // gradient
            double gradient[][] = MatrixOperations.multiplyTransposed(jacobianT, dztemp, null, false, false, true);

            double gradientT[][] = MatrixOperations.transpose(gradient);
            double ralpha[][] = MatrixOperations.multiplyTransposed(gradientT, gradient, null, false, false, true);

            // approximated Hessian
            double hessian[][] = MatrixOperations.multiplyTransposed(dytemp, null, jacobianT, true, false, true);
            dytemp = null;
            jacobianT = null;

            double ralpha2[][] = MatrixOperations.multiplyTransposed(gradientT,
                    MatrixOperations.multiplyTransposed(hessian, gradient, null, false, false, true), null, false, false, true);
            gradientT = null;

            // Step length along the gradient that minimises the quadratic model, g'g / g'Hg. It is
            // infinite or NaN when g'Hg is zero.
            double maxAlphaResult = ralpha[0][0] / ralpha2[0][0];

            // steepest descent step
            double palpha[][] = new double[arParam.length][1];
            for (int i = 0; i < arParam.length; i++) {

                palpha[i][0] = -maxAlphaResult * gradient[i][0];

            }
            ralpha = null;
            ralpha2 = null;

            double magOfUpdateSq = GeometryUtils.sumSquaredXNorm(palpha);

            boolean isThereAlphaPrime = true;
            // A null result means the approximated Hessian could not be inverted. The step then
            // comes only from steepest descent.
            double[][] minusAlpha = MatrixOperations.inverse(hessian);

            if (minusAlpha == null) {
                isThereAlphaPrime = false;
            }

            double alpha[][] = new double[arParam.length][1];

            double brackScaledDouble;
            if (isThereAlphaPrime == true) {
                // Gauss-Newton step
                double alphaPrime[][] = MatrixOperations.multiplyTransposed(minusAlpha, gradient, null, false, false, true);
                for (int i = 0; i < arParam.length; i++) {
                    alphaPrime[i][0] = -alphaPrime[i][0];
                }

                if (isCancelled()) {
                    return null;
                }

                // The radius is compared with the squared length of the steepest-descent step.
                // When that step reaches it, the step is shrunk by alamda / magOfUpdateSq and the
                // Gauss-Newton step is ignored.
                if (magOfUpdateSq >= alamda) {
                    brackScaledDouble = alamda / magOfUpdateSq;
                    for (int i = 0; i < arParam.length; i++) {
                        alpha[i][0] = brackScaledDouble * palpha[i][0];
                    }

                } else {
                    double brack1[][] = new double[arParam.length][1];
                    for (int i = 0; i < arParam.length; i++) {
                        brack1[i][0] = alphaPrime[i][0] - palpha[i][0];
                    }
                    // Dogleg interpolation from the steepest-descent step toward the Gauss-Newton
                    // step. The factor is capped at 2, and at 2 alpha equals alphaPrime exactly.
                    // For example, a factor of 1.5 lands halfway between the two steps.
                    brackScaledDouble = (alamda - magOfUpdateSq) / GeometryUtils.sumSquaredXNorm(brack1) + 1.0;
                    if (brackScaledDouble > 2) {
                        brackScaledDouble = 2;
                    }

                    for (int i = 0; i < arParam.length; i++) {
                        alpha[i][0] = palpha[i][0] + (brackScaledDouble - 1.0) * brack1[i][0];
                    }
                    brack1 = null;
                }
                alphaPrime = null;

            } else {

                if (isCancelled()) {
                    return null;
                }

                if (magOfUpdateSq >= alamda) {
                    brackScaledDouble = alamda / magOfUpdateSq;
                    for (int i = 0; i < arParam.length; i++) {
                        alpha[i][0] = brackScaledDouble * palpha[i][0];
                    }
                } else {

                    // Inside the radius the whole steepest-descent step is taken.
                    brackScaledDouble = 1.0;
                    for (int i = 0; i < arParam.length; i++) {
                        alpha[i][0] = brackScaledDouble * palpha[i][0];
                    }
                }

            }

            double alphaT[][] = MatrixOperations.transpose(alpha);

            double linearTerm[][] = MatrixOperations.multiplyTransposed(alphaT, gradient, null, false, false, true);
            double quadraticTerm[][] = MatrixOperations.multiplyTransposed(alphaT,
                    MatrixOperations.multiplyTransposed(hessian, alpha, null, false, false, true), null, false, false, true);

            // predicted reduction of the cost
            double pred = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];
            alphaT = null;
            gradient = null;
            hessian = null;
            linearTerm = null;
            quadraticTerm = null;

            double cmat[][] = new double[arParam.length][arParam[0].length];
            for (int i = 0; i < alpha.length; i++) {

                // Candidate parameters. They are only compared against the current ones and are
                // adopted only when rho exceeds 0.25.
                cmat[i][0] = arParam[i][0] - alpha[i][0];

            }

            minusAlpha = null;

            // isCancelled() determines whether the task has been cancelled. Tasks can be cancelled by
            // invoking cancel(true).  This method should be invoked periodically by the worker to check whether
            // the worker should terminate.
            if (isCancelled()) {
                return null;
            }

            double check1 = computeCost(duplicatePoints, arParam, wProbCurvatureX, wProbCurvatureY);
            // Both costs are computed on the scaled points, the same space as pred.
            double check2 = computeCost(duplicatePoints, cmat, wProbCurvatureX, wProbCurvatureY);
            // Ratio of actual to predicted cost reduction. Above 0.25 the candidate is accepted,
            // and above 0.75 the trust radius doubles. Otherwise the candidate is dropped and the
            // radius halves, and the loop ends once the radius falls below 1e-10.
            double rho = (check1 - check2) / pred;
            if (rho > 0.25) {
                error = rmsResidual(duplicatePoints, cmat, wProbCurvatureX, wProbCurvatureY);
                if (rho > 0.75) {
                    alamda = alamda * 2.;
                }
                arParam = cmat;
                cmat = null;
                String beta = " beta ";
                for (int i = 0; i < arParam.length; i++) {
                    beta = beta + " " + arParam[i][0];
                }

                // Relative change of the RMS error, and the fit stops below 1e-5. If the error is
                // exactly zero the ratio is NaN or infinite, the test fails and iteration
                // continues.
                double change = Math.abs((error - previousError) / error);

                if (change < 1e-5) {
                    break;
                }

            } else {
                cmat = null;
                alamda = alamda / 2.;
                if (alamda < 1e-10) {
                    break;
                }
            }
        }

        // undo the scaling of the coordinates
        arParam[1][0] = arParam[1][0] * dpoints * dpoints;
        arParam[2][0] = arParam[2][0] * dpoints;
        arParam[3][0] = arParam[3][0] * dpoints;
        // The centre goes back to pixel coordinates, so the residuals and output refer to the
        // original image.
        wProbCurvatureX /= dpoints;
        wProbCurvatureY /= dpoints;

        for (int hm = 0; hm < duplicatePoints.length; hm++) {
            duplicatePoints[hm][0] = duplicatePoints[hm][0] / dpoints;
            duplicatePoints[hm][1] = duplicatePoints[hm][1] / dpoints;
        }

        residual = rmsResidual(duplicatePoints, arParam, wProbCurvatureX, wProbCurvatureY);
        residuals = computeResiduals(duplicatePoints, arParam, wProbCurvatureX, wProbCurvatureY);

        modelName = "Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution";

        report = "grad x " + ScientificFormat.formatFixedWidth(arParam[2][0], 9) + // C
                " grad y " + ScientificFormat.formatFixedWidth(arParam[3][0], 9) + lineSeparator() + // D
                "bg " + ScientificFormat.formatFixedWidth(exp(arParam[0][0]), 9) + lineSeparator() +// A
                "r^2 x,y " + ScientificFormat.formatFixedWidth(arParam[1][0], 9); // B

        String strParConv = "";
        for (int i = 0; i < arParam.length; i++) {
            strParConv = strParConv + " " + arParam[i][0];
        }

        double[][] output = null;
        int i = 0;
        // Six rows, A, B, C, D, x0, y0, in the order modelGrid reads them. Indices 4 and 5 are the
        // centre.
        output = new double[arParam.length + 2][1];

        while (i < arParam.length) {
            output[i][0] = arParam[i][0];

            i++;
        }
        output[output.length - 2][0] = wProbCurvatureX;
        output[output.length - 1][0] = wProbCurvatureY;

        return output;
    }

    /** Root Mean Square error of the regression model on the log intensities.
     *
     * @param dublicatePt points with x, y and log intensity
     * @param arrParam model parameters A, B, C, D
     * @param initialx0 x coordinate of the centre
     * @param initialy0 y coordinate of the centre
     * @return root mean square of the residuals
     */
    private static double rmsResidual(double[][] dublicatePt, double[][] arrParam, double initialx0, double initialy0) {

        int pointsNo = dublicatePt.length;
        double dist = 0;
        double intPred;
        double resd;
        for (int i = 0; i < pointsNo; i++) {

            double dx = dublicatePt[i][0] - initialx0;
            double dy = dublicatePt[i][1] - initialy0;
            double distance = arrParam[1][0] * dx * dx + arrParam[1][0] * dy * dy;
            intPred = arrParam[0][0] + arrParam[2][0] * dublicatePt[i][0] + arrParam[3][0] * dublicatePt[i][1]
                    + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));
            resd = (dublicatePt[i][2] - intPred);
            dist += resd * resd;

        }
        // With no points this is 0 / 0, which gives NaN.
        return Math.sqrt(dist / pointsNo);
    }

    /** Half of the sum of the squared residuals.
     *
     * @param dublicatePt points with x, y and log intensity
     * @param arrParam model parameters A, B, C, D
     * @param initialx0 x coordinate of the centre
     * @param initialy0 y coordinate of the centre
     * @return cost of the model
     */
    private static double computeCost(double[][] dublicatePt, double[][] arrParam, double initialx0, double initialy0) {

        int pointsNo = dublicatePt.length;

        double fj = 0.;
        double f1j;
        double eCost = 0.;
        for (int i = 0; i < pointsNo; i++) {
            double dx = dublicatePt[i][0] - initialx0;
            double dy = dublicatePt[i][1] - initialy0;
            double distance = arrParam[1][0] * dx * dx + arrParam[1][0] * dy * dy;
            f1j = arrParam[0][0] + arrParam[2][0] * dublicatePt[i][0] + arrParam[3][0] * dublicatePt[i][1]
                    + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));

            fj = (dublicatePt[i][2] - f1j);
            eCost += fj * fj;
        }
        // The factor 0.5 matches the 0.5 in the predicted reduction, so that rho compares like
        // with like.
        return .5 * eCost;
    }

    /** Residual of each point from the regression model.
     *
     * @param dublicatePt points with x, y and log intensity
     * @param arrParam model parameters A, B, C, D
     * @param initialx0 x coordinate of the centre
     * @param initialy0 y coordinate of the centre
     * @return difference of each log intensity from the model
     */
    private static double[] computeResiduals(double[][] dublicatePt, double[][] arrParam, double initialx0, double initialy0) {

        int pointsNo = dublicatePt.length;
        double residualscalar;
        double[] pointsResiduals = new double[pointsNo];

        for (int i = 0; i < pointsNo; i++) {
            double dx = dublicatePt[i][0] - initialx0;
            double dy = dublicatePt[i][1] - initialy0;
            double distance = arrParam[1][0] * dx * dx + arrParam[1][0] * dy * dy;
            residualscalar = arrParam[0][0] + arrParam[2][0] * dublicatePt[i][0] + arrParam[3][0] * dublicatePt[i][1]
                    + Math.log(1. / ((1 + distance / 4.) * (1 + distance / 4.)));

            // The residual is in log intensity, so 0.1 means the data is about 10.5 percent above
            // the model.
            double residual = (dublicatePt[i][2] - residualscalar);
            pointsResiduals[i] = residual;
        }
        return pointsResiduals;
    }

    @Override
    public void done() {

        // If the worker thread terminated abnormally, recover the cause
        try {
            get();
        } // Handle any exceptions thrown in background thread.
        catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // Failures of the background computation surface here on the event thread, which is
            // where done() runs.
            WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissNoGFLinearLP"));
        } // The task has been cancelled.
        catch (CancellationException e) {
        }
        // Inputs are released after the fit. A second run on this instance would find them null.
        points = null;

        initialParams = null;
    }

    @Override
    protected Object doInBackground() {
        double[][] fit;
        fit = fit();
        return fit;
    }
}
