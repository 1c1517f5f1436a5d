package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;

import javax.swing.SwingUtilities;

public class ImageCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable
{
  /**
   * Shared by all instances. Image, size and scale data are static fields.
   */
  public static Buffer currentBuffer;
  public static BufferedImage image;
  // Full-screen quad: x, y, u, v per vertex
  private static final float[] quadVertices = { -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };
  public static boolean active;
  public static double scaledWidth;
  public static double scaledHeight;
  public static int bufferDataType;
  public static int bandCount;
  public static int imageWidth;
  public static int imageHeight;
  public static int imageWidth2;
  public static int imageHeight2;
  public static double baseScale = 1.0;
  static int offsetX;
  static int offsetY;
  
  public static ScrollBarListener adjustmentListener;
  public static int gridWidth;
  public static int gridHeight;
  
  public int canvasWidth;
  public int canvasHeight;
  public int displayOrientation;
  private Point lastMousePoint;
  GLCanvas canvas;
  double panStartX;
  double panStartY;
  private double extentX;
  private double extentY;
  boolean clipBottom;
  boolean clipTop;
  private double clipLeftScratch;
  private double clipRightScratch;
  boolean clipLeft;
  
  public void refresh()
  {
    // The context reset runs later on the event dispatch thread, not inside the caller.
    SwingUtilities.invokeLater(new GLContextResetTask(this));
  }
  
  /**
   * These fields are static, so clearing them affects every canvas.
   */
  public void releaseImage()
  {
    currentBuffer = null;
    image = null;
  }
  
  /**
   * Builds finalMatrix from the current orientation (1 to 8) and, when zoomed in, the pan taken
   * from or written to the scroll bars. Any value outside 1 to 8 is treated as 1.
   */
  private void applyTransform(GL4 gl)
  {
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    float xSign = 1.0F;
    float ySign = 1.0F;
    // Orientations 5 to 8 swap the image axes
    int axesSwapped = 0;
    switch (displayOrientation)
    {
    case 1: 
      currentMatrix = transformMatrix;
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 2: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 3: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipXYMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 4: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 5: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, currentMatrix, false, false, false);
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    case 6: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 7: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, currentMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 8: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotate270Matrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    default: 
      break;
    }
    // The small margin above 1 keeps a zoom of 1, or one very close to it, on the no-pan path.
    // Below it the orientation matrix is used as is.
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      // clipTop is a one-shot request to read the pan from the scroll bars and is cleared here.
      // clipBottom instead pushes the current pan back into the scroll bars on every call while it
      // is set.
      if (clipTop)
      {
        // A nonzero offset means the image is offset on that axis rather than scrolled, so the pan
        // is zero. Otherwise the scroll range [0, gridWidth] maps to [-extentX, extentX]: with
        // gridWidth 200 and scroll 150, 150/100 - 1 = 0.5, so the pan is 0.5 * extentX.
        if (offsetX == 0) {
          panStartX = (AstroPixelProcessor.horizontalScrollValue / (0.5D * gridWidth) - 1.0D) * extentX;
        } else {
          panStartX = 0.0D;
        }
        if (offsetY == 0) {
          panStartY = (AstroPixelProcessor.verticalScrollValue / (0.5D * gridHeight) - 1.0D) * extentY;
        } else {
          panStartY = 0.0D;
        }
        clipTop = false;
      }
      else if (clipBottom)
      {
        if (offsetX == 0)
        {
          // This is the inverse of the mapping used when reading the scroll bars. A pan of 0.5 *
          // extentX with gridWidth 200 gives round(100 + 0.5 * 100) = 150.
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          AstroPixelProcessor.horizontalScrollBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.horizontalScrollBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.verticalScrollBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.verticalScrollBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      // For orientations 5 to 8 the image axes are swapped, so the vertical pan drives the x
      // translation and the horizontal pan drives the y translation. The signs undo each
      // orientation's flips so the pan follows the scroll direction on screen.
      if (axesSwapped == 0)
      {
        modelMatrix[0][3] = ((float)-panStartX * xSign);
        modelMatrix[1][3] = ((float)panStartY * ySign);
      }
      else
      {
        modelMatrix[0][3] = ((float)-panStartY * xSign);
        modelMatrix[1][3] = ((float)panStartX * ySign);
      }
      // The pan translation is applied first and the orientation second. Swapping the operands
      // would move the image along its unrotated axes.
      finalMatrix = MatrixOperations.multiplyTransposed(currentMatrix, MatrixOperations.multiplyTransposed(modelMatrix, identityMatrix, false, false, false), false, false, false);
    }
    else
    {
      finalMatrix = currentMatrix;
    }
  }
  
