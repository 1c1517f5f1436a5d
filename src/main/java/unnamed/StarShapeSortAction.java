/*
 * Menu action that sorts the frame list on star shape. It puts sortOptions[9] into the sort combo
 * box, reads the reverse-sort checkbox and opens a new FrameListPanel with that setting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StarShapeSortAction implements ActionListener {

    StarShapeSortAction(ExportSettings menu) {
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[9]);
        boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
        FrameListPanel listFrame = new FrameListPanel();
        // Registering the panel on itself before showFrameList lets it receive property changes
        // fired during that call.
        listFrame.addPropertyChangeListener(listFrame);
        listFrame.showFrameList(true, true, null, reverseSort, false);
    }
    final ExportSettings menu;
}
