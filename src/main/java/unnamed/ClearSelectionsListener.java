/*
 * Queues a ClearSelectionsTask for each click, so the all-channels box state is read afterwards on
 * the event thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearSelectionsListener implements ActionListener {
    final OpenImageTask owner;

    ClearSelectionsListener(OpenImageTask owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SwingUtilities.invokeLater(new ClearSelectionsTask(this));
    }
}
