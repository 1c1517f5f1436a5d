/*
 * Applies a 3×3 median filter to rows startRow up to but not including endRow. It reads the
 * parent's dataArray and writes into its resultArray. The row range lets the image be split into
 * bands, each handled by its own worker.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

class RowMedianWorker extends SwingWorker {

    int startRow;
    int endRow;

    RowMedianWorker(ImageBlurrer parent, int startRow, int endRow) {
        this.parent = parent;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * The caller must keep startRow ≥ 1 and endRow ≤ height − 1, because each pixel reads the rows
     * above and below. Columns 0 and width − 1 are skipped, so those cells of resultArray are left
     * untouched.
     */
    protected Void computeRows() {
        double[] group = new double[9];
        for (int row = startRow; row < endRow; row++) {
            int col;
            int rowoffset = (parent.width * row);
            for (col = 1; col < parent.width - 1; col++) {
                // Example with width 5, row 1, col 1: the position is 6, and the neighbours read
                // are indices 0, 1, 2, 5, 6, 7, 10, 11 and 12.
                int position = col + rowoffset;
                group[0] = parent.dataArray[position - 1 - parent.width];
                group[1] = parent.dataArray[position - parent.width];
                group[2] = parent.dataArray[position + 1 - parent.width];
                group[3] = parent.dataArray[position - 1];
                group[4] = parent.dataArray[position];
                group[5] = parent.dataArray[position + 1];
                group[6] = parent.dataArray[position - 1 + parent.width];
                group[7] = parent.dataArray[position + parent.width];
                group[8] = parent.dataArray[position + 1 + parent.width];
                // Sorting the nine values puts the median at index 4. The one buffer is reused for
                // every pixel.
                Arrays.sort(group);
                parent.resultArray[position] = group[4];
            }
        }
        group = null;
        return null;
    }

    @Override
    protected Object doInBackground() {
        return computeRows();
    }
    final ImageBlurrer parent;
}
