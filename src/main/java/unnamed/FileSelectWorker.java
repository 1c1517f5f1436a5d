/*
 * Sets the first column of each selected frame-list row to a fixed boolean and then redraws the
 * frame list. The flag comes from the constructor. applySelection runs on the worker thread
 * through doInBackground, and done() reports any failure from it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FileSelectWorker extends SwingWorker {
    private boolean selected;
    final ExportSettings owner;

    public FileSelectWorker(ExportSettings owner, boolean selected) {
        this.owner = owner;
        this.selected = selected;
    }

    protected Void applySelection() {
        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file selector"));

        for(int i = 0; i < this.owner.selectedRowCount; ++i) {
           // Column 0 receives a boxed Boolean; each selectedRows entry must be a valid index into
           // frameRows.
           IntegrationController.frameRows[this.owner.selectedRows[i]][0] = this.selected;
        }

        boolean orderDateToggled = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel frameListPanel = new FrameListPanel();
        frameListPanel.addPropertyChangeListener(frameListPanel);
        // The list is redisplayed with the first two flags false, unlike the sort listeners, and
        // with the current reverse-sort checkbox state.
        frameListPanel.showFrameList(false, false, null, orderDateToggled, false);
        return null;
     }

     @Override
     public void done() {
        try {
           this.get();
        } catch (InterruptedException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file selector"));
        } catch (ExecutionException e) {
           // Only an ExecutionException opens the dialog; every failure is logged with the worker
           // label.
           WorkerErrorDialog.showWorkerError(e, new String("FileSelecter"));
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file selector"));
        } catch (CancellationException e) {
           IntegrationController.appendLog(new String("FRAME LIST PANEL: file selector"));
        }

        IntegrationController.startProcessing(new String("FRAME LIST PANEL: file selector"));
     }

     @Override
     protected Object doInBackground() {
        return this.applySelection();
     }
}
