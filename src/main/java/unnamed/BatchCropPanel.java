/*
 * Starts the batch crop tool when the "batchCrop" action fires. It decides whether to crop the
 * image in the viewer or files the user picks, locks the controls and makes sure a working
 * directory is set. It then runs a BatchCropWorker with either the viewer's frame or the chosen
 * files. The same object listens to that worker, so propertyChange mirrors each progress step into
 * the console panel, cancels the worker when the console is cancelled and disposes the console
 * once the worker is done. The value returned when the controls are locked is kept in targetList
 * so the abandoned paths can restore the controls.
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
 * Action that starts the batch crop tool, either on the image in the viewer or on files the user
 * picks, and listens to the progress of its BatchCropWorker.
 */
public class BatchCropPanel implements ActionListener, PropertyChangeListener
{

   /**
    * At most one of the two is true after the choice is made, and both false means the user
    * cancelled. They are static, so every instance shares them.
    */
   private static boolean cropCurrentImage, cropFromFiles;
   /**
    * The viewer's current frame array, assigned only when the user chooses to crop the current
    * image. It is passed to the worker as its source.
    */
   Object[] croppedImageSource;

   /** Set from the save-directory chooser; a cancel there stops the worker. */
   static boolean cancelRequested;
   /** The value setControlsEnabled returned; FrameDetailsUpdater gets it back when the run ends. */
   boolean targetList;

   File outputDirectory;
   /**
    * Worker of the latest run. propertyChange reads it to cancel the run or to see that it has
    * finished.
    */
   BatchCropWorker task;
   ConsolePanel consolePanel;


   /**
    * Only "progress" events are handled. When the console was cancelled, that wins over the worker
    * being done, so the worker is cancelled rather than the console disposed.
    */
   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      String propName = e.getPropertyName();
      if ("progress" == propName)
      {
         // The worker creates the console panel in its constructor and clears it in done().
         if (consolePanel == null || task == null)
         {
            return;
         }
         // SwingWorker progress values are Integers from 0 to 100. For example, 40 sets the bar to
         // 40 and the status to "Completed 40%".
         int progress = (Integer) e.getNewValue();
         consolePanel.setProgress(progress);
         String message = String.format("Completed %d%% \n", progress);
         consolePanel.setStatusText(message);
         message = null;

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

   public BatchCropPanel()
   {
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // Any other action command is ignored.
      if ("batchCrop".equals(e.getActionCommand()))
      {
         // A non-null viewer frame means an image is open, so the user is asked whether to import
         // it. With no image open the tool goes straight to file selection.
         if (PreviewFilterWorker.frame != null)
         {
            JTextArea infoArea = new JTextArea();
            infoArea.setEditable(false);
            infoArea.setFont(AstroPixelProcessor.consoleFont);
            infoArea.setBackground(Color.DARK_GRAY);
            infoArea.setForeground(new Color(204, 255, 255));
            infoArea.append(System.lineSeparator() + System.lineSeparator());
            infoArea.append("Do you want to import the current image into the batch crop tool?");
            infoArea.append(System.lineSeparator() + System.lineSeparator());

            int dialogResult = JOptionPane.showConfirmDialog(
               AstroPixelProcessor.mainFrame,
               infoArea,
               "Import current image into batch crop tool?",
               JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.QUESTION_MESSAGE,
               AstroPixelProcessor.dialogIcon);
            infoArea = null;

            // YES selects the current image and NO selects files. Cancel, or closing the dialog,
            // selects neither, so nothing more happens.
            if (dialogResult == JOptionPane.YES_OPTION)
            {
               cropCurrentImage = true;
               cropFromFiles = false;
               croppedImageSource = PreviewFilterWorker.frame;
            }
            else if (dialogResult == JOptionPane.NO_OPTION)
            {
               cropCurrentImage = false;
               cropFromFiles = true;
            }
            else
            {
               cropCurrentImage = false;
               cropFromFiles = false;
            }
         }
         else
         {
            cropCurrentImage = false;
            cropFromFiles = true;
         }
         if (cropCurrentImage | cropFromFiles)
         {
            if (cropCurrentImage)
            {
               // The two calls differ only in the third flag, which is true for the current image
               // and false for files.
               targetList = IntegrationController.setControlsEnabled(false, true, true, true, true);
            }
            else if (cropFromFiles)
            {
               targetList = IntegrationController.setControlsEnabled(false, true, false, true, true);
            }

            // Running workers are cancelled and the file table selection is cleared before the
            // crop tool starts.
            IntegrationController.cancelWorkers();
            IntegrationController.clearFileSelection();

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

               // The work-directory button is enabled only for the programmatic click that opens
               // its handler, then disabled again. doClick runs that handler on this thread, so
               // workDirectorySet is already updated when it is tested below.
               AstroPixelProcessor.workDirectoryButton.setEnabled(true);
               AstroPixelProcessor.workDirectoryButton.doClick();
               AstroPixelProcessor.workDirectoryButton.setEnabled(false);
            }

            // If the user still set no working directory, the controls are restored from
            // targetList and no worker starts.
            if (!IntegrationController.workDirectorySet)
            {
               IntegrationController.setControlsEnabled(targetList, false, false, true, false);
            }
            else
            {
               if (cropCurrentImage)
               {
                  task = new BatchCropWorker(this, null, croppedImageSource);
                  // The listener is added before execute, so the first progress update reaches
                  // propertyChange.
                  task.addPropertyChangeListener(this);
                  task.execute();
               }
               else if (cropFromFiles)
               {
                  JFileChooser chooser = new JFileChooser();
                  chooser.setDialogTitle("Please select the frames for the batch crop tool");
                  chooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);
                  new MacShortcutFixer().installMacShortcuts(chooser);
                  Dimension dim = IntegrationController.computeFrameSize();
                  chooser.setPreferredSize(dim);
                  dim = null;
                  chooser.setMultiSelectionEnabled(true);

                  int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);
                  if (returnVal == JFileChooser.APPROVE_OPTION)
                  {
                     // The folder the user browsed to becomes the start folder for the next
                     // chooser.
                     IntegrationController.previousWorkDirectory = chooser.getCurrentDirectory();
                     File[] selectedFiles = chooser.getSelectedFiles();
                     task = new BatchCropWorker(this, selectedFiles, null);
                     task.addPropertyChangeListener(this);
                     task.execute();
                  }
                  else
                  {
                     // A cancelled chooser restores the controls and starts no worker.
                     IntegrationController.setControlsEnabled(targetList, true, false, true, false);
                  }
               }
            }
         }
      }
   }
}
