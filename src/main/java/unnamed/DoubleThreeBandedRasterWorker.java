/*
 * Copies band 0 of a single-band raster into an interleaved double array, sending each sample to
 * the output channel that its position in a square repeating pattern selects. Each worker fills
 * rows startRow up to but not including endRow, so several workers can split one image. Failures
 * surface in an error dialog when the worker finishes.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleThreeBandedRasterWorker extends SwingWorker {

    int startRow;
    int endRow;

    final MonochromeCfaConverter buffer;

    DoubleThreeBandedRasterWorker(MonochromeCfaConverter parentObject, int srtRow, int endRw) {
        buffer = parentObject;
        startRow = srtRow;
        endRow = endRw;
    }

    protected Void fillRows() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        // Columns past the last whole pattern tile are skipped; width 1001 with patternSize 2
        // gives widthChk 1000.
        int widthChk = buffer.width;

        if (buffer.width % buffer.patternSize != 0) {
            widthChk -= (buffer.width % buffer.patternSize);
        }

        for (int y = startRow; y < endRow; y++) {

            for (int x = 0; x < widthChk; x++) {
                // With patternSize 2, pixel x=3, y=4 gives (4%2)*2 + 3%2 = 1.
                int column = (y % buffer.patternSize) * buffer.patternSize + (x % buffer.patternSize); // CFA pattern column

                buffer.doubleData[y * buffer.outputRowStride + x * buffer.outputColumnStride + buffer.channelIndexMap[column]] = buffer.raster.getSampleDouble(x, y, 0);
            }
            if (isCancelled()) {
                return null;
            }
            // Progress maps rows onto 1–99: for rows 0 to 100, row 50 gives 1+98*0.5 = 50. The
            // value 100 is set only after the loop.
            setProgress((int) (1.0 + 98.0 * ((double) y - startRow) / ((double) endRow - startRow)));
        }
        if (isCancelled()) {
            return null;
        } else {
            setProgress(100);
        }
        return null;
    }

    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("DoubleThreeBandedRasterWorker"));

        } catch (CancellationException e) {
        }

    }

    @Override
    protected Object doInBackground() {
        return fillRows();
    }
}
