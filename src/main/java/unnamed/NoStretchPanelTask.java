package unnamed;

/**
 * No stretch preset (tagged frame): shows the full-range white point and gamma 1.0 in the panel.
 */
class NoStretchPanelTask implements Runnable {
    final PreviewFilterWorker worker;

    NoStretchPanelTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // white point and gamma the filter worked out; the flag is cleared once the panel shows them
        if (PreviewFilterWorker.previewModel != null) {
            // Both values go to the panel together. The flag is cleared even without a model, so
            // it never stays set.
            PreviewFilterWorker.previewModel.setWhitePoint(PreviewFilterWorker.whitePoint);
            PreviewFilterWorker.previewModel.setGammaCode(PreviewFilterWorker.gammaCode);
        }
        PreviewFilterWorker.whitePointSet = false;
    }
}
