/*
 * Event-thread step posted before a zoom-in animates. The panel takes its final `targetWidth` by
 * `targetHeight` size up front, and the scroll bars are set to the current markers so the view
 * does not jump. Clearing `skipPaint` lets the worker begin its frames.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;

class ZoomStartUpdate implements Runnable {
    final ZoomWorker worker;

    ZoomStartUpdate(ZoomWorker worker) {
        this.worker=worker;
    }
    public void run(){
        worker.viewer.viewportSize = new Dimension(worker.targetWidth,worker.targetHeight);
        IntegrationController.imagePanel.setPreferredSize(worker.viewer.viewportSize);
        IntegrationController.imagePanel.revalidate();
        IntegrationController.imagePanel.repaint();
        AstroPixelProcessor.cpuHorizontalBar.setValue(worker.viewer.markerX);
        AstroPixelProcessor.cpuVerticalBar.setValue(worker.viewer.markerY);
        worker.viewer.skipPaint=false;
    }
}
