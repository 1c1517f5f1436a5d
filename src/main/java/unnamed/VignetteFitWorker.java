/*
 * Fits a vignetting model to sampled (x, y, intensity) points on a background thread, then
 * evaluates the fitted surface over pixel ranges. fitModel first fits a six-parameter Gaussian in
 * log-intensity space: a peak level, the centre x and y, and three quadratic coefficients. It uses
 * a dogleg trust-region loop in rescaled coordinates and then scales the result back to pixels.
 * Depending on the sample count and fitQualityFlag, it may pass those parameters to one further
 * fitting worker, wait for it, and take over that worker's parameters, residuals, model name and
 * report. evaluateGrid and evaluatePoint dispatch on the model name, and getValueRange returns the
 * extremes recorded by the latest evaluateGrid call.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A raw SwingWorker whose result is the fitted parameter array, or null once cancellation is seen
 * at one of fitModel's checkpoints.
 */
public class VignetteFitWorker extends SwingWorker
{
    /**
     * Rows are read as [x, y, intensity] in pixel coordinates; intensities go through Math.log, so
     * a zero intensity becomes negative infinity and a negative one NaN inside the fit.
     */
    private double[][] samples;
    /**
     * Image size sets the coordinate scaling, the image centre and the starting quadratic
     * coefficients of the Gaussian fit.
     */
    private int imageWidth, imageHeight;
    /**
     * RMS of the residuals from the final fit; for the Gaussian result these are differences of
     * natural-log intensities.
     */
    private double rmsResidual;
    private double[] residualsAtPoints;
    private String modelName;
    /**
     * Selects the follow-up fit when at least 8 samples exist. 1 runs VignetteModelFitter and 2
     * runs KangWeissVignetteFitter. 3 runs EllipticalGeometryWorker above 26 samples and
     * KangWeissVignetteFitter otherwise. Any other value runs KangWeissVignetteFitter only up to
     * 26 samples and keeps the Gaussian above that.
     */
    private int fitQualityFlag;
    /**
     * Written only from a follow-up fitter's report, so it stays null when the Gaussian result is
     * kept.
     */
    private String reportText;


    /**
     * Stores the arrays by reference; no fitting happens until the worker executes.
     */
    public VignetteFitWorker(double[][] samples, int imageWidth, int imageHeight, int fitQualityFlag)
    {
        this.samples = samples;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.fitQualityFlag = fitQualityFlag;
    }

