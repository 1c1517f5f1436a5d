/*
 * Replaces the image in slot 1 of a shared work-state array with a 16-bit unsigned,
 * pixel-interleaved image of the same size and band count. convertPixels first sets numBands,
 * width, scaleFactor and outputRaster, which the row workers read. It then splits the rows across
 * ConvertPixelsRowWorker tasks on a shared executor and polls each one in turn, passing its own
 * cancellation on to them. Next it wraps the filled raster in a colour model copied from the
 * source. Finally it stores the 16-bit maximum and a fresh work area in the array, optionally
 * rescales it, and returns it, or null when cancelled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Convert PixelInterleavedSampleModel with integer values to ushort
 */
public class IntegerToUShortWorker extends SwingWorker {

    /**
     * 255, the largest 8-bit value.
     */
    private static final double maxEightBit = MathUtils.pow(2.0, 8.0) - 1.0;
    /**
     * 65535, the largest 16-bit value and the upper bound used by clamp.
     */
    private static final double maxSixteenBit = MathUtils.pow(2.0, 16.0) - 1.0;
    /**
     * Shared work-state array. Slot 1 must hold a BufferedImage on entry; slots 1, 15 and 23 are
     * overwritten.
     */
    Object[] inputObjects;
    /**
     * When true, row workers divide each sample by scaleFactor, and the assembled array is also
     * passed to ImageDataConverter.divideData with the same factor.
     */
    boolean scaleDown;
    WritableRaster outputRaster;
    int numBands;
    int width;
    double scaleFactor;

    public IntegerToUShortWorker(Object[] objectList, boolean toWholeNumbersOrWholeNumbersToDecimals) {
        inputObjects = objectList;
        scaleDown = toWholeNumbersOrWholeNumbersToDecimals;
    }

    protected Object[] convertPixels() {

        // canceled?
        if (isCancelled()) {
            return null;
        }

        // set progress
        int progress = 1;
        setProgress(progress);

        int h = ((BufferedImage) inputObjects[1]).getHeight();
        width = ((BufferedImage) inputObjects[1]).getWidth();

        // Pixels per band; the buffer below holds this many samples for every band.
        int bufferSize = h * width;

        // setup sample model
        numBands = ((BufferedImage) inputObjects[1]).getRaster().getNumBands();
        int[] bandOffsets = new int[numBands];
        for (int x = 0; x < numBands; x++) {
            bandOffsets[x] = x;
        }

        // create new writable raster and image
        DataBufferUShort dbUShort = new DataBufferUShort(bufferSize * numBands);
        // Band offsets 0..n-1 with a scanline stride of width * numBands interleave the bands. For
        // example, with 3 bands and width 100, band 2 of pixel (4, 1) sits at index (1 * 100 + 4)
        // * 3 + 2 = 314.
        PixelInterleavedSampleModel sminter = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                width, h, numBands, width * numBands,
                bandOffsets);
        bandOffsets = null;

        outputRaster = WritableRaster.createWritableRaster(sminter, dbUShort, null);
        sminter = null;
        dbUShort = null;
        // 255 / 65535, about 0.00389. Set before any row worker starts, because the workers read
        // it.
        scaleFactor = maxEightBit / maxSixteenBit;

        // canceled?
        if (isCancelled()) {
            return null;
        }

        /*
         * Submit all pixel conversion to the threadpool and wait...
         * The first (h % threadCount) slices get one extra row.
         */
        int threadCount = AstroPixelProcessor.threadCount;
        int evenRows = h / threadCount;
        int oddRows = (int) ((float) h % threadCount);

        // Each slice runs from its predecessor's end. With h = 10 and 4 threads, evenRows is 2 and
        // oddRows is 2, giving [0,3), [3,6), [6,8) and [8,10).
        int[][] coordinatePairs = new int[threadCount][2];
        for (int u = 0; u < threadCount; u++) {
            if (u == 0) {
                coordinatePairs[u][0] = 0;
            } else {
                coordinatePairs[u][0] = coordinatePairs[u - 1][1];
            }

            if (oddRows > 0) {
                coordinatePairs[u][1] = coordinatePairs[u][0] + evenRows + 1;
                oddRows--;
            } else {
                coordinatePairs[u][1] = coordinatePairs[u][0] + evenRows;
            }
        }

