/*
 * On any action it queues a ClearAllTask on the Swing event thread, which resets the owner's
 * session checkboxes and custom session field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearAllListener implements ActionListener {

  final OpenImageTask owner;

  ClearAllListener(OpenImageTask owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    SwingUtilities.invokeLater(new ClearAllTask(this));
  }
}
