/*
 * Handles the "remove" menu item. It submits a FileRemoveWorker for the parent menu to the shared
 * executor, but only when the parent holds a non-empty row selection.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveAction implements ActionListener {

    RemoveAction(ExportSettings parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (parent.selectedRows != null && parent.selectedRowCount > 0) {
            FileRemoveWorker remover = new FileRemoveWorker(parent);
            IntegrationController.executor.submit(remover);
        }
    }

    final ExportSettings parent;
}
