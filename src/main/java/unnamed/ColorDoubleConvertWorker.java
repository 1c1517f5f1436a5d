/*
 * Background worker that copies a range of rows from a pixel-interleaved double buffer on a
 * FitsImageSaver into that saver's band-major doubleCube. doInBackground runs convertRows.
 * convertRows reads the buffer, the region offset and the sizes from the shared saver. done then
 * calls get() so that a failure during the copy reaches an error dialog. Workers given disjoint
 * row ranges write disjoint cube rows.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorDoubleConvertWorker extends SwingWorker {

    final FitsImageSaver imageBuffer;

    /**
     * The row range is half-open, from startRow inclusive to endRow exclusive; an empty range
     * copies nothing but still reports progress 1 and then 100.
     */
    private int startRow;
    private int endRow;

    //--------------------------------------------------------------------
    // METHOD: ColorDoubleConvertWorker
    //
    // DESC: Basic constructor
    //--------------------------------------------------------------------
    public ColorDoubleConvertWorker(FitsImageSaver buffer, int s, int e) {

        super();
        this.imageBuffer = buffer;
        this.startRow = s;
        this.endRow = e;
    }

    //--------------------------------------------------------------------
    // METHOD: convertRows
    //
    // DESC: Copies the interleaved rows into the per-band cube
    //--------------------------------------------------------------------
    protected Void convertRows() {
        // Cancellation is checked only here, before any copying; once the loop starts it runs to
        // endRow.
        if (isCancelled()) return null;
        int row;
        int nPixelsPerRow;
        float dataConvertProgressLength;
        int startColumn;

        setProgress(0 + 1);

        dataConvertProgressLength = endRow - startRow;
        nPixelsPerRow = this.imageBuffer.imageWidth * this.imageBuffer.numBands;

        for (row = startRow; row < endRow; row++) {
            // Source offset of the row: (row + regionY) rows of sampleModelWidth pixels, plus
            // regionX pixels, times numBands. For example, regionY 10, regionX 4, width 100, 3
            // bands and row 0 give 3012.
            startColumn = ((row + this.imageBuffer.regionY) * this.imageBuffer.sampleModelWidth + this.imageBuffer.regionX) * this.imageBuffer.numBands;
            for (int col = 0; col < nPixelsPerRow; col++) {
                // The band is col % numBands and the pixel x is col / numBands, so with 3 bands
                // col 7 goes to band 1, x 2; the cube row is row itself, without regionY.
                this.imageBuffer.doubleCube
                        [col % this.imageBuffer.numBands]
                        [row]
                        [col / this.imageBuffer.numBands]
                        = this.imageBuffer.doubleData[startColumn + col];
            }
            setProgress((int) (5.0f + 0.9f * (row - startRow) / dataConvertProgressLength));
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // get() rethrows an exception from convertRows as ExecutionException; interruption and
        // cancellation are ignored.
        try {
            get();
        } catch (InterruptedException ino) {
        } catch (ExecutionException ex) {

            WorkerErrorDialog.showWorkerError(ex, new String("ConvertColorDataBufferDoubleWorker"));

        } catch (CancellationException canx) {
        }
    }

    @Override
    protected Object doInBackground() {

        return convertRows();
    }
}
