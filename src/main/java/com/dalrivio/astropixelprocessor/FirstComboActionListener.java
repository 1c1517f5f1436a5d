/*
 * Keeps the master dark rejection settings in line with the chosen integration method: the
 * rejection box and both kappa boxes are usable only for methods other than entries 2 and 3 of
 * integrationMethods.
 */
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
		String action = AstroPixelProcessor.masterDarkIntegrationComboBox.getItemAt(AstroPixelProcessor.masterDarkIntegrationComboBox.getSelectedIndex());
		// The selected item is matched by string value against integrationMethods; any text not
		// equal to entry 2 or 3 takes the enable branch.
		if ((action.equals(AstroPixelProcessor.integrationMethods[3])) || (action.equals(AstroPixelProcessor.integrationMethods[2])))
		{
			// Only entry 2 also resets the rejection choice to its first item before disabling;
			// entry 3 leaves the current choice greyed out.
			if (action.equals(AstroPixelProcessor.integrationMethods[2]))
				AstroPixelProcessor.darkRejectionComboBox.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.darkRejectionComboBox.setEnabled(false);
			AstroPixelProcessor.darkKappaLowComboBox.setEnabled(false);
			AstroPixelProcessor.darkKappaHighComboBox.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.darkRejectionComboBox.setEnabled(true);
			AstroPixelProcessor.darkKappaLowComboBox.setEnabled(true);
			AstroPixelProcessor.darkKappaHighComboBox.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
