/*
 * Orders double arrays by their first element using Double.compare, so NaN sorts after every other
 * value and -0.0 before 0.0. All later elements are ignored.
 */
package unnamed;

import java.util.Comparator;

class DoubleArrayComparator2
implements Comparator
{ final MasterFlatCreator outer;

DoubleArrayComparator2
(final MasterFlatCreator outer) 
{ this.outer = outer; }

public int compareFirstElements
(double[] first, double[] second) 
{ return Double.compare
         (first[0], second[0]); }

public int compare(Object first, Object second)
{ return compareFirstElements
         ((double[])first, (double[])second); }}
