/*
 * Orders float[] rows ascending by element 17.
 */
package unnamed;

import java.util.Comparator;

class Index17Comparator implements Comparator
{
   
   final StarAnalyzer instance;
   
   Index17Comparator(StarAnalyzer instance)
   {
      this.instance = instance;
   }
   
   public int compareIndex17(float[] f1, float[] f2)
   {
      // Float.compare puts NaN after every number and -0.0 before 0.0; a row shorter than 18
      // throws ArrayIndexOutOfBoundsException.
      return Float.compare(f1[17], f2[17]);
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIndex17((float[])o1, (float[])o2);
   }
   
}
