package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fits the Kang-Weiss elliptical vignetting model with the geometric factor using a trust-region dogleg least-squares method, the twin of
 * KangWeissVignetteFitter.  An initial model must be fitted before using this fitter.
 * 
 * This model has the mathematical form I = B * (1 - g * s) / (1 + s^2 / 4)^2, where B is the background level, s is the elliptical radius
 * sqrt(a11 x'^2 + a12 x'y' + a22 y'^2) and g is the geometric factor, the linear fall off of the Kang-Weiss model.
 *
 */

public class EllipticalGeometryWorker extends SwingWorker<double[][], Void>
{
	/**
	 * Each sample row is read as [x, y, intensity]. The intensity goes through Math.log, so it
	 * must be positive.
	 */
	private double[][] samples;
	private int width;
	private int height;
	private double rmsResidual;
	private double[] residuals;
	private String modelName;
	private double[][] initialParams;
	private String summary;

	/**
	 * Constructor
	 * 
	 * @param samples Sample points
	 * @param width Image width, used to derive the coordinate scale
	 * @param height Image height, used to derive the coordinate scale
	 * @param initialParams Parameter values from the initial model fit
	 */

	protected EllipticalGeometryWorker(double[][] samples, int width, int height, double[][] initialParams)
	{
		this.samples = samples;
		this.width = width;
		this.height = height;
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
	 * Log of the model at (x, y): log B + log(1 - g s) - 2 log(1 + s^2 / 4).
	 */

	private static double logModel(double[][] params, double x, double y)
	{
		double px = x - params[1][0];
		double py = y - params[2][0];
		double sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
		// A negative quadratic form has no radius; it is taken as zero.
		double s = sx > 0 ? Math.sqrt(sx) : 0.0;
		// When g * s reaches 1 the second log is -Infinity, and beyond it NaN, so such parameters
		// give a non-finite cost.
		return params[0][0] + Math.log(1.0 - params[6][0] * s) + Math.log(1.0 / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0)));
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
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		// An empty grid leaves min at +Infinity and max at -Infinity.
		int height = maxY - minY, width = maxX - minX, y, x, row;
		double px, py, sx, s, value;
		// The grid is stored row-major, with pixel (x, y) at index x + y * width.
		double[] data = new double[width * height];

		// params[0][0] holds the logarithm of the background level

		value = Math.exp(params[0][0]);

		// Coordinates here are plain pixel positions, so params must be in pixel units, as
		// fitModel returns them.
		for(y = 0; y < height; y++)
		{
			row = y * width;
			py = (y + minY) - params[2][0];

			for(x = 0; x < width; x++)
			{
				px = (x + minX) - params[1][0];
				sx = params[3][0] * px * px + params[4][0] * px * py + params[5][0] * py * py;
				s = sx > 0 ? Math.sqrt(sx) : 0.0;
				// Unlike logModel this takes no logarithm, so where 1 - g * s is negative the grid
				// holds negative values instead of NaN.
				data[x + row] = value * (1.0 - params[6][0] * s) / ((1.0 + sx / 4.0) * (1.0 + sx / 4.0));

				if(data[x + row] < min)
					min = data[x + row];

				if(data[x + row] > max)
					max = data[x + row];
			}
		}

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
		 * I = bkg * (1 - g s) / [1 + s^2 / 4]^2,  s^2 = a11 x'^2 + a12 x'y' + a22 y'^2
		 *
		 * Where x' and y' are the pixel coordinates adjusted to the translated and scaled coordinate system
		 * 
		 * params[0][0] - bkg value in logarithmic scale
		 * params[1][0] - x translation
		 * params[2][0] - y translation
		 * params[3][0] - a11
		 * params[4][0] - a12
		 * params[5][0] - a22
		 * params[6][0] - g, the geometric factor (unchanged by the coordinate scaling, as s is)
		 */

		int m = 7;
		double[][] params = new double[m][1];
		double[][] functionSamples = new double[samples.length][3];
		int i, j, k;
		double p, dp, tol, cost, oldCost, dCost, scale, predicted, ratio, maxR, h, e0, e1, saved;
		double[][] r, Jt, J, alpha, beta, H, delta, alphat, curvature, inverseH, newtonStep, diff, step, stept, gradStep, curvStep, delta1;
		double[] initial = new double[m];
		boolean invertible;

		// Scales the pixel coordinates by sqrt(2) / maxR, as the sibling fitters do

		maxR = VignetteFitWorker.meanDistance(functionSamples, VignetteFitWorker.centerOf(width, height));
		p = Math.sqrt(2.0) / maxR;

