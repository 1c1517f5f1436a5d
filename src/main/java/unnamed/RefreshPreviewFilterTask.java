package unnamed;

/**
 * Places the preview filter panel rebuilt for a new data range in the preview area, where it replaces the old one.
 */
class RefreshPreviewFilterTask implements Runnable {
    final PreviewFilterWorker worker;

    RefreshPreviewFilterTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // the panel is (re)placed in the preview area
        if (PreviewFilterWorker.previewModel != null && IntegrationController.previewImagePanel != null) {
            // If either field is null the swap is skipped and the old panel stays. removeAll comes
            // first so the area holds a single panel.
            IntegrationController.previewImagePanel.removeAll();
            IntegrationController.previewImagePanel.add(PreviewFilterWorker.previewModel);
            IntegrationController.previewImagePanel.revalidate();
            IntegrationController.previewImagePanel.repaint();
        }
    }
}
