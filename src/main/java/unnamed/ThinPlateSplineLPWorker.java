package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Model builder for light-pollution models using the thin-plate-spline method
 * 
 * The flexibility adds a smoothing term to the diagonal of the equation system, so
 * 	the surface does not have to pass exactly through every measured point
 *
 * Computation in 4 different phases
 *  1) construct vector and matrix with information of measured points
 *  2) solve the equation system by inverting the matrix
 *  3) evaluate the resulting coefficients at the measured points (residuals, RMSE)
 *  4) evaluate the model on the grid in a separate worker
 */


public class ThinPlateSplineLPWorker extends SwingWorker{
	// Fields
	// Input fields
	private double[][] points;
	/**
	 * Flexibility 1..15 selects the smoothing strength; 16 or any value outside 1..15 yields an
	 * exact interpolating spline.
	 */
	private int flexibility;
	
	// Output fields
	private String modelDescription;
	private double[] residuals;
	private double rmse;
	private double residualMean;
	private double[] residualStats;
	private int gridSize;
	private int gridWidth;
	private int gridHeight;
	private int gridSpacing;
	private double[] surface;
	
	
	
	// Constructor
	
	public ThinPlateSplineLPWorker(double[][] points, int flexibility, int gridSize,
			int gridWidth, int gridHeight, int gridSpacing){
		this.points = points;
		this.flexibility = flexibility;
		this.gridSize = gridSize;
		this.gridWidth = gridWidth;
		this.gridHeight = gridHeight;
		this.gridSpacing = gridSpacing;
	}

	
	
	// getters
	
	public double[] getSurface() {
		return surface;
	}



	public double getResidualMean() {
		return residualMean;
	}



	public double[] getResidualStats() {
		return residualStats;
	}


	public double getRmse() {
		return rmse;
	}


	public String getModelDescription() {
		return modelDescription;
	}


	public double[] getResiduals() {
		return residuals;
	}
	
	
	
	/**
	 * Releases the large arrays once the results have been read; the getters return null
	 * afterwards.
	 */
	public void clearData(){
		residuals = null;
		points = null;
		modelDescription = null;
		surface = null;
	}
	
	
	
