package unnamed;

/**
 * <p><b>Title:</b> RatioUtil.java</p>
 *
 * <p><b>Description:</b> Ratio of two FWHM values, scaled by 3 divided by their mean.</p>
 */
public class RatioUtil {

  /**
   * Example: 2.0 and 4.0 give (2/4) * (3/3) = 0.5; two equal values give 3 / value. A zero second
   * value makes the result infinite or NaN.
   */
  public static float normalisedRatio(final float[] fwhmValues) {
    return (fwhmValues[0] / fwhmValues[1])
            * (3.0f
            / ((fwhmValues[0] + fwhmValues[1]) / 2.0f));
  } // end normalisedRatio method

  /**
   * Same formula computed in double, with the result narrowed to float.
   */
  public static float normalisedRatio(final double[] fwhmValues) {
    return (float) ((fwhmValues[0] / fwhmValues[1])
            * (3.0
            / ((fwhmValues[0] + fwhmValues[1]) / 2.0)));
  } // end normalisedRatio method

} // end class RatioUtil
