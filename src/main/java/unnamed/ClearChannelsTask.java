/*
 * Unticks every channel checkbox and the filter tag box; KeyResetListener queues it for each typed
 * key.
 */
package unnamed;

class ClearChannelsTask implements Runnable {
   final KeyResetListener source;
   
   ClearChannelsTask(KeyResetListener source) {
      this.source = source;
   }

   @Override
   public void run() {
      int count = this.source.owner.channelBoxes.length;

      for(int i = 0; i<count; ++i) {
         this.source.owner.channelBoxes[i].setSelected(false);
      }

      this.source.owner.filterTagBox.setSelected(false);
   }
}
