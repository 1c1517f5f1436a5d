/*
 * Clears the viewer, then redraws it. It uses a chart relayout when the OpenGL viewer is active
 * and a scheduled layout refresh otherwise.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ClosePreviewTask implements Runnable {
    final SelectiveColorPanel dialog;

    ClosePreviewTask(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void run() {
        IntegrationController.clearViewer();

        if (AstroPixelProcessor.openGlViewerActive) {
            ChartLayoutManager.relayout(true);

        } else {
            LayoutResizeListener.scheduleRefresh(true);
        }
    }
}
