/*
 * Moves the frame table's selection forward one row by updating the static state shared through
 * IntegrationController: lastFileIndex, selectedFrameRow, lastFile and selectedFile all end up on
 * the new row, whose column 2 holds its File. Before moving, it calls cancelWorkers and saves the
 * two slider values of whichever image viewer is showing. It then selects that row and scrolls the
 * table to a matching position.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

/**
 * Moves the selection to the next frame, loads it and scrolls the table to it.
 */
class LoadNextImageTask implements Runnable {

        public void run() {
            // The last row has no next frame; the navigating flag drops key repeats while one move
            // is running.
            if (IntegrationController.lastFileIndex < IntegrationController.frameRows.length - 1 && FileListMouseListener.navigating == false) {
                FileListMouseListener.navigating = true;
                IntegrationController.cancelWorkers();

                // The OpenGL sliders are read only when OpenGL is both available and active;
                // otherwise the CPU viewer's sliders are read.
                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
                } else {
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
                }

                // Example: lastFileIndex 4 gives selectedFrameRow 5, and then lastFileIndex 5; the
                // guard above keeps the new row within frameRows.
                IntegrationController.selectedFrameRow = IntegrationController.lastFileIndex;
                IntegrationController.selectedFrameRow++;
                IntegrationController.lastFileIndex = IntegrationController.selectedFrameRow;
                IntegrationController.lastFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
                IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];
                // marks the following selection change as made by this task
                IntegrationController.selectionPending = true;
                IntegrationController.frameTable.clearSelection();
                IntegrationController.frameTable.setRowSelectionInterval(IntegrationController.lastFileIndex, IntegrationController.lastFileIndex);
                IntegrationController.frameTable.revalidate();
                IntegrationController.frameTable.repaint();

                int frameCount = IntegrationController.frameRows.length;

                // The scroll value is (maximum - extent) * (row + row/count) / count. Example: a
                // maximum of 1000, an extent of 200, 10 frames and row 5 give 800 * 5.5 / 10 =
                // 440.
                int scrollAdjustment = Math.round(((float) (AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getMaximum()
                                - AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().getModel().getExtent())
                                * (IntegrationController.selectedFrameRow + ((float) IntegrationController.selectedFrameRow / frameCount))) / frameCount);

                AstroPixelProcessor.frameScrollPane.getVerticalScrollBar().setValue(scrollAdjustment);

                // Clearing the flag lets the next key press move again.
                FileListMouseListener.navigating = false;
            }
        }
    }
