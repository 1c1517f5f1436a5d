/*
 * Copies the formula chosen in ColorMixer's shared combo box, as text and as its index, into
 * CompositeFormulaDialog's static fields whenever the combo fires an action.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboSelectionListener implements ActionListener {
    final ColorMixer owner;

    ComboSelectionListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The item is cast to String, so the combo must hold strings.
        CompositeFormulaDialog.currentFormula = (String) ColorMixer.formulaCombo.getItemAt(ColorMixer.formulaCombo.getSelectedIndex());
        CompositeFormulaDialog.currentFormulaIndex = ColorMixer.formulaCombo.getSelectedIndex();
    }
}
