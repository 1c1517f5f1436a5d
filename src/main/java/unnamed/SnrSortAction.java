/*
 * Menu action that sorts the frame list on SNR. It puts sortOptions[7] into the sort combo box,
 * reads the reverse-sort checkbox and opens a new FrameListPanel with that setting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SnrSortAction implements ActionListener {

    SnrSortAction(ExportSettings menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[7]);
        boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel listFrame = new FrameListPanel();
        // Listening to itself is set up before showFrameList, so the panel hears changes fired
        // inside that call.
        listFrame.addPropertyChangeListener(listFrame);
        listFrame.showFrameList(true, true, null, reverseSort, false);
    }
    final ExportSettings menu;
}
