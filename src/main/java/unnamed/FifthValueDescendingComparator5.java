/*
 * Ranks float arrays by element 5 from largest to smallest; equal values compare as 0, so a stable
 * sort keeps their input order.
 */
package unnamed;

import java.util.Comparator;

class FifthValueDescendingComparator5 implements Comparator {
    final RemoveTooCloseStarsWorker owner;

    FifthValueDescendingComparator5(RemoveTooCloseStarsWorker owner) {
        this.owner = owner;
    }

    public int compareFifthDescending(float[] first, float[] second) {
        return -Float.compare(first[5], second[5]);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareFifthDescending((float[])first, (float[])second);
    }
}
