/*
 * Orders double[] entries ascending by element 4, breaking ties with elements 5, 6 and 7 in turn,
 * so each entry needs at least eight elements; Double.compare places NaN after every number.
 */
package unnamed;

import java.util.Comparator;

class QuadKeyComparator implements Comparator {
	final QualityDescriptorsTask context;
	
	QuadKeyComparator(QualityDescriptorsTask sortcontext) {
		super();
		context = sortcontext;
	}
	
	public int compareKeys(double[] d1, double[] d2) {
		int a;
		if ((a = java.lang.Double.compare(d1[4], d2[4])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[5], d2[5])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[6], d2[6])) != 0)
			return a;
		else {
			a = java.lang.Double.compare(d1[7], d2[7]);
			return a;
		}
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		double[] d1 = (double[]) o1;
		double[] d2 = (double[]) o2;
		
		return compareKeys(d1, d2);
	}
}
