package unnamed;

import java.util.Comparator;

/**
 * Compares float arrays by first element only, using Double.compare on the widened values; ties on
 * element 0 compare equal whatever follows.
 */
class FirstFloatSortComparator
      implements Comparator {
   public int compareFirst(float[] o1,
                           float[] o2) {
      return Double.compare(o1[0],
                            o2[0]);
   }

   @Override
   public int compare(Object o1,
                      Object o2) {
      return compareFirst((float[])o1,
                          (float[])o2);
   }
}
