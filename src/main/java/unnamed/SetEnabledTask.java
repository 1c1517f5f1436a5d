package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Switches the preview save and filter options on or off (PreviewFilterWorker.refreshViewer):
 * off while another job shows its result through the preview filter, on again when a filter run
 * ends, after which the active viewer is redrawn.
 */
class SetEnabledTask implements Runnable {
    final boolean enabled;

    SetEnabledTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        PreviewFilterWorker.saveButton.setEnabled(enabled);
        PreviewFilterWorker.stretchCheck.setEnabled(enabled);
        PreviewFilterWorker.neutralizeCheck.setEnabled(enabled);
        PreviewFilterWorker.invertCheck.setEnabled(enabled);
        // The preview model can be null, so it is switched only when it exists.
        if (PreviewFilterWorker.previewModel != null) {
            PreviewFilterWorker.previewModel.setEnabled(enabled);
        }
        // The viewer is redrawn only when switching on. The OpenGL canvas is used only when its
        // viewer is both active and available, otherwise the Swing panel; if the chosen one is
        // null, nothing is redrawn.
        if (enabled) {
            if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                if (IntegrationController.imageCanvas != null) {
                    IntegrationController.imageCanvas.display();
                }
            } else if (IntegrationController.imagePanel != null) {
                IntegrationController.imagePanel.repaint();
            }
        }
    }
}
