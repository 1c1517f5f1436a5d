/*
 * Keeps the panel's dpi field in step with its DPI combo box, copying the selected Integer into
 * the field on each action event the combo fires.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DpiListener implements ActionListener {
    
    final BatchSaveController owner;
    
    final SaveOptionsPanel panel;
    
    DpiListener(SaveOptionsPanel panel, BatchSaveController owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        panel.dpi = (Integer)panel.dpiCombo.
                            getItemAt(panel.dpiCombo.getSelectedIndex());
    } 
}
