package unnamed;

/**
 * The complex model of ReferenceSimpleDistortionWorker: the centre of the reference distortion is
 * free.
 */
public class ReferenceComplexDistortionWorker extends ReferenceSimpleDistortionWorker {

	public ReferenceComplexDistortionWorker(double[][][] refPoints, double[][][] candPoints, int[] candWidths, int[] candHeights, int refWidth, int refHeight) {
		super(refPoints, candPoints, refWidth, refHeight, true);
	}
}
