/*
 * Runs on the event thread after the loader's wait for its result was interrupted. It shows the
 * same failure message as an execution error: the file path goes to the status label in error
 * color, shortened to its last 51 characters behind ".." when longer. The label replaces the image
 * view panel's contents, and the progress bar is set to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

//runs on the EDT when the loader was interrupted
class InterruptedLoadNotifier implements Runnable
{
    final LinearCalibratedRegisteredImageLoader worker;
    
    InterruptedLoadNotifier(LinearCalibratedRegisteredImageLoader worker)
    {
        this.worker = worker;
    }
    
    public void run()
    {
        String file = worker.file.getAbsolutePath().toString();
        
        if(file.length() > 51)
            file = ".." + file.substring(file.length()-51, file.length() );
        
        PreviewFilterWorker.imageName = "failed to load frame: " + file;
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilterWorker.imageName);
        AstroPixelProcessor.imageViewPanel.removeAll();
        AstroPixelProcessor.imageViewPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.imageViewPanel.revalidate();
        AstroPixelProcessor.imageViewPanel.repaint();
        
        IntegrationController.progressBar.setValue(100);
    }
}
