/*
 * Reacts to a change in the debayer combo box by comparing the new choice with the remembered
 * IntegrationController.debayerLabel and deciding how much earlier work the change invalidates. A
 * switch into or out of the algorithm at demosaicAlgorithms index 4 puts star analysis,
 * registration and normalization results at stake; any other switch puts only normalization at
 * stake. When those results exist and either the restart check box is ticked or a frame row's
 * column 15 holds something other than "no", a Yes/No dialog asks first. Yes clears the affected
 * results and table columns and queues a FrameDetailsUpdater, No puts the old selection back, and
 * every other case simply stores the new label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Holds a reference to its controller; all state it reads and writes lives in static fields of
 * IntegrationController and AstroPixelProcessor.
 */
class DebayerChangeListener implements ActionListener{
    final IntegrationController owner;

    DebayerChangeListener(IntegrationController owner){
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent e){
        // Set true when a confirmation is needed, either because the restart check box is ticked
        // or because a frame row flags it in column 15.
        boolean restart = false;
        String response = "";
        // Holds the dialog result; it stays -1 when no dialog is shown.
        int selectedOption = -1;
        // Reads the newly chosen algorithm name; debayerLabel still holds the previous one at this
        // point, which is what the comparisons below rely on.
        String debayerSelection = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
        // Reselecting the current algorithm, including the nested event fired when a No answer
        // restores the old entry, falls through to the plain store at the end.
        if(!debayerSelection.equals(IntegrationController.debayerLabel)){
            // True exactly when one side is the index 4 entry and the other is not; for example
            // index 2 to 4 or 4 to 0 matches, while 1 to 3 takes the normalization-only branch
            // below.
            if((debayerSelection.equals(AstroPixelProcessor.demosaicAlgorithms[4]) && !IntegrationController.debayerLabel.equals(AstroPixelProcessor.demosaicAlgorithms[4]))
               || (!debayerSelection.equals(AstroPixelProcessor.demosaicAlgorithms[4]) && IntegrationController.debayerLabel.equals(AstroPixelProcessor.demosaicAlgorithms[4]))){ // changing debayer algorithm to or from super pixel
                // Without star analysis results there is nothing to invalidate, so the new label
                // is stored without asking.
                if(IntegrationController.starAnalysisResults != null){
                    if(AstroPixelProcessor.restartCheck.isSelected()){
                        restart = true;
                    }
                    else{
                        // Scans the rows and stops at the first whose column 15 is set to anything
                        // but "no"; null cells and "no" do not count, so with the box unticked and
                        // no such row the change goes through silently.
                        if(IntegrationController.frameRows != null){
                            for(int i=0; i<IntegrationController.frameRows.length; i++){
                                if(IntegrationController.frameRows[i][15] != null){
                                    if(!((String)IntegrationController.frameRows[i][15]).equals("no")){
                                        restart = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if(restart){
                        String message = "Do you want to restart all data processing?";
                        response = "If you change the debayer algorithm from, or to, the" + System.lineSeparator()+ System.lineSeparator() +
                                           "Super Pixel algortihm," + System.lineSeparator() + System.lineSeparator() +
                                           "you will need to restart all data processing, because" + System.lineSeparator() +
                                           "the star locations needed for registration will be different," + System.lineSeparator() +
                                           "registration parameters will be different and" + System.lineSeparator() +
                                           "normalization parameters will change as well." + System.lineSeparator() + System.lineSeparator() +
                                           "Are you sure that you want to change the debayer algorithm?";
                        // The text area shows the question followed by the explanation, in the log
                        // font with light text on dark grey.
                        JTextArea textArea = new JTextArea();
                        textArea.setFont(AstroPixelProcessor.logFont);
                        textArea.setBackground(Color.DARK_GRAY); // dark gray
                        textArea.setForeground(new java.awt.Color(204,255,255));
                        textArea.append(message + System.lineSeparator() + System.lineSeparator() + response);
                        // Modal Yes/No dialog anchored on the combo box; it returns
                        // JOptionPane.YES_OPTION (0) for Yes.
                        selectedOption = JOptionPane.showConfirmDialog(AstroPixelProcessor.debayerComboBox,
                                                                       textArea,
                                                                       message,
                                                                       JOptionPane.YES_NO_OPTION,
                                                                       JOptionPane.QUESTION_MESSAGE,
                                                                       AstroPixelProcessor.dialogIcon);
                        // Any answer other than Yes, including closing the dialog
                        // (JOptionPane.CLOSED_OPTION, -1), reverts the choice.
                        if(selectedOption != 0){
                            int selectedIndex = -1;
                            // Finds the index of the previous label in demosaicAlgorithms;
                            // selectedIndex stays -1 if it is not listed.
                            for(int i=0; i<AstroPixelProcessor.demosaicAlgorithms.length; i++){                // user clicked No
                                if(IntegrationController.debayerLabel.equals(AstroPixelProcessor.demosaicAlgorithms[i])){
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            // setSelectedIndex fires a new action event to this listener; because
                            // debayerLabel has not been updated yet, that nested call sees an
                            // unchanged selection and only re-stores the label.
                            AstroPixelProcessor.debayerComboBox.setSelectedIndex(selectedIndex);           // restore the previous selection
                            IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                        }
                        else{
                            // Yes: the new algorithm is committed first, then star analysis,
                            // registration and normalization results are all discarded.
                            IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                            IntegrationController.normalizationResults = null;
                            IntegrationController.registrationResults = null;
                            IntegrationController.starAnalysisResults = null;
                            // Columns 6 to 11 of every row are reset to "-"; the rows themselves
                            // are kept.
                            if(IntegrationController.frameRows != null){
                                for(int i=0; i<IntegrationController.frameRows.length; i++){
                                    IntegrationController.frameRows[i][10] = "-";
                                    IntegrationController.frameRows[i][9] =  "-";
                                    IntegrationController.frameRows[i][6] =  "-";
                                    IntegrationController.frameRows[i][11] = "-";
                                    IntegrationController.frameRows[i][7] =  "-";
                                    IntegrationController.frameRows[i][8] =  "-";
                                }
                            }
                            // A FrameDetailsUpdater, registered as its own property change
                            // listener, is queued on the shared single-task pool instead of
                            // running inside this event handler.
                            FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, true, false, null, null);
                            updater.addPropertyChangeListener(updater);
                            IntegrationController.singleTaskPool.submit(updater);
                        }
                        message = null;
                        textArea = null;
                    }
                    else{
                        // Results exist but nothing asks for a restart, so the new algorithm is
                        // accepted without a dialog and the results are kept.
                        IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                    }
                }
                else{
                    IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                }
            }
            else{
                // Changes that do not involve the index 4 entry only affect normalization, so star
                // analysis and registration results are never touched in this branch.
                if(IntegrationController.normalizationResults != null){
                    if(AstroPixelProcessor.restartCheck.isSelected()){
                        restart = true;
                    }
                    else{
                        // Same scan of column 15 as in the branch above.
                        if(IntegrationController.frameRows != null){
                            for(int i=0; i<IntegrationController.frameRows.length; i++){
                                if(IntegrationController.frameRows[i][15] != null){
                                    if(!((String)IntegrationController.frameRows[i][15]).equals("no")){
                                        restart = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Same dialog pattern as above, with the normalization-only message.
                    if(restart){
                        String message = "Do you want to re-normalize all data?";
                        response = "If you change the debayer algorithm" + System.lineSeparator() +
                                           "you will need to re-normalize all the data, because" + System.lineSeparator() +
                                           "a different debayer algorithm will have a significant effect," + System.lineSeparator() +
                                           "on the dispersion and noise in your data." + System.lineSeparator() + System.lineSeparator() +
                                           "Are you sure that you want to change the debayer algorithm?";
                        JTextArea textArea = new JTextArea();
                        textArea.setFont(AstroPixelProcessor.logFont);
                        textArea.setBackground(Color.DARK_GRAY);
                        textArea.setForeground(new java.awt.Color(204,255,255)); // light blue
                        textArea.append(message + System.lineSeparator() + System.lineSeparator() + response);
                        selectedOption = JOptionPane.showConfirmDialog(AstroPixelProcessor.debayerComboBox,
                                                                       textArea,
                                                                       message,
                                                                       JOptionPane.YES_NO_OPTION,
                                                                       JOptionPane.QUESTION_MESSAGE,
                                                                       AstroPixelProcessor.dialogIcon);
                        // Any non-Yes answer restores the previous entry, as in the branch above.
                        if(selectedOption != 0){
                            int selectedIndex = -1;
                            for(int i=0; i<AstroPixelProcessor.demosaicAlgorithms.length; i++){                // user clicked No
                                if(IntegrationController.debayerLabel.equals(AstroPixelProcessor.demosaicAlgorithms[i])){
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            AstroPixelProcessor.debayerComboBox.setSelectedIndex(selectedIndex);           // restore the previous selection
                            IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                        }
                        else{
                            // Yes: only normalization results are discarded and only columns 7 and
                            // 8 are reset, unlike the six columns cleared in the branch above.
                            IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                            IntegrationController.normalizationResults = null;
                            if(IntegrationController.frameRows != null){
                                for(int i=0; i<IntegrationController.frameRows.length; i++){
                                    IntegrationController.frameRows[i][7] =  "-";
                                    IntegrationController.frameRows[i][8] =  "-";
                                }
                            }
                            // Queues the same frame-details update as the branch above.
                            FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, true, false, null, null);
                            updater.addPropertyChangeListener(updater);
                            IntegrationController.singleTaskPool.submit(updater);
                        }
                        message = null;
                        textArea = null;
                    }
                    else{
                        IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                    }
                }
                else{
                    // No normalization results yet, so nothing to invalidate.
                    IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                }
            }
        }
        else{
            // Unchanged selection: the label is re-stored, which also completes the nested event
            // fired by a restore.
            IntegrationController.debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
        }
    }
}
