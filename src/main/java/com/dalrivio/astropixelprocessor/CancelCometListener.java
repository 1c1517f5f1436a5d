package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.IntegrationController;

/**
 * Cancels a running comet job when the action command is exactly "cancel Comet"; any other command
 * is ignored.
 */
class CancelCometListener implements ActionListener {
    final AstroPixelProcessor processor;

    CancelCometListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("cancel Comet")) {
            // Interrupts the comet task if it is running; the state flags below are reset whether
            // or not it had finished.
            // cometSearchTask is the viewer's histogram task (ImagePanel.startTask): null until the
            // viewer first showed an image; the comet run itself ends on cometMode = false.
            if (IntegrationController.cometSearchTask != null) {
                IntegrationController.cometSearchTask.cancel(true);
            }
            IntegrationController.cometMode = false;
            IntegrationController.filterOf();
            IntegrationController.circleHighlight = false;
        }

    }
}
