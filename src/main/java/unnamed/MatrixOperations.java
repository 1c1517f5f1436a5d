package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.CommonOps_FDRM;
import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * Static matrix and array helpers. Most return null instead of throwing on bad shapes or singular
 * input.
 */
public class MatrixOperations {

    /**
     * Returns null unless both vectors have length 3. The non-short-circuit | reads both lengths,
     * so a null argument throws. Example: (1,0,0) x (0,1,0) = (0,0,1).
     */
    public static double[] cross(double[] a, double[] b) {

        //Cross product only applies to 3 element vectors
        if (a.length != 3 | b.length != 3) {
            return null;
        }

        double[] result = new double[3];

        result[0] = a[1] * b[2] - a[2] * b[1];
        // The middle term carries the negated cofactor sign.
        result[1] = -(a[0] * b[2] - a[2] * b[0]);
        result[2] = a[0] * b[1] - a[1] * b[0];

        return result;
    }

    //Uses EJML matrix algo
    public static double[][] leastSquares(double[][] A, double[][] b) {

        // Computes (AtA)^-1 (At b). Here b must have as many rows as A has rows. A singular
        // product gives null.
        SimpleMatrix eA = new SimpleMatrix(A);
        SimpleMatrix eb = new SimpleMatrix(b);

        SimpleMatrix eAt = eA.transpose();

        SimpleMatrix m1 = eAt.mult(eA);

        try {
            m1 = m1.invert();
        } catch (SingularMatrixException e) {
            //Matrix cannot be inverted
            return null;
        }

        m1 = m1.mult(eAt.mult(eb));

        return toArray(m1);
    }

    //Uses EJML matrix algo
    //The pseudoInverse applies a least squares fit to the linear solution
    public static double[][] pseudoInverse(double[][] matrixIn) {

        // Computes (AtA)^-1 At, so an m x n input gives an n x m result. Without full column rank,
        // AtA is singular and the method returns null.
        SimpleMatrix A = new SimpleMatrix(matrixIn);

        SimpleMatrix m1 = A.transpose();

        SimpleMatrix m2 = m1.mult(A);

        try {
            m2 = m2.invert();
        } catch (SingularMatrixException exception) {
            return null;
        }
        return toArray(m2.mult(m1));
    }

    //Uses EJML matrix algo. Returns the last column of V from the SVD
    public static double[] nullVector(double[][] A) {
        // Any RuntimeException from the SVD gives null. The result has one entry per row of V,
        // which is the column count of A.
        SimpleMatrix matrixA = new SimpleMatrix(A);
        SimpleSVD svd;
        try {
            svd = matrixA.svd();
        } catch (RuntimeException e) {
            return null;
        }
        SimpleMatrix v = (SimpleMatrix) svd.getV();
        DMatrixRMaj m = (DMatrixRMaj) v.getMatrix();
        int numRows = m.getNumRows();
        double[] nullVector = new double[numRows];
        int numCols = m.getNumCols();
        int lastCol = numCols - 1;
        for (int i = 0; i < numRows; i++) {
            nullVector[i] = m.get(i, lastCol);
        }
        return nullVector;
    }

    //Method to convert output 1x9 vector into 3x3 transform matrix
    public static double[][] vectorToMatrix3(double[][] A) {
        // A must have at least 9 columns so that V has 9 rows. Entry k goes to [k/3][k%3], so
        // entries 0..8 fill the matrix row by row.
        double[] lastColumnVector = nullVector(A);
        //SVD failed
        if (lastColumnVector == null) {
            return null;
        }
        double[][] vector = new double[3][3];
        vector[0][0] = lastColumnVector[0];
        vector[0][1] = lastColumnVector[1];
        vector[0][2] = lastColumnVector[2];

        vector[1][0] = lastColumnVector[3];
        vector[1][1] = lastColumnVector[4];
        vector[1][2] = lastColumnVector[5];

        vector[2][0] = lastColumnVector[6];
        vector[2][1] = lastColumnVector[7];
        vector[2][2] = lastColumnVector[8];
        return vector;
    }

    public static double[][] transformPoints(double[][] M, double[][] points) {
        // Each row of points is multiplied as a column vector. The preset length-2 rows are
        // replaced by whatever multiply returns, which is null on a length mismatch.
        double[][] newPoints = new double[points.length][2];
        for (int i = 0; i < points.length; i++) {
            newPoints[i] = MatrixOperations.multiply(M, points[i]);
        }
        return newPoints;
    }

