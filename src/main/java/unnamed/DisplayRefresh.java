/*
 * Refreshes the image view and status line on the event thread. It first settles `zoomFactor`,
 * resetting it to 1 when scale-to-fit is on or a one-shot reset was requested. Then it redisplays
 * the canvas, restores the status label unless status is locked, and starts a pan with 10.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DisplayRefresh implements Runnable{
	final ImageCanvas owner;

	DisplayRefresh(ImageCanvas owner){
           this.owner=owner;
        }
	public void run(){
            	if(AstroPixelProcessor.scaleToFitToggle.isSelected()){
			IntegrationController.zoomFactor=1.0;
		}else if(AstroPixelProcessor.scaleToFitToggle.isSelected()==false){

		}
                // The reset request is one-shot: the flag is cleared here, so the next refresh
                // keeps whatever zoom is set then.
                if(IntegrationController.resetZoomRequested){
                     IntegrationController.zoomFactor = 1.0;
                     IntegrationController.resetZoomRequested = false;
                }

		IntegrationController.imageCanvas.display();

                // While `statusLocked` is set, the label keeps its current text and colour instead
                // of showing the image name.
                if(IntegrationController.statusLocked==false){
                     AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusDefaultColor);
                     AstroPixelProcessor.statusLabel.setText(ImageCanvas.imageName);
                     AstroPixelProcessor.statusPanel.revalidate();
                     AstroPixelProcessor.statusPanel.repaint();
                }

                if(IntegrationController.imageCanvas != null){
                    IntegrationController.imageCanvas.beginPan(10);
                }

        }

}
