/*
 * Copies a FitTask's crop bounds into IntegrationController's static selection and derives the
 * selection size and aspect ratio into the task's stats. It sets selectionValid and redraws the
 * image, using the OpenGL canvas when it is available and active and the image panel otherwise. It
 * then writes the size and ratio labels. Without a crop it only clears selectionValid and redraws.
 * It runs as a Runnable.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FrameStatsUpdater implements Runnable
{
    final FitTask owner;

    FrameStatsUpdater(FitTask owner) { this.owner = owner; }

    @Override
    public void run() {
            {
            // Only update dimension labels when a crop ROI actually exists.
            if (owner.hasCrop) {
                // Apply the stored crop bounds to the selection.
                IntegrationController.selX1 = owner.cropX1; IntegrationController.selX2 = IntegrationController.imageWidth - owner.cropXMargin;
                // The right and bottom edges come from margins measured from the image's far
                // sides, so the stored right and bottom margins below equal cropXMargin and
                // cropYMargin again.
                IntegrationController.selY1 = owner.cropY1; IntegrationController.selY2 = IntegrationController.imageHeight - owner.cropYMargin;
                owner.stats.x1 = IntegrationController.selX1; owner.stats.rightMargin = IntegrationController.imageWidth - IntegrationController.selX2;
                owner.stats.y1 = IntegrationController.selY1; owner.stats.bottomMargin = IntegrationController.imageHeight - IntegrationController.selY2;
                owner.stats.selWidth = IntegrationController.selX2 - IntegrationController.selX1;
                owner.stats.selHeight = IntegrationController.selY2 - IntegrationController.selY1;

                // A zero or negative width or height drops to the branch below, which zeroes the
                // size and resets both scale factors to 1.
                if (owner.stats.selWidth > 0 && owner.stats.selHeight > 0) {
                    if (owner.stats.selWidth >= owner.stats.selHeight) {
                        // The longer side is divided by the shorter one and the shorter side is
                        // set to 1. For example, a 300x200 selection gives 1.5:1 and a 200x300
                        // selection gives 1:1.5, each rounded to five decimals.
                        owner.stats.scaleX = RoundingUtil.roundToFiveDecimals((float) owner.stats.selWidth / owner.stats.selHeight);
                        owner.stats.scaleY = 1f;
                    } else {
                        owner.stats.scaleY = RoundingUtil.roundToFiveDecimals((float) owner.stats.selHeight / owner.stats.selWidth);
                        owner.stats.scaleX = 1f;
                    }
                    // Set before the redraw so the repaint can see a valid selection.
                    IntegrationController.selectionValid = true;

                    if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                        IntegrationController.imageCanvas.display();
                    } else {
                        IntegrationController.imagePanel.repaint();
                    }
                    // For example, a 300x200 selection shows "[300,200]", and the ratio label
                    // formats both scale factors with the shared ratio format.
                    owner.stats.sizeLabel.setText("[" + Integer.toString(owner.stats.selWidth) + "," + Integer.toString(owner.stats.selHeight) + "]");
                    owner.stats.ratioLabel.setText(AstroPixelProcessor.ratioFormat.format(owner.stats.scaleX) + ":" + AstroPixelProcessor.ratioFormat.format(owner.stats.scaleY));
                } else {
                    // Degenerate selection: treat as no crop
                    owner.stats.selWidth = 0; owner.stats.selHeight = 0; owner.stats.scaleX = 1f; owner.stats.scaleY = 1f; IntegrationController.selectionValid = false;
                    if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                        IntegrationController.imageCanvas.display();
                    } else {
                        IntegrationController.imagePanel.repaint();
                    }
                    // The degenerate case therefore shows "[0,0]" and a 1:1 ratio.
                    owner.stats.sizeLabel.setText("[" + Integer.toString(owner.stats.selWidth) + "," + Integer.toString(owner.stats.selHeight) + "]");
                    owner.stats.ratioLabel.setText(AstroPixelProcessor.ratioFormat.format(owner.stats.scaleX) + ":" + AstroPixelProcessor.ratioFormat.format(owner.stats.scaleY));
                }
            } else {
                // With no crop, the labels keep whatever they showed before and only the selection
                // flag and the view change.
                IntegrationController.selectionValid = false;
                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                    IntegrationController.imageCanvas.display();
                } else {
                    IntegrationController.imagePanel.repaint();
                }
            }
        }
    }
}
