/*
 * Runnable posted to the Swing event thread while a light-pollution model is built; it sets the
 * shared status text and appends it to the correction log.
 */
package unnamed;

class LightPollutionCalculateLogger implements Runnable {
    final LightPollutionModelWorker worker;
    LightPollutionCalculateLogger(LightPollutionModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="calculating light-pollution model from current area select boxes..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
