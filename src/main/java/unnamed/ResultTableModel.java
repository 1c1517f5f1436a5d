package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Model of the frame table, built from IntegrationController.frameRows by
 * UpdateNumberOfLightsWorker. Column 0 holds the use flag of each frame and is the only editable
 * column. The model listens to itself: a changed use flag is written back to frameRows and the
 * frame list is rebuilt, so the " INTEGRATE" marks and the "x of y" count follow the change.
 */
class ResultTableModel extends DefaultTableModel implements TableModelListener {

	ResultTableModel(Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The use flag is a Boolean, so the table shows it as a check box.
		if (column == 0) {
			return Boolean.class;
		}
		return super.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		// The dimensions (column 14) are kept as an int[] of width and height; shown as "200x150".
		if (value instanceof int[]) {
			int[] size = (int[]) value;
			return size[0] + "x" + size[1];
		}
		return value;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the use flag is editable, so tableChanged only has to take over column 0 edits.
		return column == 0;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Only edits of the use column are taken over; structure changes and inserts are not.
		if (e.getType() != TableModelEvent.UPDATE || e.getColumn() != 0) {
			return;
		}
		if (IntegrationController.frameRows == null) {
			return;
		}
		// The first row can be negative (TableModelEvent.HEADER_ROW is -1).
		int first = Math.max(0, e.getFirstRow());
		// Clamped to the rows both the model and frameRows have. A whole-table event carries
		// Integer.MAX_VALUE as its last row, which this limits too.
		int last = Math.min(e.getLastRow(), Math.min(getRowCount(), IntegrationController.frameRows.length) - 1);
		for (int i = first; i <= last; i++) {
			// getValueAt passes Boolean cells through unchanged, so frameRows gets the Boolean
			// itself.
			IntegrationController.frameRows[i][0] = getValueAt(i, 0);
		}
		// Same redraw as the select and deselect entries of the frame list menu.
		boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
		// Every single use flag edit rebuilds the whole frame list.
		FrameListPanel frameListPanel = new FrameListPanel();
		frameListPanel.addPropertyChangeListener(frameListPanel);
		frameListPanel.showFrameList(false, false, null, reverseSort, false);
	}
}
