/*
 * Rebuilds the histogram area of the control panel and resets the image viewer, but only when
 * constructed with visible set to false; with true, run does nothing. The histogram options panel
 * goes in row 0 and the status panel in row 1 of a fresh GridBagLayout. Then the OpenGL canvas is
 * refreshed or the ImagePanel's images are dropped and repainted, and the preview worker's image
 * file and frame are cleared.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

class LayoutRefreshTask implements Runnable{
    final boolean visible;

    LayoutRefreshTask(boolean visible){
        this.visible = visible;
    }

    @Override
    public void run(){
        if(!visible){
            IntegrationController.histogramPanel.removeAll();
            GridBagLayout             layout = new GridBagLayout();
            IntegrationController.histogramPanel.setLayout(layout);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = 0;
            IntegrationController.histogramPanel.add(IntegrationController.histogramOptionsPanel, constraints);
            layout = null;
            constraints = null;
            GridBagConstraints constraints2 = new GridBagConstraints();
            constraints2.fill = GridBagConstraints.HORIZONTAL;
            constraints2.gridx = 0;
            constraints2.gridy = 1;
            IntegrationController.histogramPanel.add(AstroPixelProcessor.statusPanel, constraints2);
            constraints2 = null;
            AstroPixelProcessor.controlPanel.add(IntegrationController.histogramPanel);
            AstroPixelProcessor.controlPanel.updateUI();
            if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                if(IntegrationController.imageCanvas != null){
                    IntegrationController.imageCanvas.refresh();
                }
            }
            else{
                // viewerRebuilding is raised only around the clearing of the ImagePanel images and
                // is lowered again before run returns.
                IntegrationController.viewerRebuilding = true;
                if(IntegrationController.imagePanel != null){
                    IntegrationController.imagePanel.sourceImage = null;
                    IntegrationController.imagePanel.renderedImage = null;
                    IntegrationController.imagePanel.repaint();
                }
                IntegrationController.viewerRebuilding = false;
            }
            // Cleared in both viewer paths, after the viewer has been reset.
            PreviewFilterWorker.imageFile = null;
            PreviewFilterWorker.frame = null;
        }
    }
}
