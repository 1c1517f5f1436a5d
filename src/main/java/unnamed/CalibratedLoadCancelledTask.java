/*
 * Runnable queued on the event thread when a calibrated frame load ends in cancellation; its only
 * action is filling the shared integration progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class CalibratedLoadCancelledTask implements Runnable{
    
    final LinearCalibratedRegisteredNormalizedImageLoader owner;
    
    CalibratedLoadCancelledTask(LinearCalibratedRegisteredNormalizedImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has been cancelled

        IntegrationController.progressBar.setValue(100);

    }

}
