/*
 * Orders Object[] rows ascending by their third entry, read as a float.
 */
package unnamed;

import java.util.Comparator;

class ObjectArrayFloatComparator implements Comparator
{
   
   final StarReducerWorker instance;
   
   ObjectArrayFloatComparator(StarReducerWorker instance)
   {
      this.instance = instance;
   }
   
   public int compareIndex2(Object[] o1, Object[] o2)
   {
      // Each third entry is cast to Float and unboxed, so a non-Float entry throws
      // ClassCastException and a null one throws NullPointerException.
      return Float.compare((float)o1[2], (float)o2[2]);
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIndex2((Object[])o1, (Object[])o2);
   }
   
}
