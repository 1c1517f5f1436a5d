package com.dalrivio.astropixelprocessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.IntegrationController;

class RotateSliderListener implements ChangeListener {
final AstroPixelProcessor owner;

RotateSliderListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void stateChanged( ChangeEvent e )
{
JSlider source = (JSlider)e.getSource(); //object references event source object
// The two operands cover every case, so the angle updates both while dragging and on release.
if( !source.getValueIsAdjusting() | source.getValueIsAdjusting() ) //always true: value is taken when released,
{ //and also while sliding, for GUI feedback
IntegrationController.rotationAngle = source.getValue();
// Positive values get an extra space, likely to line up with the minus sign of negative ones.
if( IntegrationController.rotationAngle>0 ) {
AstroPixelProcessor.rotateLabel.setText( "rotate:  "+ AstroPixelProcessor.angleFormat.format(IntegrationController.rotationAngle) + " degrees" );
} else {
AstroPixelProcessor.rotateLabel.setText( "rotate: "+ AstroPixelProcessor.angleFormat.format(IntegrationController.rotationAngle) + " degrees" );
}
}
}
}
