/*
 * Sorts double arrays in ascending order of their first element.
 */
package unnamed;

import java.util.Comparator;

class FirstKeyComparatorB implements Comparator {
	
	final AlignmentDescriptorsTask owner;

	FirstKeyComparatorB(AlignmentDescriptorsTask owner) {
		this.owner = owner;
	}
	
	public int compareFirst(double[] a, double[] b) {
		// Uses Double.compare, so NaN sorts last and -0.0 sorts before 0.0.
		return Double.compare(a[0], b[0]);
	}

	public int compare(Object o1, Object o2){	
		return compareFirst((double[]) o1, (double[]) o2);
	}
}