	/**
	 * Returns null in every case; results are left in the fields, and surface stays null when the
	 * model cannot be built or the worker is cancelled.
	 */
	protected Void computeModel(){

		// Report progress: 1% -> initialized
		setProgress(1);	
		if (isCancelled())
			return null;
		
		// Get number of points
		int nrPoints = this.points.length;
		
		// Collect all values in one array
		double[] z = new double[nrPoints];
		for (int i=0; i<nrPoints; i++){
			z[i] = points[i][2];
		}
		
		// Compute median of the z-values
		double med_z = StatisticsUtils.median(z, false);
		z = null;
		
		// Lambda is the smoothing term on the diagonal, composed from med_z and the flexibility:
		//	flexibility 1 gives the strongest smoothing, 16 and values outside 1..15 give none
		double lambda;
		// Example: with med_z = 200 and flexibility 1, lambda = 2 * 64 = 128; flexibility 7 gives
		// 2 * 1 = 2; each step up halves lambda.
		if (this.flexibility == 16)
			lambda = 0;
		else if (this.flexibility > 0 && this.flexibility < 16)
			lambda = med_z / 100.0 * (64.0/Math.pow(2.0, (this.flexibility-1.0)));
		else
			lambda = 0;
		
		// Set model description
		modelDescription = "Thin Plate Spline light-pollution model with flexibility " + this.flexibility;
		
		// make left hand side matrix A in Ax = b
		// +3; +1 for the constant term, +2 for the linear terms in x and y
		double[][] codexMatrix = new double[nrPoints+3][nrPoints+3];
		
		// radial basis between the points r_i [i] and r_j [j], lambda on the diagonal
		double curr;
		for (int i=0; i<nrPoints; i++){
			for (int j=0; j<nrPoints; j++){
				// The basis of a point with itself is never computed; the diagonal holds only the
				// smoothing term.
				if (i != j){
					curr = radialBasis(points[i], points[j]);
					codexMatrix[i][j] = curr;
				}
				if (i == j)
					codexMatrix[i][j] = lambda;
			}
		}
		
		// (1) Add 1, x and y of each point in the last three columns
		for (int i=0; i<nrPoints; i++){
			codexMatrix[i][nrPoints] = 1;
			codexMatrix[i][nrPoints+1] = points[i][0];
			codexMatrix[i][nrPoints+2] = points[i][1];
		}
		
		// (2) Add the transposed part in the last three rows
		for (int i=0; i<nrPoints; i++){
			// The side conditions force the radial weights to sum to zero and to be orthogonal to
			// x and y, which keeps the system square and symmetric.
			codexMatrix[nrPoints][i] = 1;
			codexMatrix[nrPoints+1][i] = points[i][0];
			codexMatrix[nrPoints+2][i] = points[i][1];
		}
		
		// The left hand side matrix is ready to be passed to the construction of the SimpleMatrix
		SimpleMatrix codexMatrix_mat = new SimpleMatrix(codexMatrix);
		codexMatrix = null;
		
		// Compute inverse of the matrix; a singular matrix ends the computation without a model
		SimpleMatrix inv = null;
		// Fewer than three points, or collinear or duplicated coordinates, can make the matrix
		// singular; the worker then returns with no surface and no residuals.
		try {
			inv = codexMatrix_mat.invert();
		} catch (SingularMatrixException e){
			return null;
		} 
		codexMatrix_mat = null;
		
		
		// Create a one-rowed (1xn) transposed matrix of right hand side b in Ax = b
		// 	(z-values relative to the median, zeros for the three last entries)
		double[][] right_mat = new double[1][nrPoints+3];
		for (int i=0; i<nrPoints; i++){
			// The median is subtracted here and added back as the offset when evaluating, so the
			// spline fits only the deviation from the median.
			right_mat[0][i] = points[i][2] - med_z;
		}
		
		// Transpose the b-matrix and solve x = inv*b
		double[][] right_mat_T = MatrixOperations.transpose(right_mat);
		right_mat = null;
		SimpleMatrix simpleSigmas_mat = new SimpleMatrix(right_mat_T);
		right_mat_T = null;

		SimpleMatrix params_mat = inv.mult(simpleSigmas_mat);
		inv = null;
		simpleSigmas_mat = null;
		
		// weights of the radial basis terms followed by the constant and linear coefficients
		double[] params = MatrixOperations.flattenColumnMajor(params_mat);
		params_mat = null;
		
		// Report progress: 5% -> evaluation at the measured points initiated
		setProgress(5);
		if (isCancelled())
			return null;
		
		// The points serve both as evaluation coordinates and as centres, so the row order of the
		// result matches points.
		double[][] gridxyz = evaluateGrid(params, points, points, med_z);
		
		// Compute RMSE and residuals
		double rmse = 0;
		double[] fitted = new double[nrPoints];
		residuals = new double[nrPoints];
		for (int i=0; i<points.length; i++){
			fitted[i] = gridxyz[i][2];
			residuals[i] = points[i][2]-gridxyz[i][2];
			rmse += residuals[i]*residuals[i];
		}
		rmse = Math.sqrt(rmse/points.length);
		this.rmse = rmse;
		// Despite the name, residualMean and residualStats hold the minimum and maximum of the
		// fitted values, not of the residuals.
		residualMean = StatisticsUtils.min(fitted);
		residualStats = new double[2];
		residualStats[0] = residualMean;
		residualStats[1] = StatisticsUtils.max(fitted);

		// Report progress: 10% -> model construction initiated; model to grid construction is 
		// 		set to count for 89% of the progress
		setProgress(10);
		if (isCancelled())
			return null;
		
		// pass values to ThinPlateSplineModelWorker along with the model size
		ThinPlateSplineModelWorker mclworker = null;
		mclworker = new ThinPlateSplineModelWorker(this.gridSize, this.gridWidth,
				this.gridHeight, this.gridSpacing, params, this.points, med_z);
		// The model worker runs on the shared executor, while this thread polls it and maps its
		// 0..100 progress onto 10..99.
		IntegrationController.EXECUTOR.submit(mclworker);
		
		// Occupy this thread with listening to progress updates given by the model worker
		while (!mclworker.isDone()){
			if (isCancelled()){
				mclworker.cancel(true);
				return null;
			}
			
			// Example: model progress 50 gives 0.89*50 + 10 = 54; the min keeps the value within
			// the 0..100 range SwingWorker accepts.
			setProgress(Math.min((int)(0.89*mclworker.getProgress())+10, 100));	
		}

		surface = null;
		try {
			surface = (double[])mclworker.get();
		} catch (InterruptedException e) {
			// Any failure of the model worker cancels this worker too, so the check below returns
			// before reporting 100%.
			this.cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLPModelConstructorWorker"));
			this.cancel(true);
		} catch (CancellationException e) {
	        this.cancel(true);
	    }
		if (isCancelled())
			return null;

		mclworker = null;
		
		// Report progress: 100% -> finished
		setProgress(100);
		if (isCancelled())
			return null;
		

		return null;
	}
	
	
	
