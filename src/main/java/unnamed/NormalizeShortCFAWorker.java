package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multithreaded CFA worker for normalizing short (ushort) pixels
 *
 */
class NormalizeShortCFAWorker extends SwingWorker {

    /**
     * Workers get disjoint row ranges, so no two of them write the same entry of the shared
     * shortData.
     */
    private int startRow;
    private int endRow;
    final NormalizeCfaTask owner;

    /**
     * Construct the thread class for normalizing color channel data
     */
    public NormalizeShortCFAWorker(NormalizeCfaTask owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * The result is capped at 65535. The cast to short keeps the 16-bit pattern, so 40000 is
     * stored as a negative short and read back as 40000 through the mask.
     */
    private short scaleSample(short sample, double factor) {
            // the sample is read as an unsigned 16-bit value
            int result = (int) (((sample & 0xffff) - owner.blackLevel) * factor + owner.outputOffset);
            if (result < 0) result = 0;
            if (result > 65535) result = 65535;
            return (short) result;
    }

    // apply the white-balance multipliers to each CFA sample in the row range
    protected Void normalizeRows() {
        for (int row = startRow; row < endRow; row++) {
            int index = row * owner.rowStride;
            // Picks the pattern row. With patternSize 2, row 3 and column 5 read entry (3 % 2) * 2
            // + 5 % 2 = 3.
            int chanBase = (row % owner.patternSize) * owner.patternSize;

            for (int col = 0; col < owner.width; col++) {
                int chan = owner.patternIndices[chanBase + col % owner.patternSize];
                // index + chan selects the one sample of this pixel that matches its CFA channel,
                // and the other two are left as they are. A chan outside 0 to 2 leaves the pixel
                // untouched.
                if (chan == 0) owner.shortData[index + chan] = scaleSample(owner.shortData[index + chan], owner.wbMultipliers[0]);
                else if (chan == 1) owner.shortData[index + chan] = scaleSample(owner.shortData[index + chan], owner.avgGreenMultiplier);
                else if (chan == 2) owner.shortData[index + chan] = scaleSample(owner.shortData[index + chan], owner.wbMultipliers[3]);

                index += owner.channels;
            }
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
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeShortCFAWorker"));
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
