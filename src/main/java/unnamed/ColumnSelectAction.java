/*
 * Applies or undoes a column adjustment through the owning table controller. Depending on the two
 * flags fixed at construction, it acts on the table's currently selected columns or on every
 * column at once.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ColumnSelectAction extends AbstractAction {
	final TableSelectionController owner;
	private boolean selectedOnly;
	private boolean selecting;
	
	public ColumnSelectAction( TableSelectionController owner, boolean selectedOnly, boolean selecting ) {
		super();
		this.owner = owner;
		this.selectedOnly = selectedOnly;
		this.selecting = selecting;
	}//ColumnSelectAction constructor
	
	@Override
	public void actionPerformed( ActionEvent e ) {
		//process
		if( selectedOnly ) {
			// An empty selection gives an empty array, so nothing is adjusted or restored.
			int[] columns = owner.table.getSelectedColumns();
			for( int p = 0; p < columns.length; p++ ) {
				if( selecting ) {
					owner.adjustColumn( columns[p] );
				} else {
					owner.restoreColumn( columns[p] );
				}//if
			}//for
		} else {
			//select/deselect all
			if( selecting ) {
				owner.adjustColumns();
			} else {
				owner.restoreColumns();
			}//if
		}//if
	}//actionPerformed
	
}//ColumnSelectAction
