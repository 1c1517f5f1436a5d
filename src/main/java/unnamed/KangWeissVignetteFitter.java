package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fits the Kang-Weiss elliptical vignetting model without the geometric factor using a trust-region dogleg least-squares method.  An initial model must be fitted
 * before using this fitter.
 * 
 * This model has the mathematical form I = B / (1 + ...)^2, where B is the background level, and the value in parentheses represents the parameters that describe the radial,
 * elliptical vignetting fall off.
 *
 */

public class KangWeissVignetteFitter extends SwingWorker<double[][], Void>
{
	/**
	 * Each sample row is read as [x, y, intensity]. The intensity goes through Math.log, so it
	 * must be positive or the fit sees -Infinity or NaN.
	 */
	private double[][] samples;
	private int radius;
	private int order;
	private double rmsResidual;
	private double[] residuals;
	private String modelName;
	private double[][] initialParams;
	private String summary;

	/**
	 * Constructor
	 * 
	 * @param samples Sample points
	 * @param radius Radius parameter used to derive the coordinate scale
	 * @param order Order parameter used to derive the coordinate scale
	 * @param initialParams Parameter values from the initial model fit
	 */

	protected KangWeissVignetteFitter(double[][] samples, int radius, int order, double[][] initialParams)
	{
		this.samples = samples;
		this.radius = radius;
		this.order = order;
		this.initialParams = initialParams;
	}

	/**
	 * Gets the name of this model
	 * 
	 * @return (String) Model name
	 */

	protected String getModelName()
	{
		return modelName;
	}

	/**
	 * Gets a summary of the model fit parameters
	 * 
	 * @return (String) Model summary
	 */

	public String getSummary()
	{
		return summary;
	}

	/**
	 * Evaluates the model on a grid that may represent an image.
	 * 
	 * @param minX Lower x limit
	 * @param maxX Upper x limit
	 * @param minY Lower y limit
	 * @param maxY Upper y limit
	 * @param params Model parameters
	 * @return (Object[]) Result.  The first element is the model samples.  The second element is the minimum value.  The third element is the maximum value.
	 */

	public static Object[] evaluateModelGrid(int minX, int maxX, int minY, int maxY, double[][] params)
	{
		Object[] result = new Object[3];
		Object[] intermediateResult = null;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		// The upper limits are exclusive. For example, minX 0 and maxX 4 give a width of 4
		// columns.
		int height = maxY - minY, width = maxX - minX, y, x, row;
		double px, py, value;
		// The grid is stored row-major, with pixel (x, y) at index x + y * width.
		double[] data = new double[width * height];

		// params[0][0] holds the logarithm of the background level

		value = Math.exp(params[0][0]);

		for(y = 0; y < height; y++)
		{
			row = y * width;
			// The params here are in unscaled pixel units, as returned by fitModel. The centre
			// offset on y is fixed for the whole row.
			py = (y + minY) - params[2][0];

			for(x = 0; x < width; x++)
			{
				px = (x + minX) - params[1][0];						
				// At the centre the quadratic form is 0, so the value equals the background. Where
				// the form reaches 4 the denominator is 2^2, so the value is bkg / 4.
				data[x + row] = value / ((1.0 + (params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py) / 4.0) *
						(1.0 + (params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py) / 4.0));

				if(data[x + row] < min)
					min = data[x + row];

				if(data[x + row] > max)
					max = data[x + row];
			}
		}

		intermediateResult = null;
		result[0] = data;
		result[1] = min;
		result[2] = max;

		return result;
	}

	/**
	 * Calculates the background level
	 * 
	 * @param params Model parameter values
	 * @return (double) Background level
	 */

	public static double getBackgroundLevel(double[][] params)
	{
		// The background is stored as a logarithm, so this undoes that.
		return Math.exp(params[0][0]);
	}

	/**
	 * Gets the root mean square residual error.
	 * 
	 * @return (double) Root mean square error
	 */

	protected double getRmsResidual()
	{
		return rmsResidual;
	}

	/**
	 * Gets the residuals.
	 * 
	 * @return (double[]) Residuals
	 */

	protected double[] getResiduals()
	{
		return residuals;
	}

	/**
	 * Fits the model
	 * 
	 * @return (double[][]) Model parameters
	 */

