/*
 * Coordinates a two-phase, multi-threaded pass over an interleaved raster with three samples per
 * pixel whose samples follow a repeating 6x6 layout chosen by a pattern string. runDemosaic,
 * reached through doInBackground, fills 36 tile offsets from the pattern, splits the rows into
 * overlapping slices aligned to 6 rows, and exposes the raster's backing array through the field
 * matching its data type. It submits one first-phase task per slice to a shared executor and waits
 * for every one before it submits and waits for the second-phase tasks. Each task is built with
 * this instance and a row range, so the offsets, dimensions and array must be set before
 * submission. Task progress, failures and cancellation are folded into this worker's own progress
 * and cancelled state, and done() reports errors and drops the references.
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

/**
 * Raw SwingWorker whose background result is the value of runDemosaic, which is null on every
 * return path. The package-private fields are the state the phase tasks can reach through the
 * instance passed to their constructors.
 */
public class XTransDemosaicWorker extends SwingWorker {

    static final double UINT32_SCALE = Math.pow(2, 32) / 4000;
    /**
     * 255, the largest unsigned 8-bit value; Math.pow returns an exact double for powers of two,
     * so the subtraction and cast are exact.
     */
    static final short UINT8_MAX = (short) (Math.pow(2, 8) - 1);
    /**
     * 65535, the largest unsigned 16-bit value.
     */
    static final int UINT16_MAX = (int) (Math.pow(2, 16) - 1);
    /**
     * 4294967295, the largest unsigned 32-bit value; it exceeds Integer.MAX_VALUE, so it is held
     * as a long.
     */
    static final long UINT32_MAX = (long) (Math.pow(2, 32) - 1);

    /**
     * Raster whose DataBuffer supplies the typed array handed to the tasks; it is set by the
     * constructor and released in done().
     */
    private WritableRaster raster;

    /**
     * Compared with String.equals against three 16-character strings, so matching is exact and
     * case-sensitive.
     */
    private String filterPattern;
    private int width;

    /**
     * Row count given to the slicing; runDemosaic lowers it to an even value before any task is
     * created.
     */
    int height;
    /**
     * DataBuffer type constant read in runDemosaic; it selects the typed array and the pair of
     * task classes.
     */
    private int dataType;
    /**
     * Always 3 once runDemosaic runs, whatever the raster reports, so the offsets assume three
     * interleaved samples per pixel.
     */
    int bands;
    /**
     * Samples per row, bands * width; for a 6000-pixel-wide raster this is 18000, and it assumes
     * rows are packed with no padding.
     */
    int rowStride;

    /**
     * Backing arrays of the raster's buffer. At most one is set per run, matching the data type,
     * and all are nulled again before the method finishes and in done().
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;

    /**
     * Flat index offsets from the top-left sample of a 6x6 tile, each computed as column * bands +
     * row * rowStride + band. In every pattern, offsets 01 to 20 point at band 1, 21 to 28 at band
     * 0 and 29 to 36 at band 2, so the 36 tile positions split 20/8/8. They depend on width, so
     * runDemosaic recomputes them for each raster.
     */
    int sampleOffset01 = 0;
    int sampleOffset02 = 0;
    int sampleOffset03 = 0;
    int sampleOffset04 = 0;
    int sampleOffset05 = 0;
    int sampleOffset06 = 0;
    int sampleOffset07 = 0;
    int sampleOffset08 = 0;
    int sampleOffset09 = 0;
    int sampleOffset10 = 0;
    int sampleOffset11 = 0;
    int sampleOffset12 = 0;
    int sampleOffset13 = 0;
    int sampleOffset14 = 0;
    int sampleOffset15 = 0;
    int sampleOffset16 = 0;
    int sampleOffset17 = 0;
    int sampleOffset18 = 0;
    int sampleOffset19 = 0;
    int sampleOffset20 = 0;
    int sampleOffset21 = 0;
    int sampleOffset22 = 0;
    int sampleOffset23 = 0;
    int sampleOffset24 = 0;
    int sampleOffset25 = 0;
    int sampleOffset26 = 0;
    int sampleOffset27 = 0;
    int sampleOffset28 = 0;
    int sampleOffset29 = 0;
    int sampleOffset30 = 0;
    int sampleOffset31 = 0;
    int sampleOffset32 = 0;
    int sampleOffset33 = 0;
    int sampleOffset34 = 0;
    int sampleOffset35 = 0;
    int sampleOffset36 = 0;

