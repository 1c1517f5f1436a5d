/*
 * Runs the batch save action: it decides whether to import the image shown in the preview or
 * frames the user picks from disk, makes sure a working directory is set, and then starts a
 * BatchSaveWorker in the background. The same instance listens to that worker's progress events,
 * showing them on a console panel and either cancelling the worker or closing the panel. The
 * static flags and the importWorker field are set in actionPerformed before any progress event can
 * arrive. progressDisplay must already hold a panel when the first event comes.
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

public class BatchSaveController implements ActionListener, PropertyChangeListener {

    /**
     * After the dialog, at most one of these is true; both false means the user cancelled and
     * nothing further happens. They are static, so all instances share them.
     */
    private static boolean importCurrentImage,
            importFrames;

    /**
     * Set to the preview frame array only on the Yes path and handed to the worker as its third
     * argument.
     */
    Object[] currentImageFiles;
    /**
     * Keeps the result of the first setControlsEnabled call so the same value can be passed back
     * when the import is abandoned.
     */
    boolean batchSaveReady;
    static boolean processingActive;
    File imageFile;
    private BatchSaveWorker importWorker;
    ConsolePanel progressDisplay;

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // SwingWorker reports progress from 0 to 100 on the event thread; for example, 42 shows
        // "Completed 42%".
        if ("progress" == event.getPropertyName()) {
            int progress = (Integer) event.getNewValue();
            progressDisplay.setProgress(progress);
            String message
                    = String.format(
                            "Completed %d%% \n", progress);
            progressDisplay.setStatusText(message);

            String data = null;

            // Cancellation is checked first: a cancelled panel interrupts the worker with
            // cancel(true), and the panel is disposed only when the worker finished without being
            // cancelled.
            if (progressDisplay.isCancelled() || importWorker.isDone()) {
                if (progressDisplay.isCancelled()) {
                    importWorker.cancel(true);
                } else if (importWorker.isDone()) {
                    progressDisplay.dispose();
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        // Any other action command is ignored.
        if ("batchSave".equals(ae.getActionCommand())) {
            // With no preview frame there is nothing to offer, so the code goes straight to
            // importing frames from disk.
            if (PreviewFilterWorker.frame != null) {

                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(AstroPixelProcessor.font);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204, 255, 255));
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Do you want to import the current image into the batch save tool?");
                message.append(System.lineSeparator() + System.lineSeparator());

                // Yes imports the current image, No opens a file chooser for frames, and Cancel
                // stops the action.
                int selectedOption = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message, "Import current image into batch save tool?",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                message = null;
                message = null;
                // A closed dialog returns CLOSED_OPTION, which is handled like CANCEL_OPTION and
                // clears both flags.
                if (selectedOption == JOptionPane.YES_OPTION) {
                    importCurrentImage
                            = true;
                    importFrames
                            = false;
                    currentImageFiles = PreviewFilterWorker.frame;
                } else if (selectedOption == JOptionPane.NO_OPTION) {
                    importCurrentImage
                            = false;
                    importFrames
                            = true;
                } else {
                    importCurrentImage
                            = false;
                    importFrames
                            = false;
                }

            } else {
                importCurrentImage
                        = false;
                importFrames
                        = true;
            }

            // When both flags are false, no controls change and no worker starts.
            if (importCurrentImage | importFrames) {

                // The two calls differ only in the third flag, which is true for the current-image
                // import and false for the frame import.
                if (importCurrentImage) {
                    batchSaveReady = IntegrationController.setControlsEnabled(false, true, true, true, true);
                } else if (importFrames) {
                    batchSaveReady = IntegrationController.setControlsEnabled(false, true, false, true, true);
                }

                // Other workers are cancelled and the file selection cleared before the new import
                // begins.
                IntegrationController.cancelWorkers();
                IntegrationController.clearFileSelection();

                if (!IntegrationController.workDirectorySet) {

                    JTextArea message = new JTextArea();
                    message.setEditable(false);
                    message.setFont(AstroPixelProcessor.font);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204, 255, 255));
                    message.append(System.lineSeparator());
                    message.append("Please choose a working directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("APP will save temporary files and results in this directory");
                    message.append(System.lineSeparator() + System.lineSeparator());

                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                    message = null;
                    message = null;

                    // A disabled button ignores doClick, so it is enabled just long enough to fire
                    // its action and then disabled again.
                    AstroPixelProcessor.workDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workDirectoryButton.doClick();
                    AstroPixelProcessor.workDirectoryButton.setEnabled(false);

                    // The directory dialog may be cancelled, so the flag is checked again; if it
                    // is still unset, the controls are restored and no worker is started.
                    if (!IntegrationController.workDirectorySet) {

                        IntegrationController.setControlsEnabled(batchSaveReady, false, false, true, false);
                        return;
                    }
                }

                if (importCurrentImage) {
                    importWorker = new BatchSaveWorker(this, null, currentImageFiles);
                    // The listener is registered before execute so that no progress event is
                    // missed.
                    importWorker.addPropertyChangeListener(this);
                    importWorker.execute();
                } else if (importFrames) {
                    JFileChooser fileChooser = new JFileChooser();

                    fileChooser.setDialogTitle("Please select the frames to import into the batch save tool");
                    // The chooser opens in the folder browsed last time, which is updated after a
                    // successful selection.
                    fileChooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);

                    new MacShortcutFixer().installMacShortcuts(fileChooser);

                    fileChooser.setPreferredSize(IntegrationController.computeFrameSize());
                    File[] files = null;
                    fileChooser.setMultiSelectionEnabled(true);

                    int result = fileChooser.showOpenDialog(AstroPixelProcessor.mainFrame);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        IntegrationController.previousWorkDirectory = fileChooser.getCurrentDirectory();
                        files = fileChooser.getSelectedFiles();

                        // On the frame path the worker gets the chosen files and a null image
                        // array, the opposite of the current-image path.
                        importWorker = new BatchSaveWorker(this, files, null);
                        importWorker.addPropertyChangeListener(this);
                        importWorker.execute();
                    } else {

                        // Closing the chooser without a selection only restores the controls, with
                        // the second flag true, unlike the directory abort above.
                        IntegrationController.setControlsEnabled(batchSaveReady, true, false, true, false);
                    }
                }
            }
        }
    }
}
