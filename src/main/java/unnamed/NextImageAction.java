package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Key action that requests loading of the image below the current one.
 */
class NextImageAction extends AbstractAction {
    /**
     * Bound to the DOWN key of the frame table.
     */
    final FileListMouseListener owner;

    NextImageAction(FileListMouseListener owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Goes through the static scheduler, which ignores requests when there are fewer than two
        // frames.
        FileListMouseListener.scheduleLoadBelow();
    }
}
