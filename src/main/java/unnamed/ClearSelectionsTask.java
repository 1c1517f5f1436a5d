/*
 * Ticking the all-channels box clears the filter tag box, every individual channel box and the
 * custom channel text. Unticking it leaves the other controls unchanged.
 */
package unnamed;

class ClearSelectionsTask implements Runnable {
   final ClearSelectionsListener source;
   
   ClearSelectionsTask(ClearSelectionsListener source) {
      this.source = source;
   }

   @Override
   public void run() {
      if (this.source.owner.allChannelsBox.isSelected()) {
         this.source.owner.filterTagBox.setSelected(false);
         int count = this.source.owner.channelBoxes.length;

         for(int i = 0; i<count; ++i) {
            this.source.owner.channelBoxes[i].setSelected(false);
         }

         this.source.owner.customChannelField.setText("");
      }

   }
}
