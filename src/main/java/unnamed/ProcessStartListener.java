package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * CLASS: ProcessStartListener
 *
 * INSTANCE VARIABLES:
 * ControlPanel owner: panel that holds the preview panel
 *
 * METHODS:
 * actionPerformed: creates a new preview panel and shows it
 *
 */
class ProcessStartListener implements ActionListener {
    final ControlPanel owner;

    ProcessStartListener(ControlPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {

        // A fresh preview panel replaces any previous one on every start.
        owner.previewPanel = new PreviewPanel();

        owner.previewPanel.showPreview();

    }
}
