package unnamed;

/**
 * The complex model of UncalibratedSimpleDistortionWorker: the distortion centre is free and the
 * radial terms are r^2, r^4 and r^6.
 */
public class UncalibratedComplexDistortionWorker extends UncalibratedSimpleDistortionWorker {

	/**
	 * Passing true selects the five-parameter vector [cx, cy, k1, k2, k3].
	 */
	public UncalibratedComplexDistortionWorker(double[][][] refPoints, double[][][] candPoints, int width, int height, double[] initialDistortion) {
		super(refPoints, candPoints, width, height, initialDistortion, true);
	}
}
