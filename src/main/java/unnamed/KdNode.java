/*
 * One k-d tree node: it holds the split point and, in its constructor, recursively builds a child
 * KdTree for each non-null side. Children receive the depth unchanged because KdTree has already
 * advanced it by one.
 */
package unnamed;

public class KdNode
{

    public double[] point;
    final KdTree tree;
    KdTree right;
    KdTree left;

    public KdNode(KdTree tree, double[] nodePoint, double[][] left, double[][] right, int depth)
    {
        this.tree = tree;
        this.point = nodePoint;

        if (left != null)
        {
            this.left = new KdTree();
            this.left.buildSubtree(left, tree.dimensions, depth);
        }

        if (right != null)
        {
            this.right = new KdTree();
            this.right.buildSubtree(right, tree.dimensions, depth);
        }
    }
}
