package unnamed;

/**
 * No stretch preset (tagged frame): shows black point 0 in the panel.
 */
class NoStretchPanelProgressTask implements Runnable {
    final PreviewFilterWorker worker;

    NoStretchPanelProgressTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // black point the filter worked out; the flag is cleared once the panel shows it
        if (PreviewFilterWorker.previewModel != null) {
            // The panel is updated only when a model exists. The flag is cleared either way, so it
            // never stays set.
            PreviewFilterWorker.previewModel.setBlackPoint(PreviewFilterWorker.blackPoint);
        }
        PreviewFilterWorker.blackPointSet = false;
    }
}
