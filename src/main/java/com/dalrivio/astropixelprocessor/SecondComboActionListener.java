/*
 * Keeps the master dark flat rejection settings in line with the chosen integration method: the
 * rejection box and both kappa boxes are usable only for methods other than entries 2 and 3 of
 * integrationMethods.
 */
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
		String action = AstroPixelProcessor.masterDarkFlatIntegrationComboBox.getItemAt(AstroPixelProcessor.masterDarkFlatIntegrationComboBox.getSelectedIndex());
		// The selected item is compared by string value; any text other than entry 2 or 3 takes
		// the enable branch.
		if ((action.equals(AstroPixelProcessor.integrationMethods[3])) || (action.equals(AstroPixelProcessor.integrationMethods[2])))
		{
			// Entry 2 also resets the rejection choice to its first item; entry 3 keeps whatever
			// was chosen.
			if (action.equals(AstroPixelProcessor.integrationMethods[2]))
				AstroPixelProcessor.darkFlatRejectionComboBox.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.darkFlatRejectionComboBox.setEnabled(false);
			AstroPixelProcessor.darkFlatKappaLowComboBox.setEnabled(false);
			AstroPixelProcessor.darkFlatKappaHighComboBox.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.darkFlatRejectionComboBox.setEnabled(true);
			AstroPixelProcessor.darkFlatKappaLowComboBox.setEnabled(true);
			AstroPixelProcessor.darkFlatKappaHighComboBox.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
