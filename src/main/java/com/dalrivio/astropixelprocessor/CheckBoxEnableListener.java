/*
 * Keeps the hot pixel correction combo box usable only while the hot pixel check box is selected,
 * and re-evaluates this on every action event from the shared static controls.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckBoxEnableListener implements ActionListener {
	final AstroPixelProcessor owner;
	CheckBoxEnableListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for check box selection ---------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// The event object is not consulted; the check box state is read at the moment the event
		// arrives.
		if (AstroPixelProcessor.hotPixelCheckBox.isSelected())
		{
			AstroPixelProcessor.hotPixelCorrectionComboBox.setEnabled(true);
		}
		else
		{
			AstroPixelProcessor.hotPixelCorrectionComboBox.setEnabled(false);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
