/*
 * Keeps the master bias rejection settings in line with the chosen integration method: the
 * rejection box and both kappa boxes are usable only for methods other than entries 2 and 3 of
 * integrationMethods.
 */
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
		String action = AstroPixelProcessor.masterBiasIntegrationComboBox.getItemAt(AstroPixelProcessor.masterBiasIntegrationComboBox.getSelectedIndex());
		// The selected item is compared by string value against integrationMethods; any other text
		// enables all three controls.
		if ((action.equals(AstroPixelProcessor.integrationMethods[3])) || (action.equals(AstroPixelProcessor.integrationMethods[2])))
		{
			// Only entry 2 also resets the bias rejection box to its first item; entry 3 keeps the
			// current choice while disabled.
			if (action.equals(AstroPixelProcessor.integrationMethods[2]))
				AstroPixelProcessor.biasRejectionComboBox.setSelectedIndex(0); //reinitialize
			AstroPixelProcessor.biasRejectionComboBox.setEnabled(false);
			AstroPixelProcessor.biasKappaLowComboBox.setEnabled(false);
			AstroPixelProcessor.biasKappaHighComboBox.setEnabled(false);
		}
		else 
		{
			AstroPixelProcessor.biasRejectionComboBox.setEnabled(true);
			AstroPixelProcessor.biasKappaLowComboBox.setEnabled(true);
			AstroPixelProcessor.biasKappaHighComboBox.setEnabled(true);
		}
	}
//-------------------------------------------------------------------------------------------------------------------
}
