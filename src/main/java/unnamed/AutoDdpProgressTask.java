package unnamed;

/**
 * Auto DDP (tagged frame): shows the automatic black point in the panel.
 */
class AutoDdpProgressTask implements Runnable {
    final PreviewFilterWorker worker;

    AutoDdpProgressTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // black point the filter worked out; the flag is cleared once the panel shows it
        if (PreviewFilterWorker.previewModel != null) {
            // Reads the static fields of PreviewFilterWorker, not worker. It shows whatever they
            // hold when this runs.
            PreviewFilterWorker.previewModel.setBlackPoint(PreviewFilterWorker.blackPoint);
        }
        // Cleared even when no panel is open, so the flag does not stay set.
        PreviewFilterWorker.blackPointSet = false;
    }
}
