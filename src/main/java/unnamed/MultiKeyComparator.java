/*
 * Orders double arrays by elements 2, 3 and 4, then by 0 and 1, each ascending.
 */
package unnamed;

import java.util.Comparator;

// 5-key comparator
class MultiKeyComparator implements Comparator {
	
	final AlignmentDescriptorsTask owner;

	MultiKeyComparator(AlignmentDescriptorsTask owner) {
		this.owner = owner;
	}
	
	/**
	 * For example, {5,0,1,2,3} sorts before {1,0,1,2,4}: elements 2 and 3 tie and 3 < 4 decides,
	 * so element 0 is never compared.
	 */
	public int compareLexicographic(double[] a, double[] b) {
		int c = Double.compare(a[2], b[2]);
		if (c != 0) return c;

		c = Double.compare(a[3], b[3]);
		if (c != 0) return c;

		c = Double.compare(a[4], b[4]);
		if (c != 0) return c;

		c = Double.compare(a[0], b[0]);
		if (c != 0) return c;

		return Double.compare(a[1], b[1]);
	}

	public int compare(Object o1, Object o2){	
		return compareLexicographic((double[]) o1, (double[]) o2);
	}
}
