/*
 * Run on the Swing event thread by ClearAllListener, it unticks every box in sessionBoxes, sets
 * customSessionField to the empty string and unticks allSessionsBox.
 */
package unnamed;

class ClearAllTask implements Runnable {
  final ClearAllListener listener;

  ClearAllTask(ClearAllListener listener) {
    this.listener = listener;
  }

  public void run() {
    int numSessions = listener.owner.sessionBoxes.length;
    for (int i = 0; i < numSessions; i++)
      listener.owner.sessionBoxes[i].setSelected(false);
    listener.owner.customSessionField.setText("");
    listener.owner.allSessionsBox.setSelected(false);
  }
}
