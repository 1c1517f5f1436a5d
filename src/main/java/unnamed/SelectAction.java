package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectAction implements ActionListener {

    SelectAction(ExportSettings parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing without selected rows; otherwise the select work is submitted to the
        // executor, not run here.
        if (parent.selectedRows != null && parent.selectedRowCount > 0) {
            FileSelectWorker selector = new FileSelectWorker(parent, true);
            IntegrationController.executor.submit(selector);
        }
    }

    final ExportSettings parent;
}
