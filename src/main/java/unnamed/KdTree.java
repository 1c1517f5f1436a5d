/*
 * Static k-d tree over double-array points. It sorts the points along one axis per level, splits
 * them at the median, and nests KdNode and KdTree objects alternately. rangeSearch returns the
 * points strictly inside an axis-aligned box, and nearest picks the closest of those points. Both
 * queries fill the shared results field, which is why they are synchronized, and both need build
 * to have run first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/* KdTree data structure
 *
 */
public class KdTree
{

    /**
     * Coordinate count used for splitting, box tests and distance; child trees get the same value
     * through KdNode.
     */
    public int dimensions;
    public KdNode root;
    /**
     * Scratch list filled by searchNode during one query and set back to null before that query
     * returns.
     */
    public ArrayList results;

    public void build(double[][] inputPoints, int dimensions)
    {
        // A null input gives a root with a null point, and both queries answer such a tree with
        // null.
        if (inputPoints == null)
        {
            root = new KdNode(this, null, null, null, 1);
        }
        else
        {
            buildSubtree(inputPoints, dimensions, 0);
        }
    }

    public void buildSubtree(double[][] inputPoints, int dimensions, int depth)
    {
        this.dimensions = dimensions;

        // The sort reorders the caller's array in place, and the axis cycles with depth: with 2
        // dimensions, depths 0, 1 and 2 split on x, y and x.
        int axis = depth % this.dimensions;
        Arrays.sort(inputPoints, new DimensionComparator(this, axis));

        // The rows are already sorted on axis, so the index of the median in median's sorted copy
        // also picks the matching row of inputPoints.
        Object[] medianInfo = median(MatrixOperations.transpose(inputPoints)[axis]);
        double[] median = inputPoints[(int)medianInfo[1]];
        int medianIndex = (int)medianInfo[1];
        medianInfo = null;


        double[][] left = null;
        double[][] right = null;

        // Rows before the median go left and rows after it go right; an empty side stays null, so
        // no child is built for it.
        if (medianIndex > 0)
        {
            left = Arrays.copyOfRange(inputPoints, 0, medianIndex);
        }

        if (medianIndex + 1 < inputPoints.length)
        {
            right = Arrays.copyOfRange(inputPoints, medianIndex + 1, inputPoints.length);
        }

        root = new KdNode(this, median, left, right, depth + 1);
        left = null;
        right = null;
        median = null;
    }

    public synchronized double[][] rangeSearch(double[] origin, double range)
    {
        // The search region is a box of half-width range on each axis, not a sphere; origin (5,5)
        // with range 1 searches x and y in the open interval (4,6).
        double[][] pointsInRange = new double[dimensions][2];

        for (int i = 0; i < dimensions; i++)
        {
            pointsInRange[i][0] = origin[i] - range;
            pointsInRange[i][1] = origin[i] + range;
        }

        results = new ArrayList();

        if (root.point != null)
        {
            searchNode(this, pointsInRange, 0);
        }
        pointsInRange = null;

        int size = results.size();

        if (size == 0)
        {
            results = null;
            return null;
        }
        else
        {
            double[][] resultArray = new double[size][];
            Iterator iter = results.iterator();

            int i = 0;
            while (iter.hasNext())
            {
                resultArray[i++] = (double[])iter.next();
            }
            results = null;
            return resultArray;
        }
    }

    public synchronized double[][] nearest(double[] origin, double range)
    {
        // Parameter "origin" has one point.
        double[][] pointsInRange = new double[dimensions][2];

        for (int i = 0; i < dimensions; i++)
        {
            pointsInRange[i][0] = origin[i] - range;
            pointsInRange[i][1] = origin[i] + range;
        }

        results = new ArrayList();

        if (root.point != null)
        {
            searchNode(this, pointsInRange, 0);
        }
        pointsInRange = null;

        int size = results.size();

        if (size == 0)
        {
            results = null;
            return null;
        }
        else
        {
            // Returns two rows: row 0 is the closest box point and row 1 holds only its distance.
            // Around (0,0), the candidates (1,1) and (0,1.5) give (1,1) at about 1.414, and strict
            // less-than keeps the first point found on a tie.
            double[][] resultArray = new double[2][];
            Iterator iter = results.iterator();
            double[][] nearest = new double[2][];
            nearest[1] = new double[] {Double.MAX_VALUE};
            while (iter.hasNext())
            {
                resultArray[0] = (double[])iter.next(); // result
                resultArray[1] = new double[] {distance(resultArray[0], origin)}; // distance
                if (resultArray[1][0] < nearest[1][0])
                {
                    nearest[1][0] = resultArray[1][0];
                    nearest[0] = resultArray[0];
                }
            }
            resultArray = null;

            results = null;
            return nearest;
        }
    }

    private double distance(double[] point1, double[] point2)
    {
        double distance = 0;

        for (int i = 0; i < dimensions; i++)
        {
            distance += (point2[i] - point1[i]) * (point2[i] - point1[i]);
        }

        return Math.sqrt(distance);
    }

    private void searchNode(KdTree node, double[][] range, int depth)
    {
        int axis = depth % dimensions;

        // When the node's point is strictly inside the box on the split axis, every axis is
        // tested, full matches are recorded, and both children are visited.
        if (node.root.point[axis] > range[axis][0] && node.root.point[axis] < range[axis][1])
        {
            boolean keepSearching = true;
            int dimension = 0;

            while (keepSearching && dimension < dimensions)
            {
                if (node.root.point[dimension] > range[dimension][0] && node.root.point[dimension] < range[dimension][1])
                {
                    keepSearching = true;
                    dimension++;
                }
                else
                {
                    keepSearching = false;
                }
            }
            if (keepSearching)
            {
                results.add(node.root.point);
            }
            if (node.root.left != null)
            {
                searchNode(node.root.left, range, (depth + 1));
            }
            if (node.root.right != null)
            {
                searchNode(node.root.right, range, (depth + 1));
            }
        }
        else if (node.root.point[axis] >= range[axis][1])
        {
            // A point at or above the upper bound means the right subtree holds values at least
            // this large, so only the left subtree can match.
            if (node.root.left != null)
            {
                searchNode(node.root.left, range, (depth + 1));
            }
        }
        else if (node.root.point[axis] <= range[axis][0])
        {
            // Mirror case: the left subtree holds values no larger than this point, so only the
            // right subtree can match.
            if (node.root.right != null)
            {
                searchNode(node.root.right, range, (depth + 1));
            }
        }
    }

    /**
     * Returns the median value and its index in a sorted copy; the index is (n-1)/2, the lower
     * middle, so 4 values give 1 and 5 give 2.
     */
    private static Object[] median(double[] array)
    {
        double oldMedian = 0;
        int medianIndex = 0;
        double[] copy = array.clone();
        Arrays.sort(copy);
        int num = copy.length;

        if (num >= 2)
        {
            medianIndex = (copy.length - 1) / 2;
            oldMedian = copy[medianIndex];
        }
        else if (num == 2)
        {
            medianIndex = 0;
            oldMedian = copy[medianIndex];
        }
        else if (num == 1)
        {
            medianIndex = 0;
            oldMedian = copy[medianIndex];
        }
        copy = null;
        array = null;

        Object[] im = new Object[2];
        im[0] = oldMedian;
        im[1] = medianIndex;
        return im;
    }
}