	/**
	 * Calculates the basis for the thin plate spline model at the given point
	 * 
	 * @param c - centre point
	 * @param p - evaluation point
	 * 
	 * @return basis value for the input
	 */
	
	private static double radialBasis(double[] c, double[] p){
		double distx = c[0] - p[0];
		double disty = c[1] - p[1];
		double distsq = distx*distx + disty*disty;
		double basis;
		
		// Compute the radial basis as r^2 * log(r^2)
		if (distsq != 0)
			basis = distsq * Math.log(distsq);
		else
			basis = 0;	// to avoid NaN
		return basis;
	}
	
	
	
	/**
	 * Evaluates the model at a set of coordinates
	 * 
	 * @param coefficients - model coefficients
	 * 
	 * @param coordinates - coordinates to evaluate
	 * 
	 * @param centres - control point coordinates
	 * 
	 * @param offset - value added to every result
	 * 
	 * @return Array with the x- and y-coordinates and the computed value of each coordinate
	 */
	
	public static double[][] evaluateGrid(double[] coefficients, 
			double[][] coordinates, double[][] centres, double offset){
		// The coefficient layout is one weight per centre followed by the constant, x and y terms,
		// so centres must have at least coefficients.length - 3 rows.
		int nrWeights = coefficients.length - 3;
		
		double[][] newdata = new double[coordinates.length][3];
		double r_i;
		
		for (int j=0; j<coordinates.length; j++){
			newdata[j][0] = coordinates[j][0];
			newdata[j][1] = coordinates[j][1];
			
			// add first degree terms of the basis function expression
			newdata[j][2] = coefficients[nrWeights]
					+ coefficients[nrWeights+1]*coordinates[j][0]
					+ coefficients[nrWeights+2]*coordinates[j][1];
			
			// add the radial basis term of each centre_i at coordinate j
			for (int i=0; i<nrWeights; i++){
				r_i = radialBasis(centres[i], coordinates[j]);
				newdata[j][2] += coefficients[i]*r_i;
			}
			newdata[j][2] = newdata[j][2] + offset;
		}
		
		return newdata;
	}
	
	
	
	/**
	 * Evaluates the model surface at a single point based on the coefficients of
	 * the model
	 * 
	 * @param coefficients - model coefficients
	 * 
	 * @param coordinate - point to calculate
	 * 
	 * @param centres - control point coordinates
	 * 
	 * @param offset - value added to the result
	 * 
	 * @return calculated value for the point in question
	 */
	
	public static double evaluatePoint(double[] coefficients, 
			double[] coordinate, double[][] centres, double offset){
		int nrWeights = coefficients.length - 3;
		
		double r_i;

		// add first degree terms of the basis function expression
		double result = coefficients[nrWeights]
				+ coefficients[nrWeights+1]*coordinate[0]
				+ coefficients[nrWeights+2]*coordinate[1];
		
		// add the radial basis term of each centre_i
		for (int i=0; i<nrWeights; i++){
			r_i = radialBasis(centres[i], coordinate);
			result += coefficients[i] * r_i;
		}
		// The offset is normally the median subtracted before solving, which restores the original
		// scale.
		result += offset;
		
		return result;
	}

	
	
	/** 
	 * Reports errors of the background computation. This method is always invoked on
	 * the "Event Dispatch Thread".
	 */
 
	@Override
	public void done(){

		// Finalize
		try {
			this.get();
		} catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLightPollutionModelling"));
		} catch (CancellationException e) {
	        
	    }
	}
	
	

	@Override
	protected Object doInBackground() {
		// Model building method
		return computeModel();
	}
}
