/*
 * On an action event, hands the owner's current row selection to a FileDeleteWorker on the shared
 * worker pool, so deletion runs off the event thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteButtonListener implements ActionListener {
    final ExportSettings owner;

    DeleteButtonListener(ExportSettings owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing is submitted when there is no selection.
        if (this.owner.selectedRows != null && this.owner.selectedRowCount > 0) {
              FileDeleteWorker worker = new FileDeleteWorker(this.owner);
              IntegrationController.workerPool.submit(worker);
           }
    }
}
