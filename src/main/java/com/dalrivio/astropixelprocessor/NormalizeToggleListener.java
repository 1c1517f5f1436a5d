/*
 * Makes the four normalization option controls follow the normalize checkbox: they are disabled
 * when it is ticked and enabled when it is cleared. If normalization results already exist, the
 * user must first confirm that they will be discarded. On Yes, the results are cleared, the
 * controls are updated, the registration results are reformatted and a FrameDetailsUpdater is
 * submitted to the single-task pool. Any other answer flips the checkbox back and leaves the
 * controls as they were.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.FrameDetailsUpdater;
import unnamed.IntegrationController;
import unnamed.RegistrationPanel;

class NormalizeToggleListener implements ActionListener {
    final AstroPixelProcessor processor;

    NormalizeToggleListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Without existing results, the controls follow the checkbox at once, with no dialog and
        // no background task.
        if (IntegrationController.normalizationResults != null) {
            String title = "Do you want to redo 5) NORMALIZE?";
            JTextArea area = new JTextArea();
            area.setMargin(new Insets(5, 5, 5, 5));
            area.setEditable(false);
            area.setFont(AstroPixelProcessor.areaFont);
            area.setBackground(Color.DARK_GRAY);
            area.setForeground(new Color(204, 255, 255));
            area.append(title + System.lineSeparator() + System.lineSeparator() + "By enabling/disabling normalization, you will need to restart processing at step 5)." + System.lineSeparator() + "So all current results from 5) NORMALIZE will be lost if you confirm with Yes." + System.lineSeparator() + System.lineSeparator() + "If you don't want to redo 5) NORMALIZE, please click on No.");
            // Closing the dialog returns a value other than YES_OPTION, so it reverts the checkbox
            // just as No does.
            int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, area, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
            area = null;
            title = null;
            if (answer == JOptionPane.YES_OPTION) {
                // The results are cleared before the controls change and before the refresh task
                // is submitted, so that task is queued only after the results are gone.
                IntegrationController.normalizationResults = null;
                // For example, ticking normalize with Yes locks mode, method, scale estimator and
                // background neutralization; clearing it unlocks the same four.
                if (AstroPixelProcessor.normalizeCheckBox.isSelected()) {
                    AstroPixelProcessor.normalizationModeComboBox.setEnabled(false);
                    AstroPixelProcessor.normalizationMethodComboBox.setEnabled(false);
                    AstroPixelProcessor.scaleEstimatorComboBox.setEnabled(false);
                    AstroPixelProcessor.backgroundNeutralizationCheckBox.setEnabled(false);
                } else {
                    AstroPixelProcessor.normalizationModeComboBox.setEnabled(true);
                    AstroPixelProcessor.normalizationMethodComboBox.setEnabled(true);
                    AstroPixelProcessor.scaleEstimatorComboBox.setEnabled(true);
                    AstroPixelProcessor.backgroundNeutralizationCheckBox.setEnabled(true);
                }

                RegistrationPanel.formatResults();
                // Every flag is false, the same as in ReprocessListener and RerunListener.
                FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, false, null, null);
                updater.addPropertyChangeListener(updater);
                IntegrationController.singleTaskPool.submit(updater);
            } else {
                // revert the checkbox to its previous state
                if (AstroPixelProcessor.normalizeCheckBox.isSelected()) {
                    AstroPixelProcessor.normalizeCheckBox.setSelected(false);
                } else {
                    AstroPixelProcessor.normalizeCheckBox.setSelected(true);
                }
            }
        } else if (AstroPixelProcessor.normalizeCheckBox.isSelected()) {
            AstroPixelProcessor.normalizationModeComboBox.setEnabled(false);
            AstroPixelProcessor.normalizationMethodComboBox.setEnabled(false);
            AstroPixelProcessor.scaleEstimatorComboBox.setEnabled(false);
            AstroPixelProcessor.backgroundNeutralizationCheckBox.setEnabled(false);
        } else {
            AstroPixelProcessor.normalizationModeComboBox.setEnabled(true);
            AstroPixelProcessor.normalizationMethodComboBox.setEnabled(true);
            AstroPixelProcessor.scaleEstimatorComboBox.setEnabled(true);
            AstroPixelProcessor.backgroundNeutralizationCheckBox.setEnabled(true);
        }

    }
}
