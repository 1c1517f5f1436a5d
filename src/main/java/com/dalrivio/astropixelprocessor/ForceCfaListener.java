/*
 * Keeps IntegrationController.forceCfa equal to the Force CFA checkbox, asking first when the
 * change would invalidate normalization. A dialog appears only if the setting really changes,
 * normalization results exist and at least one frame row holds "no" in column 15. In every other
 * case the checkbox value is copied straight across. On Yes, the results are dropped, columns 7
 * and 8 of each row are set to "-" and a FrameDetailsUpdater goes to the single-task pool. On No,
 * the checkbox is put back to the stored setting.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.FrameDetailsUpdater;
import unnamed.IntegrationController;

class ForceCfaListener implements ActionListener {
    final AstroPixelProcessor processor;

    ForceCfaListener(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Every branch ends with forceCfa equal to the checkbox, so the unchanged case simply
        // copies the same value again.
        if (AstroPixelProcessor.forceCfaCheckBox.isSelected() != IntegrationController.forceCfa) {
            if (IntegrationController.normalizationResults != null) {
                boolean needsRenormalize = false;
                int i;
                if (IntegrationController.frameRows != null) {
                    for (i = 0; i < IntegrationController.frameRows.length; ++i) {
                        // Column 15 holds strings; a single "no" row is enough to need the dialog,
                        // so the scan stops at the first match.
                        if (IntegrationController.frameRows[i][15] != null
                                && ((String) IntegrationController.frameRows[i][15]).equals("no")) {
                            needsRenormalize = true;
                            break;
                        }
                    }
                }

                if (needsRenormalize) {
                    String title = "Do you want to re-normalize all data?";
                    JTextArea area = new JTextArea();
                    area.setFont(AstroPixelProcessor.areaFont);
                    area.setBackground(Color.DARK_GRAY);
                    area.setForeground(new Color(204, 255, 255));
                    area.append(title + System.lineSeparator() + System.lineSeparator() + "If you enable/disable the forcing of CFA processing," + System.lineSeparator() + "you will need to re-normalize all the data, because" + System.lineSeparator() + "the number of data channels to process will change." + System.lineSeparator() + System.lineSeparator() + "Are you sure that you want to change the Force CFA setting?");
                    // i is reused to hold the answer; closing the dialog returns a value other
                    // than YES_OPTION, so it is handled like No.
                    i = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, area, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                    if (i == JOptionPane.YES_OPTION) {
                        IntegrationController.forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
                        IntegrationController.normalizationResults = null;
                        if (IntegrationController.frameRows != null) {
                            for (i = 0; i < IntegrationController.frameRows.length; ++i) {
                                IntegrationController.frameRows[i][7] = "-";
                                IntegrationController.frameRows[i][8] = "-";
                            }
                        }

                        // The first and sixth flags are true here, whereas the reprocess, rerun
                        // and normalize listeners pass every flag false.
                        FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, true, false, null, null);
                        updater.addPropertyChangeListener(updater);
                        IntegrationController.singleTaskPool.submit(updater);
                    } else {
                        // Setting the checkbox to the stored value undoes the click; for example,
                        // if forceCfa was false and the user ticked the box, No unticks it and the
                        // copy below stores false again.
                        if (IntegrationController.forceCfa) {
                            AstroPixelProcessor.forceCfaCheckBox.setSelected(true);
                        } else {
                            AstroPixelProcessor.forceCfaCheckBox.setSelected(false);
                        }

                        IntegrationController.forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
                    }

                    title = null;
                    area = null;
                } else {
                    IntegrationController.forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
                }
            } else {
                IntegrationController.forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
            }
        } else {
            IntegrationController.forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();
        }

    }
}
