/*
 * Swing action that inverts one flag of a TableSelectionController through its setter. It flips
 * the primary flag if togglePrimary is set, otherwise the secondary flag if toggleSecondary is
 * set.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction extends AbstractAction {
			
			private boolean togglePrimary, toggleSecondary;
			
			final TableSelectionController target;
			
			
			public ToggleAction(TableSelectionController target, boolean togglePrimary, boolean toggleSecondary) {
				this.target = target;
				this.togglePrimary = togglePrimary;
				this.toggleSecondary = toggleSecondary;
			}
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				
				// Primary wins when both are set.
				if (togglePrimary) { target.setPrimaryEnabled(!target.primaryEnabled); return; }
				if (toggleSecondary) { target.setSecondaryEnabled(!target.secondaryEnabled); return; }
			}
			
		}
