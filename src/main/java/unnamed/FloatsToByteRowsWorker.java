/*
 * Converts one half-open range of rows for a FloatsToByteImageConvertor, reading float samples
 * from the owner's source image in imageData[1] and writing byte values into the owner's shared
 * raster. Depending on the owner's normalize flag, each sample is either divided by the owner's
 * scale first or clamped as it is, and it always ends up between 0 and 255.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatsToByteRowsWorker extends SwingWorker<Void, Integer> {
    private int startRow;
    private int endRow;
    final FloatsToByteImageConvertor owner;

    public FloatsToByteRowsWorker(FloatsToByteImageConvertor aOwner, int aStartRow, int aEndRow) {
        super();
        owner = aOwner;
        startRow = aStartRow;
        endRow = aEndRow;
    }

    protected Void convertRows() {

        if (this.isCancelled()) { return null; }
        setProgress(1);

        //Loop through each row in this image
        //Each row, loop through each color band for this row
        for (int row = startRow; row < endRow; row++) {
            // Cancellation is checked once per row, so a cancelled worker leaves its later rows
            // unwritten.
            if (this.isCancelled()) { return null; }
            for (int band = 0; band < owner.numBands; band++) {
                //Loop through every column in this row
                for (int col = 0; col < owner.width; col++) {
                    //Get this sample
                    float sample = ((BufferedImage) owner.imageData[1]).getRaster().getSampleFloat(col, row, band);
                    if (sample != 0.0) {
                        if (owner.normalize) {
                            // The owner's scale is maxSample/255, so a maximum of 1020 gives scale
                            // 4 and a sample of 510 becomes 127.5, which is truncated to 127.
                            owner.raster.setSample(col, row, band, FloatsToByteImageConvertor.clamp(sample / owner.scale));
                        } else {
                            // Without normalization samples keep their own values: 300 clamps to
                            // 255, -2 to 0, and 0.7 truncates to 0.
                            owner.raster.setSample(col, row, band, FloatsToByteImageConvertor.clamp(sample));
                        }
                    } else {
                        owner.raster.setSample(col, row, band, 0);
                    }
                }
            }
            //Progress between 1 and 99 over this worker's rows.
            setProgress((int) (((float) row - startRow) / ((float) endRow - startRow) * 98.0f + 1.0f));
        }
        // A final cancellation check keeps a cancelled worker from reporting 100.
        if (this.isCancelled()) { return null; }
        setProgress(100);
        return null;
    }
    
    @Override public void done() {
        try {
            get();
        } catch (InterruptedException ie) {} 
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
        } catch (CancellationException cex) {}
    }

    //Expensive operation done in background, convertRows().
    @Override
    protected Void doInBackground() {
        return convertRows();
    }
}
