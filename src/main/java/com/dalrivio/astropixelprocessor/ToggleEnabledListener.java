package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Makes coldColumnCorrectionComboBox's enabled state follow coldColumnCheckBox; reads the static fields, not the event
 * source or owner.
 */
class ToggleEnabledListener implements ActionListener {
final AstroPixelProcessor owner;

ToggleEnabledListener( AstroPixelProcessor v )
{
this.owner = v;
}	

//enable or disable the cold column kappa based on the state of the checkbox
@Override
public void actionPerformed( ActionEvent ev )
{
if( AstroPixelProcessor.coldColumnCheckBox.isSelected() ) AstroPixelProcessor.coldColumnCorrectionComboBox.setEnabled( true );
else {
AstroPixelProcessor.coldColumnCorrectionComboBox.setEnabled( false );
}
}
}