	protected double[][] fitModel()
	{
		setProgress(Math.min(1, 100));

		if(isCancelled())
			return null;

		/* Vignetting model parameters
		 *
		 * I = bkg / [1 + (a11 x'^2 + a12 x'y' + a22 y'^2) / 4]^2
		 *
		 * Where x' and y' are the pixel coordinates adjusted to the translated and scaled coordinate system
		 * 
		 * params[0][0] - bkg value in logarithmic scale
		 * params[1][0] - x translation
		 * params[2][0] - y translation
		 * params[3][0] - a11
		 * params[4][0] - a12
		 * params[5][0] - a22
		 */

		int m = 6;
		double[][] params = new double[m][1];
		double[][] functionSamples = new double[samples.length][3];
		double[] functionSamplesY = new double[samples.length];
		int i, j;
		double p, dp, tol, minY, maxY, cost, oldCost, dCost, bkg, phi, chi, cost1, e0, e1, scale, predicted, ratio;
		double maxR, sx, sy, px, py, h;
		double[][] r, Jt, D, J, alpha, beta, H, delta, alphat, curvature, inverseH, newtonStep, diff, step, stept, gradStep, curvStep, delta1;
		double zeta, sigma, rho;
		boolean invertible;

		// Fitting in log space turns B / (...)^2 into log B - 2 log(...), so the background term
		// enters additively.
		for(i = 0; i < functionSamplesY.length; i++)
			functionSamplesY[i] = Math.log(samples[i][2]);

		maxY = StatisticsUtils.max(functionSamplesY);

		// Scales the pixel coordinates by sqrt(2) / maxR

		maxR = VignetteFitWorker.meanDistance(functionSamples, VignetteFitWorker.centerOf(radius, order));

		// Coordinates are multiplied by p, so translations scale by p and quadratic coefficients
		// by 1 / p^2, which leaves the form unchanged. For example, with p = 0.01, x = 200 becomes
		// 2 and a11 = 1e-4 becomes 1.
		p = Math.sqrt(2.0) / maxR;

		for(i = 0; i < functionSamples.length; i++)
		{
			functionSamples[i][0] = (samples[i][0]) * p;
			functionSamples[i][1] = (samples[i][1]) * p;
			functionSamples[i][2] = Math.log(samples[i][2]);
		}

		// Computes the weights

		bkg = initialParams[0][0];
		params[0][0] = bkg;
		minY = StatisticsUtils.min(functionSamplesY);
		// This is a dense n by n matrix, so 2000 samples need 4 million doubles.
		D = new double[functionSamplesY.length][functionSamplesY.length];

		// The brightest sample gets weight 0 and the dimmest gets 1. A sample halfway between them
		// in log value gets 0.25. All-equal samples make maxY - minY zero.
		for(i = 0; i < functionSamplesY.length; i++)
			D[i][i] = Math.pow(1.0 - (functionSamplesY[i] - minY) / (maxY - minY), 2.0);	// Error weighting

		// First guess for non-linear optimization

		phi = initialParams[1][0] * p;
		// The initial model's parameters are converted into the scaled coordinate system using the
		// same rules as the sample scaling.
		params[1][0] = phi;
		chi = initialParams[2][0] * p;
		params[2][0] = chi;
		zeta = initialParams[3][0] / (p * p);
		params[3][0] = zeta;
		sigma = initialParams[4][0] / (p * p);
		params[4][0] = sigma;
		rho = initialParams[5][0] / (p * p);
		params[5][0] = rho;
		cost = computeRms(functionSamples, params);

		// Relative finite difference step and trust region size

		tol = 1e-5;
		// h bounds the size measure dp of each step. It is doubled on very good steps and halved
		// on rejected ones.
		h = 1e-4;
		oldCost = cost;

		// Non-linear least-squares minimization

		for(i = 0; i < 10000; i++)
		{
			oldCost = cost;

			// Computes the residual vector

			r = new double[functionSamples.length][1];

			for(j = 0; j < functionSamples.length; j++)
			{
				px = functionSamples[j][0] - params[1][0];			// Pixel coordinates wrt vignette center
				py = functionSamples[j][1] - params[2][0];
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
				// The residual is taken in log space: the observed log intensity minus log bkg
				// minus log of the squared falloff.
				r[j][0] = functionSamples[j][2] - (params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0))));
			}

			// Computes the Jacobian of the model by central differences

			J = new double[functionSamples.length][m];

			for(j = 0; j < functionSamples.length; j++)
			{
				px = functionSamples[j][0] - params[1][0];
				py = functionSamples[j][1] - params[2][0];
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
				sy = 1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0));

				// The step is relative to the current value. If the parameter is exactly zero, the
				// step falls back to a fraction of its initial guess.
				dp = tol * params[0][0];

				if(dp == 0.0)
					dp = tol * bkg;

				// The log background enters linearly, so this column is 1 for any nonzero dp.
				J[j][0] = ((params[0][0] + dp + Math.log(sy)) - (params[0][0] - dp + Math.log(sy))) / (2.0 * dp);

				dp = tol * params[1][0];

				if(dp == 0.0)
					dp = tol * phi;

				// py still holds the unperturbed value from above, so only x moves in this column.
				px = functionSamples[j][0] - (params[1][0] + dp);
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e0 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));

				px = functionSamples[j][0] - (params[1][0] - dp);
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e1 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
				J[j][1] = (e0 - e1) / (2.0 * dp);

				dp = tol * params[2][0];

				if(dp == 0.0)
					dp = tol * chi;

				// px is recomputed because column 1 left it perturbed.
				px = functionSamples[j][0] - params[1][0];
				py = functionSamples[j][1] - (params[2][0] + dp);
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e0 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));

				py = functionSamples[j][1] - (params[2][0] - dp);
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e1 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
				J[j][2] = (e0 - e1) / (2.0 * dp);

				dp = tol * params[3][0];

				if(dp == 0.0)
					dp = tol * zeta;

				// Both offsets are restored before the quadratic coefficients are perturbed.
				// Columns 4 and 5 reuse these values.
				px = functionSamples[j][0] - params[1][0];
				py = functionSamples[j][1] - params[2][0];
				sx = (params[3][0] + dp) * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e0 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));

				sx = (params[3][0] - dp) * px * px + params[4][0] * px * py + params[5][0] * py * py;

				e1 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
				J[j][3] = (e0 - e1) / (2.0 * dp);

				dp = tol * params[4][0];

				if(dp == 0.0)
					dp = tol * (sigma != 0.0 ? sigma : Math.max(Math.abs(zeta), Math.abs(rho)));

				sx = params[3][0] * px * px + (params[4][0] + dp) * px * py + params[5][0] * py * py;

				e0 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));

				sx = params[3][0] * px * px + (params[4][0] - dp) * px * py + params[5][0] * py * py;

				e1 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
				J[j][4] = (e0 - e1) / (2.0 * dp);

				dp = tol * params[5][0];

				if(dp == 0.0)
					dp = tol * rho;

				sx = params[3][0] * px * px + params[4][0] * px * py + (params[5][0] + dp) * py * py;

				e0 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));

				sx = params[3][0] * px * px + params[4][0] * px * py + (params[5][0] - dp) * py * py;

				e1 = params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
				J[j][5] = (e0 - e1) / (2.0 * dp);
			}

			// If cancellation is performed, then all futher processing is bypassed

			if(isCancelled())
				return null;

			Jt = MatrixOperations.transpose(J);
			// alpha is J^T r, which has the length of the parameter vector.
			alpha = MatrixOperations.multiplyTransposed(Jt, r, null, false, false, true);				// Gradient
			alphat = MatrixOperations.transpose(alpha);
			beta = MatrixOperations.multiplyTransposed(alphat, alpha, null, false, false, true);
			H = MatrixOperations.multiplyTransposed(J, null, Jt, true, false, true);					// Approximate Hessian
			// This computes the scalar alpha^T H alpha, used to size the steepest descent step.
			curvature = MatrixOperations.multiplyTransposed(alphat, MatrixOperations.multiplyTransposed(H, alpha, null, false, false, true), null, false, false, true);

			// Steepest descent step

			delta = new double[params.length][1];

			// The length |g|^2 / (g^T H g) minimizes the quadratic model along the gradient
			// direction.
			for(j = 0; j < params.length; j++)
				delta[j][0] = -(beta[0][0] / curvature[0][0]) * alpha[j][0];

			dp = GeometryUtils.sumSquaredXNorm(delta);
			invertible = true;
			// A null inverse marks H as singular and selects the gradient-only branch.
			inverseH = MatrixOperations.inverse(H);

			if(inverseH == null) 
				invertible = false;

			step = new double[params.length][1];

			if(invertible)
			{
				// Uses the trust region dogleg method if the approximate Hessian can be inverted

				newtonStep = MatrixOperations.multiplyTransposed(inverseH, alpha, null, false, false, true);

				for(j = 0; j < params.length; j++)
					newtonStep[j][0] = -newtonStep[j][0];

				if(isCancelled())
					return null;

				// Chooses a step size that ensures the change is within the trust region

				if(dp >= h)
				{
					// The step is shrunk so that its measure equals h exactly.
					scale = h / dp;

					for(j = 0; j < params.length; j++)
						step[j][0] = scale * delta[j][0];
				}
				else
				{
					diff = new double[params.length][1];

					for(j = 0; j < params.length; j++)
						diff[j][0] = newtonStep[j][0] - delta[j][0];

					// scale 1 gives the steepest descent step and scale 2 gives the Newton step.
					// Values in between move along the segment between them, and the cap stops the
					// step from going past the Newton point.
					scale = (h - dp) / ((GeometryUtils.sumSquaredXNorm(diff))) + 1.0;

					if(scale > 2.0)
						scale = 2.0;

					for(j = 0; j < params.length; j++)
						step[j][0] = delta[j][0] + (scale - 1.0) * diff[j][0];

					diff = null;
				}

				newtonStep = null;
			}
			else
			{
				if(isCancelled())
					return null;

				// Changes the step size of the gradient descent method

				if(dp >= h)
				{
					scale = h / dp;

					for(j = 0; j < params.length; j++)
						step[j][0] = scale * delta[j][0];
				}
				else
				{
					// The step already fits within h, so it is taken whole.
					scale = 1.0;

					for(j = 0; j < params.length; j++)
						step[j][0] = scale * delta[j][0];
				}
			}

			stept = MatrixOperations.transpose(step);
			gradStep = MatrixOperations.multiplyTransposed(stept, alpha, null, false, false, true);
			curvStep = MatrixOperations.multiplyTransposed(stept, MatrixOperations.multiplyTransposed(H, step, null, false, false, true), null, false, false, true);
			stept = null;
			r = null;
			// This is the change the quadratic model predicts for the step, -g^T s - s^T H s / 2.
			predicted = -gradStep[0][0] - 0.5 * curvStep[0][0];									// Theoretical change
			gradStep = null;
			curvStep = null;
			delta1 = new double[params.length][params[0].length];

			for(j = 0; j < step.length; j++)
				delta1[j][0] = params[j][0] - step[j][0];

			step = null;

			if(isCancelled())
				return null;

			cost1 = computeHalfChiSquare(functionSamples, params);								// Actual change

			// ratio compares the actual drop in half sum of squares with the predicted drop. A
			// value near 1 means the quadratic model is accurate.
			ratio = (cost1 - computeHalfChiSquare(functionSamples, delta1)) / predicted;			// Ratio of the actual to theoretical change

			// Above 0.25 the step is accepted, above 0.75 h is doubled, and otherwise h is halved.
			if(ratio > 0.25)
			{
				// Significantly successful model update

				cost = computeRms(functionSamples, delta1);

				if(ratio > 0.75)
					h = 2.0 * h;								// Expands step size

				params = delta1;								// Model update
				delta1 = null;
				// This is the relative RMS change. For example, going from 0.10 to 0.099999 gives
				// 1e-5 and stops the loop.
				dCost = Math.abs((cost - oldCost) / cost);		// Relative error between old and new RMS cost

				if(dCost < 1e-5)								// Nonlinear least-squares optimization is terminated
					break;
			}
			else
			{
				// Model update failed

				delta1 = null;
				h = h / 2.0;

				// From 1e-4, 20 consecutive halvings with no accepted step reach about 9.5e-11 and
				// end the loop. The loop count caps the total at 10000 iterations.
				if(h < 1e-10)				// Optimization is terminated
					break;
			}
		}

		// Removes the effect of the coordinate scaling on the parameters

		params[1][0] = params[1][0] / p;
		params[2][0] = params[2][0] / p;
		params[3][0] = params[3][0] * p * p;
		params[4][0] = params[4][0] * p * p;
		params[5][0] = params[5][0] * p * p;

		// Reverts samples pixel coordinates to original scale for analysis

		for(i = 0; i < functionSamples.length; i++)
		{
			// The samples are restored so that the RMS and residuals are measured against the
			// unscaled parameters.
			functionSamples[i][0] = functionSamples[i][0] / p;
			functionSamples[i][1] = functionSamples[i][1] / p;
		}

		// The RMS is still in log intensity units.
		rmsResidual = computeRms(functionSamples, params);		// Model RMS residual
		residuals = computeResiduals(functionSamples, params);	// Model residuals
		modelName = "Kang-Weiss elliptical vignetting model without geometric factor";

		// Summarizes the model fitting results

		summary = "vignette center [x, y] [" + AstroPixelProcessor.m.format(params[1][0]) + ", " + AstroPixelProcessor.m.format(params[2][0]) + "]" + System.lineSeparator() +
				"bg " + ScientificFormat.formatFixedWidth(Math.exp(params[0][0]), 9) + System.lineSeparator() + "xx " +  ScientificFormat.formatFixedWidth(params[3][0], 9) + " xy " +
				ScientificFormat.formatFixedWidth(params[4][0], 9) + " yy " + ScientificFormat.formatFixedWidth(params[5][0], 9);

		functionSamples = null;
		functionSamplesY = null;

		return params;
	}

	/**
	 * Computes the RMS error for the current set of model parameters
	 * 
	 * @param samples Sample points
	 * @param params Model parameters
	 * @return (double) RMS cost
	 */

	private static double computeRms(double[][] samples, double[][] params)
	{
		int j, length = samples.length;
		double px, py, sx, cost;

		cost = 0.0;

		for(j = 0; j < length; j++)
		{
			px = samples[j][0] - params[1][0];
			py = samples[j][1] - params[2][0];
			sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
			px = samples[j][2] - (params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0))));
			cost += px * px;
		}

		// An empty sample set makes this 0 / 0, which is NaN.
		return Math.sqrt(cost / length);
	}

	/**
	 * Computes the half L2-norm squared
	 * 
	 * @param samples Model samples
	 * @param params Model parameters
	 * @return (double) Half L2-norm squared
	 */

	private static double computeHalfChiSquare(double[][] samples, double[][] params)
	{
		int j, length = samples.length;
		double px, py, sx, cost;

		cost = 0.0;

		for(j = 0; j < length; j++)
		{
			px = samples[j][0] - params[1][0];
			py = samples[j][1] - params[2][0];
			sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
			px = samples[j][2] - (params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0))));
			cost += px * px;
		}

		// The factor 0.5 matches the predicted change, whose gradient term is J^T r.
		return 0.5 * cost;
	}

	/**
	 * Computes the residuals in comparison to the model
	 * 
	 * @param samples Sample points
	 * @param params Model parameters
	 * @return (double[]) Residuals
	 */

	private static double[] computeResiduals(double[][] samples, double[][] params)
	{
		int j, length = samples.length;
		double px, py, sx;
		double[] residuals;

		residuals = new double[length];

		for (j = 0; j < length; j++)
		{
			px = samples[j][0] - params[1][0];
			py = samples[j][1] - params[2][0];
			sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
			residuals[j] = samples[j][2] - (params[0][0] + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0))));
		}

		return residuals;
	}

	/**
	 * Finalizes the worker
	 */

	@Override
	public void done()
	{
		// get rethrows any exception from fitModel. Failures are shown to the user, while
		// cancellation and interruption are silent.
		try
		{
			get();
		}
		catch(InterruptedException e)
		{
			// Ignored
		}
		catch(ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithoutGeometricFactor"));
		}
		catch(CancellationException e)
		{
			// Ignored
		}

		// The references are released once the worker finishes; the fitted results stay available.
		samples = null;
		initialParams = null;
	}

	/**
	 * Fits the model in the background
	 * 
	 * @return (double[][]) Model parameters
	 */

	@Override
	protected double[][] doInBackground()
	{
		return fitModel();
	}
}
