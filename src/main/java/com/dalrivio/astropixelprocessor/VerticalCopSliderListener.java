/*
 * Copies the vertical COP slider position into IntegrationController.verticalCopOffset on every
 * change and rewrites the slider label to show the offset in degrees.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.IntegrationController;

class VerticalCopSliderListener implements ChangeListener {
final AstroPixelProcessor owner;

VerticalCopSliderListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void stateChanged( ChangeEvent e )
{
JSlider source = (JSlider)e.getSource(); //object references event source object
if( !source.getValueIsAdjusting() | source.getValueIsAdjusting() ) //always true: value is taken when released,
{ //and also while sliding, for GUI feedback
// The slider's int value is stored directly as the offset.
IntegrationController.verticalCopOffset = source.getValue();
// Positive values get two spaces after the colon, zero and negative values one, so the minus sign
// fills the extra space and +5 and -5 line up.
if( IntegrationController.verticalCopOffset>0 ) {
AstroPixelProcessor.verticalCopLabel.setText( "move COP vertical:  "+ AstroPixelProcessor.angleFormat.format(IntegrationController.verticalCopOffset) + " degrees" );
} else {
AstroPixelProcessor.verticalCopLabel.setText( "move COP vertical: "+ AstroPixelProcessor.angleFormat.format(IntegrationController.verticalCopOffset) + " degrees" );
}
}
}
}
