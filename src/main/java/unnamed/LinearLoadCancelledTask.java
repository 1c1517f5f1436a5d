package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Queued after cancellation; it only sets the progress bar to 100.
 */
class LinearLoadCancelledTask implements Runnable{
    
    final LinearImageLoader owner;
    
    LinearLoadCancelledTask(LinearImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has been cancelled

        IntegrationController.progressBar.setValue(100);

    }

}
