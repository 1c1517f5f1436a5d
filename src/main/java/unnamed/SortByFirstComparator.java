/*
 * Orders double arrays ascending by element 0, using Double.compare.
 */
package unnamed;

import java.util.Comparator;

// Sort by first element
class SortByFirstComparator implements Comparator {
	
	final PlanetData owner;

	SortByFirstComparator(PlanetData owner) {
		this.owner = owner;
	}
	
	public int compareFirst(double[] a, double[] b) {
		// NaN sorts after every number, and -0.0 sorts before 0.0.
		return Double.compare(a[0], b[0]);
	}

	public int compare(Object o1, Object o2){	
		return compareFirst((double[]) o1, (double[]) o2);
	}
}
