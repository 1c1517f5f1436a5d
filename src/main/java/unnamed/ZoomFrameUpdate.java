/*
 * Event-thread step for one animation frame: repaint at the current zoom and move the scroll bars
 * to the frame's markers. Clearing `skipPaint` lets the worker compute the next frame.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ZoomFrameUpdate implements Runnable {
    final ZoomWorker worker;

    ZoomFrameUpdate(ZoomWorker worker) {
        this.worker=worker;
    }
    public void run(){
        IntegrationController.imagePanel.repaint();
        AstroPixelProcessor.cpuHorizontalBar.setValue(worker.viewer.markerX);
        AstroPixelProcessor.cpuVerticalBar.setValue(worker.viewer.markerY);
        worker.viewer.skipPaint=false;
    }
}
