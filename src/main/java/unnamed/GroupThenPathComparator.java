/*
 * Rows compare as 0 unless both filters normalize to the same frameTypes entry, so the order
 * between groups is left as it was in the input. Within a group the comparison is not multiplied
 * by sortDirection, so the reversed setting has no effect here. owner.frameNotes is passed to
 * filterFor for both files.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.Comparator;

/**
 * Like GroupThenFileComparator, but rows in the same filter group are ordered by the
 * filterFor result for each file.
 */
class GroupThenPathComparator implements Comparator {
  final ConstructFrameDetailsListWorker owner;

  GroupThenPathComparator(ConstructFrameDetailsListWorker owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Object o1, Object o2) {
    Object[] row1 = (Object[]) o1;
    Object[] row2 = (Object[]) o2;

    int result = 0;
    String normalizedFilter1, normalizedFilter2;

    for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
      normalizedFilter1 = IntegrationController.normalizeFilter((String) row1[1]);
      normalizedFilter2 = IntegrationController.normalizeFilter((String) row2[1]);

      if (normalizedFilter1.equals(AstroPixelProcessor.frameTypes[i])) {
        if (normalizedFilter2.equals(AstroPixelProcessor.frameTypes[i])) {
          result = IntegrationController.filterFor((File) row1[2], owner.frameNotes)
                  .compareTo(IntegrationController.filterFor((File) row2[2], owner.frameNotes));
          break;
        }
      }
    }

    row1 = null;
    row2 = null;
    normalizedFilter1 = null;
    normalizedFilter2 = null;

    return result;
  }
}
