package unnamed;

/**
 * Star shape score of a frame from its two mean star axes (shape[0], shape[1]): the roundness
 * (minor over major axis) times 3 divided by the mean axis, so round and small stars score high.
 * Used for the "star shape" integration weights.
 */
class StarShapeMetrics
{
	static double roundness(double[] shape)
	{
		double larger;
		double smaller;
		if (shape[0] >= shape[1]) {
			larger = shape[0];
			smaller = shape[1];
		} else {
			smaller = shape[0];
			larger = shape[1];
		}
		double averageShape = (shape[0] + shape[1]) / 2.0;
		// For example, axes 2 and 4 give 0.5 * (3 / 3) = 0.5, while axes 2 and 2 give 1 * 1.5 =
		// 1.5. Two zero axes give NaN.
		return smaller / larger * (3.0 / averageShape);
	}

	static double roundness(float[] shape)
	{
		return roundness(new double[] { shape[0], shape[1] });
	}
}
