package unnamed;

import java.util.Comparator;

/*
    In brief, a Comparator must implement compare. However, it is worthwhile understanding
    the contract.

    The contract of compare is that it must return a negative integer, zero, or positive integer
    when the first argument is less than, equal to, or greater than the second, respectively.
*/

class NormalizedScoreDescendingComparator implements Comparator {

    final UpdateNumberOfLightsWorker worker;

    NormalizedScoreDescendingComparator(UpdateNumberOfLightsWorker worker) {
        this.worker = worker;
    }

    /**
     * Negates Float.compareTo, so equal values return 0 and NaN sorts as the smallest.
     */
    public int compareRows(Object[] a, Object[] b) {

        // Descending float comparator:
        return -((Float) a[1]).compareTo((Float) b[1]);

    }

    @Override
    public int compare(Object aObj, Object bObj) {

        // Note: aObj and bObj are actually Object[] !!
        return compareRows((Object[]) aObj, (Object[]) bObj);

    }

}
