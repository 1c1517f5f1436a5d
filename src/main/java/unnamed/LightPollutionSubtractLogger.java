/*
 * Runnable posted to the event thread before the model calibration step; it sets the shared status
 * text and appends that line.
 */
package unnamed;

class LightPollutionSubtractLogger implements Runnable {
    final LightPollutionModelWorker worker;
    LightPollutionSubtractLogger(LightPollutionModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="subtracting model from image..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
