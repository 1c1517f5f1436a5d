/*
 * Turns left-button drags over the image viewer into a rectangular selection in image pixel
 * coordinates, shared through static fields of IntegrationController. Two viewers are handled: the
 * OpenGL canvas when AstroPixelProcessor.openGlAvailable and openGlViewerActive are both true,
 * otherwise the ImagePanel. A press records the start point, each drag converts the current point
 * to image coordinates, rebuilds selLeft/selRight/selTop/selBottom and redraws, and the release
 * repeats the conversion once more and decides whether the selection is valid. The calls must come
 * in that order, because the converted start point is only copied into dragStartX/dragStartY by
 * the first drag.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Press, drag and release share this instance's private fields, so the same object must receive
 * both mouse and motion events.
 */
public class ImageMouseHandler implements MouseListener, MouseMotionListener{
    private int pressX;
    private int pressY;
    private int releaseX;
    private int releaseY;
    private int dragX;
    private int dragY;
    private int offsetX;
    private int offsetY;
    /**
     * Set true only at the end of a completed drag and cleared by the next press; a click without
     * movement never sets it.
     */
    public boolean released = false;
    public boolean dragged = false;
    private int scrollX;
    private int scrollY;
    private int startX;
    private int startY;
    /**
     * Point of the last left press, published as IntegrationController.referenceMarkers while
     * dragging and cleared on release.
     */
    private Point pressPoint;
    /**
     * Screen-to-image divisor: ImageCanvas.baseScale or ImagePanel.zoomFit, times
     * IntegrationController.zoomFactor.
     */
    private double scale;
    /**
     * Set by a left press and cleared by a left release; mouseDragged does nothing while it is
     * false.
     */
    private boolean pressed = false;
    public static boolean enabled = false;

    public static void enable(){
        enabled = true;
    } // enable()

    public static void disable(){
        enabled = false;
    } // disable()

    @Override
    public void mouseClicked(MouseEvent e){

    } // mouseClicked()

