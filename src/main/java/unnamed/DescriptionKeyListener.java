/*
 * Refreshes the dialog's "actual description" preview on each key event in the description field,
 * combining the field text with the selected filter name unless custom is selected. All three
 * handlers run the same update, and FilterSelectionListener applies the same rule when the filter
 * changes.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class DescriptionKeyListener implements KeyListener
{
    final CompositeFormulaDialog dialog;
    
    DescriptionKeyListener(CompositeFormulaDialog dialog)
    {
        this.dialog = dialog;
    }
    
    /**
     * Key listeners are notified before the text field inserts the typed character. The preview
     * may therefore lag by one keystroke here until keyReleased repeats the update with the final
     * text.
     */
    @Override
    public void keyTyped(KeyEvent e)
    {
        // The preview uses the same rule as actionPerformed on Ok, so the label shows the
        // description that Ok will store.
        if(dialog.filterCombo.getSelectedIndex() == 0) { dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()); } else
        {
            dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()+"-"+(String)dialog.filterCombo.getItemAt(dialog.filterCombo.getSelectedIndex()));
        }
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        if(dialog.filterCombo.getSelectedIndex() == 0) { dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()); } else
        {
            dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()+"-"+(String)dialog.filterCombo.getItemAt(dialog.filterCombo.getSelectedIndex()));
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        if(dialog.filterCombo.getSelectedIndex() == 0) { dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()); } else
        {
            dialog.actualDescriptionLabel.setText("actual description: "+dialog.descriptionField.getText()+"-"+(String)dialog.filterCombo.getItemAt(dialog.filterCombo.getSelectedIndex()));
        }
    }
}
