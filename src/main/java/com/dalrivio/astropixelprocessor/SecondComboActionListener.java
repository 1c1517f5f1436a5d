package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondComboActionListener implements ActionListener {
	final AstroPixelProcessor owner;
	SecondComboActionListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for combobox selection ----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// Compares the selected text with shared combo entries. Entry 2 also resets the sub-combo
		// to index 0; entries 2 and 3 both disable the sub-combo and both fields, and any other
		// entry enables them again.
		String action = (String)AstroPixelProcessor.secondCombo.getItemAt(AstroPixelProcessor.secondCombo.getSelectedIndex());
		if ((action.equals(AstroPixelProcessor.comboItems[3])) || (action.equals(AstroPixelProcessor.comboItems[2])))
		{
			if (action.equals(AstroPixelProcessor.comboItems[2]))
				AstroPixelProcessor.secondSubCombo.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.secondSubCombo.setEnabled(false);
			AstroPixelProcessor.secondSubFieldA.setEnabled(false);
			AstroPixelProcessor.secondSubFieldB.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.secondSubCombo.setEnabled(true);
			AstroPixelProcessor.secondSubFieldA.setEnabled(true);
			AstroPixelProcessor.secondSubFieldB.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
