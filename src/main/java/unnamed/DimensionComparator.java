/*
 * Orders point arrays by one coordinate so that KdTree can use Arrays.sort to arrange its points
 * along the current split axis.
 */
package unnamed;

import java.util.Comparator;

class DimensionComparator implements Comparator
{

    final int dimension;
    final KdTree tree;

    DimensionComparator(KdTree tree, int dimension)
    {
        this.tree = tree;
        this.dimension = dimension;
    }

    public int compareAt(double[] a, double[] b)
    {
        // Double.compare gives a total order in which NaN sorts after every number.
        return Double.compare(a[dimension], b[dimension]);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareAt((double[])o1, (double[])o2);
    }

}
