/*
 * Runnable queued on the event thread when the plain linear loader's job throws. It shows "failed
 * to load frame:" and the file path in the status label using the error color, makes that label
 * the image view's only content and fills the progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class LinearLoadFailedTask implements Runnable{
    
    final LinearImageLoader owner;
    
    LinearLoadFailedTask(LinearImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has completed with error

        String imageNameTemp = owner.file.getAbsolutePath().toString();
        // A path over 51 characters keeps only its last 51 behind "..": an 80-character path shows
        // as 53 characters.
        if(imageNameTemp.length() > 51){
            imageNameTemp = ".."+imageNameTemp.substring(imageNameTemp.length()-51,imageNameTemp.length());
        }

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
