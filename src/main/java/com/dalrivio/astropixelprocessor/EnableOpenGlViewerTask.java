package com.dalrivio.astropixelprocessor;

import java.awt.Color;

import unnamed.ImageViewers;
import unnamed.IntegrationController;
import unnamed.PreviewFilterWorker;

/**
 * Replaces the image viewer with the OpenGL viewer and reloads any pending frame into it.
 */
class EnableOpenGlViewerTask implements Runnable {
    final ImageViewerToggleListener processor;

    EnableOpenGlViewerTask(ImageViewerToggleListener toggleListener) {
        this.processor = toggleListener;
    }

    @Override
    public void run() {
        if (IntegrationController.imageCanvas != null) {
            // Stops the current canvas from rendering before the new viewer is created.
            IntegrationController.imageCanvas.renderingEnabled = false;

            // wait until the current canvas has stopped rendering
            while (!IntegrationController.imageCanvas.initialized) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
        }

        ImageViewers.createGlViewer();
        AstroPixelProcessor.openGlViewerEnabled = true;
        AstroPixelProcessor.openGlViewerPending = true;
        ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
        AstroPixelProcessor.viewerStatusLabel.setForeground(AstroPixelProcessor.enabledColor);
        AstroPixelProcessor.viewerStatusLabel.setBackground(new Color(20, 20, 20));
        AstroPixelProcessor.viewerStatusLabel.repaint();
        IntegrationController.viewerNeedsUpdate = true;
        IntegrationController.redrawRequested = true;
        // With no earlier preview a new one starts only if a frame is pending.
        if (IntegrationController.previewTask == null) {
            if (AstroPixelProcessor.pendingFrame != null) {
                IntegrationController.previewTask = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewTask.addPropertyChangeListener(IntegrationController.previewTask);
                IntegrationController.previewPool.submit(IntegrationController.previewTask);
            }
        } else if (AstroPixelProcessor.pendingFrame != null) {
            if (IntegrationController.previewTask.isDone()) {
                IntegrationController.previewTask = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewTask.addPropertyChangeListener(IntegrationController.previewTask);
                IntegrationController.previewPool.submit(IntegrationController.previewTask);
            } else if (!IntegrationController.previewTask.isDone()) {
                // A running preview is cancelled and detached from its own listener so it cannot
                // report into the new viewer.
                IntegrationController.previewTask.cancel(true);
                IntegrationController.previewTask.removePropertyChangeListener(IntegrationController.previewTask);
                IntegrationController.previewTask = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewTask.addPropertyChangeListener(IntegrationController.previewTask);
                IntegrationController.previewPool.submit(IntegrationController.previewTask);
            }
        }

        // Pending state is cleared so a later toggle cannot reload a stale frame.
        AstroPixelProcessor.pendingImageFile = null;
        AstroPixelProcessor.pendingFrame = null;
    }
}
