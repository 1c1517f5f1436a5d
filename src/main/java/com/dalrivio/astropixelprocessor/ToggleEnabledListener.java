package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Makes toggleTarget's enabled state follow toggleCheckBox; reads the static fields, not the event
 * source or owner.
 */
class ToggleEnabledListener implements ActionListener {
final AstroPixelProcessor owner;

ToggleEnabledListener( AstroPixelProcessor v )
{
this.owner = v;
}	

//enable or disable the toggleTarget based on the state of the checkbox
@Override
public void actionPerformed( ActionEvent ev )
{
if( AstroPixelProcessor.toggleCheckBox.isSelected() ) AstroPixelProcessor.toggleTarget.setEnabled( true );
else {
AstroPixelProcessor.toggleTarget.setEnabled( false );
}
}
}
