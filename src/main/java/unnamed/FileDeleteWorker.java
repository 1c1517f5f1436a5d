/*
 * Deletes the files behind the selected frame-list rows from disk and drops those rows from the
 * shared frame table. doInBackground calls deleteFiles on a worker thread. deleteFiles gathers the
 * File in column 2 of each selected row and asks FileModeChecker for confirmation. It then deletes
 * the files, copies the unselected rows into a smaller array and finds the selected and last files
 * again by equality. Finally it installs that array as IntegrationController.frameRows and queues
 * a FrameDetailsUpdater. done() then reports any failure and logs the worker label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileDeleteWorker extends SwingWorker {
    Object[][] remainingFiles;
    final ExportSettings owner;

    FileDeleteWorker(ExportSettings owner) {
        this.owner = owner;
    }

    protected Void deleteFiles() {
        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file deleter"));
        // selectedRowCount sizes the array, so selectedRows must hold at least that many entries.
        File[] fileArray = new File[this.owner.selectedRowCount];

        for(int fileIndex = 0; fileIndex < this.owner.selectedRowCount; ++fileIndex) {
           fileArray[fileIndex] = (File)IntegrationController.frameRows[this.owner.selectedRows[fileIndex]][2];
        }

        // Rows and files are changed only when check returns true; otherwise the method returns
        // with frameRows unchanged.
        boolean confirmed = new FileModeChecker(fileArray, "deleteModeString").check();
        if (confirmed) {
           for(int fileIndex = 0; fileIndex < this.owner.selectedRowCount; ++fileIndex) {
              if (!fileArray[fileIndex].delete()) {
                 ;
              }
           }

           int rowTotal = IntegrationController.frameRows.length;
           // Assumes selectedRows holds distinct, valid row indices; duplicates would
           // undercount the remaining rows and overflow remainingFiles.
           int remainingCount = IntegrationController.frameRows.length - this.owner.selectedRowCount;
           int columnTotal = AstroPixelProcessor.frameTableColumns.length;
           if (remainingCount > 0) {
              this.remainingFiles = new Object[remainingCount][columnTotal];
              int targetRow = 0;

              // Rows keep their original order; for example, with five rows and rows 1 and 3
              // selected, rows 0, 2 and 4 land at positions 0, 1 and 2. Each row costs a scan of
              // the whole selection.
              for(int rowCount = 0; rowCount < rowTotal; ++rowCount) {
                 boolean isSelectedRow = false;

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

              // Row indices shift after compaction, so the selected file is looked up again with
              // File.equals; the index stays -1 if that file was among the removed rows.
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

              // frameRows is replaced only after both indices are recomputed, and the updater is
              // queued on the single-task pool to work from the new table.
              IntegrationController.frameRows = this.remainingFiles;
              this.remainingFiles = null;
              FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, false, false, null, null);
              updater.addPropertyChangeListener(updater);
              IntegrationController.singleTaskPool.submit(updater);
           } else {
              // With no rows left, every shared selection field is cleared and frameRows becomes
              // null rather than an empty array.
              IntegrationController.lastFileIndex = -1;
              IntegrationController.selectedFrameRow = -1;
              IntegrationController.selectedFile = null;
              IntegrationController.lastFile = null;
              IntegrationController.frameRows = null;
              FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, false, false, null, null);
              updater.addPropertyChangeListener(updater);
              IntegrationController.singleTaskPool.submit(updater);
           }
        }

        fileArray = null;
        return null;
     }

     @Override
     public void done() {
        try {
           // get() rethrows any exception from deleteFiles wrapped in ExecutionException, and that
           // is the only case shown to the user in a dialog; every failure case writes to the log.
           this.get();
        } catch (InterruptedException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file deleter"));
        } catch (ExecutionException e) {
           WorkerErrorDialog.showWorkerError(e, new String("FileDeleter"));
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file deleter"));
        } catch (CancellationException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file deleter"));
        }

        // startProcessing is called with the same label as at the start of deleteFiles, after the
        // outcome has been handled.
        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file deleter"));
        this.remainingFiles = null;
     }

     @Override
     protected Object doInBackground() {
        return this.deleteFiles();
     }
}
