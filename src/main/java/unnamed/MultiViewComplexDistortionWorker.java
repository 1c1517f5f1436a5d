package unnamed;

/**
 * The complex model of MultiViewSimpleDistortionWorker: the distortion has its own centre, and the
 * radial terms are r^2, r^4 and r^6.
 */
public class MultiViewComplexDistortionWorker extends MultiViewSimpleDistortionWorker {

	/**
	 * Passing complex = true adds the distortion centre and the r^6 term to the parameters.
	 */
	public MultiViewComplexDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] calibrationData, double[] initialDistortion) {
		super(refPoints, candPoints, width, height, calibrationData, initialDistortion, true);
	}
}
