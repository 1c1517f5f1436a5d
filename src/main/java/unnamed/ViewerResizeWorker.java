/*
 * Keeps the OpenGL viewer's zoom and scroll position across a frame resize. The constructor, run
 * on the thread that creates the worker, saves the zoom and scroll fractions unless a restore is
 * already pending, removes both scroll bars and sets restoreInProgress. The background task waits
 * 250 ms and then, on the event thread, restores the zoom, adds the bars back, sets the sync flags
 * and redraws the canvas. While restoreInProgress stays true, each new worker in a burst of
 * resizes keeps the values saved by the first one.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ViewerResizeWorker extends SwingWorker {
    
    /**
     * Static, so the worker that finally restores uses the zoom saved by the first worker of a
     * burst.
     */
    private static double pendingValue;
    
    public ViewerResizeWorker() {
        if (!IntegrationController.restoreInProgress) {
            // remember zoom and scroll position from before the resize
            pendingValue = IntegrationController.zoomFactor; 
            if (ImageCanvas.active) {
                // Fraction of the scrollable range: value 200, maximum 1200 and visible 400 give
                // 200/800=0.25. When maximum equals visible the result is 0/0, which is NaN.
                IntegrationController.scrollFractionX = (double)AstroPixelProcessor.glHorizontalBar.getValue() / (AstroPixelProcessor.glHorizontalBar.getMaximum()-AstroPixelProcessor.glHorizontalBar.getVisibleAmount());
                IntegrationController.scrollFractionY = (double)AstroPixelProcessor.glVerticalBar.getValue() / (AstroPixelProcessor.glVerticalBar.getMaximum()-AstroPixelProcessor.glVerticalBar.getVisibleAmount());
            }
            // A NaN fraction is replaced by 0.5, the centre.
            if (Double.isNaN(IntegrationController.scrollFractionX)) IntegrationController.scrollFractionX = 0.5;
            if (Double.isNaN(IntegrationController.scrollFractionY)) IntegrationController.scrollFractionY = 0.5;
        }
        AstroPixelProcessor.openGlViewerFrame.remove(AstroPixelProcessor.glHorizontalBar);
        AstroPixelProcessor.openGlViewerFrame.remove(AstroPixelProcessor.glVerticalBar);
        AstroPixelProcessor.openGlViewerFrame.revalidate();
        AstroPixelProcessor.openGlViewerFrame.repaint();
        IntegrationController.restoreInProgress = true;
    }
    
    protected Void restoreScrollbars() {
            
        try {
            Thread.sleep(250); // to allow window resize to finish
        } catch (InterruptedException interruptedException) {
            // An interrupt means a newer resize cancelled this worker; cancelling marks it so the
            // check below returns.
            cancel(true);
        }

        if (isCancelled()) return null;

        SwingUtilities.invokeLater(() -> {
            // Checked again on the event thread because a newer resize can cancel this worker
            // after its sleep ends; a cancelled worker leaves the bars for the next worker to add
            // back.
            if (isCancelled()) return;
            IntegrationController.zoomFactor = pendingValue;
            IntegrationController.viewerReady = true;
            IntegrationController.restoreInProgress = false;
            IntegrationController.scrollSyncPending = true;
            AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glVerticalBar, BorderLayout.EAST);
            AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glHorizontalBar, BorderLayout.SOUTH);
            AstroPixelProcessor.openGlViewerFrame.revalidate();
            AstroPixelProcessor.openGlViewerFrame.repaint();
            IntegrationController.imageCanvas.display();
        });

        return null;        
    }

    @Override
    protected Object doInBackground() {
        return restoreScrollbars();
    }
}
