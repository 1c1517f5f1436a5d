/*
 * Applies a colour matrix in place to one band of rows of the converter's interleaved RGB pixels,
 * so several workers can split an image by row ranges. It works on the converter's short array
 * when there is one, else on the float buffer of its raster. doInBackground runs convertRows, and
 * done reports any exception that convertRows threw.
 */
package com.dalrivio.rawConversion;

import java.awt.image.DataBufferFloat;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.WorkerErrorDialog;

/**
 * Converts rows startRow up to but not including endRow of the converter's interleaved pixels from
 * camera RGB to the output RGB space: each pixel becomes matrix times (r, g, b), clamped to the
 * range of the data (0 to 65535 for shorts, 0 to 1 for floats).
 */
class ColorSpaceWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    private double[][] matrix;
    final LibRawConverter converter;

    // constructor
    public ColorSpaceWorker(LibRawConverter converter, int start, int end, double[][] matrix) {
        this.converter = converter;
        startRow = start;
        endRow = end;
        this.matrix = matrix;
    }

    protected Void convertRows() {

        short[] pixels = converter.shortPixels;
        float[] floats = null;
        // When shortPixels is null, the raster's buffer must be a DataBufferFloat, or this cast
        // throws ClassCastException.
        if (pixels == null) {
            floats = ((DataBufferFloat) converter.getRaster().getDataBuffer()).getData();
        }

        for (int y = startRow; y < endRow; y++) {
            // Cancellation is checked once per row, so a cancelled worker leaves the rows before
            // it already converted.
            if (isCancelled()) {
                return null;
            }
            // Each pixel's r, g and b sit at offsets 0, 1 and 2 from idx, and pixelStride steps to
            // the next pixel.
            int idx = y * converter.rowStride;
            for (int x = 0; x < converter.width; x++) {
                if (pixels != null) {
                    // The mask reads the short as unsigned, so a stored -1 becomes 65535.
                    double r = pixels[idx] & 0xFFFF;
                    double g = pixels[idx + 1] & 0xFFFF;
                    double b = pixels[idx + 2] & 0xFFFF;
                    // r, g and b are read before any write, so the three outputs all use the
                    // pixel's original values.
                    pixels[idx] = clampToShort(matrix[0][0] * r + matrix[0][1] * g + matrix[0][2] * b);
                    pixels[idx + 1] = clampToShort(matrix[1][0] * r + matrix[1][1] * g + matrix[1][2] * b);
                    pixels[idx + 2] = clampToShort(matrix[2][0] * r + matrix[2][1] * g + matrix[2][2] * b);
                } else {
                    double r = floats[idx];
                    double g = floats[idx + 1];
                    double b = floats[idx + 2];
                    floats[idx] = clampToUnit(matrix[0][0] * r + matrix[0][1] * g + matrix[0][2] * b);
                    floats[idx + 1] = clampToUnit(matrix[1][0] * r + matrix[1][1] * g + matrix[1][2] * b);
                    floats[idx + 2] = clampToUnit(matrix[2][0] * r + matrix[2][1] * g + matrix[2][2] * b);
                }
                idx += converter.pixelStride;
            }
        }
        return null;
    }

    private static short clampToShort(double value) {
        // Values above 65535 are stored as the short -1, which is 0xFFFF read as unsigned.
        if (value > 65535) value = 65535;
        if (value < 0) value = 0;
        // The cast truncates, so 40000.7 is stored as 40000, which reads as -25536 when signed.
        return (short) value;
    }

    private static float clampToUnit(double value) {
        if (value < 0) {
            return 0f;
        } else if (value > 1) {
            return 1f;
        }
        // NaN fails both tests and is returned unchanged.
        return (float) value;
    }

    @Override
    public void done() {

        // get rethrows a failure inside convertRows as ExecutionException.
        try {
            get();
        } catch (InterruptedException ignoreException) {

        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("ColorSpaceConversionWorker"));
        } catch (CancellationException cancel) {

        }
    }

    @Override
    protected Object doInBackground() {
        return convertRows();
    }
}
