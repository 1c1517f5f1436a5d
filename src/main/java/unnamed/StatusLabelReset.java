/*
 * Restores the status label to the default colour and the current image name, then revalidates and
 * repaints the status panel. These are the same steps `DisplayRefresh` runs when status is not
 * locked.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class StatusLabelReset implements Runnable {
	final ImageCanvas owner;

	StatusLabelReset(ImageCanvas owner){
           this.owner=owner;
        }
	public void run(){

                     AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusDefaultColor);
                     AstroPixelProcessor.statusLabel.setText(ImageCanvas.imageName);
                     AstroPixelProcessor.statusPanel.revalidate();
                     AstroPixelProcessor.statusPanel.repaint();

        }

}
