/*
 * Fits, for every sample image, one second-degree polynomial intensity correction per non-null
 * item, so that values that items share at the same neighbor coordinates agree after correction.
 * computeFit builds one linear system per sample from matching neighbor points plus zero-anchoring
 * rows, then solves it with EJML. It shifts all constant terms so that the center item's constant
 * becomes zero, then measures an RMS residual. It runs on the SwingWorker background thread
 * through doInBackground and returns null once it sees cancellation; done reports failures and
 * drops the items and positions references.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/***
 *  Second degree polynomial correction, fitted by least squares over
 *  overlapping neighbors of all items
 */
public class SecondDegreeRegressionWorker extends SwingWorker
{
	/**
	 * Per slot, either null, which every loop skips, or a pair: [0] is an int[][] of neighbor x,y
	 * coordinates and [1] is a double[][] of their values indexed [sample][neighbor]; a value of 0
	 * keeps that point out of every equation.
	 */
	private Object[][] items;
	/**
	 * Slot whose fitted constant becomes the zero reference; it must hold a non-null item, since
	 * its values and coefficients are read unconditionally.
	 */
	private int centerIndex;
	/**
	 * x,y of each item slot, subtracted from neighbor coordinates before scaling, so each
	 * polynomial is expressed in its own item's frame.
	 */
	private double[][] positions;
	private int sampleCount;
	/**
	 * Together with sizeY, used only to set the coordinate scale in computeFit.
	 */
	private int sizeX;
	private int sizeY;

