/*
 * Fills holes, meaning samples exactly equal to zero, in one row range of the owner's shared band
 * array. A zero pixel gets the mean of its left and right neighbours when both are nonzero, of its
 * upper and lower neighbours when both are nonzero, or of all four when both pairs are complete;
 * otherwise it stays zero. Pixels are visited row by row and each value is written at once, so a
 * pixel filled earlier counts as a nonzero neighbour for pixels later in the pass, including rows
 * handled by other workers. The first and last rows and columns are never filled, which keeps
 * every neighbour index inside the array.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CfaHoleFillerWorker extends SwingWorker {

    private int startRow;
    private int endRow; // one more than the real loop end!
    /**
     * Supplies the width, height and samples being filled and the filledCount that every fill
     * increments.
     */
    final CfaHoleFiller owner;

    public CfaHoleFillerWorker(CfaHoleFiller aThis, int startRow, int endRow) {
        super();
        owner = aThis;
        this.startRow = startRow;
        // Row 0 has no row above it, so processing starts at row 1 at the earliest.
        if (this.startRow < 1) this.startRow = 1;
        this.endRow = endRow;
        // Clamping to height-1 makes height-2 the last row processed, so pixel+width stays in
        // range; a range of 882-1008 with height 1000 becomes rows 882 to 998.
        if (this.endRow > owner.height - 1) this.endRow = owner.height - 1;

    }

    protected Void fillRows() {
        int j, row, col;
        // Despite the names, these hold sums of the nonzero neighbours, and the counts say how
        // many were added.
        double rowAverage = 0;
        int rowPixels = 0;
        double columnAverage = 0;
        int columnPixels = 0;

        if (isCancelled()) return null;
        setProgress(1);

        for (row = startRow; row < endRow; row++) {
            int rowIndex = row * owner.width;
            // Columns 0 and width-1 are skipped so that pixel-1 and pixel+1 stay in the same row.
            for (col = 1; col < owner.width-1; col++) {
                // Cancellation is checked per pixel; a cancelled worker leaves the fills it has
                // already made in samples.
                if (isCancelled()) return null;
                int pixel = rowIndex + col;
                if (owner.samples[pixel] == 0) {
                    rowAverage = 0.0;
                    rowPixels = 0;
                    columnAverage = 0.0;
                    columnPixels = 0;
                    j = pixel - owner.width;
                    if (owner.samples[j] != 0) {
                        columnAverage = columnAverage + owner.samples[j];
                        columnPixels++;
                    }
                    j = pixel + owner.width;
                    if (owner.samples[j] != 0) {
                        columnAverage = columnAverage + owner.samples[j];
                        columnPixels++;
                    }
                    j = pixel - 1;
                    if (owner.samples[j] != 0) {
                        rowAverage = rowAverage + owner.samples[j];
                        rowPixels++;
                    }
                    j = pixel + 1;
                    if (owner.samples[j] != 0) {
                        rowAverage = rowAverage + owner.samples[j];
                        rowPixels++;
                    }
                    // Example: left 10, right 20, above 0, below 30 gives rowPixels 2 and
                    // columnPixels 1, so the pixel becomes 15; with 10, 20, 30 and 40 on all four
                    // sides it becomes 100/4=25. A single nonzero neighbour in each pair leaves it
                    // at zero.
                    if (rowPixels == 2 && columnPixels != 2) {
                        owner.samples[pixel] = rowAverage / 2;
                        owner.filledCount++;
                    } else if (columnPixels == 2 && rowPixels != 2) {
                        owner.samples[pixel] = columnAverage / 2;
                        owner.filledCount++;
                    } else if (columnPixels == 2 && rowPixels == 2) {
                        owner.samples[pixel] = (columnAverage + rowAverage) / 4;
                        owner.filledCount++;
                    }
                }
            }
            setProgress((int) (1 + 0.98 * ((row + 1.0 - startRow) / (endRow - startRow))));
        }
        setProgress(100);

        return null;
    }

    /**
     * Shows an error dialog if fillRows threw; a cancellation or interrupt is ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException interruptedException) {
            //ignore
        } catch (ExecutionException executionException) {
            WorkerErrorDialog.showWorkerError(executionException, "CFAHoleFillerWorker");
        } catch (CancellationException cancellationException) {
            // ignore
        }
    }

    @Override
    protected Object doInBackground() {
        return fillRows();
    }
}
