/*
 * Orders double[] rows by element 5 from largest to smallest by negating Double.compare; each row
 * needs at least six elements.
 */
package unnamed;

import java.util.Comparator;

class DescendingValueComparator2 implements Comparator {
	public int compareDescending(double[] d1, double[] d2) {
		return -java.lang.Double.compare(d1[5], d2[5]);
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		double[] d1 = (double[]) o1;
		double[] d2 = (double[]) o2;
		
		return compareDescending(d1, d2);
	}
}
