package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * <p>
 * Attempts to fit the sixth degree local nonlinear correction (LNC) model.
 * </p>
 * <p>
 * Coefficients are fit with the linear least squares method, solved with CommonOps_DDRM.solve.
 * </p>
 */
public class SixthDegreeRegressionWorker extends SwingWorker {
	private Object[][] pointData;
	private int refIndex;
	private double[][] positions;
	private int sampleCount;
	private int gridWidth;
	private int gridHeight;

	/**
	 *
	 * @param pointData array where each non-null entry is an Object[] describing one point
	 * in the calibration data. These Object[] must contain (1) 2D int array of corner indices,
	 * and (2) 2D double array of medians for each corner at each motor setting.
	 * @param refIndex integer index of the reference point.
	 * @param positions double array describing the position of each point.
	 * @param sampleCount integer number of motor settings.
	 * @param boardWidth integer width of the calibration board.
	 * @param boardHeight integer height of the calibration board.
	 */
	protected SixthDegreeRegressionWorker(Object[][] pointData, int refIndex, double[][] positions,
										  int sampleCount, int boardWidth, int boardHeight) {
		this.pointData = pointData;
		this.refIndex = refIndex;
		this.positions = positions;
		this.sampleCount = sampleCount;
		this.gridWidth = boardWidth;
		this.gridHeight = boardHeight;
	}//end constructor
	
