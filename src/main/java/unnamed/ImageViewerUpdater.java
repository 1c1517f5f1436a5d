/*
 * Runnable that sets the shared status label to the status colour and a loading message, then
 * revalidates and repaints the status panel so the new text is shown.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ImageViewerUpdater implements Runnable 
{
  final GeneralImageLoader outer;
  
  ImageViewerUpdater(GeneralImageLoader outer)
  {
    this.outer = outer;
  }
  
  @Override 
  public void run()
  {
    AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
    AstroPixelProcessor.statusLabel.setText("loading new image into image viewer...");

    AstroPixelProcessor.statusPanel.revalidate();
    AstroPixelProcessor.statusPanel.repaint();
  }
}
