/*
 * Keeps the tune box usable only while sound on completion is ticked in the dialog. Unticking also
 * cancels a preview still playing from TuneSelectionListener and clears the shared player, so no
 * preview outlasts the choice to turn sound off.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class SoundToggleListener implements ActionListener
{
    final JCheckBox soundBox;
    final JComboBox tuneBox;

    final ConfigurationAction owner;

    SoundToggleListener(ConfigurationAction owner, JCheckBox soundBox, JComboBox tuneBox)
    {
        this.owner = owner;
        this.soundBox = soundBox;
        this.tuneBox = tuneBox;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (soundBox.isSelected())
        {
            tuneBox.setEnabled(true);
        }
        else
        {
            if (owner.tunePlayer != null)
            {
                if (!owner.tunePlayer.isDone())
                {
                    owner.tunePlayer.cancel( true );
                }

                owner.tunePlayer = null;
            }

            tuneBox.setEnabled(false);
        }
    }
}
