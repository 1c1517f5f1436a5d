package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Queued by LinearImageLoader.done() after a successful load.
 */
class LinearLoadCompleteTask implements Runnable{
    
    final LinearImageLoader owner;
    
    LinearLoadCompleteTask(LinearImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has completed without interruption or error

        IntegrationController.progressBar.setValue(100);

    }

}
