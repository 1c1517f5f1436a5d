package unnamed;

/**
 * Auto DDP: shows the automatic stretch (ST) in the panel.
 */
class StretchHintTask implements Runnable {
    final PreviewFilterWorker worker;

    StretchHintTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // stretch the auto DDP worked out; the flag is cleared once the panel shows it
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setStretch(PreviewFilterWorker.stretchParam);
        }
        // The flag is cleared even when there is no panel model, so it never stays set.
        PreviewFilterWorker.stretchHinted = false;
    }
}
