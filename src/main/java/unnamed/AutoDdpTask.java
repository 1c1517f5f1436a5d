package unnamed;

/**
 * Auto DDP (tagged frame): shows the full-range white point and gamma 1.0 in the panel.
 */
class AutoDdpTask implements Runnable {
    final PreviewFilterWorker worker;

    AutoDdpTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // white point and gamma the filter worked out; the flag is cleared once the panel shows them
        if (PreviewFilterWorker.previewModel != null) {
            // Values come from the static fields of PreviewFilterWorker, not from worker. Both are
            // read when this runs.
            PreviewFilterWorker.previewModel.setWhitePoint(PreviewFilterWorker.whitePoint);
            PreviewFilterWorker.previewModel.setGammaCode(PreviewFilterWorker.gammaCode);
        }
        // Cleared even with no panel open, so the flag never stays set after this task.
        PreviewFilterWorker.whitePointSet = false;
    }
}
