package unnamed;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/**
 * Computes the star color calibration from the list of star intensities {R, G, B}: the stars are
 * taken relative to the sky background and normalised by the saturation level, then
 * CalibrationWorker3 fits a 3x3 color matrix plus an additive sky background term per channel so
 * that the star colors follow the given color relations. Returns {double[3][3] matrix, double[3]
 * additive terms, ChartPanel red, ChartPanel green}; the two charts show the colors of the stars
 * before and after the calibration against the target relations.
 * 
 * The star intensities are the fluxes per channel over each star region, which the star analysis
 * already takes relative to the calibrated background of the image; stars without flux in every
 * channel carry no color and are left out.
 * 
 * Parameters: backgroundLevel is the calibrated sky level of the image; gain and offset are
 * slope and intercept of the relation 2.5 log(G/B) against 2.5 log(R/G), exposure and scale those
 * of 2.5 log(R/B) against 2.5 log(R/G); threshold is the preference weight that moves the target
 * of the mean 2.5 log(R/B) color; limit sets the color bounds {0, limit}; label names the charts;
 * saturation is the level that normalises the intensities.
 */
class ColorCalibrationWorker2 extends SwingWorker<Object[], Void>
{
	private ArrayList<double[]> starList;
	private double backgroundLevel, gain, offset, exposure, scale, threshold, limit, saturation;
	private String label;

	ColorCalibrationWorker2(ArrayList<double[]> starList, double backgroundLevel, double gain, double offset, double exposure, double scale, double threshold, double limit, String label, double saturation)
	{
		this.starList = starList;
		this.backgroundLevel = backgroundLevel;
		this.gain = gain;
		this.offset = offset;
		this.exposure = exposure;
		this.scale = scale;
		this.threshold = threshold;
		this.limit = limit;
		this.label = label;
		this.saturation = saturation;
	}

	/**
	 * 2.5 log10(x2/x1), or 0 when either value is not positive, as CalibrationWorker3 measures
	 * colors.
	 */
	private static double magnitudeDelta(double x1, double x2)
	{
		// A zero or negative value has no logarithm, so the point is put at 0. For example, x1 1
		// and x2 10 give 2.5.
		if ((x1 > 0) && (x2 > 0))
			return 2.5 * Math.log10(x2 / x1);
		return 0;
	}

	@SuppressWarnings("unchecked")
	protected Object[] calibrate()
	{
		if (isCancelled()) return null;
		setProgress(1);

		// Stars in ascending red intensity; the comparator keeps one star per red value.
		TreeSet<double[]> sorted = new TreeSet<double[]>(new DoubleArrayComparator3(this));
		// A zero or negative saturation would divide by zero or flip the signs; 1.0 leaves the
		// intensities unscaled.
		double norm = saturation > 0 ? saturation : 1.0;
		ArrayList<double[]> leftOut = new ArrayList<double[]>();
		for (double[] star : starList)
		{
			// The star analysis gives each channel's flux over the star region, already taken
			// relative to the calibrated background level
			double r = star[0];
			double g = star[1];
			double b = star[2];
			// A star with a zero or negative channel has no finite color ratio. It is kept only so
			// the charts can show it.
			if (r > 0 && g > 0 && b > 0)
				sorted.add(new double[] { r / norm, g / norm, b / norm });
			else
				leftOut.add(star);
		}
		double[][] samples = sorted.toArray(new double[sorted.size()][]);
		sorted = null;

		double[][] matrix;
		double[] additive;
		if (samples.length > 0)
		{
			CalibrationWorker3 fit = new CalibrationWorker3(samples, gain, offset, exposure, scale, threshold, new double[] { 0.0, limit }, 0);
			fit.execute();
			// The fit runs on its own worker. This thread polls it every millisecond, so
			// cancelling this worker also cancels the fit.
			while (!fit.isDone())
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// A cancelled fit counts as done, so the loop ends on the next check.
					fit.cancel(true);
				}
				if (isCancelled())
				{
					fit.cancel(true);
					return null;
				}
			}
			Object[] result = null;
			try {
				// get on a cancelled fit throws CancellationException, which cancels this worker
				// as well.
				result = (Object[]) fit.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationLeastSquaresWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			fit = null;
			// Any failure or cancel of the fit ends here with null.
			if (isCancelled() || result == null) return null;
			matrix = (double[][]) result[0];
			additive = (double[]) result[1];
		}
		else
		{
			// No usable star: the identity leaves the image as it is.
			matrix = new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
			additive = new double[3];
		}
		// The fit is done; what remains is building the charts.
		setProgress(80);

