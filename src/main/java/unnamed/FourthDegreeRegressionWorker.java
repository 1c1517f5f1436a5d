/*
 * Fits, for each row index, one joint least-squares system in which every non-null band gets its
 * own two-variable polynomial of total degree up to four. The polynomials are chosen so that
 * values at a position shared by two bands agree once each band's polynomial is added. fitSurface
 * builds a constraint list per row from the bands' position and value arrays, solves it with EJML,
 * re-bases the constants on the reference band, scores the pairwise fit and stores the
 * coefficients. doInBackground runs fitSurface off the event thread, and done reports failures and
 * drops the input arrays. Cancellation is polled throughout and makes fitSurface return null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

public class FourthDegreeRegressionWorker extends SwingWorker
{
	/**
	 * Each non-null entry holds an int[][] of positions at [0] and a double[][] of values indexed
	 * [row][position] at [1]. A value of 0 is treated as no data, and null entries are bands left
	 * out of the fit.
	 */
	private Object[][] bands;
	/**
	 * Full band index whose solved constant term is shifted to zero and whose values feed the
	 * per-row median pass, so it must name a non-null band.
	 */
	private int referenceIndex;
	/**
	 * Per band, by full band index, the two coordinates subtracted from a position before it is
	 * scaled by radius.
	 */
	private double[][] centers;
	private int rowCount;
	/**
	 * Width and height only set the coordinate scale computed in fitSurface.
	 */
	private int width;
	private int height;

	/**
	 * Stores the given arrays by reference; done later clears bands and centers.
	 */
	protected FourthDegreeRegressionWorker(Object[][] bands, int referenceIndex, double[][] centers,
		int rowCount, int width, int height)
	{
		this.bands = bands;
		this.referenceIndex = referenceIndex;
		this.centers = centers;
		this.rowCount = rowCount;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns {rowSurfaces, rmse, method name}, or null as soon as cancellation is seen. Rows are
	 * solved independently, each with a fresh constraint list, so one failed solve affects only
	 * that row.
	 */
	protected Object[] fitSurface()
	{
		if (isCancelled())
		{
			return null;
		}
		int totalBands = 0;
		for (int i = 0; i < bands.length; i++)
		{
			if (bands[i] != null)
			{
				totalBands++;
			}
		}
		// One constant plus 2, 3, 4 and 5 terms of degree one to four in the two scaled
		// coordinates gives 15 unknowns per band, so three non-null bands give 45 unknowns.
		int singleBandVectorSize = 15;
		int vectorSize = totalBands * singleBandVectorSize;
		// Scales coordinates by the inverse quarter-diagonal: width 4000 and height 3000 give
		// sqrt(1000² + 750²) = 1250, so radius = 0.0008 and a position 1250 pixels from a center
		// maps to 1.0.
		double radius = 1.0 /
			Math.sqrt(0.25 * width * 0.25 * width + 0.25 * (double) height * 0.25 * (double) height);
		// Compacts band indices by skipping null bands. The array has one entry per band and it
		// is indexed by the full band index here and at the reference-offset lookup. The copy loop
		// into rowSurfaces reads it the same way, so band order and nulls must stay consistent
		// across all three places.
		int[] rowToBandMap = new int[bands.length];
		// For bands {A, null, B} the map becomes {0, 0, 1}; the null slot keeps its default and is
		// never read because every user skips null bands.
		int rowAdvance = 0;
		for (int i = 0; i < bands.length; i++)
		{
			if (bands[i] != null)
			{
				rowToBandMap[i] = rowAdvance;
				rowAdvance++;
			}
		}
		Object geometry = null;
		Object solution = null;
		// Takes the per-row median of the reference band's values.
		double[][] rowMetrics0 = (double[][])(bands[referenceIndex][1]);
		double[] rowMetrics1 = new double[rowCount];
		for (int row = 0; row < rowCount; row++)
		{
			rowMetrics1[row] = StatisticsUtils.median(MatrixOperations.copy(rowMetrics0[row]), false);
			geometry = null;
		}
		geometry = null;
		solution = null;
		// Per compacted band and row: [0] and [1] the band center, [2] the scale, [3] to [17] the
		// 15 coefficients in the same order as the constraint columns.
		double[][][] rowSurfaces = new double[totalBands][rowCount][18];
		double[] rmse = new double[rowCount];
		for (int row = 0; row < rowCount; row++)
		{
			// Each entry is an Object[2] of a coefficient row and its right-hand side.
			ArrayList constraintRows = new ArrayList();
			for (int toTargetBand = 0; toTargetBand < bands.length; toTargetBand++)
			{
				if (isCancelled())
				{
					return null;
				}
				if (bands[toTargetBand] == null)
				{
					continue;
				}
				int toTargetOffset = rowToBandMap[toTargetBand];
				int[][] pixelHeights2 = (int[][])(bands[toTargetBand][0]);
				double[][] pixelValues2 = (double[][])(bands[toTargetBand][1]);
				for (int h = 0; h < pixelHeights2.length; h++)
				{
					// T counts other bands that share this position with non-zero values in both
					// bands. The first match adds one constraint and breaks to the next source
					// band, and a second match ends both loops, so a target position adds at most
					// one pairwise constraint.
					int T = 0;
					for (int fromSourceBand = 0; fromSourceBand < bands.length; fromSourceBand++)
					{
						if (bands[fromSourceBand] != null & toTargetBand != fromSourceBand)
						{
							int fromSourceOffset = rowToBandMap[fromSourceBand];
							int[][] pixelHeights = (int[][])(bands[fromSourceBand][0]);
							double[][] pixelValues = (double[][])(bands[fromSourceBand][1]);
							for (int k = 0; k < pixelHeights.length; k++)
							{
								if (pixelHeights2[h][0] == pixelHeights[k][0] &&
									pixelHeights2[h][1] == pixelHeights[k][1] &
									pixelValues2[row][h] != 0 & pixelValues[row][k] != 0)
								{
									T++;
									if (T > 1)
									{
										//break in
										fromSourceBand = bands.length;
										k = pixelHeights.length;
									}
									else
									{
										// r2 and s2 place the position relative to the target
										// band's center, while r3 and s3 place the same position
										// relative to the source band's center, so each polynomial
										// is evaluated in its own band's frame.
										double r2 = radius *
											((double)(pixelHeights2[h][0]) - centers[toTargetBand][0]);
										double s2 = radius *
											((double)(pixelHeights2[h][1]) - centers[toTargetBand][1]);
										double r3 = radius *
											((double)(pixelHeights2[h][0]) - centers[fromSourceBand][0]);
										double s3 = radius *
											((double)(pixelHeights2[h][1]) - centers[fromSourceBand][1]);
										//values
										double r22 = r2 * r2;
										double r23 = r22 * r2;
										double r24 = r23 * r2;
										double s22 = s2 * s2;
										double s23 = s22 * s2;
										double s24 = s23 * s2;
										//commensurate
										double r32 = r3 * r3;
										double r33 = r32 * r3;
										double r34 = r33 * r3;
										double s32 = s3 * s3;
										double s33 = s32 * s3;
										double s34 = s33 * s3;
										//target row
										double[] row0 = new double[vectorSize];
										// Target terms are written positive and source terms
										// negated in the same row, so the row says target
										// polynomial minus source polynomial equals source value
										// minus target value; that is, target value plus its
										// polynomial should equal source value plus its
										// polynomial.
										row0[toTargetOffset * singleBandVectorSize] = 1.0;
										row0[toTargetOffset * singleBandVectorSize + 1] = r2;
										row0[toTargetOffset * singleBandVectorSize + 2] = s2;
										row0[toTargetOffset * singleBandVectorSize + 3] = r22;
										row0[toTargetOffset * singleBandVectorSize + 4] = r2 * s2;
										row0[toTargetOffset * singleBandVectorSize + 5] = s22;
										row0[toTargetOffset * singleBandVectorSize + 6] = r23;
										row0[toTargetOffset * singleBandVectorSize + 7] = r22 * s2;
										row0[toTargetOffset * singleBandVectorSize + 8] = r2 * s22;
										row0[toTargetOffset * singleBandVectorSize + 9] = s23;
										row0[toTargetOffset * singleBandVectorSize + 10] = r24;
										row0[toTargetOffset * singleBandVectorSize + 11] = r23 * s2;
										row0[toTargetOffset * singleBandVectorSize + 12] = r22 * s22;
										row0[toTargetOffset * singleBandVectorSize + 13] = r2 * s23;
										row0[toTargetOffset * singleBandVectorSize + 14] = s24;
										//source row
										row0[fromSourceOffset * singleBandVectorSize] = -1.0;
										row0[fromSourceOffset * singleBandVectorSize + 1] = -r3;
										row0[fromSourceOffset * singleBandVectorSize + 2] = -s3;
										row0[fromSourceOffset * singleBandVectorSize + 3] = -r32;
										row0[fromSourceOffset * singleBandVectorSize + 4] = -r3 * s3;
										row0[fromSourceOffset * singleBandVectorSize + 5] = -s32;
										row0[fromSourceOffset * singleBandVectorSize + 6] = -r33;
										row0[fromSourceOffset * singleBandVectorSize + 7] = -r32 * s3;
										row0[fromSourceOffset * singleBandVectorSize + 8] = -r3 * s32;
										row0[fromSourceOffset * singleBandVectorSize + 9] = -s33;
										row0[fromSourceOffset * singleBandVectorSize + 10] = -r34;
										row0[fromSourceOffset * singleBandVectorSize + 11] = -r33 * s3;
										row0[fromSourceOffset * singleBandVectorSize + 12] = -r32 * s32;
										row0[fromSourceOffset * singleBandVectorSize + 13] = -r3 * s33;
										row0[fromSourceOffset * singleBandVectorSize + 14] = -s34;
										//coeff matching rhs
										double a = pixelValues[row][k] - pixelValues2[row][h];
										Object[] rhs = new Object[2];
										rhs[0] = row0;
										rhs[1] = a;
										row0 = null;
										constraintRows.add(rhs);
										rhs = null;
										// Leaves the k loop after the first match so a source band
										// contributes at most one constraint per target position.
										break;
									}
								}
							}
							pixelHeights = null;
							pixelValues = null;
						}
					}
				}
				// Adds, for each non-zero target value, a row with only that band's terms and
				// right-hand side 0. Pairwise rows alone would still hold if the same polynomial
				// were added to every band, and these rows pull each polynomial toward zero at its
				// data positions.
				for (int h = 0; h < pixelHeights2.length; h++)
				{
					if (pixelValues2[row][h] != 0)
					{
						double r2 = radius *
							((double)(pixelHeights2[h][0]) - centers[toTargetBand][0]);
						double s2 = radius *
							((double)(pixelHeights2[h][1]) - centers[toTargetBand][1]);
						//values
						double r22 = r2 * r2;
						double r23 = r22 * r2;
						double r24 = r23 * r2;
						double s22 = s2 * s2;
						double s23 = s22 * s2;
						double s24 = s23 * s2;
						//target row
						double[] row0 = new double[vectorSize];
						row0[toTargetOffset * singleBandVectorSize] = 1.0;
						row0[toTargetOffset * singleBandVectorSize + 1] = r2;
						row0[toTargetOffset * singleBandVectorSize + 2] = s2;
						row0[toTargetOffset * singleBandVectorSize + 3] = r22;
						row0[toTargetOffset * singleBandVectorSize + 4] = r2 * s2;
						row0[toTargetOffset * singleBandVectorSize + 5] = s22;
						row0[toTargetOffset * singleBandVectorSize + 6] = r23;
						row0[toTargetOffset * singleBandVectorSize + 7] = r22 * s2;
						row0[toTargetOffset * singleBandVectorSize + 8] = r2 * s22;
						row0[toTargetOffset * singleBandVectorSize + 9] = s23;
						row0[toTargetOffset * singleBandVectorSize + 10] = r24;
						row0[toTargetOffset * singleBandVectorSize + 11] = r23 * s2;
						row0[toTargetOffset * singleBandVectorSize + 12] = r22 * s22;
						row0[toTargetOffset * singleBandVectorSize + 13] = r2 * s23;
						row0[toTargetOffset * singleBandVectorSize + 14] = s24;
						//coeff matching rhs
						double a = 0;
						Object[] rhs = new Object[2];
						rhs[0] = row0;
						rhs[1] = a;
						row0 = null;
						constraintRows.add(rhs);
						rhs = null;
					}
				}
				pixelHeights2 = null;
				pixelValues2 = null;
			}
			// The number of constraint rows, which is also the divisor of the RMSE below.
			int matrixVectorSize = constraintRows.size();
			//determine surface coefficients
			if (isCancelled())
			{
				return null;
			}
			double[][] x = new double[matrixVectorSize][vectorSize];
			double[][] c = new double[matrixVectorSize][1];
			if (isCancelled())
			{
				return null;
			}
			// The coefficient arrays are placed into x by reference, not copied.
			for (int i = 0; i < matrixVectorSize; i++)
			{
				Object[] rhs = (Object[])(constraintRows.get(i));
				x[i] = (double[])(rhs[0]);
				c[i][0] = (Double)(rhs[1]);
				rhs = null;
			}
			constraintRows.clear();
			constraintRows = null;
			DMatrixRMaj X = new DMatrixRMaj(x);
			DMatrixRMaj C = new DMatrixRMaj(c);
			DMatrixRMaj A = new DMatrixRMaj(new double[vectorSize][1]);
			// EJML's solve returns false when it cannot solve the system and gives a least-squares
			// answer when there are more rows than unknowns. On failure, every band's surface for
			// this row is nulled and rmse gets the largest double.
			if (!CommonOps_DDRM.solve(X, C, A))
			{
				for (int i = 0; i < rowSurfaces.length; i++)
				{
					rowSurfaces[i][row] = null;
				}
				rmse[row] = Double.MAX_VALUE;
			}
			else
			{
				Object note = null;
				note = null;
				// x now holds the solution as a vectorSize-by-one array.
				x = MatrixOperations.toArray(A);
				note = null;
				//shift all constant terms so that the reference band's constant term becomes zero
				double targetOffset = x[rowToBandMap[referenceIndex] * singleBandVectorSize][0];
				for (int i = 0; i < bands.length; i++)
				{
					if (bands[i] != null)
					{
						x[rowToBandMap[i] * singleBandVectorSize][0] -= targetOffset;
					}
				}
				//compute rmse
				double rmse0 = 0;
				// Walks the same pairing rules as the constraint build, so exactly the pairs that
				// produced constraints are scored, now with the re-based solution.
				for (int toTargetBand = 0; toTargetBand < bands.length; toTargetBand++)
				{
					if (isCancelled())
					{
						return null;
					}
					if (bands[toTargetBand] == null)
					{
						continue;
					}
					int toTargetOffset = rowToBandMap[toTargetBand];
					int[][] pixelHeights2 = (int[][])(bands[toTargetBand][0]);
					double[][] pixelValues2 = (double[][])(bands[toTargetBand][1]);
					for (int h = 0; h < pixelHeights2.length; h++)
					{
						int T = 0;
						for (int fromSourceBand = 0; fromSourceBand < bands.length; fromSourceBand++)
						{
							if (bands[fromSourceBand] != null & toTargetBand != fromSourceBand)
							{
								int fromSourceOffset = rowToBandMap[fromSourceBand];
								int[][] pixelHeights = (int[][])(bands[fromSourceBand][0]);
								double[][] pixelValues = (double[][])(bands[fromSourceBand][1]);
								for (int k = 0; k < pixelHeights.length; k++)
								{
									if (pixelHeights2[h][0] == pixelHeights[k][0] &&
										pixelHeights2[h][1] == pixelHeights[k][1] &
										pixelValues2[row][h] != 0 & pixelValues[row][k] != 0)
									{
										T++;
										if (T > 1)
										{
											//break in
											fromSourceBand = bands.length;
											k = pixelHeights.length;
										}
										else
										{
											double r2 = radius *
												((double)(pixelHeights2[h][0]) - centers[toTargetBand][0]);
											double s2 = radius *
												((double)(pixelHeights2[h][1]) - centers[toTargetBand][1]);
											double r3 = radius *
												((double)(pixelHeights2[h][0]) - centers[fromSourceBand][0]);
											double s3 = radius *
												((double)(pixelHeights2[h][1]) - centers[fromSourceBand][1]);
											//values
											double r22 = r2 * r2;
											double r23 = r22 * r2;
											double r24 = r23 * r2;
											double s22 = s2 * s2;
											double s23 = s22 * s2;
											double s24 = s23 * s2;
											//commensurate
											double r32 = r3 * r3;
											double r33 = r32 * r3;
											double r34 = r33 * r3;
											double s32 = s3 * s3;
											double s33 = s32 * s3;
											double s34 = s33 * s3;
											//corrected target value, terms summed by degree
											double n = pixelValues2[row][h] + x[toTargetOffset * singleBandVectorSize][0] +
												(x[toTargetOffset * singleBandVectorSize + 1][0] * r2 +
													x[toTargetOffset * singleBandVectorSize + 2][0] * s2) +
												(x[toTargetOffset * singleBandVectorSize + 3][0] * r22 +
													x[toTargetOffset * singleBandVectorSize + 4][0] * r2 * s2 +
													x[toTargetOffset * singleBandVectorSize + 5][0] * s22) +
												(x[toTargetOffset * singleBandVectorSize + 6][0] * r23 +
													x[toTargetOffset * singleBandVectorSize + 7][0] * r22 * s2 +
													x[toTargetOffset * singleBandVectorSize + 8][0] * r2 * s22 +
													x[toTargetOffset * singleBandVectorSize + 9][0] * s23) +
												(x[toTargetOffset * singleBandVectorSize + 10][0] * r24 +
													x[toTargetOffset * singleBandVectorSize + 11][0] * r23 * s2 +
													x[toTargetOffset * singleBandVectorSize + 12][0] * r22 * s22 +
													x[toTargetOffset * singleBandVectorSize + 13][0] * r2 * s23 +
													x[toTargetOffset * singleBandVectorSize + 14][0] * s24);
											//corrected source value, terms summed by degree
											double m = pixelValues[row][k] + x[fromSourceOffset * singleBandVectorSize][0] +
												(x[fromSourceOffset * singleBandVectorSize + 1][0] * r3 +
													x[fromSourceOffset * singleBandVectorSize + 2][0] * s3) +
												(x[fromSourceOffset * singleBandVectorSize + 3][0] * r32 +
													x[fromSourceOffset * singleBandVectorSize + 4][0] * r3 * s3 +
													x[fromSourceOffset * singleBandVectorSize + 5][0] * s32) +
												(x[fromSourceOffset * singleBandVectorSize + 6][0] * r33 +
													x[fromSourceOffset * singleBandVectorSize + 7][0] * r32 * s3 +
													x[fromSourceOffset * singleBandVectorSize + 8][0] * r3 * s32 +
													x[fromSourceOffset * singleBandVectorSize + 9][0] * s33) +
												(x[fromSourceOffset * singleBandVectorSize + 10][0] * r34 +
													x[fromSourceOffset * singleBandVectorSize + 11][0] * r33 * s3 +
													x[fromSourceOffset * singleBandVectorSize + 12][0] * r32 * s32 +
													x[fromSourceOffset * singleBandVectorSize + 13][0] * r3 * s33 +
													x[fromSourceOffset * singleBandVectorSize + 14][0] * s34);
											// Zero when both corrected values agree exactly.
											double residual = n - m;
											rmse0 += residual * residual;
											break;
										}
									}
								}
								pixelHeights = null;
								pixelValues = null;
							}
						}
					}
					pixelHeights2 = null;
					pixelValues2 = null;
				}
				rmse[row] = Math.sqrt(rmse0 / (double)(matrixVectorSize));
				if (isCancelled())
				{
					return null;
				}
				//write coefficients into row surfaces
				for (int i = 0; i < rowToBandMap.length; i++)
				{
					if (bands[i] == null)
					{
						continue;
					}
					int band = rowToBandMap[i];
					rowSurfaces[band][row][0] = centers[i][0];
					rowSurfaces[band][row][1] = centers[i][1];
					rowSurfaces[band][row][2] = radius;
					rowSurfaces[band][row][3] = x[band * singleBandVectorSize][0];
					rowSurfaces[band][row][4] = x[band * singleBandVectorSize + 1][0];
					rowSurfaces[band][row][5] = x[band * singleBandVectorSize + 2][0];
					rowSurfaces[band][row][6] = x[band * singleBandVectorSize + 3][0];
					rowSurfaces[band][row][7] = x[band * singleBandVectorSize + 4][0];
					rowSurfaces[band][row][8] = x[band * singleBandVectorSize + 5][0];
					rowSurfaces[band][row][9] = x[band * singleBandVectorSize + 6][0];
					rowSurfaces[band][row][10] = x[band * singleBandVectorSize + 7][0];
					rowSurfaces[band][row][11] = x[band * singleBandVectorSize + 8][0];
					rowSurfaces[band][row][12] = x[band * singleBandVectorSize + 9][0];
					rowSurfaces[band][row][13] = x[band * singleBandVectorSize + 10][0];
					rowSurfaces[band][row][14] = x[band * singleBandVectorSize + 11][0];
					rowSurfaces[band][row][15] = x[band * singleBandVectorSize + 12][0];
					rowSurfaces[band][row][16] = x[band * singleBandVectorSize + 13][0];
					rowSurfaces[band][row][17] = x[band * singleBandVectorSize + 14][0];
				}
				if (isCancelled())
				{
					return null;
				}
			}
		}
		// The text at [2] equals one of the method names that LocalNormalizationCorrectionWorker
		// compares against.
		Object[] result = new Object[3];
		result[0] = rowSurfaces;
		result[1] = rmse;
		result[2] = "4th degree LNC";
		return result;
	}

	@Override
	public void done()
	{
		try
		{
			// get rethrows an exception from fitSurface as an ExecutionException, which is
			// reported; interruption and cancellation are ignored.
			this.get();
		}
		catch (InterruptedException e)
		{}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("FourthDegreeRegressionWorker"));
		}
		catch (CancellationException e)
		{}
		// Releases the input arrays once the result is final.
		this.bands = null;
		this.centers = null;
	}

	@Override
	protected Object doInBackground()
	{
		return fitSurface();
	}
}
