/*
 * Runnable posted with SwingUtilities.invokeLater so that the panel's hidePanel runs on the Swing
 * event thread rather than on the waiting caller.
 */
package unnamed;

class HidePanelTask implements Runnable {

    //Reference to the instantiating class
    final SaveOptionsPanel panel;
    
    final BatchSaveController owner;
    
    HidePanelTask(SaveOptionsPanel panel, BatchSaveController owner) {
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.panel.hidePanel();
    }
}
