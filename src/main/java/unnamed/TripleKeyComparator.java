/*
 * Orders double[] entries ascending by element 2, then by 3, then by 4 to break ties, so each
 * entry needs at least five elements. Two entries equal in all three compare as 0, which a TreeSet
 * treats as one entry.
 */
package unnamed;

import java.util.Comparator;

class TripleKeyComparator implements Comparator {
	final QualityDescriptorsTask context;
	
	TripleKeyComparator(QualityDescriptorsTask sortcontext) {
		super();
		context = sortcontext;
	}
	
	public int compareKeys(double[] d1, double[] d2) {
		int a;
		if ((a = java.lang.Double.compare(d1[2], d2[2])) != 0)
			return a;
		else if ((a = java.lang.Double.compare(d1[3], d2[3])) != 0)
			return a;
		else {
			return java.lang.Double.compare(d1[4], d2[4]);
		}
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		double[] d1 = (double[])o1;
		double[] d2 = (double[])o2;
		
		return compareKeys(d1, d2);
	}
}