    @Override
    public void mousePressed(MouseEvent e){
        // Only the left button starts a selection; other buttons leave every field as it was.
        if(SwingUtilities.isLeftMouseButton(e)){
            pressed = true;
            released = false;
            // A new press invalidates any earlier selection; only a later drag and release can
            // make it valid again.
            IntegrationController.selectionValid = false;
            dragged = false;
            pressPoint = e.getPoint(); // save in case a drag does not occur, to show a pointer box
            startX = e.getX();
            startY = e.getY();
            // These hold raw component coordinates until the first drag overwrites the start with
            // the converted startX/startY.
            IntegrationController.dragStartX = e.getX(); // record the point on the canvas where the mouse was clicked
            IntegrationController.dragStartY = e.getY();
            IntegrationController.dragEndX = e.getX(); // assume for now the drag will end here
            IntegrationController.dragEndY = e.getY();
            pressX = e.getX();
            pressY = e.getY();
            // OpenGL path: when the canvas is larger than the image, the image is centred, so half
            // the spare space is subtracted; otherwise the scroll bar value is added. For example
            // a canvas 1000 high showing an image 600 high gives offsetY 200, and a press at y 350
            // gives startY 150.
            if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                scrollX = AstroPixelProcessor.glHorizontalBar.getValue();
                scrollY = AstroPixelProcessor.glVerticalBar.getValue();
                if(IntegrationController.imageCanvas.canvasHeight > ImageCanvas.imageHeight){
                    offsetY = (int)(0.5 * (IntegrationController.imageCanvas.canvasHeight - ImageCanvas.imageHeight));
                    startY = pressY - offsetY;
                }
                else{
                    offsetY = 0;
                    // Image larger than the canvas: the press position is shifted by how far the
                    // view is scrolled, e.g. scrollY 400 and pressY 50 give startY 450.
                    startY = scrollY + pressY;
                }
                if(IntegrationController.imageCanvas.canvasWidth > ImageCanvas.imageWidth){
                    offsetX = (int)(0.5 * (IntegrationController.imageCanvas.canvasWidth - ImageCanvas.imageWidth));
                    startX = pressX - offsetX;
                }
                else{
                    offsetX = 0;
                    startX = scrollX + pressX;
                }
            }
            else{
                // ImagePanel path: the same centring offset, computed from the viewport and scaled
                // image sizes.
                if(ImagePanel.viewportWidth > ImagePanel.scaledWidth){
                    offsetX = (int)(0.5 * (ImagePanel.viewportWidth - ImagePanel.scaledWidth));
                }
                else{
                    offsetX = 0;
                }
                if(ImagePanel.viewportHeight > ImagePanel.scaledHeight){
                    offsetY = (int)(0.5 * (ImagePanel.viewportHeight - ImagePanel.scaledHeight));
                }
                else{
                    offsetY = 0;
                }
                // Unlike the OpenGL path, no scroll value is added; the start is always the press
                // minus the centring offset, which is 0 when the image fills the viewport.
                startX = pressX - offsetX;
                startY = pressY - offsetY;
            }
        }
    } // mousePressed

    @Override
    public void mouseReleased(MouseEvent e){
        if(SwingUtilities.isLeftMouseButton(e)){
            // A release without a preceding drag leaves the selection fields unchanged and
            // invalid, because the press already cleared selectionValid.
            if(dragged){
                releaseX = e.getX();
                releaseY = e.getY();
                // Converts the release point exactly as mouseDragged converts the drag point.
                if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                    scrollX = AstroPixelProcessor.glHorizontalBar.getValue();
                    scrollY = AstroPixelProcessor.glVerticalBar.getValue();
                    if(IntegrationController.imageCanvas.canvasHeight > ImageCanvas.imageHeight){
                        offsetY = (int)(0.5 * (IntegrationController.imageCanvas.canvasHeight - ImageCanvas.imageHeight));
                        IntegrationController.dragEndY = releaseY - offsetY;
                    }
                    else{
                        offsetY = 0;
                        IntegrationController.dragEndY = scrollY + releaseY;
                    }
                    if(IntegrationController.imageCanvas.canvasWidth > ImageCanvas.imageWidth){
                        offsetX = (int)(0.5 * (IntegrationController.imageCanvas.canvasWidth - ImageCanvas.imageWidth));
                        IntegrationController.dragEndX = releaseX - offsetX;
                    }
                    else{
                        offsetX = 0;
                        IntegrationController.dragEndX = scrollX + releaseX;
                    }
                    scale = ImageCanvas.baseScale * IntegrationController.zoomFactor;
                }
                else{
                    if(ImagePanel.viewportWidth > ImagePanel.scaledWidth){
                        offsetX = (int)(0.5 * (ImagePanel.viewportWidth - ImagePanel.scaledWidth));
                    }
                    else{
                        offsetX = 0;
                    }
                    if(ImagePanel.viewportHeight > ImagePanel.scaledHeight){
                        offsetY = (int)(0.5 * (ImagePanel.viewportHeight - ImagePanel.scaledHeight));
                    }
                    else{
                        offsetY = 0;
                    }
                    // ImagePanel path: offsets only, no scroll value, and the scale comes from
                    // zoomFit.
                    IntegrationController.dragEndX = releaseX - offsetX;
                    IntegrationController.dragEndY = releaseY - offsetY;
                    scale = ImagePanel.zoomFit * IntegrationController.zoomFactor;
                }
                // Both start and end are divided by the scale and truncated, and the smaller
                // screen coordinate becomes selLeft whichever way the drag went; for example with
                // scale 0.5, start 100 and end 40 give selLeft 80 and selRight 200.
                if(IntegrationController.dragEndX >= IntegrationController.dragStartX){
                    IntegrationController.selLeft = (int)(IntegrationController.dragStartX / scale);
                    IntegrationController.selRight = (int)(IntegrationController.dragEndX / scale);
                }
                else{
                    IntegrationController.selRight = (int)(IntegrationController.dragStartX / scale);
                    IntegrationController.selLeft = (int)(IntegrationController.dragEndX / scale);
                }
                if(IntegrationController.dragEndY >= IntegrationController.dragStartY){
                    IntegrationController.selTop = (int)(IntegrationController.dragStartY / scale);
                    IntegrationController.selBottom = (int)(IntegrationController.dragEndY / scale);
                }
                else{
                    IntegrationController.selBottom = (int)(IntegrationController.dragStartY / scale);
                    IntegrationController.selTop = (int)(IntegrationController.dragEndY / scale);
                }
                // Dragging past the top or left edge gives negative values, which are clamped to
                // 0; the int cast truncates toward zero, so -3 / 2 already becomes -1 before the
                // clamp.
                if(IntegrationController.selLeft < 0){
                    IntegrationController.selLeft = 0;
                }
                if(IntegrationController.selTop < 0){
                    IntegrationController.selTop = 0;
                }
                if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                    // The OpenGL path clamps right and bottom to
                    // ImageCanvas.imageWidth2/imageHeight2, with the two limits swapped when
                    // displayOrientation is above 4.
                    if(IntegrationController.imageCanvas.displayOrientation <= 4){
                        if(IntegrationController.selRight > ImageCanvas.imageWidth2){
                            IntegrationController.selRight = ImageCanvas.imageWidth2;
                        }
                        if(IntegrationController.selBottom > ImageCanvas.imageHeight2){
                            IntegrationController.selBottom = ImageCanvas.imageHeight2;
                        }
                    }
                    else{
                        if(IntegrationController.selRight > ImageCanvas.imageHeight2){
                            IntegrationController.selRight = ImageCanvas.imageHeight2;
                        }
                        if(IntegrationController.selBottom > ImageCanvas.imageWidth2){
                            IntegrationController.selBottom = ImageCanvas.imageWidth2;
                        }
                    }
                }
                else{
                    // The ImagePanel path clamps to the panel's image dimensions.
                    if(IntegrationController.selRight > ImagePanel.imageWidth){
                        IntegrationController.selRight = ImagePanel.imageWidth;
                    }
                    if(IntegrationController.selBottom > ImagePanel.imageHeight){
                        IntegrationController.selBottom = ImagePanel.imageHeight;
                    }
                }
                // A selection is valid only when it has non-zero width and height in image pixels;
                // with scale 2, a drag from 10 to 11 maps both ends to 5 and is rejected.
                if(IntegrationController.selLeft != IntegrationController.selRight && IntegrationController.selTop != IntegrationController.selBottom){
                    IntegrationController.selectionValid = true;
                }
                else{
                    IntegrationController.selectionValid = false;
                }
                // Clearing the markers and resetting dragged ends this drag; released stays true
                // until the next press.
                IntegrationController.referenceMarkers = null;
                released = true;
                dragged = false;
            }
            // Cleared for every left release, dragged or not, so later drag events are ignored
            // until the next left press.
            pressed = false;
        }
    } // mouseReleased()

    @Override
    public void mouseEntered(MouseEvent e){

    } // mouseEntered()

    @Override
    public void mouseExited(MouseEvent e){

    } // mouseExited()
    
    @Override
    public void mouseDragged(MouseEvent e){
        // Each drag event re-applies the start point; it is the converted startX/startY from
        // mousePressed, not the raw press point.
        if(pressed){
            dragged = true;
            // The press point is exposed as referenceMarkers only once a drag starts, and it is
            // withdrawn on release.
            IntegrationController.referenceMarkers = pressPoint;
            IntegrationController.dragStartX = startX;
            IntegrationController.dragStartY = startY;
            IntegrationController.pointer = e.getPoint();
            dragX = e.getX();
            dragY = e.getY();
            // Same conversion as in mousePressed, applied to the current drag point.
            if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                scrollX = AstroPixelProcessor.glHorizontalBar.getValue();
                scrollY = AstroPixelProcessor.glVerticalBar.getValue();
                if(IntegrationController.imageCanvas.canvasHeight > ImageCanvas.imageHeight){
                    offsetY = (int)(0.5 * (IntegrationController.imageCanvas.canvasHeight - ImageCanvas.imageHeight));
                    IntegrationController.dragEndY = dragY - offsetY;
                }
                else{
                    offsetY = 0;
                    IntegrationController.dragEndY = scrollY + dragY;
                }
                if(IntegrationController.imageCanvas.canvasWidth > ImageCanvas.imageWidth){
                    offsetX = (int)(0.5 * (IntegrationController.imageCanvas.canvasWidth - ImageCanvas.imageWidth));
                    IntegrationController.dragEndX = dragX - offsetX;
                }
                else{
                    offsetX = 0;
                    IntegrationController.dragEndX = scrollX + dragX;
                }
                scale = ImageCanvas.baseScale * IntegrationController.zoomFactor;
            }
            else{
                if(ImagePanel.viewportWidth > ImagePanel.scaledWidth){
                    offsetX = (int)(0.5 * (ImagePanel.viewportWidth - ImagePanel.scaledWidth));
                }
                else{
                    offsetX = 0;
                }
                if(ImagePanel.viewportHeight > ImagePanel.scaledHeight){
                    offsetY = (int)(0.5 * (ImagePanel.viewportHeight - ImagePanel.scaledHeight));
                }
                else{
                    offsetY = 0;
                }
                IntegrationController.dragEndX = dragX - offsetX;
                IntegrationController.dragEndY = dragY - offsetY;
                scale = ImagePanel.zoomFit * IntegrationController.zoomFactor;
            }
            // Same ordering, truncation and clamping as in mouseReleased, so the selection is
            // recomputed on every drag event.
            if(IntegrationController.dragEndX >= IntegrationController.dragStartX){
                IntegrationController.selLeft = (int)(IntegrationController.dragStartX / scale);
                IntegrationController.selRight = (int)(IntegrationController.dragEndX / scale);
            }
            else{
                IntegrationController.selRight = (int)(IntegrationController.dragStartX / scale);
                IntegrationController.selLeft = (int)(IntegrationController.dragEndX / scale);
            }
            if(IntegrationController.dragEndY >= IntegrationController.dragStartY){
                IntegrationController.selTop = (int)(IntegrationController.dragStartY / scale);
                IntegrationController.selBottom = (int)(IntegrationController.dragEndY / scale);
            }
            else{
                IntegrationController.selBottom = (int)(IntegrationController.dragStartY / scale);
                IntegrationController.selTop = (int)(IntegrationController.dragEndY / scale);
            }
            if(IntegrationController.selLeft < 0){
                IntegrationController.selLeft = 0;
            }
            if(IntegrationController.selTop < 0){
                IntegrationController.selTop = 0;
            }
            if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                if(IntegrationController.imageCanvas.displayOrientation <= 4){
                    if(IntegrationController.selRight > ImageCanvas.imageWidth2){
                        IntegrationController.selRight = ImageCanvas.imageWidth2;
                    }
                    if(IntegrationController.selBottom > ImageCanvas.imageHeight2){
                        IntegrationController.selBottom = ImageCanvas.imageHeight2;
                    }
                }
                else{
                    if(IntegrationController.selRight > ImageCanvas.imageHeight2){
                        IntegrationController.selRight = ImageCanvas.imageHeight2;
                    }
                    if(IntegrationController.selBottom > ImageCanvas.imageWidth2){
                        IntegrationController.selBottom = ImageCanvas.imageWidth2;
                    }
                }
            }
            else{
                if(IntegrationController.selRight > ImagePanel.imageWidth){
                    IntegrationController.selRight = ImagePanel.imageWidth;
                }
                if(IntegrationController.selBottom > ImagePanel.imageHeight){
                    IntegrationController.selBottom = ImagePanel.imageHeight;
                }
            }
            // Redraws whichever viewer is active after each drag step.
            if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive){
                IntegrationController.imageCanvas.display();
            }
            else{
                IntegrationController.imagePanel.repaint();
            }
        }
    } // mouseDragged()

    @Override
    public void mouseMoved(MouseEvent e){
        // Tracks the pointer on every move, with or without a button held.
        IntegrationController.pointer = e.getPoint();
    } // mouseMoved()

} // class ImageMouseHandler
