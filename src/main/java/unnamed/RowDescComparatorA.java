package unnamed;

import java.util.Comparator;

// Comparator used for sorting rows in descending order of their first column
class RowDescComparatorA implements Comparator
{

    final CalibrationWorker2 owner;

    RowDescComparatorA(CalibrationWorker2 anOwner)
    {

        this.owner = anOwner;

    }

    // compares rows by their first column in descending order
    public int compareDescending(final float[] row1, final float[] row2)
    {

        // The sign is flipped on Float.compare, which returns -1, 0 or 1 here, so no overflow
        // occurs. Rows with 3, 1, 2 sort as 3, 2, 1, and NaN sorts first.
        return -Float.compare(row1[0], row2[0]);
    }

    // used by the sort function in order to sort the rows by their first column
    @Override
    public int compare(final Object anElement1, final Object anElement2)
    {

        return compareDescending((float[]) anElement1, (float[]) anElement2);
    }

}
