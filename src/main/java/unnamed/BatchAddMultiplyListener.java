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
 * Menu action that starts a batch add/multiply, either on the image in the viewer or on files the
 * user picks. It also listens to the task's progress.
 */
public class BatchAddMultiplyListener implements ActionListener, PropertyChangeListener
{

   /**
    * Static, so the last choice is shared by every instance of this listener.
    */
   private static boolean modifyCurrentImage, addMultiplyFromFiles;
   Object[] modifiedImageSource;

   static boolean batchRunning;
   boolean workingDirReady;

   File currentFile;
   private BatchModifyTask batchWorkerTask;
   ConsolePanel progressDialog;


   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      //retrieve name from property change event
      String propName = e.getPropertyName();
      // Compares by reference. This works only if the event carries the interned "progress"
      // literal, as SwingWorker's setProgress does.
      if ("progress" == propName)
      {
         int progress = (Integer) e.getNewValue();
         progressDialog.setProgress(progress);
         String message = String.format("Completed %d%% \n", progress);
         progressDialog.setStatusText(message);
         message = null;

         // Progress events drive both the cancel request and closing the dialog. If no event
         // arrives after the task is done, the dialog stays open.
         if (progressDialog.isCancelled() || batchWorkerTask.isDone())
         {//if cancelled
            if (progressDialog.isCancelled())
            {
               batchWorkerTask.cancel(true);
            }
            else
            {//if cancelled task finished
               if (batchWorkerTask.isDone())
               {//if task finished
                  //close dialog
                  progressDialog.dispose();
               }//end if task finished
            }//end if cancelled task finished
         }//end if cancelled
      }//end if progress
   }//end property change

   public BatchAddMultiplyListener()
   {
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      if ("batchAddMultiply".equals(e.getActionCommand()))
      {
         //check if image has been previewed
         if (PreviewFilterWorker.frame != null)//if an image is loaded i.e. list isn't null
         {
            //modify the current image or add-multiply on multiples?
            //display confirmation dialog
            JTextArea infoArea = new JTextArea();
            infoArea.setEditable(false);
            infoArea.setFont(AstroPixelProcessor.consoleFont);
            infoArea.setBackground(Color.DARK_GRAY);
            infoArea.setForeground(new Color(204, 255, 255));
            infoArea.append(System.lineSeparator() + System.lineSeparator());
            infoArea.append("Do you want to modify the current image in the image viewer?");
            infoArea.append(System.lineSeparator() + System.lineSeparator());

            int dialogResult = JOptionPane.showConfirmDialog(
               AstroPixelProcessor.mainFrame,
               infoArea,
               "Modify current image?",
               JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.QUESTION_MESSAGE,
               AstroPixelProcessor.dialogIcon);
            infoArea = null;

            // YES works on the previewed frame. NO picks files. CANCEL, or closing the dialog,
            // which returns CLOSED_OPTION, clears both static flags and ends the
            // action.
            if (dialogResult == JOptionPane.YES_OPTION)
            {
               //add/multiply current image
               modifyCurrentImage = true;
               addMultiplyFromFiles = false;
               modifiedImageSource = PreviewFilterWorker.frame;
            }
            else if (dialogResult == JOptionPane.NO_OPTION)
            {
               //add/multiply from a set of files
               modifyCurrentImage = false;
               addMultiplyFromFiles = true;
            }//end if yes / no option
            else
            {
               //cancel
               modifyCurrentImage = false;
               addMultiplyFromFiles = false;
            }//end if confirmation dialog
         }
         else
         {
            //add/multiply from files
            modifyCurrentImage = false;
            addMultiplyFromFiles = true;
         }
         // Non-short-circuit OR, but both operands are plain booleans, so it behaves like ||.
         if (modifyCurrentImage | addMultiplyFromFiles)
         {//if user requested to modify current image or select files
            if (modifyCurrentImage)
            {
               // The third argument differs between the two modes. The result is kept so the
               // controls can be restored if no working directory is chosen.
               workingDirReady = IntegrationController.setControlsEnabled(false, true, true, true, true);
            }//end if modify current image (rather than choose file)
            else if (addMultiplyFromFiles)
            {
               workingDirReady = IntegrationController.setControlsEnabled(false, true, false, true, true);
            }

            // Stops other workers and clears the file selection before the batch starts.
            IntegrationController.cancelWorkers();
            IntegrationController.clearFileSelection();

            //ensure a working directory exists
            if (IntegrationController.workDirectorySet == false)
            {//no working directory selected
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
               //inform user a working directory must be selected before stacking
               JOptionPane.showMessageDialog(
                  AstroPixelProcessor.mainFrame,
                  infoArea,
                  "Choose a working directory",
                  JOptionPane.PLAIN_MESSAGE,
                  AstroPixelProcessor.dialogIcon);
               infoArea = null;

               //simulate the button
               AstroPixelProcessor.workDirectoryButton.setEnabled(true);
               // Clicks the disabled working-directory button by enabling it briefly, then
               // disables it again.
               AstroPixelProcessor.workDirectoryButton.doClick();
               AstroPixelProcessor.workDirectoryButton.setEnabled(false);
            }//end if no working directory selected yet

            //check if working directory chosen
            if (!IntegrationController.workDirectorySet)
            {/* working directory wasn't selected */
               IntegrationController.setControlsEnabled(workingDirReady, false, false, true, false);
            }
            else
            {//if working directory set
               if (modifyCurrentImage)
               {
            	   // For the current image, the task gets no file list, only the preview frame.
            	   batchWorkerTask = new BatchModifyTask(this, null, modifiedImageSource);
                  batchWorkerTask.addPropertyChangeListener(this);
                  batchWorkerTask.execute();
               }//end if modify current image
               else if (addMultiplyFromFiles)
               {

                  //user chooses file
                  JFileChooser chooser = new JFileChooser();
                  chooser.setDialogTitle("Please select the frames for batch add/multiply");
                  chooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);
                  new MacShortcutFixer().installMacShortcuts(chooser);
                  Dimension dim;

                  dim = IntegrationController.computeFrameSize();

                  chooser.setPreferredSize(dim);
                  dim = null;
                  chooser.setMultiSelectionEnabled(true);

                  //check if user approves chosen file
                  int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);
                  if (returnVal == JFileChooser.APPROVE_OPTION)
                  {//if approved
                     //remember directory for next file open
                     IntegrationController.previousWorkDirectory = chooser.getCurrentDirectory();
                     //get the chosen files as array
                     File[] selectedFiles = chooser.getSelectedFiles();
                     // For files, the task gets the chosen files and no image. Cancelling the
                     // chooser restores the controls.
                     batchWorkerTask = new BatchModifyTask(this, selectedFiles, null);
                     batchWorkerTask.addPropertyChangeListener(this);
                     batchWorkerTask.execute();
                  }//end if approved
                  else
                  {/* input dialog cancelled/error */
                     IntegrationController.setControlsEnabled(workingDirReady, true, false, true, false);
                  }//end if error/cancel
               }//end if use chooser
            }//end if working directory has been set
         }//end if user wants to modify current image or select a file
      }//end if batch add/multiply
   }//end method
}//end class
