/*
 * Menu action that sorts the frame list on dispersion. It puts sortOptions[6] into the sort combo
 * box, reads the reverse-sort checkbox and opens a new FrameListPanel with that setting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DispersionSortAction implements ActionListener {

    DispersionSortAction(ExportSettings menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[6]);
        boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel listFrame = new FrameListPanel();
        // The panel listens to its own property changes, and is registered before showFrameList so
        // events from that call are seen.
        listFrame.addPropertyChangeListener(listFrame);
        listFrame.showFrameList(true, true, null, reverseSort, false);
    }
    final ExportSettings menu;
}
