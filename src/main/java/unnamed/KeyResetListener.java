/*
 * Queues a ClearChannelsTask for each typed character on the component it is registered with.
 * Press and release events are ignored.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

class KeyResetListener implements KeyListener {
   final OpenImageTask owner;
   
   KeyResetListener(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void keyTyped(KeyEvent event) {
      SwingUtilities.invokeLater(new ClearChannelsTask(this));
   }

   @Override
   public void keyPressed(KeyEvent event) {
   }

   @Override
   public void keyReleased(KeyEvent event) {
   }
}
