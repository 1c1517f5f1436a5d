package unnamed;

/**
 * The complex model of SimpleTwoCameraDistortionWorker: the centre of the frame's distortion is
 * free and the radial terms are r^2, r^4 and r^6.
 */
public class ComplexTwoCameraDistortionWorker extends SimpleTwoCameraDistortionWorker {

	public ComplexTwoCameraDistortionWorker(double[][] refPoints, double[][] framePoints, int frameWidth, int frameHeight, int refWidth, int refHeight) {
		super(refPoints, framePoints, frameWidth, frameHeight, refWidth, refHeight, true);
	}
}
