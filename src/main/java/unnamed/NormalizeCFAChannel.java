package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multithreaded CFA worker for normalizing the rows of a float CFA (Bayer or X-Trans) mosaic
 *
 */
class NormalizeCFAChannel extends SwingWorker {

    /**
     * Workers get disjoint row ranges, so no two of them write the same entry of the shared
     * pixel array. The last ranges may end past the image height; rows from height on are
     * skipped.
     */
    private int startRow;
    private int endRow;
    private int width;
    private int height;
    final ImageNormalizer owner;

    /**
     * Construct the thread class for normalizing color channel data
     */
    public NormalizeCFAChannel(ImageNormalizer owner, int startRow, int endRow, int width, int height) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
    }

    // normalize each CFA sample of the row range with the factors of its colour channel
    protected Void normalizeRows() {
        int mode = owner.methodIndex();
        float[] pixels = owner.pixels;
        // The map is read as patternSize x patternSize entries: 2x2 for Bayer, 6x6 for X-Trans.
        // The label holds the CFA pattern name.
        int[] patternIndices = BayerChannelMap.channelMap(owner.label);
        int patternSize = 2;
        // Any other map length is taken as Bayer, and only its first four entries are read.
        if (patternIndices.length == 36) patternSize = 6;
        // one set of factors means every channel uses set 0
        boolean perChannel = owner.gains.length > 1;
        int lastRow = Math.min(endRow, height);
        for (int row = startRow; row < lastRow; row++) {
            // pixels is one sample per pixel, row-major, so row y starts at y * width.
            int index = row * width;
            int chanBase = (row % patternSize) * patternSize;
            for (int col = 0; col < width; col++) {
                int chan = 0;
                // X-Trans example: row 8, column 15 gives (8 % 6) * 6 + 15 % 6 = 12 + 3, so entry
                // 15.
                if (perChannel) chan = patternIndices[chanBase + col % patternSize];
                pixels[index + col] = owner.normalizeSample(mode, pixels[index + col], chan);
            }
            if (isCancelled()) return null;
            // A range starting at or past the height never enters the loop, so lastRow - startRow
            // is positive here.
            setProgress(Math.min(100, (int) (100.0 * (row - startRow + 1) / (lastRow - startRow))));
        }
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
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeCFAChannel"));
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
