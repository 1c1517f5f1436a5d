package unnamed;

/**
 * The complex model of ReferenceSimpleDistortionWorker: the centre of the reference distortion is
 * free.
 */
public class ReferenceComplexDistortionWorker extends ReferenceSimpleDistortionWorker {

	public ReferenceComplexDistortionWorker(double[][][] framePoints, double[][][] refPoints, int[] frameWidths, int[] frameHeights, int refWidth, int refHeight) {
		// The true flag frees the centre, so the parameters become [cx, cy, k1, k2].
		super(framePoints, refPoints, refWidth, refHeight, true);
	}
}
