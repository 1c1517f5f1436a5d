/*
 * Shows the modal OK/Cancel channel prompt built from the owner's channelDialogContent and stores
 * the chosen option in dialogResult.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JOptionPane;

class ChannelDialogTask implements Runnable {
   final OpenImageTask owner;
   
   ChannelDialogTask(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      this.owner.dialogResult = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, this.owner.channelDialogContent, "To which channel do we need to assign the frame(s)?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
      // showConfirmDialog blocks until the user answers, so dialogOpen is cleared only after
      // dialogResult is set.
      this.owner.dialogOpen = false;
   }
}
