package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.Comparator;

/**
 * Compares table entries of the same frame type and group by a key derived from
 * their files.
 */
class FileNameOrderComparator implements Comparator {

    /** The worker that owns the current list and sort state. */
    final ConstructFrameDetailsListWorker worker;

    /**
     * Creates a comparator bound to the specified metadata worker.
     *
     * @param worker the worker that owns the loaded frame-details rows
     */
    FileNameOrderComparator(ConstructFrameDetailsListWorker worker) {
        this.worker = worker;
    }

    /**
     * Compares two table entries by a key derived from their source files.
     *
     * @param entryOne the first table entry to compare
     * @param entryTwo the second table entry to compare
     * @return a negative number, zero, or a positive number when the first entry
     * is less than, equal to, or greater than the second entry
     */
    public int compareEntries(Object[] entryOne, Object[] entryTwo) {
        // Stays 0 when the entries differ in frame type, have a type not listed in
        // frameTypes, or differ in the filterFor value; a stable sort then keeps
        // such pairs in their input order.
        int comparisonValue = 0;
        for (int y = 0; y < AstroPixelProcessor.frameTypes.length; y++) {
            String frameTypeOne;
            String frameTypeTwo;
            String filterOne;
            String filterTwo;
            frameTypeOne = IntegrationController.normalizeFilter((String) entryOne[1]);
            frameTypeTwo = IntegrationController.normalizeFilter((String) entryTwo[1]);
            // Both keys are recomputed on every pass, although they do not depend on y. Column 2
            // must hold a File and column 1 a String.
            filterOne = IntegrationController.filterFor((File) entryOne[2], worker.frameNotes);
            filterTwo = IntegrationController.filterFor((File) entryTwo[2], worker.frameNotes);
            if (frameTypeOne.equals(AstroPixelProcessor.frameTypes[y]) && frameTypeTwo.equals(AstroPixelProcessor.frameTypes[y]) && filterOne.equals(filterTwo)) {
                // Unlike the other table comparators, this one ignores worker.panel.sortDirection, so
                // entries always sort ascending by the sessionFor key.
                comparisonValue = IntegrationController.sessionFor((File) entryOne[2],
                    worker.frameNotes).compareTo(IntegrationController.sessionFor((File) entryTwo[2],
                    worker.frameNotes));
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
