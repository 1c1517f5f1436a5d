/*
 * Removes the selected rows from the shared frame table without touching the files on disk.
 * removeFiles runs on the worker thread. It copies every unselected row, in order, into a new
 * array sized frameRows.length minus selectedRowCount. It then finds the selected and last files
 * in that array by File.equals, installs it as IntegrationController.frameRows and queues a
 * FrameDetailsUpdater. done() reports and logs failures.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileRemoveWorker extends SwingWorker {
    Object[][] remainingFiles;
    final ExportSettings owner;

    FileRemoveWorker(ExportSettings owner) {
        this.owner = owner;
    }

    protected Void removeFiles() {
        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file remover"));
        int rowTotal = IntegrationController.frameRows.length;
        // This count assumes selectedRows holds distinct, in-range indices.
        int remainingCount = IntegrationController.frameRows.length - this.owner.selectedRowCount;
        int columnTotal = AstroPixelProcessor.frameTableColumns.length;
        if (remainingCount > 0) {
           this.remainingFiles = new Object[remainingCount][columnTotal];
           int targetRow = 0;

           for(int rowCount = 0; rowCount < rowTotal; ++rowCount) {
              boolean isSelectedRow = false;

              // Each row is checked by a linear search of the selection; with rows 0 to 4 and rows
              // 1 and 3 selected, rows 0, 2 and 4 become rows 0, 1 and 2.
              for(int k = 0; k < this.owner.selectedRowCount; ++k) {
                 if (rowCount == this.owner.selectedRows[k]) {
                    isSelectedRow = true;
                    break;
                 }
              }

              if (!isSelectedRow) {
                 for(int colCount = 0; colCount < columnTotal; ++colCount) {
                    this.remainingFiles[targetRow][colCount] = IntegrationController.frameRows[rowCount][colCount];
                 }

                 ++targetRow;
              }
           }

           // If the selected file was old row 4 in that example, selectedFrameRow becomes 2; it
           // stays -1 if the file was removed.
           IntegrationController.selectedFrameRow = -1;

           for(int rowCount = 0; rowCount < remainingCount; ++rowCount) {
              if (((File)this.remainingFiles[rowCount][2]).equals(IntegrationController.selectedFile)) {
                 IntegrationController.selectedFrameRow = rowCount;
                 break;
              }
           }

           IntegrationController.lastFileIndex = -1;

           for(int rowCount = 0; rowCount < remainingCount; ++rowCount) {
              if (((File)this.remainingFiles[rowCount][2]).equals(IntegrationController.lastFile)) {
                 IntegrationController.lastFileIndex = rowCount;
                 break;
              }
           }

           // Both indices are set before frameRows is swapped, so they already refer to the new
           // array when it is installed.
           IntegrationController.frameRows = this.remainingFiles;
           this.remainingFiles = null;
           FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, false, false, null, null);
           updater.addPropertyChangeListener(updater);
           IntegrationController.singleTaskPool.submit(updater);
        } else {
           // Removing every row clears all shared selection state and leaves frameRows null.
           IntegrationController.lastFileIndex = -1;
           IntegrationController.selectedFrameRow = -1;
           IntegrationController.selectedFile = null;
           IntegrationController.lastFile = null;
           IntegrationController.frameRows = null;
           FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, false, false, null, null);
           updater.addPropertyChangeListener(updater);
           IntegrationController.singleTaskPool.submit(updater);
        }

        return null;
     }

     @Override
     public void done() {
        try {
           // get() surfaces exceptions from removeFiles; only ExecutionException opens the error
           // dialog, while all three cases write the worker label to the log.
           this.get();
        } catch (InterruptedException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file remover"));
        } catch (ExecutionException e) {
           WorkerErrorDialog.showWorkerError(e, new String("FileRemover"));
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file remover"));
        } catch (CancellationException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file remover"));
        }

        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file remover"));
        // Drops the reference to the copied rows once the worker has finished.
        this.remainingFiles = null;
     }

     @Override
     protected Object doInBackground() {
        return this.removeFiles();
     }
}
