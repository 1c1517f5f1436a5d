/*
 * Animates a mouse-wheel zoom on the image canvas. Rotation away from the user (negative) zooms in
 * and rotation toward the user zooms out, each by about 1.3x and snapped to the closest zoomLevels
 * entry. Zero rotation clears the busy flags and returns at once. The change is played over five
 * display() calls. Each call uses a zoom factor interpolated toward the target and a pan that
 * follows the cursor and is clamped so the image stays over the canvas. Zoom and pan live in
 * shared static fields of IntegrationController and ImageCanvas.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseWheelEvent;

class MouseWheelZoomTask implements Runnable {

    final ImageCanvas viewer;

    final MouseWheelEvent event;

    MouseWheelZoomTask(final ImageCanvas viewer, final MouseWheelEvent event) {
        this.viewer = viewer;
        this.event = event;
    }


    @Override
    public void run() {

        // These busy flags, plus zoomIdle below, stay set until the animation finishes; the
        // zero-rotation branch also clears them.
        viewer.dragging2 = true;
        viewer.clipBottom = true;

        IntegrationController.zoomIdle = false;

        AstroPixelProcessor.mouseX = event.getX();
        AstroPixelProcessor.mouseY = event.getY();

        // Current on-screen scale, from the baseScale computed by the previous zoom; baseScale 0.4
        // and zoomFactor 2 give 0.8.
        double zoomFactorPercent = (ImageCanvas.baseScale * IntegrationController.zoomFactor);
        int zoomAction = 0;
        double delta = Double.MAX_VALUE;
        int next_lvl = 0;

        if (event.getWheelRotation() < 0) { // Zoom In
            // Zoom in is refused above 95% of the final table entry, leaving zoomAction at 0.
            if (zoomFactorPercent > (.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]))
                zoomAction = 0;
            else {
                zoomAction = 1;
                viewer.panDeltaX = IntegrationController.zoomFactor;
                // Start factor in panDeltaX and raw target in panDeltaY, at 1.3 times the start.
                viewer.panDeltaY = IntegrationController.zoomFactor * 1.3;

                int panIdx = -1;
                delta = Double.MAX_VALUE;
                double currentZoom;

                // Find target lvl for current zoom
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {

                    currentZoom = viewer.panDeltaY * ImageCanvas.baseScale;
                    currentZoom = Math.abs(((currentZoom - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]));

                    if (currentZoom < delta) {
                        delta = currentZoom;
                        panIdx = i;
                    }
                }

                // Back to a zoom factor; entry 0.8 with baseScale 0.4 gives 2.0.
                viewer.panDeltaY = AstroPixelProcessor.zoomLevels[panIdx] / ImageCanvas.baseScale;

                // Snap to 100% when the new zoom crosses or nears it
                if ((viewer.panDeltaX < .9999) & (viewer.panDeltaY > 1.0))
                    viewer.panDeltaY = 1.;
                else if ((viewer.panDeltaX > .65) && (viewer.panDeltaY < 1.0))
                    viewer.panDeltaY = 1.0;
            }

        } else if (event.getWheelRotation() > 0) { // Zoom Out
            // Unlike zoom in, zoom out has no limit check here; the target is still snapped to a
            // table entry below.
            zoomAction = 2;
            viewer.panDeltaX = IntegrationController.zoomFactor;
            viewer.panDeltaY = IntegrationController.zoomFactor * (1.0 / 1.3);

            int panIdx = -1;
            delta = Double.MAX_VALUE;
            double currentZoom;

            // Find target level for current zoom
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
            if ((viewer.panDeltaX > 1.0001) & (viewer.panDeltaY < 1.0))
                viewer.panDeltaY = 1.;
            else if ((viewer.panDeltaX < 1.45) && (viewer.panDeltaY > 1.0))
                viewer.panDeltaY = 1.0;
        } else {
            IntegrationController.zoomIdle = true;
            viewer.dragging2 = false;
            viewer.clipBottom = false;
            viewer.clipLeft = false;
            return;
        }

        // Only 1 to 8 are accepted; 5 to 8 swap the image's width and height in the fit below.
        if ((viewer.displayOrientation < 1) || (viewer.displayOrientation > 8)) {
            viewer.displayOrientation = 1;
        }

        viewer.canvasWidth = viewer.canvas.getWidth();
        viewer.canvasHeight = viewer.canvas.getHeight();

        double ndcX = 0.0;
        double ndcY = 0.0;
        double pixelCenterX;
        double pixelCenterY;
        double dPanX;
        double dPanY;
        double panEndX;
        double panEndY;

        double pixelZoomStartX;
        double pixelZoomStartY;

        // Cursor offset from the center of the canvas, over -1..1 for GL4 and GL3 or -0.5..0.5 for
        // GL2; y 150 on a 600-high canvas gives -0.5 or -0.25.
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

            // Splits the change into five equal increments so the last step equals the target; 2.0
            // down to 1.5 runs 1.9, 1.8, 1.7, 1.6, 1.5.
            dz = (viewer.panDeltaY - viewer.panDeltaX) / (nsteps);
            zoomPrevFactor = viewer.panDeltaX;

            for (int i = 1; i <= nsteps; i++) {
                // update zoom factor
                IntegrationController.rebuildRequested = true;
                IntegrationController.zoomFactor = viewer.panDeltaX + dz * i;

                // calculate image size on screen based on display orientation, zoom factor and base scale
                if (viewer.displayOrientation <= 4) {
                    viewer.widthRatio = (double) viewer.canvasWidth / ImageCanvas.imageWidth2;
                    viewer.heightRatio = (double) viewer.canvasHeight / ImageCanvas.imageHeight2;
                    // Fit scale: the smaller of the two canvas-to-image ratios, so zoomFactor 1.0
                    // shows the whole image.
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

                // Current and previous image sizes as fractions of the canvas width and height.
                boundsNdcX = imageDisplayWidth / viewer.canvasWidth;
                boundsNdcY = imageDisplayHeight / viewer.canvasHeight;
                pixelZoomStartX = prevImageDisplayWidth / viewer.canvasWidth;
                pixelZoomStartY = prevImageDisplayHeight / viewer.canvasHeight;
                canvasHalfY = .5 * (viewer.canvasHeight - imageDisplayHeight);
                canvasHalfX = .5 * (viewer.canvasWidth - imageDisplayWidth);
                pixelCenterX = ndcX / pixelZoomStartX;
                pixelCenterY = ndcY / pixelZoomStartY;

                // The pan moves toward the cursor by the fraction of size gained. From 1.5 to 1.6
                // that fraction is 1 - 1.5/1.6, about 0.06, times the cursor position.
                dPanX = (1 - zoomPrevFactor / IntegrationController.zoomFactor) * pixelCenterX;
                dPanY = (1 - zoomPrevFactor / IntegrationController.zoomFactor) * pixelCenterY;
                panEndX = viewer.panStartX + dPanX;
                panEndY = viewer.panStartY + dPanY;

                // calculate current boundary
                if (ImageCanvas.glProfileName.equals("isOpenGL4String")) {
                    // Equivalent to 1 - 1/boundsNdc; an image 1.5 times the canvas size allows a
                    // pan of 1/3 either way.
                    boundsX = (-1 / boundsNdcX) - 2 * ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-1 / boundsNdcY) - 2 * ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                } else if (ImageCanvas.glProfileName.equals("isOpenGL3String")) {
                    boundsX = (-1 / boundsNdcX) - 2 * ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-1 / boundsNdcY) - 2 * ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                } else if (ImageCanvas.glProfileName.equals("isOpenGL2String")) {
                    // The GL2 bound is half as large, 0.5 - 0.5/boundsNdc.
                    boundsX = (-.5 / boundsNdcX) - ((canvasHalfX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / boundsNdcX;
                    boundsY = (-.5 / boundsNdcY) - ((canvasHalfY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / boundsNdcY;
                }

                // Centers the axis when the image fits within the canvas; otherwise limits the pan
                // to -bound..bound.
                if (boundsX <= 0.0) {
                    panEndX = 0.0;
                } else {
                    if (panEndX > boundsX)
                        panEndX = boundsX;
                    else if (-panEndX > boundsX)
                        panEndX = -boundsX;
                }
                if (boundsY <= 0.0) {
                    panEndY = 0.0;
                } else {
                    if (panEndY > boundsY)
                        panEndY = boundsY;
                    else if (-panEndY > boundsY)
                        panEndY = -boundsY;
                }

                // Carries the clamped pan and the applied zoom into the next step.
                viewer.panStartX = panEndX;
                viewer.panStartY = panEndY;

                zoomPrevFactor = IntegrationController.zoomFactor;

                IntegrationController.imageCanvas.display();
            }
        }
        IntegrationController.zoomIdle = true;
        viewer.dragging2 = false;
        viewer.clipBottom = false;
        // Status text gets the final on-screen scale as a percentage; baseScale 0.4 and zoomFactor
        // 2 give 80.
        IntegrationController.zoomText = "ZOOM: " + AstroPixelProcessor.zoomFormat.format(ImageCanvas.baseScale * IntegrationController.zoomFactor * 100.) + "%";
        IntegrationController.imageCanvas.display();
        IntegrationController.imageCanvas.beginPan(0);
        // clipLeft is cleared only after the final display() and beginPan(0).
        viewer.clipLeft = false;
    }
}
