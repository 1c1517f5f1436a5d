package unnamed;

class ToggleSecondaryTask implements Runnable {
  final ToggleSecondaryListener listener;

  ToggleSecondaryTask(ToggleSecondaryListener listener) {
    this.listener = listener;
  }

  /**
   * Only a selected channel box clears the filter-tag and all-channels boxes; deselecting changes
   * nothing.
   */
  public void run() {
    if (listener.owner.channelBoxes[listener.index].isSelected()) {
      // These two checkboxes must now un-toggle to their
      // false states
      listener.owner.filterTagBox.setSelected(false);
      listener.owner.allChannelsBox.setSelected(false);
    }
  }
}
