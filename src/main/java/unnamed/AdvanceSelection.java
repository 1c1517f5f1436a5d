package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

class AdvanceSelection implements Runnable {

    @Override
    public void run() {
        // Moves only when a row is selected, a next row exists and no other navigation is running.
        if (IntegrationController.selectedRow != -1 && IntegrationController.selectedRow < IntegrationController.frameRows.length - 1 && !FileListMouseListener.navigating) {
            // Raised for the whole step so a second advance cannot start midway; lowered again at
            // the end.
            FileListMouseListener.navigating = true;
            IntegrationController.cancelWorkers();
            if ((AstroPixelProcessor.fastPath) && AstroPixelProcessor.strictMode) {
                AstroPixelProcessor.sigmaLow = AstroPixelProcessor.sigmaLowStrict.getValue();
                AstroPixelProcessor.sigmaHigh = AstroPixelProcessor.sigmaHighStrict.getValue();
            } else {
                AstroPixelProcessor.sigmaLow = AstroPixelProcessor.sigmaLowDefault.getValue();
                AstroPixelProcessor.sigmaHigh = AstroPixelProcessor.sigmaHighDefault.getValue();
            }

            IntegrationController.nextRow = IntegrationController.selectedRow;
            IntegrationController.nextRow++;
            IntegrationController.selectedRow = IntegrationController.nextRow;
            IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.nextRow][2];
            IntegrationController.previewFile = (File) IntegrationController.frameRows[IntegrationController.nextRow][2];
            // Must be set before the table selection changes, or SelectionChangeHandler drops the
            // resulting event.
            IntegrationController.selectionPending = true;
            IntegrationController.frameTable.clearSelection();
            IntegrationController.frameTable.setRowSelectionInterval(IntegrationController.selectedRow, IntegrationController.selectedRow);
            IntegrationController.frameTable.revalidate();
            IntegrationController.frameTable.repaint();
            int frameCount = IntegrationController.frameRows.length;

            // Scroll the pane in proportion to the position of the new row in the list.
            int maxLogVerticalScrollExtent = AstroPixelProcessor.logScrollPane.getVerticalScrollBar().getModel().getMaximum() -
                    AstroPixelProcessor.logScrollPane.getVerticalScrollBar().getModel().getExtent();

            // Example: maximum minus extent 1000, nextRow 5, 10 frames gives 1000 * 5.5 / 10 =
            // 550.
            int proportionalLogScrollPosition = Math.round(maxLogVerticalScrollExtent * (IntegrationController.nextRow + (float) IntegrationController.nextRow / frameCount) / frameCount);
            AstroPixelProcessor.logScrollPane.getVerticalScrollBar().setValue(proportionalLogScrollPosition);
            FileListMouseListener.navigating = false;
        }
    }

}
