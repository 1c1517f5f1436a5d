/*
 * Runs off the event thread and turns one set of sample and reference points into three angles.
 * Unlike the per-set worker, it inverts a separate basis matrix, not the transform. It then
 * estimates and normalizes a homography, combines it with the transform and then with the inverted
 * basis, and reduces the result to angles. A cancellation check sits between the costly steps, and
 * cancellation returns null.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class SingleColorWorker extends SwingWorker {
    private double[][] samples;
    private double[][] references;
    private double[][] transform;
    private double[][] basis;

    public SingleColorWorker(double[][] samples, double[][] references, double[][] transform, double[][] basis) {
        this.samples = samples;
        this.references = references;
        this.transform = transform;
        this.basis = basis;
    }

    protected double[] computeVector() {
        if (isCancelled()) return null;
        // The basis must be square and invertible for the inversion to succeed.
        SimpleMatrix baseMatrixTransform = new SimpleMatrix(basis).invert();
        double[][] baseTransform = MatrixOperations.toArray(baseMatrixTransform);
        baseMatrixTransform = null;

        if (isCancelled()) return null;

        double[][] homographyMatrix = Homography.estimateHomography(samples, references);
        if (isCancelled()) return null;

        homographyMatrix = MatrixOperations.normalizeHomography(homographyMatrix);
        homographyMatrix = MatrixOperations.multiplyTransposed(homographyMatrix, transform, null, false, false, false);
        // The order matters: the product with transform is formed first, then the inverted basis
        // is applied on the left.
        homographyMatrix = MatrixOperations.multiplyTransposed(baseTransform, homographyMatrix, null, false, false, false);
        baseTransform = null;
        if (isCancelled()) return null;
        double[] r = RotationConverter.matrixToAngles(homographyMatrix, true);
        homographyMatrix = null;

        if (isCancelled()) return null;
        // The first three angles are copied into a fresh array of length 3, which is the worker's
        // result.
        double[] result = new double[3];
        result[0] = r[0];
        result[1] = r[1];
        result[2] = r[2];
        r = null;
        if (isCancelled()) return null;
        return result;
    }

    /**
     * Drops all four input arrays once the work ends or is cancelled.
     */
    @Override
    public void done() {
        samples = null;
        references = null;
        transform = null;
        basis = null;
    }

    @Override
    protected Object doInBackground() {
        return computeVector();
    }
}
