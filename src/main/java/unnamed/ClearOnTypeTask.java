/*
 * Queued by ClearOnTypeListener after each typed key, it unticks the owner's allSessionsBox and
 * singleSessionBox.
 */
package unnamed;

class ClearOnTypeTask implements Runnable {
  final ClearOnTypeListener listener;

  ClearOnTypeTask(ClearOnTypeListener listener) {
    this.listener = listener;
  }

  public void run() {
    listener.owner.allSessionsBox.setSelected(false);
    listener.owner.singleSessionBox.setSelected(false);
  }
}
