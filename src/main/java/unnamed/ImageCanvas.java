package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.swing.SwingUtilities;

public class ImageCanvas extends GLCanvas implements GLEventListener, MouseListener,
        MouseMotionListener, MouseWheelListener, Runnable
{
    public static Buffer currentBuffer;
    public static BufferedImage image;
    /**
     * Four vertices of x, y, u, v each. This variant has the same positions as quadVertices with
     * the v coordinate inverted, which flips the texture vertically.
     */
    private final static float[] flippedQuadVertices = { -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f
    };
    private final static float[] quadVertices = {
            -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f
    };
    /**
     * Two triangles (0, 1, 3) and (3, 2, 0) cover the quad built from these four corners.
     */
    private int[] quadIndices = new int[] { 0, 1, 3, 3, 2, 0 };
    private float[][] identityMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] scaleMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] modelMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] transformMatrix = new float[4][4];
    private float[][] currentMatrix = new float[4][4];
    private float[][] flipXMatrix = new float[][] { { -1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] flipYMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, -1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] flipXYMatrix = new float[][] { { -1f, 0f, 0f, 0f }, { 0f, -1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private double quarterTurnAngle = Math.PI / 2.0;
    private float quarterTurnCos = (float) Math.cos(quarterTurnAngle);
    private float quarterTurnSin = (float) Math.sin(quarterTurnAngle);
    /**
     * A quarter turn in each direction. cos is only approximately 0 in float, not exactly 0.
     */
    private float[][] rotationMatrix = new float[][] { { quarterTurnCos, quarterTurnSin, 0f, 0f }, { -quarterTurnSin, quarterTurnCos, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private double negQuarterTurnAngle = -Math.PI / 2.0;
    private float cosAngle = (float) Math.cos(negQuarterTurnAngle);
    private float negQuarterTurnSin = (float) Math.sin(negQuarterTurnAngle);
    private float[][] rotate270Matrix = new float[][] { { cosAngle, negQuarterTurnSin, 0f, 0f }, { -negQuarterTurnSin, cosAngle, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    private float[][] finalMatrix = new float[4][4];
    private float[] glMatrixFlat = new float[16];
    int imageProgram;
    int lineProgram;
    IntBuffer vertexArrays = IntBuffer.allocate(2);
    IntBuffer dummyBuffer = IntBuffer.allocate(1);
    IntBuffer vertexBuffers = IntBuffer.allocate(2);
    IntBuffer scrollPosBuffer = IntBuffer.allocate(2);
    int scrollFactorY = 0;
    private float[] lineVertices;
    private float[][] lineColors;
    public static String glProfileName;
    private int internalFormat;
    private int dragStartY2;
    private int dragLastX;
    private int pixelFormat;
    private int pixelType;
    private boolean dragging;
    private int dragStartX;
    private int dragStartY;
    private int dragStartScrollX;
    private int dragStartScrollY;
    public static ScrollBarListener adjustmentListener;
    public static boolean active;
    public static double scaledWidth;
    public static double scaledHeight;
    public static int bitsPerPixel;
    public static int colorComponentCount;
    public static int bufferDataType;
    public static int bandCount;
    public static int imageWidth;
    public static int imageHeight;
    public static int imageWidth2;
    public static int imageHeight2;
    public int canvasWidth;
    public int canvasHeight;
    double widthRatio;
    double heightRatio;
    public static double baseScale = 1.0;
    public static double zoomScale = 1.0;
    static int offsetX;
    static int offsetY;
    public static int imageOrientation;
    public int displayOrientation;
    public static int imageHeight3;
    public static String imageSource;
    private Point lastMousePoint;
    private int cursorX;
    private int cursorY;
    public boolean mouseDown = false;
    boolean dragging2 = false;
    GLCanvas canvas;
    private boolean needsRebuild;
    private boolean flipVertical;
    private double scaleX;
    private double scaleY;
    double panDeltaX = 0.0;
    double panDeltaY = 0.0;
    double panStartX;
    double panStartY;
    public static int gridWidth;
    public static int gridHeight;
    private double extentX;
    private double extentY;
    private float[] glViewportScale;
    private int pendingDelay = 0;
    private boolean pendingPreload = false;
    private boolean pendingPreloadReady = false;
    public boolean running;
    public static String imageName;
	boolean clipBottom;
	boolean clipTop;
    private double clipLeftScratch;
    private double clipRightScratch;
    boolean clipLeft;
    int glMajorVersion = 1, glMinorVersion = 1;
    
    // Copies finalMatrix into glMatrixFlat in column-major order
    private void flattenFinalMatrix()
    {
        glMatrixFlat[0] = finalMatrix[0][0];
        glMatrixFlat[1] = finalMatrix[1][0];
        glMatrixFlat[2] = finalMatrix[2][0];
        glMatrixFlat[3] = finalMatrix[3][0];
        glMatrixFlat[4] = finalMatrix[0][1];
        glMatrixFlat[5] = finalMatrix[1][1];
        glMatrixFlat[6] = finalMatrix[2][1];
        glMatrixFlat[7] = finalMatrix[3][1];
        glMatrixFlat[8] = finalMatrix[0][2];
        glMatrixFlat[9] = finalMatrix[1][2];
        glMatrixFlat[10] = finalMatrix[2][2];
        glMatrixFlat[11] = finalMatrix[3][2];
        glMatrixFlat[12] = finalMatrix[0][3];
        glMatrixFlat[13] = finalMatrix[1][3];
        glMatrixFlat[14] = finalMatrix[2][3];
        glMatrixFlat[15] = finalMatrix[3][3];
    }

    public void loadImage(BufferedImage image, int imageOrientation, String imageName,
            int imageHeight3, String imageSource)
    {
        // processing is set before the upload. The polling thread skips preloading while it is
        // true, so no preload is scheduled during the load.
        IntegrationController.processing = true;
        IntegrationController.fitPending = false;
        active = false;
		IntegrationController.selectedFrame = null;
        
        ImageCanvas.imageName = imageName;
        ImageCanvas.imageOrientation = imageOrientation;
        ImageCanvas.imageHeight3 = imageHeight3;
        ImageCanvas.imageSource = imageSource;
		
        // With the fit box unchecked, the display orientation is forced to 1 (identity) whatever
        // the image orientation is.
        if (!AstroPixelProcessor.fitCheckBox.isSelected())
        {
            displayOrientation = 1;
        }
        else
        {
            displayOrientation = imageOrientation;
        }

        // A null image leaves the previous texture and the image reference in place. Only the
        // flags above change.
        if (image != null)
        {
            // Load new data into the OpenGL texture
            uploadImageData(image);

            // Update the image reference for later use
            ImageCanvas.image = image;
            
            IntegrationController.imageLoaded = true;
            
            // Refresh the display
            SwingUtilities.invokeLater(new DisplayRefresh(this));
        }
    }
    
    private void resetViewState()
    {
        // Reapplies the display orientation and reloads the current image, if any
        if (!AstroPixelProcessor.fitCheckBox.isSelected())
        {
            displayOrientation = 1;
        }
        else
        {
            displayOrientation = imageOrientation;
        }

        // Unlike loadImage, the no-image branch clears the shared buffer and image reference.
        if (image != null)
        {
            IntegrationController.processing = true;
            IntegrationController.fitPending = false;
            active = false;
            uploadImageData(image);

            IntegrationController.imageLoaded = true;
            SwingUtilities.invokeLater(new ZoomResetTask(this));
        }
        else
        {
            currentBuffer = null;
            image = null;
            active = false;

            SwingUtilities.invokeLater(new NoImageStatusTask(this));
        }
    }
    
    public void toggleFit()
    {
        // This toggles between orientation 1 and the image's own orientation. If the fit box is
        // checked, the switch back to 1 is skipped.
        if (displayOrientation == 1)
        {
            displayOrientation = imageOrientation;
            applyTransform(imageOrientation, false);
        }
        else if (displayOrientation == imageOrientation && !AstroPixelProcessor.fitCheckBox.isSelected())
        {
            displayOrientation = 1;
            applyTransform(imageOrientation, true);
        }
        IntegrationController.updatePending = true;
        SwingUtilities.invokeLater(new ViewUpdateTask(this));
    }
    
    private void applyTransform(int orientation, boolean inverse)
    {
		// With no source size there is nothing to map into. currentOrientation is then left
		// untouched as well.
		if (IntegrationController.sourceWidth != 0 && IntegrationController.sourceHeight != 0) {
            if (inverse) {
                // Applying inverse
                if (IntegrationController.currentOrientation == 1) {
                    return;
                }
                IntegrationController.currentOrientation = 1;
            } else {
                // Applying normal transform
                if (IntegrationController.currentOrientation == orientation) {
                    return;
                }
                IntegrationController.currentOrientation = orientation;
            }

            // ===== Build transform for orientation =====
			AffineTransform orientTx = ImageCanvas.buildOrientationTransform(
					orientation,
					IntegrationController.sourceWidth,
					IntegrationController.sourceHeight,
					inverse
			);
			// Stored crop regions are remapped in place, so this must run exactly once per
			// orientation change. The early returns above make sure of that.
			if (IntegrationController.cropRegions != null) {
				double[] flatTx = new double[6];
				orientTx.getMatrix(flatTx);
				for (int cr = 0; cr < IntegrationController.cropRegions.size(); cr++) {
					double[] crop = (double[]) IntegrationController.cropRegions.get(cr);
					// Each crop entry keeps its box in slots 4–7 as minX, maxX, minY, maxY.
					// AffineTransform.getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' =
					// m[0]*x + m[2]*y + m[4] and y' = m[1]*x + m[3]*y + m[5].
					double cx0 = flatTx[0]*crop[4] + flatTx[2]*crop[6] + flatTx[4];
					double cy0 = flatTx[1]*crop[4] + flatTx[3]*crop[6] + flatTx[5];
					double cx1 = flatTx[0]*crop[5] + flatTx[2]*crop[7] + flatTx[4];
					double cy1 = flatTx[1]*crop[5] + flatTx[3]*crop[7] + flatTx[5];
					// A flip or quarter turn can send the min corner past the max corner. Swapping
					// keeps slots 4/6 as the minimum and 5/7 as the maximum, which the next
					// orientation change relies on.
					if (cx1 < cx0) { double t = cx0; cx0 = cx1; cx1 = t; }
					if (cy1 < cy0) { double t = cy0; cy0 = cy1; cy1 = t; }
					crop[4] = cx0; crop[5] = cx1;
					crop[6] = cy0; crop[7] = cy1;
				}
			}
			if (!IntegrationController.suppressCrop && IntegrationController.cropEnabled) {
				double[] m = new double[6];
				orientTx.getMatrix(m);

				// Transform the two corners of the crop box from the current orientation to the new orientation
				double x0 = m[0] * IntegrationController.cropMinX + m[2] * IntegrationController.cropMinY + m[4];
				double y0 = m[1] * IntegrationController.cropMinX + m[3] * IntegrationController.cropMinY + m[5];
				double x1 = m[0] * IntegrationController.cropMaxX + m[2] * IntegrationController.cropMaxY + m[4];
				double y1 = m[1] * IntegrationController.cropMaxX + m[3] * IntegrationController.cropMaxY + m[5];

				// Normalize: min < max
				if (x1 < x0) {
					double tmp = x0;
					x0 = x1;
					x1 = tmp;
				}
				if (y1 < y0) {
					double tmp = y0;
					y0 = y1;
					y1 = tmp;
				}
				// Save as new crop box (rounded to nearest pixel)
				IntegrationController.cropMinX = (int) Math.round(x0);
				IntegrationController.cropMaxX = (int) Math.round(x1);
				IntegrationController.cropMinY = (int) Math.round(y0);
				IntegrationController.cropMaxY = (int) Math.round(y1);

				// Clipping rect uses the same math
				double cx0 = m[0] * IntegrationController.clipX1 + m[2] * IntegrationController.clipY1 + m[4];
				double cy0 = m[1] * IntegrationController.clipX1 + m[3] * IntegrationController.clipY1 + m[5];
				double cx1 = m[0] * IntegrationController.clipX2 + m[2] * IntegrationController.clipY2 + m[4];
				double cy1 = m[1] * IntegrationController.clipX2 + m[3] * IntegrationController.clipY2 + m[5];
				// Normalize: min < max
				if (cx1 < cx0) {
					double tmp = cx0;
					cx0 = cx1;
					cx1 = tmp;
				}
				if (cy1 < cy0) {
					double tmp = cy0;
					cy0 = cy1;
					cy1 = tmp;
				}
				IntegrationController.clipX1 = (int) Math.round(cx0);
				IntegrationController.clipX2 = (int) Math.round(cx1);
				IntegrationController.clipY1 = (int) Math.round(cy0);
				IntegrationController.clipY2 = (int) Math.round(cy1);
			}
		}
    }
	
	// Static utility. Can be called from anywhere via ImageCanvas.buildOrientationTransform(...)
	public static AffineTransform buildOrientationTransform(int orientation, int width, int height, boolean inverse) {
		AffineTransform tx = new AffineTransform();
		// Only orientation codes 1–8 are recognised. Anything else falls back to the identity.
		if (orientation < 1 || orientation > 8) {
			orientation = 1;
		}
		// AffineTransform calls concatenate, so the last call is the first one applied to a point.
		// Reordering the calls inside a case changes the result.
		switch (orientation) {
			// With width 200: x' = -(x - 200) = 200 - x, so 0 maps to 200 and 200 maps to 0. The
			// image stays within 0..width.
			case 2: // Flip X
				tx.scale(-1, 1);
				tx.translate(-width, 0);
				break;
			case 3: // Rotate 180
				tx.translate(width, height);
				tx.rotate(Math.PI);
				break;
			case 4: // Flip Y
				tx.scale(1, -1);
				tx.translate(0, -height);
				break;
			// This case has no translate, so the result is not shifted back into positive
			// coordinates.
			case 5: // Rotate -90 + Flip X
				tx.rotate(-Math.PI / 2);
				tx.scale(-1, 1);
				break;
			// After this case, (x, y) maps to (height - y, x). With height 100, (0, 0) goes to
			// (100, 0). The output is height wide and width tall, so later code swaps the axes for
			// orientations above 4.
			case 6: // Rotate 90
				tx.translate(height, 0);
				tx.rotate(Math.PI / 2);
				break;
			case 7: { // Flip X + Rotate 270
				tx.scale(-1, 1);
				tx.translate(-height, 0);
				tx.translate(0, width);
				tx.rotate(3 * Math.PI / 2);
				break;
			}
			case 8: // Rotate 270
				tx.translate(0, width);
				tx.rotate(3 * Math.PI / 2);
				break;
			default: // 1 = identity
				// Do nothing
				break;
		}
		// The inverse maps the oriented space back to the source. If inversion fails, the forward
		// transform is returned unchanged.
		if (inverse) {
			try {
				tx = tx.createInverse();
			} catch (NoninvertibleTransformException e) {
				// Keep the forward transform if it cannot be inverted
			}
		}
		return tx;
	}
    
    /**
     * The profile name picked here selects the extent formula in updateLayout. GL2 uses half-sized
     * extents.
     */
    public ImageCanvas(GLCapabilities capabilities)
    {
        super(capabilities);
        canvas = this;
        
        if (AstroPixelProcessor.glSupport.isGL4())
        {
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator(); 
            glProfileName = "isOpenGL4String";
        }
        else if (AstroPixelProcessor.glSupport.isGL3())
        {
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator(); 
            glProfileName = "isOpenGL3String";
        }
        else if (AstroPixelProcessor.glSupport.isGL2())
        {
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator(); 
            glProfileName = "isOpenGL2String";
        }
        
        // This records whether the canvas uses OpenGL's bottom-up origin, so the image can be
        // flipped to match.
        flipVertical = canvas.isGLOriented();
        
        this.setFocusable(false);
        
        glViewportScale = new float[2];
        glViewportScale[0] = 1f;
        glViewportScale[1] = 1f;
        canvas.addMouseListener(this);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);
		if (ImageMouseHandler.enabled) {
			canvas.addMouseListener(IntegrationController.mouseHandler);
			canvas.addMouseMotionListener(IntegrationController.mouseHandler);
		}
        active = false;
        canvas.setBackground(Color.BLACK);
        
        adjustmentListener = new ScrollBarListener(this);
        AstroPixelProcessor.horizontalScrollBar.setVisible(false);
        AstroPixelProcessor.verticalScrollBar.setVisible(false);
        AstroPixelProcessor.horizontalScrollBar.setMinimum(0);
        AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        AstroPixelProcessor.verticalScrollBar.setMinimum(0);
        AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        
        clipLeft = false;
        
        IntegrationController.autoZoom = true;
        IntegrationController.processing = false;
        
        running = true;
        
        // The polling thread runs until running is cleared. It reads the shared static state
        // without synchronisation.
        new Thread(this).start();
    }
    
    public void beginPan(int initialDelay)
    {
        pendingPreload = true;
        // The counter starts at initialDelay and fires once it exceeds 10. With 0, it fires on
        // about the 12th 50 ms tick, roughly 600 ms. A negative value lengthens the wait.
        pendingDelay = initialDelay;
        pendingPreloadReady = true;
    }
    
    public void endPan()
    {
        pendingPreload = false;
        pendingDelay = 0;
        pendingPreloadReady = false;
    }
    
    @Override
    public void run()
    {
        // Polls every 50 ms and schedules the preload once the delay counter passes 10
        while (running)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            { }
            
            if (!IntegrationController.processing && IntegrationController.autoZoom && image != null &&
                    pendingPreload && pendingPreloadReady)
            {
                // The counter only advances while every condition above holds. While processing is
                // set, it stays where it is.
                if (pendingDelay > 10)
                {

                    IntegrationController.fitPending = false;
                    schedulePreload();
                    
                    pendingPreloadReady = false;
                    pendingPreload = false;
                }
                pendingDelay++;
            }
        }
    }
	
    private void schedulePreload()
    {
        // Only filter names 0–4 start a task. Index 5 and any other name do nothing.
        if (!IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[5]))
        {
            boolean isKnownFilter = IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[0]) || 
                    IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[1]) ||
                    IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[2]) ||
                    IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[3]) ||
                    IntegrationController.filterName.equals(AstroPixelProcessor.filterNames[4]);
            if (isKnownFilter)
            {
                if (IntegrationController.stackTask == null)
                {
                    IntegrationController.stackTask = new CometSearchTask();
                    IntegrationController.executor.submit(IntegrationController.stackTask);

                }
                else if (IntegrationController.stackTask != null)
                {
                    if (IntegrationController.stackTask.isDone())
                    {
                        IntegrationController.stackTask = new CometSearchTask();
                        IntegrationController.executor.submit(IntegrationController.stackTask);
                    }
                    else if (!IntegrationController.stackTask.isDone())
                    {
                        IntegrationController.stackTask.cancel(true);

                        IntegrationController.stackTask = new CometSearchTask();
                        IntegrationController.executor.submit(IntegrationController.stackTask);
                    }
                }
            }
        }
    }
    
    /**
     * Cancels the pending preload task, if any, and clears it.
     */
    static void cancelPreload()
    {
        if (IntegrationController.stackTask != null)
        {
            if (!IntegrationController.stackTask.isDone())
            {
                IntegrationController.stackTask.cancel(true);
            }
            IntegrationController.stackTask = null;
        }
    }

    public void refreshZoomState()
    {
        // zoomFactor is relative to baseScale. A value of 1 therefore means the fitted scale, and
        // the effective zoom shown is baseScale * zoomFactor.
        if (AstroPixelProcessor.actualSizeCheckBox.isSelected())
        {
            IntegrationController.zoomFactor = 1;
        }
        else if (!AstroPixelProcessor.actualSizeCheckBox.isSelected())
        {
        }
        
        if (IntegrationController.zoomReset)
        {
            IntegrationController.zoomFactor = 1;
            IntegrationController.zoomReset = false;
        }
        
        IntegrationController.zoomChanged = true;
        SwingUtilities.invokeLater(new CanvasRepaintTask(this));
    }
    
    public void updateLayout()
	{
        this.updateSurfaceScale();
        if (displayOrientation < 1 || displayOrientation > 8)
		{
			displayOrientation = 1;
		}

        // Horizontal and vertical scroll bar
		boolean needsRepaint = false;
        if (IntegrationController.zoomFactor > 1.01)
		{
            if (!AstroPixelProcessor.horizontalScrollBar.isVisible())
			{
                AstroPixelProcessor.horizontalScrollBar.setVisible(true);
                AstroPixelProcessor.verticalScrollBar.setVisible(true);
				needsRepaint = true;
			}
		}
		else
		{
            if (AstroPixelProcessor.horizontalScrollBar.isVisible())
			{
                AstroPixelProcessor.horizontalScrollBar.setVisible(false);
                AstroPixelProcessor.verticalScrollBar.setVisible(false);
				needsRepaint = true;
			}
		}
		
		if (needsRepaint)
		{
            SwingUtilities.invokeLater(new ViewRepaintTask(this));
		}

        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Orientations 5–8 are quarter turns, so the image's width and height swap roles against
        // the canvas.
        if (displayOrientation <= 4)
		{
            widthRatio = (double) canvasWidth / imageWidth2;
            heightRatio = (double) canvasHeight / imageHeight2;
            // Fit scale example: canvas 800x600, image 1600x900 gives ratios 0.5 and 0.667, so
            // baseScale is 0.5.
            baseScale = Math.min(widthRatio, heightRatio);
			
			// Normalize to the closest preset
            if (IntegrationController.autoZoom && (IntegrationController.zoomFactor < 0.99 | IntegrationController.zoomFactor > 1.01))
			{
				int closestIndex = -1;
				double smallestError = Double.MAX_VALUE;
				for (int i = 0; i < AstroPixelProcessor.zoomPresets.length; i++)
				{
                    double effectiveZoom = IntegrationController.zoomFactor * baseScale;
					double normalizedError = Math.abs((effectiveZoom - AstroPixelProcessor.zoomPresets[i]) / AstroPixelProcessor.zoomPresets[i]);
					if (normalizedError < smallestError)
					{
						smallestError = normalizedError;
						closestIndex = i;
					}
				}
				if (closestIndex != -1)
				{
					double targetZoom = AstroPixelProcessor.zoomPresets[closestIndex];
                    IntegrationController.zoomFactor = targetZoom / baseScale;
				}
			}

            scaledWidth = baseScale * IntegrationController.zoomFactor * imageWidth2;
            scaledHeight = baseScale * IntegrationController.zoomFactor * imageHeight2;
        }
        else
		{
            widthRatio = (double) canvasWidth / imageHeight2;
            heightRatio = (double) canvasHeight / imageWidth2;
            baseScale = Math.min(widthRatio, heightRatio);
			
			if (IntegrationController.autoZoom && (IntegrationController.zoomFactor < 0.99 | IntegrationController.zoomFactor > 1.01))
			{
				int closestIndex = -1;
				double smallestError = Double.MAX_VALUE;
				for (int i = 0; i < AstroPixelProcessor.zoomPresets.length; i++)
				{
                    double effectiveZoom = IntegrationController.zoomFactor * baseScale;
					double normalizedError = Math.abs((effectiveZoom - AstroPixelProcessor.zoomPresets[i]) / AstroPixelProcessor.zoomPresets[i]);
					if (normalizedError < smallestError)
					{
						smallestError = normalizedError;
						closestIndex = i;
					}
				}
				if (closestIndex != -1)
				{
					double targetZoom = AstroPixelProcessor.zoomPresets[closestIndex];
                    IntegrationController.zoomFactor = targetZoom / baseScale;
				}
			}

            scaledWidth = baseScale * IntegrationController.zoomFactor * imageHeight2;
            scaledHeight = baseScale * IntegrationController.zoomFactor * imageWidth2;
        }
        
        IntegrationController.zoomLabel = "ZOOM: " + AstroPixelProcessor.zoomFormat.format(baseScale * IntegrationController.zoomFactor * 100) + "%";
        if (image != null && active & IntegrationController.showOverlay && !IntegrationController.locked)
        {
            SwingUtilities.invokeLater(new StatusUpdateTask(this));
        }
        // --- Dynamic scroll range handling ---
        imageWidth = (int) Math.ceil(scaledWidth);
        imageHeight = (int) Math.ceil(scaledHeight);

        // This is the overflow of the scaled image past the canvas. A value of zero or less means
        // no scrolling on that axis.
        gridWidth = (imageWidth - canvasWidth);
        gridHeight = (imageHeight - canvasHeight);
		
		// Position scroll bars
        if (gridWidth > 0)
        {
            // With image 2000 and canvas 800: grid 1200, visible floor(800/2000*1200) = 480,
            // maximum 1680. The scroll value then ranges over 0..1200.
            int visibleX = (int) Math.floor((double)canvasWidth / imageWidth * gridWidth);
			
            AstroPixelProcessor.horizontalScrollBar.setVisibleAmount(visibleX);
            AstroPixelProcessor.horizontalScrollBar.setMaximum(gridWidth + visibleX);
        }
        else
        {
            AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        }
        
        if (gridHeight > 0)
        {
            int visibleY = (int) Math.floor((double)canvasHeight / imageHeight * gridHeight);
            AstroPixelProcessor.verticalScrollBar.setVisibleAmount(visibleY);
            AstroPixelProcessor.verticalScrollBar.setMaximum(gridHeight + visibleY);
        }
        else
        {
            AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        }

        scaleX = scaledWidth / canvasWidth;
        scaleY = scaledHeight / canvasHeight;
		
		// If canvas is taller than image, add vertical padding
        if (canvasHeight > imageHeight)
		{
            // Centring example: canvas 800, image 600 gives an offset of 100.
            offsetY = (int) (0.5 * (canvasHeight - imageHeight));
		}
		else
		{
			offsetY = 0;
		}
        
        if (canvasWidth > imageWidth)
		{
            offsetX = (int) (0.5 * (canvasWidth - imageWidth));
		}
		else
		{
			offsetX = 0;
		}
        
        // These deltas can be negative when the image overflows the canvas. Offsets are clamped to
        // 0 but the deltas are not.
        double centerDx = 0.5 * (canvasWidth - imageWidth);
        double centerDy = 0.5 * (canvasHeight - imageHeight);
        
        if (glProfileName.equals("isOpenGL4String"))
        {
            double invScaleX = (-1.0 / scaleX);
            double invScaleY = (-1.0 / scaleY);
            // Scale and center delta by canvas size, not by image size
            double deltaX_norm = (centerDx - 0.5 * canvasWidth) / (double)canvasWidth;
            double deltaY_norm = (centerDy - 0.5 * canvasHeight) / (double)canvasHeight;

            // The extents are in normalised device units scaled by the inverse zoom. They depend
            // on scaleX and scaleY, so canvasWidth and canvasHeight must be non-zero here.
            extentX = invScaleX - 2.0 * deltaX_norm / scaleX;
            extentY = invScaleY - 2.0 * deltaY_norm / scaleY;
        }
        else if (glProfileName.equals("isOpenGL3String"))
        {
            double invScaleX = (-1.0 / scaleX);
            double invScaleY = (-1.0 / scaleY);
            // Scale and center delta by canvas size, not by image size
            double deltaX_norm = (centerDx - 0.5 * canvasWidth) / (double)canvasWidth;
            double deltaY_norm = (centerDy - 0.5 * canvasHeight) / (double)canvasHeight;

            extentX = invScaleX - 2.0 * deltaX_norm / scaleX;
            extentY = invScaleY - 2.0 * deltaY_norm / scaleY;
        }
        else if (glProfileName.equals("isOpenGL2String"))
        {
            // The GL2 path uses half the extent and does not double the centring term.
            double invScaleX = (-1 / (2.0) / scaleX);
            double invScaleY = (-1 / (2.0) / scaleY);
            double deltaX_norm = (centerDx - 0.5 * canvasWidth) / (double)canvasWidth;
            double deltaY_norm = (centerDy - 0.5 * canvasHeight) / (double)canvasHeight;

            extentX = invScaleX - deltaX_norm / scaleX;
            extentY = invScaleY - deltaY_norm / scaleY;
        }
        
        if (image != null && IntegrationController.scrollPending)
        {
            // Restore previous scroll position
            int scrollValueX = (int) (IntegrationController.scrollRatioX * (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.horizontalScrollBar.setValue(scrollValueX);
            int scrollValueY = (int) (IntegrationController.scrollRatioY * (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.verticalScrollBar.setValue(scrollValueY);
            IntegrationController.scrollPending = false;
        }
    }
    
    private void updateProjection(GL4 gl)
    {
        // The viewport is scaled by the surface scale, so it covers the whole drawable on
        // high-density screens.
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth), Math.round(glViewportScale[1] * canvasHeight)); // Set viewport to window dimensions

        if (displayOrientation <= 4)
        {
            scaleMatrix[0][0] = (float) scaleX; // Scale horizontally to fit window width
            scaleMatrix[1][1] = (float) scaleY; // Scale vertically to fit window height
        }
        else
        {
            scaleMatrix[0][0] = (float) scaleY; // Scale horizontally to fit window width
            scaleMatrix[1][1] = (float) scaleX; // Scale vertically to fit window height
        }
        transformMatrix = MatrixMath.multiplyTransposed(scaleMatrix, identityMatrix, false, false, false);
        drawImage(gl);

    }
}
