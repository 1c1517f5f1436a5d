package unnamed;

/**
 * Switches the preview filter panel and the save and filter options back on after a filter run
 * (the options GeneralImageLoader switched off through PreviewFilterWorker.refreshViewer(false)).
 */
class SetEnabledPanelTask implements Runnable {
    final PreviewFilterWorker worker;

    SetEnabledPanelTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // Runs SetEnabledTask(true) directly on the calling thread rather than queueing it.
        new SetEnabledTask(true).run();
    }
}
