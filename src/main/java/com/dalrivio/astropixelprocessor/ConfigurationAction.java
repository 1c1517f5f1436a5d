/*
 * Builds and shows a modal settings dialog when an action with the command "configureAPP" arrives,
 * covering tool tips, console output, the completion sound with its tune, and a reset button.
 * Three helper listeners share this object: TuneSelectionListener and SoundToggleListener start
 * and stop the preview tune held in tunePlayer, and ResetDefaultsListener only changes the
 * dialog's widgets and sets resetRequested. Nothing is written to the static settings in
 * AstroPixelProcessor or to PreferencesManager until the user presses Save. Cancel or closing the
 * dialog discards all widget changes, including a pending reset.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import unnamed.IntegrationController;
import unnamed.WavPlayer;

public class ConfigurationAction implements ActionListener
{
    /**
     * Preview player for the chosen tune. TuneSelectionListener replaces it on every selection,
     * and SoundToggleListener cancels and clears it when sound is switched off. It stays null
     * until a tune is picked in the dialog.
     */
    WavPlayer tunePlayer;
    /**
     * Set by ResetDefaultsListener when the reset button is pressed and read only after Save, so
     * the working directory reset happens only if the user confirms. It is cleared each time the
     * dialog opens, so a reset from an earlier, cancelled dialog does not carry over.
     */
    boolean resetRequested;

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        // Any other command leaves the method without effect.
        if ("configureAPP".equals(command))
        {
            resetRequested = false;
            final JPanel configurePanel = new JPanel();
            configurePanel.setBackground(Color.DARK_GRAY);

            GridBagLayout gbl_configurePanel = new GridBagLayout();
            // Four columns: 20-pixel margins at 0 and 3, labels in column 1 and the tune box in
            // column 2. Widgets with gridwidth 2 span columns 1 and 2.
            gbl_configurePanel.columnWidths = new int[] {20, 50, 150, 20};
            gbl_configurePanel.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0};
            // Twelve rows: content sits on rows 1, 3, 5, 7, 8 and 10, and the 10-pixel rows
            // between them act as spacers. All weights are zero, so the grid keeps these sizes and
            // is centred when the dialog grows.
            gbl_configurePanel.rowHeights = new int[] {20, 40, 10, 40, 10, 40, 10, 40, 40, 10, 50, 20};
            gbl_configurePanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

            configurePanel.setLayout( gbl_configurePanel );

            JLabel configurePanelLabel = new JLabel("Astro Pixel Processor configuration");
            configurePanelLabel.setFont( AstroPixelProcessor.labelFont );
            configurePanelLabel.setForeground( new Color(102, 255, 255) );

            final JCheckBox toolTipsEnabledBox = new JCheckBox("tool tips");
            toolTipsEnabledBox.setFont( AstroPixelProcessor.labelFont );
            // Each checkbox starts from the value currently in effect, so pressing Save without
            // changes writes back the same settings.
            toolTipsEnabledBox.setSelected( AstroPixelProcessor.tooltipsMode );
            toolTipsEnabledBox.setForeground( new Color(102, 255, 255) );
            toolTipsEnabledBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
                                              "Enabling <b>tool tips</b> will provide you specific instructions in popup windows when you move your mouse over buttons, " +
                                              "selectboxes and other interface components." +
                                              "</font></td></tr></table></html>");

            final JCheckBox consoleModeEnabledBox = new JCheckBox("general console output");
            consoleModeEnabledBox.setFont( AstroPixelProcessor.labelFont );
            consoleModeEnabledBox.setSelected( AstroPixelProcessor.consoleMode );
            consoleModeEnabledBox.setForeground( new Color(102, 255, 255) );
            consoleModeEnabledBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
                                                 "Enabling the <b>general console output</b> will provide you detailed " +
                                                 "information about what Astro Pixel Processor is doing. It can help to understand issues " +
                                                 "with your data or help solve bugs in the application.<br><br>" +
                                                 "Enabling it should not harm application performance." +
                                                 "</font></td></tr></table></html>");


            final JCheckBox soundOnCompletionEnabledBox = new JCheckBox("sound on process completion");
            soundOnCompletionEnabledBox.setFont( AstroPixelProcessor.labelFont );
            soundOnCompletionEnabledBox.setSelected( AstroPixelProcessor.soundOnCompletionMode );
            soundOnCompletionEnabledBox.setForeground( new Color(102, 255, 255) );
            soundOnCompletionEnabledBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
                                                       "Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor " +
                                                       "will play a tune of your choice when a long running task finishes and the " +
                                                       "application needs your input again.<br><br> Select the tune of your choice from " +
                                                       "the tune options." +
                                                       "</font></td></tr></table></html>");

            JLabel tuneSelectionLabel = new JLabel("tune :");
            tuneSelectionLabel.setFont( AstroPixelProcessor.labelFont );
            tuneSelectionLabel.setForeground( new Color(102, 255, 255) );

            final JComboBox<String> tuneSelectionBox = new JComboBox<>(PreferencesManager.tuneNames);
            // Preselects the stored tune. With names {A, Gong, B} and stored tune Gong, the loop
            // stops at i = 1. If the stored name matches no entry, the first entry (index 0) stays
            // selected.
            int selectedIdx = 0;

            for (int i = 0; i < PreferencesManager.tuneNames.length; i++)
            {
                if (PreferencesManager.tuneNames[i].equals(AstroPixelProcessor.soundOnCompletionTune))
                {
                    selectedIdx = i;
                    break;
                }
            }

            tuneSelectionBox.setSelectedIndex(selectedIdx);
            tuneSelectionBox.setFont( AstroPixelProcessor.labelFont );
            tuneSelectionBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
                                                       "Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor " +
                                                       "will play a tune of your choice when a long running task finishes and the " +
                                                       "application needs your input again.<br><br> Select the tune of your choice from " +
                                                       "the tune options." +
                                                       "</font></td></tr></table></html>");

            JButton resetDefaultsButton = new JButton("RESET to defaults");
            resetDefaultsButton.setFont( AstroPixelProcessor.labelFont );
            resetDefaultsButton.setForeground(Color.DARK_GRAY);
            resetDefaultsButton.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
                                               "This RESET button will reset the following to it's defaults:<br><br>" +
                                               " - the Working Directory is reset to:<br>" +
                                               "   Operating System User directory<br><br>" +
                                               " - tool tips enabled<br><br>" +
                                               " - general console output enabled<br><br>" +
                                               " - sound on process completion on with tune : Gong<br><br>" +
                                               " - frame dimensions and lokations are resetted<br><br>" +
                                               "Click this button and then <b>Save</b> to restore these settings to defaults." +
                                               "</font></td></tr></table></html>");
            resetDefaultsButton.setActionCommand("reset to defaults");
            // The reset listener gets the widgets themselves so it can change what the dialog
            // shows; it saves nothing.
            resetDefaultsButton.addActionListener(new ResetDefaultsListener(this, toolTipsEnabledBox, consoleModeEnabledBox, soundOnCompletionEnabledBox, tuneSelectionBox));

            GridBagConstraints titleConstraint = new GridBagConstraints();
            titleConstraint.anchor = GridBagConstraints.CENTER;
            titleConstraint.gridwidth = 2;
            titleConstraint.insets = new Insets(5, 5, 5, 5);
            titleConstraint.gridx = 1;
            titleConstraint.gridy = 1;
            configurePanel.add(configurePanelLabel, titleConstraint);

            GridBagConstraints toolTipsConstraint = new GridBagConstraints();
            toolTipsConstraint.anchor = GridBagConstraints.WEST;
            toolTipsConstraint.gridwidth = 2;
            toolTipsConstraint.insets = new Insets(5, 5, 5, 5);
            toolTipsConstraint.gridx = 1;
            toolTipsConstraint.gridy = 3;
            configurePanel.add(toolTipsEnabledBox, toolTipsConstraint);

            GridBagConstraints consoleModeConstraint = new GridBagConstraints();
            consoleModeConstraint.anchor = GridBagConstraints.WEST;
            consoleModeConstraint.gridwidth = 2;
            consoleModeConstraint.insets = new Insets(5, 5, 5, 5);
            consoleModeConstraint.gridx = 1;
            consoleModeConstraint.gridy = 5;
            configurePanel.add(consoleModeEnabledBox, consoleModeConstraint);

            GridBagConstraints soundOnCompletionConstraint = new GridBagConstraints();
            soundOnCompletionConstraint.anchor = GridBagConstraints.WEST;
            soundOnCompletionConstraint.gridwidth = 2;
            soundOnCompletionConstraint.insets = new Insets(5, 5, 5, 5);
            soundOnCompletionConstraint.gridx = 1;
            soundOnCompletionConstraint.gridy = 7;
            configurePanel.add(soundOnCompletionEnabledBox, soundOnCompletionConstraint);

            GridBagConstraints tuneSelectionLabelConstraint = new GridBagConstraints();
            tuneSelectionLabelConstraint.anchor = GridBagConstraints.WEST;
            tuneSelectionLabelConstraint.gridwidth = 1;
            tuneSelectionLabelConstraint.insets = new Insets(5, 5, 5, 5);
            tuneSelectionLabelConstraint.gridx = 1;
            tuneSelectionLabelConstraint.gridy = 8;
            configurePanel.add(tuneSelectionLabel, tuneSelectionLabelConstraint);

            GridBagConstraints tuneSelectionConstraint = new GridBagConstraints();
            tuneSelectionConstraint.anchor = GridBagConstraints.EAST;
            tuneSelectionConstraint.gridwidth = 1;
            tuneSelectionConstraint.insets = new Insets(5, 5, 5, 5);
            tuneSelectionConstraint.gridx = 2;
            tuneSelectionConstraint.gridy = 8;
            configurePanel.add(tuneSelectionBox, tuneSelectionConstraint);

            // These listeners are attached only after the stored tune was preselected above, so
            // opening the dialog does not start a preview.
            tuneSelectionBox.addActionListener(new TuneSelectionListener(this, tuneSelectionBox));
            soundOnCompletionEnabledBox.addActionListener(new SoundToggleListener(this, soundOnCompletionEnabledBox, tuneSelectionBox));
            // Matches the tune box to the checkbox's starting state, since SoundToggleListener
            // only reacts to later clicks.
            tuneSelectionBox.setEnabled( soundOnCompletionEnabledBox.isSelected());

            GridBagConstraints resetDefaultsButtonConstraint = new GridBagConstraints();
            resetDefaultsButtonConstraint.anchor = GridBagConstraints.CENTER;
            resetDefaultsButtonConstraint.fill = GridBagConstraints.BOTH;
            resetDefaultsButtonConstraint.gridwidth = 2;
            resetDefaultsButtonConstraint.insets = new Insets(5, 5, 5, 5);
            resetDefaultsButtonConstraint.gridx = 1;
            resetDefaultsButtonConstraint.gridy = 10;
            configurePanel.add(resetDefaultsButton, resetDefaultsButtonConstraint);

            String message = "Astro Pixel Processor configuration";

            // The OK button text is a global UIManager property. It is changed only for this
            // dialog and put back to OK below; otherwise every later option pane would show Save.
            UIManager.put("OptionPane.okButtonText", "Save");

            // Blocks until the dialog closes. The listeners above run during this call and may
            // already play tunes or set resetRequested.
            int optionSelected = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                                               configurePanel,
                                                               message,
                                                               JOptionPane.OK_CANCEL_OPTION,
                                                               JOptionPane.QUESTION_MESSAGE,
                                                               AstroPixelProcessor.dialogIcon);

            // Only Save applies the widget states. Each setting is copied into its static field
            // first and then persisted through PreferencesManager.
            if (optionSelected == JOptionPane.OK_OPTION)
            {
                AstroPixelProcessor.tooltipsMode = toolTipsEnabledBox.isSelected();
                ToolTipManager ttm = ToolTipManager.sharedInstance();
                // The shared ToolTipManager governs tool tips for the whole application, so the
                // change takes effect at once.
                ttm.setEnabled( AstroPixelProcessor.tooltipsMode );
                PreferencesManager.saveToolTipsMode();

                // A panel is created only when none exists, so saving with the box already ticked
                // keeps the current console and its text.
                if (consoleModeEnabledBox.isSelected())
                {
                    AstroPixelProcessor.consoleMode = true;

                    if (AstroPixelProcessor.consolePanel == null)
                    {
                        // The constructor starts the write worker. showConsole then builds the
                        // view and adds the tab later on the event thread.
                        AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleMaxLines);
                        AstroPixelProcessor.consolePanel.showConsole();
                    }
                }
                else
                {
                    AstroPixelProcessor.consoleMode = false;

                    if (AstroPixelProcessor.consolePanel != null)
                    {
                        // close() also clears consolePanel, but only in a later event-thread task.
                        // Clearing it here as well makes the field null as soon as Save finishes.
                        AstroPixelProcessor.consolePanel.close();
                        AstroPixelProcessor.consolePanel = null;
                    }
                }
                PreferencesManager.saveConsoleMode();

                AstroPixelProcessor.soundOnCompletionMode = soundOnCompletionEnabledBox.isSelected();
                PreferencesManager.saveSoundOnCompletionMode();

                // Reads the chosen entry by index from the typed combo box, which yields a String.
                AstroPixelProcessor.soundOnCompletionTune = tuneSelectionBox.getItemAt(tuneSelectionBox.getSelectedIndex());
                PreferencesManager.saveSoundOnCompletionTune();

                // The reset checkboxes and tune were already saved above like any user choice.
                // This branch adds the working directory reset: it points both the controller's
                // and the preferences' directory at the user home, applies it, then saves all
                // preferences.
                if (resetRequested)
                {
                    IntegrationController.workDirectory = PreferencesManager.workingDirectoryFile = new File(PreferencesManager.userHome);
                    IntegrationController.applyWorkDirectory();
                    PreferencesManager.saveAll();
                }
            }

            // Restored whichever button closed the dialog.
            UIManager.put("OptionPane.okButtonText", "OK");
        }
    }
}
