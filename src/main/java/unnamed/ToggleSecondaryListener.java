/*
 * Listens to one channel checkbox, chosen by index, and queues a ToggleSecondaryTask that unticks
 * filterTagBox and allChannelsBox when that box is ticked.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ToggleSecondaryListener implements ActionListener {

  final int index;
  final OpenImageTask owner;

  ToggleSecondaryListener(OpenImageTask owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    SwingUtilities.invokeLater(new ToggleSecondaryTask(this));
  }
}
