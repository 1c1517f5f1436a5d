package unnamed;

import java.util.Comparator;

/**
 * Compares int array entries by their second element, against the active sort
 * direction.
 */
class IntArrayDescComparator implements Comparator {

    /** The worker that owns the current list and sort state. */
    final ConstructFrameDetailsListWorker worker;

    /**
     * Creates a comparator bound to the specified metadata worker.
     *
     * @param worker the worker that owns the loaded frame-details rows
     */
    IntArrayDescComparator(ConstructFrameDetailsListWorker worker) {
        this.worker = worker;
    }

    /**
     * Compares two entries by their second element.
     *
     * @param entryOne the first entry to compare
     * @param entryTwo the second entry to compare
     * @return a negative number, zero, or a positive number when the first entry
     * sorts before, equal to, or after the second entry
     */
    public int compareEntries(int[] entryOne, int[] entryTwo) {
        // Negating sortDirection reverses the table direction. With sign 1, second elements 3 and 7
        // give +1, so 7 sorts first. Integer.compare is used instead of subtraction because
        // subtraction can overflow.
        return (-worker.panel.sortDirection * Integer.compare(entryOne[1], entryTwo[1]));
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
        // Each element must be an int[] with at least two entries.
        return compareEntries((int[]) o1, (int[]) o2);
    }
}
