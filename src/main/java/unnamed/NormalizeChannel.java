package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multithreaded worker for normalizing a range of a plain (mono) float pixel array
 *
 */
class NormalizeChannel extends SwingWorker {

    /**
     * Workers get disjoint index ranges, so no two of them write the same entry of the shared
     * pixel array.
     */
    private int startIndex;
    private int endIndex;
    final ImageNormalizer owner;

    /**
     * Construct the thread class for normalizing the pixels startIndex (inclusive) to endIndex
     * (exclusive)
     */
    public NormalizeChannel(ImageNormalizer owner, int startIndex, int endIndex) {
        this.owner = owner;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    // normalize each pixel of the range with the factors of channel 0
    protected Void normalizePixels() {
        int mode = owner.methodIndex();
        float[] pixels = owner.pixels;
        int count = endIndex - startIndex;
        // progress is reported about every percent of the range
        int step = Math.max(1, count / 100);
        for (int i = startIndex; i < endIndex; i++) {
            // A mono array has one channel, so set 0 is always used.
            pixels[i] = owner.normalizeSample(mode, pixels[i], 0);
            if ((i - startIndex) % step == 0) {
                if (isCancelled()) return null;
                setProgress(Math.min(100, (int) (100.0 * (i - startIndex) / count)));
            }
        }
        // Also reached for an empty range, where the loop never runs.
        setProgress(100);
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
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeChannel"));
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
        return normalizePixels();
    }
}
