/*
 * Raises IntegrationController.skipRequested when an action with the command "skipImage" arrives;
 * any other command leaves it unchanged.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.IntegrationController;

class SkipImageListener implements ActionListener {
final AstroPixelProcessor owner;

SkipImageListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void actionPerformed( ActionEvent ev ) {
if( ev.getActionCommand().equals("skipImage") ) {
IntegrationController.skipRequested =true; //request skipping the current image
}
}
}
