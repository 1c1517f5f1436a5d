package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThirdComboActionListener implements ActionListener {
	final AstroPixelProcessor owner;
	ThirdComboActionListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for combobox selection ----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// Compares the selected text with shared combo entries. Entry 2 also resets the sub-combo
		// to index 0; entries 2 and 3 both disable the sub-combo and both fields, and any other
		// entry enables them again.
		String action = (String)AstroPixelProcessor.thirdCombo.getItemAt(AstroPixelProcessor.thirdCombo.getSelectedIndex());
		if ((action.equals(AstroPixelProcessor.comboItems[3])) || (action.equals(AstroPixelProcessor.comboItems[2])))
		{
			if (action.equals(AstroPixelProcessor.comboItems[2]))
				AstroPixelProcessor.thirdSubCombo.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.thirdSubCombo.setEnabled(false);
			AstroPixelProcessor.thirdSubFieldA.setEnabled(false);
			AstroPixelProcessor.thirdSubFieldB.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.thirdSubCombo.setEnabled(true);
			AstroPixelProcessor.thirdSubFieldA.setEnabled(true);
			AstroPixelProcessor.thirdSubFieldB.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
