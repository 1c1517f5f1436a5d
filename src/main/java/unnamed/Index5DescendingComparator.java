/*
 * Orders float[] rows by element 5, from largest to smallest.
 */
package unnamed;

import java.util.Comparator;

class Index5DescendingComparator implements Comparator
{
   
   final StarAnalyzer instance;
   
   Index5DescendingComparator(StarAnalyzer instance)
   {
      this.instance = instance;
   }
   
   /**
    * Negating Float.compare reverses the order: 3.0 against 7.0 gives a negative value, which is
    * negated to positive, so the 7.0 row comes first; NaN rows come first as well.
    */
   public int compareIndex5Descending(float[] f1, float[] f2)
   {
      // descending order
      return -Float.compare(f1[5], f2[5]);
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIndex5Descending((float[])o1, (float[])o2);
   }
   
}
