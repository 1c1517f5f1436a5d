/*
 * A Runnable that saves the image viewer mode through PreferencesManager; the toggle listener
 * queues it last.
 */
package com.dalrivio.astropixelprocessor;

class ViewerRedrawJob implements Runnable {
    final ImageViewerToggleListener processor;

    ViewerRedrawJob(ImageViewerToggleListener p) {
        this.processor = p;
    }

    @Override
    public void run() {
        PreferencesManager.saveImageViewerMode();
    }
}
