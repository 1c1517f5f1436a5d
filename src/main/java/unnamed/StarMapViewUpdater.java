/*
 * Queued by StarMapImageLoader's constructor onto the Swing event thread. It sets the shared
 * status label to a loading message in the status color, then revalidates and repaints the content
 * panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class StarMapViewUpdater implements Runnable {
     
  final StarMapImageLoader owner;
     
  StarMapViewUpdater(StarMapImageLoader owner) {
          
    this.owner = owner;
  }
     
  @Override
  public void run() { 
       
    AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
    AstroPixelProcessor.statusLabel.setText("loading star map into image viewer...");
    AstroPixelProcessor.contentPanel.revalidate();
    AstroPixelProcessor.contentPanel.repaint();
  }
}
