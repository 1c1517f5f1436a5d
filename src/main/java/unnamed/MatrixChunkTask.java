package unnamed;

import javax.swing.SwingWorker;

/**
 * Computes rows startRow up to but not including endRow of owner.C = owner.A x owner.B. Each task
 * writes only its own rows of C.
 */
class MatrixChunkTask extends SwingWorker {

    int startRow;
    int endRow;
    final MatrixSplitWorker owner;

    MatrixChunkTask(MatrixSplitWorker owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void multiplyRows() {
        int inner = owner.B.length;
        int numCols = owner.B[0].length;
        // The i-k-j order reads rowB and writes rowC sequentially. Products are added to C, so its
        // rows must hold zeros for a plain product. Each row of A needs at least B.length entries,
        // and B must not be empty.
        for (int i = startRow; i < endRow; i++) {
            double[] rowA = owner.A[i];
            double[] rowC = owner.C[i];
            for (int k = 0; k < inner; k++) {
                double aik = rowA[k];
                double[] rowB = owner.B[k];
                for (int j = 0; j < numCols; j++) {
                    rowC[j] += aik * rowB[j];
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground() {
        return multiplyRows();
    }
}
