/*
 * Unticks the owner's all-channels and filter tag boxes; KeyTypedResetListener queues it when a
 * key is typed.
 */
package unnamed;

class ResetSelectionsTask implements Runnable {
   final KeyTypedResetListener source;
   
   ResetSelectionsTask(KeyTypedResetListener source) {
      this.source = source;
   }

   @Override
   public void run() {
      this.source.owner.allChannelsBox.setSelected(false);
      this.source.owner.filterTagBox.setSelected(false);
   }
}
