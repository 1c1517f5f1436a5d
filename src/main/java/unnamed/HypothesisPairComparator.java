/*
 * Orders double arrays by the value at index 4, the distance stored in each point pair. A TreeSet
 * using it keeps only one pair per distinct distance.
 */
package unnamed;

import java.util.Comparator;

class HypothesisPairComparator implements Comparator {

    final RegistrationHypothesisWorker owner;
    HypothesisPairComparator (RegistrationHypothesisWorker parent) {

        this.owner = parent;

    }

    //We're rating the pairs by distances
    public int compareByScore (double [] x, double []y) {

        return Double.compare (x[4], y[4]);

    }
    @Override
    public int compare (Object x, Object y) {

        return compareByScore ((double []) x, (double []) y);

    }

}
