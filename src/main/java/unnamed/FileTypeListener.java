/*
 * Reacts to a change of output file type. It stores the new type on the panel, refills the bit
 * depth choices that type allows and enables only the controls it uses: JPEG quality for JPEG
 * alone, ICC profile and DPI for TIFF, PNG and JPEG, and none of them for FITS. Any other type
 * string changes nothing, but the panel's type list holds only these four.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FileTypeListener implements ActionListener {

    final BatchSaveController owner;
    
    final SaveOptionsPanel panel;
    
    FileTypeListener(SaveOptionsPanel panel, BatchSaveController owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }
    
    /**
     * Refills the bit depth choices and enables the options that apply to the selected file type.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        
        String fileType;

        fileType = (String)panel.fileTypeCombo.
                getItemAt(panel.fileTypeCombo.getSelectedIndex());
        
        panel.fileType = fileType;
        
        if (fileType.equals("FITS")) {
            // Once the list is emptied, the first item added becomes the selection, so every type
            // change resets bit depth to 8 bits integers. For example, going from TIFF back to
            // FITS no longer shows the 32 bits floats default that the panel constructor set.
            panel.bitDepthCombo.removeAllItems();
            panel.bitDepthCombo.addItem("8 bits integers");
            panel.bitDepthCombo.addItem("16 bits integers");
            panel.bitDepthCombo.addItem("32 bits integers");
            panel.bitDepthCombo.addItem("32 bits floats");
            panel.qualitySlider.setEnabled(false);
            panel.iccCombo.setEnabled(false);
            panel.dpiCombo.setEnabled(false);
        }
        else if (fileType.equals("TIFF")) {
            panel.bitDepthCombo.removeAllItems();
            panel.bitDepthCombo.addItem("8 bits integers");
            panel.bitDepthCombo.addItem("16 bits integers");
            panel.bitDepthCombo.addItem("32 bits floats");
            panel.qualitySlider.setEnabled(false);
            panel.iccCombo.setEnabled(true);
            panel.dpiCombo.setEnabled(true);
        }
        else if (fileType.equals("PNG")) {
            panel.bitDepthCombo.removeAllItems();
            panel.bitDepthCombo.addItem("8 bits integers");
            panel.bitDepthCombo.addItem("16 bits integers");
            panel.qualitySlider.setEnabled(false);
            panel.iccCombo.setEnabled(true);
            panel.dpiCombo.setEnabled(true);
        }
        else if (fileType.equals("JPEG")) {
            // JPEG offers only 8 bits integers, so the bit depth combo holds a single choice here.
            panel.bitDepthCombo.removeAllItems();
            panel.bitDepthCombo.addItem("8 bits integers");
            panel.qualitySlider.setEnabled(true);
            panel.iccCombo.setEnabled(true);
            panel.dpiCombo.setEnabled(true);
        }
    } 
}
