/*
 * Runnable posted to the event thread before background neutralization; it stores the message in
 * the shared status text and appends it to the log.
 */
package unnamed;

class LightPollutionCalibrateLogger implements Runnable {
    final LightPollutionModelWorker worker;
    LightPollutionCalibrateLogger(LightPollutionModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="calibrating background using model values..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
