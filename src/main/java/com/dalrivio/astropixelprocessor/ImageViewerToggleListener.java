/*
 * Handles item changes from the viewer toggle by queueing work on the Swing event thread. A
 * window-layout save is always queued first and a viewer-mode save last. If OpenGL is available,
 * it also stashes the current preview frame, records the scroll position as fractions and releases
 * the viewer. It then queues the enable or disable task, which runs after this method returns and
 * reads the stash and fractions.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

import unnamed.ImageCanvas;
import unnamed.IntegrationController;
import unnamed.PreviewFilterWorker;

class ImageViewerToggleListener implements ItemListener {
    final AstroPixelProcessor processor;
    ImageViewerToggleListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        SwingUtilities.invokeLater(new ViewerRefreshJob(this));
        if (AstroPixelProcessor.openGlAvailable) {
            AstroPixelProcessor.pendingImageFile = null;
            AstroPixelProcessor.pendingFrame = null;
            // Only a frame that PreviewFilterWorker currently holds is stashed; otherwise both
            // stash fields stay null and the switch task starts no preview worker.
            if (PreviewFilterWorker.frame != null) {
                AstroPixelProcessor.pendingImageFile = PreviewFilterWorker.imageFile;
                AstroPixelProcessor.pendingFrame = PreviewFilterWorker.frame;
            }

            // remember the relative scroll position of the current viewer
            if (AstroPixelProcessor.openGlViewerEnabled) {
                if (ImageCanvas.active) {
                    // The fraction is the scroll value over the scrollable range; for example,
                    // value 250, maximum 1000 and visible amount 500 give 250/500 = 0.5. When the
                    // range is zero the value is also zero, and 0/0 gives NaN.
                    IntegrationController.scrollFractionX = (double) AstroPixelProcessor.glHorizontalBar.getValue() / (AstroPixelProcessor.glHorizontalBar.getMaximum() - AstroPixelProcessor.glHorizontalBar.getVisibleAmount());
                    IntegrationController.scrollFractionY = (double) AstroPixelProcessor.glVerticalBar.getValue() / (AstroPixelProcessor.glVerticalBar.getMaximum() - AstroPixelProcessor.glVerticalBar.getVisibleAmount());
                }
            } else if (IntegrationController.imagePanel.renderedImage != null) {
                IntegrationController.scrollFractionX = (double) AstroPixelProcessor.cpuHorizontalBar.getValue() / (AstroPixelProcessor.cpuHorizontalBar.getMaximum() - AstroPixelProcessor.cpuHorizontalBar.getVisibleAmount());
                IntegrationController.scrollFractionY = (double) AstroPixelProcessor.cpuVerticalBar.getValue() / (AstroPixelProcessor.cpuVerticalBar.getMaximum() - AstroPixelProcessor.cpuVerticalBar.getVisibleAmount());
            }

            // A NaN fraction from a zero scroll range falls back to the centre, 0.5; the Y
            // fraction below is handled the same way.
            if (Double.isNaN(IntegrationController.scrollFractionX)) {
                IntegrationController.scrollFractionX = 0.5;
            }

            if (Double.isNaN(IntegrationController.scrollFractionY)) {
                IntegrationController.scrollFractionY = 0.5;
            }

            IntegrationController.releaseViewer();
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // Selecting while an enable is pending or OpenGL is already on queues nothing, so
                // repeated selections never build a second GL viewer; deselecting always queues
                // the disable task.
                if (!AstroPixelProcessor.openGlViewerPending && !AstroPixelProcessor.openGlViewerEnabled) {
                    SwingUtilities.invokeLater(new EnableOpenGlViewerTask(this));
                }
            } else {
                SwingUtilities.invokeLater(new DisableOpenGlViewerTask(this));
            }
        }
        SwingUtilities.invokeLater(new ViewerRedrawJob( this));
    }
}
