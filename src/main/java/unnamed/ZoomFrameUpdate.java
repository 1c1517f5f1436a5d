package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Event-thread step for one animation frame; repaints and scrolls without resizing the panel.
 */
class ZoomFrameUpdate implements Runnable {
    final ZoomWorker worker;

    ZoomFrameUpdate(ZoomWorker worker) {
        this.worker=worker;
    }
    public void run(){
        IntegrationController.viewerPanel.repaint();
        AstroPixelProcessor.horizontalScrollBar.setValue(worker.viewer.markerX);
        AstroPixelProcessor.verticalScrollBar.setValue(worker.viewer.markerY);
        worker.viewer.skipPaint=false;
    }
}