		// Colors before and after the calibration: x = 2.5 log(R/G), y1 = 2.5 log(G/B), y2 = 2.5 log(R/B)
		int n = samples.length;
		double[] xBefore = new double[n], gbBefore = new double[n], rbBefore = new double[n];
		double[] xAfter = new double[n], gbAfter = new double[n], rbAfter = new double[n];
		double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++)
		{
			double[] s = samples[i];
			// The arguments are given as (G, R) to get 2.5 log(R/G). For example, R 0.2 and G 0.1
			// give 2.5 log10 2, about 0.75.
			xBefore[i] = magnitudeDelta(s[1], s[0]);
			gbBefore[i] = magnitudeDelta(s[2], s[1]);
			rbBefore[i] = magnitudeDelta(s[2], s[0]);
			double[] c = new double[3];
			// The calibrated color is computed in the normalised units the fit works in, so the
			// additive terms are added unscaled.
			for (int k = 0; k < 3; k++)
				c[k] = matrix[k][0] * s[0] + matrix[k][1] * s[1] + matrix[k][2] * s[2] + additive[k];
			xAfter[i] = magnitudeDelta(c[1], c[0]);
			gbAfter[i] = magnitudeDelta(c[2], c[1]);
			rbAfter[i] = magnitudeDelta(c[2], c[0]);
			xMin = Math.min(xMin, Math.min(xBefore[i], xAfter[i]));
			xMax = Math.max(xMax, Math.max(xBefore[i], xAfter[i]));
		}
		// With no star the x range is still infinite; -1..1 gives the target lines a finite span.
		if (n == 0)
		{
			xMin = -1;
			xMax = 1;
		}

		// The target relations drawn as lines over the color range of the stars
		int linePoints = 50;
		double[] lineX = new double[linePoints], lineGB = new double[linePoints], lineRB = new double[linePoints];
		for (int i = 0; i < linePoints; i++)
		{
			// The 50 points are evenly spaced; i = 0 gives xMin exactly and i = 49 gives xMax
			// exactly.
			lineX[i] = xMin + (xMax - xMin) * i / (linePoints - 1);
			lineGB[i] = gain * lineX[i] + offset;
			lineRB[i] = exposure * lineX[i] + scale;
		}

		// Stars left out, at their measured colors
		double[] xOut = new double[leftOut.size()], gbOut = new double[leftOut.size()], rbOut = new double[leftOut.size()];
		for (int i = 0; i < leftOut.size(); i++)
		{
			double[] s = leftOut.get(i);
			xOut[i] = magnitudeDelta(s[1], s[0]);
			gbOut[i] = magnitudeDelta(s[2], s[1]);
			rbOut[i] = magnitudeDelta(s[2], s[0]);
		}

		// the charts are built on the event thread
		ChartPanel[] panels = new ChartPanel[2];
		PreviewFilterWorker.onEventThread(() -> {
			ScatterChartPanel charts = new ScatterChartPanel();
			panels[0] = charts.createFourSeriesChart(label + ": G/B against R/G", "target relation",
					lineX, lineGB, "calibrated stars", xAfter, gbAfter,
					"uncalibrated stars", xBefore, gbBefore,
					"stars left out", xOut, gbOut,
					"2.5 log(R/G)", "2.5 log(G/B)", true);
			panels[1] = charts.createFourSeriesChart(label + ": R/B against R/G", "target relation",
					lineX, lineRB, "calibrated stars", xAfter, rbAfter,
					"uncalibrated stars", xBefore, rbBefore,
					"stars left out", xOut, rbOut,
					"2.5 log(R/G)", "2.5 log(R/B)", true);
		});
		// panels is read right after onEventThread returns, so that call must have run the task to
		// completion by then.
		ChartPanel redPanel = panels[0], greenPanel = panels[1];
		setProgress(100);

		Object[] output = new Object[4];
		output[0] = matrix;
		output[1] = additive;
		output[2] = redPanel;
		output[3] = greenPanel;
		return output;
	}

	@Override
	protected Object[] doInBackground()
	{
		return calibrate();
	}

	@Override
	public void done()
	{
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationWorkerFinal"));
		} catch (CancellationException e) {
		}
		// The star list is released once the result has been taken.
		starList = null;
	}
}
