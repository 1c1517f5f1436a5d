/*
 * Calls IntegrationController.setControlsEnabled with the owner's batchMode and fixed flags, then
 * clears the owner's dialogOpen flag.
 */
package unnamed;

class ProcessAndUnlockAltRunnable implements Runnable {
   final OpenImageTask owner;
   
   ProcessAndUnlockAltRunnable(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      IntegrationController.setControlsEnabled(this.owner.batchMode, false,false,true,false);
      this.owner.dialogOpen = false;
   }
}
