package unnamed;

import org.apache.commons.imaging.common.RationalNumber;

public class DecimalFractions{
	
	//convert a double to a fraction that approximates the double to 5 decimals, for example 2.04567 -> 204567/100000
	
  /**
   * outputs the integer numerator and integer denominator as a two entry long[] array: {numerator, denominator}.
   *
   * @param d  The value to convert.
   * @return  The {numerator, denominator} array.
   */
  public static long[]toFractionParts(double d){
  	// Fixed denominator 100000; the cast truncates toward zero, so 2.045678 gives {204567, 100000}
  	// and is not reduced.
  	long[] rationalParts=new long[2];
  	long factor=100000L;
    rationalParts[0]=(long)(d*factor);
    rationalParts[1]=factor;    
    return rationalParts;
  }
  
  /**
   * outputs the integer numerator and integer denominator as a RationalNumber.
   *
   * @param d  The value to convert.
   * @return  The RationalNumber result.
   */
  public static RationalNumber toRationalNumber(double d){
  	int factor = 100000;
    // The int cast overflows for |d| above about 21474.8, because d*100000 then exceeds the int
    // range.
    int nr = (int)(d*factor);
    int dnr = factor;
    return new RationalNumber(nr,dnr);
  }
  
   
}
