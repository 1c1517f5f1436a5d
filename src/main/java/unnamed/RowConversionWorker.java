/*
 * Converts one contiguous range of rows, [startRow, endRow), from the owning converter's float
 * source raster into its ushort target raster. It reads width, numBands, scale and both rasters
 * from the owner, which fills them in before creating the workers. Each worker writes only its own
 * rows, so workers running in parallel never write the same samples.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowConversionWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    final FloatToUshortConverter owner;

    public RowConversionWorker(FloatToUshortConverter owner, int startRow, int endRow) {
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int row = this.startRow; row < this.endRow; row++) {
            if (isCancelled()) {
                return null;
            }
            for (int band = 0; band < this.owner.numBands; band++) {
                for (int x = 0; x < this.owner.width; x++) {
                    float sampleFloat = this.owner.sourceImage.getRaster().getSampleFloat(x, row, band);
                    // Zero samples are written as 0 directly, skipping the division and the clamp.
                    if (sampleFloat != 0.0f) {
                        this.owner.targetRaster.setSample(x, row, band, FloatToUshortConverter.toUshortSample(sampleFloat / this.owner.scale));
                    } else {
                        this.owner.targetRaster.setSample(x, row, band, 0);
                    }
                }
            }
            // Per-row progress stays between 1 and 99 before the final 100; for rows 0 to 10,
            // after row 5 it reports 5/10 * 98 + 1 = 50.
            setProgress((int) (((float) row - this.startRow) / ((float) this.endRow - this.startRow) * 98.0f + 1.0f));
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // Retrieves the result only to show a background exception as an error dialog;
        // interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        return convertRows();
    }
}
