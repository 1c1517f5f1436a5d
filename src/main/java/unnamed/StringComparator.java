/*
 * Compares two objects, cast to String, by equality alone: equal strings give 0 and any other pair
 * gives 1, with no ordering by content.
 */
package unnamed;

import java.util.Comparator;

class StringComparator implements Comparator {

  final OpenImageTask owner;

  StringComparator(OpenImageTask owner) {
    this.owner = owner;
  }

  public int compareNames(String first, String second) {
    if (first.equals(second))
      return 0;
    return 1;
  }

  @Override
  public int compare(Object first, Object second) {
    return compareNames((String) first, (String) second);
  }
}
