/*
 * Sets the configuration dialog's widgets to the default choices when its button fires: all three
 * checkboxes ticked and the tune set to Gong. It persists nothing itself. Instead it marks the
 * owning ConfigurationAction with resetRequested, so the working directory is also reset if the
 * user later presses Save.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class ResetDefaultsListener implements ActionListener
{
    final JCheckBox toolTipsBox, consoleOutputBox, soundBox;
    final JComboBox tuneBox;

    final ConfigurationAction owner;

    ResetDefaultsListener(ConfigurationAction owner, JCheckBox toolTipsBox, JCheckBox consoleOutputBox, JCheckBox soundBox, JComboBox tuneBox)
    {
        this.owner = owner;
        this.toolTipsBox = toolTipsBox;
        this.consoleOutputBox = consoleOutputBox;
        this.soundBox = soundBox;
        this.tuneBox = tuneBox;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if (command.equals("reset to defaults"))
        {
            toolTipsBox.setSelected(true);
            consoleOutputBox.setSelected(true);
            soundBox.setSelected(true);

            // Falls back to the first tune when no entry is named Gong.
            int selectedIndex = 0;

            for (int i = 0; i < PreferencesManager.tuneNames.length; i++)
            {
                if (PreferencesManager.tuneNames[i].equals("Gong"))
                {
                    selectedIndex = i;
                    break;
                }
            }

            tuneBox.setSelectedIndex(selectedIndex);
            // Enabled here directly, because setSelected on the sound box fires no action event
            // and so never reaches SoundToggleListener.
            tuneBox.setEnabled(true);

            owner.resetRequested = true;
        }
    }
}
