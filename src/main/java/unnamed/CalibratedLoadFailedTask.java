/*
 * Runnable queued on the event thread when the calibrated loader's job throws. It shows "failed to
 * load frame:" with the file path in the shared status label, using the error color. It then
 * replaces everything in the image view panel with that label and fills the progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class CalibratedLoadFailedTask implements Runnable{
    
    final LinearCalibratedRegisteredNormalizedImageLoader owner;
    
    CalibratedLoadFailedTask(LinearCalibratedRegisteredNormalizedImageLoader owner){
        
        this.owner = owner;
    
    }

    @Override
    public void run(){
        
        //invoked when the image loader
        //JOB has completed with error

        String imageNameTemp = owner.file.getAbsolutePath().toString();
        // Only the tail of a long path is kept: a 60-character path becomes ".." plus its last 51
        // characters, 53 in all, while paths of 51 or fewer stay whole.
        if(imageNameTemp.length() > 51){
            imageNameTemp = ".."+imageNameTemp.substring(imageNameTemp.length()-51,imageNameTemp.length());
        }

        PreviewFilterWorker.imageName = "failed to load frame: "+imageNameTemp;

        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilterWorker.imageName);
        // removeAll before add leaves the status label as the panel's only child; revalidate and
        // repaint make the swap show.
        AstroPixelProcessor.imageViewPanel.removeAll();
        AstroPixelProcessor.imageViewPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.imageViewPanel.revalidate();
        AstroPixelProcessor.imageViewPanel.repaint();
        IntegrationController.progressBar.setValue(100);

    }

}
