package unnamed;

import java.util.Comparator;

/**
 * Compares table entries by the double value in column 1, in the active sort
 * direction.
 */
class DoubleAscComparator2 implements Comparator {

    /** The worker that owns the current list and sort state. */
    final ConstructFrameDetailsListWorker worker;

    /**
     * Creates a comparator bound to the specified metadata worker.
     *
     * @param worker the worker that owns the loaded frame-details rows
     */
    DoubleAscComparator2(ConstructFrameDetailsListWorker worker) {
        this.worker = worker;
    }

    /**
     * Compares two table entries by the double value in column 1.
     *
     * @param entryOne the first table entry to compare
     * @param entryTwo the second table entry to compare
     * @return a negative number, zero, or a positive number when the first entry
     * is less than, equal to, or greater than the second entry
     */
    public int compareEntries(Object[] entryOne, Object[] entryTwo) {
        // Double.compare puts NaN after every other value and -0.0 before 0.0. sortDirection then
        // flips the result. Column 1 must be a non-null Double.
        return (worker.panel.sortDirection * Double.compare((Double) entryOne[1], (Double) entryTwo[1]));
    }

    /**
     * Compares two table entries using this comparator's ordering rule.
     *
     * @param o1 the first object to compare
     * @param o2 the second object to compare
     * @return a negative integer, zero, or a positive integer when the first object
     * should sort before, equal to, or after the second object
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((Object[]) o1, (Object[]) o2);
    }
}
