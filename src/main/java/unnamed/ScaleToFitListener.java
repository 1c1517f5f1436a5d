/*
 * When the scaleToFit command fires with the scale-to-fit toggle selected, the view is reset: the
 * OpenGL canvas refreshes its zoom state if OpenGL is both available and active, otherwise the
 * image panel resets its view.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ScaleToFitListener implements ActionListener{
    final IntegrationController owner;
    
    public ScaleToFitListener(IntegrationController owner){
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("scaleToFit".equals(e.getActionCommand())) {
                // Deselecting the toggle changes nothing here; the current view is kept.
                if (AstroPixelProcessor.scaleToFitToggle.isSelected()) {
                    if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                        IntegrationController.imageCanvas.refreshZoomState();
                    } else {
                        IntegrationController.imagePanel.resetView();
                    }
                }
            }
    }
}
