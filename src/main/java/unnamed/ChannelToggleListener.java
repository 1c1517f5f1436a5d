/*
 * Listens to one session checkbox, chosen by index, and queues a ChannelToggleTask that unticks
 * allSessionsBox and singleSessionBox when that box is ticked.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ChannelToggleListener implements ActionListener {

  final int index;
  final OpenImageTask owner;

  ChannelToggleListener(OpenImageTask owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    SwingUtilities.invokeLater(new ChannelToggleTask(this));
  }
}
