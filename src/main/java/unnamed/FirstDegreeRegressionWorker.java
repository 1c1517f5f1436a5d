package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Regression model building thread for first-degree light-pollution models
 * 
 * Computation stages per sample
 * 
 * 	1) Build an equation for every pixel shared by two cameras (difference of the
 * 		measured values) and a zero equation for every pixel with a non-zero value
 *  2) Solve the equation system for an offset and a slope in x and y per camera
 *  3) Make the offsets relative to the reference camera and compute the RMSE over
 *  	the shared pixels
 *  4) Return the coefficient values along with the RMSE values
 */

public class FirstDegreeRegressionWorker extends SwingWorker{
	// Fields
	// Input fields
	private Object[][] cells;
	/**
	 * Must index a non-null camera; its per-sample medians are computed and its offset becomes the
	 * zero reference.
	 */
	private int referenceIndex;
	private double[][] positions;
	private int sampleCount;
	private int cellWidth;
	private int cellHeight;
	
	
	
	// Constructor
	
	protected FirstDegreeRegressionWorker(Object[][] lightD, int refIDX, double[][] xyData, int kTF,
			int cellWidth, int cellHeight){
		this.cells = lightD;
		this.referenceIndex = refIDX;
		this.positions = xyData;
		this.sampleCount = kTF;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}
	

	
	
	/** Calculates a linear (first-degree) regression model for each sample of the measured values
	 *  of all cameras.
	 * 
	 * @return the coefficients per camera and sample, the RMSE values per sample and the model name
	 */
	
