/*
 * Copies the horizontal COP slider position into IntegrationController.horizontalCopOffset on
 * every change and rewrites the slider label to show the offset in degrees.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.IntegrationController;

class HorizontalCopSliderListener implements ChangeListener {
final AstroPixelProcessor owner;

HorizontalCopSliderListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void stateChanged( ChangeEvent e )
{
JSlider source = (JSlider)e.getSource(); //object references event source object
if( !source.getValueIsAdjusting() | source.getValueIsAdjusting() ) //always true: value is taken when released,
{ //and also while sliding, for GUI feedback
// The slider's int value is stored directly as the offset.
IntegrationController.horizontalCopOffset = source.getValue();
// Positive values get two spaces after the colon, zero and negative values one, so the minus sign
// takes the place of the extra space and +5 and -5 line up.
if( IntegrationController.horizontalCopOffset>0 ) {
AstroPixelProcessor.horizontalCopLabel.setText( "move COP horizontal:  "+ AstroPixelProcessor.angleFormat.format(IntegrationController.horizontalCopOffset) + " degrees" );	
} else {
AstroPixelProcessor.horizontalCopLabel.setText( "move COP horizontal: "+ AstroPixelProcessor.angleFormat.format(IntegrationController.horizontalCopOffset) + " degrees" );
}
}
}
}
