/*
 * Runnable posted to the event thread before the vignette model fit starts; it sets the shared
 * status text and appends it to the log.
 */
package unnamed;

class VignetteCalculateLogger implements Runnable {
    final VignetteModelWorker worker;
    VignetteCalculateLogger(VignetteModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="calculating vignette model from current area select boxes..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
