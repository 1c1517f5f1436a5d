/*
 * Enables or disables the light-integration option controls to match the chosen integration
 * method, telling modes apart by comparing the selected text with entries 2 and 3 of
 * integrationMethods.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeSelectionListener implements ActionListener {
    final AstroPixelProcessor processor;

    ModeSelectionListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A selection must exist: with index -1, getItemAt returns null and the equals calls below
        // would throw.
        String mode = AstroPixelProcessor.lightIntegrationComboBox.getItemAt(AstroPixelProcessor.lightIntegrationComboBox.getSelectedIndex());
        // Any mode other than index 2 or 3 enables everything, with lnRejectionCheckBox enabled only
        // when a subset other than the first entry is chosen.
        if (!mode.equals(AstroPixelProcessor.integrationMethods[3]) && !mode.equals(AstroPixelProcessor.integrationMethods[2])) {
            String subset = AstroPixelProcessor.lightRejectionComboBox.getItemAt(AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());
            if (subset.equals(AstroPixelProcessor.rejectionFilters[0])) {
                AstroPixelProcessor.lnRejectionCheckBox.setEnabled(false);
            } else {
                AstroPixelProcessor.lnRejectionCheckBox.setEnabled(true);
            }

            subset = null;
            // These eight controls, together with lnRejectionCheckBox above, cover everything that
            // modes 2 and 3 disable, so switching back to any other mode restores them all.
            AstroPixelProcessor.weightsComboBox.setEnabled(true);
            AstroPixelProcessor.lightRejectionComboBox.setEnabled(true);
            AstroPixelProcessor.lightKappaLowComboBox.setEnabled(true);
            AstroPixelProcessor.lightKappaHighComboBox.setEnabled(true);
            AstroPixelProcessor.diffractionProtectionComboBox.setEnabled(true);
            AstroPixelProcessor.lncDegreeComboBox.setEnabled(true);
            AstroPixelProcessor.lncIterationsComboBox.setEnabled(true);
            AstroPixelProcessor.multiBandBlendingCheckBox.setEnabled(true);
        } else {
            // Mode 2 also resets the subset and lncDegreeComboBox to index 0 and disables lncDegreeComboBox,
            // lncIterationsComboBox and multiBandBlendingCheckBox; mode 3 keeps those three enabled.
            if (mode.equals(AstroPixelProcessor.integrationMethods[2])) {
                // Putting the rejection subset back on its first entry keeps it consistent with
                // lnRejectionCheckBox, which is disabled below in this branch.
                AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(0);
                AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(0);
                AstroPixelProcessor.lncDegreeComboBox.setEnabled(false);
                AstroPixelProcessor.lncIterationsComboBox.setEnabled(false);
                AstroPixelProcessor.multiBandBlendingCheckBox.setEnabled(false);
            } else {
                AstroPixelProcessor.lncDegreeComboBox.setEnabled(true);
                AstroPixelProcessor.lncIterationsComboBox.setEnabled(true);
                AstroPixelProcessor.multiBandBlendingCheckBox.setEnabled(true);
            }

            // These six are disabled for both modes after the mode-specific step; for example,
            // picking mode 3 leaves the lnc controls and blending enabled but locks weights,
            // rejection, both kappas and diffraction protection.
            AstroPixelProcessor.weightsComboBox.setEnabled(false);
            AstroPixelProcessor.lnRejectionCheckBox.setEnabled(false);
            AstroPixelProcessor.lightRejectionComboBox.setEnabled(false);
            AstroPixelProcessor.lightKappaLowComboBox.setEnabled(false);
            AstroPixelProcessor.lightKappaHighComboBox.setEnabled(false);
            AstroPixelProcessor.diffractionProtectionComboBox.setEnabled(false);
        }

    }
}
