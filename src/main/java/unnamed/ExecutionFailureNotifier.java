/*
 * Reports a failed load on the event thread by showing the loader's file path in the status label
 * in error color, making that label the only content of the image view, keeping the message in
 * PreviewFilterWorker.imageName and filling the progress bar.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

//runs on the EDT when the loader failed
class ExecutionFailureNotifier implements Runnable
{
    final LinearCalibratedRegisteredImageLoader worker;

    ExecutionFailureNotifier(LinearCalibratedRegisteredImageLoader worker)
    {
        this.worker = worker;
    }

    public void run()
    {
        String file = worker.file.getAbsolutePath().toString();
        
        // Paths longer than 51 characters keep only their last 51, prefixed with "..", so a
        // 60-character path is shown as 53 characters.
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
