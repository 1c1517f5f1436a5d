package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Comparator;

/**
 * Compares table entries of the same frame type by the value in column 4.
 */
class IsoComparator implements Comparator {

    /** The worker that owns the current list and sort state. */
    final ConstructFrameDetailsListWorker worker;

    /**
     * Creates a comparator bound to the specified metadata worker.
     *
     * @param worker the worker that owns the loaded frame-details rows
     */
    IsoComparator(ConstructFrameDetailsListWorker worker) {
        this.worker = worker;
    }

    /**
     * Compares two table entries by the value in column 4, in the active sort
     * direction.
     *
     * @param entryOne the first table entry to compare
     * @param entryTwo the second table entry to compare
     * @return a negative number, zero, or a positive number when the first entry
     * is less than, equal to, or greater than the second entry
     */
    public int compareEntries(Object[] entryOne, Object[] entryTwo) {
        // Stays 0 for entries of different frame types, or of a type not in frameTypes, so
        // such pairs count as equal.
        int comparisonValue = 0;
        for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
            String frameTypeOne;
            String frameTypeTwo;
            frameTypeOne = IntegrationController.normalizeFilter((String) entryOne[1]);
            frameTypeTwo = IntegrationController.normalizeFilter((String) entryTwo[1]);
            if (frameTypeOne.equals(AstroPixelProcessor.frameTypes[i]) && frameTypeTwo.equals(AstroPixelProcessor.frameTypes[i])) {
                // sortDirection sets the direction. With sign -1, values 100.0 and 400.0 give +1, so
                // 400.0 sorts first. Column 4 must hold a non-null Double.
                comparisonValue = worker.panel.sortDirection * ((Double) entryOne[4]).compareTo((Double) entryTwo[4]);
                break;
            }
        }
        return comparisonValue;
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
