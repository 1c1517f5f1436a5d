/*
 * Starts a batch run when the "batchRotateResize" command arrives. actionPerformed chooses the
 * source: the viewer image if one is loaded and the user says yes, otherwise frames chosen in a
 * file chooser. It then disables the controls, stops running workers and makes sure a working
 * directory is set. Next it starts a BatchRotateResizeTask with either the image or the files,
 * with this object listening to the task. propertyChange copies the task's progress to the console
 * and either cancels the task or closes the console. When the run ends or is abandoned, the
 * controls are re-enabled using the saved frameResults.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Action that starts the batch rotate/resize tool, either on the image in the viewer or on files
 * the user picks, and listens to the progress of its BatchRotateResizeTask. It also holds what the
 * task, its options prompt and RotatedAndResizedImageLoader share: the console, the output
 * directory, the running loader and the preview cache.
 */
public class BatchRotateResizePanel implements ActionListener, PropertyChangeListener
{

   /**
    * Set together on each action: at most one is true, and both false means the user chose neither
    * source.
    */
   private static boolean rotateCurrentImage, rotateFromFiles;
   /** The viewer image the task works on; the task clears it when done. */
   Object[] pendingResults;

   /** Set from the save-directory chooser; a cancel there stops the task. */
   static boolean overwrite;
   /** The value setControlsEnabled returned; FrameDetailsUpdater gets it back when the run ends. */
   boolean frameResults;

