/*
 * Shows the modal OK/Cancel question asking which session the frames go to, with
 * owner.sessionDialogContent as its body, and stores the chosen option in
 * owner.sessionDialogResult; dialogOpen is cleared only after that, so the result is already
 * stored when the flag turns false.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JOptionPane;

class ConfirmSessionTask implements Runnable {
  final OpenImageTask owner;

  ConfirmSessionTask(OpenImageTask owner) {
    this.owner = owner;
  }

  public void run() {
    owner.sessionDialogResult = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, owner.sessionDialogContent,
        "To which session do we need to assign the frame(s)?",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
    owner.dialogOpen = false;
  }
}
