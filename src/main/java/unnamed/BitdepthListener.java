/*
 * Copies the entry selected in the panel's bit depth combo box into panel.bitDepth each time an
 * action reaches this listener.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BitdepthListener implements ActionListener {
	final FrameSaveOptions panel;

	BitdepthListener(FrameSaveOptions panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.bitDepth = (String) panel.bitDepthBox.getItemAt(panel.bitDepthBox.getSelectedIndex());
	}

}
