/*
 * Comparator that sorts double arrays ascending by their third element.
 */
package unnamed;

import java.util.Comparator;

class ThirdKeyComparatorB implements Comparator {
	
	final AlignmentDescriptorsTask owner;

	ThirdKeyComparatorB(AlignmentDescriptorsTask owner) {
		this.owner = owner;
	}
	
	public int compareThird(double[] a, double[] b) {
		// Uses Double.compare, so NaN sorts last and -0.0 before 0.0.
		return Double.compare(a[2], b[2]);
	}

	public int compare(Object o1, Object o2){	
		return compareThird((double[]) o1, (double[]) o2);
	}
}