	protected Object[] fitRegression(){
		
		// Check if thread has been cancelled
		if (this.isCancelled())
			return null;
		
		// Get amount of cameras
		int nrCams = 0;
		for (int i=0; i<cells.length; i++){
			if (cells[i] != null)
				nrCams++;
		}
		
		// Calculate SIZE of the coefficient array -> each camera requires 3 values to describe:
		//		offset c_i, slope m_i in x and slope n_i in y
		int sizeOfCoeffs = 3*nrCams;
		
		// Scale for the coordinates relative to the camera position
		double scalar = 1/Math.sqrt((0.25*cellWidth)*(0.25*cellWidth)
				+ (0.25*cellHeight) * (0.25*cellHeight));
		
		// Make up the array to convert the index of a camera into its position in the coefficient array
		int[] index = new int[cells.length];
		int nextindex = 0;
		// index is as long as cells; null cameras map to -1.
		for (int i=0; i<cells.length; i++){
			if (cells[i] != null){
				index[i] = nextindex;
				nextindex++;
			} else
				index[i] = -1;
		}
		
		// Get medians for all sequences of the reference camera
		double[][] dataPointValues = ((double[][]) cells[this.referenceIndex][1]);
		double[] med = new double[this.sampleCount];
		
		// med is computed but not used afterwards.
		for (int i=0; i<this.sampleCount; i++){
			med[i] = StatisticsUtils.median(
					MatrixOperations.copy(dataPointValues[i]), false);
		}
		
		// Pixel coordinates of a camera
		int[][] coord;
		
		// initialize list to store all equations for solving
		// each entry holds [0] the left hand coefficients (double[]) and [1] the right hand value
		ArrayList<Object[]> lopelijst = null;
		
		// initialize 3-dimensional camera solution array and 1-dimensional rmse array
		// [0]=camera [1]=sample [2]=coefficient
		double[][][] result=new double[nrCams][this.sampleCount][6];
		double[] rmse = new double[this.sampleCount];
		
		// main loop building and solving one equation system per sample
		for (int i=0; i<this.sampleCount; i++){
			lopelijst = new ArrayList<Object[]>();
	
			// Iterate through the camera object fields
			for (int u=0; u<cells.length; u++){
				
				// Check if the thread has been cancelled
				if (this.isCancelled())
					return null;
				
				else if (cells[u] != null){
					// [0]=coordinates [1]=values
					int column = index[u];	// the position in the coefficient array of the camera
					
					Object[] data = cells[u];
					coord = (int[][])data[0];
					
					dataPointValues = (double[][])data[1];
					
					// Search every pixel of this camera in all other cameras and, if both have non-zero
					// 		values, create an equation for the difference of the measured values
					for (int p=0; p<coord.length; p++){
						int matches = 0;
						search: for (int w=0; w<cells.length; w++){
							if (u!=w && cells[w]!= null){
								Object[] data2 = cells[w];
								int column2 = index[w];
								int[][] coord2 = (int[][])data2[0];
								double[][] dataPointValues2 = (double[][])data2[1];
								// At most one equation is added per pixel and other camera (inner
								// break); the second matching camera ends the search entirely, so
								// each pixel yields at most one difference equation.
								for (int v=0; v<coord2.length; v++){
									// Handle equal pixel coordinates between the two cameras
									if (coord[p][0]==coord2[v][0] && coord[p][1]==coord2[v][1]
											&& dataPointValues[i][p]!=0
											& dataPointValues2[i][v]!=0){
										matches++;
										// stop searching once a second camera shares this pixel
										if (matches > 1){
											break search;
										}
										
										// Construct left hand equation
										double[] equat = new double[sizeOfCoeffs];
										
										// coordinates relative to the camera positions, scaled
										double Bx = scalar * (coord[p][0] - positions[u][0]);
										double By = scalar * (coord[p][1] - positions[u][1]);
										double Cx = scalar * (coord[p][0] - positions[w][0]);
										double Cy = scalar * (coord[p][1] - positions[w][1]);
										
										// Each row states that camera u's corrected value minus
										// camera w's equals their measured difference.
										equat[column * 3] = 1;
										equat[column * 3 + 1] = Bx;
										equat[column * 3 + 2] = By;
										equat[column2 * 3] = -1;
										equat[column2 * 3 + 1] = -Cx;
										equat[column2 * 3 + 2] = -Cy;
										
										// make right hand value
										double value = dataPointValues2[i][v] - dataPointValues[i][p];
										
										// add left and right hand to temporary list
										Object[] equation = {equat, value};
										lopelijst.add(equation);
										
										equation = null; equat = null; data2 = null;
										break;	// continue with the next camera
									}
								}
							}
						}
					}
					
					
					// add a zero equation for all pixels with a non-zero value
					for (int p=0; p<coord.length; p++){
						// The zero equations anchor every camera's correction toward zero and keep
						// the otherwise rank-deficient system solvable; the solve runs in a
						// least-squares sense over kOE rows.
						if (dataPointValues[i][p] != 0){
							// Construct left and right hand
							double[] equat = new double[sizeOfCoeffs];
							double Bx = scalar * (coord[p][0] - positions[u][0]);
							double By = scalar * (coord[p][1] - positions[u][1]);
							
							equat[column * 3] = 1;
							equat[column * 3 + 1] = Bx;
							equat[column * 3 + 2] = By;
							double value = 0;
							
							// add left and right hand to temporary list
							Object[] equation = {equat, value};
							lopelijst.add(equation);
							
							equation = null; equat = null;
						}
					}
					data=null;
					dataPointValues = null;
				}
			}
			
			
			// Solve the linear equation system
			int kOE = lopelijst.size();
			
			// Check if thread has been cancelled
			if (this.isCancelled())
				return null;
			
			double[][] matrixA = new double[kOE][sizeOfCoeffs];
			double[][] matrixB = new double[kOE][1];
			
			// Check if thread has been cancelled
			if (this.isCancelled())
				return null;
			
			double[] opLH;
			for (int u=0; u<kOE; u++){
				Object[] current = lopelijst.get(u);
				opLH = (double[]) current[0];
				matrixA[u] = opLH;
				
				Double value = (Double) current[1];
				matrixB[u][0] = value;
				opLH = null;
				current = null;
				value = null;
			}
			lopelijst.clear();
			lopelijst = null;
			
			// EJML conversion
			DMatrixRMaj ejA= new DMatrixRMaj(matrixA);
			DMatrixRMaj ejB = new DMatrixRMaj(matrixB);
			DMatrixRMaj ejX = new DMatrixRMaj(new double[sizeOfCoeffs][1]);

			// On a failed solve the sample has a null result and an RMSE of Double.MAX_VALUE,
			// which marks it as unusable.
			if (!CommonOps_DDRM.solve(ejA, ejB, ejX)) {
            for (int c=0; c<result.length; c++) result[c][i] = null;
            rmse[i] = Double.MAX_VALUE;
            ejA = null; ejB = null; ejX = null;
			} else {
            ejA = null; ejB = null;
            double[][] coeffs = MatrixOperations.toArray(ejX);
            ejX = null;
            
            // make the offset values of all cameras relative to the offset value of the reference camera
            double cOffset = coeffs[index[referenceIndex]*3][0];
            for (int k=0; k<cells.length; k++){
            	if (cells[k] != null){
            		coeffs[index[k]*3][0] -= cOffset;
            	}
            }
            
            // Compute the residual sum over all pixels shared by two cameras
            double rmseSum;
            rmseSum = 0.0;
            
            // Iterate through the camera object fields
    		for (int u=0; u<cells.length; u++){
    			// Check if the thread has been cancelled
    			if (this.isCancelled())
    				return null;
    			
    			if (cells[u] != null){
    				int column = index[u];	// the position in the coefficient array of the camera
    				
    				Object[] data = cells[u];
    				coord = (int[][])data[0];
    				
    				dataPointValues = (double[][])data[1];
    				
    				for (int p=0; p<coord.length; p++){
    					// Check for coordinate equality
    					int matches = 0;
    					search: for (int w=0; w<cells.length; w++){
    						if (u!=w && cells[w]!= null){
    							Object[] data2 = cells[w];
    							int column2 = index[w];
    							int[][] coord2 = (int[][])data2[0];
    							double[][] dataPointValues2 = (double[][])data2[1];
    							for (int v=0; v<coord2.length; v++){
    								// Handle equal pixel coordinates between two cameras
    								if (coord[p][0]==coord2[v][0] && coord[p][1]==coord2[v][1]
    								        && dataPointValues[i][p]!=0
    										& dataPointValues2[i][v]!=0){
    									matches++;
    						// stop searching once a second camera shares this pixel
    						if (matches > 1){
    							break search;
    						}
    						
    						// corrected values of the pixel in both cameras
    						double Bx = scalar * (coord[p][0] - positions[u][0]);
    						double By = scalar * (coord[p][1] - positions[u][1]);
    						double Cx = scalar * (coord[p][0] - positions[w][0]);
    						double Cy = scalar * (coord[p][1] - positions[w][1]);
    						double expressionI = dataPointValues[i][p] + coeffs[column * 3][0]
    								+ (coeffs[column * 3 + 1][0] * Bx + coeffs[column * 3 + 2][0] * By);
    						double expressionJ = dataPointValues2[i][v] + coeffs[column2 * 3][0]
    								+ (coeffs[column2 * 3 + 1][0] * Cx + coeffs[column2 * 3 + 2][0] * Cy);
    						rmseSum+=(
    								(expressionI-expressionJ)
    								*(expressionI-expressionJ)
    								);
    											
    						break;	// continue with the next camera
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    		
    		// The divisor kOE counts the zero equations as well, so this is smaller than the RMSE
    		// over the shared pixels alone.
    		rmse[i] = Math.sqrt(rmseSum/kOE);
    		
    		// Check if the thread has been cancelled
    		if (this.isCancelled())
    			return null;
            
            int cam;
            // This loop indexes positions by cell index l and result by camera index cam,
            // skipping null cameras.
            for (int l=0; l<index.length; l++){
                cam = index[l];
                if (cam < 0)
                    continue;
                
                // [0]=camera [1]=sample [2]=[x, y, scalar, offset, beta_x, beta_y]
                result[cam][i][0] = this.positions[l][0]; 
                result[cam][i][1] = this.positions[l][1];
                result[cam][i][2] = scalar;
                result[cam][i][3] = coeffs[cam * 3][0];
                result[cam][i][4] = coeffs[cam * 3 + 1][0];
                result[cam][i][5] = coeffs[cam * 3 + 2][0];
            }
            
    		// Check if the thread has been cancelled
    		if (this.isCancelled())
    			return null;
			}
		}
	
        // return solution matrices to SwingWorker.get()
        coord = null;
        dataPointValues = null;
        lopelijst = null;
        // Returns [0] result indexed [camera][sample][x, y, scalar, offset, beta_x, beta_y], [1]
        // rmse per sample, and [2] the model name.
        return new Object[]{result, rmse, "1st degree LNC"};
	}

	
	
	/** 
	 * Reports errors of the background computation and releases the input data.
	 * This method is always invoked on the "Event Dispatch Thread".
	 */
 
	@Override
	public void done(){
		// Finalize
		try {
			this.get();
		} catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("FirstDegreeRegressionWorker"));
		} catch (CancellationException e) {
	        
	    }
		// Clean up data
		cells = null;
		positions = null;
	}	
	
	

	@Override
	protected Object doInBackground() {
		// Model building method
		return fitRegression();
	}
}
