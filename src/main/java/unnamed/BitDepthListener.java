/*
 * Keeps the panel's bitDepth field in step with its bit depth combo box: each action event from
 * that combo copies the entry string selected at that moment into the field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BitDepthListener implements ActionListener {

    final BatchSaveController owner;
    
    final SaveOptionsPanel panel;
    
    BitDepthListener(SaveOptionsPanel panel, BatchSaveController owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        
        panel.bitDepth = (String)panel.bitDepthCombo.
                getItemAt(panel.bitDepthCombo.getSelectedIndex());
    } 
}
