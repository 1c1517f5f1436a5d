/*
 * Animates a mouse-click zoom on the image canvas. The left button zooms in and the right button
 * zooms out by about 1.3x, with the target snapped to the nearest entry of the shared zoomLevels
 * table. Other buttons skip the animation but still run the closing steps. The move from the
 * current to the target zoom factor takes five steps. Each step recomputes the fit scale, shifts
 * the pan so the point under the cursor stays roughly in place, clamps the pan to the image bounds
 * and calls display(). Static fields in IntegrationController and ImageCanvas carry the zoom, pan
 * and busy state.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseEvent;

class MouseButtonZoomTask implements Runnable {

    final ImageCanvas viewer;

    final MouseEvent event;

    MouseButtonZoomTask(final ImageCanvas viewer, final MouseEvent event) {
        this.viewer = viewer;
        this.event = event;
    }

    @Override
    public void run() {
        // dragging2 and clipBottom, together with zoomIdle set false below, mark a zoom in
        // progress; all three are reset after the animation.
        viewer.dragging2 = true;
        viewer.clipBottom = true;

        double delta = Double.MAX_VALUE;
        int panIdx;
        double currentZoom;

        IntegrationController.zoomIdle = false;

        AstroPixelProcessor.mouseX = event.getX();
        AstroPixelProcessor.mouseY = event.getY();
        int zoomAction = 0;
        // On-screen scale before zooming is the fit scale times the zoom factor; baseScale 0.5 and
        // zoomFactor 1.5 give 0.75. It uses baseScale as last computed, before this task
        // recomputes it.
        double zoomFactorPercent = (ImageCanvas.baseScale * IntegrationController.zoomFactor);

        // Determine target zoom level
        int next_lvl = -1;
        delta = Double.MAX_VALUE;
        if (event.getButton() == MouseEvent.BUTTON1) { // Zoom In

            // No zoom in once the scale exceeds 95% of the last table entry; zoomAction 0 skips
            // the animation.
            if (zoomFactorPercent > (.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]))
                zoomAction = 0;
            else {

                zoomAction = 1;
                // panDeltaX holds the starting zoom factor and panDeltaY the target; the raw
                // target is 1.3 times the start before snapping.
                viewer.panDeltaX = IntegrationController.zoomFactor;
                viewer.panDeltaY = IntegrationController.zoomFactor * 1.3;

                // Find target level for current zoom
                panIdx = -1;
                delta = Double.MAX_VALUE;
                // Picks the entry with the smallest relative distance to the target scale, and on
                // a tie the earlier entry wins. For example, target scale 0.65 against entries 0.5
                // and 0.75 gives distances 0.3 and 0.133, so 0.75 is chosen.
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {

                    currentZoom = viewer.panDeltaY * ImageCanvas.baseScale;
                    currentZoom = Math.abs(((currentZoom - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]));

                    if (currentZoom < delta) {
                        delta = currentZoom;
                        panIdx = i;
                    }
                }

                // Turns the chosen on-screen scale back into a zoom factor; with baseScale 0.5,
                // entry 0.75 gives 1.5.
                viewer.panDeltaY = AstroPixelProcessor.zoomLevels[panIdx] / ImageCanvas.baseScale;


                // Snap to 100% when the new zoom crosses or nears it
                if ((viewer.panDeltaX < .9999) & (viewer.panDeltaY > 1.0)) {
                    viewer.panDeltaY = 1.;
                } else if ((viewer.panDeltaX > .65) & (viewer.panDeltaY < 1.0)) {
                    viewer.panDeltaY = 1.;
                }

            }
        } else if (event.getButton() == MouseEvent.BUTTON3) { // Zoom Out
            // No zoom out once the scale is below 105% of the first table entry.
            if (zoomFactorPercent < (1.05 * AstroPixelProcessor.zoomLevels[0]))
                zoomAction = 0;
            else {
                zoomAction = 2;
                viewer.panDeltaX = IntegrationController.zoomFactor;
                // The raw zoom-out target is the start divided by 1.3, then snapped to the table
                // as for zoom in.
                viewer.panDeltaY = IntegrationController.zoomFactor * (1. / 1.3);


                // Find target level for current zoom
                panIdx = -1;
                delta = Double.MAX_VALUE;
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {

                    currentZoom = viewer.panDeltaY * ImageCanvas.baseScale;
                    currentZoom = Math.abs(((currentZoom - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]));

                    if (currentZoom < delta) {
                        delta = currentZoom;
                        panIdx = i;
                    }
                }

                viewer.panDeltaY = AstroPixelProcessor.zoomLevels[panIdx] / ImageCanvas.baseScale;


                // Snap to 100% when the new zoom crosses or nears it
                if ((viewer.panDeltaX > 1.0001) & (viewer.panDeltaY < 1.)) {
                    viewer.panDeltaY = 1.;
                } else if ((viewer.panDeltaX < 1.45) & (viewer.panDeltaY > 1.0)) {
                    viewer.panDeltaY = 1.;
                }
            }
        }

        // Orientation values outside 1 to 8 are forced to 1; values 5 to 8 swap image width and
        // height when fitting below.
        if ((viewer.displayOrientation < 1) || (viewer.displayOrientation > 8)) {
            viewer.displayOrientation = 1;
        }

        viewer.canvasWidth = viewer.canvas.getWidth();
        viewer.canvasHeight = viewer.canvas.getHeight();

        double ndcX = 0.;
        double ndcY = 0.;
        double pixelCenterX;
        double pixelCenterY;
        double dPanX;
        double dPanY;
        double panEndX;
        double panEndY;

        double pixelZoomStartX;
        double pixelZoomStartY;

        // Cursor offset from the canvas center runs over -1..1 for GL4 and GL3 and over -0.5..0.5
        // for GL2; x 600 on an 800-wide canvas gives 0.5 or 0.25. Any other profile leaves 0, so
        // no pan shift is added.
        if (ImageCanvas.glProfileName.equals("isOpenGL4String")) {
            ndcX = 2. * (AstroPixelProcessor.mouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            ndcY = 2. * (AstroPixelProcessor.mouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        } else if (ImageCanvas.glProfileName.equals("isOpenGL3String")) {
            ndcX = 2. * (AstroPixelProcessor.mouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            ndcY = 2. * (AstroPixelProcessor.mouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        } else if (ImageCanvas.glProfileName.equals("isOpenGL2String")) {
            ndcX = (AstroPixelProcessor.mouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            ndcY = (AstroPixelProcessor.mouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        }


        if (zoomAction != 0) {
            int nsteps = 5;

            double dz;
            double zoomPrevFactor;
            double imageDisplayWidth;
            double imageDisplayHeight;
            double prevImageDisplayWidth;
            double prevImageDisplayHeight;
            double boundsNdcX;
            double canvasHalfX;
            double boundsNdcY;
            double canvasHalfY;

            double boundsX = 0.0;
            double boundsY = 0.0;

            // Five equal steps, with step 5 landing exactly on the target; start 1.0 and target
            // 1.5 give 1.1, 1.2, 1.3, 1.4 and 1.5.
            dz = (viewer.panDeltaY - viewer.panDeltaX) / (double) nsteps;
            zoomPrevFactor = viewer.panDeltaX;

            for (int i = 1; i <= nsteps; i++) {
                // Update zoom factor
                IntegrationController.rebuildRequested = true;
                IntegrationController.zoomFactor = viewer.panDeltaX + dz * i;

                // Calculate image size on screen based on display orientation, zoom factor and base scale
                if (viewer.displayOrientation <= 4) {
                    viewer.widthRatio = (double) viewer.canvasWidth / ImageCanvas.imageWidth2;
                    viewer.heightRatio = (double) viewer.canvasHeight / ImageCanvas.imageHeight2;

                    // baseScale is the largest scale at which the whole image fits the canvas, so
                    // at zoomFactor 1.0 the image just fits.
                    ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
                    imageDisplayWidth = ImageCanvas.baseScale * IntegrationController.zoomFactor * ImageCanvas.imageWidth2;
                    imageDisplayHeight = ImageCanvas.baseScale * IntegrationController.zoomFactor * ImageCanvas.imageHeight2;
                    prevImageDisplayWidth = ImageCanvas.baseScale * zoomPrevFactor * ImageCanvas.imageWidth2;
                    prevImageDisplayHeight = ImageCanvas.baseScale * zoomPrevFactor * ImageCanvas.imageHeight2;

                } else {
                    viewer.widthRatio = (double) viewer.canvasWidth / ImageCanvas.imageHeight2;
                    viewer.heightRatio = (double) viewer.canvasHeight / ImageCanvas.imageWidth2;

                    ImageCanvas.baseScale = Math.min(viewer.widthRatio, viewer.heightRatio);
                    imageDisplayWidth = ImageCanvas.baseScale * IntegrationController.zoomFactor * ImageCanvas.imageHeight2;
                    imageDisplayHeight = ImageCanvas.baseScale * IntegrationController.zoomFactor * ImageCanvas.imageWidth2;
                    prevImageDisplayWidth = ImageCanvas.baseScale * zoomPrevFactor * ImageCanvas.imageHeight2;
                    prevImageDisplayHeight = ImageCanvas.baseScale * zoomPrevFactor * ImageCanvas.imageWidth2;
                }

                // Translate current image bounds to NDC
                boundsNdcX = imageDisplayWidth / viewer.canvasWidth;
                boundsNdcY = imageDisplayHeight / viewer.canvasHeight;
                pixelZoomStartX = prevImageDisplayWidth / viewer.canvasWidth;
                pixelZoomStartY = prevImageDisplayHeight / viewer.canvasHeight;

                canvasHalfY = .5 * (viewer.canvasHeight - imageDisplayHeight);
                canvasHalfX = .5 * (viewer.canvasWidth - imageDisplayWidth);

                // Account for previous zoom factor
                pixelCenterX = ndcX / pixelZoomStartX;
                pixelCenterY = ndcY / pixelZoomStartY;

                // Shift that keeps the point under the cursor in place. Going from factor 1.0 to
                // 1.1 with pixelCenterX 0.5 gives (1 - 1/1.1) * 0.5, about 0.045.
                dPanX = (1 - zoomPrevFactor / IntegrationController.zoomFactor) * pixelCenterX;
                dPanY = (1 - zoomPrevFactor / IntegrationController.zoomFactor) * pixelCenterY;

                panEndX = viewer.panStartX + dPanX;
                panEndY = viewer.panStartY + dPanY;

                // calculate current boundary
                if (ImageCanvas.glProfileName.equals("isOpenGL4String")) {
                    // Simplifies to 1 - 1/boundsNdc, the largest pan that keeps the image edge at
                    // the canvas edge; an image twice the canvas width allows 0.5.
                    boundsX = (-1 / boundsNdcX) - 2 * ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-1 / boundsNdcY) - 2 * ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                } else if (ImageCanvas.glProfileName.equals("isOpenGL3String")) {
                    boundsX = (-1 / boundsNdcX) - 2 * ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-1 / boundsNdcY) - 2 * ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                } else if (ImageCanvas.glProfileName.equals("isOpenGL2String")) {
                    // GL2 uses half that range, 0.5 - 0.5/boundsNdc, so the same image allows
                    // 0.25.
                    boundsX = (-.5 / boundsNdcX) - ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-.5 / boundsNdcY) - ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                }

                // An image no larger than the canvas on an axis gives a bound of 0 or less and a
                // centered pan of 0; otherwise the pan is clamped to -bound..bound.
                if (boundsY <= 0.) {
                    panEndY = 0.;
                } else {
                    if (panEndY > boundsY) {
                        panEndY = boundsY;
                    } else if (-panEndY > boundsY) {
                        panEndY = -boundsY;
                    }
                }

                if (boundsX <= 0.) {
                    panEndX = 0.;
                } else {
                    if (panEndX > boundsX) {
                        panEndX = boundsX;
                    } else if (-panEndX > boundsX) {
                        panEndX = -boundsX;
                    }
                }
                
                // Each step starts from the clamped pan and the zoom just applied, so the shifts
                // accumulate over the five steps.
                viewer.panStartX = panEndX;
                viewer.panStartY = panEndY;

                zoomPrevFactor = IntegrationController.zoomFactor;

                IntegrationController.imageCanvas.display();
            }
        }
        IntegrationController.zoomIdle = true;
        viewer.dragging2 = false;
        viewer.clipBottom = false;
        // Shows the final scale as a percentage; baseScale 0.5 and zoomFactor 1.5 give 75
        // formatted by zoomFormat.
        IntegrationController.zoomText = "ZOOM: " + AstroPixelProcessor.zoomFormat.format(ImageCanvas.baseScale * IntegrationController.zoomFactor * 100.) + "%";
        IntegrationController.imageCanvas.display();
        IntegrationController.imageCanvas.beginPan(0);
    }
}
