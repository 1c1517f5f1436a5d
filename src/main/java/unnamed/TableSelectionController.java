package unnamed;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sizes the columns of a table to the widths of their header and cell contents. With the primary
 * flag set the columns are sized again whenever the table data or the model changes; with the
 * secondary flag set a column is only ever widened, never narrowed.
 */
public class TableSelectionController implements PropertyChangeListener, TableModelListener {
	final JTable table;
	private final int spacing;
	private boolean headerIncluded = true;
	private boolean dataIncluded = true;
	/** Columns are sized again on every data or model change. */
	public boolean primaryEnabled;
	/** Columns are only widened. */
	public boolean secondaryEnabled;
	private final Map<TableColumn, Integer> columnSizes = new HashMap<TableColumn, Integer>();

	public TableSelectionController(JTable table) {
		this.table = table;
		// These 6 px are added to every column on top of the intercell spacing that is already
		// counted per cell.
		this.spacing = 6;
		installToggleActions();
	}

	/**
	 * Sizes every column once and keeps them sized while the table changes.
	 */
	public void attach() {
		adjustColumns();
		// The columns are sized once before listening, so the table is right even if it never
		// changes.
		setPrimaryEnabled(true);
	}

	/**
	 * Stops following the table. The listeners are removed so the table no longer holds this
	 * instance.
	 */
	public void release() {
		// Listeners are only added or removed when the flag actually changes, so repeated calls
		// never register this instance twice.
		setPrimaryEnabled(false);
	}

	public void adjustColumns() {
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			adjustColumn(i);
		}
	}

	public void adjustColumn(final int column) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		// A column that is not resizable keeps the width it has.
		if (!tableColumn.getResizable()) return;
		int columnHeaderWidth = getColumnHeaderWidth(column);
		int columnDataWidth = getColumnDataWidth(column);
		int preferredWidth = Math.max(columnHeaderWidth, columnDataWidth);
		updateTableColumn(column, preferredWidth);
	}

	private int getColumnHeaderWidth(int column) {
		if (!headerIncluded || table.getTableHeader() == null) return 0;
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		Object value = tableColumn.getHeaderValue();
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		// Row -1 asks the renderer for the header component rather than a cell.
		Component c = renderer.getTableCellRendererComponent(table, value, false, false, -1, column);
		return c.getPreferredSize().width;
	}

	private int getColumnDataWidth(int column) {
		if (!dataIncluded) return 0;
		int preferredWidth = 0;
		int maxWidth = table.getColumnModel().getColumn(column).getMaxWidth();
		for (int row = 0; row < table.getRowCount(); row++) {
			preferredWidth = Math.max(preferredWidth, getCellDataWidth(row, column));
			// The widest possible value is reached, so the other rows need not be measured.
			if (preferredWidth >= maxWidth) break;
		}
		return preferredWidth;
	}

	private int getCellDataWidth(int row, int column) {
		TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
		Component c = table.prepareRenderer(cellRenderer, row, column);
		return c.getPreferredSize().width + table.getIntercellSpacing().width;
	}

	private void updateTableColumn(int column, int width) {
		final TableColumn tableColumn = table.getColumnModel().getColumn(column);
		if (!tableColumn.getResizable()) return;
		width += spacing;
		if (secondaryEnabled) {
			// Here a column never drops below its current preferred width.
			width = Math.max(width, tableColumn.getPreferredWidth());
		}
		// The width before this change is kept per column for restoreColumn(). Each update
		// overwrites it, so only the last earlier width can be restored.
		columnSizes.put(tableColumn, Integer.valueOf(tableColumn.getWidth()));
		// Marking the resizing column makes the table's layout treat the new width like one
		// dragged by the user.
		table.getTableHeader().setResizingColumn(tableColumn);
		tableColumn.setWidth(width);
	}

	public void restoreColumns() {
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			restoreColumn(i);
		}
	}

	void restoreColumn(int column) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		Integer width = columnSizes.get(tableColumn);
		if (width != null) {
			table.getTableHeader().setResizingColumn(tableColumn);
			tableColumn.setWidth(width.intValue());
		}
	}

	public void setPrimaryEnabled(boolean enabled) {
		if (primaryEnabled != enabled) {
			if (enabled) {
				table.addPropertyChangeListener(this);
				table.getModel().addTableModelListener(this);
			} else {
				table.removePropertyChangeListener(this);
				table.getModel().removeTableModelListener(this);
			}
		}
		primaryEnabled = enabled;
	}

	public void setSecondaryEnabled(boolean enabled) {
		secondaryEnabled = enabled;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// A new model replaces the old one: follow the new model and size the columns for it.
		if ("model".equals(e.getPropertyName())) {
			// The model listener moves from the old model to the new one, so release() later
			// removes it from the model actually in use.
			TableModel model = (TableModel) e.getOldValue();
			model.removeTableModelListener(this);
			model = (TableModel) e.getNewValue();
			model.addTableModelListener(this);
			adjustColumns();
		}
	}

	@Override
	public void tableChanged(final TableModelEvent e) {
		if (!dataIncluded) return;
		// The renderers are asked for their sizes only after the table has processed the change.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A change to all columns or to a hidden column converts to -1, which sizes every
				// column.
				int column = table.convertColumnIndexToView(e.getColumn());
				if (e.getType() == TableModelEvent.UPDATE && column != -1) {
					if (secondaryEnabled) {
						// Only the first changed row is measured, and the column is only widened
						// to fit it.
						int row = e.getFirstRow();
						TableColumn tableColumn = table.getColumnModel().getColumn(column);
						if (tableColumn.getResizable()) {
							int width = getCellDataWidth(row, column);
							updateTableColumn(column, width);
						}
					} else {
						adjustColumn(column);
					}
				} else {
					adjustColumns();
				}
			}
		});
	}

	private void installToggleActions() {
		installAction(new ToggleAction(this, true, false), "control shift D", "toggleDynamic");
		installAction(new ToggleAction(this, false, true), "control shift L", "toggleLarger");
		installAction(new ColumnSelectAction(this, true, true), "control ADD", "adjustColumn");
		installAction(new ColumnSelectAction(this, false, true), "control shift ADD", "adjustColumns");
		installAction(new ColumnSelectAction(this, true, false), "control SUBTRACT", "restoreColumn");
		installAction(new ColumnSelectAction(this, false, false), "control shift SUBTRACT", "restoreColumns");
	}

	private void installAction(Action action, String keyStroke, String key) {
		KeyStroke ks = KeyStroke.getKeyStroke(keyStroke);
		// These bindings fire while the focus is in the table or one of its descendants.
		InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(ks, key);
		ActionMap actionMap = table.getActionMap();
		actionMap.put(key, action);
	}
}
