package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multithreaded worker for normalizing a row range of an image whose raster is not a
 * pixel-interleaved float buffer; the samples are read and written band by band through the
 * raster
 *
 */
class NormalizeBufferedImageWorker extends SwingWorker {

    /**
     * Workers get disjoint row ranges, so no two of them write the same row of the raster.
     */
    private int startRow;
    private int endRow;
    final ImageNormalizer owner;

    /**
     * Construct the thread class for normalizing the rows startRow (inclusive) to endRow
     * (exclusive)
     */
    public NormalizeBufferedImageWorker(ImageNormalizer owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    // normalize each row of the range, band by band, with the factors of that band
    protected Void normalizeRows() {
        // Read once, so the whole range uses one method even if the owner changes it meanwhile.
        int mode = owner.methodIndex();
        WritableRaster raster = ((BufferedImage) owner.images[1]).getRaster();
        int width = owner.width;
        int bands = raster.getNumBands();
        // one set of factors means every band uses set 0
        boolean perChannel = owner.gains.length > 1;
        // One float buffer is reused for every row and band. Values are converted back to the
        // raster's data type by setSamples.
        float[] rowSamples = new float[width];
        for (int row = startRow; row < endRow; row++) {
            for (int b = 0; b < bands; b++) {
                int chan = 0;
                // In per-channel mode gains must hold a set for every band of the raster.
                if (perChannel) chan = b;
                raster.getSamples(0, row, width, 1, b, rowSamples);
                for (int col = 0; col < width; col++) {
                    rowSamples[col] = owner.normalizeSample(mode, rowSamples[col], chan);
                }
                raster.setSamples(0, row, width, 1, b, rowSamples);
            }
            // Cancellation is checked after a row is written back, so a stop leaves whole rows
            // normalized.
            if (isCancelled()) return null;
            // For rows 100..200, finishing row 149 gives 50. An empty range never runs the loop,
            // so this never divides by 0.
            setProgress(Math.min(100, (int) (100.0 * (row - startRow + 1) / (endRow - startRow))));
        }
        rowSamples = null;
        return null;
    }

    /**
     * Executed in the Event Dispatch Thread after doInBackground() has finished.
     * We can return values from doInBackground() by calling get().
     * <p>
     * Note: will be called even if worker is cancelled
     */
    @Override
    public void done() {
        try {
            get();
        }
        catch(InterruptedException e) {
        }
        catch(ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeBufferedImageWorker"));
        }
        catch(CancellationException e) {
            // cancel
        }
    }

    /**
     * Called when execute() method called on thread
     */
    @Override
    protected Object doInBackground() {
        return normalizeRows();
    }
}