		for(i = 0; i < functionSamples.length; i++)
		{
			functionSamples[i][0] = (samples[i][0]) * p;
			functionSamples[i][1] = (samples[i][1]) * p;
			// The fit runs on log intensities, so residuals are log ratios of sample to model.
			functionSamples[i][2] = Math.log(samples[i][2]);
		}

		// First guess for non-linear optimization, converted to the scaled coordinate system

		params[0][0] = initialParams[0][0];
		params[1][0] = initialParams[1][0] * p;
		params[2][0] = initialParams[2][0] * p;
		// Coordinates scaled by p make x'^2 grow by p^2, so the quadratic coefficients shrink by
		// p^2 and s keeps its value. With p = 0.002, an a11 of 1e-6 becomes 0.25.
		params[3][0] = initialParams[3][0] / (p * p);
		params[4][0] = initialParams[4][0] / (p * p);
		params[5][0] = initialParams[5][0] / (p * p);
		// The fit starts without the geometric factor. Its finite-difference step then falls back
		// to tol itself, as both the value and the guess are zero.
		params[6][0] = 0.0;

		for(k = 0; k < m; k++)
			initial[k] = params[k][0];

		cost = computeRms(functionSamples, params);

		// Relative finite difference step and trust region size

		tol = 1e-5;
		h = 1e-4;
		oldCost = cost;

		// Non-linear least-squares minimization

		for(i = 0; i < 10000; i++)
		{
			oldCost = cost;

			// Computes the residual vector

			r = new double[functionSamples.length][1];

			for(j = 0; j < functionSamples.length; j++)
				r[j][0] = functionSamples[j][2] - logModel(params, functionSamples[j][0], functionSamples[j][1]);

			// Computes the Jacobian of the model by central differences

			J = new double[functionSamples.length][m];

			for(k = 0; k < m; k++)
			{
				// The step is relative to the current value; a zero parameter falls back to a
				// fraction of its initial guess, and a zero guess to the tolerance itself.
				dp = tol * params[k][0];

				if(dp == 0.0)
					dp = tol * initial[k];

				if(dp == 0.0)
					dp = tol;

				saved = params[k][0];

				for(j = 0; j < functionSamples.length; j++)
				{
					// Central difference: the parameter is set to saved + dp and to saved - dp for
					// each sample. It is put back after the column, as every later derivative and
					// cost reads params.
					params[k][0] = saved + dp;
					e0 = logModel(params, functionSamples[j][0], functionSamples[j][1]);
					params[k][0] = saved - dp;
					e1 = logModel(params, functionSamples[j][0], functionSamples[j][1]);
					J[j][k] = (e0 - e1) / (2.0 * dp);
				}

				params[k][0] = saved;
			}

			// If cancellation is performed, then all futher processing is bypassed

			if(isCancelled())
				return null;

			Jt = MatrixOperations.transpose(J);
			// r is data minus model, so Jt r is the negative gradient of the half chi-square.
			// Steps are built pointing along -alpha and subtracted at the update (params - step),
			// which moves along +alpha.
			alpha = MatrixOperations.multiplyTransposed(Jt, r, null, false, false, true);				// Gradient
			alphat = MatrixOperations.transpose(alpha);
			beta = MatrixOperations.multiplyTransposed(alphat, alpha, null, false, false, true);
			H = MatrixOperations.multiplyTransposed(J, null, Jt, true, false, true);					// Approximate Hessian
			curvature = MatrixOperations.multiplyTransposed(alphat, MatrixOperations.multiplyTransposed(H, alpha, null, false, false, true), null, false, false, true);

			// Steepest descent step

			delta = new double[params.length][1];

			for(j = 0; j < params.length; j++)
				delta[j][0] = -(beta[0][0] / curvature[0][0]) * alpha[j][0];

			dp = GeometryUtils.sumSquaredXNorm(delta);
			invertible = true;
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

				// The whole steepest-descent step lies outside the region, so it is shrunk by h /
				// dp.
				if(dp >= h)
				{
					scale = h / dp;

					for(j = 0; j < params.length; j++)
						step[j][0] = scale * delta[j][0];
				}
				else
				{
					diff = new double[params.length][1];

					for(j = 0; j < params.length; j++)
						diff[j][0] = newtonStep[j][0] - delta[j][0];

					// scale - 1 is the fraction of the way from the steepest-descent point to the
					// Newton point. Capping scale at 2 stops the step at the Newton point itself.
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
					for(j = 0; j < params.length; j++)
						step[j][0] = delta[j][0];
				}
			}

