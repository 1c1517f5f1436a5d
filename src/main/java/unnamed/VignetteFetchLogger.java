/*
 * Runnable posted to the event thread while select-box statistics are gathered for the vignette
 * model; it sets and appends the status line.
 */
package unnamed;

class VignetteFetchLogger implements Runnable {
    final VignetteModelWorker worker;
    VignetteFetchLogger(VignetteModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="getting background data from current area select boxes..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
