/*
 * Marks the settings in IntegrationController as changed whenever flagCheckBox fires an action,
 * whatever state the box is left in.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.IntegrationController;

class FlagSetListener implements ActionListener {
final AstroPixelProcessor owner;

FlagSetListener( AstroPixelProcessor v )
{
this.owner = v;
}	
@Override
public void actionPerformed( ActionEvent ev )
{
//both states of the checkbox set the flag
if( AstroPixelProcessor.flagCheckBox.isSelected() ) IntegrationController.settingsChanged = true;
else IntegrationController.settingsChanged = true;
}
}
