/*
 * Saves the preview's zoom factor and scroll position when created, then after a 250 ms pause in
 * the background writes the zoom back and sets the previewReady and scrollSyncPending flags in
 * IntegrationController. restoreInProgress links instances that overlap. While it is set, new
 * instances keep the first saved state instead of overwriting it, and restoreState clears it at
 * the end.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

public class PreviewRestoreWorker extends SwingWorker {
    /**
     * Static, so it is shared by every instance and holds the zoom from the first instance of a
     * restore run.
     */
    private static double savedZoom;

    protected Void restoreState() {
        // Short delay before restoring.
        try {
            Thread.sleep(250);
        }
        catch(InterruptedException e) {
            cancel(true);
        }
        // A cancelled restore returns here and leaves restoreInProgress set.
        if(isCancelled()) return null;
        IntegrationController.zoomFactor = savedZoom;
        IntegrationController.previewReady = true;
        IntegrationController.scrollSyncPending = true;
        IntegrationController.restoreInProgress = false;
        return null;
    }

    public PreviewRestoreWorker() {
        if(!IntegrationController.restoreInProgress) {
            savedZoom = IntegrationController.zoomFactor;
            if(IntegrationController.imagePanel.renderedImage != null) {
                // Scroll position relative to the scroll range (max - visible).
                IntegrationController.scrollFractionX = (double) AstroPixelProcessor.cpuHorizontalBar.getValue()
                        / (AstroPixelProcessor.cpuHorizontalBar.getMaximum() - AstroPixelProcessor.cpuHorizontalBar.getVisibleAmount());
                IntegrationController.scrollFractionY = (double) AstroPixelProcessor.cpuVerticalBar.getValue()
                        / (AstroPixelProcessor.cpuVerticalBar.getMaximum() - AstroPixelProcessor.cpuVerticalBar.getVisibleAmount());
            }

            // A zero scroll range gives 0 / 0 = NaN, which falls back to the centre.
            if (Double.isNaN(IntegrationController.scrollFractionX)) IntegrationController.scrollFractionX = 0.5;
            if (Double.isNaN(IntegrationController.scrollFractionY)) IntegrationController.scrollFractionY = 0.5;
        }
        IntegrationController.restoreInProgress = true;
    }

    @Override
    protected Object doInBackground() {
        return restoreState();
    }
}
