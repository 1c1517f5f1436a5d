/*
 * Starts a colour-combine run when its action command arrives, and passes start, reset and stop
 * requests on to the ColorMixer that CombineRgbWorker creates and later clears.
 */
package unnamed;

public class CombineRgbActionListener implements java.awt.event.ActionListener
{
    public ColorMixer processor;

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        // Only the combine command is handled. Other workers are cancelled and the file selection
        // is cleared before the new worker is started.
        if("com/dalrivio/combineRGB".equals(e.getActionCommand())) { IntegrationController.cancelWorkers(); IntegrationController.clearFileSelection(); new CombineRgbWorker(this).execute(); }
    }
    
    /**
     * processor is assigned by CombineRgbWorker and set back to null when the mixer finishes, so
     * these delegates only reach a mixer while a combine run is active.
     */
    public void startProcessing()
    {
        processor.startProcessing();
    }
    
    public void resetProcessing()
    {
        processor.resetProcessing();
    }
    
    public void stopProcessing()
    {
        processor.stopProcessing();
    }
}
