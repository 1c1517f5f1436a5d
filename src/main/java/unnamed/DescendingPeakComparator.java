package unnamed;

import java.util.Comparator;

/**
 * Comparator ordering entries by their third element, largest first.
 */
class DescendingPeakComparator implements Comparator {

    /**
     * The owner is kept for the comparator's lifetime; ordering depends only on the entries.
     */
    final DarkScaleWorker owner;

    DescendingPeakComparator(DarkScaleWorker owner) {
        super();
        this.owner = owner;
    }

    /**
     * Compare two entries by their third element in descending order.
     *
     * @param o1 first entry
     * @param o2 second entry
     * @return comparison result
     */
    public int comparePeaks(double[] o1, double[] o2) {
        double t1 = o1[2];
        double t2 =
                o2[2];

        // Negating Double.compare puts the largest third element first. NaN, which Double.compare
        // ranks highest, therefore sorts first.
        return -Double.compare(t1, t2);
    }

    /**
     * Compare {@link Object}s representing peak entries.
     *
     * @param o1 first entry
     * @param o2 second entry
     * @return comparison result
     * @see #comparePeaks(double[], double[])
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Entries must be double[] with at least three elements, otherwise the cast or the index
        // throws.
        return comparePeaks((double[]) o1, (double[]) o2);
    }

}
