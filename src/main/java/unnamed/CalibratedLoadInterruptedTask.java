/*
 * Runnable queued on the event thread when waiting for the calibrated loader's result is
 * interrupted. It puts the error-colored "failed to load frame:" label, with the file path, in
 * place of the image view and fills the progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class CalibratedLoadInterruptedTask implements Runnable{
    
    final LinearCalibratedRegisteredNormalizedImageLoader owner;
    
    CalibratedLoadInterruptedTask(LinearCalibratedRegisteredNormalizedImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB is interrupted
                            
        String imageNameTemp = owner.file.getAbsolutePath().toString();
        // A path longer than 51 characters keeps only its last 51 behind "..", so a 70-character
        // path shows as 53 characters.
        if(imageNameTemp.length() > 51){
            imageNameTemp = ".."+imageNameTemp.substring(imageNameTemp.length()-51,imageNameTemp.length());
        }

        // imageName is static shared state, so this text replaces whatever name
        // PreviewFilterWorker last held.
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
