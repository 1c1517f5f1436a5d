/*
 * Copies the filter combo box choice into IntegrationController.selectedFilterName on every
 * action, then re-highlights the frame table row whose file matches
 * IntegrationController.selectedFile. If the selected file is unset or no longer exists on disk,
 * the stored selection and the table highlight are cleared instead.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class FileSelectionListener implements ActionListener{
    final IntegrationController owner;
    FileSelectionListener(IntegrationController owner){
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent e){
        // With no rows, or a null row array, only the filter name is stored and the table
        // selection is left alone.
        if(IntegrationController.frameRows != null){
            if(IntegrationController.frameRows.length > 0){
                IntegrationController.selectedFilterName = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
                // Column 2 of every row is cast to File; when a selected file exists it is
                // compared with equals, so that cell must not be null.
                for(int i=0; i<IntegrationController.frameRows.length; i++){
                    File file = (File)IntegrationController.frameRows[i][2];
                    if(IntegrationController.selectedFile != null){
                        if(IntegrationController.selectedFile.exists()){
                            // The loop does not stop at a match, so if several rows hold the same
                            // file the last one ends up selected.
                            if(file.equals(IntegrationController.selectedFile)){                                         // check if this row contains the selected file
                                IntegrationController.selectionPending = true;
                                IntegrationController.selectedFrameRow = i;
                                IntegrationController.frameTable.clearSelection();
                                IntegrationController.frameTable.setRowSelectionInterval(IntegrationController.selectedFrameRow, IntegrationController.selectedFrameRow); // highlight the selected row
                            }
                        }
                        else{
                            // A vanished file is forgotten on the first row, so later iterations
                            // take the null branch below and repeat the clear.
                            IntegrationController.selectedFile = null;
                            IntegrationController.selectedFrameRow = -1;
                            IntegrationController.frameTable.clearSelection();
                        }
                    }
                    else{
                        IntegrationController.selectedFile = null;
                        IntegrationController.selectedFrameRow = -1;
                        IntegrationController.frameTable.clearSelection();
                    }
                }
            }
            else{
                IntegrationController.selectedFilterName = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
            }
        }
        else{
            IntegrationController.selectedFilterName = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
        }
    }
}
