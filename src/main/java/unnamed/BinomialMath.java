/*
 * Computes the binomial probability C(nt, ct)·px^ct·(1 − px)^(nt − ct) using exact factorials and
 * BigDecimal arithmetic, then narrows it to double; e.g. nt=4, ct=2, px=0.5 gives 24/(2·2) = 6,
 * times 0.0625, which is 0.375.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class BinomialMath {
   public static double binomialProbability(int ct,
                                            int nt,
                                            double px) {
      BigInteger numerator = factorial(nt);
      BigInteger denominator = factorial(ct)
            .multiply(factorial(nt - ct));
      // The coefficient is rounded HALF_UP to 40 decimal places and each power to 34 significant
      // digits (DECIMAL128) before the product is converted to double.
      return new BigDecimal(numerator)
            .divide(new BigDecimal(denominator), 40, RoundingMode.HALF_UP)
            .multiply(
                  BigDecimal.valueOf(px).pow(ct, MathContext.DECIMAL128)
                        .multiply(BigDecimal.valueOf(1.0 - px).pow(nt - ct, MathContext.DECIMAL128))
            ).doubleValue();
   }

   /**
    * The loop stops at i ≤ 1, so 0! and 1! are both 1, and a negative argument also returns 1
    * instead of failing.
    */
   private static BigInteger factorial(int i) {
      BigInteger result = BigInteger.ONE;
      while (i > 1) {
         result = result.multiply(BigInteger.valueOf(i));
         i -= 1;
      }
      return result;
   }
}
