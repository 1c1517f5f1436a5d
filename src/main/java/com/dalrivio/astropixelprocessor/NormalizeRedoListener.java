/*
 * Asks whether to redo normalization when the adaptive pedestal setting is toggled, but only if
 * frameRows holds both a normalized frame of the first frame type and a frame of type 8 or 9. On
 * Yes it drops the normalization results, blanks the normalization columns of every row and
 * submits a FrameDetailsUpdater to the single-task pool. On No it flips adaptivePedestalCheckBox
 * back. If frameRows is null or either kind of frame is missing, nothing is done and the click
 * stands.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.FrameDetailsUpdater;
import unnamed.IntegrationController;

class NormalizeRedoListener implements ActionListener {
final AstroPixelProcessor owner;

NormalizeRedoListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void actionPerformed( ActionEvent ev )
{
if( IntegrationController.frameRows!=null ){
boolean found = false;
for( int j=0; j<IntegrationController.frameRows.length; j++) {
// Column 1 of a row must name frameTypes[0] and also contain " NORM" for found to be set.
if( ((String) IntegrationController.frameRows[j][1]).contains(AstroPixelProcessor.frameTypes[0]) ) {
if( ((String) IntegrationController.frameRows[j][1]).contains(" NORM") ) { found = true;break; }
}
}
boolean found2 = false;
for( int j=0; j<IntegrationController.frameRows.length; j++) {
// found2 needs at least one row naming either frameTypes[8] or frameTypes[9].
if( ((String) IntegrationController.frameRows[j][1]).contains(AstroPixelProcessor.frameTypes[8]) || ((String) IntegrationController.frameRows[j][1]).contains(AstroPixelProcessor.frameTypes[9]) ) {
found2 = true;break;
}
}
//the redo option is only offered when both kinds of frames are found
if( found && found2 ) {
boolean doIt = false;
JTextArea msg = new JTextArea();
msg.setEditable( false );
msg.setFont( AstroPixelProcessor.logFont );
msg.setBackground( Color.DARK_GRAY );
msg.setForeground( new Color(204, 255, 255) );  	//0xCCFFFF  
msg.append( System.lineSeparator() );
msg.append( "Redo 5)NORMALIZE?"+ System.lineSeparator() + System.lineSeparator() );
msg.append( "If you enable/disable the adaptive pedestal when "+ System.lineSeparator() );
msg.append( "5)NORMALIZE has been done, you will need to "+ System.lineSeparator() );
msg.append( "redo normalization of all frames as well." );
msg.append( System.lineSeparator() + System.lineSeparator() );
if( AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() ) {
msg.append( "Are you sure that you wan to enable the adaptive pedestal?"+System.lineSeparator() );
} else {
msg.append( "Are you sure that you want to disable the adaptive pedestal?"+System.lineSeparator() );
}
// The dialog is modal and blocks this thread until the user answers; closing it counts as No.
int confirm = JOptionPane.showConfirmDialog( AstroPixelProcessor.mainFrame, msg, "Redo 5)NORMALIZE?",
JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon );
msg = null;
if( confirm == JOptionPane.YES_OPTION ){ doIt = true; }
if( doIt ) {
IntegrationController.normalizationResults = null;
//clear all values in frameRows related to normalization
if( IntegrationController.frameRows!=null ) {
for( int j=0; j<IntegrationController.frameRows.length; j++) {
// Columns 7 and 8 hold the normalization values, reset to "-" as a placeholder.
IntegrationController.frameRows[j][7] = "-";
IntegrationController.frameRows[j][8] = "-";
}
}
FrameDetailsUpdater task = new FrameDetailsUpdater(
true, null, null, false, false, true, false, null, null  );
// The task is registered as a listener on its own property changes before it is submitted.
task.addPropertyChangeListener( task );
IntegrationController.singleTaskPool.submit( task ); 
} else {
// By the time the listener runs the click has already flipped the box, so flipping it again
// restores the old setting; setSelected raises no ActionEvent, so this does not re-run an
// ActionListener.
if( AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() ) {
AstroPixelProcessor.adaptivePedestalCheckBox.setSelected( false );
} else {
AstroPixelProcessor.adaptivePedestalCheckBox.setSelected( true );
}
}
}
}
}
}
