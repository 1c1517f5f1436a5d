package unnamed;

/**
 * The complex model of SimpleTwoCameraDistortionWorker: the centre of the frame's distortion is
 * free and the radial terms are r^2, r^4 and r^6.
 */
public class ComplexTwoCameraDistortionWorker extends SimpleTwoCameraDistortionWorker {

	public ComplexTwoCameraDistortionWorker(double[][] framePoints, double[][] refPoints, int frameWidth, int frameHeight, int refWidth, int refHeight) {
		// true selects the complex model: free distortion centre and r^2, r^4, r^6 terms.
		super(framePoints, refPoints, frameWidth, frameHeight, refWidth, refHeight, true);
	}
}
