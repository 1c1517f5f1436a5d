/*
 * Handles the "deselect" menu item. It submits a FileSelectWorker with false to the shared
 * executor, but only when the parent menu holds a non-empty row selection.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeselectAction implements ActionListener {

    DeselectAction(ExportSettings parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (parent.selectedRows != null && parent.selectedRowCount > 0) {
            FileSelectWorker selector = new FileSelectWorker(parent, false);
            IntegrationController.executor.submit(selector);
        }
    }

    final ExportSettings parent;
}