    /**
     * Only stores its arguments; nothing is read from the raster until the background run starts.
     */
    public XTransDemosaicWorker(WritableRaster raster, String filterPattern) {
        this.raster = raster;
        this.filterPattern = filterPattern;
    }

    /**
     * Runs on the worker thread. It sets the geometry and offsets, dispatches on the buffer's data
     * type, and runs the two phases one after the other. Every exit returns null: early exits are
     * cancellation, an interrupted wait, a task failure, or an unsupported data type, and only a
     * full run reaches progress 100.
     */
    protected Void runDemosaic() {
        if (isCancelled()) {
            return null;
        }
        // Progress 1 shows the run started; the first phase then reports between 1 and 40.
        setProgress(1);

        width = raster.getWidth();
        height = raster.getHeight();

        // Drops the last row of an odd-height raster from the count, so both the slicing below and
        // any code reading height see an even number; 3001 rows become 3000.
        if (height % 2 == 1) {
            height--;
        }

        bands = 3;
        rowStride = bands * width;

        // This local shadows the field. If the pattern is null, the equals call throws
        // NullPointerException, which surfaces in done() as an ExecutionException.
        String filterPattern = this.filterPattern;

        // Worked example with width 6000: bands is 3 and rowStride is 18000, so sampleOffset01 =
        // 4*3 + 5*18000 + 1 = 90013, which is column 4, row 5, band 1 of the tile.
        if (filterPattern.equals("RBGGGGBRGGGGRBGG")) {
            sampleOffset01 = (4 * bands) + (5 * rowStride) + 1;
            sampleOffset02 = (5 * rowStride) + 1;
            sampleOffset03 = (1 * bands) + (5 * rowStride) + 1;
            sampleOffset04 = (3 * bands) + (5 * rowStride) + 1;

            sampleOffset05 = (5 * bands) + 1;
            sampleOffset06 = (2 * bands) + 1;
            sampleOffset07 = (4 * bands) + (1 * rowStride) + 1;
            sampleOffset08 = (1 * rowStride) + 1;

            sampleOffset09 = (1 * bands) + (1 * rowStride) + 1;
            sampleOffset10 = (3 * bands) + (1 * rowStride) + 1;
            sampleOffset11 = (4 * bands) + (2 * rowStride) + 1;
            sampleOffset12 = (2 * rowStride) + 1;

            sampleOffset13 = (1 * bands) + (2 * rowStride) + 1;
            sampleOffset14 = (3 * bands) + (2 * rowStride) + 1;
            sampleOffset15 = (5 * bands) + (3 * rowStride) + 1;
            sampleOffset16 = (2 * bands) + (3 * rowStride) + 1;

            sampleOffset17 = (4 * bands) + (4 * rowStride) + 1;
            sampleOffset18 = (4 * rowStride) + 1;
            sampleOffset19 = (1 * bands) + (4 * rowStride) + 1;
            sampleOffset20 = (3 * bands) + (4 * rowStride) + 1;

            sampleOffset21 = (2 * bands) + (5 * rowStride);
            sampleOffset22 = (4 * bands);
            sampleOffset23 = 0;
            sampleOffset24 = (2 * bands) + (1 * rowStride);

            sampleOffset25 = (5 * bands) + (2 * rowStride);
            sampleOffset26 = (1 * bands) + (3 * rowStride);
            sampleOffset27 = (3 * bands) + (3 * rowStride);
            sampleOffset28 = (5 * bands) + (4 * rowStride);

            sampleOffset29 = (5 * bands) + (5 * rowStride) + 2;
            sampleOffset30 = (1 * bands) + 2;
            sampleOffset31 = (3 * bands) + 2;
            sampleOffset32 = (5 * bands) + (1 * rowStride) + 2;

            sampleOffset33 = (2 * bands) + (2 * rowStride) + 2;
            sampleOffset34 = (4 * bands) + (3 * rowStride) + 2;
            sampleOffset35 = (3 * rowStride) + 2;
            sampleOffset36 = (2 * bands) + (4 * rowStride) + 2;
        } else if (filterPattern.equals("GBRGGBGRBGGRGBRG")) {
            sampleOffset01 = (1);
            sampleOffset02 = (2 * bands) + 1;
            sampleOffset03 = (3 * bands) + 1;
            sampleOffset04 = (5 * bands) + 1;

            sampleOffset05 = (1 * bands) + (1 * rowStride) + 1;
            sampleOffset06 = (4 * bands) + (1 * rowStride) + 1;
            sampleOffset07 = (0) + (2 * rowStride) + 1;
            sampleOffset08 = (2 * bands) + (2 * rowStride) + 1;

            sampleOffset09 = (3 * bands) + (2 * rowStride) + 1;
            sampleOffset10 = (5 * bands) + (2 * rowStride) + 1;
            sampleOffset11 = (0) + (3 * rowStride) + 1;
            sampleOffset12 = (2 * bands) + (3 * rowStride) + 1;

            sampleOffset13 = (3 * bands) + (3 * rowStride) + 1;
            sampleOffset14 = (5 * bands) + (3 * rowStride) + 1;
            sampleOffset15 = (1 * bands) + (4 * rowStride) + 1;
            sampleOffset16 = (4 * bands) + (4 * rowStride) + 1;

            sampleOffset17 = (0) + (5 * rowStride) + 1;
            sampleOffset18 = (2 * bands) + (5 * rowStride) + 1;
            sampleOffset19 = (3 * bands) + (5 * rowStride) + 1;
            sampleOffset20 = (5 * bands) + (5 * rowStride) + 1;

            sampleOffset21 = (4 * bands);
            sampleOffset22 = (1 * rowStride);
            sampleOffset23 = (2 * bands) + (1 * rowStride);
            sampleOffset24 = (4 * bands) + (2 * rowStride);

            sampleOffset25 = (1 * bands) + (3 * rowStride);
            sampleOffset26 = (3 * bands) + (4 * rowStride);
            sampleOffset27 = (5 * bands) + (4 * rowStride);
            sampleOffset28 = (1 * bands) + (5 * rowStride);

            sampleOffset29 = (1 * bands) + 2;
            sampleOffset30 = (3 * bands) + (1 * rowStride) + 2;
            sampleOffset31 = (5 * bands) + (1 * rowStride) + 2;
            sampleOffset32 = (1 * bands) + (2 * rowStride) + 2;

            sampleOffset33 = (4 * bands) + (3 * rowStride) + 2;
            sampleOffset34 = (0) + (4 * rowStride) + 2;
            sampleOffset35 = (2 * bands) + (4 * rowStride) + 2;
            sampleOffset36 = (4 * bands) + (5 * rowStride) + 2;
        } else if (filterPattern.equals("GGGGBRGGGGRBGGGG")) {
            sampleOffset01 = (4 * bands) + (4 * rowStride) + 1;
            sampleOffset02 = (4 * rowStride) + 1;
            sampleOffset03 = (1 * bands) + (4 * rowStride) + 1;
            sampleOffset04 = (3 * bands) + (4 * rowStride) + 1;

            sampleOffset05 = (5 * bands) + (5 * rowStride) + 1;
            sampleOffset06 = (2 * bands) + (5 * rowStride) + 1;
            sampleOffset07 = (4 * bands) + 1;
            sampleOffset08 = 1;

            sampleOffset09 = (1 * bands) + 1;
            sampleOffset10 = (3 * bands) + 1;
            sampleOffset11 = (4 * bands) + (1 * rowStride) + 1;
            sampleOffset12 = (1 * rowStride) + 1;

            sampleOffset13 = (1 * bands) + (1 * rowStride) + 1;
            sampleOffset14 = (3 * bands) + (1 * rowStride) + 1;
            sampleOffset15 = (5 * bands) + (2 * rowStride) + 1;
            sampleOffset16 = (2 * bands) + (2 * rowStride) + 1;

            sampleOffset17 = (4 * bands) + (3 * rowStride) + 1;
            sampleOffset18 = (3 * rowStride) + 1;
            sampleOffset19 = (1 * bands) + (3 * rowStride) + 1;
            sampleOffset20 = (3 * bands) + (3 * rowStride) + 1;

            sampleOffset21 = (2 * bands) + (4 * rowStride);
            sampleOffset22 = (4 * bands) + (5 * rowStride);
            sampleOffset23 = (5 * rowStride);
            sampleOffset24 = (2 * bands);

            sampleOffset25 = (5 * bands) + (1 * rowStride);
            sampleOffset26 = (1 * bands) + (2 * rowStride);
            sampleOffset27 = (3 * bands) + (2 * rowStride);
            sampleOffset28 = (5 * bands) + (3 * rowStride);

            sampleOffset29 = (5 * bands) + (4 * rowStride) + 2;
            sampleOffset30 = (1 * bands) + (5 * rowStride) + 2;
            sampleOffset31 = (3 * bands) + (5 * rowStride) + 2;
            sampleOffset32 = (5 * bands) + 2;

            sampleOffset33 = (2 * bands) + (1 * rowStride) + 2;
            sampleOffset34 = (4 * bands) + (2 * rowStride) + 2;
            sampleOffset35 = (2 * rowStride) + 2;
            sampleOffset36 = (2 * bands) + (3 * rowStride) + 2;
        }

        // Read after the offsets are set; the if chain below compares it against the DataBuffer
        // type constants.
        dataType = raster.getDataBuffer().getDataType();

        // Shared application setting. A value of 0 would make the division below throw
        // ArithmeticException.
        final int numberOfSlices = AstroPixelProcessor.threadCount;
        int linesToBeProcessed = height;
        // The added 1 makes numberOfSlices * linesPerThread greater than height, so the slices
        // cover every row even after integer division. Rounding up to a multiple of 6 keeps each
        // slice start on a tile boundary. Example: height 4000 with 8 slices gives 500 + 1 = 501,
        // remainder 3, so linesPerThread becomes 504.
        int linesPerThread = (linesToBeProcessed / numberOfSlices) + 1;
        int modRemainder = linesPerThread % 6;
        if (modRemainder != 0) {
            linesPerThread = linesPerThread + (6 - modRemainder);
        }

        // Per slice, index 0 holds the start row and index 1 the end row.
        int[][] tileDimensions = new int[numberOfSlices][2];

        for (int i = 0; i < numberOfSlices; i++) {
            // Each range is widened by 6 rows on both sides, so neighbouring ranges overlap by 12
            // rows, and the widening keeps starts on multiples of 6. With 504 lines per slice,
            // slice 0 spans -6 to 510 and slice 7 spans 3522 to 4038. The first start is negative
            // and the last end can pass height; these values are passed to the tasks unclipped.
            tileDimensions[i][0] = (i * linesPerThread) - 6;
            tileDimensions[i][1] = ((i + 1) * linesPerThread) + 6;
        }

        // Byte branch. The remaining branches repeat the same two phases with other array fields
        // and task classes, so the wait, cancel and progress logic must be kept in step across all
        // five.
        if (dataType == DataBuffer.TYPE_BYTE) {
            // getData returns the buffer's own array, not a copy, so the tasks work on the
            // raster's samples directly.
            byteData = ((DataBufferByte) (raster.getDataBuffer())).getData();

            ByteAdaptiveXTransGreenDemosaicWorker[] byteXTransGreen = new ByteAdaptiveXTransGreenDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                // Each first-phase task gets this instance, which gives it the shared offsets,
                // dimensions and array, plus its own row range. All tasks are submitted before any
                // wait begins, so slices run concurrently up to the executor's size.
                byteXTransGreen[i] = new ByteAdaptiveXTransGreenDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(byteXTransGreen[i]);
            }
                
            // Waits for the tasks in submission order. A later slice that finishes first is simply
            // collected when the loop reaches it.
            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (byteXTransGreen[threadCount].isDone() == false) {
                    try {
                        // A 1 ms poll keeps progress updates frequent without blocking on get()
                        // first.
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        // Interrupted while sleeping: every task not yet done is cancelled with
                        // interruption and the array is cleared. The method then returns null
                        // without calling cancel on this worker, so done() sees an ordinary
                        // completion.
                        if (byteXTransGreen != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (byteXTransGreen[i] != null) {
                                    if (!byteXTransGreen[i].isDone()) {
                                        byteXTransGreen[i].cancel(true);
                                    }
                                    byteXTransGreen[i] = null;
                                }
                            }
                            byteXTransGreen = null;
                        }
                        return null;
                    }
                    // Only slice 0's progress is shown, as an approximation of the whole phase. It
                    // is mapped onto 1 to 40: a task at 50 gives (int)(19.5) + 1 = 20, and at 100
                    // gives 40.
                    if (threadCount == 0) {
                        float threadSubprogress = byteXTransGreen[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.39d) + 1;
                        setProgress(progeress);
                    }
                }
                try {
                    // The task is already done here, so get() does not block. It rethrows the
                    // task's failure as ExecutionException, or throws CancellationException if the
                    // task was cancelled.
                    byteXTransGreen[threadCount].get();
                    byteXTransGreen[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    // Shows the failure under the task's class name, then cancels this worker so
                    // the isCancelled check below stops the run.
                    WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                // Reached after any of the catches above. The remaining tasks of this phase, which
                // may still be running, are cancelled before the early return.
                if (isCancelled()) {
                    if (byteXTransGreen != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (byteXTransGreen[i] != null) {
                                if ((byteXTransGreen[i].isDone() == false)) {
                                    byteXTransGreen[i].cancel(true);
                                }
                                byteXTransGreen[i] = null;
                            }
                        }
                        byteXTransGreen = null;
                    }
                    return null;

                }
            }
            // Dropping the array lets the finished tasks be collected before the second phase
            // allocates its own.
            byteXTransGreen = null;

