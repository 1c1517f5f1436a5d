/*
 * Converts a float-valued image into a 16-bit unsigned image on a background thread, rescaling
 * each sample so that the given maximum maps to 65535. convertToImage builds an empty interleaved
 * ushort raster and splits the image rows into one contiguous range per configured thread. It
 * submits a RowConversionWorker for each range to a shared executor. Those workers read
 * sourceImage, width, numBands, scale and targetRaster from this object, so all of them are set
 * before any worker is submitted. The caller polls the workers, reports progress and passes
 * cancellation on to them, then wraps the filled raster in a BufferedImage that reuses the
 * source's color space.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FloatToUshortConverter extends SwingWorker {
    /**
     * Largest unsigned 16-bit value, 65535, the top of the output range.
     */
    private static final double maxValue = MathUtils.pow(2.0, 16.0) - 1.0;
    BufferedImage sourceImage;
    /**
     * Source sample value that should come out as 65535.
     */
    private float maxSample;
    WritableRaster targetRaster;
    int numBands;
    int width;
    /**
     * Divisor applied to every source sample, maxSample / 65535; with maxSample 1.0 a sample of
     * 0.5 becomes 0.5 / (1/65535) = 32767.5, stored as 32767.
     */
    float scale;

    public FloatToUshortConverter(BufferedImage image, float f) {
        this.sourceImage = image;
        this.maxSample = f;
    }

    protected BufferedImage convertToImage() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        int height = this.sourceImage.getHeight();
        this.width = this.sourceImage.getWidth();
        int pixelCount = height * this.width;
        this.numBands = this.sourceImage.getRaster().getNumBands();
        int[] bandOffsets = new int[this.numBands];
        for (int band = 0; band < this.numBands; band++) {
            bandOffsets[band] = band;
        }
        DataBufferUShort dataBufferUShort = new DataBufferUShort(pixelCount * this.numBands);
        // Data type 1 is DataBuffer.TYPE_USHORT; a pixel stride of numBands and offsets
        // 0..numBands-1 keep all bands of one pixel adjacent, and each row spans width * numBands
        // samples.
        PixelInterleavedSampleModel pixelInterleavedSampleModel = new PixelInterleavedSampleModel(1, this.width, height, this.numBands, this.width * this.numBands, bandOffsets);
        this.targetRaster = WritableRaster.createWritableRaster(pixelInterleavedSampleModel, dataBufferUShort, null);
        dataBufferUShort = null;
        pixelInterleavedSampleModel = null;
        this.scale = this.maxSample / ((float) maxValue);
        if (isCancelled()) {
            return null;
        }
        int threadCount = AstroPixelProcessor.threadCount;
        int rowsPerChunk = height / threadCount;
        int remainder = (int) (((float) height) % threadCount);
        // Split the rows into contiguous chunks, giving the leftover rows to the first chunks
        int[][] rowRanges = new int[threadCount][2];
        // For height 10 and 4 threads, rowsPerChunk is 2 and remainder 2, giving [0,3), [3,6),
        // [6,8), [8,10); each range starts where the previous one ended, so no row is converted
        // twice.
        for (int chunk = 0; chunk < threadCount; chunk++) {
            if (chunk == 0) {
                rowRanges[chunk][0] = 0;
            } else {
                rowRanges[chunk][0] = rowRanges[chunk - 1][1];
            }
            if (remainder > 0) {
                rowRanges[chunk][1] = rowRanges[chunk][0] + rowsPerChunk + 1;
                remainder--;
            } else {
                rowRanges[chunk][1] = rowRanges[chunk][0] + rowsPerChunk;
            }
        }
        RowConversionWorker[] rowConversionWorkerArr = new RowConversionWorker[threadCount];
        for (int chunk = 0; chunk < threadCount; chunk++) {
            rowConversionWorkerArr[chunk] = new RowConversionWorker(this, rowRanges[chunk][0], rowRanges[chunk][1]);
            AstroPixelProcessor.executorC.submit(rowConversionWorkerArr[chunk]);
        }
        // Waits for the workers in submission order, sleeping 1 ms between checks so that
        // cancelling this converter is noticed and passed on to every unfinished worker.
        for (int chunk = 0; chunk < threadCount; chunk++) {
            while (!rowConversionWorkerArr[chunk].isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
                if (isCancelled()) {
                    for (int j = 0; j < rowConversionWorkerArr.length; j++) {
                        if (rowConversionWorkerArr[j] != null && !rowConversionWorkerArr[j].isDone()) {
                            rowConversionWorkerArr[j].cancel(true);
                        }
                        rowConversionWorkerArr[j] = null;
                    }
                    rowConversionWorkerArr = null;
                    return null;
                }
                // Progress runs from 5 towards 95 by chunk; with 4 threads, the first chunk
                // reports 5 + 0.25 * 90 = 27.
                setProgress((int) (5.0d + ((((double) (chunk + 1.0f)) / threadCount) * 90.0d)));
            }
            try {
                // get rethrows a worker's failure; any failure cancels this converter, so the
                // check after the loop returns null instead of a partly filled image.
                rowConversionWorkerArr[chunk].get();
                rowConversionWorkerArr[chunk] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
        }
        rowConversionWorkerArr = null;
        if (isCancelled()) {
            return null;
        }
        ColorModel colorModel = null;
        BufferedImage bufferedImage = null;
        // Keeps the source's color space and alpha settings but takes the ushort data type from
        // the new raster, so the model matches the converted samples.
        ComponentColorModel componentColorModel = new ComponentColorModel(this.sourceImage.getColorModel().getColorSpace(), this.sourceImage.getColorModel().hasAlpha(), this.sourceImage.getColorModel().isAlphaPremultiplied(), this.sourceImage.getColorModel().getTransparency(), this.targetRaster.getDataBuffer().getDataType());
        colorModel = componentColorModel;
        componentColorModel = null;
        bufferedImage = new BufferedImage(colorModel, this.targetRaster, false, new Properties());
        colorModel = null;
        // Drops the source and raster references once the new image holds the raster.
        this.sourceImage = null;
        this.targetRaster = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return bufferedImage;
    }

    @Override
    public void done() {
        // Retrieves the result only so that an exception thrown in the background is shown as an
        // error dialog; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FloatsToUshortBufferedImageConverterWorker"));
        } catch (CancellationException e) {
        }
        this.sourceImage = null;
        this.targetRaster = null;
    }

    /**
     * Clamps to [0, 65535] and then truncates toward zero: 70000 gives 65535, -3 gives 0, 123.9
     * gives 123.
     */
    static int toUshortSample(float f) {
        if (((double) f) > maxValue) {
            f = (float) maxValue;
        }
        if (f < 0.0f) {
            f = 0.0f;
        }
        return (int) f;
    }

    @Override
    protected Object doInBackground() {
        return convertToImage();
    }
}
