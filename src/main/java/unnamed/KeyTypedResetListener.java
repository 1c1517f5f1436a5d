/*
 * Queues a ResetSelectionsTask for each typed character, which unticks the all-channels and filter
 * tag boxes. Press and release events do nothing.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

class KeyTypedResetListener implements KeyListener {
   final OpenImageTask owner;
   
   KeyTypedResetListener(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void keyTyped(KeyEvent event) {
      SwingUtilities.invokeLater(new ResetSelectionsTask(this));
   }

   @Override
   public void keyPressed(KeyEvent event) {
   }

   @Override
   public void keyReleased(KeyEvent event) {
   }
}
