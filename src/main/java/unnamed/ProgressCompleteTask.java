/*
 * Fills the shared integration progress bar to 100 after a successful load, queued by the loader's
 * done() through invokeLater.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

//runs on the EDT after the loader finished
class ProgressCompleteTask implements Runnable
{
    final LinearCalibratedRegisteredImageLoader worker;
    
    ProgressCompleteTask(LinearCalibratedRegisteredImageLoader worker)
    {
        this.worker = worker;
    }
    
    public void run()
    {
        IntegrationController.progressBar.setValue(100);
    }
}
