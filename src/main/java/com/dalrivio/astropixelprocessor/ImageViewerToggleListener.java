package com.dalrivio.astropixelprocessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

import unnamed.ImageCanvas;
import unnamed.IntegrationController;
import unnamed.PreviewFilterWorker;

/**
 * Switches between the OpenGL and CPU image viewers, keeping the scroll position and the frame
 * being shown.
 */
class ImageViewerToggleListener implements ItemListener {
    final AstroPixelProcessor processor;
    ImageViewerToggleListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Window layouts are saved on the event thread before and after any switch.
        SwingUtilities.invokeLater(new ViewerRefreshJob(this));
        if (AstroPixelProcessor.viewerToggleActive) {
            // The frame shown by the preview worker is kept so the new viewer can reload it.
            AstroPixelProcessor.pendingImageFile = null;
            AstroPixelProcessor.pendingFrame = null;
            if (PreviewFilterWorker.frame != null) {
                AstroPixelProcessor.pendingImageFile = PreviewFilterWorker.imageFile;
                AstroPixelProcessor.pendingFrame = PreviewFilterWorker.frame;
            }

            // remember the relative scroll position of the current viewer
            if (AstroPixelProcessor.openGlViewerEnabled) {
                if (ImageCanvas.active) {
                    // Fraction of the scrollable range, e.g. value 300 with maximum 1000 and
                    // visible 400 gives 0.5.
                    IntegrationController.viewerCenterX = (double) AstroPixelProcessor.glHorizontalScrollBar.getValue() / (AstroPixelProcessor.glHorizontalScrollBar.getMaximum() - AstroPixelProcessor.glHorizontalScrollBar.getVisibleAmount());
                    IntegrationController.viewerCenterY = (double) AstroPixelProcessor.glVerticalScrollBar.getValue() / (AstroPixelProcessor.glVerticalScrollBar.getMaximum() - AstroPixelProcessor.glVerticalScrollBar.getVisibleAmount());
                }
            } else if (IntegrationController.imageCanvas.frameData != null) {
                IntegrationController.viewerCenterX = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue() / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum() - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                IntegrationController.viewerCenterY = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue() / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum() - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
            }

            // When maximum equals visible amount 0/0 yields NaN, so the view falls back to the
            // center.
            if (Double.isNaN(IntegrationController.viewerCenterX)) {
                IntegrationController.viewerCenterX = 0.5;
            }

            if (Double.isNaN(IntegrationController.viewerCenterY)) {
                IntegrationController.viewerCenterY = 0.5;
            }

            IntegrationController.refreshViewerState();
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // Enabling is skipped when OpenGL is already enabled or pending.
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
