/*
 * Handles a click on one channel checkbox by queuing a ChannelSelectTask on the Swing event
 * thread. channelIndex is that box's position in the owner's channelBoxes.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ChannelSelectListener implements ActionListener {
   final int channelIndex;
   final OpenImageTask owner;

   ChannelSelectListener(OpenImageTask owner, int channelIndex) {
      this.owner = owner;
      this.channelIndex = channelIndex;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      SwingUtilities.invokeLater(new ChannelSelectTask(this));
   }
}
