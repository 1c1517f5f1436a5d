/*
 * Runs the modify-header command. actionPerformed decides the source, disables controls and saves
 * the prior state, cancels running workers and clears the file selection. It makes the user pick a
 * work directory if none is set, then starts a BatchModifyHeaderTask with either the viewer frames
 * or the chosen files. Each abort path restores controls from the saved state. propertyChange
 * relays task progress to the ConsolePanel, cancels the task when the console is cancelled and
 * disposes the console when the task completes.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Handles the modify-header command: picks either the image open in the viewer or chosen files,
 * makes sure a work directory exists, then runs a BatchModifyHeaderTask with a progress console.
 */
public class HeaderModifyAction implements ActionListener, PropertyChangeListener {

    /**
     * These choice flags are static, so every instance shares them; every dialog answer sets
     * both.
     */
    private static boolean useCurrentImage = false;
    private static boolean useFileSelection = false;
    /**
     * Set to PreviewFilterWorker.frame only when the user chooses the current image.
     */
    Object[] imageFrames;
    /**
     * The result of disabling the controls, passed back to setControlsEnabled on every abort path
     * to restore them.
     */
    boolean saved;
    static boolean working = false;
    File lastFile;
    private BatchModifyHeaderTask task;
    /**
     * Read on every progress event, so it must be non-null before the task reports progress.
     */
    ConsolePanel progressMonitor;

    @Override
    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // Progress arrives as a boxed Integer, usually in the range 0 to 100, and is shown as
            // for example "Completed 40%".
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message =
                String.format("Completed %d%% \n", progress);
            progressMonitor.setStatusText(message);
            // A console cancel takes precedence, so the console is disposed only when the task
            // finished without the console being cancelled.
            if (progressMonitor.isCancelled() || task.isDone()) {
                if (progressMonitor.isCancelled()) {
                    task.cancel(true);
                } else if (task.isDone()) {
                    progressMonitor.dispose();
                }
            }
        }
    }

    public void actionPerformed(final ActionEvent e) {
        if ("modifyHeader".equals(e.getActionCommand())) {
                // The user is asked only when the viewer holds a frame; otherwise the command goes
                // straight to file selection.
                if (PreviewFilterWorker.frame != null) {
                    final JTextArea textArea = new JTextArea();
                    textArea.setEditable(false);
                    textArea.setFont(AstroPixelProcessor.textFont);
                    textArea.setBackground(Color.DARK_GRAY); // Background color
                    textArea.setForeground(new Color(204, 255, 255)); // Text (foreground) color
                    textArea.append(System.lineSeparator() + System.lineSeparator());
                    textArea.append("""
                Do you want to modify the header/metadata/CFA of the current image in the image viewer?""");
                    textArea.append(System.lineSeparator() + System.lineSeparator());
                    int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea, "Modify header/metadata/CFA of the current image?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                    // Yes uses the viewer image and No uses file selection. Cancel, or closing the
                    // dialog, clears both flags so the command does nothing further.
                    if (choice == JOptionPane.YES_OPTION) {
                        useCurrentImage = true;
                        useFileSelection = false;
                        imageFrames = PreviewFilterWorker.frame;
                    } else if (choice == JOptionPane.NO_OPTION) {
                        useCurrentImage = false;
                        useFileSelection = true;				
                    } else {
                        useCurrentImage = false;
                        useFileSelection = false;
                    }
                } else {
                    useCurrentImage = false;
                    useFileSelection = true;
                }
                if (useCurrentImage | useFileSelection) 
				{
                    if (useCurrentImage) {
                        // The two calls differ only in the third flag, which is true for the
                        // current-image case.
                        saved = IntegrationController.setControlsEnabled(false, true, true, true, true);
                    } else if (useFileSelection) {
                        saved = IntegrationController.setControlsEnabled(false, true, false, true, true);
                    }
                    // Other workers are stopped and the file selection is cleared before any
                    // directory or file prompt appears.
                    IntegrationController.cancelWorkers();
                    IntegrationController.clearFileSelection();
                    if (!IntegrationController.workDirectorySet)
                    {
                        //prompt user to choose work directory
                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setFont(AstroPixelProcessor.textFont);
                        textArea.setBackground(Color.DARK_GRAY); //Background color
                        textArea.setForeground(new Color(204, 255, 255)); //Text (foreground) colour
                        textArea.append(System.lineSeparator());
                        textArea.append("Please choose a working directory");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("APP will save temporary files and results in this directory");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Choose a working directory", JOptionPane.DEFAULT_OPTION, AstroPixelProcessor.dialogIcon);
                        // The button is enabled just for the programmatic click and disabled
                        // again, reusing its directory picker.
                        AstroPixelProcessor.workDirectoryButton.setEnabled(true);
                        AstroPixelProcessor.workDirectoryButton.doClick();
                        AstroPixelProcessor.workDirectoryButton.setEnabled(false);
                        // Checked again because the user may close the picker without choosing a
                        // directory.
                        if (!IntegrationController.workDirectorySet)
                        {
                            //user cancelled the work directory selection, stop here                            
                            IntegrationController.setControlsEnabled(saved, false, false, true, false);
                            return;
                        }
                    }
                    //RUN BATCH HEADER MODIFY TASK
                    if (useCurrentImage) {
                        // Exactly one source is passed: frames here with null files, and files
                        // below with null frames.
                        task = new BatchModifyHeaderTask(this, null, imageFrames);
                        task.addPropertyChangeListener(this);
                        task.execute();
                    } else if (useFileSelection) {
                        //Choose the frames to modify
                        JFileChooser fc = new JFileChooser();
                        fc.setDialogTitle("Please select the frames of which the header/metadata/CFA needs to be modified");
                        // The chooser opens in the last directory used, and that directory is
                        // saved again after an approved selection.
                        fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);
                        new MacShortcutFixer().installMacShortcuts(fc);
                        fc.setPreferredSize(IntegrationController.computeFrameSize());
                        fc.setMultiSelectionEnabled(true);
                        int returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();
                            File[] files = fc.getSelectedFiles();
                            task = new BatchModifyHeaderTask(this, files, null);
                            task.addPropertyChangeListener(this);
                            task.execute();
                        } else {
                            // Selection cancelled: restore the controls
                            IntegrationController.setControlsEnabled(saved, true, false, true, false);
                        }
                    }

                }
        }
    }
}
