package unnamed;

/**
 * Auto DDP: shows the automatic base (BA) in the panel.
 */
class PedestalTask implements Runnable {
    final PreviewFilterWorker worker;

    PedestalTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // base the auto DDP worked out; the flag is cleared once the panel shows it
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setPedestal(PreviewFilterWorker.pedestalValue);
        }
        PreviewFilterWorker.pedestalSet = false;
    }
}
