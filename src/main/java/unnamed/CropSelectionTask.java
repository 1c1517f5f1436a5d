/*
 * Puts the integration view into crop-drawing mode for the reference light frame, then restores
 * mouse handling when the mode ends. The constructor does the setup at once: it cancels other
 * workers, marks the shared FrameState as crop-pending, makes the reference frame's file the
 * selected one, detaches the table selection listener and queues LayoutSwitcher to swap the filter
 * controls for the preview panel. The background part waits until PreviewFilterWorker reports its
 * filter done and then asks the user to draw the crop. done() re-registers the viewer's mouse
 * listeners, and ViewportRefresher later reads the drawn rectangle and undoes the layout and
 * listener changes.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CropSelectionTask extends SwingWorker<Void, Void> {

    /**
     * Shared frame state; its referenceIndex must already point at the reference row, which
     * CropStateChecker sets before it creates this task.
     */
    final FrameState host;

    public CropSelectionTask(FrameState frameState) {
        host = frameState;
        // Running workers are cancelled before the shared viewer state below is overwritten.
        IntegrationController.cancelWorkers();
        host.cropPending = true;
        // Clears any row selection in the frame table; getSelectedRow returns -1 when nothing is
        // selected, and that case is skipped.
        int selectedFrame = IntegrationController.frameTable.getSelectedRow();
        if (selectedFrame != -1) {
            IntegrationController.frameTable.removeRowSelectionInterval(selectedFrame, selectedFrame);
        }
        // Saves both slider positions from whichever viewer is in use; the GL sliders are read
        // only when OpenGL is both available and active.
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
        } else {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
        }
        // Cleared here so the polling loop in awaitCropSelection waits until PreviewFilterWorker
        // sets the flag again.
        PreviewFilterWorker.filterDone = false;
        IntegrationController.selectedFrameRow = host.referenceIndex;
        // Column 2 of the reference row holds its File; it becomes both the selected and the last
        // file, and lastFileIndex points at the same row.
        IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
        IntegrationController.lastFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
        IntegrationController.lastFileIndex = IntegrationController.selectedFrameRow;
        AstroPixelProcessor.loadModeComboBox.setSelectedIndex(2);
        // The table selection listener stays detached while the crop is drawn; ViewportRefresher
        // adds it back.
        IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
        IntegrationController.cropSelected = true;
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
            IntegrationController.imageCanvas.refreshZoomState();
        } else {
            IntegrationController.imagePanel.resetView();
        }
        // The layout change is queued on the event thread.
        SwingUtilities.invokeLater(new LayoutSwitcher(this, host));
    }

    /**
     * Polls the shared flag every 10 ms; Thread.sleep throws InterruptedException if the worker is
     * cancelled with interruption, which ends the wait without showing the prompt.
     */
    protected Void awaitCropSelection() throws InterruptedException {
        while (!PreviewFilterWorker.filterDone) {
            Thread.sleep(10);
        }
        PreviewFilterWorker.onEventThread(() -> JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please select a crop of the reference light frame" + System.lineSeparator()
                + "for the integration composition.", "Select crop", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon));
        return null;
    }

    @Override
    public void done() {
        try {
            // get() rethrows any failure from the background wait; an ExecutionException is
            // reported in an error dialog, interruption and cancellation are ignored, and the
            // cleanup below runs in every case.
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("AskUserToCrop"));
        } catch (CancellationException ignore) {
        }
        IntegrationController.filterOf();
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
            // Each viewer listener is removed before it is added, so a listener that was
            // registered once stays registered once instead of being added twice.
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
            // Re-enables the shared mouse handler and unlocks moving before attaching it, the
            // reverse of what ViewportRefresher does.
            ImageMouseHandler.enable();
            IntegrationController.moveLocked = false;
            IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageMouseHandler);
            IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageMouseHandler);
            IntegrationController.imageCanvas.display();
        } else {
            // Same restore sequence for the CPU image panel.
            IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
            ImageMouseHandler.enable();
            IntegrationController.moveLocked = false;
            IntegrationController.imagePanel.addMouseListener(IntegrationController.imageMouseHandler);
            IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imageMouseHandler);
            IntegrationController.imagePanel.repaint();
        }
    }

    @Override
    protected Void doInBackground() throws InterruptedException {
        return awaitCropSelection();
    }

}
