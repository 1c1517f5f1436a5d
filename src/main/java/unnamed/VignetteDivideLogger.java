/*
 * Runnable posted to the event thread before the image is calibrated with the vignette model; it
 * sets and logs the shared status text.
 */
package unnamed;

class VignetteDivideLogger implements Runnable {
    final VignetteModelWorker worker;
    VignetteDivideLogger(VignetteModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="dividing image with vignette model..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
