/*
 * Moves the frame table's selection down one row while keeping the viewer state and scroll
 * position in step. run acts only when a row is selected, a next row exists and no other
 * navigation is running. It then sets the navigating flag, stops running workers, saves the active
 * viewer's slider positions and advances the shared index, file and row fields of
 * IntegrationController. It raises selectionPending before changing the table selection, so a
 * SelectionChangeHandler on the table loads the new file. Finally it scrolls the list to match and
 * clears the navigating flag.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

class AdvanceSelection implements Runnable {

    @Override
    public void run() {
        // A value of -1 means no row is selected, and the upper bound leaves room for index + 1.
        // The navigating check keeps a second advance from starting while one is in progress.
        if (IntegrationController.selectedFrameRow != -1 && IntegrationController.selectedFrameRow < IntegrationController.frameRows.length - 1 && !FileListMouseListener.navigating) {
            FileListMouseListener.navigating = true;
            IntegrationController.cancelWorkers();
            // The GL sliders are read only when OpenGL is both available and active; in every
            // other case the CPU viewer's sliders are read.
            if ((AstroPixelProcessor.openGlAvailable) && AstroPixelProcessor.openGlViewerActive) {
                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
            } else {
                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
            }

            IntegrationController.lastFileIndex = IntegrationController.selectedFrameRow;
            IntegrationController.lastFileIndex++;
            IntegrationController.selectedFrameRow = IntegrationController.lastFileIndex;
            IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2];
            IntegrationController.lastFile = (File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2];
            // This must be set before setRowSelectionInterval, because the selection event that
            // call fires is ignored by SelectionChangeHandler unless the flag is raised.
            IntegrationController.selectionPending = true;
            IntegrationController.frameTable.clearSelection();
            IntegrationController.frameTable.setRowSelectionInterval(IntegrationController.selectedFrameRow, IntegrationController.selectedFrameRow);
            IntegrationController.frameTable.revalidate();
            IntegrationController.frameTable.repaint();
            int frameCount = IntegrationController.frameRows.length;

            // Scroll the pane in proportion to the position of the new row in the list.
            int maxLogVerticalScrollExtent = AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getMaximum() -
                    AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getExtent();

            // Uses the new index plus a small fraction of it over the frame count. Example: scroll
            // range 1000, index 4, 10 frames gives 4 + 0.4 = 4.4, and 1000 × 4.4 / 10 = 440.
            int proportionalLogScrollPosition = Math.round(maxLogVerticalScrollExtent * (IntegrationController.lastFileIndex + (float) IntegrationController.lastFileIndex / frameCount) / frameCount);
            AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().setValue(proportionalLogScrollPosition);
            FileListMouseListener.navigating = false;
        }
    }

}
