/*
 * Runnable queued on the event thread when waiting for the plain linear loader's result is
 * interrupted. It replaces the image view with the error-colored "failed to load frame:" label for
 * the file and fills the progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class LinearLoadInterruptedTask implements Runnable{
    
    final LinearImageLoader owner;
    
    LinearLoadInterruptedTask(LinearImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB is interrupted
                            
        String imageNameTemp = owner.file.getAbsolutePath().toString();
        // Paths longer than 51 characters keep their last 51 behind "..", so a 55-character path
        // shows as 53.
        if(imageNameTemp.length() > 51){
            imageNameTemp = ".."+imageNameTemp.substring(imageNameTemp.length()-51,imageNameTemp.length());
        }

        // imageName is shared static state, so this message replaces the name PreviewFilterWorker
        // last held.
        PreviewFilterWorker.imageName = "failed to load frame: "+imageNameTemp;

        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilterWorker.imageName);
        AstroPixelProcessor.imageViewPanel.removeAll();
        AstroPixelProcessor.imageViewPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.imageViewPanel.revalidate();
        AstroPixelProcessor.imageViewPanel.repaint();
        IntegrationController.progressBar.setValue(100);

    }

}
