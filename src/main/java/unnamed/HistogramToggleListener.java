/*
 * Responds to the histogram checkbox by calling into whichever viewer is active, but only after a
 * preview filter worker exists and has finished.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HistogramToggleListener implements ActionListener {

    final IntegrationController owner;

    public HistogramToggleListener(IntegrationController owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("histogramCheckBoxPushed".equals(e.getActionCommand())) {
            // A null or still-running worker means nothing happens; the GL canvas gets
            // beginPan(10) and the CPU panel gets startProgress(50).
            if (IntegrationController.previewFilterWorker != null && IntegrationController.previewFilterWorker.isDone()) {
                if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                    IntegrationController.imageCanvas.beginPan(10);
                } else {
                    IntegrationController.imagePanel.startProgress(50);
                }
            }
        }
    }
}
