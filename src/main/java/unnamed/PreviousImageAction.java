/*
 * Key action bound to the up arrow by FileListMouseListener; it asks for the frame above to be
 * loaded.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PreviousImageAction extends AbstractAction {
    final FileListMouseListener owner;

    PreviousImageAction(FileListMouseListener owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        FileListMouseListener.scheduleLoadAbove();
    }
}
