/*
 * Orders double[] entries ascending by element 6, using elements 7, 8, 9 and 10 in turn to break
 * ties, so each entry needs at least 11 elements. Double.compare places NaN after every number and
 * -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class PentaKeyComparator implements Comparator {
	final QualityDescriptorsTask context;
	
	PentaKeyComparator(QualityDescriptorsTask sortcontext) {
		super();
		context = sortcontext;
	}
	
	public int compareKeys(double[] d1, double[] d2) {
		int a;
		if ((a = java.lang.Double.compare(d1[6], d2[6])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[7], d2[7])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[8], d2[8])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[9], d2[9])) != 0)
			return a;
		else {
			a = java.lang.Double.compare(d1[10], d2[10]);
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
