package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstComboActionListener implements ActionListener {
	final AstroPixelProcessor owner;
	FirstComboActionListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for combobox selection ----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// Compares the selected text with shared combo entries. Entry 2 also resets the sub-combo
		// to index 0; entries 2 and 3 both disable the sub-combo and both fields, and any other
		// entry enables them again.
		String action = (String)AstroPixelProcessor.firstCombo.getItemAt(AstroPixelProcessor.firstCombo.getSelectedIndex());
		if ((action.equals(AstroPixelProcessor.comboItems[3])) || (action.equals(AstroPixelProcessor.comboItems[2])))
		{
			if (action.equals(AstroPixelProcessor.comboItems[2]))
				AstroPixelProcessor.firstSubCombo.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.firstSubCombo.setEnabled(false);
			AstroPixelProcessor.firstSubFieldA.setEnabled(false);
			AstroPixelProcessor.firstSubFieldB.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.firstSubCombo.setEnabled(true);
			AstroPixelProcessor.firstSubFieldA.setEnabled(true);
			AstroPixelProcessor.firstSubFieldB.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
