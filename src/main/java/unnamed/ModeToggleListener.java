/*
 * Copies the owner's sortWorstToBest flag into the shared reverse-sort checkbox and rebuilds the
 * frame list with that setting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeToggleListener implements ActionListener {
    final ExportSettings owner;

    ModeToggleListener(ExportSettings owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.owner.sortWorstToBest) {
           AstroPixelProcessor.reverseSortBox.setSelected(true);
        } else {
           AstroPixelProcessor.reverseSortBox.setSelected(false);
        }

        // The flag is read back from the checkbox, so the list and the checkbox agree.
        boolean orderDateToggled = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel frameListPanel = new FrameListPanel();
        frameListPanel.addPropertyChangeListener(frameListPanel);
        frameListPanel.showFrameList(true, true, null, orderDateToggled, false);
     }
}
