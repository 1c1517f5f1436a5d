/*
 * Orders float[] rows ascending by element 16.
 */
package unnamed;

import java.util.Comparator;

class Index16Comparator implements Comparator
{
   
   final StarAnalyzer instance;
   
   Index16Comparator(StarAnalyzer instance)
   {
      this.instance = instance;
   }
   
   public int compareIndex16(float[] f1, float[] f2)
   {
      // Float.compare puts NaN after every number and -0.0 before 0.0; a row shorter than 17
      // throws ArrayIndexOutOfBoundsException.
      return Float.compare(f1[16], f2[16]);
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIndex16((float[])o1, (float[])o2);
   }
   
}
