/*
 * On any action, copies the selected state of the shared controlsToggle button to the enabled
 * state of three shared control panels.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlsToggleListener implements ActionListener {
    final AstroPixelProcessor processor;

    ControlsToggleListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The toggle's current selection is read instead of the event, so the result is the same
        // whichever source fires the action.
        if (AstroPixelProcessor.controlsToggle.isSelected()) {
            AstroPixelProcessor.controlsPanelA.setEnabled(true);
            AstroPixelProcessor.controlsPanelB.setEnabled(true);
            AstroPixelProcessor.controlsPanelC.setEnabled(true);
        } else {
            AstroPixelProcessor.controlsPanelA.setEnabled(false);
            AstroPixelProcessor.controlsPanelB.setEnabled(false);
            AstroPixelProcessor.controlsPanelC.setEnabled(false);
        }

    }
}
