package unnamed;

/**
 * Model four of the registration hypothesis: the free-centre one-camera model of model three
 * with a third radial term, r^6 (stored at index 8 of the distortion rows).
 */
public class RadialModelOneCameraFour extends RadialModelOneCameraThree {

	public RadialModelOneCameraFour(double[][] sourcePoints, double[][] targetPoints, int width, int height) {
		// Three radial terms give 13 parameters, so at least 14 point pairs are needed.
		super(sourcePoints, targetPoints, width, height, 3);
	}
}
