/*
 * Closes and releases the dialog's frame on the event thread after the constructor's wait ends.
 */
package unnamed;

class DisposeDialogTask implements Runnable
{
    final CompositeFormulaDialog dialog;
    
    DisposeDialogTask(CompositeFormulaDialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void run()
    {
        dialog.frame.dispose();
        dialog.frame = null;
    }
}
