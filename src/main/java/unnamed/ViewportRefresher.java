/*
 * Ends crop mode. It detaches the crop-drawing mouse handler, restores the viewer's own listeners,
 * turns the drawn selection rectangle into crop bounds, records the loaded frame's size and puts
 * the filter controls back in the layout. The same steps exist for the OpenGL canvas and for the
 * CPU image panel, and the OpenGL branch is taken only when OpenGL is both available and active.
 * It undoes the table-listener and layout changes made by CropSelectionTask and LayoutSwitcher.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

class ViewportRefresher implements Runnable {

    final CropStateChecker worker;

    ViewportRefresher(CropStateChecker cropStateChecker) {
        worker = cropStateChecker;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
            // Viewer listeners are removed and re-added so each ends up registered once, while the
            // shared mouse handler is disabled and detached, the reverse of
            // CropSelectionTask.done.
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
            ImageMouseHandler.disable();
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler);
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler);
            IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
            IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
            // For an orientation value other than 1 the selection corners pass through the
            // orientation transform; for 1 they are copied unchanged.
            if (IntegrationController.imageCanvas.displayOrientation != 1) {
                AffineTransform transform = ImageCanvas.buildOrientationTransform(ImageCanvas.imageOrientation, ImageCanvas.imageWidth2, ImageCanvas.imageHeight2, true);
                // getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' = buff[0]*x + buff[2]*y +
                // buff[4] and y' = buff[1]*x + buff[3]*y + buff[5], applied to the top-left and
                // bottom-right selection corners.
                double[] buff = new double[6];
                transform.getMatrix(buff);
                transform = null;
                double mappedCropX1 = buff[0] * IntegrationController.selLeft + buff[2] * IntegrationController.selTop + buff[4];
                double mappedCropY1 = buff[1] * IntegrationController.selLeft + buff[3] * IntegrationController.selTop + buff[5];
                double mappedCropX2 = buff[0] * IntegrationController.selRight + buff[2] * IntegrationController.selBottom + buff[4];
                double mappedCropY2 = buff[1] * IntegrationController.selRight + buff[3] * IntegrationController.selBottom + buff[5];
                // Flips and rotations can reverse the order of the mapped corners, so each axis is
                // sorted. Example: with matrix {-1, 0, 0, 1, 100, 0}, selLeft 10 and selRight 30
                // map to 90 and 70, which are swapped to give cropMinX 70 and cropMaxX 90.
                if (mappedCropX2 < mappedCropX1) {
                    double temp = mappedCropX2;
                    mappedCropX2 = mappedCropX1;
                    mappedCropX1 = temp;
                }
                if (mappedCropY2 < mappedCropY1) {
                    double temp = mappedCropY2;
                    mappedCropY2 = mappedCropY1;
                    mappedCropY1 = temp;
                }
                // Mapped values are rounded to the nearest pixel, so 69.5 becomes 70.
                IntegrationController.cropMinX = (int) Math.round(mappedCropX1);
                IntegrationController.cropMaxX = (int) Math.round(mappedCropX2);
                IntegrationController.cropMinY = (int) Math.round(mappedCropY1);
                IntegrationController.cropMaxY = (int) Math.round(mappedCropY2);
                buff = null;
            } else {
                IntegrationController.cropMinX = IntegrationController.selLeft;
                IntegrationController.cropMaxX = IntegrationController.selRight;
                IntegrationController.cropMinY = IntegrationController.selTop;
                IntegrationController.cropMaxY = IntegrationController.selBottom;
            }
        } else {
            IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
            ImageMouseHandler.disable();
            IntegrationController.imagePanel.removeMouseListener(IntegrationController.imageMouseHandler);
            IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imageMouseHandler);
            IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
            IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
            // Same mapping for the CPU panel, using its flip mode and ImagePanel.buildTransform.
            if (IntegrationController.imagePanel.flipMode != 1) {

                AffineTransform transform = ImagePanel.buildTransform(ImagePanel.transformMode, ImagePanel.gridX, ImagePanel.gridY, true);
                double[] buff = new double[6];
                transform.getMatrix(buff);
                transform = null;
                double mappedCropX1 = buff[0] * IntegrationController.selLeft + buff[2] * IntegrationController.selTop + buff[4];
                double mappedCropY1 = buff[1] * IntegrationController.selLeft + buff[3] * IntegrationController.selTop + buff[5];
                double mappedCropX2 = buff[0] * IntegrationController.selRight + buff[2] * IntegrationController.selBottom + buff[4];
                double mappedCropY2 = buff[1] * IntegrationController.selRight + buff[3] * IntegrationController.selBottom + buff[5];
                if (mappedCropX2 < mappedCropX1) {
                    double temp = mappedCropX2;
                    mappedCropX2 = mappedCropX1;
                    mappedCropX1 = temp;
                }
                if (mappedCropY2 < mappedCropY1) {
                    double temp = mappedCropY2;
                    mappedCropY2 = mappedCropY1;
                    mappedCropY1 = temp;
                }
                IntegrationController.cropMinX = (int) Math.round(mappedCropX1);
                IntegrationController.cropMaxX = (int) Math.round(mappedCropX2);
                IntegrationController.cropMinY = (int) Math.round(mappedCropY1);
                IntegrationController.cropMaxY = (int) Math.round(mappedCropY2);
                buff = null;
            } else {
                IntegrationController.cropMinX = IntegrationController.selLeft;
                IntegrationController.cropMaxX = IntegrationController.selRight;
                IntegrationController.cropMinY = IntegrationController.selTop;
                IntegrationController.cropMaxY = IntegrationController.selBottom;
            }
        }
        // Width and height come from element 1 of PreviewFilterWorker.frame, which must hold a
        // BufferedImage at this point.
        IntegrationController.imageWidth = ((BufferedImage) PreviewFilterWorker.frame[1]).getWidth();
        IntegrationController.imageHeight = ((BufferedImage) PreviewFilterWorker.frame[1]).getHeight();
        // Reattaches the table selection listener that CropSelectionTask removed.
        IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);
        // Load mode index 4 replaces the index 2 that was set when crop mode began.
        AstroPixelProcessor.loadModeComboBox.setSelectedIndex(4);
        // The preview panel added by LayoutSwitcher is replaced by the filter label at row 16,
        // columns 1 to 3, and the combo at columns 4 to 7.
        AstroPixelProcessor.compositionPanel.remove(AstroPixelProcessor.previewPanel);
        GridBagConstraints previewConstraints = new GridBagConstraints();
        previewConstraints.anchor = GridBagConstraints.WEST;
        previewConstraints.gridwidth = 3;
        previewConstraints.insets = new Insets(0, 0, 5, 5);
        previewConstraints.gridx = 1;
        previewConstraints.gridy = 16;
        AstroPixelProcessor.compositionPanel.add(AstroPixelProcessor.filterLabel, previewConstraints);
        GridBagConstraints filterConstraints = new GridBagConstraints();
        filterConstraints.fill = GridBagConstraints.BOTH;
        filterConstraints.gridwidth = 4;
        filterConstraints.insets = new Insets(0, 0, 5, 5);
        filterConstraints.gridx = 4;
        filterConstraints.gridy = 16;
        AstroPixelProcessor.compositionPanel.add(AstroPixelProcessor.compositionComboBox, filterConstraints);
        // doLayout, revalidate and repaint make the swapped components show at once.
        AstroPixelProcessor.compositionPanel.doLayout();
        AstroPixelProcessor.compositionPanel.revalidate();
        AstroPixelProcessor.compositionPanel.repaint();
    }
}
