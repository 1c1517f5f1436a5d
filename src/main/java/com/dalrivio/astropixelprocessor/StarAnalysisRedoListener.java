/*
 * Handles a click on the skip-star-analysis toggle. If star analysis results exist, the user is
 * asked whether to redo step 3; Yes clears the results of steps 3, 4 and 5, blanks the related
 * frameRows columns, matches the limit-stars controls to the toggle and submits a
 * FrameDetailsUpdater to the single-task pool, while No flips the toggle back. With no results
 * yet, it only enables or disables the limit-stars controls to match the toggle.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.FrameDetailsUpdater;
import unnamed.IntegrationController;

class StarAnalysisRedoListener implements ActionListener {
final AstroPixelProcessor owner;

StarAnalysisRedoListener( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void actionPerformed( ActionEvent ev )
{
// Without earlier results nothing would be lost, so no question is asked and only the else branch
// at the end runs.
if( IntegrationController.starAnalysisResults!=null ){
//redo processing?
String userQuestion = "Do you want to redo 3) ANALYSE STARS?";
JTextArea textArea = new JTextArea();
textArea.setMargin( new Insets(5, 5, 5, 5) );
textArea.setEditable( false );
textArea.setFont( AstroPixelProcessor.logFont );
textArea.setBackground( Color.DARK_GRAY );
textArea.setForeground( new Color(204, 255, 255) );  //0xCCFFFF 
textArea.append(
"Do you want to redo 3) ANALYSE STARS?"+
System.lineSeparator() +
System.lineSeparator() +
"By enabling/disabling star analysis, you will need to restart processing at step 3)."+
System.lineSeparator() +
"So all results from 3) ANALYSE STARS, 4) REGISTER and 5) NORMALIZE will be lost if you confirm with Yes."+
System.lineSeparator() +
System.lineSeparator() +
"If you don't want to redo 3) ANALYSE STARS, please click on No."
);
// The dialog is modal and blocks this thread; closing it counts as No.
int doRedo = JOptionPane.showConfirmDialog( AstroPixelProcessor.mainFrame, textArea, userQuestion,  
JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon );
textArea = null;
userQuestion = null;
if( doRedo == JOptionPane.YES_OPTION ){
IntegrationController.starAnalysisResults = null; //reset result
//reset the results of 4) and 5) as well
IntegrationController.registrationResults = null;
IntegrationController.normalizationResults = null;
// Skipping star analysis makes the star limit meaningless, so both of its controls are disabled
// while the toggle is selected.
if( AstroPixelProcessor.skipStarAnalysisToggle.isSelected() ) {
AstroPixelProcessor.limitStarsCheckBox.setEnabled( false );
AstroPixelProcessor.maxStarsComboBox.setEnabled( false );
} else {
AstroPixelProcessor.limitStarsCheckBox.setEnabled( true );
AstroPixelProcessor.maxStarsComboBox.setEnabled( true );
}
//clear all values in frameRows related to star analysis
if( IntegrationController.frameRows!=null ) {
for( int j=0; j<IntegrationController.frameRows.length; j++) {
// Columns 6 to 11 of each row are reset to "-", covering the values produced by steps 3 to 5.
IntegrationController.frameRows[j][7] = "-";
IntegrationController.frameRows[j][8] = "-";
IntegrationController.frameRows[j][11] = "-";
IntegrationController.frameRows[j][10] = "-";
IntegrationController.frameRows[j][9] = "-";
IntegrationController.frameRows[j][6] = "-";
}
}
// The updater is registered as a listener on its own property changes before it goes to the
// single-task pool.
FrameDetailsUpdater task = new FrameDetailsUpdater(
false, null, null, false, false, false, false, null, null );
task.addPropertyChangeListener( task );
IntegrationController.singleTaskPool.submit( task ); 
} else {
//User chose to not redo the processing, so we toggle star
//analysis button back to what it was before the click
if( AstroPixelProcessor.skipStarAnalysisToggle.isSelected() ) {
// setSelected raises no ActionEvent, so restoring the toggle does not run this listener a second
// time.
AstroPixelProcessor.skipStarAnalysisToggle.setSelected( false );
} else {
AstroPixelProcessor.skipStarAnalysisToggle.setSelected( true );
}
}
} else {
// Same mapping as on Yes: selected disables the limit-stars controls and clear enables them.
if( AstroPixelProcessor.skipStarAnalysisToggle.isSelected() ) {
AstroPixelProcessor.limitStarsCheckBox.setEnabled( false );
AstroPixelProcessor.maxStarsComboBox.setEnabled( false );
} else {
AstroPixelProcessor.limitStarsCheckBox.setEnabled( true );
AstroPixelProcessor.maxStarsComboBox.setEnabled( true );
}
}
}


}
