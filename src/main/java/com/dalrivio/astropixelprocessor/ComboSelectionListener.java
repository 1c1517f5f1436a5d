/*
 * Enables or disables the two selection target controls to match the entry chosen in the selection
 * combo box.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboSelectionListener implements ActionListener {
	final AstroPixelProcessor owner;
	ComboSelectionListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		String action = AstroPixelProcessor.selectionCombo.getItemAt(AstroPixelProcessor.selectionCombo.getSelectedIndex());
		// Entries 0 and 2 of selectionItems disable both targets; any other entry enables them.
		if ((action.equals(AstroPixelProcessor.selectionItems[0])) || (action.equals(AstroPixelProcessor.selectionItems[2])))
		{
			AstroPixelProcessor.selectionTargetA.setEnabled(false); 
			AstroPixelProcessor.selectionTargetB.setEnabled(false);
		}
		else
		{
			AstroPixelProcessor.selectionTargetA.setEnabled(true);
			AstroPixelProcessor.selectionTargetB.setEnabled(true);
		}
	}
}