	/**
	 * Solves for the LNC model coefficients using linear least squares
	 * @return 	Object[] where the first element is a double[][][] array in the form
	 * 			[points][motor settings][31], holding the point position (x, y), the unit distance
	 * 			and the 28 sixth degree regression coefficients.
	 * 			The second element is a double[] expressing the root-mean-square residuals for the 
	 * 			LNC model fit at each motor setting.
	 * 			The third element is a string describing the type of regression model.
	 * 			Returns null if the worker was cancelled.
	 */
	protected Object[] fitSixthDegree(){
		// A worker cancelled before it starts returns null, which done() treats as a
		// CancellationException from get().
		if(isCancelled())
			return null;

		//find the number of non-null points
		int pCount = 0;
		// pCount sets the number of coefficient blocks, so null entries in pointData take no
		// columns in the system.
		for(int p = 0; p < pointData.length; p++)
			if(pointData[p] != null)
				pCount++;
		//sixth degree models require 28 coefficients
		int coeffsPerPoint = 28;
		//each point with each set of coeffs is a "slot" in the model
		int coeffsAllocated = coeffsPerPoint * pCount;
		//inverse of a quarter of the board diagonal; used to scale pixel offsets
		double unitDistance = 1./Math.sqrt(.25 * gridWidth * .25 * gridWidth +
				.25*gridHeight * .25*gridHeight);

				//populate an array with each non-null point's index
				//this is used to allocate coefficient columns for each point
		int[] indices = new int[pointData.length];
		int index = 0;
		// Each non-null point gets a block number 0..pCount-1, in the order it appears in
		// pointData.
		for(int p = 0; p < pointData.length; p++){
			if(pointData[p] != null){
				indices[p] = index;
				index++;
			}
		}

				//median of the reference point's measurements at each motor setting (not used in the fit)
		double[][] referencePointMedians = (double[][])pointData[refIndex][1];
		double[] refMedians = new double[sampleCount];
		for(int m = 0; m < sampleCount; m++)
			refMedians[m] = StatisticsUtils.median(MatrixOperations.copy(referencePointMedians[m]), false);
		referencePointMedians = null;
		
		//initialize return variable
		double[][][] coeffs = new double[pCount][sampleCount][31];
		//initialize rms errors
		double[] rms = new double[sampleCount];

		for(int m = 0; m < sampleCount; m++){
			// The equation list is rebuilt for each motor setting, so every setting is solved on
			// its own with its own set of coefficients.
			ArrayList terms = new ArrayList();
			
			//iterate over each point to add measurements to the equation w/ appropriate coefficient
			//allocation
			for(int p = 0; p < pointData.length; p++){
				// Cancellation is checked once per point so that a long equation build can stop
				// early.
				if(isCancelled())
					return null;
				//skip null points
				if(pointData[p] == null)
					continue;

						//point index in the coefficient solution array
				int col = indices[p];
				//local list of this point's measurements
				int[][] pIndices = (int[][])pointData[p][0];
				double[][] pMedians = (double[][])pointData[p][1];
				//iterate over this point's measurements and generate comparison equations
				for(int i = 0; i < pIndices.length; i++){
					boolean matching = false;
					//look for a matching comparison point
					for(int t = 0; t < pointData.length; t++){
						//don't compare a point to itself and don't compare to a null point
						if(p == t | pointData[t] == null)
							continue;

						//coefficient index of the matching comparison point
						int coeffCol = indices[t];
						//this comparison point's index and median arrays
						int[][] comparisonPIndices = (int[][])pointData[t][0];
						double[][] comparisonPMedians = (double[][])pointData[t][1];
						//look for a matching index, and verify that neither value is empty
						for(int c = 0; c < comparisonPIndices.length; c++){
							// A pair matches only when both points saw the same corner (x, y) and
							// both medians at this motor setting are non-zero. A zero median
							// counts as an empty measurement. The non-short-circuit & still reads
							// both medians, so both index arrays must be in range.
							if(pIndices[i][0] == comparisonPIndices[c][0] &&
									pIndices[i][1] == comparisonPIndices[c][1] &&
									pMedians[m][i] != 0 & comparisonPMedians[m][c] != 0){
								matching = true;

								//coordinates of the shared corner relative to both points, and their powers
								double ax = unitDistance*(pIndices[i][0] - positions[p][0]);
								double ay = unitDistance*(pIndices[i][1] - positions[p][1]);
								double bx = unitDistance*(pIndices[i][0] - positions[t][0]);
								double by = unitDistance*(pIndices[i][1] - positions[t][1]);
								double ax2 = ax*ax;
								double ax3 = ax2*ax;
								double ax4 = ax3*ax;
								double ax5 = ax4*ax;
								double ax6 = ax5*ax;
								double ay2 = ay*ay;
								double ay3 = ay2*ay;
								double ay4 = ay3*ay;
								double ay5 = ay4*ay;
								double ay6 = ay5*ay;
								double bx2 = bx*bx;
								double bx3 = bx2*bx;
								double bx4 = bx3*bx;
								double bx5 = bx4*bx;
								double bx6 = bx5*bx;
								double by2 = by*by;
								double by3 = by2*by;
								double by4 = by3*by;
								double by5 = by4*by;
								double by6 = by5*by;
								//polynomial terms of this point minus those of the comparison point
								double[] row = new double[coeffsAllocated];
								// Point block col takes columns col*28 to col*28+27. Terms run by
								// total degree: 1, x, y, x^2, xy, y^2, x^3 and so on up to y^6.
								// The same order must be kept in the Vu/Vv evaluation and in
								// coeffs[..][..][3..30].
								row[col * coeffsPerPoint] = 1;
								row[col * coeffsPerPoint + 1] = ax;
								row[col * coeffsPerPoint + 2] = ay;
								row[col * coeffsPerPoint + 3] = ax2;
								row[col * coeffsPerPoint + 4] = ax*ay;
								row[col * coeffsPerPoint + 5] = ay2;
								row[col * coeffsPerPoint + 6] = ax3;
								row[col * coeffsPerPoint + 7] = ax2*ay;
								row[col * coeffsPerPoint + 8] = ax*ay2;
								row[col * coeffsPerPoint + 9] = ay3;
								row[col * coeffsPerPoint + 10] = ax4;
								row[col * coeffsPerPoint + 11] = ax3*ay;
								row[col * coeffsPerPoint + 12] = ax2*ay2;
								row[col * coeffsPerPoint + 13] = ax*ay3;
								row[col * coeffsPerPoint + 14] = ay4;
								row[col * coeffsPerPoint + 15] = ax5;
								row[col * coeffsPerPoint + 16] = ax4*ay;
								row[col * coeffsPerPoint + 17] = ax3*ay2;
								row[col * coeffsPerPoint + 18] = ax2*ay3;
								row[col * coeffsPerPoint + 19] = ax*ay4;
								row[col * coeffsPerPoint + 20] = ay5;
								row[col * coeffsPerPoint + 21] = ax6;
								row[col * coeffsPerPoint + 22] = ax5*ay;
								row[col * coeffsPerPoint + 23] = ax4*ay2;
								row[col * coeffsPerPoint + 24] = ax3*ay3;
								row[col * coeffsPerPoint + 25] = ax2*ay4;
								row[col * coeffsPerPoint + 26] = ax*ay5;
								row[col * coeffsPerPoint + 27] = ay6;

								// The comparison point's terms are negated, so the row dotted with
								// the solution gives poly_p(a) - poly_t(b). If coeffCol equals
								// col, these writes overwrite the positive terms above.
								row[coeffCol * coeffsPerPoint] = -1;
								row[coeffCol * coeffsPerPoint + 1] = -bx;
								row[coeffCol * coeffsPerPoint + 2] = -by;
								row[coeffCol * coeffsPerPoint + 3] = -bx2;
								row[coeffCol * coeffsPerPoint + 4] = -bx*by;
								row[coeffCol * coeffsPerPoint + 5] = -by2;
								row[coeffCol * coeffsPerPoint + 6] = -bx3;
								row[coeffCol * coeffsPerPoint + 7] = -bx2*by;
								row[coeffCol * coeffsPerPoint + 8] = -bx*by2;
								row[coeffCol * coeffsPerPoint + 9] = -by3;
								row[coeffCol * coeffsPerPoint + 10] = -bx4;
								row[coeffCol * coeffsPerPoint + 11] = -bx3*by;
								row[coeffCol * coeffsPerPoint + 12] = -bx2*by2;
								row[coeffCol * coeffsPerPoint + 13] = -bx*by3;
								row[coeffCol * coeffsPerPoint + 14] = -by4;
								row[coeffCol * coeffsPerPoint + 15] = -bx5;
								row[coeffCol * coeffsPerPoint + 16] = -bx4*by;
								row[coeffCol * coeffsPerPoint + 17] = -bx3*by2;
								row[coeffCol * coeffsPerPoint + 18] = -bx2*by3;
								row[coeffCol * coeffsPerPoint + 19] = -bx*by4;
								row[coeffCol * coeffsPerPoint + 20] = -by5;
								row[coeffCol * coeffsPerPoint + 21] = -bx6;
								row[coeffCol * coeffsPerPoint + 22] = -bx5*by;
								row[coeffCol * coeffsPerPoint + 23] = -bx4*by2;
								row[coeffCol * coeffsPerPoint + 24] = -bx3*by3;
								row[coeffCol * coeffsPerPoint + 25] = -bx2*by4;
								row[coeffCol * coeffsPerPoint + 26] = -bx*by5;
								row[coeffCol * coeffsPerPoint + 27] = -by6;
								//store difference to be solved: yB - yA
								double voltageDifference = comparisonPMedians[m][c] - pMedians[m][i];
								//voltage difference is [1] in the new object array
								terms.add(new Object[]{row, voltageDifference});
								// Only the first matching corner in the first matching other point
								// adds an equation for this measurement. The matching flag then
								// stops the loop over comparison points.
								break;
							}//end if a comparison point is found
						}//end cycling through the comparison point's indices for a match
						//if a matching point was found, stop cycling on point comparison
						if(matching)
							break;
					}//end cycling through each comparison point
				}//end cycling through each point's indices
				
				//anchor equations: the polynomial of each non-empty measurement of this point equals zero
			for (int i = 0; i < pIndices.length; i++) {
				// Anchor rows pull each point's polynomial toward zero at its own non-empty
				// corners. Without them the system has no fixed level and many solutions fit
				// equally well.
				if (pMedians[m][i] != 0) {
				//doubles to accomodate 2-dimensional pixel distances/coordinates
				double dx = unitDistance * (pIndices[i][0] - positions[p][0]);
				double dy = unitDistance * (pIndices[i][1] - positions[p][1]);
				double x2 = dx * dx;
				double x3 = x2 * dx;
				double x4 = x3 * dx;
				double x5 = x4 * dx;
				double x6 = x5 * dx;
				double y2 = dy * dy;
				double y3 = y2 * dy;
				double y4 = y3 * dy;
				double y5 = y4 * dy;
				double y6 = y5 * dy;

				double [] coeffRow = new double[coeffsAllocated];
				coeffRow[col * coeffsPerPoint] = 1;
				coeffRow[col * coeffsPerPoint + 1] = dx;
				coeffRow[col * coeffsPerPoint + 2] = dy;
				coeffRow[col * coeffsPerPoint + 3] = x2;
				coeffRow[col * coeffsPerPoint + 4] = dx * dy;
				coeffRow[col * coeffsPerPoint + 5] = y2;
				coeffRow[col * coeffsPerPoint + 6] = x3;
				coeffRow[col * coeffsPerPoint + 7] = x2 * dy;
				coeffRow[col * coeffsPerPoint + 8] = dx * y2;
				coeffRow[col * coeffsPerPoint + 9] = y3;
				coeffRow[col * coeffsPerPoint + 10] = x4;
				coeffRow[col * coeffsPerPoint + 11] = x3 * dy;
				coeffRow[col * coeffsPerPoint + 12] = x2 * y2;
				coeffRow[col * coeffsPerPoint + 13] = dx * y3;
				coeffRow[col * coeffsPerPoint + 14] = y4;
				coeffRow[col * coeffsPerPoint + 15] = x5;
				coeffRow[col * coeffsPerPoint + 16] = x4 * dy;
				coeffRow[col * coeffsPerPoint + 17] = x3 * y2;
				coeffRow[col * coeffsPerPoint + 18] = x2 * y3;
				coeffRow[col * coeffsPerPoint + 19] = dx * y4;
				coeffRow[col * coeffsPerPoint + 20] = y5;
				coeffRow[col * coeffsPerPoint + 21] = x6;
				coeffRow[col * coeffsPerPoint + 22] = x5 * dy;
				coeffRow[col * coeffsPerPoint + 23] = x4 * y2;
				coeffRow[col * coeffsPerPoint + 24] = x3 * y3;
				coeffRow[col * coeffsPerPoint + 25] = x2 * y4;
				coeffRow[col * coeffsPerPoint + 26] = dx * y5;
				coeffRow[col * coeffsPerPoint + 27] = y6;
				//equate the polynomial at this measurement to zero
				terms.add(new Object[]{coeffRow, 0.0});
				}
			}//end cycling through point indices/equation generation
		}//end cycling through points	

			//translate the ArrayList of equations for each m into 
			//an array of coefficients w/ each point aligned in the appropriate column set
		int rawTermCount = terms.size();
		if(isCancelled()) 
			return null;
		// Row count equals comparison rows plus anchor rows for this motor setting. It is never
		// below zero, but it can be smaller than coeffsAllocated.
		double[][] leftMatrix = new double[rawTermCount][coeffsAllocated];
		double[][] rightMatrix = new double[rawTermCount][1];
		if(isCancelled()) 
			return null;
		for(int i = 0; i < rawTermCount; i++){
			Object[] term = (Object[])terms.get(i);
			// The row arrays built above are placed straight into the matrix without copying.
			leftMatrix[i] = (double[])term[0];
			rightMatrix[i][0] = (Double)term[1];
			term = null;
		}
		terms.clear();
		terms = null;
		DMatrixRMaj L = new DMatrixRMaj(leftMatrix);
		DMatrixRMaj R = new DMatrixRMaj(rightMatrix);
		DMatrixRMaj X = new DMatrixRMaj(new double[coeffsAllocated][1]);
				
		//perform least squares solve
		if(!CommonOps_DDRM.solve(L, R, X)){
			// When the solve fails, this motor setting keeps null coefficient rows and an rms of
			// Double.MAX_VALUE, and the loop goes on to the next setting.
			for(int p = 0; p < coeffs.length; p++)
				coeffs[p][m] = null;
			rms[m] = Double.MAX_VALUE;
		}
		else{
			L = null;
			R = null;
					//retrieve
			double[][] resultArray = MatrixOperations.toArray(X);

			X = null;
					//zero-define the constant terms relative to the reference point's constant
					double referenceOffset = resultArray[indices[refIndex] * coeffsPerPoint][0];
					for(int p = 0; p < pointData.length; p++){
						if(pointData[p] != null)
							resultArray[indices[p] * coeffsPerPoint][0] -= referenceOffset;
					}
					
					//calculate rms error and store result
					double sumError = 0;
					for(int p = 0; p < pointData.length; p++){
						if(isCancelled())
							return null;
						//skip null points
						if(pointData[p] == null)
							continue;
						//point index in the coefficient solution array
						int k = indices[p];
							//local list of this point's measurements
						int[][] pIndices = (int[][])pointData[p][0];
						double[][] pMedians = (double[][])pointData[p][1];
						//iterate over this point's measurements and evaluate the comparison equations
						for(int i = 0; i < pIndices.length; i++){
							
							// The matching rule here must match the equation build above, so that
							// each residual belongs to the same pair used in the fit.
							boolean matching = false;
							for(int t = 0; t < pointData.length; t++){
								//don't compare a point to itself and don't compare to a null point
								if(p == t | pointData[t] == null)
									continue;

								//coefficient index of the matching comparison point
								int coeffCol = indices[t];
								//this comparison point's index and voltage median arrays
								int[][] comparisonPIndices = (int[][])pointData[t][0];
								double[][] comparisonPMedians = (double[][])pointData[t][1];
								for(int c = 0; c < comparisonPIndices.length; c++){
									if(pIndices[i][0] == comparisonPIndices[c][0] &&
											pIndices[i][1] == comparisonPIndices[c][1] &&
											pMedians[m][i] != 0 & comparisonPMedians[m][c] != 0){
										matching = true;
										double dx = unitDistance*(pIndices[i][0] - positions[p][0]);
										double dy = unitDistance*(pIndices[i][1] - positions[p][1]);
										double tdx = unitDistance*(pIndices[i][0] - positions[t][0]);
										double tdy = unitDistance*(pIndices[i][1] - positions[t][1]);
										double x2 = dx*dx;
										double x3 = x2*dx;
										double x4 = x3*dx;
										double x5 = x4*dx;
										double x6 = x5*dx;
										double y2 = dy*dy;
										double y3 = y2*dy;
										double y4 = y3*dy;
										double y5 = y4*dy;
										double y6 = y5*dy;
										double tx2 = tdx*tdx;
										double tx3 = tx2*tdx;
										double tx4 = tx3*tdx;
										double tx5 = tx4*tdx;
										double tx6 = tx5*tdx;
										double ty2 = tdy*tdy;
										double ty3 = ty2*tdy;
										double ty4 = ty3*tdy;
										double ty5 = ty4*tdy;
										double ty6 = ty5*tdy;
										double Vu = resultArray[k*coeffsPerPoint][0] + 
												resultArray[k*coeffsPerPoint + 1][0]*dx + resultArray[k*coeffsPerPoint + 2][0]*dy +
												resultArray[k*coeffsPerPoint + 3][0]*x2 + resultArray[k*coeffsPerPoint + 4][0]*dx*dy + 
												resultArray[k*coeffsPerPoint + 5][0]*y2 + resultArray[k*coeffsPerPoint + 6][0]*x3 +
												resultArray[k*coeffsPerPoint + 7][0]*x2*dy + resultArray[k*coeffsPerPoint + 8][0]*dx*y2 +
												resultArray[k*coeffsPerPoint + 9][0]*y3 + resultArray[k*coeffsPerPoint + 10][0]*x4 +
												resultArray[k*coeffsPerPoint + 11][0]*x3*dy + resultArray[k*coeffsPerPoint + 12][0]*x2*y2 +
												resultArray[k*coeffsPerPoint + 13][0]*dx*y3 + resultArray[k*coeffsPerPoint + 14][0]*y4 +
												resultArray[k*coeffsPerPoint + 15][0]*x5 + resultArray[k*coeffsPerPoint + 16][0]*x4*dy +
												resultArray[k*coeffsPerPoint + 17][0]*x3*y2 + resultArray[k*coeffsPerPoint + 18][0]*x2*y3 +
												resultArray[k*coeffsPerPoint + 19][0]*dx*y4 + resultArray[k*coeffsPerPoint + 20][0]*y5 +
												resultArray[k*coeffsPerPoint + 21][0]*x6 + resultArray[k*coeffsPerPoint + 22][0]*x5*dy +
												resultArray[k*coeffsPerPoint + 23][0]*x4*y2 + resultArray[k*coeffsPerPoint + 24][0]*x3*y3 +
												resultArray[k*coeffsPerPoint + 25][0]*x2*y4 + resultArray[k*coeffsPerPoint + 26][0]*dx*y5 +
												resultArray[k*coeffsPerPoint + 27][0]*y6;
										
												double Vv = resultArray[coeffCol*coeffsPerPoint][0] +
														resultArray[coeffCol*coeffsPerPoint + 1][0]*tdx + resultArray[coeffCol*coeffsPerPoint + 2][0]*tdy +
														resultArray[coeffCol*coeffsPerPoint + 3][0]*tx2 + resultArray[coeffCol*coeffsPerPoint + 4][0]*tdx*tdy +
														resultArray[coeffCol*coeffsPerPoint + 5][0]*ty2 + resultArray[coeffCol*coeffsPerPoint + 6][0]*tx3 +
														resultArray[coeffCol*coeffsPerPoint + 7][0]*tx2*tdy + resultArray[coeffCol*coeffsPerPoint + 8][0]*tdx*ty2 +
														resultArray[coeffCol*coeffsPerPoint + 9][0]*ty3 + resultArray[coeffCol*coeffsPerPoint + 10][0]*tx4 +
														resultArray[coeffCol*coeffsPerPoint + 11][0]*tx3*tdy + resultArray[coeffCol*coeffsPerPoint + 12][0]*tx2*ty2 +
														resultArray[coeffCol*coeffsPerPoint + 13][0]*tdx*ty3 + resultArray[coeffCol*coeffsPerPoint + 14][0]*ty4 +
														resultArray[coeffCol*coeffsPerPoint + 15][0]*tx5 + resultArray[coeffCol*coeffsPerPoint + 16][0]*tx4*tdy +
														resultArray[coeffCol*coeffsPerPoint + 17][0]*tx3*ty2 + resultArray[coeffCol*coeffsPerPoint + 18][0]*tx2*ty3 +
														resultArray[coeffCol*coeffsPerPoint + 19][0]*tdx*ty4 + resultArray[coeffCol*coeffsPerPoint + 20][0]*ty5 +
														resultArray[coeffCol*coeffsPerPoint + 21][0]*tx6 + resultArray[coeffCol*coeffsPerPoint + 22][0]*tx5*tdy +
														resultArray[coeffCol*coeffsPerPoint + 23][0]*tx4*ty2 + resultArray[coeffCol*coeffsPerPoint + 24][0]*tx3*ty3 +
														resultArray[coeffCol*coeffsPerPoint + 25][0]*tx2*ty4 + resultArray[coeffCol*coeffsPerPoint + 26][0]*tdx*ty5 +
														resultArray[coeffCol*coeffsPerPoint + 27][0]*ty6;														
										// The residual restates the comparison equation: the
										// corrected medians of both points should agree. It is
										// taken after the constant shift, which moves every
										// constant by the same amount and so leaves the
										// differences unchanged.
										double individualError = (pMedians[m][i] + Vu) - (comparisonPMedians[m][c] + Vv);
											sumError += (individualError)*( individualError);
										break;
									}
								}
								if(matching)
									break;
							}
						}
					}
				// The divisor counts every row, anchor rows included, while only comparison
				// residuals are added to sumError.
				rms[m] = Math.sqrt(sumError/(double)rawTermCount);
				if(isCancelled()) 
					return null;
					//store these coefficients
				for(int q = 0; q < pointData.length; q++){
					if(pointData[q] == null)
						continue;
					int k = indices[q];
					int p = k;
					// Output layout per point and setting: [0..1] position, [2] unitDistance,
					// [3..30] the 28 coefficients in column order.
					coeffs[p][m][0] = positions[q][0];
					coeffs[p][m][1] = positions[q][1];
					coeffs[p][m][2] = unitDistance;
					coeffs[p][m][3] = resultArray[k*coeffsPerPoint][0];
					coeffs[p][m][4] = resultArray[k*coeffsPerPoint + 1][0];
					coeffs[p][m][5] = resultArray[k*coeffsPerPoint + 2][0];
					coeffs[p][m][6] = resultArray[k*coeffsPerPoint + 3][0];
					coeffs[p][m][7] = resultArray[k*coeffsPerPoint + 4][0];
					coeffs[p][m][8] = resultArray[k*coeffsPerPoint + 5][0];
					coeffs[p][m][9] = resultArray[k*coeffsPerPoint + 6][0];
					coeffs[p][m][10] = resultArray[k*coeffsPerPoint + 7][0];
					coeffs[p][m][11] = resultArray[k*coeffsPerPoint + 8][0];
					coeffs[p][m][12] = resultArray[k*coeffsPerPoint + 9][0];
					coeffs[p][m][13] = resultArray[k*coeffsPerPoint + 10][0];
					coeffs[p][m][14] = resultArray[k*coeffsPerPoint + 11][0];
					coeffs[p][m][15] = resultArray[k*coeffsPerPoint + 12][0];
					coeffs[p][m][16] = resultArray[k*coeffsPerPoint + 13][0];
					coeffs[p][m][17] = resultArray[k*coeffsPerPoint + 14][0];
					coeffs[p][m][18] = resultArray[k*coeffsPerPoint + 15][0];
					coeffs[p][m][19] = resultArray[k*coeffsPerPoint + 16][0];
					coeffs[p][m][20] = resultArray[k*coeffsPerPoint + 17][0];
					coeffs[p][m][21] = resultArray[k*coeffsPerPoint + 18][0];
					coeffs[p][m][22] = resultArray[k*coeffsPerPoint + 19][0];
					coeffs[p][m][23] = resultArray[k*coeffsPerPoint + 20][0];
					coeffs[p][m][24] = resultArray[k*coeffsPerPoint + 21][0];
					coeffs[p][m][25] = resultArray[k*coeffsPerPoint + 22][0];
					coeffs[p][m][26] = resultArray[k*coeffsPerPoint + 23][0];
					coeffs[p][m][27] = resultArray[k*coeffsPerPoint + 24][0];
					coeffs[p][m][28] = resultArray[k*coeffsPerPoint + 25][0];
					coeffs[p][m][29] = resultArray[k*coeffsPerPoint + 26][0];
					coeffs[p][m][30] = resultArray[k*coeffsPerPoint + 27][0];
				}
			if(isCancelled()) 
				return null;
		}
	}//end cycling through motor settings
	
	return new Object[]{coeffs, rms, "6th degree LNC"};
	}// end fitSixthDegree()

	@Override
	public void done(){
		// Interrupted and cancelled runs are ignored without a message. Only an exception thrown
		// in doInBackground is shown to the user.
		try{
			get();
		} catch(InterruptedException ex){

		} catch(ExecutionException ex){
			WorkerErrorDialog.showWorkerError(ex, new String("SixthDegreeRegressionWorker"));
		} catch(CancellationException ex){

		}
		// References are dropped once the result has been delivered, so the input arrays can be
		// freed.
		pointData = null;
		positions = null;
	}

	@Override
	protected Object doInBackground(){
		// The return value is read through get() in done(), and by any other caller of get().
		return fitSixthDegree();
	}
}
