package unnamed;

import java.util.concurrent.ThreadLocalRandom;

public class GaussianUtil {
   private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

   // builds a table of offsets in which each offset occurs in proportion to its
   // Gaussian weight, so that a uniform random pick follows a bell curve
   public static double[] gaussianKernel(double sigmaOriginal, double pixelScale) {
      // Sigma is expressed in units of pixelScale; the table values are multiplied back by
      // pixelScale below.
      double sigma = sigmaOriginal / (float)pixelScale;
      int granularity = 10;
      int range = 6;
      // Samples span ±6 sigma in steps of sigma/10, giving 121 points.
      double[] weightArray = new double[2 * range * granularity + 1];
      double[] rawXdistance = new double[2 * range * granularity + 1];
      int ll = -range * granularity;
      int ul = range * granularity;
      final double gaussianCoefficient = 1.0 / (sigma * SQRT_2PI);
      final double variance = 2.0 * (sigma * sigma);
      double totals = 0;
      for (int index = ll; index <= ul; index++) {
         double x = index * sigma / granularity;
         rawXdistance[index - ll] = x;
         weightArray[index - ll] = gaussianCoefficient * Math.exp(-1.0 * ((x * x) / variance));
         totals += weightArray[index - ll];

      }
      final double fit = granularity * weightArray.length;
      int index = 0;
      for (int x = ll; x <= ul; x++) {
         // Each offset is repeated round(fit*weight/totals) times, so counts follow the normalized weights;
         // the first pass only counts entries to size the array.
         int xx = (int)Math.round(fit * weightArray[x - ll] / totals);
         for (int y = 0; y < xx; y++) {
            index++;
         }
      }
      double[] gaussian = new double[index];
      index = 0;
      for (int x = ll; x <= ul; x++) {
         int xx = (int)Math.round(fit * weightArray[x - ll] / totals);
         for (int y = 0; y < xx; y++) {
            gaussian[index++] = rawXdistance[x - ll] * pixelScale;
         }
      }
      weightArray = null;
      rawXdistance = null;

      return gaussian;
   }

   // adds a random offset from the table and clamps the result to [min, max]
   public static float perturb(float a0, double[] floats, float max, float min) {
      // Uniform pick from the table; an empty table throws from nextInt.
      a0 += (float)floats[ThreadLocalRandom.current().nextInt(floats.length)];
      if (a0 > max) {
         a0 = max;
      } else if (a0 < min) {
         a0 = min;
      }
      return a0;
   }
}
