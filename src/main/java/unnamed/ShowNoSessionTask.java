/*
 * Shows the modal warning that no session was selected, with OpenImageTask.noSessionMessage as
 * text, and clears owner.dialogOpen once the user dismisses it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JOptionPane;

class ShowNoSessionTask implements Runnable {
  final OpenImageTask owner;

  ShowNoSessionTask(OpenImageTask owner) {
    this.owner = owner;
  }

  public void run() {
    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, OpenImageTask.noSessionMessage,
        "No session was selected", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
    owner.dialogOpen = false;
  }
}
