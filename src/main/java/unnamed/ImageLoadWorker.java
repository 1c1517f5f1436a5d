package unnamed;

import javax.swing.SwingWorker;

/**
 * Keeps the listener's selection flag raised for the duration of one click interval.
 */
class ImageLoadWorker extends SwingWorker {

    public ImageLoadWorker(FileListMouseListener finder) {
        this.finder = finder;
    }

    /**
     * Raises the flag, sleeps for the click interval and lowers it again.
     * When interrupted, returns at once and leaves the flag raised.
     *
     * @return the value null
     */
    protected Void holdBusyFlag() {
        finder.selectionArmed = true;
        try {
            // Thread.sleep takes milliseconds, so clickInterval is in milliseconds.
            Thread.sleep(finder.clickInterval);
        } catch (InterruptedException ex) {
            return null;
        }
        finder.selectionArmed = false;
        return null;
    }

    @Override
    protected Object doInBackground() {
        // Runs on a worker thread, so the sleep never blocks the event thread.
        return holdBusyFlag();
    }
    final FileListMouseListener finder;
}
