/*
 * Handles the open-frames actions. It disables the controls, makes sure a working directory is
 * set, then shows a multi-select file chooser titled for the requested frame type and hands the
 * chosen files to an OpenImageTask. The control state saved at the start is passed back when the
 * action ends early or is cancelled, and is given to the task otherwise. The action command is
 * kept on the owning IntegrationController as command.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class FrameOpenListener implements ActionListener {

    /**
     * Created anew for each action and dropped once the task has started.
     */
    private JFileChooser fileChooser;
    final IntegrationController owner;

    public FrameOpenListener(IntegrationController owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Disables the controls; the returned flag is passed back to restore them when the action
        // ends early or is cancelled, and to OpenImageTask otherwise.
        boolean wasEnabled = IntegrationController.setControlsEnabled(false, false, false, true, false);
        // Without a valid license flag the process exits with status 1 before anything else
        // happens.
        if (!AstroPixelProcessor.licenseValid) {
            System.exit(1);
        }
        // With no working directory yet, a message explains why one is needed, then the directory
        // chooser is opened by clicking its button.
        if (!IntegrationController.workDirectorySet) {

            JTextArea html = new JTextArea();
            html.setEditable(false);
            html.setFont(AstroPixelProcessor.monoFont);
            html.setBackground(Color.DARK_GRAY);
            html.setForeground(new Color(204, 255, 255));
            html.append(System.lineSeparator());
            html.append("Please choose a working directory");
            html.append(System.lineSeparator() + System.lineSeparator());
            html.append("APP will save temporary files and results in this directory");
            html.append(System.lineSeparator() + System.lineSeparator());
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, html, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
            html = null;
            // doClick does nothing on a disabled button, so the button is enabled only for the
            // click and disabled again afterwards.
            AstroPixelProcessor.workDirectoryButton.setEnabled(true);
            AstroPixelProcessor.workDirectoryButton.doClick();
            AstroPixelProcessor.workDirectoryButton.setEnabled(false);
            // If still no directory is set, the controls are restored and the open is abandoned.
            if (!IntegrationController.workDirectorySet) {
                IntegrationController.setControlsEnabled(wasEnabled, false, false, true, false);
                return;
            }
        }

        // The command is stored on the owner before the chooser opens; only the eleven commands
        // below lead to a chooser, and any other command ends the method here.
        owner.command = e.getActionCommand();

        if ("OpenLights".equals(owner.command) || "OpenDarks".equals(owner.command) || "OpenFlats".equals(owner.command)
                || "OpenBiass".equals(owner.command) || "OpenDarkFlats".equals(owner.command)
                || "OpenMasterFlat".equals(owner.command) || "OpenMasterDark".equals(owner.command)
                || "OpenMasterDarkFlat".equals(owner.command) || "OpenMasterBiass".equals(owner.command)
                || "openBPM".equals(owner.command) || "OpenOtherProcessed".equals(owner.command)) {

            // Only the dialog title depends on the command; the chooser is otherwise set up the
            // same way for all of them.
            fileChooser = new JFileChooser();
            if ("OpenLights".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the light frames for your project");
            } else if ("OpenDarks".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the dark frames for your project");
            } else if ("OpenFlats".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the flat frames for your project");
            } else if ("OpenBiass".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the bias frames for your project");
            } else if ("OpenDarkFlats".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the dark flat frames for your project");
            } else if ("OpenMasterFlat".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the MasterFlat for your project");
            } else if ("OpenMasterDark".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the MasterDark for your project");
            } else if ("OpenMasterDarkFlat".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the MasterDarkFlat for your project");
            } else if ("OpenMasterBiass".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the MasterBias for your project");
            } else if ("openBPM".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the Bad Pixel Map for your project");
            } else if ("OpenOtherProcessed".equals(owner.command)) {
                fileChooser.setDialogTitle("Please select the Other/Processed frames");
            }

            // Opens in the directory last used for an approved selection.
            fileChooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);

            new MacShortcutFixer().installMacShortcuts(fileChooser);

            Dimension dlgSize = IntegrationController.computeFrameSize();
            fileChooser.setPreferredSize(dlgSize);
            dlgSize = null;
            // Multi-selection lets one action load a whole set of frames.
            fileChooser.setMultiSelectionEnabled(true);
            // On approval the chooser's directory is remembered for the next open, and the
            // chooser, command, saved control state and event go to OpenImageTask; cancelling
            // restores the controls here instead.
            if (fileChooser.showOpenDialog(AstroPixelProcessor.mainFrame) == JFileChooser.APPROVE_OPTION) {
                IntegrationController.previousWorkDirectory = fileChooser.getCurrentDirectory();
                OpenImageTask worker = new OpenImageTask(fileChooser, owner.command, wasEnabled, e);
                worker.execute();
                fileChooser = null;
            } else {
                IntegrationController.setControlsEnabled(wasEnabled, false, false, true, false);
            }
        }
    }
}
