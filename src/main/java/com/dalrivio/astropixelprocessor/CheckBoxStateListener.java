/*
 * Lets the max-stars combo box be used only while the limit-stars check box is ticked, and
 * recolours the check box text to show which state it is in.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CheckBoxStateListener implements ChangeListener {
final AstroPixelProcessor owner;

CheckBoxStateListener( AstroPixelProcessor v )
{
this.owner = v;
}	
@Override
public void stateChanged( ChangeEvent ev )
{
// The static check box is read instead of the event source, so the result is the same whatever
// component fires the change.
if( AstroPixelProcessor.limitStarsCheckBox.isSelected() ) {
AstroPixelProcessor.limitStarsCheckBox.setForeground( new Color(204, 255, 255) ); //sub-option box turns cyan
AstroPixelProcessor.maxStarsComboBox.setEnabled( true );
} else {
AstroPixelProcessor.limitStarsCheckBox.setForeground( new Color(51, 127, 255) ); //sub-option box turns blue
AstroPixelProcessor.maxStarsComboBox.setEnabled( false );
}
}
}
