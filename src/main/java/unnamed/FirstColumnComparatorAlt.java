/*
 * Compares two float rows by their first element, so that rows can be sorted in order of that
 * column.
 */
package unnamed;

import java.util.Comparator;

class FirstColumnComparatorAlt implements Comparator {
	  public int compareFirstColumn(float[] a1, float[] a2) { return Double.compare(a1[0], a2[0]);	}
	public int compare(Object a1,Object a2) {	return compareFirstColumn((float[]) a1, (float[]) a2);	}
}
