/*
 * Normalizes a pixel-interleaved CFA raster in place. For each pixel, it removes a black level
 * from the one sample that matches the pixel's colour, multiplies that sample by a white-balance
 * factor and adds back a scaled offset. normalizePixels first computes the geometry, black level,
 * green average and CFA pattern into fields. It then splits the rows into contiguous ranges and
 * submits one NormalizeShortCFAWorker or NormalizeFloatCFAWorker per range to a shared executor.
 * Those workers read this task's fields directly, so every field must be set before submission.
 * The task then waits on the workers in order, forwards progress, and stops the remaining workers
 * if it is cancelled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NormalizeCfaTask extends SwingWorker {

    // Image data
    private WritableRaster raster;
    private int dataType;
    /**
     * Backing array of the raster's ushort buffer, so the workers' writes change the raster in
     * place; it is set only for TYPE_USHORT rasters.
     */
    short[] shortData;
    float[] floatData;

    // CFA
    private String cfaPatternName;
    private boolean useXTrans;

    // Pixel data
    int channels;
    /**
     * Samples per image row: with three interleaved samples per pixel, pixel (x, y) starts at y *
     * rowStride + x * channels.
     */
    int rowStride;
    int width;
    private int height;

    // Scaling
    double[] wbMultipliers;
    /**
     * Average of wbMultipliers[1] and [2], which the workers apply to channel 1; channel 0 uses
     * wbMultipliers[0] and channel 2 uses wbMultipliers[3], so the array needs at least four
     * entries.
     */
    double avgGreenMultiplier;
    private double whiteBalance;
    private double wbScale;
    private double adaptivePedestal;
    private double scale;
    /**
     * Subtracted from each sample before multiplying; outputOffset, which is blackLevel times
     * scale, is added back afterwards.
     */
    double blackLevel;
    double outputOffset;

    // Indices
    int[] patternIndices;
    /**
     * Side of the square CFA tile, 2 or 6; patternIndices must hold patternSize * patternSize
     * channel numbers, read at (row % patternSize) * patternSize + col % patternSize.
     */
    int patternSize;

    // Preferences
    private boolean useSigmaClip;
    private boolean correctWb;

    /**
     * Normalize the CFA pixels of the raster with the white-balance multipliers
     */
    public NormalizeCfaTask(WritableRaster raster, String cfaPatternName, boolean useXTrans, double[] wbMultipliers, boolean correctWb, boolean useSigmaClip, double whiteBalance, double adaptivePedestal, double scale) {
        // Arguments are only stored here, and the multiplier array is kept by reference; all
        // derived values are computed in normalizePixels on the background thread.
        this.raster = raster;
        this.cfaPatternName = cfaPatternName;
        this.useXTrans = useXTrans;
        this.wbMultipliers = wbMultipliers;
        this.whiteBalance = whiteBalance;
        this.adaptivePedestal = adaptivePedestal;
        this.scale = scale;

        this.useSigmaClip = useSigmaClip;
        this.correctWb = correctWb;
    }

    /**
     * Normalize CFA pixels
     * @return the normalized raster, or null if cancelled
     */
    protected WritableRaster normalizePixels() {
        if (isCancelled()) return null;
        setProgress(1);

        width = raster.getWidth();
        height = raster.getHeight();
        // The channel count is fixed at three whatever the raster's band count; the workers'
        // indexing relies on three interleaved samples per pixel.
        channels = 3;
        rowStride = channels * width;
        dataType = raster.getDataBuffer().getDataType();

        String message = "";
        wbScale = 0.0;
        // Under sigma clipping no white-balance offset is removed, so the black level is the
        // adaptive pedestal alone.
        if (useSigmaClip) {
            wbScale = 0.0;
        } else {
            if (correctWb) {
                message += ("RAW CONVERSION DETAILS : correcting White Balance multiplication for not having subtracted " +
                        "the black value or a MasterBias/MasterDark." + System.lineSeparator());
            }
            wbScale = whiteBalance;
        }

        // The pedestal is part of blackLevel whether or not correctWb is set; correctWb only
        // decides whether this note is logged.
        if (adaptivePedestal != 0.0 && correctWb) {
            message += ("RAW CONVERSION DETAILS : correcting White Balance multiplication for the artificial Adaptive Pedestal: "
                        + ScientificFormat.formatFixedWidth(adaptivePedestal, 10) + System.lineSeparator());
        }

        ConsolePanel.writeLine(message);

        // Ushort example: whiteBalance 256, pedestal 0, scale 1 and multiplier 2 turn sample 1256
        // into (1256 - 256) * 2 + 256 = 2256.
        blackLevel = wbScale + adaptivePedestal;
        outputOffset = blackLevel * scale;


        avgGreenMultiplier = (wbMultipliers[1] + wbMultipliers[2])/ 2.0d;

        patternIndices = BayerChannelMap.channelMap(cfaPatternName);
        if (!useXTrans) patternSize = 2;  // Bayer
        else patternSize = 6;             // X-trans

        // Row start/end parallelizing
        int threadCount  = AstroPixelProcessor.threadCount;
        // The first height % threadCount ranges get one extra row; with height 10 and 4 threads
        // the ranges are [0,3), [3,6), [6,8) and [8,10).
        int chunkRows    = height/threadCount;
        int extraRows    = height % threadCount;

        int[][] rows = new int[threadCount][2];
        int threadsRequired = 1;

        for (int i = 0; i < threadCount; i++) {
            // 2D array in the form [thread][start,end rows]
            if (i == 0) rows[i][0] = 0;
            else rows[i][0] = rows[i - 1][1];
            if (extraRows > 0) {
                rows[i][1] = rows[i][0] + chunkRows + 1;
                extraRows--;
            } else rows[i][1] = rows[i][0] + chunkRows;

            // The range lengths sum to height, so some range ends exactly there. Height 3 with 4
            // threads needs 3 workers, and height 0 still yields one empty range.
            if (rows[i][1] == height) {
                threadsRequired = i + 1;
                break;
            }
        }
        // Here we need to execute our threads
        if (dataType == DataBuffer.TYPE_USHORT) {
            // Assign the data array using the DataBuffer
            shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
            NormalizeShortCFAWorker[] normalize = new NormalizeShortCFAWorker[threadsRequired];

            for (int i = 0; i < threadsRequired; i++) {
                normalize[i] = new NormalizeShortCFAWorker(this, rows[i][0], rows[i][1]);
                // The workers run on the executor rather than through execute(), so their
                // completion is detected by polling isDone below.
                AstroPixelProcessor.executorA.submit(normalize[i]);
            }

            for (int i = 0; i < threadsRequired; i++) {
                // Waits on the workers in submission order, polling every millisecond; only the
                // first worker's progress (0..100) is forwarded, mapped to 1..100.
                while (!normalize[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Cancel the remaining workers
                        if (normalize != null) {
                            // An interrupt while waiting cancels every unfinished worker and
                            // returns null, leaving the raster partly normalized.
                            for (int j = 0; j < normalize.length; j++) {
                                if (normalize[j] != null) {
                                    // Cancel the SwingWorker
                                    if (!normalize[j].isDone()) normalize[j].cancel(true);
                                    normalize[j] = null;
                                }
                            }
                            normalize = null;
                        }
                        return null;
                    }
                    if (i == 0) setProgress ((int) (1.0 + (0.99 * normalize[i].getProgress())));
                }
                try {
                    // get rethrows a worker's failure wrapped in ExecutionException; any failure
                    // cancels this task, and the check below then stops the remaining workers.
                    normalize[i].get();
                    normalize[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("NormalizeShortCFAWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                // Check for cancel signal after each worker thread
                if (isCancelled()) {
                    // Cancel the remaining workers
                    if (normalize != null) {
                        for (int j = 0; j < normalize.length; j++) {
                            if (normalize[j] != null) {
                                // Cancel the SwingWorker
                                if (!normalize[j].isDone()) normalize[j].cancel(true);
                                normalize[j] = null;
                            }
                        }
                        normalize = null;
                    }
                    return null;
                }
            }
            normalize = null;
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Float samples lie on a 0..1 scale, so the offset is converted from 16-bit units:
            // 1024 becomes 1024 / 65535, about 0.0156. blackLevel and outputOffset must be
            // recomputed from it before the float workers start, while the pedestal is used as
            // given.
            wbScale = wbScale * scale / 65535.0F / scale;
            blackLevel = wbScale + adaptivePedestal;
            outputOffset = blackLevel * scale;
            // Assign the data array using the DataBuffer
            floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
            NormalizeFloatCFAWorker[] normalize = new NormalizeFloatCFAWorker[threadsRequired];

            for (int i = 0; i < threadsRequired; i++) {
                normalize[i] = new NormalizeFloatCFAWorker(this, rows[i][0], rows[i][1]);
                AstroPixelProcessor.executorA.submit(normalize[i]);
            }

            for (int i = 0; i < threadsRequired; i++) {
                while (!normalize[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Cancel the remaining workers
                        if (normalize != null) {
                            for (int j = 0; j < normalize.length; j++) {
                                if (normalize[j] != null) {
                                    // Cancel the SwingWorker
                                    if (!normalize[j].isDone()) normalize[j].cancel(true);
                                    normalize[j] = null;
                                }
                            }
                            normalize = null;
                        }
                        return null;
                    }
                    if (i == 0) setProgress ((int) (1.0 + (0.99 * normalize[i].getProgress())));
                }
                try {
                    normalize[i].get();
                    normalize[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatCFAWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                // Check for cancel signal after each worker thread
                if (isCancelled()) {
                    // Cancel the remaining workers
                    if (normalize != null) {
                        for (int j = 0; j < normalize.length; j++) {
                            if (normalize[j] != null) {
                                // Cancel the SwingWorker
                                if (!normalize[j].isDone()) normalize[j].cancel(true);
                                normalize[j] = null;
                            }
                        }
                        normalize = null;
                    }
                    return null;
                }
            }
            normalize = null;
        }
        rows = null;

        // For a data type other than ushort or float no worker runs, and the raster is returned
        // unchanged.
        if (isCancelled()) return null;
        setProgress(100);
        return raster;
    }
    /**
     * Get workers from done loop
     */
    @Override
    public void done() {
        // Retrieves the result only so that a failure in normalizePixels is shown in an error
        // dialog; interruption and cancellation are ignored.
        try {
            get();
        }
        catch(InterruptedException e) {
        }
        catch(ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeCFAPixels"));
        }
        catch(CancellationException e) {
            // cancel
        }
        // Nulling references to pixel data
        shortData = null;
        // The pixel arrays and pattern are released once the task finishes; the returned raster
        // stays reachable through get().
        floatData = null;
        patternIndices = null;
        cfaPatternName = null;
    }

    /**
     * Called when execute() method called on thread
     */
    @Override
    protected Object doInBackground() {
        // The normalized raster becomes this worker's result, or null if the task was cancelled or
        // interrupted.
        return normalizePixels();
    }
}
