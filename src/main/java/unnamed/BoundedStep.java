package unnamed;

// Steps the second component of the converted vector and clamps it to [0, modulo] before converting back.
public class BoundedStep {

	/**
	 * steeringFactor is a fraction of modulo. For example, 0.1 with modulo 360 shifts the value by
	 * 36.
	 */
	public static double[] clampedStep( double[] colorVector, double steeringFactor, double modulo )
	{
		double[] polar = ColorMatrix.toPolarHue( colorVector );

		double angle = polar[1];
		angle += steeringFactor * modulo;

		// The value is clamped, not wrapped, so a value stepped past either end stays at 0 or at
		// modulo.
		polar[1] = clampToRange( angle, modulo );
		double[] rgb = ColorConverter.convertToRgb( polar, modulo );
		polar = null;

		return rgb;
	}

	private static double clampToRange( double hue, double modulo )
	{
		double n = hue;
		if( n > modulo )
		{
			n = modulo;
		}
		else if( n < 0.0d )
		{
			n = 0.0d;
		}
		return n;
	}
}
