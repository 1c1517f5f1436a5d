/*
 * Shows a modal warning with OpenImageTask.noChannelMessage and clears the owner's dialogOpen flag
 * only after the user dismisses it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JOptionPane;

class NoChannelMessageTask implements Runnable {
   final OpenImageTask owner;
   
   NoChannelMessageTask(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, OpenImageTask.noChannelMessage, "No channel was selected", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
      this.owner.dialogOpen = false;
   }
}
