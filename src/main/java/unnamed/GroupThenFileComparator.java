/*
 * Sorts frame rows, held as Object arrays with a filter string in column 1 and a File in column 2,
 * by file path within a filter group. Two rows whose filters normalize to the same frameTypes
 * entry compare by File.compareTo times sortDirection. Rows in different groups, or whose filter
 * matches no entry, compare as 0.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.Comparator;

class GroupThenFileComparator implements Comparator {
  final ConstructFrameDetailsListWorker owner;

  GroupThenFileComparator(ConstructFrameDetailsListWorker owner) {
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
          result = owner.panel.sortDirection * ((File) row1[2]).compareTo((File) row2[2]);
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
