/*
 * Sorts table rows by the Double in column 1, multiplied by the panel's sortDirection, so 1 gives
 * ascending order and -1 gives descending order.
 */
package unnamed;

import java.util.Comparator;

class AscendingValueComparator implements Comparator {
  final ConstructFrameDetailsListWorker owner;

  AscendingValueComparator(ConstructFrameDetailsListWorker owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Object o1, Object o2) {
    Object[] row1 = (Object[]) o1;
    Object[] row2 = (Object[]) o2;

    return owner.panel.sortDirection * Double.compare((Double) row1[1], (Double) row2[1]);
  }
}
