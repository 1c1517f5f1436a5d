package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables or disables mode-dependent controls; modes at index 2 and 3 of modeNames lock most of
 * them.
 */
class ModeSelectionListener implements ActionListener {
    final AstroPixelProcessor processor;

    ModeSelectionListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String mode = (String)AstroPixelProcessor.lightIntegrationComboBox.getItemAt(AstroPixelProcessor.lightIntegrationComboBox.getSelectedIndex());
        // Any mode other than index 2 or 3 enables everything, with subsetDetailCombo enabled only
        // when a subset other than the first entry is chosen.
        if (!mode.equals(AstroPixelProcessor.integrationMethods[3]) && !mode.equals(AstroPixelProcessor.integrationMethods[2])) {
            String subset = (String)AstroPixelProcessor.lightRejectionComboBox.getItemAt(AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());
            if (subset.equals(AstroPixelProcessor.rejectionFilters[0])) {
                AstroPixelProcessor.subsetDetailCombo.setEnabled(false);
            } else {
                AstroPixelProcessor.subsetDetailCombo.setEnabled(true);
            }

            subset = null;
            AstroPixelProcessor.modeControl1.setEnabled(true);
            AstroPixelProcessor.lightRejectionComboBox.setEnabled(true);
            AstroPixelProcessor.modeControl2.setEnabled(true);
            AstroPixelProcessor.modeControl3.setEnabled(true);
            AstroPixelProcessor.modeControl4.setEnabled(true);
            AstroPixelProcessor.modeControl5.setEnabled(true);
            AstroPixelProcessor.modeControl6.setEnabled(true);
            AstroPixelProcessor.modeControl7.setEnabled(true);
        } else {
            // Mode 2 also resets the subset and modeControl5 to index 0 and disables modeControl5
            // to 7; mode 3 keeps those three enabled.
            if (mode.equals(AstroPixelProcessor.integrationMethods[2])) {
                AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(0);
                AstroPixelProcessor.modeControl5.setSelectedIndex(0);
                AstroPixelProcessor.modeControl5.setEnabled(false);
                AstroPixelProcessor.modeControl6.setEnabled(false);
                AstroPixelProcessor.modeControl7.setEnabled(false);
            } else {
                AstroPixelProcessor.modeControl5.setEnabled(true);
                AstroPixelProcessor.modeControl6.setEnabled(true);
                AstroPixelProcessor.modeControl7.setEnabled(true);
            }

            AstroPixelProcessor.modeControl1.setEnabled(false);
            AstroPixelProcessor.subsetDetailCombo.setEnabled(false);
            AstroPixelProcessor.lightRejectionComboBox.setEnabled(false);
            AstroPixelProcessor.modeControl2.setEnabled(false);
            AstroPixelProcessor.modeControl3.setEnabled(false);
            AstroPixelProcessor.modeControl4.setEnabled(false);
        }

    }
}
