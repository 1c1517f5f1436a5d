package unnamed;

/**
 * Places the newly created preview filter panel in the preview area.
 */
class ResetPreviewPanelTask implements Runnable {
    final PreviewFilterWorker worker;

    ResetPreviewPanelTask(PreviewFilterWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // the panel is (re)placed in the preview area
        if (PreviewFilterWorker.previewModel != null && IntegrationController.previewImagePanel != null) {
            // Skipped while the panel or the preview area is null. Clearing the area first keeps
            // only the new panel in it.
            IntegrationController.previewImagePanel.removeAll();
            IntegrationController.previewImagePanel.add(PreviewFilterWorker.previewModel);
            IntegrationController.previewImagePanel.revalidate();
            IntegrationController.previewImagePanel.repaint();
        }
    }
}
