/*
 * Plays the tune picked in the dialog's tune box as a preview, through the player kept in the
 * owning ConfigurationAction.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import unnamed.WavPlayer;

class TuneSelectionListener implements ActionListener
{
    final JComboBox tuneBox;
    final ConfigurationAction owner;

    TuneSelectionListener(ConfigurationAction owner, JComboBox tuneBox)
    {
        this.owner = owner;
        this.tuneBox = tuneBox;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Any earlier preview is cancelled and dropped before the new one starts, so quick
        // successive selections do not overlap.
        if (owner.tunePlayer != null)
        {
            if (!owner.tunePlayer.isDone())
            {
                owner.tunePlayer.cancel( true );
            }

            owner.tunePlayer = null;
        }

        owner.tunePlayer = new WavPlayer((String) tuneBox.getItemAt(tuneBox.getSelectedIndex()));
        owner.tunePlayer.execute();
    }
}
