package unnamed;

class ChannelToggleTask implements Runnable {
  final ChannelToggleListener listener;

  ChannelToggleTask(ChannelToggleListener listener) {
    this.listener = listener;
  }

  /**
   * Only a selected session box clears the two catch-all boxes; deselecting leaves them unchanged.
   */
  public void run() {
    if (listener.owner.sessionBoxes[listener.index].isSelected()) {
      // These two checkboxes must now un-toggle to their false states
      listener.owner.allSessionsBox.setSelected(false);
      listener.owner.singleSessionBox.setSelected(false);
    }
  }

}
