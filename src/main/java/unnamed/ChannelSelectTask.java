/*
 * Makes the channel checkboxes act as a single choice. Ticking the box at channelIndex clears
 * every other box, the custom channel text and the filter tag box.
 */
package unnamed;

class ChannelSelectTask implements Runnable {
    final ChannelSelectListener source;

    ChannelSelectTask(ChannelSelectListener source) {
        this.source = source;
    }

    @Override
    public void run() {
        int count = this.source.owner.channelBoxes.length;
        // Unticking a box changes nothing else.
        if (this.source.owner.channelBoxes[this.source.channelIndex].isSelected()) {
            for (int i = 0; i < count; ++i) {
                if (i != this.source.channelIndex) {
                    this.source.owner.channelBoxes[i].setSelected(false);
                }
            }

            this.source.owner.customChannelField.setText("");
            this.source.owner.filterTagBox.setSelected(false);
        }
    }
}