	protected SecondDegreeRegressionWorker(Object[][] items, int centerIndex, double[][] positions, int sampleCount, int sizeX, int sizeY)
	{
		this.items = items;
		this.centerIndex = centerIndex;
		this.positions = positions;
		this.sampleCount = sampleCount;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	/**
	 * Returns {fits, residuals, label}, with fits indexed [compact item][sample] and residuals
	 * indexed by sample, or null as soon as cancellation is seen.
	 */
	protected Object[] computeFit()
	{
		if(isCancelled()) return null;

		int count = 0;
		for(int j = 0; j < items.length; ++j) if(items[j] != null) ++count;

		int termsPerItem = 6;
		// Six unknowns per non-null item (constant, x, y, x², xy and y² coefficients), laid out
		// consecutively in compact-index order.
		int numUnknowns = termsPerItem * count;

		// Coordinates are multiplied by the inverse length of a quarter-image diagonal; for
		// example, sizeX 400 and sizeY 300 give sqrt(100² + 75²) = 125 and scale 0.008, so a point
		// 125 pixels from its item's position has scaled distance 1.
		double scale = 1f / Math.sqrt(.25 * sizeX * .25 * sizeX + .25 * sizeY * .25 * sizeY);
		
		// Maps each non-null slot to a dense 0-based index, so that null slots leave no gaps in
		// the unknown vector; for example, slots [A, null, B] give A→0 and B→1.
		int[] itemIndex = new int[items.length];
		for(int s = 0, idx = 0; s < items.length; ++s)
		{
			if(items[s] != null)
			{
				itemIndex[s] = idx;
				++idx;
			}
		}

		// Compute median intensities of central points
		double[][] centerValues = (double[][])items[centerIndex][1];
		double[] medians = new double[sampleCount];
		for(int s = 0; s < sampleCount; ++s)
		{
			medians[s] = StatisticsUtils.median(MatrixOperations.copy(centerValues[s]), false);
		}

		// Prepare coefficient arrays
		double[][] coefMatrix = null;
		double[][] rhs = null;

		// Rows for a sample whose solve fails are replaced by null.
		double[][][] fits = new double[count][sampleCount][9]; // xc, yc, c, a00, a10, a01, a20, a11, a02
		double[] residuals = new double[sampleCount];

		// For each sample image
		for(int sample = 0; sample < sampleCount; ++sample)
		{
			// Each entry is {row, b}; the number of equations is known only after all matches are
			// found, so rows are gathered here and copied into arrays afterward.
			ArrayList equations = new ArrayList(); // [[row], b]
			for(int k = 0; k < items.length; ++k)
			{
				if(isCancelled()) return null;
				if(items[k] == null) continue;
				int sourceIndex1 = itemIndex[k];
				int[][] neighbors1 = (int[][])items[k][0];
				double[][] neighborValues1 = (double[][])items[k][1];

				// Go through all neighbors
				for(int l = 0; l < neighbors1.length; ++l)
				{
					// count2 counts matches for neighbor l across the other items. The first
					// match, at the lowest slot k2, adds one equation and breaks only the n2 loop;
					// a later item that shares the point raises count2 to 2 and ends the whole
					// search. Each neighbor therefore yields at most one pairing equation.
					int count2 = 0;
					LOOPTOP:
					for(int k2 = 0; k2 < items.length; ++k2)
					{
						if(items[k2] == null | k == k2) continue;
						int sourceIndex2 = itemIndex[k2];
						int[][] neighbors2 = (int[][])items[k2][0];
						double[][] neighborValues2 = (double[][])items[k2][1];

						for(int n2 = 0; n2 < neighbors2.length; ++n2)
						{
							if(neighbors1[l][0] == neighbors2[n2][0] &&
								neighbors1[l][1] == neighbors2[n2][1] &&
								neighborValues1[sample][l] != 0 &
								neighborValues2[sample][n2] != 0)
							{
								// More than one possibility to calculate this value - stop searching
								++count2;
								if(count2 > 1) break LOOPTOP;

								// Use this value
								double x1 = scale * (neighbors1[l][0] - positions[k][0]);
								double y1 = scale * (neighbors1[l][1] - positions[k][1]);
								double x2 = scale * (neighbors1[l][0] - positions[k2][0]);
								double y2 = scale * (neighbors1[l][1] - positions[k2][1]);
								double x11 = x1 * x1;
								double y11 = y1 * y1;
								double x21 = x2 * x2;
								double y21 = y2 * y2;

								double[] row = new double[numUnknowns];
								row[sourceIndex1 * termsPerItem] = 1;
								row[sourceIndex1 * termsPerItem + 1] = x1;
								row[sourceIndex1 * termsPerItem + 2] = y1;
								row[sourceIndex1 * termsPerItem + 3] = x11;
								row[sourceIndex1 * termsPerItem + 4] = x1 * y1;
								row[sourceIndex1 * termsPerItem + 5] = y11;

								row[sourceIndex2 * termsPerItem] = -1;
								row[sourceIndex2 * termsPerItem + 1] = -x2;
								row[sourceIndex2 * termsPerItem + 2] = -y2;
								row[sourceIndex2 * termsPerItem + 3] = -x21;
								row[sourceIndex2 * termsPerItem + 4] = -x2 * y2;
								row[sourceIndex2 * termsPerItem + 5] = -y21;
								double b = (neighborValues2[sample][n2] - neighborValues1[sample][l]);

								Object[] equation = new Object[2];
								equation[0] = row;
								equation[1] = new Double(b);
								equations.add(equation);
								break;
							}
						}
					}
				}

				// Add point itself
				for(int l = 0; l < neighbors1.length; ++l)
				{
					if(neighborValues1[sample][l] != 0)
					{
						double x1 = scale * (neighbors1[l][0] - positions[k][0]);
						double y1 = scale * (neighbors1[l][1] - positions[k][1]);
						double x11 = x1 * x1;
						double y11 = y1 * y1;

						double[] row = new double[numUnknowns];
						row[sourceIndex1 * termsPerItem] = 1;
						row[sourceIndex1 * termsPerItem + 1] = x1;
						row[sourceIndex1 * termsPerItem + 2] = y1;
						row[sourceIndex1 * termsPerItem + 3] = x11;
						row[sourceIndex1 * termsPerItem + 4] = x1 * y1;
						row[sourceIndex1 * termsPerItem + 5] = y11;
						double b = 0;

						Object[] equation = new Object[2];
						equation[0] = row;
						equation[1] = new Double(b);
						equations.add(equation);
					}
				}
			}

			// Transfer equations into arrays
			int equationCount = equations.size();

			if(isCancelled()) return null;
			coefMatrix = new double[equationCount][numUnknowns];
			rhs = new double[equationCount][1];

			// Copy equations
			if(isCancelled()) return null;
			for(int k = 0; k < equationCount; ++k)
			{
				Object[] equation = (Object[])equations.get(k);
				coefMatrix[k] = (double[])equation[0];
				rhs[k][0] = ((Double)equation[1]).doubleValue();
			}
			equations.clear();
			equations = null;

			// Solve equations
			DMatrixRMaj coefficients = new DMatrixRMaj(coefMatrix);
			DMatrixRMaj rhsVector = new DMatrixRMaj(rhs);
			DMatrixRMaj solution = new DMatrixRMaj(new double[numUnknowns][1]);

			// CommonOps_DDRM.solve solves the possibly non-square system in the least-squares
			// sense and returns false when it cannot. On failure, the sample's fits are nulled and
			// its residual is set to Double.MAX_VALUE, which is larger than any solved residual.
			if(!CommonOps_DDRM.solve(coefficients, rhsVector, solution))
			{
				for(int j = 0; j < count; ++j) fits[j][sample] = null;
				residuals[sample] = Double.MAX_VALUE;
			}
			// Calculate residuals
			else
			{
				coefficients = null;
				rhsVector = null;

				double[][] coeffs = MatrixOperations.toArray(solution);
				solution = null;

				// Make offsets relative to the center item
				double reference = coeffs[itemIndex[centerIndex] * termsPerItem][0];
				for(int k = 0; k < items.length; ++k)
				{
					if(items[k] == null) continue;
					coeffs[itemIndex[k] * termsPerItem][0] -= reference;
				}

				double sumSq = 0;
				// Repeats the matching rules of the equation build, so the same pairs are
				// evaluated, now adding each point's fitted correction and summing the squared
				// disagreement.
				for(int k = 0; k < items.length; ++k)
				{
					if(isCancelled()) return null;
					if(items[k] == null) continue;
					int sourceIndex1 = itemIndex[k];
					int[][] neighbors1 = (int[][])items[k][0];
					double[][] neighborValues1 = (double[][])items[k][1];

					for(int l = 0; l < neighbors1.length; ++l)
					{
						int count2 = 0;
						LOOPTOP:
						for(int k2 = 0; k2 < items.length; ++k2)
						{
							if(items[k2] == null | k == k2) continue;
							int sourceIndex2 = itemIndex[k2];
							int[][] neighbors2 = (int[][])items[k2][0];
							double[][] neighborValues2 = (double[][])items[k2][1];

							for(int n2 = 0; n2 < neighbors2.length; ++n2)
							{
								if(neighbors1[l][0] == neighbors2[n2][0] &&
									neighbors1[l][1] == neighbors2[n2][1] &&
									neighborValues1[sample][l] != 0 &
									neighborValues2[sample][n2] != 0)
								{
									// More than one possibility to calculate this value - stop searching
									++count2;
									if(count2 > 1) break LOOPTOP;

									// Use this value
									double x1 = scale * (neighbors1[l][0] - positions[k][0]);
									double y1 = scale * (neighbors1[l][1] - positions[k][1]);
									double x2 = scale * (neighbors1[l][0] - positions[k2][0]);
									double y2 = scale * (neighbors1[l][1] - positions[k2][1]);
									double x11 = x1 * x1;
									double y11 = y1 * y1;
									double x21 = x2 * x2;
									double y21 = y2 * y2;

									double i1 = neighborValues1[sample][l] +
										coeffs[sourceIndex1 * termsPerItem][0] +
										(coeffs[sourceIndex1 * termsPerItem + 1][0] * x1 +
										coeffs[sourceIndex1 * termsPerItem + 2][0] * y1) +
										(coeffs[sourceIndex1 * termsPerItem + 3][0] * x11 +
										coeffs[sourceIndex1 * termsPerItem + 4][0] * x1 * y1 +
										coeffs[sourceIndex1 * termsPerItem + 5][0] * y11);

									double i2 = neighborValues2[sample][n2] +
										coeffs[sourceIndex2 * termsPerItem][0] +
										(coeffs[sourceIndex2 * termsPerItem + 1][0] * x2 +
										coeffs[sourceIndex2 * termsPerItem + 2][0] * y2) +
										(coeffs[sourceIndex2 * termsPerItem + 3][0] * x21 +
										coeffs[sourceIndex2 * termsPerItem + 4][0] * x2 * y2 +
										coeffs[sourceIndex2 * termsPerItem + 5][0] * y21);

									double b = i1 - i2;
									sumSq += b * b;
									break;
								}
							}
						}
					}
				}
				// Divides by equationCount, which also counts the zero-anchoring rows that add
				// nothing to sumSq; for example, sumSq 8 over 200 equations gives sqrt(0.04) =
				// 0.2.
				residuals[sample] = Math.sqrt(sumSq / equationCount);

				// Extract parameters
				if(isCancelled()) return null;
				// Each fit row is {x, y, scale, constant, x, y, x², xy, y² coefficients}, so the
				// correction can be rebuilt from raw coordinates by applying the same offset and
				// scale.
				for(int s = 0; s < items.length; ++s)
				{
					if(items[s] == null) continue;
					int k = itemIndex[s];
					int sourceIndex1 = k;
					fits[k][sample][0] = positions[s][0];
					fits[k][sample][1] = positions[s][1];
					fits[k][sample][2] = scale;
					fits[k][sample][3] = coeffs[sourceIndex1 * termsPerItem][0];
					fits[k][sample][4] = coeffs[sourceIndex1 * termsPerItem + 1][0];
					fits[k][sample][5] = coeffs[sourceIndex1 * termsPerItem + 2][0];
					fits[k][sample][6] = coeffs[sourceIndex1 * termsPerItem + 3][0];
					fits[k][sample][7] = coeffs[sourceIndex1 * termsPerItem + 4][0];
					fits[k][sample][8] = coeffs[sourceIndex1 * termsPerItem + 5][0];
				}
				if(isCancelled()) return null;
			}
		}
		// A sample whose solve failed keeps null fit rows and a MAX_VALUE residual; every other
		// sample holds its fitted values.
		return new Object[]{fits, residuals, "2nd degree LNC"};
	}

	/**
	 * Runs after computeFit finishes or is cancelled; get() rethrows a background failure as
	 * ExecutionException, which is shown in a dialog, while interruption and cancellation are
	 * ignored.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch(InterruptedException ex)
		{
		}
		catch(ExecutionException ex)
		{
			WorkerErrorDialog.showWorkerError(ex, new String("SecondDegreeRegressionWorker"));
		}
		catch(CancellationException ex)
		{
		}
		// Dropping the input arrays lets them be collected even if the worker object itself stays
		// referenced.
		items = null;
		positions = null;
	}

	/**
	 * Runs computeFit on the worker thread; its return value is what get() later yields.
	 */
	@Override
	protected Object doInBackground()
	{
		return computeFit();
	}
}
