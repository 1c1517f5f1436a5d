package unnamed;

/**
 * Correction model: shows the black point from the correction table in the panel.
 */
class PreviewApplyTask implements Runnable {
    final PreviewFilterWorker worker;

    PreviewApplyTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // black point the filter worked out; the flag is cleared once the panel shows it
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setBlackPoint(PreviewFilterWorker.blackPoint);
        }
        // Clears blackPointSet even when no panel exists, so a missing panel never leaves the flag
        // raised.
        PreviewFilterWorker.blackPointSet = false;
    }
}
