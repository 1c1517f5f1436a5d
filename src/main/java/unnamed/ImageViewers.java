/*
 * Switches the image display between an OpenGL canvas and a CPU panel inside a scroll pane, both
 * kept in shared static fields. Each create method first tears down the other viewer when its
 * component exists: it removes listeners, drops the scroll bar and component references, and
 * disposes that viewer's frame. It then sets viewerReady and scrollSyncPending so the new viewer
 * picks up the scroll position, builds the frame through WindowLayout, wires the scroll bars and
 * resize listeners, and shows the frame. showImage always builds a fresh CPU viewer and gives it
 * the image, first converting float data to unsigned short on a background worker.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.WindowLayout;
import com.jogamp.opengl.GLCapabilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Scrollbar;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Holds only static methods that act on shared viewer state.
 */
public class ImageViewers {

    // builds the OpenGL image viewer, tearing down the CPU viewer first
    public static void createGlViewer() {

        // Each log entry is appended to the shared log text and ends with the platform line
        // separator.
        AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: creating OpenGL image viewer..." + System.lineSeparator();

        // A non-null imagePanel marks an existing CPU viewer; the panel was registered as its own
        // mouse, motion and wheel listener in createCpuViewer, so those three registrations are
        // undone here.
        if (IntegrationController.imagePanel != null) {
            IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);

             // The shared mouse handler is removed only while ImageMouseHandler.enabled is set.
             if (ImageMouseHandler.enabled) {
                 IntegrationController.imagePanel.removeMouseListener(IntegrationController.imageMouseHandler);
                 IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imageMouseHandler);
             }
            // The CPU bars are assumed non-null here because createCpuViewer sets them together
            // with imagePanel; their listener is removed before the references are dropped.
            AstroPixelProcessor.cpuHorizontalBar.removeAdjustmentListener(IntegrationController.scrollBarAdjustmentListener);
            AstroPixelProcessor.cpuVerticalBar.removeAdjustmentListener(IntegrationController.scrollBarAdjustmentListener);
            // Components are removed before the frame is disposed, so the shared header panel can
            // be added to the new frame.
            AstroPixelProcessor.viewerFrame.removeAll();
            AstroPixelProcessor.cpuHorizontalBar = null;
            AstroPixelProcessor.cpuVerticalBar = null;
            AstroPixelProcessor.cpuScrollPane = null;
            IntegrationController.imagePanel = null;
            AstroPixelProcessor.viewerFrame.dispose();
        }

        // The OpenGL viewer uses AWT scroll bars; they are created only when missing, and
        // createCpuViewer nulls them, so switching back always builds new ones.
        if (AstroPixelProcessor.glHorizontalBar == null) {
            AstroPixelProcessor.glHorizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
            AstroPixelProcessor.glHorizontalBar.setBackground(Color.DARK_GRAY);
            AstroPixelProcessor.glHorizontalBar.setForeground(Color.lightGray);
        }
        if (AstroPixelProcessor.glVerticalBar == null) {
            AstroPixelProcessor.glVerticalBar = new Scrollbar(Scrollbar.VERTICAL);
            AstroPixelProcessor.glVerticalBar.setBackground(Color.DARK_GRAY);
            AstroPixelProcessor.glVerticalBar.setForeground(Color.lightGray);
        }

        WindowLayout.createOpenGlViewerFrame();

        // These flags let the new viewer resync zoom and scroll, and openGlViewerActive records
        // which viewer is current.
        IntegrationController.viewerReady = true;
        IntegrationController.scrollSyncPending = true;
        AstroPixelProcessor.openGlViewerActive = true;

        // A double-buffered context with a 24-bit depth buffer is requested; the values logged
        // below are read back from this capabilities object.
        GLCapabilities caps = new GLCapabilities(AstroPixelProcessor.glProfile);
        caps.setDoubleBuffered(true);
        caps.setDepthBits(24);
        
        AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: OpenGL image viewer is hardware accelerated = " + caps.getHardwareAccelerated() + System.lineSeparator();
        AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: OpenGL image viewer is double buffered = " + caps.getDoubleBuffered() + System.lineSeparator();
        AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: OpenGL image viewer has " + caps.getDepthBits() + " depth bits." + System.lineSeparator();

        // Both scroll bars share the static ImageCanvas.adjustmentListener, which createCpuViewer
        // later removes and clears.
        IntegrationController.imageCanvas = new ImageCanvas(caps);
        AstroPixelProcessor.glHorizontalBar.addAdjustmentListener(ImageCanvas.adjustmentListener);
        AstroPixelProcessor.glVerticalBar.addAdjustmentListener(ImageCanvas.adjustmentListener);
        AstroPixelProcessor.glHorizontalBar.setUnitIncrement(16);
        AstroPixelProcessor.glVerticalBar.setUnitIncrement(16);
        if (AstroPixelProcessor.rendererLabel != null) {
            // The canvas's profile name is turned into short label text; any other name leaves the
            // old text but still recolours the label.
            if (ImageCanvas.glProfileName.equals("isOpenGL4String")) {
                AstroPixelProcessor.rendererLabel.setText("openGL4");
            } else if (ImageCanvas.glProfileName.equals("isOpenGL3String")) {
                AstroPixelProcessor.rendererLabel.setText("openGL3");
            } else if (ImageCanvas.glProfileName.equals("isOpenGL2String")) {
                AstroPixelProcessor.rendererLabel.setText("openGL2");
            }
            // The error colour marks the label in OpenGL mode; createCpuViewer uses okColor
            // instead.
            AstroPixelProcessor.rendererLabel.setForeground(AstroPixelProcessor.errorColor);
            AstroPixelProcessor.rendererLabel.repaint();
        }
        
        // A resize goes to ViewerResizeListener, which starts a ViewerResizeWorker; the chart
        // layout manager is created once and shared by both viewers.
        AstroPixelProcessor.openGlViewerFrame.addComponentListener(new ViewerResizeListener());
        if (AstroPixelProcessor.chartLayoutManager == null) AstroPixelProcessor.chartLayoutManager = new ChartLayoutManager();
        AstroPixelProcessor.openGlViewerFrame.addComponentListener(AstroPixelProcessor.chartLayoutManager);

        // The header, canvas and bars fill the frame's BorderLayout regions before the frame is
        // shown.
        AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.headerPanel, BorderLayout.NORTH);
        AstroPixelProcessor.openGlViewerFrame.add(IntegrationController.imageCanvas, BorderLayout.CENTER);
        AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glVerticalBar, BorderLayout.EAST);
        AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glHorizontalBar, BorderLayout.SOUTH);

        WindowLayout.showOpenGlViewerFrame();
    }
    
    // builds the CPU image viewer, tearing down the OpenGL viewer first
    public static void createCpuViewer() {

        AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: creating CPU image viewer..." + System.lineSeparator();

        // A non-null imageCanvas marks an existing OpenGL viewer; besides its own mouse listeners
        // the canvas is also its own GLEventListener, which is removed too.
        if (IntegrationController.imageCanvas != null) {
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeGLEventListener(IntegrationController.imageCanvas);

             if (ImageMouseHandler.enabled) {
                 IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler);
                 IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler);
             }
             
            if (ImageCanvas.adjustmentListener != null && AstroPixelProcessor.glHorizontalBar != null ) {
                AstroPixelProcessor.glHorizontalBar.removeAdjustmentListener(ImageCanvas.adjustmentListener);
                AstroPixelProcessor.glHorizontalBar = null;
            }
            if (ImageCanvas.adjustmentListener != null && AstroPixelProcessor.glVerticalBar != null ) {
                AstroPixelProcessor.glVerticalBar.removeAdjustmentListener(ImageCanvas.adjustmentListener);
                AstroPixelProcessor.glVerticalBar = null;
            }
            if (ImageCanvas.adjustmentListener != null) {
                ImageCanvas.adjustmentListener = null;
            }
            // The canvas is destroyed before the frame is emptied and disposed.
            IntegrationController.imageCanvas.destroy();
            IntegrationController.imageCanvas = null;
            AstroPixelProcessor.openGlViewerFrame.removeAll();
            AstroPixelProcessor.glHorizontalBar = null;
            AstroPixelProcessor.glVerticalBar = null;
            AstroPixelProcessor.openGlViewerFrame.dispose();
        }
        
        IntegrationController.viewerReady = true;
        IntegrationController.scrollSyncPending = true;
        AstroPixelProcessor.openGlViewerActive = false;

        // The spaces pad the label text.
        if (AstroPixelProcessor.rendererLabel != null) AstroPixelProcessor.rendererLabel.setText("  CPU  ");
        
        WindowLayout.createViewerFrame();

        AstroPixelProcessor.cpuScrollPane = new JScrollPane();
        AstroPixelProcessor.cpuScrollPane.setBorder(BorderFactory.createEmptyBorder());
        AstroPixelProcessor.cpuScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        AstroPixelProcessor.cpuScrollPane.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane's own scroll bars become the shared CPU bars, so createGlViewer can
        // later remove scrollBarAdjustmentListener from them.
        AstroPixelProcessor.cpuHorizontalBar = AstroPixelProcessor.cpuScrollPane.getHorizontalScrollBar();
        AstroPixelProcessor.cpuVerticalBar = AstroPixelProcessor.cpuScrollPane.getVerticalScrollBar();
        // As in the teardown above, the panel handles its own mouse, motion and wheel events.
        IntegrationController.imagePanel = new ImagePanel(true);
        IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
        IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
        IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
        
        IntegrationController.imagePanel.setBackground(Color.BLACK);
        IntegrationController.imagePanel.setOpaque(true);
        AstroPixelProcessor.cpuScrollPane.setViewportView(IntegrationController.imagePanel);

        AstroPixelProcessor.cpuHorizontalBar.addAdjustmentListener(IntegrationController.scrollBarAdjustmentListener);
        AstroPixelProcessor.cpuVerticalBar.addAdjustmentListener(IntegrationController.scrollBarAdjustmentListener);
        AstroPixelProcessor.cpuHorizontalBar.setUnitIncrement(16);
        AstroPixelProcessor.cpuVerticalBar.setUnitIncrement(16);
        // With wheel scrolling off, the scroll pane does not scroll on the wheel, and wheel input
        // is left to the panel's own listener.
        AstroPixelProcessor.cpuScrollPane.setWheelScrollingEnabled(false);

        // ScrollResizeListener restarts a PreviewRestoreWorker on every resize; cpuResizeListener
        // is a shared instance.
        AstroPixelProcessor.viewerFrame.addComponentListener(new ScrollResizeListener());
        AstroPixelProcessor.viewerFrame.addComponentListener(AstroPixelProcessor.cpuResizeListener);
        
        AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.headerPanel, BorderLayout.NORTH);
        AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.cpuScrollPane, BorderLayout.CENTER);

        WindowLayout.showViewerFrame();
        
        if (AstroPixelProcessor.rendererLabel != null) {
            AstroPixelProcessor.rendererLabel.setForeground(AstroPixelProcessor.okColor);
            AstroPixelProcessor.rendererLabel.repaint();
        }
    }
    
    /**
     * Always replaces the current viewer with a new CPU viewer, schedules a layout refresh and
     * logs that OpenGL is disabled before the image is set.
     */
    public static void showImage(BufferedImage image, int orientation, String imageName, int dataBufferType, String referenceName) {
         createCpuViewer();
         LayoutResizeListener.scheduleRefresh(true);
        
        // OpenGL failed fall back to CPU based image display
        ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator() + "IMAGE VIEWER: OpenGL image viewer ran into an error...");
        
        // float image needs to be converted to ushort here
        if (dataBufferType == DataBuffer.TYPE_FLOAT) {

            // The caller's thread blocks here, polling every 10 ms and ignoring interrupts, until
            // the converter finishes.
            FloatToUshortConverter converter = new FloatToUshortConverter(image, 1.0f);
            IntegrationController.executor.submit(converter);
            while (!converter.isDone()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interruptedException) {
                    // ignore
                }
            }
            // Dropping the float image lets it be freed while only the converted copy is kept by
            // the panel.
            image = null;
            try {
                // get() returns at once because isDone() is already true; if the conversion
                // failed, an error dialog is shown and no image is set.
                BufferedImage converted = (BufferedImage)converter.get();
                IntegrationController.imagePanel.setImage(converted, orientation, imageName, dataBufferType, referenceName);
                converted = null;
            } catch (InterruptedException interruptedException) {
                // ignore
            } catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, "FloatsToUshortBufferedImageConverterWorker");
            } catch (CancellationException interruptedException) {
                // ignore
            }
            converter = null;
        } else {
            // Images that are not float are passed to the panel unchanged.
            IntegrationController.imagePanel.setImage(image, orientation, imageName, dataBufferType, referenceName);
            image = null;
        }
    }
}
