/*
 * Handles an action event by selecting the fourth entry of the shared sort options in the
 * frame-list combo box, then redisplaying the frame list with the reverse-sort checkbox state.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboItemThreeListener implements ActionListener {
    final ExportSettings owner;

    ComboItemThreeListener(ExportSettings owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[3]);
        boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel frameListPanel = new FrameListPanel();
        // The panel listens to its own property changes before showFrameList is called.
        frameListPanel.addPropertyChangeListener(frameListPanel);
        frameListPanel.showFrameList(true, true, null, reverseSort, false);
     }
}
