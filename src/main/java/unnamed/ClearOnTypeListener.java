/*
 * Each typed key on the component this listener is attached to queues a ClearOnTypeTask on the
 * event thread, which unticks allSessionsBox and singleSessionBox; presses and releases do
 * nothing.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

class ClearOnTypeListener implements KeyListener {

  final OpenImageTask owner;

  ClearOnTypeListener(OpenImageTask owner) {
    this.owner = owner;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    SwingUtilities.invokeLater(new ClearOnTypeTask(this));
  }

  @Override
  public void keyPressed(KeyEvent e) {
    ;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    ;
  }

}
