package unnamed;

/**
 * Switches the preview filter panel off while a filter run is going.
 */
class InitPreviewPanelTask implements Runnable {
    final PreviewFilterWorker worker;

    InitPreviewPanelTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    /**
     * previewModel is static on PreviewFilterWorker; while it is null this run does nothing.
     */
    @Override
    public void run() {
        // the panel is switched off while the filter runs; done() switches it back on
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setEnabled(false);
        }
    }
}