  private float[][] identityMatrix = { { 1.0F, 0.0F, 0.0F, 0.0F }, { 0.0F, 1.0F, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };

  private float[][] modelMatrix = { { 1.0F, 0.0F, 0.0F, 0.0F }, { 0.0F, 1.0F, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };

  private float[][] transformMatrix = new float[4][4];
  private float[][] currentMatrix = new float[4][4];


  private float[][] flipXMatrix = { { -1.0F, 0.0F, 0.0F, 0.0F }, { 0.0F, 1.0F, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };
  
  private float[][] flipYMatrix = { { 1.0F, 0.0F, 0.0F, 0.0F }, { 0.0F, -1.0F, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };
  
  private float[][] flipXYMatrix = { { -1.0F, 0.0F, 0.0F, 0.0F }, { 0.0F, -1.0F, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };
  
  private float[][] rotationMatrix = { { quarterTurnCos, quarterTurnSin, 0.0F, 0.0F }, { -quarterTurnSin, quarterTurnCos, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };
  
  private float[][] rotate270Matrix = { { cosAngle, negQuarterTurnSin, 0.0F, 0.0F }, { -negQuarterTurnSin, cosAngle, 0.0F, 0.0F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, 0.0F, 1.0F } };


  private float[][] finalMatrix = new float[4][4];
  
  /**
   * Same logic as the GL4 overload. Keep the two in step when changing orientation or pan
   * handling.
   */
  private void applyTransform(GL3 gl)
  {
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    float xSign = 1.0F;
    float ySign = 1.0F;
    // Orientations 5 to 8 swap the image axes
    int axesSwapped = 0;
    switch (displayOrientation)
    {
    case 1: 
      currentMatrix = transformMatrix;
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 2: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 3: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipXYMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 4: 
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 5: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, currentMatrix, false, false, false);
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    case 6: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 7: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, currentMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 8: 
      currentMatrix = MatrixOperations.multiplyTransposed(rotate270Matrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    default: 
      break;
    }
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      if (clipTop)
      {
        if (offsetX == 0) {
          panStartX = (AstroPixelProcessor.horizontalScrollValue / (0.5D * gridWidth) - 1.0D) * extentX;
        } else {
          panStartX = 0.0D;
        }
        if (offsetY == 0) {
          panStartY = (AstroPixelProcessor.verticalScrollValue / (0.5D * gridHeight) - 1.0D) * extentY;
        } else {
          panStartY = 0.0D;
        }
        clipTop = false;
      }
      else if (clipBottom)
      {
        if (offsetX == 0)
        {
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          AstroPixelProcessor.horizontalScrollBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.horizontalScrollBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.verticalScrollBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.verticalScrollBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      if (axesSwapped == 0)
      {
        modelMatrix[0][3] = ((float)(-panStartX) * xSign);
        modelMatrix[1][3] = ((float)panStartY * ySign);
      }
      else
      {
        modelMatrix[0][3] = ((float)(-panStartY) * xSign);
        modelMatrix[1][3] = ((float)panStartX * ySign);
      }
      finalMatrix = MatrixOperations.multiplyTransposed(currentMatrix, MatrixOperations.multiplyTransposed(modelMatrix, identityMatrix, false, false, false), false, false, false);
    }
    else
    {
      finalMatrix = currentMatrix;
    }
  }
  
  /**
   * Fixed-function path. Each orientation leaves the texture matrix current, so the pan
   * translation at the end applies to texture coordinates, not to the model matrix. The translates
   * after each rotation or flip keep the coordinates inside the 0..1 range.
   */
  private void applyTransform(GL2 gl)
  {
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    // 5890 is GL_TEXTURE: the orientation is applied to the texture matrix
    switch (displayOrientation)
    {
    case 1: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      break;
    case 2: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glScalef(-1.0F, 1.0F, 1.0F);
      gl.glTranslated(-1.0D, 0.0D, 0.0D);
      break;
    case 3: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glTranslated(0.5D, 0.5D, 0.0D);
      gl.glRotatef(180.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(-0.5D, -0.5D, 0.0D);
      break;
    case 4: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glScalef(1.0F, -1.0F, 1.0F);
      gl.glTranslated(0.0D, -1.0D, 0.0D);
      break;
    case 5: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glScalef(-1.0F, 1.0F, 1.0F);
      break;
    case 6: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(-1.0D, 0.0D, 0.0D);
      break;
    case 7: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glScalef(1.0F, -1.0F, 1.0F);
      gl.glTranslated(-1.0D, -1.0D, 0.0D);
      break;
    case 8: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      gl.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(0.0D, -1.0D, 0.0D);
      break;
    default: 
      break;
    }
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      if (clipTop)
      {
        if (offsetX == 0) {
          panStartX = (AstroPixelProcessor.horizontalScrollValue / (0.5D * gridWidth) - 1.0D) * extentX;
        } else {
          panStartX = 0.0D;
        }
        if (offsetY == 0) {
          panStartY = (AstroPixelProcessor.verticalScrollValue / (0.5D * gridHeight) - 1.0D) * extentY;
        } else {
          panStartY = 0.0D;
        }
        clipTop = false;
      }
      else if (clipBottom)
      {
        if (offsetX == 0)
        {
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          AstroPixelProcessor.horizontalScrollBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.horizontalScrollBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.verticalScrollBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.verticalScrollBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      // The pan is applied without the per-orientation sign or axis swap used in the shader paths.
      gl.glTranslated(panStartX, panStartY, 0.0D);
    }
  }
  
  @Override
  public void mouseClicked(MouseEvent event)
  {
    // Clicks are ignored while processing, running or paused. In comet search mode a click selects
    // a comet box of ±sampleSpacing around the cursor. Otherwise it queues a zoom.
    if ((active) && (!IntegrationController.processing) && (!IntegrationController.running) && (!IntegrationController.paused)) {
      if (IntegrationController.cometSearch)
      {
        IntegrationController.cometLocked = false;
        IntegrationController.cometMinX = (cursorX - RegistrationPanel.sampleSpacing);
        IntegrationController.cometMaxX = (cursorX + RegistrationPanel.sampleSpacing);
        IntegrationController.cometMinY = (cursorY - RegistrationPanel.sampleSpacing);
        IntegrationController.cometMaxY = (cursorY + RegistrationPanel.sampleSpacing);
        IntegrationController.cometSelected = true;
        RegistrationPanel.resetKernel();
        AstroPixelProcessor.cometInfoPanel.removeAll();
        RegistrationPanel.statusText = ("COMET: X:" + AstroPixelProcessor.integerFormat.format(cursorX) + " Y: " + AstroPixelProcessor.integerFormat.format(cursorY));
        // Padding the status text to 55 characters keeps the label width steady as the coordinate
        // digits change.
        if (RegistrationPanel.statusText.length() < 55) {
          for (int j = RegistrationPanel.statusText.length(); j < 55; j++) {
            RegistrationPanel.statusText += " ";
          }
        }
        AstroPixelProcessor.cometLabel.setText(RegistrationPanel.statusText);
        AstroPixelProcessor.cometInfoPanel.add(AstroPixelProcessor.cometLabel);
        AstroPixelProcessor.cometInfoPanel.add(AstroPixelProcessor.cometMagnitudeLabel);
        AstroPixelProcessor.cometInfoPanel.add(AstroPixelProcessor.cometNameLabel);
        AstroPixelProcessor.cometInfoPanel.add(AstroPixelProcessor.cometSpacer);
        AstroPixelProcessor.cometInfoPanel.add(AstroPixelProcessor.cometFiller);
        AstroPixelProcessor.cometInfoPanel.invalidate();
        AstroPixelProcessor.cometInfoPanel.repaint();
        IntegrationController.cometRedraw = true;
        IntegrationController.cometVisible = true;
        IntegrationController.imageCanvas.display();
      }
      else
      {
        SwingUtilities.invokeLater(new MouseButtonZoomTask(this, event));
      }
    }
  }
  
  @Override
  public void mousePressed(MouseEvent event)
  {
    IntegrationController.pointerInside = true;
    dragStartScrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
    dragStartScrollY = AstroPixelProcessor.verticalScrollBar.getValue();
    dragStartX = event.getX();
    dragStartY = event.getY();
    dragging = true;
  }
  
  @Override
  public void mouseReleased(MouseEvent event)
  {
    IntegrationController.pointerInside = true;
    dragStartScrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
    dragStartScrollY = AstroPixelProcessor.verticalScrollBar.getValue();
    dragStartX = event.getX();
    dragStartY = event.getY();
    dragging = false;
  }
  
  @Override
  public void mouseEntered(MouseEvent event)
  {
    IntegrationController.pointerInside = true;
    AstroPixelProcessor.displayPane.setFocusable(true);
    AstroPixelProcessor.displayPane.grabFocus();
  }
  
  @Override
  public void mouseExited(MouseEvent event)
  {
    IntegrationController.pointerInside = false;
    AstroPixelProcessor.displayPane.setFocusable(false);
    IntegrationController.frameTable.grabFocus();
    // The status label is reset only when an image is shown and comet search is off.
    if ((image != null) && (active) && (!IntegrationController.cometSearch)) {
      SwingUtilities.invokeLater(new StatusLabelReset(this));
    }
  }
  
  private int dragStartScrollX;
  private int dragStartScrollY;
  private int dragStartX;
  private int dragStartY;
  private boolean dragging;
  
  @Override
  public void mouseDragged(MouseEvent event)
  {
    // With the mouse handler enabled, the left button is reserved for it
    boolean dragAllowed = (!ImageMouseHandler.enabled) || (!SwingUtilities.isLeftMouseButton(event));
    if ((dragAllowed) && (image != null) && (active) && (IntegrationController.pointerInside) && (dragging))
    {
      int x = event.getX();
      int y = event.getY();
      // Dragging scrolls only along an axis where the image is wider than the canvas. The new
      // scroll value is the value at press time minus the mouse travel: dragging 30 pixels right
      // from scroll 200 gives 170, so the image follows the pointer.
      if (imageWidth > canvas.getWidth())
      {
        AstroPixelProcessor.horizontalScrollBar.setValue(dragStartScrollX - (x - dragStartX));
        
        // 601 and 5 are AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED and TRACK. The listener is called
        // directly so the view is updated during the drag with the value just set.
        adjustmentListener.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.horizontalScrollBar, 601, 5, AstroPixelProcessor.horizontalScrollBar.getValue(), true));
      }
      if (imageHeight > canvas.getHeight())
      {
        AstroPixelProcessor.verticalScrollBar.setValue(dragStartScrollY - (y - dragStartY));
        
        adjustmentListener.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.verticalScrollBar, 601, 5, AstroPixelProcessor.verticalScrollBar.getValue(), true));
      }
    }
  }
  
  private int cursorX;
  private int cursorY;
  
  @Override
  public void mouseMoved(MouseEvent event)
  {
    if ((image != null) && (active) && (IntegrationController.pointerInside))
    {
      lastMousePoint = event.getPoint();
      clipLeftScratch = lastMousePoint.getX();
      clipRightScratch = lastMousePoint.getY();
      // When the image is offset on an axis, the offset is removed. When it is larger than the
      // canvas, the scroll position is added. Either way the result is a position in scaled image
      // space.
      if (offsetX > 0) {
        clipLeftScratch -= offsetX;
      } else if (scaledWidth > canvasWidth) {
        clipLeftScratch += AstroPixelProcessor.horizontalScrollBar.getValue();
      }
      if (offsetY > 0) {
        clipRightScratch -= offsetY;
      } else if (scaledHeight > canvasHeight) {
        clipRightScratch += AstroPixelProcessor.verticalScrollBar.getValue();
      }
      // Dividing by the total scale converts to image pixels, and the -0.5 centres the rounding.
      // At baseScale 1, zoom 2 and a position of 101, round(50.5 - 0.5) = 50.
      cursorX = ((int)Math.round(-0.5D + clipLeftScratch / (baseScale * IntegrationController.zoomFactor)));
      cursorY = ((int)Math.round(-0.5D + clipRightScratch / (baseScale * IntegrationController.zoomFactor)));
      if (cursorX < 0) {
        cursorX = 0;
      }
      if (cursorY < 0) {
        cursorY = 0;
      }
      // For orientation 4 and above the clamp uses the swapped width and height, because the
      // on-screen axes may be exchanged.
      if (IntegrationController.imageCanvas.displayOrientation < 4)
      {
        if (cursorX > imageWidth2 - 1) {
          cursorX = (imageWidth2 - 1);
        }
        if (cursorY > imageHeight2 - 1) {
          cursorY = (imageHeight2 - 1);
        }
      }
      else
      {
        if (cursorX > imageHeight2 - 1) {
          cursorX = (imageHeight2 - 1);
        }
        if (cursorY > imageWidth2 - 1) {
          cursorY = (imageWidth2 - 1);
        }
      }
      // The readout is 1-based and shows displayed coordinates, so it is built before they are
      // mapped back to image coordinates.
      IntegrationController.cursorReadout = ("X:" + AstroPixelProcessor.decimalFormat.format(cursorX + 1) + " Y:" + AstroPixelProcessor.decimalFormat.format(cursorY + 1));
      // Map the displayed position back to image coordinates
      if (IntegrationController.imageCanvas.displayOrientation != 1) {
        if (IntegrationController.imageCanvas.displayOrientation == 2)
        {
          cursorX = (imageWidth2 - 1 - cursorX);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 3)
        {
          cursorX = (imageWidth2 - 1 - cursorX);
          cursorY = (imageHeight2 - 1 - cursorY);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 4)
        {
          cursorY = (imageHeight2 - 1 - cursorY);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 5)
        {
          cursorX = (imageHeight2 - 1 - cursorX);
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 6)
        {
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 7)
        {
          cursorY = (imageWidth2 - 1 - cursorY);
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 8)
        {
          int k = cursorY;
          cursorY = cursorX;
          cursorX = (imageWidth2 - 1 - k);
        }
      }
      // A second clamp keeps the raster lookups below in bounds after the remapping.
      if (cursorX < 0) {
        cursorX = 0;
      }
      if (cursorY < 0) {
        cursorY = 0;
      }
      if (cursorX > imageWidth2 - 1) {
        cursorX = (imageWidth2 - 1);
      }
      if (cursorY > imageHeight2 - 1) {
        cursorY = (imageHeight2 - 1);
      }
      // Only 1-band and 3-band images produce a pixel readout. For any other band count the
      // previous readout is kept. The number format depends on bufferDataType, and every value of
      // 4 and above shares the short format.
      if (bandCount == 1)
      {
        if (bufferDataType == 0) {
          IntegrationController.pixelReadout = ("M:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if ((bufferDataType == 1) | (bufferDataType == 2)) {
          IntegrationController.pixelReadout = ("M:" + AstroPixelProcessor.decimalFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if (bufferDataType == 3) {
          IntegrationController.pixelReadout = ("M:" + AstroPixelProcessor.mediumPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if (bufferDataType >= 4) {
          IntegrationController.pixelReadout = ("M:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        }
      }
      else if (bandCount == 3) {
        if (bufferDataType == 0)
        {
          IntegrationController.pixelReadout = ("R:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " G:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " B:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if ((bufferDataType == 1) | (bufferDataType == 2))
        {
          IntegrationController.pixelReadout = ("R:" + AstroPixelProcessor.decimalFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " G:" + AstroPixelProcessor.decimalFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " B:" + AstroPixelProcessor.decimalFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if (bufferDataType == 3)
        {
          IntegrationController.pixelReadout = ("R:" + AstroPixelProcessor.mediumPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " G:" + AstroPixelProcessor.mediumPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " B:" + AstroPixelProcessor.mediumPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if (bufferDataType >= 4)
        {
          IntegrationController.pixelReadout = ("R:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " G:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.pixelReadout = (IntegrationController.pixelReadout + " B:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
      }
      if (!IntegrationController.cometSearch) {
        SwingUtilities.invokeLater(new StatusLabelUpdate(this));
      }
    }
  }
  
  @Override
  public void mouseWheelMoved(MouseWheelEvent event)
  {
    // clipLeft lets only one wheel zoom task be queued at a time. It stays set, and further wheel
    // events are ignored, until it is cleared again.
    if ((active) && (!IntegrationController.processing) && (!IntegrationController.running) && (!IntegrationController.paused) && (!clipLeft))
    {
      clipLeft = true;
      SwingUtilities.invokeLater(new MouseWheelZoomTask(this, event));
    }
  }
}
