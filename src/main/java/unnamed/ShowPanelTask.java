/*
 * Runnable posted with SwingUtilities.invokeLater so that the panel's showPanel swaps the panel
 * into the tool area on the Swing event thread.
 */
package unnamed;

class ShowPanelTask implements Runnable {

    //Reference to the instantiating class
    final SaveOptionsPanel panel;
    
    final BatchSaveController owner;
    
    ShowPanelTask(SaveOptionsPanel panel, BatchSaveController owner) {
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.panel.showPanel();
    }
}
