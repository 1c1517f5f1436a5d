/*
 * Runs showDialog on the event thread for a dialog whose constructor is waiting.
 */
package unnamed;

class ShowDialogTask implements Runnable
{
    final CompositeFormulaDialog dialog;
    
    ShowDialogTask(CompositeFormulaDialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void run()
    {
        dialog.showDialog();
    }
}
