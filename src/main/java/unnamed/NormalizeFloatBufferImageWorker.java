package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Multithreaded worker for normalizing a range of the pixel-interleaved float data buffer of an
 * image
 *
 */
class NormalizeFloatBufferImageWorker extends SwingWorker {

    /**
     * Workers get disjoint ranges of the data buffer, so no two of them write the same sample.
     */
    private int startIndex;
    private int endIndex;
    final ImageNormalizer owner;

    /**
     * Construct the thread class for normalizing the samples startIndex (inclusive) to endIndex
     * (exclusive) of the buffer
     */
    public NormalizeFloatBufferImageWorker(ImageNormalizer owner, int startIndex, int endIndex) {
        this.owner = owner;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    // normalize each sample with the factors of its band; the samples of one pixel lie next to
    // each other, so sample i belongs to band i % bands
    protected Void normalizeSamples() {
        int mode = owner.methodIndex();
        float[] pixels = owner.pixels;
        // owner.pixels must be the data buffer of this same image, or the band count does not
        // match the sample layout.
        int bands = ((BufferedImage) owner.images[1]).getRaster().getNumBands();
        // one set of factors means every band uses set 0
        boolean perChannel = owner.gains.length > 1;
        int count = endIndex - startIndex;
        // About 100 progress updates and cancel checks per range. Ranges under 100 samples check
        // at every sample.
        int step = Math.max(1, count / 100);
        for (int i = startIndex; i < endIndex; i++) {
            int chan = 0;
            // Uses the absolute index, so ranges may start mid-pixel. The buffer must start at a
            // pixel with no row padding. With 3 bands, sample 7 is band 1.
            if (perChannel) chan = i % bands;
            pixels[i] = owner.normalizeSample(mode, pixels[i], chan);
            if ((i - startIndex) % step == 0) {
                if (isCancelled()) return null;
                setProgress(Math.min(100, (int) (100.0 * (i - startIndex) / count)));
            }
        }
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
            WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatBufferImageWorker"));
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
        return normalizeSamples();
    }
}
