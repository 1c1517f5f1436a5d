/*
 * Runs on the Swing event thread, queued by ImageViewerToggleListener, to switch display back to
 * the CPU viewer. It builds that viewer, clears both OpenGL flags, greys the renderer label and
 * flags the controller to refresh and resynchronise scrolling. It then restarts preview filtering
 * for any frame the toggle listener stashed in pendingFrame. A worker that is still running is
 * cancelled and detached before a new one takes its place.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;

import unnamed.ImageViewers;
import unnamed.IntegrationController;
import unnamed.PreviewFilterWorker;

class DisableOpenGlViewerTask implements Runnable {
    final ImageViewerToggleListener processor;

    DisableOpenGlViewerTask(ImageViewerToggleListener toggleListener) {
        this.processor = toggleListener;
    }

    @Override
    public void run() {
        ImageViewers.createCpuViewer();
        AstroPixelProcessor.openGlViewerEnabled = false;
        AstroPixelProcessor.openGlViewerPending = false;
        ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer");
        AstroPixelProcessor.rendererLabel.setForeground(AstroPixelProcessor.disabledColor);
        AstroPixelProcessor.rendererLabel.setBackground(new Color(20, 20, 20));
        AstroPixelProcessor.rendererLabel.repaint();
        IntegrationController.viewerNeedsUpdate = true;
        IntegrationController.scrollSyncPending = true;
        // With no earlier worker, a new one starts only when a frame was stashed; if nothing was
        // stashed, nothing is resubmitted.
        if (IntegrationController.previewFilterWorker == null) {
            if (AstroPixelProcessor.pendingFrame != null) {
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            }
        } else if (AstroPixelProcessor.pendingFrame != null) {
            // A finished worker is simply replaced, so it needs no cancelling or detaching.
            if (IntegrationController.previewFilterWorker.isDone()) {
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            } else if (!IntegrationController.previewFilterWorker.isDone()) {
                // The old worker is interrupted and its self-registered listener removed, so
                // property changes from it no longer reach it once the replacement runs.
                IntegrationController.previewFilterWorker.cancel(true);
                IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(AstroPixelProcessor.pendingFrame, false, AstroPixelProcessor.pendingImageFile, false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
            }
        }

        // The frame and file were already passed to the worker's constructor, so the stash is
        // cleared and only this switch consumes it.
        AstroPixelProcessor.pendingImageFile = null;
        AstroPixelProcessor.pendingFrame = null;
    }
}
