/*
 * Ends comet selection when an action with the command "confirm Comet" arrives, by clearing comet
 * mode and the circle highlight in IntegrationController and raising cometRequested; any other
 * command changes nothing.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.IntegrationController;

class ConfirmCometListener implements ActionListener {
final AstroPixelProcessor owner;

ConfirmCometListener( AstroPixelProcessor v ) {
this.owner = v;
}
@Override
public void actionPerformed( ActionEvent ev ) {
if( ev.getActionCommand().equals( "confirm Comet" ) ) {
IntegrationController.cometMode = false;
IntegrationController.filterOf();
IntegrationController.circleHighlight = false;
IntegrationController.cometRequested = true;
}
}
}