   File outputDirectory;
   /**
    * The running task; propertyChange ignores events while it is null.
    */
   BatchRotateResizeTask task;
   ConsolePanel consolePanel;
   /** The loader of the preview or of the frame being processed. */
   RotatedAndResizedImageLoader loaderTask;
   /** The preview image scaled to fit the window, and that scale; the preview rotates this copy. */
   Object[] cachedData;
   double fitScale = 1.0;
   /** The loader's log of the image, shown in the log area with the preview. */
   JTextArea previewArea;


   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      String propName = e.getPropertyName();
      // Only progress events are handled; other property changes pass through unchanged.
      if ("progress" == propName)
      {
         // The task creates the console panel in its constructor and clears it in done().
         if (consolePanel == null || task == null)
         {
            return;
         }
         // The task's progress value, e.g. 42 gives the status text "Completed 42% ".
         int progress = (Integer) e.getNewValue();
         consolePanel.setProgress(progress);
         String message = String.format("Completed %d%% \n", progress);
         consolePanel.setStatusText(message);
         message = null;

         // A cancel request from the console interrupts the task; otherwise a finished task closes
         // the console.
         if (consolePanel.isCancelled() || task.isDone())
         {
            if (consolePanel.isCancelled())
            {
               task.cancel(true);
            }
            else if (task.isDone())
            {
               consolePanel.dispose();
            }
         }
      }
   }

   public BatchRotateResizePanel()
   {
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      if ("batchRotateResize".equals(e.getActionCommand()))
      {
         // Without a viewer image the tool goes straight to the file chooser.
         if (PreviewFilterWorker.frame != null)
         {
            JTextArea infoArea = new JTextArea();
            infoArea.setEditable(false);
            infoArea.setFont(AstroPixelProcessor.consoleFont);
            infoArea.setBackground(Color.DARK_GRAY);
            infoArea.setForeground(new Color(204, 255, 255));
            infoArea.append(System.lineSeparator() + System.lineSeparator());
            infoArea.append("Do you want to import the current image into the batch rotate/resize tool?");
            infoArea.append(System.lineSeparator() + System.lineSeparator());

            int dialogResult = JOptionPane.showConfirmDialog(
               AstroPixelProcessor.mainFrame,
               infoArea,
               "Import current image into batch rotate/resize tool?",
               JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.QUESTION_MESSAGE,
               AstroPixelProcessor.dialogIcon);
            infoArea = null;

            // YES uses the viewer image, NO the file chooser, and CANCEL or closing the dialog
            // does neither, so nothing below runs.
            if (dialogResult == JOptionPane.YES_OPTION)
            {
               rotateCurrentImage = true;
               rotateFromFiles = false;
               pendingResults = PreviewFilterWorker.frame;
            }
            else if (dialogResult == JOptionPane.NO_OPTION)
            {
               rotateCurrentImage = false;
               rotateFromFiles = true;
            }
            else
            {
               rotateCurrentImage = false;
               rotateFromFiles = false;
            }
         }
         else
         {
            rotateCurrentImage = false;
            rotateFromFiles = true;
         }
         if (rotateCurrentImage | rotateFromFiles)
         {
            if (rotateCurrentImage)
            {
               // The two calls differ only in their third flag; the result is kept so the controls
               // can be restored later.
               frameResults = IntegrationController.setControlsEnabled(false, true, true, true, true);
            }
            else if (rotateFromFiles)
            {
               frameResults = IntegrationController.setControlsEnabled(false, true, false, true, true);
            }

            IntegrationController.cancelWorkers();
            IntegrationController.clearFileSelection();

            // With no working directory set, the disabled directory button is enabled just long
            // enough to click it, which runs its chooser, and then disabled again.
            if (IntegrationController.workDirectorySet == false)
            {
               JTextArea infoArea = new JTextArea();
               infoArea.setEditable(false);
               infoArea.setFont(AstroPixelProcessor.consoleFont);
               infoArea.setBackground(Color.DARK_GRAY);
               infoArea.setForeground(new Color(204, 255, 255));
               infoArea.append(System.lineSeparator());
               infoArea.append("Please choose a working directory");
               infoArea.append(System.lineSeparator() + System.lineSeparator());
               infoArea.append("APP will save temporary files and results in this directory");
               infoArea.append(System.lineSeparator() + System.lineSeparator());
               JOptionPane.showMessageDialog(
                  AstroPixelProcessor.mainFrame,
                  infoArea,
                  "Choose a working directory",
                  JOptionPane.PLAIN_MESSAGE,
                  AstroPixelProcessor.dialogIcon);
               infoArea = null;

               AstroPixelProcessor.workDirectoryButton.setEnabled(true);
               AstroPixelProcessor.workDirectoryButton.doClick();
               AstroPixelProcessor.workDirectoryButton.setEnabled(false);
            }

            // Checked again because the directory chooser may have been cancelled; then the
            // controls are restored and no task starts.
            if (!IntegrationController.workDirectorySet)
            {
               IntegrationController.setControlsEnabled(frameResults, false, false, true, false);
            }
            else
            {
               if (rotateCurrentImage)
               {
                  // A null file array and the viewer image make the task work on the image alone.
                  task = new BatchRotateResizeTask(this, null, pendingResults);
                  task.addPropertyChangeListener(this);
                  task.execute();
               }
               else if (rotateFromFiles)
               {
                  JFileChooser chooser = new JFileChooser();
                  chooser.setDialogTitle("Please select the frames for the batch rotate/resize tool");
                  chooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);
                  new MacShortcutFixer().installMacShortcuts(chooser);
                  Dimension dim = IntegrationController.computeFrameSize();
                  chooser.setPreferredSize(dim);
                  dim = null;
                  chooser.setMultiSelectionEnabled(true);

                  int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);
                  // An approved choice becomes the start directory for the next chooser;
                  // cancelling restores the controls.
                  if (returnVal == JFileChooser.APPROVE_OPTION)
                  {
                     IntegrationController.previousWorkDirectory = chooser.getCurrentDirectory();
                     File[] selectedFiles = chooser.getSelectedFiles();
                     task = new BatchRotateResizeTask(this, selectedFiles, null);
                     task.addPropertyChangeListener(this);
                     task.execute();
                  }
                  else
                  {
                     IntegrationController.setControlsEnabled(frameResults, true, false, true, false);
                  }
               }
            }
         }
      }
   }
}
