/*
 * A Runnable that saves window layouts through PreferencesManager; the viewer toggle listener
 * queues it first on every item change.
 */
package com.dalrivio.astropixelprocessor;

class ViewerRefreshJob implements Runnable {
    final ImageViewerToggleListener toggleListener;

    ViewerRefreshJob(ImageViewerToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public void run() {
        PreferencesManager.saveWindowLayouts();
    }
}
