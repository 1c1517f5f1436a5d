/*
 * Runs off the event thread and turns paired sets of sample and reference points into three angles
 * per set. The given transform is inverted once. Each set's estimated homography is normalized,
 * combined with the transform and then with the inverse, and reduced to angles. Each step is
 * followed by a cancellation check, and cancellation yields null instead of a partial vector.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

public class MatrixSolveWorker extends SwingWorker {
    private double[][][] samples;
    private double[][][] references;
    private double[][] transform;

    public MatrixSolveWorker(double[][][] samples, double[][][] references, double[][] transform) {
        this.samples = samples;
        this.references = references;
        this.transform = transform;
    }

    protected double[] computeVector() {
        if (isCancelled()) return null;
        SimpleMatrix baseMatrixTransform = new SimpleMatrix(transform).invert();
        double[][] baseTransform = MatrixOperations.toArray(baseMatrixTransform);
        baseMatrixTransform = null;
        // The angles for set i sit at 3i, 3i+1 and 3i+2, so two sets give a length of 6 and the
        // second set fills indices 3 to 5.
        double[] result = new double[3 * samples.length];
        if (isCancelled()) return null;
        // samples and references are indexed together, so references needs at least as many sets
        // as samples.
        for (int i = 0; i < samples.length; i++) {
            if (isCancelled()) return null;

            double[][] homographyMatrix = Homography.estimateHomography(samples[i], references[i]);
            homographyMatrix = MatrixOperations.normalizeHomography(homographyMatrix);
            if (isCancelled()) return null;
            // The homography is combined with transform first, then with its inverse, and the
            // order matters because matrix products do not commute.
            homographyMatrix = MatrixOperations.multiplyTransposed(homographyMatrix, transform, null, false, false, false);
            homographyMatrix = MatrixOperations.multiplyTransposed(baseTransform, homographyMatrix, null, false, false, false);
            double[] r = RotationConverter.matrixToAngles(homographyMatrix, true);
            homographyMatrix = null;
            if (isCancelled()) return null;
            result[i * 3] = r[0];
            result[1 + i * 3] = r[1];
            result[2 + i * 3] = r[2];
            r = null;
        }
        baseTransform = null;
        if (isCancelled()) return null;
        return result;
    }

    /**
     * Clears the inputs once the work ends or is cancelled, so the worker no longer holds the
     * arrays.
     */
    @Override
    public void done() {
        samples = null;
        references = null;
        transform = null;
    }

    @Override
    protected Object doInBackground() {
        return computeVector();
    }
}
