/*
 * Sorts rows by the Double in column 1 in the opposite sense to sortDirection, so a direction of 1
 * puts the largest value first and -1 puts the smallest first.
 */
package unnamed;

import java.util.Comparator;

class DescendingRowValueComparator implements Comparator {
  final ConstructFrameDetailsListWorker owner;

  DescendingRowValueComparator(ConstructFrameDetailsListWorker owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Object o1, Object o2) {
    Object[] row1 = (Object[]) o1;
    Object[] row2 = (Object[]) o2;

    return -1 * owner.panel.sortDirection * Double.compare((Double) row1[1], (Double) row2[1]);
  }
}
