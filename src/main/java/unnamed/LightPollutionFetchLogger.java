/*
 * Runnable posted to the event thread when select-box statistics are gathered; it sets the shared
 * status text and appends that line to the log.
 */
package unnamed;

class LightPollutionFetchLogger implements Runnable {
    final LightPollutionModelWorker worker;
    LightPollutionFetchLogger(LightPollutionModelWorker worker) {
        this.worker=worker;
    }
    @Override
    public void run() {
            CorrectionPanel.statusText="getting background data from current area select boxes..."+System.lineSeparator();
            CorrectionPanel.logArea.append(CorrectionPanel.statusText);
    }
}
