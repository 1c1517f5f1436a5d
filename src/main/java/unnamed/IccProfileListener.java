/*
 * Keeps the panel's iccProfile field in step with its ICC profile combo box, copying the selected
 * profile name into the field on each action event.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IccProfileListener implements ActionListener {

    final BatchSaveController owner;
    
    final SaveOptionsPanel panel;
    
    IccProfileListener(SaveOptionsPanel panel, BatchSaveController owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        
        panel.iccProfile = (String)panel.iccCombo.getItemAt(panel.iccCombo.getSelectedIndex());
    } 
}
