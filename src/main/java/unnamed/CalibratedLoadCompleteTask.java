package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Completion task queued by LinearCalibratedRegisteredNormalizedImageLoader.done() after a
 * successful load.
 */
class CalibratedLoadCompleteTask implements Runnable{
    
    final LinearCalibratedRegisteredNormalizedImageLoader owner;
    
    CalibratedLoadCompleteTask(LinearCalibratedRegisteredNormalizedImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has completed without interruption or error

        IntegrationController.progressBar.setValue(100);

    }

}
