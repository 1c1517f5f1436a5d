package unnamed;

import java.util.Comparator;

/**
 * Same ordering as the other row comparators: descending by column 0.
 */
class RowDescComparatorB implements Comparator
{

    final CalibrationWorker2 owner;

    RowDescComparatorB(CalibrationWorker2 anOwner)
    {

        this.owner = anOwner;

    }

    // compares rows by their first column in descending order
    public int compareDescending(final float[] row1, final float[] row2)
    {

        // NaN comes first and 0.0 sorts before -0.0, following Float.compare.
        return -Float.compare(row1[0], row2[0]);
    }

    // used by the sort function in order to sort the rows by their first column
    @Override
    public int compare(final Object anElement1, final Object anElement2)
    {

        return compareDescending((float[]) anElement1, (float[]) anElement2);

    }

}
