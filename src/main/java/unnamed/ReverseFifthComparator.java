/*
 * Orders double arrays by element 4, largest first.
 */
package unnamed;

import java.util.Comparator;

// Reverse fifth key comparator
class ReverseFifthComparator implements Comparator {
	
	final AlignmentDescriptorsTask owner;

	ReverseFifthComparator(AlignmentDescriptorsTask owner) {
		this.owner = owner;
	}
	
	public int compareReverseFifth(double[] a, double[] b) {
		// Negating Double.compare flips the order, and equal values still give 0.
		return -Double.compare(a[4], b[4]);
	}

	public int compare(Object o1, Object o2){	
		return compareReverseFifth((double[]) o1, (double[]) o2);
	}
}