            // The second phase is submitted only after every first-phase task has returned
            // successfully, so no task of the two phases ever runs at the same time as a task of
            // the other.
            DemosaicWorker[] byteXTransRedBlue = new DemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                byteXTransRedBlue[i] = new DemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(byteXTransRedBlue[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (byteXTransRedBlue[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (byteXTransRedBlue != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (byteXTransRedBlue[i] != null) {
                                    if (!byteXTransRedBlue[i].isDone()) {
                                        byteXTransRedBlue[i].cancel(true);
                                    }
                                    byteXTransRedBlue[i] = null;
                                }
                            }
                            byteXTransRedBlue = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = byteXTransRedBlue[threadCount].getProgress();
                        // Second-phase progress maps slice 0's 0 to 100 onto 40 to 99: a value of
                        // 50 gives (int)(29.5) + 40 = 69. The final 100 is set only after all
                        // slices finish.
                        int progeress = (int) (threadSubprogress * 0.59d) + 40;
                        setProgress(progeress);
                    }
                }
                try {
                    byteXTransRedBlue[threadCount].get();
                    byteXTransRedBlue[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    // The reported name is fixed text and does not change with the task class used
                    // in this branch.
                    WorkerErrorDialog.showWorkerError(ex, new String("ByteAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (byteXTransRedBlue != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (byteXTransRedBlue[i] != null) {
                                if ((byteXTransRedBlue[i].isDone() == false)) {
                                    byteXTransRedBlue[i].cancel(true);
                                }
                                byteXTransRedBlue[i] = null;
                            }
                        }
                        byteXTransRedBlue = null;
                    }
                    return null;
                }
            }
            byteXTransRedBlue = null;

        } else if (((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT))) {
            // Each DataBuffer subclass must be cast separately because the two types do not share
            // a getData signature.
            if (dataType == DataBuffer.TYPE_USHORT) {
                shortData = ((DataBufferUShort) (raster.getDataBuffer())).getData();
            } else if (dataType == DataBuffer.TYPE_SHORT) {
                shortData = ((DataBufferShort) (raster.getDataBuffer())).getData();
            }

            ShortAdaptiveXTransGreenDemosaicWorker[] shortXTransGreen = new ShortAdaptiveXTransGreenDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                shortXTransGreen[i] = new ShortAdaptiveXTransGreenDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(shortXTransGreen[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (shortXTransGreen[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (shortXTransGreen != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (shortXTransGreen[i] != null) {
                                    if (!shortXTransGreen[i].isDone()) {
                                        shortXTransGreen[i].cancel(true);
                                    }
                                    shortXTransGreen[i] = null;
                                }
                            }
                            shortXTransGreen = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = shortXTransGreen[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.39d) + 1;
                        setProgress(progeress);
                    }
                }
                try {
                    shortXTransGreen[threadCount].get();
                    shortXTransGreen[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (shortXTransGreen != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (shortXTransGreen[i] != null) {
                                if ((shortXTransGreen[i].isDone() == false)) {
                                    shortXTransGreen[i].cancel(true);
                                }
                                shortXTransGreen[i] = null;
                            }
                        }
                        shortXTransGreen = null;
                    }
                    return null;
                }
            }
            shortXTransGreen = null;

            // The 16-bit path uses its own class for the second phase; it is constructed and
            // awaited exactly like the other branches.
            XTransDemosaicWorker3[] shortXTransRedBlue = new XTransDemosaicWorker3[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                shortXTransRedBlue[i] = new XTransDemosaicWorker3(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(shortXTransRedBlue[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (shortXTransRedBlue[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (shortXTransRedBlue != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (shortXTransRedBlue[i] != null) {
                                    if (!shortXTransRedBlue[i].isDone()) {
                                        shortXTransRedBlue[i].cancel(true);
                                    }
                                    shortXTransRedBlue[i] = null;
                                }
                            }
                            shortXTransRedBlue = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = shortXTransRedBlue[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.59d) + 40;
                        setProgress(progeress);
                    }
                }
                try {

                    shortXTransRedBlue[threadCount].get();
                    shortXTransRedBlue[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (shortXTransRedBlue != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (shortXTransRedBlue[i] != null) {
                                if ((shortXTransRedBlue[i].isDone() == false)) {
                                    shortXTransRedBlue[i].cancel(true);
                                }
                                shortXTransRedBlue[i] = null;
                            }
                        }
                        shortXTransRedBlue = null;
                    }
                    return null;
                }
            }
            shortXTransRedBlue = null;

        } else if (dataType == DataBuffer.TYPE_INT) {
            // For 32-bit integer buffers, the clamp helpers below store results up to UINT32_MAX
            // as raw int bit patterns.
            intData = ((DataBufferInt) (raster.getDataBuffer())).getData();

            IntegerAdaptiveXTransGreenDemosaicWorker[] intXTransGreen = new IntegerAdaptiveXTransGreenDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                intXTransGreen[i] = new IntegerAdaptiveXTransGreenDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(intXTransGreen[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (intXTransGreen[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (intXTransGreen != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (intXTransGreen[i] != null) {
                                    if (!intXTransGreen[i].isDone()) {
                                        intXTransGreen[i].cancel(true);
                                    }
                                    intXTransGreen[i] = null;
                                }
                            }
                            intXTransGreen = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = intXTransGreen[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.39d) + 1;
                        setProgress(progeress);
                    }
                }
                try {

                    intXTransGreen[threadCount].get();
                    intXTransGreen[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (intXTransGreen != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (intXTransGreen[i] != null) {
                                if ((intXTransGreen[i].isDone() == false)) {
                                    intXTransGreen[i].cancel(true);
                                }
                                intXTransGreen[i] = null;
                            }
                        }
                        intXTransGreen = null;
                    }
                    return null;
                }
            }
            intXTransGreen = null;

            // Second phase for int data, with the same slice ranges as the first.
            IntegerAdaptiveXTransRedBlueDemosaicWorker[] intXTransRedBlue = new IntegerAdaptiveXTransRedBlueDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                intXTransRedBlue[i] = new IntegerAdaptiveXTransRedBlueDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(intXTransRedBlue[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (intXTransRedBlue[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (intXTransRedBlue != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (intXTransRedBlue[i] != null) {
                                    if (!intXTransRedBlue[i].isDone()) {
                                        intXTransRedBlue[i].cancel(true);
                                    }
                                    intXTransRedBlue[i] = null;
                                }
                            }
                            intXTransRedBlue = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = intXTransRedBlue[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.59d) + 40;
                        setProgress(progeress);
                    }
                }
                try {
                    intXTransRedBlue[threadCount].get();
                    intXTransRedBlue[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (intXTransRedBlue != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (intXTransRedBlue[i] != null) {
                                if ((intXTransRedBlue[i].isDone() == false)) {
                                    intXTransRedBlue[i].cancel(true);
                                }
                                intXTransRedBlue[i] = null;
                            }
                        }
                        intXTransRedBlue = null;
                    }
                    return null;
                }
            }
            intXTransRedBlue = null;

        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Float branch. The unit clamps below are the helpers that bound results to 0 to 1.
            floatData = ((DataBufferFloat) (raster.getDataBuffer())).getData();

            FloatAdaptiveXTransGreenDemosaicWorker[] floatXTransGreen = new FloatAdaptiveXTransGreenDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                floatXTransGreen[i] = new FloatAdaptiveXTransGreenDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(floatXTransGreen[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (floatXTransGreen[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (floatXTransGreen != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (floatXTransGreen[i] != null) {
                                    if (!floatXTransGreen[i].isDone()) {
                                        floatXTransGreen[i].cancel(true);
                                    }
                                    floatXTransGreen[i] = null;
                                }
                            }
                            floatXTransGreen = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = floatXTransGreen[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.39d) + 1;
                        setProgress(progeress);
                    }
                }
                try {

                    floatXTransGreen[threadCount].get();
                    floatXTransGreen[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (floatXTransGreen != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (floatXTransGreen[i] != null) {
                                if ((floatXTransGreen[i].isDone() == false)) {
                                    floatXTransGreen[i].cancel(true);
                                }
                                floatXTransGreen[i] = null;
                            }
                        }
                        floatXTransGreen = null;
                    }
                    return null;
                }
            }
            floatXTransGreen = null;

            // Second phase for float data, run only after every first-phase task has been
            // collected.
            XTransDemosaicWorker2[] floatXTransRedBlue = new XTransDemosaicWorker2[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                floatXTransRedBlue[i] = new XTransDemosaicWorker2(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(floatXTransRedBlue[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (floatXTransRedBlue[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (floatXTransRedBlue != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (floatXTransRedBlue[i] != null) {
                                    if (!floatXTransRedBlue[i].isDone()) {
                                        floatXTransRedBlue[i].cancel(true);
                                    }
                                    floatXTransRedBlue[i] = null;
                                }
                            }
                            floatXTransRedBlue = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = floatXTransRedBlue[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.59d) + 40;
                        setProgress(progeress);
                    }
                }
                try {
                    floatXTransRedBlue[threadCount].get();
                    floatXTransRedBlue[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (floatXTransRedBlue != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (floatXTransRedBlue[i] != null) {
                                if ((floatXTransRedBlue[i].isDone() == false)) {
                                    floatXTransRedBlue[i].cancel(true);
                                }
                                floatXTransRedBlue[i] = null;
                            }
                        }
                        floatXTransRedBlue = null;
                    }
                    return null;
                }
            }
            floatXTransRedBlue = null;

        } else if (dataType == DataBuffer.TYPE_DOUBLE) {
            // Double branch, the last supported buffer type.
            doubleData = ((DataBufferDouble) (raster.getDataBuffer())).getData();

            DoubleAdaptiveXTransGreenDemosaicWorker[] doubleXTransGreen = new DoubleAdaptiveXTransGreenDemosaicWorker[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                doubleXTransGreen[i] = new DoubleAdaptiveXTransGreenDemosaicWorker(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(doubleXTransGreen[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (doubleXTransGreen[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (doubleXTransGreen != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (doubleXTransGreen[i] != null) {
                                    if (!doubleXTransGreen[i].isDone()) {
                                        doubleXTransGreen[i].cancel(true);
                                    }
                                    doubleXTransGreen[i] = null;
                                }
                            }
                            doubleXTransGreen = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = doubleXTransGreen[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.39d) + 1;
                        setProgress(progeress);
                    }
                }
                try {

                    doubleXTransGreen[threadCount].get();
                    doubleXTransGreen[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (doubleXTransGreen != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (doubleXTransGreen[i] != null) {
                                if ((doubleXTransGreen[i].isDone() == false)) {
                                    doubleXTransGreen[i].cancel(true);
                                }
                                doubleXTransGreen[i] = null;
                            }
                        }
                        doubleXTransGreen = null;
                    }
                    return null;
                }
            }
            doubleXTransGreen = null;

            // Second phase for double data. Its error name and progress mapping match the other
            // branches.
            DemosaicWorker2[] doubleXTransRedBlue = new DemosaicWorker2[numberOfSlices];
            for (int i = 0; i < numberOfSlices; i++) {
                doubleXTransRedBlue[i] = new DemosaicWorker2(XTransDemosaicWorker.this, tileDimensions[i][0], tileDimensions[i][1]);
                AstroPixelProcessor.executorA.submit(doubleXTransRedBlue[i]);
            }

            for (int threadCount = 0; threadCount < numberOfSlices; threadCount++) {
                while (doubleXTransRedBlue[threadCount].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        if (doubleXTransRedBlue != null) {
                            for (int i = 0; i < numberOfSlices; ++i) {
                                if (doubleXTransRedBlue[i] != null) {
                                    if (!doubleXTransRedBlue[i].isDone()) {
                                        doubleXTransRedBlue[i].cancel(true);
                                    }
                                    doubleXTransRedBlue[i] = null;
                                }
                            }
                            doubleXTransRedBlue = null;
                        }
                        return null;
                    }
                    if (threadCount == 0) {
                        float threadSubprogress = doubleXTransRedBlue[threadCount].getProgress();
                        int progeress = (int) (threadSubprogress * 0.59d) + 40;
                        setProgress(progeress);
                    }
                }
                try {

                    doubleXTransRedBlue[threadCount].get();
                    doubleXTransRedBlue[threadCount] = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("DoubleAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (doubleXTransRedBlue != null) {
                        for (int i = 0; i < numberOfSlices; ++i) {
                            if (doubleXTransRedBlue[i] != null) {
                                if ((doubleXTransRedBlue[i].isDone() == false)) {
                                    doubleXTransRedBlue[i].cancel(true);
                                }
                                doubleXTransRedBlue[i] = null;
                            }
                        }
                        doubleXTransRedBlue = null;
                    }
                    return null;
                }
            }
            doubleXTransRedBlue = null;

        } else {
            cancel(true);
        }

        // Catches cancellation requested from outside while the last phase was being collected.
        if (isCancelled()) {
            return null;
        }

        // Only this object's references are dropped. The raster still owns its buffer, so any
        // results written through these arrays stay in it.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        if (isCancelled()) {
            return null;
        }

        // Set only when both phases completed for a supported type.
        setProgress(100);

        return null;
    }

    /**
     * Runs after the background run ends, on the Swing event thread by SwingWorker contract. get()
     * reports an exception thrown by runDemosaic through the error dialog; interruption and
     * cancellation end quietly. The references are released afterwards on every path, so the
     * instance cannot be run again usefully.
     */
    @Override
    public void done() {
        
        try {

            get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("DemosaicAdaptiveXTrans"));
        } catch (java.util.concurrent.CancellationException e) {
        }

        
        raster = null;
        filterPattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    /**
     * Limits a value to 0 to 255 before the narrowing cast, which goes through int and truncates
     * toward zero; 12.9 gives 12. A result of 255 is stored as the signed byte -1, the same bit
     * pattern as unsigned 255. NaN fails both comparisons and casts to 0.
     */
    static byte clampToByte(double value) {
        if (value > (UINT8_MAX)) {
            value = UINT8_MAX;
        }
        if (value < 0d) {
            value = 0d;
        }
        return (byte) value;
    }

    /**
     * Limits a value to 0 to 65535, then casts. Values above 32767 become negative shorts with the
     * unsigned bit pattern, so 65535 becomes -1. NaN casts to 0.
     */
    static short clampToShort(double value) {
        if (value > (UINT16_MAX)) {
            value = UINT16_MAX;
        }
        if (value < 0d) {
            value = 0d;
        }
        return (short) value;
    }

    /**
     * Limits a value to 0 to 4294967295 and casts through long. A direct double-to-int cast would
     * saturate at Integer.MAX_VALUE, while the long step wraps: 3.0e9 becomes 3000000000L and then
     * the int -1294967296, which has the unsigned bit pattern.
     */
    static int clampToInt(double value) {
        if (value > (UINT32_MAX)) {
            value = UINT32_MAX;
        }
        if (value < 0d) {
            value = 0d;
        }
        return (int) (long) value;
    }

    /**
     * Limits a value to the range 0 to 1 and narrows it to float. NaN fails both comparisons and
     * passes through as NaN.
     */
    static float clampToUnitFloat(double value) {
        if (value > 1.0d) {
            value = 1.0d;
        }
        if (value < 0d) {
            value = 0d;
        }
        return (float) value;
    }

    /**
     * Same bounds as the float version, returned as a double; NaN is returned unchanged.
     */
    static double clampToUnit(double value) {
        if (value > 1.0d) {
            value = 1.0d;
        }
        if (value < 0d) {
            value = 0d;
        }
        return value;
    }

    /**
     * Clamps an int to the range 0 to limit, testing the upper bound first. With a negative limit
     * the value becomes that limit and is then raised to 0, so the result is 0. A limit above 127
     * yields negative bytes with the unsigned bit pattern.
     */
    private static byte clampToByteLimit(int value, short limit) {
        if (value > (limit)) {
            value = limit;
        }
        if (value < 0) {
            value = 0;
        }
        return (byte) value;
    }

    /**
     * Same order of tests as the byte version, with an int limit; results above 32767 wrap to
     * negative shorts with the unsigned bit pattern.
     */
    private static short clampToShortLimit(int value, int limit) {
        if (value > (limit)) {
            value = limit;
        }
        if (value < 0) {
            value = 0;
        }
        return (short) value;
    }

    /**
     * Takes a long, so limits up to UINT32_MAX fit; the final cast keeps the low 32 bits, so
     * 4294967295 becomes -1.
     */
    private static int clampToIntLimit(long value, long limit) {
        if (value > (limit)) {
            value = limit;
        }
        if (value < 0L) {
            value = 0L;
        }
        return (int) value;
    }

    /**
     * The float value is widened to double for the comparison, and the limit is narrowed to float
     * only when it is assigned. NaN fails both tests and is returned unchanged.
     */
    private static float clampFloatLimit(float value, double limit) {
        if (value > (limit)) {
            value = (float) limit;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Clamps to the range 0 to limit with the upper test first, so a negative limit also yields 0;
     * NaN is returned unchanged.
     */
    private static double clampDoubleLimit(double value, double limit) {
        if (value > (limit)) {
            value = limit;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * SwingWorker entry point on the worker thread. All work is in runDemosaic, and its null
     * result is what done() retrieves through get().
     */
    @Override
    protected Object doInBackground() {
        return runDemosaic();
    }
}