			stept = MatrixOperations.transpose(step);
			gradStep = MatrixOperations.multiplyTransposed(stept, alpha, null, false, false, true);
			curvStep = MatrixOperations.multiplyTransposed(stept, MatrixOperations.multiplyTransposed(H, step, null, false, false, true), null, false, false, true);
			stept = null;
			r = null;
			// Decrease the quadratic model predicts for params - step, since the cost there is
			// about C + alpha'step + step'H step / 2.
			predicted = -gradStep[0][0] - 0.5 * curvStep[0][0];									// Theoretical change
			gradStep = null;
			curvStep = null;
			delta1 = new double[params.length][params[0].length];

			for(j = 0; j < step.length; j++)
				delta1[j][0] = params[j][0] - step[j][0];

			step = null;

			if(isCancelled())
				return null;

			// Ratio of the actual to theoretical change; a step that makes 1 - g s negative
			// anywhere gives NaN and is rejected.
			ratio = (computeHalfChiSquare(functionSamples, params) - computeHalfChiSquare(functionSamples, delta1)) / predicted;

			// Usual trust-region test: above 0.25 the step is taken, above 0.75 the region also
			// doubles, and otherwise it halves.
			if(ratio > 0.25)
			{
				// Significantly successful model update

				cost = computeRms(functionSamples, delta1);

				if(ratio > 0.75)
					h = 2.0 * h;								// Expands step size

				params = delta1;								// Model update
				delta1 = null;
				// Convergence is tested only after a taken step. A relative RMS change under 1e-5
				// ends the fit, and 1e-10 bounds how far h may shrink.
				dCost = Math.abs((cost - oldCost) / cost);		// Relative error between old and new RMS cost

				if(dCost < 1e-5)								// Nonlinear least-squares optimization is terminated
					break;
			}
			else
			{
				// Model update failed

				delta1 = null;
				h = h / 2.0;

				if(h < 1e-10)				// Optimization is terminated
					break;
			}

			// i / 100 is integer division, so progress gains 1 every 100 iterations and holds at
			// 99 from iteration 9800.
			setProgress(Math.min(1 + i / 100, 99));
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
			functionSamples[i][0] = functionSamples[i][0] / p;
			functionSamples[i][1] = functionSamples[i][1] / p;
		}

		// Coordinates and parameters are now both in pixel units, so these match the scaled fit up
		// to rounding.
		rmsResidual = computeRms(functionSamples, params);		// Model RMS residual
		residuals = computeResiduals(functionSamples, params);	// Model residuals
		modelName = "Kang-Weiss elliptical vignetting model with geometric factor";

		// Summarizes the model fitting results

		summary = "vignette center [x, y] [" + AstroPixelProcessor.m.format(params[1][0]) + ", " + AstroPixelProcessor.m.format(params[2][0]) + "]" + System.lineSeparator() +
				"bg " + ScientificFormat.formatFixedWidth(Math.exp(params[0][0]), 9) + System.lineSeparator() + "xx " +  ScientificFormat.formatFixedWidth(params[3][0], 9) + " xy " +
				ScientificFormat.formatFixedWidth(params[4][0], 9) + " yy " + ScientificFormat.formatFixedWidth(params[5][0], 9) + System.lineSeparator() +
				"geometric factor " + ScientificFormat.formatFixedWidth(params[6][0], 9);

		functionSamples = null;
		setProgress(100);

		return params;
	}

	/**
	 * Computes the RMS error for the current set of model parameters
	 */

	private static double computeRms(double[][] samples, double[][] params)
	{
		// An empty sample set gives 0 / 0, so NaN.
		return Math.sqrt(2.0 * computeHalfChiSquare(samples, params) / samples.length);
	}

	/**
	 * Computes the half L2-norm squared
	 */

	private static double computeHalfChiSquare(double[][] samples, double[][] params)
	{
		double cost = 0.0, e;

		for(int j = 0; j < samples.length; j++)
		{
			e = samples[j][2] - logModel(params, samples[j][0], samples[j][1]);
			cost += e * e;
		}

		return 0.5 * cost;
	}

	/**
	 * Computes the residuals in comparison to the model
	 */

	private static double[] computeResiduals(double[][] samples, double[][] params)
	{
		double[] residuals = new double[samples.length];

		for (int j = 0; j < samples.length; j++)
			residuals[j] = samples[j][2] - logModel(params, samples[j][0], samples[j][1]);

		return residuals;
	}

	/**
	 * Finalizes the worker
	 */

	@Override
	public void done()
	{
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
			WorkerErrorDialog.showWorkerError(e, new String("ModelVignetteFunctionKangWeissWithGeometricFactor"));
		}
		catch(CancellationException e)
		{
			// Ignored
		}

		samples = null;
		initialParams = null;
	}

	/**
	 * Fits the model in the background
	 */

	@Override
	protected double[][] doInBackground()
	{
		return fitModel();
	}
}