    /**
     * Drops the samples, residuals and model name; rmsResidual, reportText and the last value
     * range stay readable.
     */
    public void clearData()
    {
        residualsAtPoints = null;
        samples = null;
        modelName = null;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getModelDescription()
    {
        return reportText;
    }

    /**
     * Extremes of the last evaluateGrid call; both stay 0.0 until one of its recognised branches
     * runs.
     */
    private double screenMin;
    private double screenMax;

    /**
     * Fills a row-major array over the half-open ranges [xMin, xMax) by [yMin, yMax) and records
     * its minimum and maximum for getValueRange. The Gaussian branch is computed here; the other
     * three names delegate to static evaluators. An unrecognised name returns null and leaves the
     * previous range untouched.
     */
    public double[] evaluateGrid(int xMin, int xMax, int yMin, int yMax, double[][] modelParameters, String modelName)
    {
        double[] gridValues = null;

        if (modelName.equals("Gaussian approximation of Kang-Weiss vignetting model"))
        {
            // Opposite infinities let the first pixel set both bounds.
            screenMin = Double.POSITIVE_INFINITY;
            screenMax = Double.NEGATIVE_INFINITY;
            // Example: xMin=0, xMax=4, yMin=10, yMax=12 gives 8 values, and pixel (2, 11) lands at
            // index 2 + (11-10)*4 = 6.
            int totalPixels = (yMax - yMin) * (xMax - xMin);
            gridValues = new double[totalPixels];

            // Parameter 0 is a natural-log peak, so exp gives the intensity at the fitted centre;
            // the parameters must be in pixel units, as fitModel leaves them.
            double brightness = Math.exp(modelParameters[0][0]);

            for (int y = 0; y < (yMax - yMin); y++)
            {
                int yStride = y * (xMax - xMin);
                // Loop indices are offsets from yMin and xMin, so they are added back to get
                // absolute pixel positions relative to the centre.
                double dy = (y + yMin) - modelParameters[2][0];

                for (int x = 0; x < (xMax - xMin); x++)
                {
                    int idx = x + yStride;
                    double dx = (x + xMin) - modelParameters[1][0];
                    // Exponentiated form of the log-space model: p3=p5=0.001 and p4=0 at dx=10,
                    // dy=0 give brightness*exp(-0.05), about 0.951*brightness.
                    gridValues[idx] = brightness * Math.exp(-(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2);

                    if (gridValues[idx] < screenMin)
                    {
                        screenMin = gridValues[idx];
                    }

                    if (gridValues[idx] > screenMax)
                    {
                        screenMax = gridValues[idx];
                    }
                }
            }
        }

        else if (modelName.equals("Kang-Weiss elliptical vignetting model without geometric factor"))
        {
            // The casts require element 0 to be the value array and elements 1 and 2 to be boxed
            // Double minimum and maximum.
            Object[] result = KangWeissVignetteFitter.evaluateModelGrid(xMin, xMax, yMin, yMax, modelParameters);
            gridValues = (double[]) result[0];
            screenMin = (Double) result[1];
            screenMax = (Double) result[2];
        }
        else if (modelName.equals("Kang-Weiss elliptical vignetting model with geometric factor"))
        {
            Object[] result = EllipticalGeometryWorker.evaluateModelGrid(xMin, xMax, yMin, yMax, modelParameters);
            gridValues = (double[]) result[0];
            screenMin = (Double) result[1];
            screenMax = (Double) result[2];
        }
        else if (modelName.equals("Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution"))
        {
            Object[] result = VignetteModelFitter.modelGrid(xMin, xMax, yMin, yMax, modelParameters);
            gridValues = (double[]) result[0];
            screenMin = (Double) result[1];
            screenMax = (Double) result[2];
        }

        return gridValues;
    }

    /**
     * Returns one representative level of the named model; an unrecognised name yields 0.
     */
    public double evaluatePoint(double[][] modelParameters, String modelName)
    {
        double pointValue = 0;

        if (modelName.equals("Gaussian approximation of Kang-Weiss vignetting model"))
        {
            // Value of the Gaussian at its centre, where the quadratic term vanishes.
            pointValue = Math.exp(modelParameters[0][0]);
        }
        else if (modelName.equals("Kang-Weiss elliptical vignetting model without geometric factor"))
        {
            pointValue = KangWeissVignetteFitter.getBackgroundLevel(modelParameters);
        }
        else if (modelName.equals("Kang-Weiss elliptical vignetting model with geometric factor"))
        {
            pointValue = EllipticalGeometryWorker.getBackgroundLevel(modelParameters);
        }
        else if (modelName.equals("Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution"))
        {
            pointValue = VignetteModelFitter.backgroundLevel(modelParameters);
        }

        return pointValue;
    }

    /**
     * Builds a new two-element array [min, max] from the range of the last evaluateGrid call.
     */
    public double[] getValueRange()
    {
        double[] result = new double[2];
        result[0] = screenMin;
        result[1] = screenMax;

        return result;
    }

    public double getResidual()
    {
        return rmsResidual;
    }

    public double[] getPointResiduals()
    {
        return residualsAtPoints;
    }

    /**
     * Integer division happens before widening, so odd sizes round down: 101 by 75 gives (50.0,
     * 37.0).
     */
    protected static double[] centerOf(int widthPixels, int heightPixels)
    {
        double[] centerPoint = new double[2];
        centerPoint[0] = widthPixels / 2;
        centerPoint[1] = heightPixels / 2;

        return centerPoint;
    }

    /**
     * Averages the Euclidean distances from each point's first two columns to referencePoint; an
     * empty array gives 0/0, which is NaN.
     */
    protected static double meanDistance(double[][] points, double[] referencePoint)
    {
        double sumDistances = 0;

        for (int i = 0; i < points.length; i++)
        {
            double dx = points[i][0] - referencePoint[0];
            double dy = points[i][1] - referencePoint[1];
            sumDistances += Math.sqrt(dx * dx + dy * dy);
        }

        return sumDistances / points.length;
    }

    /**
     * Runs the Gaussian fit and then at most one follow-up fit. It reads samples, imageWidth,
     * imageHeight and fitQualityFlag. It writes rmsResidual, residualsAtPoints, modelName and,
     * after a follow-up, reportText.
     */
    protected double[][] fitModel()
    {
        // Math.min(1, 100) is 1, so progress shows 1 percent before any work starts.
        setProgress(Math.min(1, 100));

        if (isCancelled())
        {
            return null;
        }

        // model initializations
        int parameterCount = 6;
        // Trust-region radius carried across iterations: doubled after very good steps and halved
        // after rejected ones.
        double deltaLambda = 0.0001d;
        double[][] modelParameters = new double[parameterCount][1];
        int dataPointCount = samples.length;
        double[][] initParameters;
        
        // Relative step for the central-difference derivatives in the Jacobian.
        double epsilon = 1e-5;

        // transform pixel coordinates to mitigate numeric problems in matrix operations
        double[][] transformedPoints = new double[dataPointCount][3];
        // Fitting log intensities makes the model linear in parameter 0 and quadratic in the
        // offsets from the centre.
        double[] logIntensities = new double[dataPointCount];

        for (int i = 0; i < dataPointCount; i++)
        {
            logIntensities[i] = Math.log(samples[i][2]);
        }

        // The largest log intensity becomes the starting peak level and the fallback derivative
        // scale for parameter 0.
        double maxLogIntensity = StatisticsUtils.max(logIntensities);

        // determine required scaling factor
        double goalRmsDistance = Math.sqrt(2);
        double[] centerPoint = centerOf(imageWidth, imageHeight);
        // transformedPoints still holds only zeros here, so this is the distance from the origin
        // to the image centre. For 100 by 60 that is sqrt(50²+30²), about 58.31, giving
        // scalingFactor about 0.02425, which puts the corner at sqrt(2) from the scaled centre.
        double meanDistance = meanDistance(transformedPoints, centerPoint);
        double scalingFactor = goalRmsDistance / meanDistance;

        // transform points (keeping the positions of the edges of the image always on a circle with radius sqrt(2))
        for (int i = 0; i < dataPointCount; i++)
        {
            // Only x and y are scaled; the third column is the log intensity the model is fitted
            // against.
            transformedPoints[i][0] = samples[i][0] * scalingFactor;
            transformedPoints[i][1] = samples[i][1] * scalingFactor;
            transformedPoints[i][2] = Math.log(samples[i][2]);
        }

        // initial model parameters
        modelParameters[0][0] = maxLogIntensity;

        double minLogIntensity = StatisticsUtils.min(logIntensities);

        // construct weighting matrix, giving faint pixels the larger weights
        double[][] weightingMatrix = new double[dataPointCount][dataPointCount];

        for (int i = 0; i < dataPointCount; i++)
        {
            // weighting factor in range [0.0, 1.0]
            weightingMatrix[i][i] = Math.pow(1 - (logIntensities[i] - minLogIntensity) / (maxLogIntensity - minLogIntensity), 2);
        }

        initParameters = null;

        // The starting centre is the scaled image centre; in the 100 by 60 example, (50, 30)
        // becomes about (1.213, 0.728).
        modelParameters[1][0] = centerPoint[0] * scalingFactor;
        modelParameters[2][0] = centerPoint[1] * scalingFactor;
        // These starting coefficients drop the log intensity by 0.25 at half the image width:
        // 0.5/(w·s/2)² times (w·s/2)² is 0.5, halved in the model to 0.25. In the example the
        // value is about 0.34.
        modelParameters[3][0] = 0.5 / ((imageWidth * scalingFactor / 2) * (imageWidth * scalingFactor / 2));
        modelParameters[4][0] = 0.5 / ((imageWidth * scalingFactor / 2) * (imageHeight * scalingFactor / 2));
        modelParameters[5][0] = 0.5 / ((imageHeight * scalingFactor / 2) * (imageHeight * scalingFactor / 2));

        // compute initial measure of fit
        double previousRmsError;
        // RMS in scaled coordinates; previousRmsError and currentError feed the relative-change
        // stop test.
        double currentError = rootMeanSquareError(transformedPoints, modelParameters);
        previousRmsError = currentError;

        // start trust region (dogleg) iterations
        for (int iteration = 0; iteration < 10000; iteration++)
        {
            // Snapshot taken before this iteration, so an accepted step is compared against the
            // error it started from.
            previousRmsError = currentError;

            // do some initializations
            double[][] residualsVector = new double[dataPointCount][1];
            // Columns hold derivatives of the prediction, not of the residual, so the gradient
            // built from them points against the cost gradient and every step is later subtracted
            // from the parameters.
            double[][] jacobian = new double[dataPointCount][parameterCount];

            // compute residuals vector
            for (int i = 0; i < dataPointCount; i++)
            {
                double dx = transformedPoints[i][0] - modelParameters[1][0];
                double dy = transformedPoints[i][1] - modelParameters[2][0];
                double deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                double predictedValue = modelParameters[0][0] + deltaEta;
                // Observed minus predicted log intensity; half the sum of these squared is the
                // cost the loop minimises.
                residualsVector[i][0] = transformedPoints[i][2] - predictedValue;
            }

            // compute Jacobian matrix (first partial derivatives for all model
            // parameters)
            for (int i = 0; i < dataPointCount; i++)
            {
                double dx = transformedPoints[i][0] - modelParameters[1][0];
                double dy = transformedPoints[i][1] - modelParameters[2][0];
                double deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;

                // The step is relative to the parameter, e.g. 1.2e-5 for a value of 1.2. A
                // parameter of exactly 0 uses a scale taken from its starting value instead, so
                // the division by 2*step stays defined.
                double step = modelParameters[0][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * maxLogIntensity;
                }

                double forward = (modelParameters[0][0] + step) + deltaEta;
                double backward = (modelParameters[0][0] - step) + deltaEta;
                // The prediction is linear in parameter 0, so this quotient is 1 up to rounding.
                jacobian[i][0] = (forward - backward) / (2 * step);

                step = modelParameters[1][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * (centerPoint[0] * scalingFactor);
                }

                // dx is shifted here and restored in the parameter-2 block; the reuse of dx and dy
                // across these blocks depends on this order.
                dx = transformedPoints[i][0] - (modelParameters[1][0] + step);
                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                forward = modelParameters[0][0] + deltaEta;

                dx = transformedPoints[i][0] - (modelParameters[1][0] - step);
                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                backward = modelParameters[0][0] + deltaEta;
                jacobian[i][1] = (forward - backward) / (2 * step);

                step = modelParameters[2][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * (centerPoint[1] * scalingFactor);
                }

                // Restores the unshifted dx from the parameter-1 block.
                dx = transformedPoints[i][0] - modelParameters[1][0];
                dy = transformedPoints[i][1] - (modelParameters[2][0] + step);
                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                forward = modelParameters[0][0] + deltaEta;

                dy = transformedPoints[i][1] - (modelParameters[2][0] - step);
                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                backward = modelParameters[0][0] + deltaEta;
                jacobian[i][2] = (forward - backward) / (2 * step);

                step = modelParameters[3][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * (0.5 / ((imageWidth * scalingFactor / 2) * (imageWidth * scalingFactor / 2)));
                }

                // Restores dy, so parameters 3 to 5 see unshifted offsets; their quotients match
                // the analytic derivatives up to rounding, e.g. -dx²/2 for parameter 3.
                dy = transformedPoints[i][1] - modelParameters[2][0];
                deltaEta = -((modelParameters[3][0] + step) * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                forward = modelParameters[0][0] + deltaEta;

                deltaEta = -((modelParameters[3][0] - step) * dx * dx + modelParameters[4][0] * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                backward = modelParameters[0][0] + deltaEta;
                jacobian[i][3] = (forward - backward) / (2 * step);

                step = modelParameters[4][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * (0.5 / ((imageWidth * scalingFactor / 2) * (imageHeight * scalingFactor / 2)));
                }

                deltaEta = -(modelParameters[3][0] * dx * dx + (modelParameters[4][0] + step) * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                forward = modelParameters[0][0] + deltaEta;

                deltaEta = -(modelParameters[3][0] * dx * dx + (modelParameters[4][0] - step) * dx * dy + modelParameters[5][0] * dy * dy) / 2;
                backward = modelParameters[0][0] + deltaEta;
                jacobian[i][4] = (forward - backward) / (2 * step);

                step = modelParameters[5][0] * epsilon;
                if (step == 0)
                {
                    step = epsilon * (0.5 / ((imageHeight * scalingFactor / 2) * (imageHeight * scalingFactor / 2)));
                }

                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + (modelParameters[5][0] + step) * dy * dy) / 2;
                forward = modelParameters[0][0] + deltaEta;

                deltaEta = -(modelParameters[3][0] * dx * dx + modelParameters[4][0] * dx * dy + (modelParameters[5][0] - step) * dy * dy) / 2;
                backward = modelParameters[0][0] + deltaEta;
                jacobian[i][5] = (forward - backward) / (2 * step);
            }

            if (isCancelled())
            {
                return null;
            }

            // compute gradient
            double[][] transposedJacobian = MatrixOperations.transpose(jacobian);
            // Jᵀ times the residual vector; since residuals are observed minus predicted, this is
            // the negative of the cost gradient.
            double[][] gradient = MatrixOperations.multiplyTransposed(transposedJacobian, residualsVector, null, false, false, true);
            residualsVector = null;
            double[][] transposedGradient = MatrixOperations.transpose(gradient);
            double[][] transposedGradientTimesGradient = MatrixOperations.multiplyTransposed(transposedGradient, gradient, null,
                    false, false, true);

            // approximate Hessian
            double[][] jtj = MatrixOperations.multiplyTransposed(jacobian, null, transposedJacobian, true, false, true);
            jacobian = null;
            transposedJacobian = null;

            double[][] jtjTimesGradient = MatrixOperations.multiplyTransposed(jtj, gradient, null, false, false, true);
            double[][] denominatorMatrix = MatrixOperations.multiplyTransposed(transposedGradient, jtjTimesGradient, null, false, false, true);
            jtjTimesGradient = null;
            // Cauchy step length gᵀg / (gᵀJᵀJg), which minimises the quadratic model along the
            // gradient direction.
            double optimalStepSize = transposedGradientTimesGradient[0][0] / denominatorMatrix[0][0];
            denominatorMatrix = null;

            double[][] steepestDescent = new double[modelParameters.length][1];
            for (int i = 0; i < modelParameters.length; i++)
            {
                steepestDescent[i][0] = -optimalStepSize * gradient[i][0];
            }

            transposedGradient = null;
            transposedGradientTimesGradient = null;

            // compute second Algorithm step (Newton step)
            double trustRegionRadius = deltaLambda;
            // Size of the descent step as measured by GeometryUtils.sumSquaredXNorm; the radius
            // comparison and the dogleg segment use the same measure.
            double sdRegionRadius = GeometryUtils.sumSquaredXNorm(steepestDescent);
            boolean jtjIsNotSingular = true;
            // A null inverse is treated as singular JᵀJ, and then only the steepest-descent step
            // is used.
            double[][] invertedJTJ = MatrixOperations.inverse(jtj);

            if (invertedJTJ == null)
            {
                jtjIsNotSingular = false;
            }

            double[][] newtonStep = new double[modelParameters.length][1];

            if (jtjIsNotSingular == true)
            {
                double[][] negativeNewtonStep = MatrixOperations.multiplyTransposed(invertedJTJ, gradient, null, false, false, true);
                invertedJTJ = null;

                for (int i = 0; i < modelParameters.length; i++)
                {
                    // Negated so the Newton step follows the same subtract-from-parameters
                    // convention as steepestDescent: p minus it is p + (JᵀJ)⁻¹Jᵀr.
                    negativeNewtonStep[i][0] = -negativeNewtonStep[i][0];
                }

                if (isCancelled())
                {
                    return null;
                }

                // check if steepest descent step is still within trust region
                if (sdRegionRadius >= trustRegionRadius)
                {
                    // Scales the descent step by radius over size, e.g. 0.25 for a size of 4e-4
                    // and a radius of 1e-4.
                    double cutbackFactor = trustRegionRadius / sdRegionRadius;

                    for (int j = 0; j < modelParameters.length; j++)
                    {
                        newtonStep[j][0] = cutbackFactor * steepestDescent[j][0];
                    }
                }
                else
                {
                    // compute dogleg vector
                    double[][] dogLegVector = new double[modelParameters.length][1];

                    for (int i = 0; i < modelParameters.length; i++)
                    {
                        dogLegVector[i][0] = negativeNewtonStep[i][0] - steepestDescent[i][0];
                    }

                    double n2 = GeometryUtils.sumSquaredXNorm(dogLegVector);
                    // tau runs from 1 (pure descent) to 2 (full Newton step). With radius 1e-4,
                    // descent size 4e-5 and n2 1.2e-4, tau = 0.5 + 1 = 1.5, halfway along the
                    // dogleg; the cap stops it from passing the Newton point.
                    double tau = (trustRegionRadius - sdRegionRadius) / n2 + 1;

                    if (tau > 2)
                    {
                        tau = 2;
                    }

                    for (int j = 0; j < modelParameters.length; j++)
                    {
                        // At tau = 2 this equals the Newton step, because steepestDescent plus
                        // dogLegVector is the Newton step.
                        newtonStep[j][0] = steepestDescent[j][0] + (tau - 1) * dogLegVector[j][0];
                    }
                    dogLegVector = null;
                }
                negativeNewtonStep = null;
            }
            else
            {
                // Newton step is not defined, if J^T J is singular

                if (isCancelled())
                {
                    return null;
                }

                // check if steepest descent step is still within trust region
                if (sdRegionRadius >= trustRegionRadius)
                {
                    double cutbackFactor = trustRegionRadius / sdRegionRadius;

                    for (int j = 0; j < modelParameters.length; j++)
                    {
                        newtonStep[j][0] = cutbackFactor * steepestDescent[j][0];
                    }
                }
                else
                {
                    // The descent step already fits inside the radius, so it is taken in full.
                    double tau = 1;
                    for (int j = 0; j < modelParameters.length; j++)
                    {
                        newtonStep[j][0] = tau * steepestDescent[j][0];
                    }
                }
            }
            steepestDescent = null;

            // verify improvement of cost function using Taylor series expansion
            double[][] stepTransposed = MatrixOperations.transpose(newtonStep);
            double[][] predictedErrorFunction = MatrixOperations.multiplyTransposed(stepTransposed, gradient, null, false, false, true);
            double[][] tmpMatrix = MatrixOperations.multiplyTransposed(jtj, newtonStep, null, false, false, true);
            double[][] stepTJTJStep = MatrixOperations.multiplyTransposed(stepTransposed, tmpMatrix, null, false, false, true);

            tmpMatrix = null;
            stepTransposed = null;

            // Gain predicted by the quadratic model: with r(p − h) ≈ r + Jh, half the squared
            // residual norm falls by −hᵀg − ½hᵀJᵀJh.
            double predictedImprovement = -predictedErrorFunction[0][0] - 0.5d * stepTJTJStep[0][0];

            predictedErrorFunction = null;
            stepTJTJStep = null;

            // compute entries of new parameter vector
            double[][] evaluationVector = new double[modelParameters.length][modelParameters[0].length];
            for (int i = 0; i < newtonStep.length; i++)
            {
                // Steps are subtracted, matching the sign convention of gradient and newtonStep.
                evaluationVector[i][0] = modelParameters[i][0] - newtonStep[i][0];
            }

            newtonStep = null;

            if (isCancelled())
            {
                return null;
            }

            // compute gain ratio
            double oldError = halfSumSquaredError(transformedPoints, modelParameters);
            double newError = halfSumSquaredError(transformedPoints, evaluationVector);
            double actualImprovement = oldError - newError;
            // Actual over predicted gain: an actual 0.8e-3 against a predicted 1e-3 gives rho 0.8,
            // which accepts the step and doubles the radius.
            double rho = actualImprovement / predictedImprovement;

            if (rho > 0.25)
            { // try new point
                currentError = rootMeanSquareError(transformedPoints, evaluationVector);
                if (rho > 0.75)
                { // use larger trust region
                    deltaLambda = 2 * deltaLambda;
                }
                modelParameters = evaluationVector;
                evaluationVector = null;
                // Relative change of the RMS error: going from 0.100000 to 0.0999995 gives about
                // -5e-6, below 1e-5, so iteration stops.
                double errorChange = (currentError - previousRmsError) / currentError;
                if (Math.abs(errorChange) < 1e-5)
                {
                    break;
                }
            }
            else
            { // discard proposed point and use smaller trust region
                evaluationVector = null;
                // Starting from 1e-4, 20 consecutive halvings without a doubling bring the radius
                // to about 9.5e-11 and end the loop.
                deltaLambda = deltaLambda / 2;

                if (deltaLambda < 1e-10)
                {
                    break;
                }
            }
        }

        // scale parameters back to original coordinates
        modelParameters[1][0] = modelParameters[1][0] / scalingFactor;
        modelParameters[2][0] = modelParameters[2][0] / scalingFactor;
        // Quadratic coefficients multiply squared offsets, and scaled offsets are s times pixel
        // offsets, so the coefficients scale by s²: 0.34 with s about 0.02425 becomes about
        // 2.0e-4.
        modelParameters[3][0] = modelParameters[3][0] * scalingFactor * scalingFactor;
        modelParameters[4][0] = modelParameters[4][0] * scalingFactor * scalingFactor;
        modelParameters[5][0] = modelParameters[5][0] * scalingFactor * scalingFactor;

        // scale points back to original coordinates
        for (int i = 0; i < transformedPoints.length; i++)
        {
            transformedPoints[i][0] = transformedPoints[i][0] / scalingFactor;
            transformedPoints[i][1] = transformedPoints[i][1] / scalingFactor;
        }

        // store fitted model parameters and related information
        rmsResidual = rootMeanSquareError(transformedPoints, modelParameters);
        residualsAtPoints = computeResiduals(transformedPoints, modelParameters);
        modelName = "Gaussian approximation of Kang-Weiss vignetting model";

        // fit function to model with light pollution background gradient, only if enough points are available
        boolean sufficientPoints = (dataPointCount >= 8);
        boolean fitLightPolGradient = (sufficientPoints & (fitQualityFlag == 1));

        if (fitLightPolGradient)
        {
            // fit model
            VignetteModelFitter vgf = new VignetteModelFitter(samples, imageWidth, imageHeight, modelParameters);
            // Runs on the shared IntegrationController.executor; this thread then polls it every
            // millisecond so that a cancel of this worker can be passed on.
            IntegrationController.executor.submit(vgf);

            while (!vgf.isDone())
            {
                try
                {
                    // An interrupted sleep is swallowed, and polling goes on until the sub-fit
                    // finishes or this worker is cancelled.
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                }

                if (isCancelled())
                {
                    vgf.cancel(true);
                    vgf = null;

                    return null;
                }
            }
            try
            {
                // On success every stored result, including the array fitModel returns, is
                // replaced by the sub-fit's values.
                modelParameters = (double[][]) vgf.get();
                rmsResidual = vgf.getResidual();
                residualsAtPoints = vgf.getResiduals();
                modelName = vgf.getModelName();
                reportText = vgf.getReport();
            }
            catch (InterruptedException ignore)
            {
                this.cancel(true);
            }
            catch (ExecutionException e)
            {
                // A failed sub-fit is reported and cancels this worker, which the check below
                // turns into a null result.
                WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissNoGFLinearLP"));
                this.cancel(true);
            }
            catch (CancellationException e)
            {
                this.cancel(true);
            }

            vgf = null;

            // Catches the cancellation set in any of the catch blocks above.
            if (isCancelled())
            {
                return null;
            }

        }
        else
        {
            // fit function to model without light pollution background gradient, only if enough points are available
            boolean fitWithoutLinearLightPollution = (sufficientPoints & (fitQualityFlag != 1));
            // True for 8 to 26 samples with any flag, or for flag 2 at any count of 8 or more.
            boolean fitModel1 = (sufficientPoints & ((dataPointCount <= 26) | (fitQualityFlag == 2)));

            if (fitWithoutLinearLightPollution)
            {
                if (fitModel1)
                {

                    // fit model
                    KangWeissVignetteFitter vfA = new KangWeissVignetteFitter(samples, imageWidth, imageHeight, modelParameters);
                    // Submitted and then polled exactly like the light-pollution fitter above.
                    IntegrationController.executor.submit(vfA);

                    while (!vfA.isDone())
                    {
                        try
                        {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        if (isCancelled())
                        {
                            vfA.cancel(true);
                            vfA = null;
                            return null;
                        }
                    }
                    try
                    {
                        // Unlike the first branch, no cast is needed here, so this get() already
                        // yields the parameter array.
                        modelParameters = vfA.get();
                        rmsResidual = vfA.getRmsResidual();
                        residualsAtPoints = vfA.getResiduals();
                        modelName = vfA.getModelName();
                        reportText = vfA.getSummary();
                    }
                    catch (InterruptedException ignore)
                    {
                        this.cancel(true);
                    }
                    catch (ExecutionException e)
                    {
                        WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithoutGeometricFactor"));
                        this.cancel(true);
                    }
                    catch (CancellationException e)
                    {
                        this.cancel(true);
                    }

                    vfA = null;

                    if (isCancelled())
                    {
                        return null;
                    }

                }
                else if (dataPointCount > 26 && fitQualityFlag == 3)
                {

                    // if enough points are available fit model with geometric factor
                    EllipticalGeometryWorker gFM = new EllipticalGeometryWorker(samples, imageWidth, imageHeight, modelParameters);
                    IntegrationController.executor.submit(gFM);

                    while (!gFM.isDone())
                    {
                        try
                        {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        if (isCancelled())
                        {
                            gFM.cancel(true);
                            gFM = null;

                            return null;
                        }
                    }
                    try
                    {
                        modelParameters = gFM.get();
                        rmsResidual = gFM.getRmsResidual();
                        residualsAtPoints = gFM.getResiduals();
                        modelName = gFM.getModelName();
                        reportText = gFM.getSummary();
                    }
                    catch (InterruptedException ignore)
                    {
                        this.cancel(true);
                    }
                    catch (ExecutionException e)
                    {
                        WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithGeometricFactor"));
                        this.cancel(true);
                    }
                    catch (CancellationException e)
                    {
                        this.cancel(true);
                    }

                    gFM = null;

                    if (isCancelled())
                    {
                        return null;
                    }
                }
            }

        }

        // Either the Gaussian parameters in pixel units or the follow-up fitter's result.
        return modelParameters;

    }

    /**
     * RMS of log-intensity residuals under the quadratic log model; an empty point array yields
     * NaN.
     */
    private static double rootMeanSquareError(double[][] points, double[][] modelParameters)
    {
        int pointCount = points.length;
        double sumSquaredErrors = 0;

        for (int index = 0; index < pointCount; index++)
        {
            double deltaX = points[index][0] - modelParameters[1][0];
            double deltaY = points[index][1] - modelParameters[2][0];

            double deltaEta = -(modelParameters[3][0] * deltaX * deltaX + modelParameters[4][0] * deltaX * deltaY + modelParameters[5][0] * deltaY * deltaY) / 2;
            double predictedValue = modelParameters[0][0] + deltaEta;
            double residual = points[index][2] - predictedValue;
            sumSquaredErrors += residual * residual;
        }

        return Math.sqrt(sumSquaredErrors / pointCount);
    }

    /**
     * Cost minimised by the trust-region loop; the gain ratio compares its value at the current
     * and proposed parameters.
     */
    private static double halfSumSquaredError(double[][] points, double[][] parameters)
    {
        int pointCount = points.length;
        double sumSquaredErrors = 0;

        for (int index = 0; index < pointCount; index++)
        {
            double deltaX = points[index][0] - parameters[1][0];
            double deltaY = points[index][1] - parameters[2][0];
            double deltaEta = -(parameters[3][0] * deltaX * deltaX + parameters[4][0] * deltaX * deltaY + parameters[5][0] * deltaY * deltaY) / 2;
            double predictedValue = parameters[0][0] + deltaEta;
            double residual = points[index][2] - predictedValue;
            sumSquaredErrors += residual * residual;
        }

        return 0.5 * sumSquaredErrors;
    }

    /**
     * One residual per point, observed minus predicted log intensity, in the order of points.
     */
    private static double[] computeResiduals(double[][] points, double[][] modelParameters)
    {
        int pointCount = points.length;
        double[] residuals = new double[pointCount];

        for (int index = 0; index < pointCount; index++)
        {
            double deltaX = points[index][0] - modelParameters[1][0];
            double deltaY = points[index][1] - modelParameters[2][0];
            double deltaEta = -(modelParameters[3][0] * deltaX * deltaX + modelParameters[4][0] * deltaX * deltaY + modelParameters[5][0] * deltaY * deltaY) / 2;
            double predictedValue = modelParameters[0][0] + deltaEta;
            residuals[index] = points[index][2] - predictedValue;
        }

        return residuals;
    }

    /**
     * Runs after doInBackground finishes. get() is called only so that an exception from fitModel
     * reaches the error dialog; the result itself is not used here. Interruption and cancellation
     * are ignored, and the samples are released in every case.
     */
    @Override
    public void done()
    {
        try
        {
            Object result;
            result = get();
        }
        catch (InterruptedException e1)
        {
            // ignore
        }
        catch (ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionGaussianApproximation"));
        }
        catch (CancellationException e3)
        {
            // ignore
        }

        samples = null;
    }

    /**
     * Runs fitModel on the worker thread; the parameter array, or null after cancellation, becomes
     * the value of get().
     */
    @Override
    protected Object doInBackground()
    {
        Object returnValue = null;

        {
            returnValue = fitModel();
        }

        return returnValue;

    }

    /**
     * Three short labels; they are not the strings that evaluateGrid and evaluatePoint compare
     * against.
     */
    public static final String[] MODEL_NAMES =
            {
                "circulair, fixed center + lin.grad",
                "elliptical KangWeiss without GF",
                "elliptical KangWeiss with GF"
            };
	
}
