/*
 * Runs on the Swing event thread, queued by ImageViewerToggleListener, to switch display to the
 * OpenGL viewer. It stops the CPU panel and waits for it to finish rendering, then builds the GL
 * viewer, sets both OpenGL flags and colours the renderer label. It also flags the controller to
 * refresh and resynchronise scrolling. Preview filtering then restarts for any stashed frame, in
 * the same way as the disable task.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;

import unnamed.ImageViewers;
import unnamed.IntegrationController;
import unnamed.PreviewFilterWorker;

class EnableOpenGlViewerTask implements Runnable {
    final ImageViewerToggleListener processor;

    EnableOpenGlViewerTask(ImageViewerToggleListener toggleListener) {
        this.processor = toggleListener;
    }

    @Override
    public void run() {
        // Setting running to false asks the CPU panel to stop; the loop below only ends once the
        // panel reports stopped.
        if (IntegrationController.imagePanel != null) {
            IntegrationController.imagePanel.running = false;

            // wait until the current canvas has stopped rendering
            while (!IntegrationController.imagePanel.stopped) {
                // An interrupt is swallowed and polling continues every 10 ms with no timeout, so
                // the event thread is held until stopped becomes true.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
        }

        ImageViewers.createGlViewer();
        AstroPixelProcessor.openGlViewerEnabled = true;
        // Unlike the disable task, this sets openGlViewerPending to true; the toggle listener
        // queues no further enable while this flag or openGlViewerEnabled is set.
        AstroPixelProcessor.openGlViewerPending = true;
        ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
        AstroPixelProcessor.rendererLabel.setForeground(AstroPixelProcessor.enabledColor);
        AstroPixelProcessor.rendererLabel.setBackground(new Color(20, 20, 20));
        AstroPixelProcessor.rendererLabel.repaint();
        IntegrationController.viewerNeedsUpdate = true;
        IntegrationController.scrollSyncPending = true;
        // A worker is restarted only when a frame was stashed. A finished worker is replaced
        // directly; a running one is cancelled with interrupt and detached from its own listener
        // first.
        if (IntegrationController.previewFilterWorker == null) {
            if (AstroPixelProcessor.pendingFrame != null) {
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            }
        } else if (AstroPixelProcessor.pendingFrame != null) {
            if (IntegrationController.previewFilterWorker.isDone()) {
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            } else if (!IntegrationController.previewFilterWorker.isDone()) {
                IntegrationController.previewFilterWorker.cancel(true);
                IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            }
        }

        AstroPixelProcessor.pendingImageFile = null;
        AstroPixelProcessor.pendingFrame = null;
    }
}
