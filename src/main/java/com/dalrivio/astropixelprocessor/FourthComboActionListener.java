/*
 * Keeps the master flat rejection settings in line with the chosen integration method: the
 * rejection box, both kappa boxes, fourthSubFieldC and fourthSubFieldD are usable only for methods
 * other than entries 2 and 3 of integrationMethods.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FourthComboActionListener implements ActionListener {
	final AstroPixelProcessor owner;
	FourthComboActionListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}

//User action responder for combobox selection ----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		String action = AstroPixelProcessor.masterFlatIntegrationComboBox.getItemAt(AstroPixelProcessor.masterFlatIntegrationComboBox.getSelectedIndex());
		// Matched by string value, so any method text other than entries 2 and 3 enables all five
		// controls.
		if ((action.equals(AstroPixelProcessor.integrationMethods[3])) || (action.equals(AstroPixelProcessor.integrationMethods[2])))
		{
			// Entry 2 also resets the flat rejection box to its first item; entry 3 leaves the
			// selection as it was while the box is disabled.
			if (action.equals(AstroPixelProcessor.integrationMethods[2]))
				AstroPixelProcessor.flatRejectionComboBox.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.flatRejectionComboBox.setEnabled(false);
			AstroPixelProcessor.flatKappaLowComboBox.setEnabled(false);
			AstroPixelProcessor.flatKappaHighComboBox.setEnabled(false);
			AstroPixelProcessor.fourthSubFieldC.setEnabled(false);
			AstroPixelProcessor.fourthSubFieldD.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.flatRejectionComboBox.setEnabled(true);
			AstroPixelProcessor.flatKappaLowComboBox.setEnabled(true);
			AstroPixelProcessor.flatKappaHighComboBox.setEnabled(true);
			AstroPixelProcessor.fourthSubFieldC.setEnabled(true);
			AstroPixelProcessor.fourthSubFieldD.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
