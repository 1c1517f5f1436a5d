/*
 * Compares strings for equality only: 0 when equal, otherwise 1, never negative; an argument that
 * is not a String fails the cast.
 */
package unnamed;

import java.util.Comparator;

class StringEqualityComparator implements Comparator {
    final OpenImageTask owner;

    StringEqualityComparator(OpenImageTask owner) {
        this.owner = owner;
    }

    public int compareStrings(String first, String second) {
        // A null first argument throws NullPointerException.
        return first.equals(second) ? 0 : 1;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareStrings((String) first, (String) second);
    }

}
