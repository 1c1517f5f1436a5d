/*
 * Copies the entry selected in the panel's ICC profile combo box into panel.iccProfile each time
 * an action reaches this listener.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CompressionListener implements ActionListener {

	final FrameSaveOptions panel;

	CompressionListener(FrameSaveOptions panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.iccProfile = (String) panel.iccProfileBox.getItemAt(panel.iccProfileBox.getSelectedIndex());
	}

}
