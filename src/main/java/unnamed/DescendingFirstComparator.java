/*
 * Orders double arrays by their first element, largest first, by negating Double.compare, so
 * arrays with equal [0] compare as equal whatever their other elements.
 */
package unnamed;

import java.util.Comparator;

class DescendingFirstComparator implements Comparator {
		    
    final MultipleViewDdcWorker owner;
	
	DescendingFirstComparator(final MultipleViewDdcWorker owner) {
		this.owner = owner;
	}

    public int compareDescending(double[] a, double[] b) {
        return -Double.compare(a[0], b[0]);
    }
    
	@Override
	public int compare(Object a, Object b) {
		
		return compareDescending((double[])a, (double[])b);
	}
}