    //Convert from EJML simple matrix to 2d matrix
    public static double[][] toArray(SimpleMatrix A) {
        DMatrixRMaj matrix = (DMatrixRMaj) A.getMatrix();
        int numCols = matrix.getNumCols();
        int numRows = matrix.getNumRows();
        double[][] array = new double[numRows][numCols];
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                array[row][col] = matrix.get(row, col);
            }
        }
        return array;
    }

    public static double[][] toArray(DMatrixRMaj m) {
        int nc = m.getNumCols();
        int nr = m.getNumRows();
        double[][] a = new double[nr][nc];
        for (int y = 0; y < nr; y++) {
            for (int x = 0; x < nc; x++) {
                a[y][x] = m.get(y, x);
            }
        }
        return a;
    }

    public static float[][] toArray(FMatrixRMaj m) {
        int nc = m.getNumCols();
        int nr = m.getNumRows();
        float[][] a = new float[nr][nc];
        for (int y = 0; y < nr; y++) {
            for (int x = 0; x < nc; x++) {
                a[y][x] = m.get(y, x);
            }
        }
        return a;
    }

    //Reshape 2d matrix in column major order to a vector
    public static double[] flattenColumnMajor(SimpleMatrix A) {
        // Columns are written one after another. Example: [[1,2,3],[4,5,6]] becomes [1,4,2,5,3,6].
        DMatrixRMaj m = (DMatrixRMaj) A.getMatrix();
        int nc = m.getNumCols();
        int nr = m.getNumRows();
        double[] a = new double[nr * nc];

        for (int y = 0; y < nc; y++) {
            int offset = y * nr;
            for (int x = 0; x < nr; x++) {
                a[x + offset] = m.get(x, y);
            }
        }

        return a;
    }

    //Method to copy Objects (Byte,Short,Int etc) into destination array
    public static Object[] copy(Object[] source) {
        // Shallow copy: the element references are shared, not cloned.
        if (source == null) {
            return null;
        }
        Object[] destination = new Object[source.length];
        //Copy into destination array beginning at position 0
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    //Method to copy Files into destination array
    public static File[] copy(File[] source) {
        if (source == null) {
            return null;
        }
        File[] destination = new File[source.length];
        //Copy into destination array beginning at position 0
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    //Method to copy 1d arrays of primatives
    public static double[] copy(double[] source) {
        if (source == null) {
            return null;
        }
        double[] destination = new double[source.length];
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    //Method to copy 1d arrays of primatives
    public static float[] copy(float[] source) {
        if (source == null) {
            return null;
        }
        float[] destination = new float[source.length];
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    //Method to copy 1d arrays of Strings
    public static String[] copy(String[] source) {
        if (source == null) {
            return null;
        }
        String[] destination = new String[source.length];
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    // Method to copy 3d arrays of Objects e.g. Byte, Short, Int, Double
    public static Object[][][] copy(Object[][][] source) {
        if (source == null) {
            return null;
        }
        // Each slice is replaced by copy(Object[][]), which sizes rows from that slice's first
        // row. An empty outer or inner array throws on index 0.
        Object[][][] destination = new Object[source.length][source[0].length][source[0][0].length];
        for (int i = 0; i < source.length; i++) {
            destination[i] = copy(source[i]);
        }
        return destination;
    }

    // Method to copy 2d arrays of Objects e.g. String, Byte, Short, Int, Double
    public static Object[][] copy(Object[][] source) {
        if (source == null) {
            return null;
        }
        //Instantiate destination array
        Object[][] destination = new Object[source.length][source[0].length];
        //Copy each row into new array
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return destination;
    }

    // Method to copy 2d arrays of Strings
    public static String[][] copy(String[][] source) {
        if (source == null) {
            return null;
        }
        String[][] destination = new String[source.length][source[0].length];
        //Copy each row into new array
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return destination;
    }

    // Method to copy 2d arrays of doubles into destination
    public static boolean copyInto(double[][] source, double[][] destination) {
        // The destination is not allocated here and must already hold rows at least as long as the
        // source rows. Only a null source returns false.
        if (source == null) {
            return false;
        }
        //Copy each row into destination array
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return true;
    }

    public static double[][] copy(double[][] source) {
        if (source == null) {
            return null;
        }
        // Rows are sized from source[0]. A longer later row throws, and a shorter one leaves
        // trailing zeros.
        double[][] destination = new double[source.length][source[0].length];
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return destination;
    }

    public static float[][] copy(float[][] source) {
        if (source == null) {
            return null;
        }
        float[][] destination = new float[source.length][source[0].length];
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return destination;
    }

    public static byte[][] copy(byte[][] source) {
        if (source == null) {
            return null;
        }
        byte[][] destination = new byte[source.length][source[0].length];
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, destination[i], 0, source[i].length);
        }
        return destination;
    }

    public static double[][] transpose(double[][] source) {
        if (source == null) {
            return null;
        }
        int numRows = source.length;
        // Assumes a rectangular array. An empty source throws on source[0].
        int numCols = source[0].length;
        double[][] destination = new double[numCols][numRows];
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                destination[j][i] = source[i][j];
            }
        }
        return destination;
    }

    public static float[][] transpose(float[][] source) {
        if (source == null) {
            return null;
        }
        float[][] destination = new float[source[0].length][source.length];
        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source[0].length; j++) {
                destination[j][i] = source[i][j];
            }
        }
        return destination;
    }

    //Multiply with operands swapped: b * a
    private static double[][] multiplySwapped(double[][] a, double[][] b, boolean allowParallel) {
        // Returns b * a by calling multiply with the operands reversed.
        return multiply(b, a, allowParallel);
    }

    //Computes size.T * size
    private static float[][] gramFloat(float[][] size, boolean allowParallel) {
        // The result is n x n, where n is the column count of the input.
        FMatrixRMaj a = new FMatrixRMaj(size);
        FMatrixRMaj c = new FMatrixRMaj(new float[size[0].length][size[0].length]);
        CommonOps_FDRM.multInner(a, c);
        return toArray(c);
    }

    //Computes a * a.T
    private static double[][] outerGram(double[][] a, boolean allowParallel) {
        // The result is m x m, where m is the row count of the input.
        DMatrixRMaj A = new DMatrixRMaj(a);
        DMatrixRMaj c = new DMatrixRMaj(new double[a.length][a.length]);
        CommonOps_DDRM.multOuter(A, c);
        return toArray(c);
    }

    //Computes a * a.T
    private static float[][] outerGramFloat(float[][] a, boolean allowParallel) {
        FMatrixRMaj A = new FMatrixRMaj(a);
        FMatrixRMaj c = new FMatrixRMaj(new float[a.length][a.length]);
        CommonOps_FDRM.multOuter(A, c);
        return toArray(c);
    }

    //Multiply matrices
    private static double[][] multiply(final double[][] a, final double[][] b, boolean allowParallel) {
        // Work is rows x cols x inner. For example, 1000 x 1000 x 10 = 10,000,000 meets the
        // threshold for splitting.
        final long numRows = a.length;
        final long numCols = b[0].length;
        double[][] c;

        //Calculate work to decide whether to split or not
        long work = numRows * numCols * a[0].length;

        //Split only if parallel allowed and work above threshold
        if (allowParallel && work >= 10000000L) {
            MatrixOperations x = new MatrixOperations();
            MatrixSplitWorker worker = new MatrixSplitWorker(x, a, b);
            AstroPixelProcessor.executorB.submit(worker);
            // Polls every millisecond until the worker finishes, and interrupts during sleep are
            // swallowed. If get fails or is cancelled, c stays null.
            while (!worker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            }
            c = null;
            try {
                c = (double[][]) worker.get();
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            } catch (CancellationException ex) {
            }
            x = null;
            worker = null;
        } else {

            //Serial matrix multiplication
            c = new double[(int) numRows][(int) numCols];

            //Outermost loop runs over the largest dimension
            if (a[0].length > numCols && a[0].length > numRows) {
                for (int i = 0; i < a[0].length; i++) {
                    for (int j = 0; j < numRows; j++) {
                        for (int k = 0; k < numCols; k++) {
                            c[j][k] += a[j][i] * b[i][k];
                        }
                    }
                }
            } else {
                if (numCols > a[0].length && numCols > numRows) {
                    for (int i = 0; i < numCols; i++) {
                        for (int j = 0; j < a[0].length; j++) {
                            for (int k = 0; k < numRows; k++) {
                                c[k][i] += a[k][j] * b[j][i];
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < numRows; i++) {
                        for (int j = 0; j < numCols; j++) {
                            for (int k = 0; k < a[0].length; k++) {
                                c[i][j] += a[i][k] * b[k][j];
                            }
                        }
                    }
                }
            }
        }
        return c;
    }

    //Multiply matrices
    private static float[][] multiply(final float[][] a, final float[][] b, boolean allowParallel) {
        final float[][] c = new float[a.length][b[0].length];

        //Serial matrix multiplication
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c[0].length; j++) {
                for (int k = 0; k < a[0].length; k++) {
                    c[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return c;
    }

    //Multiply two matrices, with up to one transposed
    public static double[][] multiplyTransposed(double[][] a, double[][] b, double[][] original, boolean aTransposed, boolean bTransposed, boolean allowParallel) {
        //Both cannot be transposed
        if (aTransposed && bTransposed) {
            return null;
        }

        if (aTransposed) {
            // Returns original * a. The argument b is not read on this path.
            return multiplySwapped(a, original, allowParallel);
        }

        if (bTransposed) {
            // Returns a * aT. The argument b is not read on this path.
            return outerGram(a, allowParallel);
        }

        //Neither matrix is transposed
        if (a[0].length != b.length) {
            ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
            return null;
        }

        return multiply(a, b, allowParallel);
    }

    //Multiply two matrices, with up to one transposed
    public static float[][] multiplyTransposed(float[][] a, float[][] b, boolean aTransposed, boolean bTransposed, boolean allowParallel) {
        //Both cannot be transposed
        if (aTransposed && bTransposed) {
            return null;
        }

        if (aTransposed) {
            // Returns aT * a. The argument b is not read on this path.
            return gramFloat(a, allowParallel);
        }

        if (bTransposed) {
            return outerGramFloat(a, allowParallel);
        }

        //Neither matrix is transposed
        if (a[0].length != b.length) {
            ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
            return null;
        }

        return multiply(a, b, allowParallel);
    }

    //Multiply m x n matrix by vector
    public static double[] multiply(double[][] a, double[] b) {

        final int m = a.length;
        double[] c = new double[m];
        // Returns null when the vector length differs from the column count. Rows beyond the first
        // are assumed to have the same width.
        final int n = a[0].length;

        //Check matrix dimensions
        if (n != b.length) {
            return null;
        }

        //Loop through rows of input matrix
        for (int i = 0; i < m; i++) {

            //Set initial value to 0
            c[i] = 0;
            //Loop through each value of column vector
            for (int j = 0; j < n; j++) {
                c[i] += a[i][j] * b[j];
            }
        }
        return c;
    }

    //Normalizes homography to have the last element equal to one
    public static double[][] normalizeHomography(double[][] transform) {
        double[][] H = new double[3][3];
        // Example: when [2][2] is 4, every entry is scaled by 0.25. A zero there yields infinities
        // or NaN. The output is always 3x3, so a larger input throws.
        double divisor = 1d / transform[2][2];
        for (int i = 0; i < transform.length; i++) {
            for (int j = 0; j < transform[0].length; j++) {
                H[i][j] = transform[i][j] * divisor;
            }
        }
        return H;
    }

    //Method to make an orthonormal basis matrix out of the columns of a 3x3 matrix
    public static double[][] orthonormalBasis(double[][] matrix) {
        if (matrix == null) {
            return null;
        }

        //Input matrix must be 3x3
        if (matrix.length != 3 || matrix[0].length != 3) {
            return null;
        }

        //Columns of input matrix
        double[] v0 = new double[3];
        v0[0] = matrix[0][0];
        v0[1] = matrix[1][0];
        v0[2] = matrix[2][0];

        double[] v1 = new double[3];
        v1[0] = matrix[0][1];
        v1[1] = matrix[1][1];
        v1[2] = matrix[2][1];

        double[] v2 = new double[3];
        v2[0] = matrix[0][2];
        v2[1] = matrix[1][2];
        v2[2] = matrix[2][2];

        //Construct orthonormal basis vecs
        double[] b0 = normalize(cross(v1, v2));
        double[] b1 = normalize(cross(v2, b0));
        double[] b2 = normalize(v2);

        //Convert into matrix
        v0 = null;
        v1 = null;
        v2 = null;
        matrix = new double[3][3];
        matrix[0][0] = b0[0];
        matrix[1][0] = b0[1];
        matrix[2][0] = b0[2];

        matrix[0][1] = b1[0];
        matrix[1][1] = b1[1];
        matrix[2][1] = b1[2];

        matrix[0][2] = b2[0];
        matrix[1][2] = b2[1];
        matrix[2][2] = b2[2];

        //Return result
        b0 = null;
        b1 = null;
        b2 = null;
        return matrix;
    }

    //Normalize input vector
    private static double[] normalize(double[] vec) {
        // Normalizes in place and returns the same array. A zero vector becomes NaN.
        double length = 0;
        for (int i = 0; i < vec.length; i++) {
            length += vec[i] * vec[i];
        }
        length = Math.sqrt(length);
        for (int i = 0; i < vec.length; i++) {
            vec[i] /= length;
        }
        return vec;
    }

    //Method to create identity matrix
    public static double[][] identity(int dim) {
        double[][] matrix = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
            matrix[i][i] = 1;
        }
        return matrix;
    }

    //Method to invert matrix
    public static double[][] inverse(double[][] a) {
        DMatrixRMaj A;
        DMatrixRMaj B;
        double[][] b;
        // Returns null for a null, non-square or singular input. An empty outer array throws on
        // a[0].
        if (a == null) {
            return null;
        }
        //Can't calculate inverse of non-square matrix
        if (a.length != a[0].length) {
            return null;
        }
        A = new DMatrixRMaj(a);
        B = new DMatrixRMaj(new double[a.length][a.length]);
        if (!CommonOps_DDRM.invert(A, B)) {
            return null;
        }
        b = toArray(B);
        A = null;
        B = null;
        return b;
    }
}
