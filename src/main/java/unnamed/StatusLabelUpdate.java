/*
 * Shows live status in white on the status label. The text joins the status, zoom and cursor texts
 * with " - " and appends the mouse value after a space, e.g. "S - Z - C V". Revalidating and
 * repainting then make the panel show it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class StatusLabelUpdate implements Runnable {
	final ImageCanvas owner;

	StatusLabelUpdate(ImageCanvas owner){
           this.owner=owner;
        }
	public void run(){
                     AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
                     AstroPixelProcessor.statusLabel.setText(IntegrationController.statusText+" - "+IntegrationController.zoomText+" - "+IntegrationController.cursorText+" "+IntegrationController.mouseValueText);
                     AstroPixelProcessor.statusPanel.revalidate();
                     AstroPixelProcessor.statusPanel.repaint();
	}
	
}
