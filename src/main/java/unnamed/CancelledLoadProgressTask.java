package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

//runs on the EDT when the loader was cancelled
class CancelledLoadProgressTask implements Runnable
{
    final LinearCalibratedRegisteredImageLoader worker;
    
    CancelledLoadProgressTask(LinearCalibratedRegisteredImageLoader worker)
    {
        this.worker = worker;
    }
    
    /**
     * A cancel still sets the bar to full so progress does not stay partly filled.
     */
    public void run()
    {
        IntegrationController.progressBar.setValue(100);
    }
}
