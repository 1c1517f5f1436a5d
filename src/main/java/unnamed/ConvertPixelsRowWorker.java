/*
 * Converts a band of rows of the owner's input image into the owner's shared 16-bit output raster,
 * one sample at a time, as one of several parallel slices. Each worker reads inputObjects[1],
 * numBands, width, scaleDown and scaleFactor from its owner, so the owner must set them before
 * submitting it. It writes only its own rows of owner.outputRaster, and the owner hands each
 * worker a separate row range. Progress runs from 1 to 100, and cancellation is checked before
 * each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Thread to convert Pixels row by row
 */
class ConvertPixelsRowWorker extends SwingWorker {

    /**
     * First row converted, inclusive.
     */
    private int startRow;
    /**
     * Row bound, exclusive: the loop stops at endRow - 1.
     */
    private int endRow;
    /**
     * Source of the input image, band count, width, scaling settings and the output raster shared
     * by all slices.
     */
    final IntegerToUShortWorker owner;

    public ConvertPixelsRowWorker(final IntegerToUShortWorker owner, int startY, int endY) {
        super();
        this.owner = owner;
        startRow = startY;
        endRow = endY;
    }

    /**
     * Worker Thread
     */
    protected Void convertRows() {

        // canceled?
        if (isCancelled()) {
            return null;
        }

        //set progress
        int progress = 1;
        setProgress(progress);
        float heightProgress;
        int value;

        // Bands are walked outside columns, so each row is read once per band.
        for (int y = startRow; y < endRow; y++) {

            // canceled?
            if (isCancelled()) {
                return null;
            }

            for (int band = 0; band < owner.numBands; band++) {
                for (int x = 0; x < owner.width; x++) {

                    // get pixel value
                    value = Math.round(((BufferedImage) owner.inputObjects[1]).getRaster().getSample(x, y, band));
                    // Zero samples are written as zero directly and skip scaling and clamping.
                    if (value != 0) {
                        if (owner.scaleDown) {
                            // Dividing by scaleFactor (255/65535) multiplies by about 257, and the
                            // cast truncates: a sample of 200 gives roughly 51400, while 300 gives
                            // about 77100 and is clamped to 65535.
                            value = (int) (value / owner.scaleFactor);

                            // clamp to the 16 bit range
                            value = IntegerToUShortWorker.clamp(value);
                            owner.outputRaster.setSample(x, y, band, value);
                        } else {
                            // clamp to the 16 bit range
                            value = IntegerToUShortWorker.clamp(value);
                            owner.outputRaster.setSample(x, y, band, value);
                        }
                    } else {
                        owner.outputRaster.setSample(x, y, band, 0);
                    }
                }
            }
            heightProgress = (float) y;
            heightProgress = heightProgress - startRow;
            // Maps the rows done onto 1..99: for a slice of rows 100 to 200, y = 150 gives (50 /
            // 100) * 98 + 1 = 50.
            progress = (int) ((heightProgress / (float) (endRow - startRow))
                    * (float) 98 + 1);
            setProgress(progress);
        }

        // canceled?
        if (isCancelled()) {
            return null;
        }

        // set progess
        progress = 100;
        setProgress(progress);

        return null;
    }

    /**
     * ConvertPixelsRowWorker (pixels row by row)
     */
    @Override
    public void done() {
        try {
            get();

        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // get() rethrows a failure from convertRows as ExecutionException, which is reported
            // in a dialog; interruption and cancellation end silently.
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
        } catch (CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        return convertRows();
    }
}
