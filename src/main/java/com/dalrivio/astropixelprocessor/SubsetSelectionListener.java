/*
 * On any action, reads the selected rejection subset and sets lnRejectionCheckBox by comparing
 * that text with the first entry of rejectionFilters.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * lnRejectionCheckBox is enabled only when a subset other than the first entry of rejectionFilters is
 * selected.
 */
class SubsetSelectionListener implements ActionListener {
    final AstroPixelProcessor processor;

    SubsetSelectionListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Matching is by string equality on the selected text; with no selection, getItemAt
        // returns null and equals would throw.
        String subset = AstroPixelProcessor.lightRejectionComboBox.getItemAt(AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());
        if (subset.equals(AstroPixelProcessor.rejectionFilters[0])) {
            AstroPixelProcessor.lnRejectionCheckBox.setEnabled(false);
        } else {
            AstroPixelProcessor.lnRejectionCheckBox.setEnabled(true);
        }

        subset = null;
    }
}
