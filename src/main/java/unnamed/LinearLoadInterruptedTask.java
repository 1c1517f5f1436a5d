package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Run after an interrupted linear load; it shows a trimmed error path in the preview panel.
 */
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
        // Longer paths keep only their last 51 characters, with ".." added in front.
        if(imageNameTemp.length() > 51){
            imageNameTemp = ".."+imageNameTemp.substring(imageNameTemp.length()-51,imageNameTemp.length());
        }

        PreviewFilterWorker.imageName = "failed to load frame: "+imageNameTemp;

        AstroPixelProcessor.messageLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.messageLabel.setText(PreviewFilterWorker.imageName);
        AstroPixelProcessor.previewPanel.removeAll();
        AstroPixelProcessor.previewPanel.add(AstroPixelProcessor.messageLabel);
        AstroPixelProcessor.previewPanel.revalidate();
        AstroPixelProcessor.previewPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);

    }

}
