/*
 * Keeps the formula choice in step beyond the dialog. Each change updates the dialog's label and
 * the shared static formula name and index, and pushes the index into ColorMixer's combo.
 */
package unnamed;

import java.awt.event.ActionListener;

class FormulaSelectionListener implements ActionListener
{
    final CompositeFormulaDialog dialog;
    
    FormulaSelectionListener(CompositeFormulaDialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e)
    {   
        dialog.compositeLabel.setText("Current composite formula: "+(String)dialog.formulaCombo.getItemAt(dialog.formulaCombo.getSelectedIndex()));
        CompositeFormulaDialog.currentFormula = (String)dialog.formulaCombo.getItemAt(dialog.formulaCombo.getSelectedIndex());
        // The stored index becomes the preselection the next time a dialog is constructed.
        CompositeFormulaDialog.currentFormulaIndex = dialog.formulaCombo.getSelectedIndex();
        // Relies on ColorMixer.formulaCombo having the same item order as formulaNames.
        ColorMixer.formulaCombo.setSelectedIndex(CompositeFormulaDialog.currentFormulaIndex);
    }
}
