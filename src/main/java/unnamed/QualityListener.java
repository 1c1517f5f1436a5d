/*
 * Stores the value selected in the panel's dpiBox into panel.dpi each time an action reaches this
 * listener, so the box must hold Integers.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QualityListener implements ActionListener {

	final FrameSaveOptions panel;

	QualityListener(FrameSaveOptions panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.dpi = (Integer) panel.dpiBox.getItemAt(panel.dpiBox.getSelectedIndex());
	}

}