        ConvertPixelsRowWorker[] threads = new ConvertPixelsRowWorker[threadCount];
        for (int x = 0; x < threadCount; x++) {
            // Workers get this object so they can read the fields set above and write into
            // outputRaster.
            threads[x] = new ConvertPixelsRowWorker(this, coordinatePairs[x][0], coordinatePairs[x][1]);
            /* submit pixel worker for this row to the thread pool */
            AstroPixelProcessor.executorH.submit(threads[x]);
        }

        // poll the thread for canceled
        for (int u = 0; u < threadCount; u++) {
            // Slices are awaited in submission order, so a later slice that is already finished
            // waits until the earlier ones are collected.
            while (!threads[u].isDone()) {

                try {
                    Thread.sleep(1); // Thread is interruptable.
                } catch (InterruptedException ignore) {
                }

                // On cancellation, every unfinished slice is cancelled with interruption and null
                // is returned before any image is built.
                if (isCancelled()) {
                    for (int x = 0; x < threads.length; x++) {
                        if ((threads[x] != null) && (!threads[x].isDone())) {
                            threads[x].cancel(true);
                        }
                        threads[x] = null;
                    }
                    threads = null;
                    return null;
                }

                // poll the thread for progress
                progress = (int) ((5 + (90 * ((double) (u + 1) / (double) threadCount))));
                // Progress tracks which slice is being awaited, not rows done: with 4 threads,
                // waiting on index 1 reports 5 + 90 * 2 / 4 = 50.
                setProgress(progress);
            }

            // pull out the data
            try {
                // Any failure cancels this worker, and the next poll or the check after the loop
                // then ends with null.
                threads[u].get();
                threads[u] = null;
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }
        }

        threads = null;
        coordinatePairs = null;
        // canceled?
        if (isCancelled()) {
            return null;
        }

        ColorSpace colorSpace;
        boolean alpha;
        boolean alphaPremultiplied;
        int transparency;
        int dataType;
        colorSpace = ((BufferedImage) inputObjects[1]).getColorModel().getColorSpace();
        alpha = ((BufferedImage) inputObjects[1]).getColorModel().hasAlpha();
        alphaPremultiplied = ((BufferedImage) inputObjects[1]).getColorModel().isAlphaPremultiplied();
        transparency = ((BufferedImage) inputObjects[1]).getColorModel().getTransparency();
        dataType = outputRaster.getDataBuffer().getDataType();
        // Keeps the source's colour space and alpha settings but takes the data type of the new
        // ushort buffer, so model and raster agree.
        ComponentColorModel cm = new ComponentColorModel(colorSpace, alpha, alphaPremultiplied, transparency, dataType);
        colorSpace = null;

        // build the new image
        BufferedImage bi = new BufferedImage(cm, outputRaster, false, new Properties());
        // The field is cleared once the image owns the raster.
        outputRaster = null;

        // swap out the old for the new image
        inputObjects[1] = null;
        // The converted image takes the source image's slot.
        inputObjects[1] = bi;

        /* UShort maximum value */
        inputObjects[23] = maxSixteenBit;

        // new work area
        int[] workArea = new int[4];
        // A fresh four-int work area goes in slot 15.
        inputObjects[15] = workArea;

        // Do we need to scale the data?
        if (scaleDown) {
            ImageDataConverter.divideData(inputObjects, scaleFactor);
        }

        // canceled?
        if (isCancelled()) {
            return null;
        }

        // set progress
        progress = 100;
        setProgress(progress);

        return inputObjects;
    }

    /*
     * IntegerToUShortImageObjectConvertor (image data objects)
     */
    @Override
    public void done() {
        // get() surfaces a failure from convertPixels in a dialog. The references are then dropped
        // in every case, so this worker can't be reused.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("IntegerToUShortImageObjectConvertorWorker"));
        } catch (CancellationException ignore) {
        }
        inputObjects = null;
        outputRaster = null;
    }

    /**
     * Clamps to 0..65535: 70000 becomes 65535, -5 becomes 0, and 1234 is unchanged.
     */
    static int clamp(final int i) {
        int j = i;
        if (j > maxSixteenBit) {
            j = (int) maxSixteenBit;
        }
        if (j < 0) {
            j = 0;
        }
        return j;
    }

    @Override
    protected Object doInBackground() {
        return convertPixels();
    }
}
