/*
 * Runnable posted to the event thread before the corrected image is shown; it sets the shared
 * status text and appends it to the log.
 */
package unnamed;

class LightPollutionSendLogger implements Runnable {
    final LightPollutionModelWorker worker;
    LightPollutionSendLogger(LightPollutionModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="sending calibrated image to image viewer..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
