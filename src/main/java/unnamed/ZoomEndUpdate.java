/*
 * Event-thread step that ends a zoom-out. It gives the image panel its final `targetWidth` by
 * `targetHeight` preferred size and moves both scroll bars to the worker's markers. Clearing
 * `skipPaint` releases the worker's poll loop.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;

class ZoomEndUpdate implements Runnable {
    final ZoomWorker worker;

    ZoomEndUpdate(ZoomWorker worker) {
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
