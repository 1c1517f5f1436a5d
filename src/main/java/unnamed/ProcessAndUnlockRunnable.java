/*
 * Passes the owner's batchMode and fixed flags to IntegrationController.setControlsEnabled, then
 * sets dialogOpen to false.
 */
package unnamed;

class ProcessAndUnlockRunnable implements Runnable {
   final OpenImageTask owner;
   
   ProcessAndUnlockRunnable(OpenImageTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      IntegrationController.setControlsEnabled(this.owner.batchMode,false,false,true,false);
      this.owner.dialogOpen = false;
   }
}
