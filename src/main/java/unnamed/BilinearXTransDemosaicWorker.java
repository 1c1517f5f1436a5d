/*
 * Demosaics a six-by-six colour filter pattern in place over a raster holding three interleaved
 * samples per pixel. The rows are split into overlapping regions, one per thread, and each region
 * goes to a row worker of the class that matches the raster's buffer type. demosaic first derives
 * the row stride, then takes 28 sample offsets within the 6x6 block from the pattern string. It
 * passes this instance to every row worker, so the package-visible fields (height, stride, offsets
 * and the typed data array) are shared with them. The calling thread waits for the workers in
 * submission order and reports worker 0's progress. It cancels all unfinished workers on
 * interruption, cancellation or failure. Static clamp helpers bound values to an unsigned range
 * before narrowing.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BilinearXTransDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * The full-scale unsigned values 255, 65535 and 4294967295. Each is held in a wider signed
     * type so the bound itself stays positive.
     */
    static final short MAX_UNSIGNED_BYTE = (short) (Math.pow(2, 8) - 1);
    static final int MAX_UNSIGNED_SHORT = (int) (Math.pow(2, 16) - 1);
    static final long MAX_UNSIGNED_INT = (long) (Math.pow(2, 32) - 1);

    /**
     * Supplied by the caller and overwritten in place through its buffer's array, then released in
     * done.
     */
    private WritableRaster raster;
    /**
     * Selects one of three offset sets in demosaic. It must not be null, since a switch on a null
     * String throws.
     */
    private String cfaPattern;

    private int width;
    /**
     * Package-visible, like channelCount, rowStride, the typed arrays and the offsets, so row
     * workers holding this instance can read them. Once demosaic has started, it holds an even row
     * count.
     */
    int height;
    private int dataType;
    int channelCount;
    /**
     * Number of samples per row of interleaved data, channelCount times width, so a width of 100
     * gives 300.
     */
    int rowStride;

    /**
     * Only the array matching the raster's data type is set. It is the buffer's own array, so
     * writes through it change the raster directly.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;

    /**
     * Sample offsets from a block origin, set per pattern in demosaic. If the pattern string
     * matches no case, every offset stays zero.
     */
    int pixelOffset1 = 0;
    int pixelOffset2 = 0;
    int pixelOffset3 = 0;
    int pixelOffset4 = 0;
    int pixelOffset5 = 0;
    int pixelOffset6 = 0;
    int pixelOffset7 = 0;
    int pixelOffset8 = 0;
    int pixelOffset9 = 0;
    int pixelOffset10 = 0;
    int pixelOffset11 = 0;
    int pixelOffset12 = 0;
    int pixelOffset13 = 0;
    int pixelOffset14 = 0;
    int pixelOffset15 = 0;
    int pixelOffset16 = 0;
    int pixelOffset17 = 0;
    int pixelOffset18 = 0;
    int pixelOffset19 = 0;
    int pixelOffset20 = 0;
    int pixelOffset21 = 0;
    int pixelOffset22 = 0;
    int pixelOffset23 = 0;
    int pixelOffset24 = 0;
    int pixelOffset25 = 0;
    int pixelOffset26 = 0;
    int pixelOffset27 = 0;
    int pixelOffset28 = 0;

    public BilinearXTransDemosaicWorker(final WritableRaster raster, final String cfaPattern) {
        this.raster = raster;
        this.cfaPattern = cfaPattern;
    }

    /**
     * Always returns null, since the output is the modified raster itself. Cancellation,
     * interruption, a worker failure and an unsupported data type all end with this worker
     * cancelled. On those early returns the typed arrays stay set until done clears them.
     */
    protected Void demosaic() {
        if (this.isCancelled()) {
            return null;
        }

        // Start marker; later progress comes from worker 0 mapped into 35 to 95, and 100 is set
        // only when a run completes.
        this.setProgress(1);

        this.width = this.raster.getWidth();
        this.height = this.raster.getHeight();

        // An odd height is reduced by one, so 1001 rows become 1000 and the last row falls outside
        // the band split computed below.
        if ((this.height % 2) == 1) {
            this.height--;
        }

        // Fixed at three whatever the raster's band count, so the raster must carry three
        // interleaved samples per pixel for the offsets and stride to be right.
        this.channelCount = 3;
        this.rowStride = this.channelCount * this.width;

        // Pixel offsets into the interleaved data for each CFA pattern
        switch (this.cfaPattern) {
            // In each case, offsets 1 to 20 point at sample 1 of a pixel (the +1) and offsets 21
            // to 28 at sample 0, all at columns and rows 0 to 5 of the block. For example, with
            // width 100 offset 1 is 4 * 3 + 5 * 300 + 1 = 1513.
            case "RBGGGGBRGGGGRBGG": {
                this.pixelOffset1 = 4 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset2 = 5 * this.rowStride + 1;
                this.pixelOffset3 = 1 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset4 = 3 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset5 = 5 * this.channelCount + 1;
                this.pixelOffset6 = 2 * this.channelCount + 1;
                this.pixelOffset7 = 4 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset8 = 1 * this.rowStride + 1;
                this.pixelOffset9 = 1 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset10 = 3 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset11 = 4 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset12 = 2 * this.rowStride + 1;
                this.pixelOffset13 = 1 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset14 = 3 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset15 = 5 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset16 = 2 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset17 = 4 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset18 = 4 * this.rowStride + 1;
                this.pixelOffset19 = 1 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset20 = 3 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset21 = 2 * this.channelCount + 5 * this.rowStride;
                this.pixelOffset22 = 4 * this.channelCount;
                this.pixelOffset23 = 0;
                this.pixelOffset24 = 2 * this.channelCount + 1 * this.rowStride;
                this.pixelOffset25 = 5 * this.channelCount + 2 * this.rowStride;
                this.pixelOffset26 = 1 * this.channelCount + 3 * this.rowStride;
                this.pixelOffset27 = 3 * this.channelCount + 3 * this.rowStride;
                this.pixelOffset28 = 5 * this.channelCount + 4 * this.rowStride;
                break;
            }
            // In this case offset 1 sits at column 0, row 0, sample 1, and offsets 1 to 20 step
            // through all six block rows in order.
            case "GBRGGBGRBGGRGBRG": {
                this.pixelOffset1 = 1;
                this.pixelOffset2 = 2 * this.channelCount + 1;
                this.pixelOffset3 = 3 * this.channelCount + 1;
                this.pixelOffset4 = 5 * this.channelCount + 1;
                this.pixelOffset5 = 1 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset6 = 4 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset7 = 0 + 2 * this.rowStride + 1;
                this.pixelOffset8 = 2 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset9 = 3 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset10 = 5 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset11 = 0 + 3 * this.rowStride + 1;
                this.pixelOffset12 = 2 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset13 = 3 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset14 = 5 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset15 = 1 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset16 = 4 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset17 = 0 + 5 * this.rowStride + 1;
                this.pixelOffset18 = 2 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset19 = 3 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset20 = 5 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset21 = 4 * this.channelCount;
                this.pixelOffset22 = 1 * this.rowStride;
                this.pixelOffset23 = 2 * this.channelCount + 1 * this.rowStride;
                this.pixelOffset24 = 4 * this.channelCount + 2 * this.rowStride;
                this.pixelOffset25 = 1 * this.channelCount + 3 * this.rowStride;
                this.pixelOffset26 = 3 * this.channelCount + 4 * this.rowStride;
                this.pixelOffset27 = 5 * this.channelCount + 4 * this.rowStride;
                this.pixelOffset28 = 1 * this.channelCount + 5 * this.rowStride;
                break;
            }
            // The offsets equal the first case's with every row index reduced by one. Row 0 wraps
            // to row 5 for offsets 5, 6, 22 and 23; for instance, offset 1 moves from column 4,
            // row 5 to column 4, row 4.
            case "GGGGBRGGGGRBGGGG": {
                this.pixelOffset1 = 4 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset2 = 4 * this.rowStride + 1;
                this.pixelOffset3 = 1 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset4 = 3 * this.channelCount + 4 * this.rowStride + 1;
                this.pixelOffset5 = 5 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset6 = 2 * this.channelCount + 5 * this.rowStride + 1;
                this.pixelOffset7 = 4 * this.channelCount + 1;
                this.pixelOffset8 = 1;
                this.pixelOffset9 = 1 * this.channelCount + 1;
                this.pixelOffset10 = 3 * this.channelCount + 1;
                this.pixelOffset11 = 4 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset12 = 1 * this.rowStride + 1;
                this.pixelOffset13 = 1 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset14 = 3 * this.channelCount + 1 * this.rowStride + 1;
                this.pixelOffset15 = 5 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset16 = 2 * this.channelCount + 2 * this.rowStride + 1;
                this.pixelOffset17 = 4 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset18 = 3 * this.rowStride + 1;
                this.pixelOffset19 = 1 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset20 = 3 * this.channelCount + 3 * this.rowStride + 1;
                this.pixelOffset21 = 2 * this.channelCount + 4 * this.rowStride;
                this.pixelOffset22 = 4 * this.channelCount + 5 * this.rowStride;
                this.pixelOffset23 = 5 * this.rowStride;
                this.pixelOffset24 = 2 * this.channelCount;
                this.pixelOffset25 = 5 * this.channelCount + 1 * this.rowStride;
                this.pixelOffset26 = 1 * this.channelCount + 2 * this.rowStride;
                this.pixelOffset27 = 3 * this.channelCount + 2 * this.rowStride;
                this.pixelOffset28 = 5 * this.channelCount + 3 * this.rowStride;
                break;
            }
        }

        // Determines which typed array and which row-worker class the branches below use.
        this.dataType = this.raster.getDataBuffer().getDataType();

        // Do processing
        final int threadCount = AstroPixelProcessor.threadCount;
        // Rows per band, rounded up to a multiple of 6 so each band starts on a block row. For
        // example, height 1000 with 6 threads gives 1000 / 6 + 1 = 167, which is raised to 168.
        int rayon = (this.height / threadCount) + 1;
        if ((rayon % 6) != 0) {
            rayon += 6 - (rayon % 6);
        }
        // Each region extends 6 rows beyond its band on both sides, so neighbouring regions
        // overlap by 12 rows. With a band of 168, worker 0 gets -6 to 174 and worker 1 gets 162 to
        // 342. The first region starts below zero and the last may run past height.
        final int[][] threadRegion = new int[threadCount][2];
        for (int i = 0; i < threadCount; i++) {
            threadRegion[i][0] = i * rayon - 6;
            threadRegion[i][1] = (i + 1) * rayon + 6;
        }

        if (this.dataType == DataBuffer.TYPE_BYTE) {
            // The type check above guarantees this is a DataBufferByte, and getData returns the
            // array the raster itself reads.
            this.byteData = ((DataBufferByte) this.raster.getDataBuffer()).getData();

            final ByteDemosaicRowWorker[] byteWorkers = new ByteDemosaicRowWorker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                // Each worker gets this instance for the shared fields, plus the start and end
                // rows of its region.
                byteWorkers[i] = new ByteDemosaicRowWorker(BilinearXTransDemosaicWorker.this, threadRegion[i][0],
                        threadRegion[i][1]);
                // Every worker is submitted before any is awaited, so the bands run concurrently
                // on the shared executor.
                AstroPixelProcessor.executorA.submit(byteWorkers[i]);
            }

            // Recover threads
            for (int i = 0; i < threadCount; i++) {
                // Workers are awaited in index order, with a 1 ms sleep between checks. An
                // interrupt cancels every unfinished worker, clears all slots and returns null.
                while (!byteWorkers[i].isDone()) {

                    // We wait for the thread to finish
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException consumed) {
                        if (byteWorkers != null) {
                            for (int j = 0; j < threadCount; j++) {
                                if (byteWorkers[j] != null) {
                                    if (!byteWorkers[j].isDone()) {
                                        byteWorkers[j].cancel(true);
                                    }
                                    byteWorkers[j] = null;
                                }
                            }
                        }
                        return null;
                    }

                    // Set progress to thread 0 progress
                    if (i == 0) {
                        // Only worker 0 drives progress, mapped to 35 to 95, so 50% gives 50 * 0.6
                        // + 35 = 65.
                        this.setProgress((int) ((byteWorkers[i].getProgress() * 0.6) + 35));
                    }
                }

                try {
                    // get() rethrows a worker's failure. Every failure path cancels this worker,
                    // so the check below stops the others.
                    byteWorkers[i].get();
                    // Finished workers are nulled here, so the cleanup loops skip them.
                    byteWorkers[i] = null;
                } catch (final InterruptedException consumed) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ByteBilinearXTransDemosaicWorker"));
                    this.cancel(true);
                } catch (final CancellationException consumed) {
                    this.cancel(true);
                }

                // We check if worker has been cancelled
                if (this.isCancelled()) {
                    // Cancels workers that are still running and nulls every remaining slot before
                    // returning null.
                    if (byteWorkers != null) {
                        for (int j = 0; j < threadCount; j++) {
                            if (byteWorkers[j] != null) {
                                if (!byteWorkers[j].isDone()) {
                                    byteWorkers[j].cancel(true);
                                }
                                byteWorkers[j] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (this.dataType == DataBuffer.TYPE_SHORT | this.dataType == DataBuffer.TYPE_USHORT) {
            // Both short types share shortData and the short row worker, and only the buffer cast
            // differs.
            if (this.dataType == DataBuffer.TYPE_USHORT) {
                this.shortData = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
            } else if (this.dataType == DataBuffer.TYPE_SHORT) {
                this.shortData = ((DataBufferShort) this.raster.getDataBuffer()).getData();
            }

            final ShortDemosaicRowWorker[] shortWorkers = new ShortDemosaicRowWorker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                shortWorkers[i] = new ShortDemosaicRowWorker(BilinearXTransDemosaicWorker.this, threadRegion[i][0],
                        threadRegion[i][1]);
                // Submitted like the byte workers, so all regions run before any is awaited.
                AstroPixelProcessor.executorA.submit(shortWorkers[i]);

            }

            // Recover threads
            for (int i = 0; i < threadCount; i++) {
                // Same wait, progress and interrupt handling as the byte branch.
                while (!shortWorkers[i].isDone()) {
                    // We wait for the thread to finish
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException consumed) {
                        if (shortWorkers != null) {
                            for (int j = 0; j < threadCount; j++) {
                                if (shortWorkers[j] != null) {
                                    if (!shortWorkers[j].isDone()) {
                                        shortWorkers[j].cancel(true);
                                    }
                                    shortWorkers[j] = null;
                                }
                            }
                        }
                        return null;
                    }

                    // Set progress to thread 0 progress
                    if (i == 0) {
                        this.setProgress((int) ((shortWorkers[i].getProgress() * 0.6) + 35));
                    }
                }

                try {
                    // A failure or cancellation here cancels this worker, and the check below then
                    // stops the rest.
                    shortWorkers[i].get();
                    shortWorkers[i] = null;
                } catch (final InterruptedException consumed) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ShortBilinearXTransDemosaicWorker"));
                    this.cancel(true);
                } catch (final CancellationException consumed) {
                    this.cancel(true);
                }

                // We check if worker has been cancelled
                if (this.isCancelled()) {
                    if (shortWorkers != null) {
                        for (int j = 0; j < threadCount; j++) {
                            if (shortWorkers[j] != null) {
                                if (!shortWorkers[j].isDone()) {
                                    shortWorkers[j].cancel(true);
                                }
                                shortWorkers[j] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (this.dataType == DataBuffer.TYPE_INT) {
            // An int buffer yields its backing int array, which the int row workers write in
            // place.
            this.intData = ((DataBufferInt) this.raster.getDataBuffer()).getData();

            final IntDemosaicRowWorker[] intWorkers = new IntDemosaicRowWorker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                intWorkers[i] = new IntDemosaicRowWorker(BilinearXTransDemosaicWorker.this, threadRegion[i][0],
                        threadRegion[i][1]);
                AstroPixelProcessor.executorA.submit(intWorkers[i]);
            }

            // Recover threads
            for (int i = 0; i < threadCount; i++) {
                // Same wait, progress and interrupt handling as the byte branch.
                while (!intWorkers[i].isDone()) {
                    // We wait for the thread to finish
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException consumed) {
                        if (intWorkers != null) {
                            for (int j = 0; j < threadCount; j++) {
                                if (intWorkers[j] != null) {
                                    if (!intWorkers[j].isDone()) {
                                        intWorkers[j].cancel(true);
                                    }
                                    intWorkers[j] = null;
                                }
                            }
                        }
                        return null;
                    }

                    // Set progress to thread 0 progress
                    if (i == 0) {
                        this.setProgress((int) ((intWorkers[i].getProgress() * 0.6) + 35));
                    }
                }

                try {
                    intWorkers[i].get();
                    intWorkers[i] = null;
                } catch (final InterruptedException consumed) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("IntegerBilinearXTransDemosaicWorker"));
                    this.cancel(true);
                } catch (final CancellationException consumed) {
                    this.cancel(true);
                }

                // We check if worker has been cancelled
                if (this.isCancelled()) {
                    if (intWorkers != null) {
                        for (int j = 0; j < threadCount; j++) {
                            if (intWorkers[j] != null) {
                                if (!intWorkers[j].isDone()) {
                                    intWorkers[j].cancel(true);
                                }
                                intWorkers[j] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (this.dataType == DataBuffer.TYPE_FLOAT) {
            // A float buffer yields its backing float array, which the float row workers write in
            // place.
            this.floatData = ((DataBufferFloat) this.raster.getDataBuffer()).getData();

            final FloatDemosaicRowWorker[] floatWorkers = new FloatDemosaicRowWorker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                floatWorkers[i] = new FloatDemosaicRowWorker(BilinearXTransDemosaicWorker.this, threadRegion[i][0],
                        threadRegion[i][1]);
                AstroPixelProcessor.executorA.submit(floatWorkers[i]);
            }

            // Recover threads
            for (int i = 0; i < threadCount; i++) {
                // Same wait, progress and interrupt handling as the byte branch.
                while (!floatWorkers[i].isDone()) {
                    // We wait for the thread to finish
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException consumed) {
                        if (floatWorkers != null) {
                            for (int j = 0; j < threadCount; j++) {
                                if (floatWorkers[j] != null) {
                                    if (!floatWorkers[j].isDone()) {
                                        floatWorkers[j].cancel(true);
                                    }
                                    floatWorkers[j] = null;
                                }
                            }
                        }
                        return null;
                    }

                    // Set progress to thread 0 progress
                    if (i == 0) {
                        this.setProgress((int) ((floatWorkers[i].getProgress() * 0.6) + 35));
                    }
                }

                try {
                    floatWorkers[i].get();
                    floatWorkers[i] = null;
                } catch (final InterruptedException consumed) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("FloatBilinearXTransDemosaicWorker"));
                    this.cancel(true);
                } catch (final CancellationException consumed) {
                    this.cancel(true);
                }

                // We check if worker has been cancelled
                if (this.isCancelled()) {
                    if (floatWorkers != null) {
                        for (int j = 0; j < threadCount; j++) {
                            if (floatWorkers[j] != null) {
                                if (!floatWorkers[j].isDone()) {
                                    floatWorkers[j].cancel(true);
                                }
                                floatWorkers[j] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (this.dataType == DataBuffer.TYPE_DOUBLE) {
            // A double buffer yields its backing double array, which the double row workers write
            // in place.
            this.doubleData = ((DataBufferDouble) this.raster.getDataBuffer()).getData();

            final DoubleDemosaicRowWorker[] doubleWorkers = new DoubleDemosaicRowWorker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                doubleWorkers[i] = new DoubleDemosaicRowWorker(BilinearXTransDemosaicWorker.this, threadRegion[i][0],
                        threadRegion[i][1]);
                AstroPixelProcessor.executorA.submit(doubleWorkers[i]);
            }

            // Recover threads
            for (int i = 0; i < threadCount; i++) {
                // Same wait, progress and interrupt handling as the byte branch.
                while (!doubleWorkers[i].isDone()) {
                    // We wait for the thread to finish
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException consumed) {
                        if (doubleWorkers != null) {
                            for (int j = 0; j < threadCount; j++) {
                                if (doubleWorkers[j] != null) {
                                    if (!doubleWorkers[j].isDone()) {
                                        doubleWorkers[j].cancel(true);
                                    }
                                    doubleWorkers[j] = null;
                                }
                            }
                        }
                        return null;
                    }

                    // Set progress to thread 0 progress
                    if (i == 0) {
                        this.setProgress((int) ((doubleWorkers[i].getProgress() * 0.6) + 35));
                    }
                }

                try {
                    doubleWorkers[i].get();
                    doubleWorkers[i] = null;
                } catch (final InterruptedException consumed) {
                    this.cancel(true);
                } catch (final ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("DoubleBilinearDemosaicWorker"));
                    this.cancel(true);
                } catch (final CancellationException consumed) {
                    this.cancel(true);
                }

                // We check if worker has been cancelled
                if (this.isCancelled()) {
                    if (doubleWorkers != null) {
                        for (int j = 0; j < threadCount; j++) {
                            if (doubleWorkers[j] != null) {
                                if (!doubleWorkers[j].isDone()) {
                                    doubleWorkers[j].cancel(true);
                                }
                                doubleWorkers[j] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else { // Unsupported data type
            // Any other buffer type is cancelled without processing, so the check below returns
            // null.
            this.cancel(true);
        }

        // We check if worker has been cancelled
        if (this.isCancelled()) {
            return null;
        }

        // Release the data arrays
        this.byteData = null;
        this.shortData = null;
        this.intData = null;
        this.floatData = null;
        this.doubleData = null;

        if (this.isCancelled()) {
            return null;
        }

        // Finished
        this.setProgress(100);
        return null;
    }

    /**
     * Runs on the event dispatch thread. get() surfaces a failure from demosaic in a dialog and
     * ignores cancellation and interruption. After that it drops the raster, the pattern and every
     * data array, whatever the outcome.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (final InterruptedException | CancellationException consumed) {
        } catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("DemosaicBilinearXtrans"));
        }

        this.raster = null;
        this.cfaPattern = null;
        this.shortData = null;
        this.byteData = null;
        this.intData = null;
        this.floatData = null;
        this.doubleData = null;
    }

    /**
     * Clamps into 0 to MAX_RANGE and then narrows to a byte. For example, 300 with 255 becomes
     * 255, stored as the bit pattern 0xFF that reads back as -1 when signed, and -4 becomes 0.
     */
    static byte clampToByte(int value, final short MAX_RANGE) {
        if (value > MAX_RANGE) {
            value = MAX_RANGE;
        }
        if (value < 0) {
            value = 0;
        }
        return (byte) value;
    }

    /**
     * Same clamp for 16 bits: 70000 with 65535 becomes 65535, stored as (short) -1, so any result
     * above 32767 reads back negative unless masked.
     */
    static short clampToShort(int value, final int MAX_RANGE) {
        if (value > MAX_RANGE) {
            value = MAX_RANGE;
        }
        if (value < 0) {
            value = 0;
        }
        return (short) value;
    }

    /**
     * Takes a long so values up to 4294967295 can be compared without overflow. That bound narrows
     * to (int) -1.
     */
    static int clampToInt(long value, final long MAX_RANGE) {
        if (value > MAX_RANGE) {
            value = MAX_RANGE;
        }
        if (value < 0) {
            value = 0;
        }
        return (int) value;
    }

    /**
     * NaN fails both comparisons and is returned unchanged. Any other value ends up in 0 to
     * MAX_RANGE, with the bound cast to float.
     */
    static float clampToFloat(float value, final double MAX_RANGE) {
        if (value > MAX_RANGE) {
            value = (float) MAX_RANGE;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Same clamp as clampToFloat in double precision, and NaN again passes through unchanged.
     */
    static double clampToDouble(double value, final double MAX_RANGE) {
        if (value > MAX_RANGE) {
            value = MAX_RANGE;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    // Overrides
    @Override
    protected Void doInBackground() {
        return this.demosaic();
    }
}
