package unnamed;

/**
 * Switches the preview filter panel back on after a filter run.
 */
class SetEnabledPanelTask implements Runnable {
    final PreviewFilterWorker worker;

    SetEnabledPanelTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setEnabled(true);
        }
    }
}
