/*
 * Keeps the hot column correction combo box usable only while the hot column check box is
 * selected, and re-evaluates this on every action event.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionToggleListener implements ActionListener {
	final AstroPixelProcessor owner;
	OptionToggleListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for check box selection ---------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// State is read from the shared check box field, not from the event.
		if (AstroPixelProcessor.hotColumnCheckBox.isSelected())
		{
			AstroPixelProcessor.hotColumnCorrectionComboBox.setEnabled(true);
		}
		else
		{
			AstroPixelProcessor.hotColumnCorrectionComboBox.setEnabled(false);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
