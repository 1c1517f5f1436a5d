/*
 * Raises a to the power b as exp(b·ln a); any negative a yields NaN.
 */
package unnamed;

public class MathUtils
{

    public static double pow(double a, double b)
    {
        return Math.exp(Math.log(a) * b);
    }

    public static float pow(float a, float b)
    {
        return (float)Math.exp(Math.log(a) * b);
    }
}
