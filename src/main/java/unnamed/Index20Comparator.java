/*
 * Orders float[] rows ascending by element 20.
 */
package unnamed;

import java.util.Comparator;

class Index20Comparator implements Comparator
{
   
   final StarAnalyzer instance;
   
   Index20Comparator(StarAnalyzer instance)
   {
      this.instance = instance;
   }
   
   public int compareIndex20(float[] f1, float[] f2)
   {
      // Float.compare puts NaN after every number and -0.0 before 0.0; a row shorter than 21
      // throws ArrayIndexOutOfBoundsException.
      return Float.compare(f1[20], f2[20]);
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIndex20((float[])o1, (float[])o2);
   }
   
}
