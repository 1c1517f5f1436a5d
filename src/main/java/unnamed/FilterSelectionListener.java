/*
 * Rebuilds the "actual description" preview whenever the filter combo changes. This includes the
 * constructor's own preselection calls, because the listener is attached before them.
 */
package unnamed;

import java.awt.event.ActionListener;

class FilterSelectionListener implements ActionListener
{
    final CompositeFormulaDialog dialog;
    
    FilterSelectionListener(CompositeFormulaDialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e)
    {   
        // With custom at index 0 there is no suffix. Otherwise the filter name is appended after a
        // hyphen, matching what Ok stores.
        if(dialog.filterCombo.getSelectedIndex() == 0) { dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()); } else
        {
            dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()+"-"+(String)dialog.filterCombo.getItemAt(dialog.filterCombo.getSelectedIndex()));
        }        
    }
}
