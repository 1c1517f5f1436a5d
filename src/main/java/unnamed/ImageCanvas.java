/*
 * Displays one image as an OpenGL texture on an AWT canvas and draws selection, star-match and
 * circle overlays over it, with separate GL4, GL3 and GL2 code paths chosen by the glProfileName
 * string. loadImage and uploadImageData record the raster's size and texture format and clear
 * active. The next display call then runs updateLayout to derive fit scale, zoom, scroll range and
 * pan extents, and updateProjection and applyTransform to build the orientation and pan matrix. It
 * then uploads the texture and draws. Most view state is static or lives in IntegrationController
 * and AstroPixelProcessor, shared with the mouse handlers, queued Swing tasks and a polling
 * thread.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.swing.SwingUtilities;

public class ImageCanvas extends GLCanvas implements GLEventListener, MouseListener,
        MouseMotionListener, MouseWheelListener, Runnable
{
    /**
     * Wraps the raster's own backing array in an NIO buffer of the matching element type;
     * glTexImage2D reads it on the frame where active is false, and it stays null for a raster
     * type or band count that uploadImageData does not handle.
     */
    public static Buffer currentBuffer;
    /**
     * The image now shown; mouseMoved reads pixel samples from its raster, and teardown hands it
     * back to ImageViewers.showImage after clearing this field.
     */
    public static BufferedImage image;
    /**
     * Four vertices of x, y, u, v in the same corner order as quadVertices but with v inverted, so
     * (-1,-1) samples v=1 and (-1,1) samples v=0; GL3 and GL4 init upload this set when
     * flipVertical is true.
     */
    private final static float[] flippedQuadVertices = { -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f
    };
    /**
     * Four vertices of x, y, u, v: bottom-left, bottom-right, top-left and top-right of the clip
     * square, with texture corners (0,0), (1,0), (0,1) and (1,1); the quad spans -1 to 1 until
     * scaleMatrix stretches it.
     */
    private final static float[] quadVertices = {
            -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f
    };
    /**
     * Indices into that vertex order: 0,1,3 is bottom-left, bottom-right, top-right and 3,2,0 is
     * top-right, top-left, bottom-left, two triangles that cover the quad; display draws exactly
     * these six indices.
     */
    private int[] quadIndices = new int[] { 0, 1, 3, 3, 2, 0 };
    /**
     * Right-hand operand for MatrixOperations.multiplyTransposed calls that need a plain product;
     * no shown code writes into it.
     */
    private float[][] identityMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Only the diagonal entries [0][0] and [1][1] change: updateProjection writes scaleX and
     * scaleY into them, exchanged for orientations 5 to 8.
     */
    private float[][] scaleMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Only the translation column, entries [0][3] and [1][3], is written, by applyTransform while
     * zoomed in; it holds the pan offset in quad units before scaling.
     */
    private float[][] modelMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Scale-only matrix rebuilt by updateProjection; applyTransform combines the orientation
     * matrices with it.
     */
    private float[][] transformMatrix = new float[4][4];
    /**
     * Orientation result of applyTransform; for orientation 1 it is the very same array object as
     * transformMatrix rather than a product.
     */
    private float[][] currentMatrix = new float[4][4];
    /**
     * Negates x; used alone for orientation 2 and together with the quarter turn for orientation
     * 5.
     */
    private float[][] flipXMatrix = new float[][] { { -1f, 0f, 0f, 0f }, { 0f, 1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Negates y; used alone for orientation 4 and together with the quarter turn for orientation
     * 7.
     */
    private float[][] flipYMatrix = new float[][] { { 1f, 0f, 0f, 0f }, { 0f, -1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Negates both axes, which equals a half turn; used for orientation 3.
     */
    private float[][] flipXYMatrix = new float[][] { { -1f, 0f, 0f, 0f }, { 0f, -1f, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Angle of the quarter turn used by orientations 5, 6 and 7; updateRotationMatrix rebuilds
     * rotationMatrix from it.
     */
    private double quarterTurnAngle = Math.PI / 2.0;
    /**
     * Computed in double and cast, cos(PI/2) is a tiny nonzero value rather than exactly 0, so the
     * matrix below is a quarter turn up to rounding.
     */
    private float quarterTurnCos = (float) Math.cos(quarterTurnAngle);
    private float quarterTurnSin = (float) Math.sin(quarterTurnAngle);
    /**
     * With cos near 0 and sin 1 the upper-left block is about {{0,1},{-1,0}}, which exchanges the
     * x and y axes with one sign change.
     */
    private float[][] rotationMatrix = new float[][] { { quarterTurnCos, quarterTurnSin, 0f, 0f }, { -quarterTurnSin, quarterTurnCos, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Negative quarter turn for orientation 8, built the same way as the positive one.
     */
    private double negQuarterTurnAngle = -Math.PI / 2.0;
    private float cosAngle = (float) Math.cos(negQuarterTurnAngle);
    private float negQuarterTurnSin = (float) Math.sin(negQuarterTurnAngle);
    /**
     * With cos near 0 and sin -1 this is about {{0,-1},{1,0}}, the turn opposite to
     * rotationMatrix.
     */
    private float[][] rotate270Matrix = new float[][] { { cosAngle, negQuarterTurnSin, 0f, 0f }, { -negQuarterTurnSin, cosAngle, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    /**
     * Orientation plus pan; flattenFinalMatrix copies it into glMatrixFlat for the shader's
     * transform uniform each frame.
     */
    private float[][] finalMatrix = new float[4][4];
    /**
     * Reused 16-float array, so display does not allocate a new one for the uniform on every
     * frame.
     */
    private float[] glMatrixFlat = new float[16];
    /**
     * Shader program that samples the image texture through its tex and transform uniforms.
     */
    int imageProgram;
    /**
     * Shader program for the overlay lines, colored through its inputColor uniform.
     */
    int lineProgram;
    /**
     * Two vertex-array names: element 0 holds the image quad layout, element 1 the overlay line
     * layout.
     */
    IntBuffer vertexArrays = IntBuffer.allocate(2);
    /**
     * One buffer name, bound as the element array buffer that holds quadIndices.
     */
    IntBuffer dummyBuffer = IntBuffer.allocate(1);
    /**
     * Two buffer names: element 0 holds the static quad vertices, element 1 is refilled with
     * overlay vertices on every frame.
     */
    IntBuffer vertexBuffers = IntBuffer.allocate(2);
    /**
     * Receives texture names from glGenTextures; its capacity is 2, but only element 0 is bound
     * and drawn in this class.
     */
    IntBuffer scrollPosBuffer = IntBuffer.allocate(2);
    /**
     * Offset added to GL_TEXTURE0 and passed as the tex sampler unit; it stays 0 in the shown
     * code, so texture unit 0 is used.
     */
    int scrollFactorY = 0;
    /**
     * Overlay vertices of the current frame as x, y pairs, reallocated per branch: 8 floats per
     * box, or 2008 for the circle plus its cross hairs.
     */
    private float[] lineVertices;
    /**
     * One RGB row per star box, plus one more for the selection rectangle when it shares the same
     * buffer.
     */
    private float[][] lineColors;
    /**
     * One of three marker strings set by the constructor; every GL-dependent method branches on an
     * equals test against it.
     */
    public static String glProfileName;
    /**
     * Texture format arguments chosen in uploadImageData from the raster data type and band count,
     * and consumed by glTexImage2D in display.
     */
    private int internalFormat;
    private int textureWidth;
    private int textureHeight;
    private int pixelFormat;
    private int pixelType;
    /**
     * True between mousePressed and mouseReleased; mouseDragged scrolls only while it is set.
     */
    private boolean dragging;
    /**
     * Mouse position at press time, the anchor from which drag distances are measured.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Scroll bar values at press time; the drag distance is subtracted from these.
     */
    private int dragStartScrollX;
    private int dragStartScrollY;
    /**
     * Scroll bar listener created in the constructor; mouseDragged calls it directly and teardown
     * detaches it from both bars.
     */
    public static ScrollBarListener adjustmentListener;
    /**
     * False means the texture must be uploaded on the next display call; display sets it true
     * after a successful upload, and the mouse handlers ignore input while it is false.
     */
    public static boolean active;
    /**
     * Displayed image size in canvas pixels, baseScale times zoomFactor times raw size, with raw
     * width and height exchanged for orientations 5 to 8.
     */
    public static double scaledWidth;
    public static double scaledHeight;
    /**
     * Color model and raster properties recorded by uploadImageData; mouseMoved picks its value
     * format from bufferDataType and bandCount, and display picks the gray swizzle from bandCount.
     */
    public static int bitsPerPixel;
    public static int colorComponentCount;
    public static int bufferDataType;
    public static int bandCount;
    /**
     * Displayed size rounded up to whole pixels by updateLayout, not the raster size; overlay edge
     * clamps, drag tests and scroll math use it.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Raw raster width and height from uploadImageData; cursor clamps and the orientation mapping
     * in mouseMoved use these.
     */
    public static int imageWidth2;
    public static int imageHeight2;
    /**
     * Canvas size in AWT pixels taken by updateLayout; the GL viewport multiplies it by
     * glViewportScale.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Canvas-to-image size ratios per axis; the smaller one becomes baseScale.
     */
    double widthRatio;
    double heightRatio;
    /**
     * Scale that fits the whole image in the canvas; zoomFactor is a multiple of it, so baseScale
     * times zoomFactor is the number of screen pixels per image pixel.
     */
    public static double baseScale = 1.0;
    public static double zoomScale = 1.0;
    /**
     * Padding in canvas pixels that centers the image when it is smaller than the canvas on that
     * axis; 0 means the image fills or overflows that axis, which is when panning applies.
     */
    static int offsetX;
    static int offsetY;
    /**
     * Orientation code 1 to 8 stored with the image; displayOrientation is what is drawn, either 1
     * or this value depending on the flip toggle and toggleFit.
     */
    public static int imageOrientation;
    public static int displayOrientation;
    /**
     * Kept so teardown can pass the same arguments back to ImageViewers.showImage.
     */
    public static int dataBufferType;
    public static String imageSource;
    /**
     * Last pointer position; mouseMoved converts it into image coordinates.
     */
    private Point lastMousePoint;
    /**
     * Raw image pixel under the pointer after orientation mapping; mouseClicked centers the comet
     * box on it.
     */
    private int cursorX;
    private int cursorY;
    public boolean mouseDown = false;
    boolean dragging2 = false;
    /**
     * Reference to this canvas, set in the constructor; listener registration and size reads go
     * through it.
     */
    GLCanvas canvas;
    /**
     * Set by reshape so the next display call reruns updateLayout and updateProjection for the new
     * size.
     */
    private boolean needsRebuild;
    /**
     * Value of isGLOriented at construction; when true the quad uses flipped texture coordinates
     * and every overlay y value is negated.
     */
    private boolean flipVertical;
    /**
     * Displayed size over canvas size per axis; 2000 displayed pixels in an 800-pixel canvas give
     * 2.5, which stretches the quad to span -2.5 to 2.5 in clip space.
     */
    private double scaleX;
    private double scaleY;
    double panDeltaX = 0.0;
    double panDeltaY = 0.0;
    /**
     * Pan offset in quad units, within plus or minus extentX and extentY; applyTransform derives
     * it from the scroll bars, and the overlay code subtracts the matching pixel shift.
     */
    double panStartX;
    double panStartY;
    /**
     * Pixels by which the displayed image overflows the canvas, which is also the scroll bar
     * range; zero or negative when the image fits.
     */
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Largest pan offset per axis, set by updateLayout; for GL3 and GL4 it is about 1 - 1/scaleX,
     * so 0.6 when scaleX is 2.5.
     */
    private double extentX;
    private double extentY;
    /**
     * Device pixels per AWT pixel from getCurrentSurfaceScale, 1 on ordinary displays; where the
     * surface reports 2, an 800-pixel canvas gets a 1600-pixel viewport.
     */
    private float[] glViewportScale;
    /**
     * Tick counter for the polling thread in run; the preload fires once it has passed 10.
     */
    private int pendingDelay = 0;
    /**
     * Both must be true for run to count ticks; beginPan sets them, and run after firing or endPan
     * clears them.
     */
    private boolean pendingPreload = false;
    private boolean pendingPreloadReady = false;
    /**
     * Loop condition of the polling thread started in the constructor; setting it false ends run
     * after the current sleep.
     */
    public boolean running;
    public static String imageName;
	/**
	 * One-shot flags read by applyTransform while zoomed: clipTop derives the pan from the scroll
	 * values and then clears itself, clipBottom pushes the pan back into the scroll bars.
	 */
	boolean clipBottom;
	boolean clipTop;
    /**
     * Pointer x and y in displayed-image pixels during mouseMoved, after removing padding or
     * adding the scroll offset.
     */
    private double clipLeftScratch;
    private double clipRightScratch;
    /**
     * Guards mouseWheelMoved: while true, further wheel events are dropped; it is set just before
     * a MouseWheelZoomTask is queued.
     */
    boolean clipLeft;
    /**
     * Shading-language version digits parsed in the GL3 init path; each is set to 1 when its digit
     * cannot be parsed.
     */
    int glMajorVersion = 1, glMinorVersion = 1;
    
    // Copies finalMatrix into glMatrixFlat in column-major order
    private void flattenFinalMatrix()
    {
        // Element [r][c] goes to index c*4+r, so a translation held in finalMatrix[0][3] lands at
        // glMatrixFlat[12], the slot OpenGL reads as the x translation of a column-major matrix.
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

    // Rebuilds the quarter-turn matrices from their angles, used for orientations 5 to 8
    private void updateRotationMatrix()
    {
        // Recomputing from the angle fields lets init rebuild both matrices; with the default
        // angles the result equals the field initializers.
        quarterTurnCos = (float) Math.cos(quarterTurnAngle);
        quarterTurnSin = (float) Math.sin(quarterTurnAngle);
        rotationMatrix = new float[][] { { quarterTurnCos, quarterTurnSin, 0f, 0f }, { -quarterTurnSin, quarterTurnCos, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
        // Same construction for the negative turn used by orientation 8.
        cosAngle = (float) Math.cos(negQuarterTurnAngle);
        negQuarterTurnSin = (float) Math.sin(negQuarterTurnAngle);
        rotate270Matrix = new float[][] { { cosAngle, negQuarterTurnSin, 0f, 0f }, { -negQuarterTurnSin, cosAngle, 0f, 0f }, { 0f, 0f, 1f, 0f }, { 0f, 0f, 0f, 1f } };
    }

    /**
     * Sets the processing flags, records the image metadata in static fields for teardown, picks
     * the drawn orientation and, for a non-null image, records its texture format and queues a
     * DisplayRefresh; a null image changes only the metadata and flags.
     */
    public void loadImage(BufferedImage image, int imageOrientation, String imageName,
            int dataBufferType, String imageSource)
    {
        // processingRunning blocks clicks and wheel zoom and holds back the polling thread's
        // preload until display finishes the texture upload and clears it.
        IntegrationController.processingRunning = true;
        IntegrationController.fitPending = false;
        // Clearing active makes the next display call delete and recreate the texture from the new
        // buffer.
        active = false;
		// Drops any frame selection left over from the previous image.
		IntegrationController.selectedFrame = null;
        
        ImageCanvas.imageName = imageName;
        ImageCanvas.imageOrientation = imageOrientation;
        ImageCanvas.dataBufferType = dataBufferType;
        ImageCanvas.imageSource = imageSource;
		
        // With the flip toggle off the image is drawn unrotated as orientation 1; with it on, the
        // stored orientation is applied.
        if (!AstroPixelProcessor.flipToggleBox.isSelected())
        {
            displayOrientation = 1;
        }
        else
        {
            displayOrientation = imageOrientation;
        }

        // A null image skips the upload, so imageLoaded and the refresh are left as they were and
        // active stays false.
        if (image != null)
        {
            // Load new data into the OpenGL texture
            uploadImageData(image);

            // Update the image reference for later use
            ImageCanvas.image = image;
            
            // Set only after uploadImageData has recorded the new dimensions and format.
            IntegrationController.imageLoaded = true;
            
            // Refresh the display
            SwingUtilities.invokeLater(new DisplayRefresh(this));
        }
    }
    
    /**
     * Makes the same orientation choice as loadImage, then either reuploads the current image and
     * queues a zoom reset, or clears the image state and posts a no-image status.
     */
    private void resetViewState()
    {
        // Reapplies the display orientation and reloads the current image, if any
        if (!AstroPixelProcessor.flipToggleBox.isSelected())
        {
            displayOrientation = 1;
        }
        else
        {
            displayOrientation = imageOrientation;
        }

        if (image != null)
        {
            // Same flag sequence as loadImage, so display treats this as a fresh upload and
            // recreates the texture.
            IntegrationController.processingRunning = true;
            IntegrationController.fitPending = false;
            active = false;
            uploadImageData(image);

            IntegrationController.imageLoaded = true;
            // ZoomResetTask runs later on the Swing thread, after the flags above are already set.
            SwingUtilities.invokeLater(new ZoomResetTask(this));
        }
        else
        {
            // With no image, both buffer and image are dropped and active is cleared, so display
            // draws nothing but the black clear.
            currentBuffer = null;
            image = null;
            active = false;

            SwingUtilities.invokeLater(new NoImageStatusTask(this));
        }
    }
    
    /**
     * Switches the drawn orientation between 1 and the image's stored orientation, moves the crop
     * and clip boxes along through applyTransform, then forces a layout rebuild via textureDirty.
     */
    public void toggleFit()
    {
        // From the unrotated view, switch to the stored orientation and map the crop boxes forward
        // into it.
        if (displayOrientation == 1)
        {
            displayOrientation = imageOrientation;
            applyTransform(imageOrientation, false);
        }
        else if (displayOrientation == imageOrientation && !AstroPixelProcessor.flipToggleBox.isSelected())
        {
            // Back to unrotated only when the flip toggle is off; with the toggle on neither
            // branch runs and the orientation is kept.
            displayOrientation = 1;
            // inverse is true, so the boxes are mapped back from the stored orientation to raw
            // image coordinates.
            applyTransform(imageOrientation, true);
        }
        // textureDirty makes the next display rerun updateLayout and updateProjection, which
        // matters because orientations 5 to 8 exchange the displayed width and height.
        IntegrationController.textureDirty = true;
        SwingUtilities.invokeLater(new ViewUpdateTask(this));
    }
    
    /**
     * Maps the crop regions, the crop box and the clip box between raw and oriented image
     * coordinates; currentTransform records which orientation they are in, so repeating the same
     * call leaves them alone.
     */
    private void applyTransform(int orientation, boolean inverse)
    {
		// Zero image dimensions leave everything untouched, including currentTransform.
		if (IntegrationController.imageWidth != 0 && IntegrationController.imageHeight != 0) {
            // Going back to raw coordinates is a no-op when the boxes are already raw, that is
            // when currentTransform is 1.
            if (inverse) {
                // Applying inverse
                if (IntegrationController.currentTransform == 1) {
                    return;
                }
                IntegrationController.currentTransform = 1;
            } else {
                // Applying normal transform
                if (IntegrationController.currentTransform == orientation) {
                    return;
                }
                // Forward mapping: the early return above makes a repeat call with the same
                // orientation leave the boxes alone.
                IntegrationController.currentTransform = orientation;
            }

            // ===== Build transform for orientation =====
			AffineTransform orientTx = ImageCanvas.buildOrientationTransform(
					orientation,
					IntegrationController.imageWidth,
					IntegrationController.imageHeight,
					inverse
			);
			// Each crop region is a double array whose entries 4 and 5 are the x bounds and 6 and
			// 7 the y bounds; both corners are mapped, re-sorted and written back into the same
			// array without rounding.
			if (IntegrationController.cropRegions != null) {
				// getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' = m00*x + m01*y + m02 and
				// y' = m10*x + m11*y + m12, the formula used below.
				double[] flatTx = new double[6];
				orientTx.getMatrix(flatTx);
				for (int cr = 0; cr < IntegrationController.cropRegions.size(); cr++) {
					double[] crop = (double[]) IntegrationController.cropRegions.get(cr);
					// Example for orientation 2 with width 100, where x' = 100 - x: bounds 10 and
					// 30 become 90 and 70, and the swap below restores the order 70 to 90.
					double cx0 = flatTx[0]*crop[4] + flatTx[2]*crop[6] + flatTx[4];
					double cy0 = flatTx[1]*crop[4] + flatTx[3]*crop[6] + flatTx[5];
					double cx1 = flatTx[0]*crop[5] + flatTx[2]*crop[7] + flatTx[4];
					double cy1 = flatTx[1]*crop[5] + flatTx[3]*crop[7] + flatTx[5];
					// Flips and rotations can reverse an axis, so min and max are re-sorted after
					// mapping.
					if (cx1 < cx0) { double t = cx0; cx0 = cx1; cx1 = t; }
					if (cy1 < cy0) { double t = cy0; cy0 = cy1; cy1 = t; }
					crop[4] = cx0; crop[5] = cx1;
					crop[6] = cy0; crop[7] = cy1;
				}
			}
			// The single crop box and the clip box move only when cropping is enabled and not
			// suppressed; otherwise they keep their old coordinates while currentTransform still
			// changes.
			if (!IntegrationController.suppressCrop && IntegrationController.cropEnabled) {
				double[] m = new double[6];
				orientTx.getMatrix(m);

				// Transform the two corners of the crop box from the current orientation to the new orientation
				double x0 = m[0] * IntegrationController.cropMinX + m[2] * IntegrationController.cropMinY + m[4];
				// Both corners go through the same affine formula as the crop regions.
				double y0 = m[1] * IntegrationController.cropMinX + m[3] * IntegrationController.cropMinY + m[5];
				// Example for orientation 6 on a 100 by 50 image, where x' = 50 - y and y' = x:
				// the corner (10, 5) maps to (45, 10).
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
				// Rounding, not truncation, snaps the mapped corners to whole pixels, so a value
				// of 44.9999 from floating rotation becomes 45.
				IntegrationController.cropMaxX = (int) Math.round(x1);
				IntegrationController.cropMinY = (int) Math.round(y0);
				IntegrationController.cropMaxY = (int) Math.round(y1);

				// Clipping rect uses the same math
				double cx0 = m[0] * IntegrationController.clipX1 + m[2] * IntegrationController.clipY1 + m[4];
				// The clip rectangle goes through the identical mapping, sorting and rounding as
				// the crop box, so both stay aligned in the new orientation.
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
				// Stored as int like the crop box.
				IntegrationController.clipX1 = (int) Math.round(cx0);
				IntegrationController.clipX2 = (int) Math.round(cx1);
				IntegrationController.clipY1 = (int) Math.round(cy0);
				IntegrationController.clipY2 = (int) Math.round(cy1);
			}
		}
    }
	
	// Static utility. Can be called from anywhere via ImageCanvas.buildOrientationTransform(...)
	public static AffineTransform buildOrientationTransform(int orientation, int width, int height, boolean inverse) {
		// Each call below concatenates onto tx, so for a point the last call applies first; the
		// cases map raw (x, y) to displayed coordinates for a width by height image.
		AffineTransform tx = new AffineTransform();
		// Out-of-range codes, including 0 and negatives, fall back to the identity.
		if (orientation < 1 || orientation > 8) {
			orientation = 1;
		}
		switch (orientation) {
			case 2: // Flip X
				// Result: x' = width - x with y unchanged; for width 100, x = 0 maps to 100.
				tx.scale(-1, 1);
				tx.translate(-width, 0);
				break;
			case 3: // Rotate 180
				// Result: x' = width - x and y' = height - y, a half turn that keeps the image in
				// the positive quadrant.
				tx.translate(width, height);
				tx.rotate(Math.PI);
				break;
			case 4: // Flip Y
				// Result: y' = height - y with x unchanged.
				tx.scale(1, -1);
				tx.translate(0, -height);
				break;
			case 5: // Rotate -90 + Flip X
				// The scale applies first, giving (-x, y), then the -90 degree turn gives (y, x):
				// a transpose that needs no translation.
				tx.rotate(-Math.PI / 2);
				tx.scale(-1, 1);
				break;
			case 6: // Rotate 90
				// Result: x' = height - y and y' = x; the output is height wide and width tall, so
				// on a 100 by 50 image (0, 0) maps to (50, 0).
				tx.translate(height, 0);
				tx.rotate(Math.PI / 2);
				break;
			case 7: { // Flip X + Rotate 270
				// Working back from the last call: the 270 degree turn gives (y, -x), the two
				// translations give (y - height, width - x), and the flip gives x' = height - y
				// and y' = width - x.
				tx.scale(-1, 1);
				tx.translate(-height, 0);
				tx.translate(0, width);
				tx.rotate(3 * Math.PI / 2);
				break;
			}
			case 8: // Rotate 270
				// Result: x' = y and y' = width - x; on a 100 by 50 image (0, 0) maps to (0, 100).
				tx.translate(0, width);
				tx.rotate(3 * Math.PI / 2);
				break;
			default: // 1 = identity
				// Do nothing
				break;
		}
		// The inverse takes displayed coordinates back to raw ones; every case above has
		// determinant 1 or -1, so inversion succeeds for them.
		if (inverse) {
			try {
				tx = tx.createInverse();
			} catch (NoninvertibleTransformException e) {
				// Keep the forward transform if it cannot be inverted
			}
		}
		// A new transform per call, so callers may modify it freely.
		return tx;
	}
    
    /**
     * Builds the canvas for the given capabilities, picks the profile path, registers itself for
     * mouse and GL events, resets the scroll bars and starts the polling thread; GL work itself
     * happens later in init and display.
     */
    public ImageCanvas(GLCapabilities capabilities)
    {
        super(capabilities);
        canvas = this;
        
        // GL4 is tested first, so a profile that reports several levels takes the highest one.
        if (AstroPixelProcessor.glProfile.isGL4())
        {
            // Log lines accumulate in a static string on AstroPixelProcessor.
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator(); 
            glProfileName = "isOpenGL4String";
        }
        else if (AstroPixelProcessor.glProfile.isGL3())
        {
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator(); 
            glProfileName = "isOpenGL3String";
        }
        else if (AstroPixelProcessor.glProfile.isGL2())
        {
            AstroPixelProcessor.logText += "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator(); 
            glProfileName = "isOpenGL2String";
        }
        
        // Read once; init picks the quad vertex set from it and display negates overlay y
        // coordinates when it is true.
        flipVertical = canvas.isGLOriented();
        
        // The canvas is not focusable, so keyboard focus goes to displayPane, which mouseEntered
        // focuses explicitly.
        this.setFocusable(false);
        
        // Starts at 1 by 1 until init or updateLayout asks for the real surface scale.
        glViewportScale = new float[2];
        glViewportScale[0] = 1f;
        glViewportScale[1] = 1f;
        // Registering itself as GL listener means the drawable calls this class's init, display,
        // reshape and dispose.
        canvas.addMouseListener(this);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);
		// The extra mouse handler is attached only when enabled; teardown removes it under the
		// same test.
		if (ImageMouseHandler.enabled) {
			canvas.addMouseListener(IntegrationController.imageMouseHandler);
			canvas.addMouseMotionListener(IntegrationController.imageMouseHandler);
		}
        active = false;
        canvas.setBackground(Color.BLACK);
        
        // Created here; teardown removes it from both bars and mouseDragged calls it directly.
        adjustmentListener = new ScrollBarListener(this);
        // Scroll bars start hidden with an empty range; updateLayout shows them once zoomFactor
        // exceeds 1.01.
        AstroPixelProcessor.glHorizontalBar.setVisible(false);
        AstroPixelProcessor.glVerticalBar.setVisible(false);
        AstroPixelProcessor.glHorizontalBar.setMinimum(0);
        AstroPixelProcessor.glHorizontalBar.setMaximum(0);
        AstroPixelProcessor.glVerticalBar.setMinimum(0);
        AstroPixelProcessor.glVerticalBar.setMaximum(0);
        
        clipLeft = false;
        
        // autoZoom enables zoom snapping in updateLayout and is one of the conditions for the
        // polling thread's preload.
        IntegrationController.autoZoom = true;
        IntegrationController.processingRunning = false;
        
        // Must be true before the thread starts, or run would exit immediately.
        running = true;
        
        // The thread executes run below and keeps a reference to this canvas until running is
        // cleared.
        new Thread(this).start();
    }
    
    /**
     * Arms the preload: run counts 50 ms ticks from initialDelay and fires once the count passes
     * 10, so beginPan(0) fires on about the twelfth tick, roughly 600 ms later, and a larger
     * initialDelay shortens the wait.
     */
    public void beginPan(int initialDelay)
    {
        // Both flags are set; run needs pendingPreload and pendingPreloadReady together before it
        // counts.
        pendingPreload = true;
        pendingDelay = initialDelay;
        pendingPreloadReady = true;
    }
    
    /**
     * Disarms a preload that has not fired yet; a task already submitted is not cancelled here,
     * cancelPreload does that.
     */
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
            // Interruptions are swallowed, so the thread simply polls again; only running going
            // false ends it.
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            { }
            
            // Counting runs only while no processing is active, autoZoom is on, an image exists
            // and a preload is armed; otherwise the counter holds its value.
            if (!IntegrationController.processingRunning && IntegrationController.autoZoom && image != null &&
                    pendingPreload && pendingPreloadReady)
            {
                // Worked count: starting from 0 the counter reads 11 on the twelfth tick, the
                // first value above 10.
                if (pendingDelay > 10)
                {

                    // Clears fitPending before scheduling, the same flag loadImage clears.
                    IntegrationController.fitPending = false;
                    schedulePreload();
                    
                    // Disarming after firing makes each beginPan produce at most one preload.
                    pendingPreloadReady = false;
                    pendingPreload = false;
                }
                // Also incremented on the tick that fires, which no longer matters once both flags
                // are cleared.
                pendingDelay++;
            }
        }
    }
	
    /**
     * Submits a new CometSearchTask when the mode is one of modeNames 0 to 4, cancelling an
     * unfinished one first, so at most one task is tracked in cometSearchTask at a time.
     */
    private void schedulePreload()
    {
        // modeNames[5] never schedules, and modes outside indexes 0 to 4 fail the known-mode test
        // below.
        if (!IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[5]))
        {
            boolean isKnownFilter = IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[0]) || 
                    IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[1]) ||
                    IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[2]) ||
                    IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3]) ||
                    IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4]);
            if (isKnownFilter)
            {
                // First run: no task yet, so one is created and submitted.
                if (IntegrationController.cometSearchTask == null)
                {
                    IntegrationController.cometSearchTask = new CometSearchTask();
                    IntegrationController.executor.submit(IntegrationController.cometSearchTask);

                }
                else if (IntegrationController.cometSearchTask != null)
                {
                    // A finished task is simply replaced by a new one.
                    if (IntegrationController.cometSearchTask.isDone())
                    {
                        IntegrationController.cometSearchTask = new CometSearchTask();
                        IntegrationController.executor.submit(IntegrationController.cometSearchTask);
                    }
                    else if (!IntegrationController.cometSearchTask.isDone())
                    {
                        // An unfinished task gets cancel(true), which may interrupt its thread,
                        // before a fresh task replaces it; the old one is not awaited.
                        IntegrationController.cometSearchTask.cancel(true);

                        IntegrationController.cometSearchTask = new CometSearchTask();
                        IntegrationController.executor.submit(IntegrationController.cometSearchTask);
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
        if (IntegrationController.cometSearchTask != null)
        {
            if (!IntegrationController.cometSearchTask.isDone())
            {
                // cancel(true) requests interruption; the field is cleared whether or not the task
                // had finished.
                IntegrationController.cometSearchTask.cancel(true);
            }
            IntegrationController.cometSearchTask = null;
        }
    }

    /**
     * Resets zoomFactor to 1 when scale-to-fit is selected or a reset was requested, then requests
     * a full rebuild and queues a repaint.
     */
    public void refreshZoomState()
    {
        // Zoom 1 means the fit scale; the empty branch below leaves zoomFactor unchanged when fit
        // is off.
        if (AstroPixelProcessor.scaleToFitToggle.isSelected())
        {
            IntegrationController.zoomFactor = 1;
        }
        else if (!AstroPixelProcessor.scaleToFitToggle.isSelected())
        {
        }
        
        // A one-shot request, consumed here regardless of the fit toggle.
        if (IntegrationController.resetZoomRequested)
        {
            IntegrationController.zoomFactor = 1;
            IntegrationController.resetZoomRequested = false;
        }
        
        // rebuildRequested makes display rerun updateLayout and updateProjection before drawing.
        IntegrationController.rebuildRequested = true;
        SwingUtilities.invokeLater(new CanvasRepaintTask(this));
    }
    
    /**
     * Recomputes every size-derived value from canvas size, raw image size, orientation and zoom:
     * scroll bar visibility and range, baseScale, snapped zoomFactor, displayed size, padding
     * offsets and pan extents. display calls it before updateProjection whenever a rebuild is due.
     */
    public void updateLayout()
	{
        // Surface scale is refreshed first because the canvas may now be on a display with a
        // different pixel density.
        this.updateSurfaceScale();
        // Out-of-range orientation codes fall back to 1 here, as in applyTransform.
        if (displayOrientation < 1 || displayOrientation > 8)
		{
			displayOrientation = 1;
		}

        // Horizontal and vertical scroll bar
		boolean needsRepaint = false;
        // Scroll bars appear above 1.01 rather than 1.0, so a zoom that rounds slightly above fit
        // does not show them.
        if (IntegrationController.zoomFactor > 1.01)
		{
            if (!AstroPixelProcessor.glHorizontalBar.isVisible())
			{
                AstroPixelProcessor.glHorizontalBar.setVisible(true);
                AstroPixelProcessor.glVerticalBar.setVisible(true);
				needsRepaint = true;
			}
		}
		else
		{
            if (AstroPixelProcessor.glHorizontalBar.isVisible())
			{
                AstroPixelProcessor.glHorizontalBar.setVisible(false);
                AstroPixelProcessor.glVerticalBar.setVisible(false);
				needsRepaint = true;
			}
		}
		
		// A repaint is queued only when visibility actually changed, since showing or hiding the
		// bars changes the layout around the canvas.
		if (needsRepaint)
		{
            SwingUtilities.invokeLater(new ViewRepaintTask(this));
		}

        // Logical AWT size; updateProjection multiplies it by glViewportScale for the device-pixel
        // viewport.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Orientations 1 to 4 keep the raw width across the screen; 5 to 8 turn the image a
        // quarter, so the else branch exchanges raw width and height.
        if (displayOrientation <= 4)
		{
            // Example: an 800 by 600 canvas and a 4000 by 3000 image give 0.2 and 0.2, so
            // baseScale is 0.2 and the whole image fits at zoomFactor 1.
            widthRatio = (double) canvasWidth / imageWidth2;
            heightRatio = (double) canvasHeight / imageHeight2;
            // The smaller ratio keeps both axes inside the canvas; a 1000 by 600 canvas with the
            // same image gives 0.25 and 0.2, so 0.2.
            baseScale = Math.min(widthRatio, heightRatio);
			
			// Normalize to the closest preset
            if (IntegrationController.autoZoom && (IntegrationController.zoomFactor < 0.99 | IntegrationController.zoomFactor > 1.01))
			{
				// Snapping runs only when autoZoom is on and zoomFactor is outside 0.99 to 1.01,
				// so the fit view itself is never snapped; the single | evaluates both
				// comparisons.
				int closestIndex = -1;
				double smallestError = Double.MAX_VALUE;
				for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
				{
                    // The effective zoom is compared with each preset by relative error, so 0.05
                    // off a 0.5 preset counts the same as 0.1 off a 1.0 preset.
                    double effectiveZoom = IntegrationController.zoomFactor * baseScale;
					double normalizedError = Math.abs((effectiveZoom - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
					if (normalizedError < smallestError)
					{
						smallestError = normalizedError;
						closestIndex = i;
					}
				}
				// closestIndex stays -1 only when zoomLevels is empty, in which case zoomFactor is
				// kept.
				if (closestIndex != -1)
				{
					double targetZoom = AstroPixelProcessor.zoomLevels[closestIndex];
                    // Example: baseScale 0.2 and zoomFactor 2.6 give 0.52; if 0.5 is the closest
                    // preset, zoomFactor becomes 2.5 and the on-screen scale is exactly 50
                    // percent.
                    IntegrationController.zoomFactor = targetZoom / baseScale;
				}
			}

            // For the 4000 by 3000 image at baseScale 0.2 and zoomFactor 2.5 this gives 2000 by
            // 1500 canvas pixels.
            scaledWidth = baseScale * IntegrationController.zoomFactor * imageWidth2;
            scaledHeight = baseScale * IntegrationController.zoomFactor * imageHeight2;
        }
        else
		{
            // Raw height is laid along the canvas width because a quarter turn exchanges the axes;
            // a 4000 by 3000 image in an 800 by 600 canvas gives 800/3000 and 600/4000, so
            // baseScale 0.15.
            widthRatio = (double) canvasWidth / imageHeight2;
            heightRatio = (double) canvasHeight / imageWidth2;
            baseScale = Math.min(widthRatio, heightRatio);
			
			// Same snapping as the unrotated branch, against the exchanged ratios.
			if (IntegrationController.autoZoom && (IntegrationController.zoomFactor < 0.99 | IntegrationController.zoomFactor > 1.01))
			{
				int closestIndex = -1;
				double smallestError = Double.MAX_VALUE;
				for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
				{
                    double effectiveZoom = IntegrationController.zoomFactor * baseScale;
					double normalizedError = Math.abs((effectiveZoom - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
					if (normalizedError < smallestError)
					{
						smallestError = normalizedError;
						closestIndex = i;
					}
				}
				if (closestIndex != -1)
				{
					double targetZoom = AstroPixelProcessor.zoomLevels[closestIndex];
                    IntegrationController.zoomFactor = targetZoom / baseScale;
				}
			}

            // Displayed width comes from the raw height and displayed height from the raw width,
            // matching the quarter turn.
            scaledWidth = baseScale * IntegrationController.zoomFactor * imageHeight2;
            scaledHeight = baseScale * IntegrationController.zoomFactor * imageWidth2;
        }
        
        // The percentage shown is baseScale times zoomFactor; 0.2 times 2.5 reads as 50 percent.
        IntegrationController.zoomText = "ZOOM: " + AstroPixelProcessor.zoomFormat.format(baseScale * IntegrationController.zoomFactor * 100) + "%";
        // Status refresh only when an image is active, the mouse is over the canvas and comet mode
        // is off; the single & still evaluates mouseInside.
        if (image != null && active & IntegrationController.mouseInside && !IntegrationController.cometMode)
        {
            SwingUtilities.invokeLater(new StatusUpdateTask(this));
        }
        // --- Dynamic scroll range handling ---
        imageWidth = (int) Math.ceil(scaledWidth);
        // Rounding up keeps the displayed size at least scaledWidth, so edge clamps and scroll
        // ranges do not fall a pixel short.
        imageHeight = (int) Math.ceil(scaledHeight);

        // Overflow in pixels: 2000 displayed in 800 gives 1200, the distance the view can scroll;
        // a negative value means padding instead.
        gridWidth = (imageWidth - canvasWidth);
        gridHeight = (imageHeight - canvasHeight);
		
		// Position scroll bars
        if (gridWidth > 0)
        {
            // Thumb size is the visible share of the overflow: 800/2000 of 1200 is 480, so the
            // maximum becomes 1680 and the scroll value runs 0 to 1200, one unit per overflow
            // pixel.
            int visibleX = (int) Math.floor((double)canvasWidth / imageWidth * gridWidth);
			
            AstroPixelProcessor.glHorizontalBar.setVisibleAmount(visibleX);
            AstroPixelProcessor.glHorizontalBar.setMaximum(gridWidth + visibleX);
        }
        else
        {
            // When the image fits, maximum 0 collapses the range.
            AstroPixelProcessor.glHorizontalBar.setMaximum(0);
        }
        
        if (gridHeight > 0)
        {
            // Same thumb sizing vertically: a 600-pixel canvas over 1500 displayed pixels gives
            // 900 overflow, a 360 thumb and maximum 1260.
            int visibleY = (int) Math.floor((double)canvasHeight / imageHeight * gridHeight);
            AstroPixelProcessor.glVerticalBar.setVisibleAmount(visibleY);
            AstroPixelProcessor.glVerticalBar.setMaximum(gridHeight + visibleY);
        }
        else
        {
            AstroPixelProcessor.glVerticalBar.setMaximum(0);
        }

        // scaleX is the factor by which the unit quad must stretch: 2000/800 = 2.5; below 1 it
        // shrinks the quad and leaves padding.
        scaleX = scaledWidth / canvasWidth;
        scaleY = scaledHeight / canvasHeight;
		
		// If canvas is taller than image, add vertical padding
        if (canvasHeight > imageHeight)
		{
            // Half the spare height centers the image: a 600-pixel canvas with 450 displayed
            // leaves 75 above and 75 below.
            offsetY = (int) (0.5 * (canvasHeight - imageHeight));
		}
		else
		{
			// Zero means no padding on this axis, which the pan and overlay code treat as the
			// scrollable case.
			offsetY = 0;
		}
        
        if (canvasWidth > imageWidth)
		{
            // Horizontal centering works the same way.
            offsetX = (int) (0.5 * (canvasWidth - imageWidth));
		}
		else
		{
			offsetX = 0;
		}
        
        // Signed centering offsets, negative when the image overflows; unlike offsetX and offsetY
        // they are not clamped to 0.
        double centerDx = 0.5 * (canvasWidth - imageWidth);
        double centerDy = 0.5 * (canvasHeight - imageHeight);
        
        // The extent formulas differ per profile because GL3 and GL4 pan the vertex quad while GL2
        // pans texture coordinates.
        if (glProfileName.equals("isOpenGL4String"))
        {
            // Expanding the next lines with deltaX_norm = -0.5*imageWidth/canvasWidth gives
            // extentX = (imageWidth/canvasWidth - 1)/scaleX, about 1 - 1/scaleX since imageWidth
            // is scaledWidth rounded up.
            double invScaleX = (-1.0 / scaleX);
            double invScaleY = (-1.0 / scaleY);
            // Scale and center delta by canvas size, not by image size
            double deltaX_norm = (centerDx - 0.5 * canvasWidth) / (double)canvasWidth;
            double deltaY_norm = (centerDy - 0.5 * canvasHeight) / (double)canvasHeight;

            // Example: scaleX 2.5 gives 0.6; shifting the quad 0.6 of its own units and scaling by
            // 2.5 moves it 1.5 in clip space, so its edge at 2.5 lands exactly on the viewport
            // edge at 1.
            extentX = invScaleX - 2.0 * deltaX_norm / scaleX;
            extentY = invScaleY - 2.0 * deltaY_norm / scaleY;
        }
        else if (glProfileName.equals("isOpenGL3String"))
        {
            // Same derivation as the GL4 branch, giving the same extents.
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
            // Half the GL3/GL4 value, about 0.5 - 0.5/scaleX, because in this profile the pan is a
            // texture-matrix translation and texture coordinates span 1 rather than 2; scaleX 2.5
            // gives 0.3.
            double invScaleX = (-1 / (2.0) / scaleX);
            double invScaleY = (-1 / (2.0) / scaleY);
            double deltaX_norm = (centerDx - 0.5 * canvasWidth) / (double)canvasWidth;
            double deltaY_norm = (centerDy - 0.5 * canvasHeight) / (double)canvasHeight;

            extentX = invScaleX - deltaX_norm / scaleX;
            extentY = invScaleY - deltaY_norm / scaleY;
        }
        
        // Restores a saved scroll position as a fraction of the new range, so a view half-way
        // across stays half-way after a zoom change; the request is consumed once applied.
        if (image != null && IntegrationController.scrollSyncPending)
        {
            // Restore previous scroll position
            int scrollValueX = (int) (IntegrationController.scrollFractionX * (AstroPixelProcessor.glHorizontalBar.getMaximum() - AstroPixelProcessor.glHorizontalBar.getVisibleAmount()));
            // Example: fraction 0.5 with maximum 1680 and thumb 480 sets the value to 600.
            AstroPixelProcessor.glHorizontalBar.setValue(scrollValueX);
            int scrollValueY = (int) (IntegrationController.scrollFractionY * (AstroPixelProcessor.glVerticalBar.getMaximum() - AstroPixelProcessor.glVerticalBar.getVisibleAmount()));
            AstroPixelProcessor.glVerticalBar.setValue(scrollValueY);
            IntegrationController.scrollSyncPending = false;
        }
    }
    
    /**
     * Sets the viewport and the scale-only transformMatrix for GL4, then runs applyTransform to
     * add orientation and pan; updateLayout must have run first so scaleX and scaleY are current.
     */
    private void updateProjection(GL4 gl)
    {
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth), Math.round(glViewportScale[1] * canvasHeight)); // Set viewport to window dimensions

        // For orientations 5 to 8 the rotation added afterwards exchanges the axes, so the quad is
        // scaled by scaleY along x and scaleX along y to end up the right shape on screen.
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
        // Combined with identity through MatrixOperations; applyTransform starts from this result.
        transformMatrix = MatrixOperations.multiplyTransposed(scaleMatrix, identityMatrix, false, false, false);
        // Resolves to the GL4 overload because gl is typed GL4.
        applyTransform(gl);

    }

    /**
     * GL3 twin of the GL4 method: same viewport, scale exchange and transformMatrix, then the GL3
     * applyTransform.
     */
    private void updateProjection(GL3 gl) {
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth),
                          Math.round(glViewportScale[1] * canvasHeight));
        if (displayOrientation <= 4) {
            scaleMatrix[0][0] = (float) scaleX;
            scaleMatrix[1][1] = (float) scaleY;
        }
        else {
            // Exchanged for orientations 5 to 8 exactly as in the GL4 version.
            scaleMatrix[0][0] = (float) this.scaleY;
            scaleMatrix[1][1] = (float) this.scaleX;
        }
        this.transformMatrix = MatrixOperations.multiplyTransposed(
                this.scaleMatrix, this.identityMatrix, false, false, false);
        applyTransform(gl);
    }

    /**
     * Fixed-function version: the scale goes into an orthographic projection instead of a matrix
     * uniform.
     */
    private void updateProjection(GL2 gl) {
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth),
                          Math.round(glViewportScale[1] * canvasHeight));
        // The matrix selected here gets glOrtho with bounds of plus or minus 1/scaleX and
        // 1/scaleY, which has the same effect on the -1..1 quad as scaleMatrix in the shader
        // paths.
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        // Example: scaleX 2.5 makes the visible x range -0.4..0.4, so the quad spanning -1..1
        // covers 2.5 viewport widths; no axis exchange happens here, since orientation lives in
        // the texture matrix.
        gl.glOrtho( - 1.0 / this.scaleX,  1.0 / this.scaleX, - 1.0 / this.scaleY,  1.0 / this.scaleY, - 1.0, 1.0);
        // The second matrix is reset to identity; applyTransform then switches to the texture
        // matrix for orientation and pan.
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();

        applyTransform(gl);
    }

    /**
     * Records the raster's size, pixel layout and texture format and wraps its data array for
     * upload; it issues no GL calls, so display performs the actual glTexImage2D once active is
     * false.
     */
    private void uploadImageData(BufferedImage image) {
        // Raw raster size goes both to the static fields used for layout and to the texture size
        // fields.
        imageWidth2 = image.getRaster().getWidth();
        imageHeight2 = image.getRaster().getHeight();
        this.textureWidth = image.getRaster().getWidth();
        this.textureHeight = image.getRaster().getHeight();
        bitsPerPixel = image.getColorModel().getPixelSize();
        colorComponentCount = image.getColorModel().getNumColorComponents();
        bufferDataType = image.getRaster().getDataBuffer().getDataType();
        bandCount = image.getRaster().getNumBands();
        // Cleared first, so a raster the switch does not handle leaves no stale buffer from the
        // previous image.
        currentBuffer = null;
        // Pick the GL texture format and type from the raster's data type and band count
        switch (bufferDataType) {
            // Data type 0 rasters are cast to DataBufferByte below, so this case expects byte
            // samples.
            case 0:
                // One band: GL2 gets one format code and GL3/GL4 another, and only the GL3/GL4
                // display paths add the red-to-gray swizzle for one-band textures.
                if (bandCount == 1) {
                    if (glProfileName.equals("isOpenGL4String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5121;
                    } else if (glProfileName.equals("isOpenGL3String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5121;
                    } else if (glProfileName.equals("isOpenGL2String")) {
                        this.internalFormat = 6409;
                        this.pixelFormat = 6409;
                        this.pixelType = 5121;
                    }
                    // ByteBuffer.wrap shares the raster's array without copying, so the upload
                    // reads the image data in place.
                    currentBuffer = ByteBuffer.wrap(
                            ((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                    // Bit-depth label only; the image size is prepended after the switch.
                    IntegrationController.statusText = "8bits";
                }
                else if (bandCount == 3) {
                    // Three bands use the same format code on every profile; with unpack alignment
                    // 1 from init, rows of 3-byte pixels need no padding.
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5121;
                    currentBuffer = ByteBuffer.wrap(
                            ((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "8bits";
                }
                break;
            // Data type 1 is read through DataBufferUShort, unsigned 16-bit samples.
            case 1:
                if (bandCount == 1) {
                    if (glProfileName.equals("isOpenGL4String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5123;
                    } else if (glProfileName.equals("isOpenGL3String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5123;
                    } else if (glProfileName.equals("isOpenGL2String")) {
                        this.internalFormat = 6409;
                        this.pixelFormat = 6409;
                        this.pixelType = 5123;
                    }
                    // ShortBuffer.wrap views the short array in place; unsigned values travel as
                    // raw bits, and the pixel type tells GL how to read them.
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferUShort)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "16bits";
                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5123;
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferUShort)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "16bits";
                }
                break;
            // Data type 2 is read through DataBufferShort, signed 16-bit samples, with its own
            // pixel type code.
            case 2:
                if (bandCount == 1) {
                    if (glProfileName.equals("isOpenGL4String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5122;
                    } else if (glProfileName.equals("isOpenGL3String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5122;
                    } else if (glProfileName.equals("isOpenGL2String")) {
                        this.internalFormat = 6409;
                        this.pixelFormat = 6409;
                        this.pixelType = 5122;
                    }
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferShort)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "16bits";

                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5122;
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferShort)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "16bits";
                }
                break;
            // Data type 3 sets nothing: currentBuffer stays null and the format fields keep their
            // previous values.
            case 3:
                break;
            // Data type 4 is read through DataBufferFloat, 32-bit float samples.
            case 4:
                if (bandCount == 1) {
                    if (glProfileName.equals("isOpenGL4String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5126;
                    } else if (glProfileName.equals("isOpenGL3String")) {
                        this.internalFormat = 6403;
                        this.pixelFormat = 6403;
                        this.pixelType = 5126;
                    } else if (glProfileName.equals("isOpenGL2String")) {
                        this.internalFormat = 6409;
                        this.pixelFormat = 6409;
                        this.pixelType = 5126;
                    }
                    // FloatBuffer.wrap shares the float array; values go up as stored, without
                    // rescaling here.
                    currentBuffer = FloatBuffer.wrap(
                            ((DataBufferFloat)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "32bits";
                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5126;
                    currentBuffer = FloatBuffer.wrap(
                            ((DataBufferFloat)image.getRaster().getDataBuffer()).getData());
                    IntegrationController.statusText = "32bits";
                }
                break;
        }
        // Produces text such as 4000x3000 16bits; for an unhandled raster the size is prefixed to
        // whatever statusText held before.
        IntegrationController.statusText = ImageCanvas.imageWidth2 + "x" + ImageCanvas.imageHeight2 + " " + IntegrationController.statusText;
    }

    /**
     * Only marks the layout stale; the recomputation waits for the next display call, which runs
     * with a current GL context.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        this.needsRebuild = true;
    }

    /**
     * Fills glViewportScale with device pixels per AWT pixel for both axes.
     */
    public void updateSurfaceScale() {
        getCurrentSurfaceScale(this.glViewportScale);
    }

    /**
     * Called by the drawable once a GL context exists: sets pixel alignment and clear color,
     * compiles and links the image and overlay shaders, creates vertex arrays, buffers and texture
     * names, and logs the maximum texture size; the GL2 path sets up fixed-function matrices
     * instead.
     */
    @Override
    public void init(GLAutoDrawable drawable) {

        // Branching on glProfileName keeps init consistent with the constructor's choice of
        // profile.
        if (glProfileName.equals("isOpenGL4String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();
            GL4 gl4 = drawable.getGL().getGL4();
            // The shading-language version is only logged on this path; GL4 always uses the 400
            // shader set.
            String version = gl4.glGetString(GL4.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL Shading Language Version: " + version + System.lineSeparator();
            String err = null;
            // Alignment 1 lets rows of any byte length upload and read back without padding, which
            // matters for one-band or RGB byte rows whose width is not a multiple of 4.
            gl4.glPixelStorei(GL4.GL_UNPACK_ALIGNMENT, 1);
            gl4.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
            // Clears once; the black clear color set next applies to every later clear in display.
            gl4.glClear(GL4.GL_STENCIL_BUFFER_BIT | GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            gl4.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            AstroPixelProcessor.logText += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            // The surface scale is needed before updateProjection sets the first viewport.
            updateSurfaceScale();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: using GL Shading Language Version: 4.00" + System.lineSeparator();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: create image Vertex and Fragment shaders..." + System.lineSeparator();
            // One loader compiles all four shaders of this profile.
            ShaderProgramLoader shaderProgramLoader = new ShaderProgramLoader();

            // Shader sources are loaded by file name; the 400 suffix marks the GL4 set.
            int textureVertexShader = shaderProgramLoader.compileShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int textureFragmentShader = shaderProgramLoader.compileShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);
            // get Shader log content
            String textureShaderVertexLog = shaderProgramLoader.getShaderLog(gl4, textureVertexShader);
            // Compile logs are appended to logText; the code goes on to link regardless of their
            // content.
            String textureShaderFragmentLog = shaderProgramLoader.getShaderLog(gl4, textureFragmentShader);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: Texture VertexShader log: " + System.lineSeparator() + textureShaderVertexLog + System.lineSeparator();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: Texture FragmentShader log: " + System.lineSeparator() + textureShaderFragmentLog + System.lineSeparator();
            // Create/Link ShaderProgram for the image
            imageProgram = shaderProgramLoader.linkProgram(gl4, textureVertexShader, textureFragmentShader);
            // ignore the returned Program log for this routine.
            shaderProgramLoader.getProgramLog(gl4, imageProgram);

            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
            // compile the Vertex and Fragment shader code
            int selboxVertexShader = shaderProgramLoader.compileShader(gl4, "vertexSelectbox400.shader", ShaderType.VertexShader);
            // Overlay shaders take position-only vertices, matching the single attribute display
            // sets up for vertexArrays element 1.
            int selboxFragmentShader = shaderProgramLoader.compileShader(gl4, "fragmentSelectbox400.shader", ShaderType.FragmentShader);
            // get Shader log content
            String selBoxShaderVertexLog = shaderProgramLoader.getShaderLog(gl4, selboxVertexShader);
            String selBoxShaderFragmentLog = shaderProgramLoader.getShaderLog(gl4, selboxFragmentShader);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: SelectBox VertexShader log: " + System.lineSeparator() + selBoxShaderVertexLog + System.lineSeparator();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: SelectBox FragmentShader log: " + System.lineSeparator() + selBoxShaderFragmentLog + System.lineSeparator();
            String selBoxShaderLog = null;
            String selboxProgramLog = null;
            // Create/Link ShaderProgram for the selection box
            lineProgram = shaderProgramLoader.linkProgram(gl4, selboxVertexShader, selboxFragmentShader);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: creating buffers..." + System.lineSeparator();
            // Names for both vertex arrays, the element buffer, both vertex buffers and two
            // textures are created here and released in dispose.
            gl4.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glGenBuffers(dummyBuffer.capacity(), dummyBuffer);
            gl4.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
            gl4.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

            gl4.glBindVertexArray(vertexArrays.get(0)); // VAO for the image

            // Binding the vertex buffer while vertex array 0 is bound records the attribute layout
            // below in that vertex array.
            gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
            // flippedQuadVertices inverts v, so the texture comes out the right way up on a
            // surface with the opposite orientation.
            if (flipVertical) {
                FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, (flippedQuadVertices.length * Float.BYTES), quadVertexBuffer, GL4.GL_STATIC_DRAW);
            } else {
                FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(quadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, (quadVertices.length * Float.BYTES), quadVertexBuffer, GL4.GL_STATIC_DRAW);
            }

            // The stride is 4 floats, 16 bytes: attribute 0 reads x, y at offset 0 and attribute 1
            // reads u, v at offset 8 bytes.
            gl4.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
            gl4.glEnableVertexAttribArray(0);
            gl4.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
            gl4.glEnableVertexAttribArray(1);

            // The element buffer binding is stored in the vertex array, so later draws with vertex
            // array 0 find quadIndices.
            gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
            IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
            gl4.glBufferData(GL4.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL4.GL_STATIC_DRAW);

            // Rebuilds the quarter-turn matrices from their angle fields before the first draw.
            updateRotationMatrix();

            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // The maximum texture size is written into element 0 of
            // IntegrationController.lastRowIndexes and logged from there; a raster larger than it
            // cannot be uploaded as a single texture.
            gl4.glGetIntegerv(GL4.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();

        } else if (glProfileName.equals("isOpenGL3String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL3 panel" + System.lineSeparator();
            GL3 gl3 = drawable.getGL().getGL3();

            // Parsing expects the version string to start with digit, dot, digit, as in 3.30,
            // giving major 3 from the first character and minor 3 from the third.
            String version = gl3.glGetString(GL3.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL Shading Language Version: " + version + System.lineSeparator();

            // Only one character is taken, so a two-digit major version would be read as its first
            // digit.
            String major = version.trim().substring(0,1);
            try {
                glMajorVersion = Integer.parseInt(major);
            } catch (java.lang.NumberFormatException exc) {
                glMajorVersion = 1; // to be sure it is set as one
            }
            // The third character: for 1.30 this yields 3, making major 1 and minor 3, which
            // selects the 130 shaders below.
            String minor = version.trim().substring(2, 3);
            try {
                glMinorVersion = Integer.parseInt(minor);
            } catch (java.lang.NumberFormatException exc) {
                glMinorVersion = 1; // to be sure it is set as one
            }
            String err = null;
            gl3.glPixelStorei(GL3.GL_UNPACK_ALIGNMENT, 1);
            gl3.glPixelStorei(GL3.GL_PACK_ALIGNMENT, 1);

            gl3.glClear(GL3.GL_STENCIL_BUFFER_BIT | GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
            gl3.glClearColor(0f, 0f, 0f, 1f);
            AstroPixelProcessor.logText += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: create image Vertex and Fragment shaders..." + System.lineSeparator();
            ShaderProgramLoader shaderProgramLoader = new ShaderProgramLoader();
            // 3.3 or newer uses the 330 shaders; anything lower, including a parse that fell back
            // to 1 and 1, uses the 130 set.
            if ((glMajorVersion == 3 && glMinorVersion >= 3) || glMajorVersion > 3) {
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int textureVertexShader = shaderProgramLoader.compileShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
                // Same compile, log and link sequence as the GL4 path, with the 330 shader files.
                int textureFragmentShader = shaderProgramLoader.compileShader(gl3, "fragmentTexture330.shader", ShaderType.FragmentShader);
                // get Shader log content
                String textureShaderVertexLog = shaderProgramLoader.getShaderLog(gl3, textureVertexShader);
                String textureShaderFragmentLog = shaderProgramLoader.getShaderLog(gl3, textureFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + textureShaderVertexLog + System.lineSeparator();
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + textureShaderFragmentLog + System.lineSeparator();
                // Create/Link ShaderProgram for the image
                imageProgram = shaderProgramLoader.linkProgram(gl3, textureVertexShader, textureFragmentShader);
                // ignore the returned Program log for this routine.
                shaderProgramLoader.getProgramLog(gl3, imageProgram);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int selboxVertexShader = shaderProgramLoader.compileShader(gl3, "vertexSelectbox330.shader", ShaderType.VertexShader);
                int selboxFragmentShader = shaderProgramLoader.compileShader(gl3, "fragmentSelectbox330.shader", ShaderType.FragmentShader);

                // get Shader log content
                String selBoxShaderVertexLog = shaderProgramLoader.getShaderLog(gl3, selboxVertexShader);
                String selBoxShaderFragmentLog = shaderProgramLoader.getShaderLog(gl3, selboxFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + selBoxShaderVertexLog + System.lineSeparator();
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + selBoxShaderFragmentLog + System.lineSeparator();
                String selBoxShaderLog = null;
                String selboxProgramLog = null;
                // Create/Link ShaderProgram for the selection box
                lineProgram = shaderProgramLoader.linkProgram(gl3, selboxVertexShader, selboxFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                // Vertex array, buffer and texture name creation identical to the GL4 path,
                // through the GL3 interface.
                gl3.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
                gl3.glGenBuffers(dummyBuffer.capacity(), dummyBuffer);
                gl3.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
                gl3.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

                gl3.glBindVertexArray(vertexArrays.get(0)); // VAO for the image

                gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(0));
                // Quad vertex choice follows flipVertical as in GL4.
                if (flipVertical) {
                    FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                    gl3.glBufferData(GL3.GL_ARRAY_BUFFER, (flippedQuadVertices.length * Float.BYTES), quadVertexBuffer, GL3.GL_STATIC_DRAW);
                } else {
                    FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(quadVertices);
                    gl3.glBufferData(GL3.GL_ARRAY_BUFFER, (quadVertices.length * Float.BYTES), quadVertexBuffer, GL3.GL_STATIC_DRAW);
                }

                // Same 16-byte stride layout as GL4: position at offset 0, texture coordinates at
                // offset 8.
                gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
                gl3.glEnableVertexAttribArray(1);

                gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
                IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL3.GL_STATIC_DRAW);

                updateRotationMatrix();

                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                // Texture size limit stored and logged through the same array slot as the GL4
                // path.
                gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();

            } else {
                // The 130 shaders serve GL3 contexts that report a shading language older than
                // 3.30.
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int textureVertexShader = shaderProgramLoader.compileShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
                // Everything after the shader files mirrors the 330 branch.
                int textureFragmentShader = shaderProgramLoader.compileShader(gl3, "fragmentTexture130.shader", ShaderType.FragmentShader);
                // get Shader log content
                String textureShaderVertexLog = shaderProgramLoader.getShaderLog(gl3, textureVertexShader);
                String textureShaderFragmentLog = shaderProgramLoader.getShaderLog(gl3, textureFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + textureShaderVertexLog + System.lineSeparator();
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + textureShaderFragmentLog + System.lineSeparator();
                // Create/Link ShaderProgram for the image
                imageProgram = shaderProgramLoader.linkProgram(gl3, textureVertexShader, textureFragmentShader);
                // ignore the returned Program log for this routine.
                shaderProgramLoader.getProgramLog(gl3, imageProgram);

                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int selboxVertexShader = shaderProgramLoader.compileShader(gl3, "vertexSelectbox130.shader", ShaderType.VertexShader);
                int selboxFragmentShader = shaderProgramLoader.compileShader(gl3, "fragmentSelectbox130.shader", ShaderType.FragmentShader);
                // get Shader log content
                String selBoxShaderVertexLog = shaderProgramLoader.getShaderLog(gl3, selboxVertexShader);
                String selBoxShaderFragmentLog = shaderProgramLoader.getShaderLog(gl3, selboxFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + selBoxShaderVertexLog + System.lineSeparator();
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + selBoxShaderFragmentLog + System.lineSeparator();
                String selBoxShaderLog = null;
                String selboxProgramLog = null;
                // Create/Link ShaderProgram for the selection box
                lineProgram = shaderProgramLoader.linkProgram(gl3, selboxVertexShader, selboxFragmentShader);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                // Identical object creation, so display uses the same names whichever shader set
                // was chosen.
                gl3.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
                gl3.glGenBuffers(dummyBuffer.capacity(), dummyBuffer);
                gl3.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
                gl3.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

                gl3.glBindVertexArray(vertexArrays.get(0)); // VAO for the image

                gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(0));
                if (flipVertical) {
                    FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                    gl3.glBufferData(GL3.GL_ARRAY_BUFFER, (flippedQuadVertices.length * Float.BYTES), quadVertexBuffer, GL3.GL_STATIC_DRAW);
                } else {
                    FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(quadVertices);
                    gl3.glBufferData(GL3.GL_ARRAY_BUFFER, (quadVertices.length * Float.BYTES), quadVertexBuffer, GL3.GL_STATIC_DRAW);
                }
                // Attribute layout identical to the other branches: two floats of position, two of
                // texture coordinates.
                gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
                gl3.glEnableVertexAttribArray(1);

                gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
                IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL3.GL_STATIC_DRAW);

                updateRotationMatrix();

                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                // Logs the limit as the other branches do.
                gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();
            }

        } else if (glProfileName.equals("isOpenGL2String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL2 panel" + System.lineSeparator();
            // GL2 path: no shaders, vertex arrays or vertex buffers; display draws the quad and
            // overlays with immediate-mode calls.
            GL2 gl2 = drawable.getGL().getGL2();
            // Same alignment reason as GL4: unpadded rows of any width upload correctly.
            gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            gl2.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

            gl2.glClear(GL2.GL_STENCIL_BUFFER_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl2.glClearColor(0f, 0f, 0f, 1f);
            // Fixed-function texturing must be enabled explicitly; display enables it again before
            // each quad draw.
            gl2.glEnable(GL2.GL_TEXTURE_2D);
            // Only texture names are generated here, and dispose deletes only these for GL2.
            gl2.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
            AstroPixelProcessor.logText += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: setting projection matrices..." + System.lineSeparator();
            // All three fixed-function matrices start as identity; updateProjection and
            // applyTransform fill them later.
            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glLoadIdentity();
            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glLoadIdentity();
            gl2.glMatrixMode(GL2.GL_TEXTURE);
            gl2.glLoadIdentity();
            // The GL2 drawing path does not read these matrices; its orientation comes from
            // glRotatef in applyTransform.
            updateRotationMatrix();

            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
            // Limit query as in the other profiles.
            gl2.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();
        }
    }

    /**
     * Releases the GL objects created in init and drops the texture source buffer; the drawable
     * calls it on shutdown and teardown calls it directly.
     */
    @Override
    public void dispose(GLAutoDrawable drawable) {
        // Only the buffer reference is dropped; ImageCanvas.image is left for teardown to hand
        // back.
        ImageCanvas.currentBuffer = null;
        if (glProfileName.equals("isOpenGL4String")) {
            GL4 gl4 = drawable.getGL().getGL4();
            gl4.glClear(GL4.GL_STENCIL_BUFFER_BIT | GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            // Texture, vertex-array and buffer names are deleted in one call each, using the same
            // counts they were created with.
            gl4.glDeleteTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
            gl4.glDeleteVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glDeleteBuffers(vertexBuffers.capacity(), vertexBuffers);
            gl4.glDeleteBuffers(dummyBuffer.capacity(), dummyBuffer);
        } else if (glProfileName.equals("isOpenGL3String")) {
            GL3 gl3 = drawable.getGL().getGL3();
            gl3.glClear(GL3.GL_STENCIL_BUFFER_BIT | GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
            gl3.glDeleteTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
            gl3.glDeleteVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl3.glDeleteBuffers(vertexBuffers.capacity(), vertexBuffers);
            gl3.glDeleteBuffers(dummyBuffer.capacity(), dummyBuffer);
        } else if (glProfileName.equals("isOpenGL2String")) {
            GL2 gl2 = drawable.getGL().getGL2();
            // GL2 only created textures, so only those are deleted.
            gl2.glClear(GL2.GL_STENCIL_BUFFER_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl2.glDeleteTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
        }
    }

    /**
     * Recovers from a failed texture upload by detaching the canvas held in
     * IntegrationController.imageCanvas from its listeners and scroll bars, disposing its GL
     * objects, and asking ImageViewers to show the same image again.
     */
    private static void teardown(GLAutoDrawable drawable){

        // Scroll positions are saved first, while the bars still exist.
        AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.glHorizontalBar.getValue();
        AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.glVerticalBar.getValue();
        // Removing every listener stops the old canvas from reacting to mouse or GL events once it
        // is replaced.
        IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeGLEventListener(IntegrationController.imageCanvas);
        if (ImageMouseHandler.enabled) {
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler); // remove listeners.
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler); // remove listeners.
        }
        // The adjustment listener is detached before the static scroll-bar references are cleared,
        // since removal needs the bar objects.
        AstroPixelProcessor.glHorizontalBar.removeAdjustmentListener(adjustmentListener);
        AstroPixelProcessor.glVerticalBar.removeAdjustmentListener(adjustmentListener);
        // The static scroll-bar fields are null from this point on.
        AstroPixelProcessor.glHorizontalBar = null;
        AstroPixelProcessor.glVerticalBar = null;
        ImageCanvas.adjustmentListener = null;
        // Frees GL objects through the dispose method above.
        IntegrationController.imageCanvas.dispose(drawable);
        // The image is moved into a local before the field is cleared, so showImage still receives
        // it while ImageCanvas.image is null.
        BufferedImage tmpImage = ImageCanvas.image;
        ImageCanvas.image = null;
        // Passes the metadata saved by loadImage, so the image reappears with the same
        // orientation, name, buffer type and source.
        ImageViewers.showImage(tmpImage, ImageCanvas.imageOrientation, ImageCanvas.imageName, ImageCanvas.dataBufferType, ImageCanvas.imageSource);
        tmpImage = null;
    }


	/**
	 * Draws one frame: clears, rebuilds layout and projection when flagged, uploads the texture
	 * when active is false, draws the oriented and panned image quad, then one overlay chosen from
	 * live selection, remembered rectangle, star-match boxes, or circle with cross hairs. The GL4,
	 * GL3 and GL2 branches follow the same sequence.
	 */
	@Override
	public void display(GLAutoDrawable drawable) {
		if (glProfileName.equals("isOpenGL4String")) {
			// A paused frame issues no GL calls at all, not even the clear.
			if (!IntegrationController.paused) {
				GL4 gl = drawable.getGL().getGL4();
				// Reading the error flag discards any error left from earlier calls, so the checks
				// after the upload see only their own errors.
				gl.glGetError();
				  	
			    // Cleared every frame; with no image and active false this black clear is all that
			    // is drawn.
			    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
			    // The single | evaluates both sides; the frame draws when there is a buffer to
			    // upload or an already uploaded texture to show.
			    if (ImageCanvas.currentBuffer != null | active) {
			    	
			    	// Any of four triggers rebuilds: a resize, an explicit request, a pending
			    	// upload with active false, or textureDirty from toggleFit; all three flags
			    	// are cleared afterwards.
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	// updateLayout runs before updateProjection, so the projection is
				    	// built from freshly derived values.
				    	updateLayout();
				    	updateProjection(gl);
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
				        applyTransform(gl);
			    	}
					  
					// Upload path, run on the first frame after loadImage or resetViewState; the
					// old texture name is deleted and a new one generated so no stale storage
					// survives.
					if (active == false) {
						gl.glDeleteTextures(scrollPosBuffer.capacity(),scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

						// Binding the new name makes the following texture calls target it.
						gl.glBindTexture(GL4.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						
						// Clears the error flag right before the upload, so the check below
						// attributes an error to glTexImage2D.
						gl.glGetError();
						// Uses the format, type and size recorded by uploadImageData; since active
						// is false here, the outer test guarantees currentBuffer is non-null.
						gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						if ((glError = gl.glGetError()) != 0) {
							// Code 1285 is reported as out of memory and any other code
							// generically; either way teardown runs and the frame ends without
							// drawing.
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Mipmaps are needed because the minification filter set below samples
						// between mip levels when the image is shown smaller than its pixel size.
						gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
						// Mipmap generation gets the same error check and teardown handling as the
						// upload.
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError + System.lineSeparator());
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Linear mipmap filtering smooths downscaled views, while nearest
						// magnification keeps each image pixel a sharp block when zoomed in.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
						// Clamping keeps edge samples from wrapping to the opposite side of the
						// image.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

						// GRAYSCALE SWIZZLE in GL4
						if (bandCount == 1) {
							// One-band textures hold the value in red; copying red into green and
							// blue with alpha 1 renders them as gray instead of red.
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
						}
						
						// Set only after a successful upload, so the next frame goes straight to
						// drawing.
						active = true;
						// Releases the processing flag set by loadImage, which re-enables clicks,
						// wheel zoom and the preload thread.
						IntegrationController.processingRunning = false;
						IntegrationController.viewChanged = false;
						// Unbinds after setup; the draw below binds the texture again on the
						// chosen unit.
						gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
					}
					  
			        // Image program first; the overlays switch to lineProgram afterwards.
			        gl.glUseProgram(imageProgram);
			        gl.glActiveTexture(GL2.GL_TEXTURE0 + scrollFactorY);
			        gl.glBindTexture(GL2.GL_TEXTURE_2D, scrollPosBuffer.get(0));
			        // Uniform locations are looked up by name each frame rather than cached.
			        gl.glUniform1i(gl.glGetUniformLocation(imageProgram, "tex"), scrollFactorY);
			        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
			        
			        // Refreshes glMatrixFlat from finalMatrix, which applyTransform or the rebuild
			        // above has just set.
			        flattenFinalMatrix();
			        // The "false" argument means no transpose, so flattenFinalMatrix has to fill
			        // glMatrixFlat in column-major order.
			        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrixFlat, 0);
			    	  
			        // Attribute pointers are set again each frame although vertex array 0 recorded
			        // them in init; the overlay branch binds vertex array 1 after this.
			        gl.glBindVertexArray(vertexArrays.get(0));
			        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
			        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
			        gl.glEnableVertexAttribArray(0);
			        gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
			        gl.glEnableVertexAttribArray(1);
			        				        
			        // Element buffer holding quadIndices; the offset 0 given to glDrawElements
			        // refers to it.
			        gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
			        // Six indices draw the two triangles of the image quad.
			        gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
			        
			        // Looked up on lineProgram before it is bound; glUniform3f later applies to
			        // whichever program is current, which is lineProgram in every branch below.
			        int colorUniformAddress = gl.glGetUniformLocation(lineProgram, "inputColor");

			        // DRAW LINE: live selection rectangle, remembered for later frames
			        if (IntegrationController.referenceMarkers != null & !IntegrationController.matchesMode) {	
			        	// Live selection branch, taken when reference markers exist outside match
			        	// mode: the current selection is copied to the prev fields, which the
			        	// other branches redraw from, and rectangleReady enables that redraw.
			        	IntegrationController.prevX1 = IntegrationController.selLeft;
			        	IntegrationController.prevX2 = IntegrationController.selRight;
			        	IntegrationController.prevY1 = IntegrationController.selTop;
			        	IntegrationController.prevY2 = IntegrationController.selBottom;
			        	IntegrationController.rectangleReady = true;
			        	
			        	// Image pixels to displayed pixels: a selection edge at x 1000 with
			        	// baseScale 0.2 and zoomFactor 2.5 lands at 500.
			        	IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);
			        	
			        	// Keeps the right edge on the displayed image: a position at or beyond
			        	// imageWidth past the left padding is pulled back to the last pixel,
			        	// imageWidth + offsetX - 1.
			        	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        		IntegrationController.rectRight = imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        		IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        	}
			        	
			        	// A pan only exists when zoomed past 1.0001 and only on an axis with no
			        	// padding.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			// panStartX/extentX runs from -1 to 1, so the shift is at most
			        			// half the overflow either way: with 1200 overflow and the pan at
			        			// its extent, 600 pixels.
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.rectLeft -= shiftX;
			        			IntegrationController.rectRight -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			// Vertical shift computed the same way from panStartY, extentY and
			        			// gridHeight.
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.rectTop -= shiftY;
			        			IntegrationController.rectBottom -= shiftY;
			        		}
			        	}
			        	
			        	// Displayed pixels to clip space: pixel 0 maps to -scaleX and scaledWidth
			        	// to +scaleX, the span of the stretched quad; at scaleX 2.5 and 2000 wide,
			        	// pixel 1500 maps to 1.25.
			        	IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        	// Clamping to -1..1 pins an off-screen edge to the viewport border, so a
			        	// partly visible rectangle is drawn along the border instead of vanishing.
			        	if (IntegrationController.rectLeft < -1.0) {
			        		IntegrationController.rectLeft = -1.0f;
			        	}else if (IntegrationController.rectLeft > 1.0) {
			        		IntegrationController.rectLeft = 1.0f;
			        	}
			        	if (IntegrationController.rectRight > 1.0) {
			        		IntegrationController.rectRight = 1.0f;
			        	}else if (IntegrationController.rectRight < -1.0) {
			        		IntegrationController.rectRight = -1.0f;
			        	}
			        	if (IntegrationController.rectTop < -1.0) {
			        		IntegrationController.rectTop = -1.0f;
			        	}else if (IntegrationController.rectTop > 1.0) {
			        		IntegrationController.rectTop = 1.0f;
			        	}
			        	if (IntegrationController.rectBottom > 1.0) {
			        		IntegrationController.rectBottom = 1.0f;
			        	}else if (IntegrationController.rectBottom < -1.0) {
			        		IntegrationController.rectBottom = -1.0f;
			        	}
			    		    		    		
			    		// Outline lines are 2 units wide.
			    		gl.glLineWidth(2.0f);
			    		// Polygon mode goes to lines for the outline and back to fill afterwards,
			    		// so the next frame's image quad is filled.
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			    		// Four corners as x, y pairs in loop order; a line loop closes the fourth
			    		// edge back to the first corner.
			    		lineVertices = new float[8];
			    		// With flipVertical set every y is negated and top and bottom trade
			    		// places, matching the flipped quad.
			    		if (flipVertical) {
			    			lineVertices[0] = IntegrationController.rectLeft;
			    			lineVertices[1] = -IntegrationController.rectBottom;
			    			lineVertices[2] = IntegrationController.rectRight;
			    			lineVertices[3] = -IntegrationController.rectBottom;
			    			lineVertices[4] = IntegrationController.rectRight;
			    			lineVertices[5] = -IntegrationController.rectTop;
			    			lineVertices[6] = IntegrationController.rectLeft;
			    			lineVertices[7] = -IntegrationController.rectTop;
			    		}else {
			    			lineVertices[0] = IntegrationController.rectLeft;
			    			lineVertices[1] = IntegrationController.rectTop;
			    			lineVertices[2] = IntegrationController.rectRight;
			    			lineVertices[3] = IntegrationController.rectTop;
			    			lineVertices[4] = IntegrationController.rectRight;
			    			lineVertices[5] = IntegrationController.rectBottom;
			    			lineVertices[6] = IntegrationController.rectLeft;
			    			lineVertices[7] = IntegrationController.rectBottom;
						}
			    		
			    		gl.glUseProgram(lineProgram);
			    		// Vertex array 1 and buffer 1 carry overlay vertices; the pointer set
			    		// below gives them a 2-float stride and no texture coordinates.
			    		gl.glBindVertexArray(vertexArrays.get(1));
			    		gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			    		FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			    		// glBufferData replaces the whole buffer each frame with the new vertices.
			    		gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			    		gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			    		gl.glEnableVertexAttribArray(0);

			    		// Set color and draw line
			    		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			    		// Four vertices drawn as one closed loop give the green rectangle outline.
			    		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);

			    		// Reset polygon mode
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
			    		
			        }else if (!IntegrationController.rectangleHidden && !IntegrationController.matchesMode && IntegrationController.rectangleReady
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFrameRow != -1
			        			&& ((String) IntegrationController.frameRows[IntegrationController.selectedFrameRow][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		// Remembered-rectangle branch, drawn only when the selected frame
			        		// row's type column contains frameTypes[0]; the stored prev
			        		// coordinates take the same pixel, pan and clip-space steps as the
			        		// live rectangle.
			        		IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
			        		
			        		// Right and bottom edges clamped to the displayed image, as for the
			        		// live selection.
			        		if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        			IntegrationController.rectRight = imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        			IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        		}
			        		
			        		// Pan shift as in the live branch, only while zoomed and unpadded.
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.rectLeft -= shiftX;
			        				IntegrationController.rectRight -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.rectTop -= shiftY;
			        				IntegrationController.rectBottom -= shiftY;
			        			}
			        		}
			        		
			        		// Clip-space conversion including the scaleX and scaleY factor,
			        		// matching the stretched GL4 quad.
			        		IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		// Edges clamped to the viewport border as before.
			        		if (IntegrationController.rectLeft < -1.0) {
			        			IntegrationController.rectLeft = -1.0f;
			        		}else if (IntegrationController.rectLeft > 1.0) {
			        			IntegrationController.rectLeft = 1.0f;
			        		}
			        		if (IntegrationController.rectRight > 1.0) {
			        			IntegrationController.rectRight = 1.0f;
			        		}else if (IntegrationController.rectRight < -1.0) {
			        			IntegrationController.rectRight = -1.0f;
			        		}
			        		if (IntegrationController.rectTop < -1.0) {
			        			IntegrationController.rectTop = -1.0f;
			        		}else if (IntegrationController.rectTop > 1.0) {
			        			IntegrationController.rectTop = 1.0f;
			        		}
			        		if (IntegrationController.rectBottom > 1.0) {
			        			IntegrationController.rectBottom = 1.0f;
			        		}else if (IntegrationController.rectBottom < -1.0) {
			        			IntegrationController.rectBottom = -1.0f;
			        		}
			        		
			        		// Same green outline draw as the live branch, one line loop.
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = -IntegrationController.rectBottom;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = -IntegrationController.rectBottom;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = -IntegrationController.rectTop;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = -IntegrationController.rectTop;
			        		}else {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = IntegrationController.rectTop;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = IntegrationController.rectTop;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = IntegrationController.rectBottom;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = IntegrationController.rectBottom;
			        		}
			        		
			        		// Overlay program and buffers are rebound because the image draw left
			        		// vertex array 0 and imageProgram current.
			        		gl.glUseProgram(lineProgram);
			        		gl.glBindVertexArray(vertexArrays.get(1));
			        		gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        		FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        		gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        		gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        		gl.glEnableVertexAttribArray(0);
			        		
			        		// Set color and draw line
			        		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);
			        		
			        		// Reset polygon mode
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        	}
			        }else if (!IntegrationController.circleHighlight && (!IntegrationController.rectangleHidden || IntegrationController.matchesMode || !IntegrationController.rectangleReady)) {
	
			        	// Match-mode branch with reference markers: one box per matched star plus
			        	// the selection rectangle, packed into one array of 8 floats per box and
			        	// drawn as one loop per box.
			        	if (IntegrationController.referenceMarkers != null & IntegrationController.matchesMode) {
			        		// Star boxes plus the selection rectangle in one buffer
			        		lineVertices = new float[8 * IntegrationController.matchList.size() + 8];
			        		// Colors have one row more than matchList for the selection rectangle,
			        		// which goes last and is set to green.
			        		lineColors = new float[IntegrationController.matchList.size() + 1][3];
			        		
			        		// k indexes vertex floats and l color rows; both advance once per
			        		// star.
			        		int k = 0;
			        		int l = 0;
			        		
					    	if (IntegrationController.matchList != null) {
						        for (int i = 0; i < IntegrationController.matchList.size(); i++) {
						            // Each entry is a double array: 4 to 7 are left, right, top
						            // and bottom in image pixels, 8 selects the color, and 0 to 3
						            // receive the clip-space box.
						            double[] star = (double[]) IntegrationController.matchList.get(i);
						            // The int cast truncates the displayed position toward zero,
						            // so 52.9 becomes 52.
						            IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		// Box edges clamped to the displayed image, as for the
						    		// rectangle.
						    		if (IntegrationController.markerRight - offsetX >= imageWidth) {
						    			IntegrationController.markerRight = imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.markerBottom - offsetY >= imageHeight) {
						            	IntegrationController.markerBottom = imageHeight + offsetY - 1;
						            }
						            
						            // Per-star pan shift, identical to the rectangle's.
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.markerLeft -= shiftX;
							    			IntegrationController.markerRight -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.markerTop -= shiftY;
						    				IntegrationController.markerBottom -= shiftY;
						    			}
						    		}
									 
						            // Clip-space conversion with the same formula as the
						            // rectangle.
						            IntegrationController.markerLeft = (float) (scaleX * 2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerTop = (float) (scaleY * 2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.markerRight = (float) (scaleX * 2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerBottom = (float) (scaleY * 2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									// Clamped to the viewport border.
									if (IntegrationController.markerLeft < -1.0) {
										IntegrationController.markerLeft = -1.0f;
									}else if (IntegrationController.markerLeft > 1.0) {
										IntegrationController.markerLeft = 1.0f;
									}
									if (IntegrationController.markerRight > 1.0) {
										IntegrationController.markerRight = 1.0f;
									}else if (IntegrationController.markerRight < -1.0) {
										IntegrationController.markerRight = -1.0f;
									}
									if (IntegrationController.markerTop < -1.0) {
										IntegrationController.markerTop = -1.0f;
									}else if (IntegrationController.markerTop > 1.0) {	
										IntegrationController.markerTop = 1.0f;
									}
									if (IntegrationController.markerBottom > 1.0) {
										IntegrationController.markerBottom = 1.0f;
									}else if (IntegrationController.markerBottom < -1.0) {
										IntegrationController.markerBottom = -1.0f;
									}
									
									// The clip-space box is written back into the list entry
									// itself, overwriting entries 0 to 3 on every frame.
									star[0] = IntegrationController.markerLeft;
									star[1] = IntegrationController.markerTop;
									star[2] = IntegrationController.markerRight;
									star[3] = IntegrationController.markerBottom;

									// Four corners per star appended at k, with y negated when
									// flipVertical is set.
									if (flipVertical) {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerTop;
										
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerTop;
									}else {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerTop;
									
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerTop;
									
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerBottom;
									
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerBottom;
									}

									// star[8] above 2 gives red, above 1 up to 2 yellow, and 1 or
									// less green; a NaN matches none and its row keeps the 0,0,0
									// it was created with.
									if (star[8] > 2.0) {
										lineColors[l][0] = 1;
										lineColors[l][1] = 0;
										lineColors[l][2] = 0;
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										lineColors[l][0] = 1;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									} else if (star[8] <= 1.0) {							
										lineColors[l][0] = 0;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									}
									
									l++;
								}
						    }
					        
							// The selection rectangle takes the last slot, starting at float index
							// size*8; with 3 stars that is index 24.
							int currentStarListLength = IntegrationController.matchList.size();
							
							// Selection coordinates take the same pixel, clamp, pan and clip-space
							// steps as the stars.
							IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);

							if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
								IntegrationController.rectRight = imageWidth + offsetX - 1;
							}
							if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
								IntegrationController.rectBottom = imageHeight + offsetY - 1;
							}
				    		
				    		// Rectangle pan shift, the same as for the stars.
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.rectLeft -= shiftX;
					    			IntegrationController.rectRight -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.rectTop -= shiftY;
				    				IntegrationController.rectBottom -= shiftY;
				    			}
				    		}
							
				    		// Rectangle to clip space.
				    		IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		// Rectangle clamped to the viewport.
				    		if (IntegrationController.rectLeft < -1.0) {
				    			IntegrationController.rectLeft = -1.0f;
				    		}else if (IntegrationController.rectLeft > 1.0) {
				    			IntegrationController.rectLeft = 1.0f;
				    		}
				    		if (IntegrationController.rectRight > 1.0) {
				    			IntegrationController.rectRight = 1.0f;
				    		}else if (IntegrationController.rectRight < -1.0) {
				    			IntegrationController.rectRight = -1.0f;
				    		}
				    		if (IntegrationController.rectTop < -1.0) {
				    			IntegrationController.rectTop = -1.0f;
				    		}else if (IntegrationController.rectTop > 1.0) {
				    			IntegrationController.rectTop = 1.0f;
				    		}
				    		if (IntegrationController.rectBottom > 1.0) {
				    			IntegrationController.rectBottom = 1.0f;
				    		}else if (IntegrationController.rectBottom < -1.0) {
				    			IntegrationController.rectBottom = -1.0f;
				    		}
							
							// Rectangle corners written into the slot after the last star.
							if (flipVertical) {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 1] = -IntegrationController.rectBottom;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 3] = -IntegrationController.rectBottom;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 5] = -IntegrationController.rectTop;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 7] = -IntegrationController.rectTop;
							}else {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 1] = IntegrationController.rectTop;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 3] = IntegrationController.rectTop;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 5] = IntegrationController.rectBottom;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 7] = IntegrationController.rectBottom;
							}
							
							// The rectangle's color row is green.
							lineColors[currentStarListLength][0] = 0;
							lineColors[currentStarListLength][1] = 1;
							lineColors[currentStarListLength][2] = 0;						
				      	
					        // All boxes go up in a single buffer upload.
					        gl.glUseProgram(lineProgram);
					      	gl.glBindVertexArray(vertexArrays.get(1));
					      	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
					      	// Create buffer and upload lineVertices to VBO
						    FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);				        
					        gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
					        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
					        gl.glEnableVertexAttribArray(0);				        
		
					        gl.glLineWidth(2.0f);
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
					        // Set color and draw line
					        for (int i = 0; i < IntegrationController.matchList.size() + 1; i++) {
					        	// One draw per box: box i uses vertices 4i to 4i+3 with its own
					        	// color, so with 3 stars the rectangle is the fourth loop,
					        	// starting at vertex 12.
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }else if (IntegrationController.referenceMarkers == null && IntegrationController.matchesMode) {
			        		// Match mode without reference markers: star boxes only, no selection
			        		// rectangle, so both arrays are sized exactly to matchList.
			        		lineVertices = new float[8 * IntegrationController.matchList.size()];
			        		lineColors = new float[IntegrationController.matchList.size()][3];
					    	// Counters as in the branch above, one step per star.
					    	int k = 0;
			        		int l = 0;
					    	if (IntegrationController.matchList != null) {
				            	for (int i = 0; i < IntegrationController.matchList.size(); i++) {
									// Same per-star fields and steps as the branch above.
									double[] star = (double[]) IntegrationController.matchList.get(i);
									// Truncated displayed-pixel edges.
									IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
									
						    		// Box edges clamped to the displayed image.
						    		if (IntegrationController.markerRight - offsetX >= imageWidth) {
						    			IntegrationController.markerRight = imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.markerBottom - offsetY >= imageHeight) {
						            	IntegrationController.markerBottom = imageHeight + offsetY - 1;
						            }
						            
						            // Pan shift for the box.
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.markerLeft -= shiftX;
							    			IntegrationController.markerRight -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.markerTop -= shiftY;
						    				IntegrationController.markerBottom -= shiftY;
						    			}
						    		}
									 
						            // Box converted to clip space.
						            IntegrationController.markerLeft = (float) (scaleX * 2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerTop = (float) (scaleY * 2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.markerRight = (float) (scaleX * 2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerBottom = (float) (scaleY * 2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									// Box clamped to the viewport.
									if (IntegrationController.markerLeft < -1.0) {
										IntegrationController.markerLeft = -1.0f;
									}else if (IntegrationController.markerLeft > 1.0) {
										IntegrationController.markerLeft = 1.0f;
									}
									if (IntegrationController.markerRight > 1.0) {
										IntegrationController.markerRight = 1.0f;
									}else if (IntegrationController.markerRight < -1.0) {
										IntegrationController.markerRight = -1.0f;
									}
									if (IntegrationController.markerTop < -1.0) {
										IntegrationController.markerTop = -1.0f;
									}else if (IntegrationController.markerTop > 1.0) {	
										IntegrationController.markerTop = 1.0f;
									}
									if (IntegrationController.markerBottom > 1.0) {
										IntegrationController.markerBottom = 1.0f;
									}else if (IntegrationController.markerBottom < -1.0) {
										IntegrationController.markerBottom = -1.0f;
									}
									
									// The clip-space box is written back into the entry.
									star[0] = IntegrationController.markerLeft;
									star[1] = IntegrationController.markerTop;
									star[2] = IntegrationController.markerRight;
									star[3] = IntegrationController.markerBottom;

									// Corners appended at k, y negated when flipped.
									if (flipVertical) {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerTop;
										
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerTop;
									}else {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerTop;

										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerTop;

										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerBottom;

										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerBottom;
									}
									
									// The same three-color thresholds on star[8].
									if (star[8] > 2.0) {
										lineColors[l][0] = 1;
										lineColors[l][1] = 0;
										lineColors[l][2] = 0;
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										lineColors[l][0] = 1;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									} else if (star[8] <= 1.0) {							
										lineColors[l][0] = 0;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									}
									
									l++;
								}
						    }
					      	
					        // Upload and line setup as in the other branches.
					        gl.glUseProgram(lineProgram);
					      	gl.glBindVertexArray(vertexArrays.get(1));
					      	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
					      	// Create buffer and upload lineVertices to VBO
						    FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
					        gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
					        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
					        gl.glEnableVertexAttribArray(0);
					        
					        gl.glLineWidth(2.0f);
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
					        // Set color and draw line
					        for (int i = 0; i < IntegrationController.matchList.size(); i++) {
					        	// The loop count equals matchList.size(), one box each, with no
					        	// rectangle appended.
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        	// Fallback branch: starts from the remembered prev rectangle; when
			        	// circleHighlight and circleOverlay are both set it becomes the basis for
			        	// a circle, otherwise it is drawn as a green rectangle.
			        	IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
			        	
			        	// Right and bottom edges clamped to the displayed image.
			        	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        		IntegrationController.rectRight = imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        		IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        	}
			        	
			        	// Pan shift in displayed pixels.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.rectLeft -= shiftX;
			        			IntegrationController.rectRight -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.rectTop -= shiftY;
			        			IntegrationController.rectBottom -= shiftY;
			        		}
			        	}
			        	
			        	// The radius is 0.66 of the rectangle width in displayed pixels, taken
			        	// after the pan shift and before clip-space conversion; a 100-pixel-wide
			        	// rectangle gives 66.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        	}
			        	
			        	// Rectangle to clip space; the cross hairs below are built from these
			        	// values.
			        	IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	
			        	// Circle construction: center from the RegistrationPanel fields, then 1000
			        	// points around it, each point taking the same clamp, pan and clip-space
			        	// steps as the rectangle.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		// The circle center comes from the two RegistrationPanel fields, scaled
			        		// like any other image-pixel position.
			        		IntegrationController.circleCenterX = (float) ((float) RegistrationPanel.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		// The center y uses the same pixel scaling as x.
			        		IntegrationController.circleCenterY = (float) ((float) RegistrationPanel.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		// 1000 points stored as x, y pairs, 2000 floats.
			        		IntegrationController.circlePoints = new float[2000];
			        		// theta advances one thousandth of a full turn per point, so the 1000
			        		// points go all the way round.
			        		for (int i = 0; i < 1000; i++) {
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			// Offsets are in displayed pixels on both axes, and the conversion
			        			// divides each axis by its own canvas size, so the circle stays
			        			// round on screen even in a non-square canvas.
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));
			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
			        			
			        			// Each point gets the right and bottom edge clamp.
			        			if (IntegrationController.circlePoints[i * 2 + 0] - offsetX >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = imageWidth + offsetX - 1;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] - offsetY >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = imageHeight + offsetY - 1;
			        			}
			        			
			        			// Pan shift applied per point.
			        			if (IntegrationController.zoomFactor > 1.0001) {
			        				float shiftX = 0f, shiftY = 0f;
			        				if (offsetX == 0) {
			        					shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        					IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0] - shiftX;
			        				}
			        				if (offsetY == 0) {
			        					shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        					IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1] - shiftY;
			        				}
			        			}
			        			
			        			// Point converted to clip space.
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (scaleX * 2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (scaleY * 2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        			
			        			// Points clamped to the viewport, so off-screen parts of the
			        			// circle flatten onto the border.
			        			if (IntegrationController.circlePoints[i * 2 + 0] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 0] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = 1.0f;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 1] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = 1.0f;
			        			}
			        		}
			        		
			        		// The center gets the same clamp, pan and conversion as the points,
			        		// after the loop.
			        		if (IntegrationController.circleCenterX - offsetX >= imageWidth) {
			        			IntegrationController.circleCenterX = imageWidth + offsetX - 1;
			        		}
			        		if (IntegrationController.circleCenterY - offsetY >= imageHeight) {
			        			IntegrationController.circleCenterY = imageHeight + offsetY - 1;
			        		}
			        		
			        		// Center pan shift.
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.circleCenterX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.circleCenterY -= shiftY;
			        			}
			        		}
			        		
			        		// Center converted to clip space.
			        		IntegrationController.circleCenterX = (float) (scaleX * 2.0 * ((IntegrationController.circleCenterX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.circleCenterY = (float) (scaleY * 2.0 * ((IntegrationController.circleCenterY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		// Cross-hair ends extend the clip-space rectangle by half its size on
			        		// each side: a rectangle from -0.1 to 0.1 gives arms from -0.2 to 0.2;
			        		// they use the rectangle before its own clamp below.
			        		IntegrationController.circleLeft = IntegrationController.rectLeft - 0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        		IntegrationController.circleRight = IntegrationController.rectRight + 0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        		IntegrationController.circleTop = IntegrationController.rectTop - 0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop);
			        		IntegrationController.circleBottom = IntegrationController.rectBottom + 0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop);
			        		
			        		// Center and cross-hair ends clamped to the viewport.
			        		if (IntegrationController.circleCenterX < -1.0) {
			        			IntegrationController.circleCenterX = -1.0f;
			        		}else if (IntegrationController.circleCenterX > 1.0) {
			        			IntegrationController.circleCenterX = 1.0f;
			        		}
			        		if (IntegrationController.circleCenterY < -1.0) {
			        			IntegrationController.circleCenterY = -1.0f;
			        		}else if (IntegrationController.circleCenterY > 1.0) {
			        			IntegrationController.circleCenterY = 1.0f;
			        		}
			        		if (IntegrationController.circleLeft < -1.0) {
			        			IntegrationController.circleLeft = -1.0f;
			        		}else if (IntegrationController.circleLeft > 1.0) {
			        			IntegrationController.circleLeft = 1.0f;
			        		}
			        		if (IntegrationController.circleRight > 1.0) {
			        			IntegrationController.circleRight = 1.0f;
			        		}else if (IntegrationController.circleRight < -1.0) {
			        			IntegrationController.circleRight = -1.0f;
			        		}
			        		if (IntegrationController.circleTop < -1.0) {
			        			IntegrationController.circleTop = -1.0f;
			        		}else if (IntegrationController.circleTop > 1.0) {
			        			IntegrationController.circleTop = 1.0f;
			        		}
			        		if (IntegrationController.circleBottom > 1.0) {
			        			IntegrationController.circleBottom = 1.0f;
			        		}else if (IntegrationController.circleBottom < -1.0) {
			        			IntegrationController.circleBottom = -1.0f;
			        		}
			        	}
			        	
			        	// The rectangle clamp comes after the cross hairs were derived from it.
			        	if (IntegrationController.rectLeft < -1.0) {
			        		IntegrationController.rectLeft = -1.0f;
			        	}else if (IntegrationController.rectLeft > 1.0) {
			        		IntegrationController.rectLeft = 1.0f;
			        	}
			        	if (IntegrationController.rectRight > 1.0) {
			        		IntegrationController.rectRight = 1.0f;
			        	}else if (IntegrationController.rectRight < -1.0) {
			        		IntegrationController.rectRight = -1.0f;
			        	}
			        	if (IntegrationController.rectTop < -1.0) {
			        		IntegrationController.rectTop = -1.0f;
			        	}else if (IntegrationController.rectTop > 1.0) {
			        		IntegrationController.rectTop = 1.0f;
			        	}
			        	if (IntegrationController.rectBottom > 1.0) {
			        		IntegrationController.rectBottom = 1.0f;
			        	}else if (IntegrationController.rectBottom < -1.0) {
			        		IntegrationController.rectBottom = -1.0f;
			        	}
			        	
			        	// Line width and polygon mode set for whichever outline follows.
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	
			        	// 2008 floats: 1000 circle points as pairs, then two 2-point segments, one
			        	// vertical and one horizontal through the center.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		lineVertices = new float[2000 + 8]; // circle points + line points
			        		// Circle point y values are negated when flipVertical is set, as are
			        		// the cross-hair y values.
			        		if (flipVertical) {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = -IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			// Vertical cross hair from circleTop to circleBottom at the center
			        			// x.
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = -IntegrationController.circleTop;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = -IntegrationController.circleBottom;
			        			// Horizontal cross hair from circleLeft to circleRight at the
			        			// center y.
			        			lineVertices[2004] = IntegrationController.circleLeft;
			        			lineVertices[2005] = -IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.circleRight;
			        			lineVertices[2007] = -IntegrationController.circleCenterY;
			        		}else {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			// Unflipped cross hairs at indexes 2000 to 2007.
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = IntegrationController.circleTop;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = IntegrationController.circleBottom;
			        			lineVertices[2004] = IntegrationController.circleLeft;
			        			lineVertices[2005] = IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.circleRight;
			        			lineVertices[2007] = IntegrationController.circleCenterY;
			        		}
			        	}else {
			        		// Plain rectangle: 8 floats in loop order.
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = -IntegrationController.rectBottom;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = -IntegrationController.rectBottom;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = -IntegrationController.rectTop;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = -IntegrationController.rectTop;
			        		}else {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = IntegrationController.rectTop;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = IntegrationController.rectTop;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = IntegrationController.rectBottom;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = IntegrationController.rectBottom;
			        		}
			        	}
			        	
			        	// Upload and draw setup as in the other overlay branches.
			        	gl.glUseProgram(lineProgram);
			        	gl.glBindVertexArray(vertexArrays.get(1));
			        	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        	// Create buffer and upload lineVertices to VBO
			        	FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        	gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        	gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        	gl.glEnableVertexAttribArray(0);
			        	
			        	// Magenta for the circle and its cross hairs, green for the rectangle.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		gl.glUniform3f(colorUniformAddress, 1.0f, 0.0f, 1.0f);
			        		// Circle, then the two cross-hair segments
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 1000);
			        		// A two-vertex line loop draws a single segment, since closing it
			        		// retraces the same line.
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1000, 2);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1002, 2);
			        	}else {
			        		// Rectangle outline in green.
			        		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);
			        	}
			        	// Reset polygon mode
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        }
			    }
				// Reads and discards any error raised during drawing, so the next frame's upload
				// check starts clean.
				gl.glGetError();
			}
		} else if (glProfileName.equals("isOpenGL3String")) {
			// GL3 frame: the same sequence as GL4 through the GL3 interface.
			if (!IntegrationController.paused) {
				GL3 gl = drawable.getGL().getGL3();
				// Discards earlier errors before this frame's checks.
				gl.glGetError();
				  
				// GL4 constant names supply values shared by all profiles here.
				gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
				// Draws when there is a buffer to upload or a texture already uploaded.
				if (ImageCanvas.currentBuffer != null | active) {
			    	// Rebuild on resize, request, pending upload or textureDirty, as in the GL4
			    	// branch.
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	updateLayout();
				    	updateProjection(gl);
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
			    		applyTransform(gl);
			    	}

					// Texture re-creation on the first frame after a new image.
					if (active == false) {
						gl.glDeleteTextures(scrollPosBuffer.capacity(),scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
						
						gl.glBindTexture(GL4.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						
						// Error flag cleared right before the upload.
						gl.glGetError();
						// Upload with the recorded format, type and size.
						gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						// Upload failures tear the viewer down and end the frame.
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						
						// Mipmaps for the linear mipmap minification filter.
						gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
						// Same failure handling after mipmap generation.
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Smooth when shrunk, blocky when enlarged, clamped at the edges.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

						// Grayscale swizzle
						if (bandCount == 1) {
							// Gray swizzle for one-band images, as in GL4.
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
						}
						
						// Upload complete, so later frames skip this block.
						active = true;
						// Processing flag released for clicks, wheel and preload.
						IntegrationController.processingRunning = false;
						IntegrationController.viewChanged = false;
						gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
					}

					// Image program, texture unit and sampler set up as in GL4.
					gl.glUseProgram(imageProgram);
					gl.glActiveTexture(GL2.GL_TEXTURE0 + scrollFactorY);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, scrollPosBuffer.get(0));
					gl.glUniform1i(gl.glGetUniformLocation(imageProgram, "tex"), scrollFactorY);
					int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
					
					// Matrix flattened to column order for the uniform.
					flattenFinalMatrix();
					gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrixFlat, 0);

					// Quad vertex array and attributes rebound each frame.
					gl.glBindVertexArray(vertexArrays.get(0));
					gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
					gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
					gl.glEnableVertexAttribArray(0);
					gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
					gl.glEnableVertexAttribArray(1);

					gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
					// Two triangles of the image quad.
					gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
					
					// Overlay color location taken from lineProgram.
					int colorUniformAddress = gl.glGetUniformLocation(lineProgram, "inputColor");

					// DRAW LINE: live selection rectangle, remembered for later frames
			        if (IntegrationController.referenceMarkers != null & !IntegrationController.matchesMode) {	
			        	// Live selection stored in the prev fields and marked ready for later
			        	// redraws.
			        	IntegrationController.prevX1 = IntegrationController.selLeft;
			        	IntegrationController.prevX2 = IntegrationController.selRight;
			        	IntegrationController.prevY1 = IntegrationController.selTop;
			        	IntegrationController.prevY2 = IntegrationController.selBottom;
			        	IntegrationController.rectangleReady = true;
			        	
			        	// Image pixels scaled to displayed pixels.
			        	IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);
			        	
			        	// Right and bottom edges clamped to the displayed image.
			        	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        		IntegrationController.rectRight = imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        		IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        	}
			        	
			        	// Pan shift subtracted only while zoomed and unpadded.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.rectLeft -= shiftX;
			        			IntegrationController.rectRight -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.rectTop -= shiftY;
			        			IntegrationController.rectBottom -= shiftY;
			        		}
			        	}
			        	
			        	// Clip space, spanning plus or minus scaleX across the image.
			        	IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        	// Viewport clamp.
			        	if (IntegrationController.rectLeft < -1.0) {
			        		IntegrationController.rectLeft = -1.0f;
			        	}else if (IntegrationController.rectLeft > 1.0) {
			        		IntegrationController.rectLeft = 1.0f;
			        	}
			        	if (IntegrationController.rectRight > 1.0) {
			        		IntegrationController.rectRight = 1.0f;
			        	}else if (IntegrationController.rectRight < -1.0) {
			        		IntegrationController.rectRight = -1.0f;
			        	}
			        	if (IntegrationController.rectTop < -1.0) {
			        		IntegrationController.rectTop = -1.0f;
			        	}else if (IntegrationController.rectTop > 1.0) {
			        		IntegrationController.rectTop = 1.0f;
			        	}
			        	if (IntegrationController.rectBottom > 1.0) {
			        		IntegrationController.rectBottom = 1.0f;
			        	}else if (IntegrationController.rectBottom < -1.0) {
			        		IntegrationController.rectBottom = -1.0f;
			        	}
			    		    		    		
			    		// Outline drawn in line polygon mode.
			    		gl.glLineWidth(2.0f);
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			    		// Corner order top-left, top-right, bottom-right, bottom-left before any
			    		// flip.
			    		lineVertices = new float[8];
			    		if (flipVertical) {
			    			lineVertices[0] = IntegrationController.rectLeft;
			    			lineVertices[1] = -IntegrationController.rectBottom;
			    			lineVertices[2] = IntegrationController.rectRight;
			    			lineVertices[3] = -IntegrationController.rectBottom;
			    			lineVertices[4] = IntegrationController.rectRight;
			    			lineVertices[5] = -IntegrationController.rectTop;
			    			lineVertices[6] = IntegrationController.rectLeft;
			    			lineVertices[7] = -IntegrationController.rectTop;
			    		}else {
			    			lineVertices[0] = IntegrationController.rectLeft;
			    			lineVertices[1] = IntegrationController.rectTop;
			    			lineVertices[2] = IntegrationController.rectRight;
			    			lineVertices[3] = IntegrationController.rectTop;
			    			lineVertices[4] = IntegrationController.rectRight;
			    			lineVertices[5] = IntegrationController.rectBottom;
			    			lineVertices[6] = IntegrationController.rectLeft;
			    			lineVertices[7] = IntegrationController.rectBottom;
						}
			    		
			    		// Overlay program and vertex array 1.
			    		gl.glUseProgram(lineProgram);
			    		gl.glBindVertexArray(vertexArrays.get(1));
			    		gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			    		// New buffer contents each frame.
			    		FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			    		gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			    		gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			    		gl.glEnableVertexAttribArray(0);

			    		// Set color and draw line
			    		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			    		// Green loop of four vertices.
			    		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);

			    		// Reset polygon mode
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
			    		
			        }else if (!IntegrationController.rectangleHidden && !IntegrationController.matchesMode && IntegrationController.rectangleReady
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFrameRow != -1
			        			&& ((String) IntegrationController.frameRows[IntegrationController.selectedFrameRow][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		// Remembered rectangle for a selected frame row whose type contains
			        		// frameTypes[0].
			        		IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
			        		
			        		// Edge clamp on the remembered rectangle.
			        		if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        			IntegrationController.rectRight = imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        			IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        		}
			        		
			        		// Pan shift.
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.rectLeft -= shiftX;
			        				IntegrationController.rectRight -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.rectTop -= shiftY;
			        				IntegrationController.rectBottom -= shiftY;
			        			}
			        		}
			        		
			        		// Clip-space conversion.
			        		IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		// Viewport clamp.
			        		if (IntegrationController.rectLeft < -1.0) {
			        			IntegrationController.rectLeft = -1.0f;
			        		}else if (IntegrationController.rectLeft > 1.0) {
			        			IntegrationController.rectLeft = 1.0f;
			        		}
			        		if (IntegrationController.rectRight > 1.0) {
			        			IntegrationController.rectRight = 1.0f;
			        		}else if (IntegrationController.rectRight < -1.0) {
			        			IntegrationController.rectRight = -1.0f;
			        		}
			        		if (IntegrationController.rectTop < -1.0) {
			        			IntegrationController.rectTop = -1.0f;
			        		}else if (IntegrationController.rectTop > 1.0) {
			        			IntegrationController.rectTop = 1.0f;
			        		}
			        		if (IntegrationController.rectBottom > 1.0) {
			        			IntegrationController.rectBottom = 1.0f;
			        		}else if (IntegrationController.rectBottom < -1.0) {
			        			IntegrationController.rectBottom = -1.0f;
			        		}
			        		
			        		// Outline draw in line mode.
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = -IntegrationController.rectBottom;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = -IntegrationController.rectBottom;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = -IntegrationController.rectTop;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = -IntegrationController.rectTop;
			        		}else {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = IntegrationController.rectTop;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = IntegrationController.rectTop;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = IntegrationController.rectBottom;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = IntegrationController.rectBottom;
			        		}
			        		
			        		// Overlay program and buffer.
			        		gl.glUseProgram(lineProgram);
			        		gl.glBindVertexArray(vertexArrays.get(1));
			        		gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        		FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        		gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        		gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        		gl.glEnableVertexAttribArray(0);
			        		
			        		// Set color and draw line
			        		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			        		// Green loop.
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);
			        		
			        		// Reset polygon mode
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        	}
			        }else if (!IntegrationController.circleHighlight && (!IntegrationController.rectangleHidden || IntegrationController.matchesMode || !IntegrationController.rectangleReady)) {
	
			        	// Match mode with markers: star boxes then the selection rectangle in one
			        	// buffer.
			        	if (IntegrationController.referenceMarkers != null & IntegrationController.matchesMode) {
			        		// Star boxes plus the selection rectangle in one buffer
			        		lineVertices = new float[8 * IntegrationController.matchList.size() + 8];
			        		// One color row per star plus the rectangle.
			        		lineColors = new float[IntegrationController.matchList.size() + 1][3];
			        		
					    	// Here the counters are declared inside the null test, which gives the
					    	// same result as the GL4 branch.
					    	if (IntegrationController.matchList != null) {
					    		int k = 0;
					    		int l = 0;
					    		
						        for (int i = 0; i < IntegrationController.matchList.size(); i++) {
						            // Entries 4 to 7 hold the image-pixel box and 8 the color key.
						            double[] star = (double[]) IntegrationController.matchList.get(i);
						            // Truncated to whole displayed pixels.
						            IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		// Edge clamp.
						    		if (IntegrationController.markerRight - offsetX >= imageWidth) {
						    			IntegrationController.markerRight = imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.markerBottom - offsetY >= imageHeight) {
						            	IntegrationController.markerBottom = imageHeight + offsetY - 1;
						            }
						            
						            // Pan shift.
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.markerLeft -= shiftX;
							    			IntegrationController.markerRight -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.markerTop -= shiftY;
						    				IntegrationController.markerBottom -= shiftY;
						    			}
						    		}
									 
						            // Clip space.
						            IntegrationController.markerLeft = (float) (scaleX * 2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerTop = (float) (scaleY * 2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.markerRight = (float) (scaleX * 2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerBottom = (float) (scaleY * 2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									// Viewport clamp.
									if (IntegrationController.markerLeft < -1.0) {
										IntegrationController.markerLeft = -1.0f;
									}else if (IntegrationController.markerLeft > 1.0) {
										IntegrationController.markerLeft = 1.0f;
									}
									if (IntegrationController.markerRight > 1.0) {
										IntegrationController.markerRight = 1.0f;
									}else if (IntegrationController.markerRight < -1.0) {
										IntegrationController.markerRight = -1.0f;
									}
									if (IntegrationController.markerTop < -1.0) {
										IntegrationController.markerTop = -1.0f;
									}else if (IntegrationController.markerTop > 1.0) {	
										IntegrationController.markerTop = 1.0f;
									}
									if (IntegrationController.markerBottom > 1.0) {
										IntegrationController.markerBottom = 1.0f;
									}else if (IntegrationController.markerBottom < -1.0) {
										IntegrationController.markerBottom = -1.0f;
									}
									
									// Clip-space box stored back into the entry.
									star[0] = IntegrationController.markerLeft;
									star[1] = IntegrationController.markerTop;
									star[2] = IntegrationController.markerRight;
									star[3] = IntegrationController.markerBottom;

									// Corners appended, y negated when flipped.
									if (flipVertical) {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerTop;
										
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerTop;
									}else {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerTop;
									
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerTop;
									
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerBottom;
									
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerBottom;
									}

									// Red above 2, yellow above 1 up to 2, green at 1 or below.
									if (star[8] > 2.0) {
										lineColors[l][0] = 1;
										lineColors[l][1] = 0;
										lineColors[l][2] = 0;
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										lineColors[l][0] = 1;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									} else if (star[8] <= 1.0) {							
										lineColors[l][0] = 0;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									}
									
									l++;
								}
						    }
					        
							// The rectangle slot follows the last star.
							int currentStarListLength = IntegrationController.matchList.size();
							
							// Selection rectangle scaled to displayed pixels.
							IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
							IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);

							// Edge clamp.
							if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
								IntegrationController.rectRight = imageWidth + offsetX - 1;
							}
							if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
								IntegrationController.rectBottom = imageHeight + offsetY - 1;
							}
				    		
				    		// Pan shift.
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.rectLeft -= shiftX;
					    			IntegrationController.rectRight -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.rectTop -= shiftY;
				    				IntegrationController.rectBottom -= shiftY;
				    			}
				    		}
							
				    		// Clip space.
				    		IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		// Viewport clamp.
				    		if (IntegrationController.rectLeft < -1.0) {
				    			IntegrationController.rectLeft = -1.0f;
				    		}else if (IntegrationController.rectLeft > 1.0) {
				    			IntegrationController.rectLeft = 1.0f;
				    		}
				    		if (IntegrationController.rectRight > 1.0) {
				    			IntegrationController.rectRight = 1.0f;
				    		}else if (IntegrationController.rectRight < -1.0) {
				    			IntegrationController.rectRight = -1.0f;
				    		}
				    		if (IntegrationController.rectTop < -1.0) {
				    			IntegrationController.rectTop = -1.0f;
				    		}else if (IntegrationController.rectTop > 1.0) {
				    			IntegrationController.rectTop = 1.0f;
				    		}
				    		if (IntegrationController.rectBottom > 1.0) {
				    			IntegrationController.rectBottom = 1.0f;
				    		}else if (IntegrationController.rectBottom < -1.0) {
				    			IntegrationController.rectBottom = -1.0f;
				    		}
							
							// Rectangle corners at the last slot.
							if (flipVertical) {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 1] = -IntegrationController.rectBottom;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 3] = -IntegrationController.rectBottom;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 5] = -IntegrationController.rectTop;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 7] = -IntegrationController.rectTop;
							}else {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 1] = IntegrationController.rectTop;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 3] = IntegrationController.rectTop;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.rectRight;
				    			lineVertices[currentStarListLength * 8 + 5] = IntegrationController.rectBottom;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.rectLeft;
				    			lineVertices[currentStarListLength * 8 + 7] = IntegrationController.rectBottom;
							}
							
							// Green for the rectangle.
							lineColors[currentStarListLength][0] = 0;
							lineColors[currentStarListLength][1] = 1;
							lineColors[currentStarListLength][2] = 0;						
				      	
					        // Single upload for all boxes.
					        gl.glUseProgram(lineProgram);
					      	gl.glBindVertexArray(vertexArrays.get(1));
					      	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
					      	// Create buffer and upload lineVertices to VBO
						    FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);				        
					        gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
					        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
					        gl.glEnableVertexAttribArray(0);				        
		
					        // Line width and polygon mode for the outlines.
					        gl.glLineWidth(2.0f);
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
					        // Set color and draw line
					        for (int i = 0; i < IntegrationController.matchList.size() + 1; i++) {
					        	// One loop per box, four vertices apart.
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }else if (IntegrationController.referenceMarkers == null && IntegrationController.matchesMode) {
			        		// Star boxes only, arrays sized to matchList.
			        		lineVertices = new float[8 * IntegrationController.matchList.size()];
			        		lineColors = new float[IntegrationController.matchList.size()][3];
					    	
			        		int k = 0;
			        		int l = 0;
			        		
					    	if (IntegrationController.matchList != null) {
				            	for (int i = 0; i < IntegrationController.matchList.size(); i++) {
									// Same per-star processing as the marker branch.
									double[] star = (double[]) IntegrationController.matchList.get(i);
									IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
									
						    		if (IntegrationController.markerRight - offsetX >= imageWidth) {
						    			IntegrationController.markerRight = imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.markerBottom - offsetY >= imageHeight) {
						            	IntegrationController.markerBottom = imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.markerLeft -= shiftX;
							    			IntegrationController.markerRight -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.markerTop -= shiftY;
						    				IntegrationController.markerBottom -= shiftY;
						    			}
						    		}
									 
						            IntegrationController.markerLeft = (float) (scaleX * 2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerTop = (float) (scaleY * 2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.markerRight = (float) (scaleX * 2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerBottom = (float) (scaleY * 2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.markerLeft < -1.0) {
										IntegrationController.markerLeft = -1.0f;
									}else if (IntegrationController.markerLeft > 1.0) {
										IntegrationController.markerLeft = 1.0f;
									}
									if (IntegrationController.markerRight > 1.0) {
										IntegrationController.markerRight = 1.0f;
									}else if (IntegrationController.markerRight < -1.0) {
										IntegrationController.markerRight = -1.0f;
									}
									if (IntegrationController.markerTop < -1.0) {
										IntegrationController.markerTop = -1.0f;
									}else if (IntegrationController.markerTop > 1.0) {	
										IntegrationController.markerTop = 1.0f;
									}
									if (IntegrationController.markerBottom > 1.0) {
										IntegrationController.markerBottom = 1.0f;
									}else if (IntegrationController.markerBottom < -1.0) {
										IntegrationController.markerBottom = -1.0f;
									}
									
									star[0] = IntegrationController.markerLeft;
									star[1] = IntegrationController.markerTop;
									star[2] = IntegrationController.markerRight;
									star[3] = IntegrationController.markerBottom;

									if (flipVertical) {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerBottom;
										
										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = -IntegrationController.markerTop;
										
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = -IntegrationController.markerTop;
									}else {
										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerTop;

										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerTop;

										lineVertices[k++] = IntegrationController.markerRight;
										lineVertices[k++] = IntegrationController.markerBottom;

										lineVertices[k++] = IntegrationController.markerLeft;
										lineVertices[k++] = IntegrationController.markerBottom;
									}
									
									// Same color thresholds on star[8].
									if (star[8] > 2.0) {
										lineColors[l][0] = 1;
										lineColors[l][1] = 0;
										lineColors[l][2] = 0;
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										lineColors[l][0] = 1;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									} else if (star[8] <= 1.0) {							
										lineColors[l][0] = 0;
										lineColors[l][1] = 1;
										lineColors[l][2] = 0;
									}
									
									l++;
								}
						    }
					      	
					        // Upload and draw setup.
					        gl.glUseProgram(lineProgram);
					      	gl.glBindVertexArray(vertexArrays.get(1));
					      	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
					      	// Create buffer and upload lineVertices to VBO
						    FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
					        gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
					        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
					        gl.glEnableVertexAttribArray(0);
					        
					        gl.glLineWidth(2.0f);
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
					        // Set color and draw line
					        for (int i = 0; i < IntegrationController.matchList.size(); i++) {
					        	// One colored loop per star.
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        	// Fallback: remembered rectangle, or a circle when circleHighlight and
			        	// circleOverlay are both set.
			        	IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
			        	
			        	// Edge clamp.
			        	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        		IntegrationController.rectRight = imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        		IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        	}
			        	
			        	// Pan shift.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.rectLeft -= shiftX;
			        			IntegrationController.rectRight -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.rectTop -= shiftY;
			        			IntegrationController.rectBottom -= shiftY;
			        		}
			        	}
			        	
			        	// Radius from the rectangle width in displayed pixels.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        	}
			        	
			        	// Clip space.
			        	IntegrationController.rectLeft = (float) (scaleX * 2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectTop = (float) (scaleY * 2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.rectRight = (float) (scaleX * 2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectBottom = (float) (scaleY * 2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	
			        	// Circle points and center, as in the GL4 path.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		IntegrationController.circleCenterX = (float) ((float) RegistrationPanel.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circleCenterY = (float) ((float) RegistrationPanel.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circlePoints = new float[2000];
			        		// 1000 points around a full turn.
			        		for (int i = 0; i < 1000; i++) {
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));
			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
			        			
			        			// Point edge clamp.
			        			if (IntegrationController.circlePoints[i * 2 + 0] - offsetX >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = imageWidth + offsetX - 1;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] - offsetY >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = imageHeight + offsetY - 1;
			        			}
			        			
			        			// Point pan shift.
			        			if (IntegrationController.zoomFactor > 1.0001) {
			        				float shiftX = 0f, shiftY = 0f;
			        				if (offsetX == 0) {
			        					shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        					IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0] - shiftX;
			        				}
			        				if (offsetY == 0) {
			        					shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        					IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1] - shiftY;
			        				}
			        			}
			        			
			        			// Point to clip space.
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (scaleX * 2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (scaleY * 2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        			
			        			// Point clamped to the viewport.
			        			if (IntegrationController.circlePoints[i * 2 + 0] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 0] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = 1.0f;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 1] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = 1.0f;
			        			}
			        		}
			        		
			        		// Center clamp, pan and conversion after the points.
			        		if (IntegrationController.circleCenterX - offsetX >= imageWidth) {
			        			IntegrationController.circleCenterX = imageWidth + offsetX - 1;
			        		}
			        		if (IntegrationController.circleCenterY - offsetY >= imageHeight) {
			        			IntegrationController.circleCenterY = imageHeight + offsetY - 1;
			        		}
			        		
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.circleCenterX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.circleCenterY -= shiftY;
			        			}
			        		}
			        		
			        		IntegrationController.circleCenterX = (float) (scaleX * 2.0 * ((IntegrationController.circleCenterX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.circleCenterY = (float) (scaleY * 2.0 * ((IntegrationController.circleCenterY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		// Cross hairs extend half the rectangle size beyond each side.
			        		IntegrationController.circleLeft = IntegrationController.rectLeft - 0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        		IntegrationController.circleRight = IntegrationController.rectRight + 0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        		IntegrationController.circleTop = IntegrationController.rectTop - 0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop);
			        		IntegrationController.circleBottom = IntegrationController.rectBottom + 0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop);
			        		
			        		// Center and arms clamped.
			        		if (IntegrationController.circleCenterX < -1.0) {
			        			IntegrationController.circleCenterX = -1.0f;
			        		}else if (IntegrationController.circleCenterX > 1.0) {
			        			IntegrationController.circleCenterX = 1.0f;
			        		}
			        		if (IntegrationController.circleCenterY < -1.0) {
			        			IntegrationController.circleCenterY = -1.0f;
			        		}else if (IntegrationController.circleCenterY > 1.0) {
			        			IntegrationController.circleCenterY = 1.0f;
			        		}
			        		if (IntegrationController.circleLeft < -1.0) {
			        			IntegrationController.circleLeft = -1.0f;
			        		}else if (IntegrationController.circleLeft > 1.0) {
			        			IntegrationController.circleLeft = 1.0f;
			        		}
			        		if (IntegrationController.circleRight > 1.0) {
			        			IntegrationController.circleRight = 1.0f;
			        		}else if (IntegrationController.circleRight < -1.0) {
			        			IntegrationController.circleRight = -1.0f;
			        		}
			        		if (IntegrationController.circleTop < -1.0) {
			        			IntegrationController.circleTop = -1.0f;
			        		}else if (IntegrationController.circleTop > 1.0) {
			        			IntegrationController.circleTop = 1.0f;
			        		}
			        		if (IntegrationController.circleBottom > 1.0) {
			        			IntegrationController.circleBottom = 1.0f;
			        		}else if (IntegrationController.circleBottom < -1.0) {
			        			IntegrationController.circleBottom = -1.0f;
			        		}
			        	}
			        	
			        	// Rectangle clamp after the cross hairs.
			        	if (IntegrationController.rectLeft < -1.0) {
			        		IntegrationController.rectLeft = -1.0f;
			        	}else if (IntegrationController.rectLeft > 1.0) {
			        		IntegrationController.rectLeft = 1.0f;
			        	}
			        	if (IntegrationController.rectRight > 1.0) {
			        		IntegrationController.rectRight = 1.0f;
			        	}else if (IntegrationController.rectRight < -1.0) {
			        		IntegrationController.rectRight = -1.0f;
			        	}
			        	if (IntegrationController.rectTop < -1.0) {
			        		IntegrationController.rectTop = -1.0f;
			        	}else if (IntegrationController.rectTop > 1.0) {
			        		IntegrationController.rectTop = 1.0f;
			        	}
			        	if (IntegrationController.rectBottom > 1.0) {
			        		IntegrationController.rectBottom = 1.0f;
			        	}else if (IntegrationController.rectBottom < -1.0) {
			        		IntegrationController.rectBottom = -1.0f;
			        	}
			        	
			        	// Line setup.
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	
			        	// Circle plus cross hairs in 2008 floats.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		lineVertices = new float[2000 + 8]; // circle points + line points
			        		if (flipVertical) {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = -IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = -IntegrationController.circleTop;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = -IntegrationController.circleBottom;
			        			lineVertices[2004] = IntegrationController.circleLeft;
			        			lineVertices[2005] = -IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.circleRight;
			        			lineVertices[2007] = -IntegrationController.circleCenterY;
			        		}else {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = IntegrationController.circleTop;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = IntegrationController.circleBottom;
			        			lineVertices[2004] = IntegrationController.circleLeft;
			        			lineVertices[2005] = IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.circleRight;
			        			lineVertices[2007] = IntegrationController.circleCenterY;
			        		}
			        	}else {
			        		// Rectangle in 8 floats.
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = -IntegrationController.rectBottom;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = -IntegrationController.rectBottom;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = -IntegrationController.rectTop;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = -IntegrationController.rectTop;
			        		}else {
			        			lineVertices[0] = IntegrationController.rectLeft;
			        			lineVertices[1] = IntegrationController.rectTop;
			        			lineVertices[2] = IntegrationController.rectRight;
			        			lineVertices[3] = IntegrationController.rectTop;
			        			lineVertices[4] = IntegrationController.rectRight;
			        			lineVertices[5] = IntegrationController.rectBottom;
			        			lineVertices[6] = IntegrationController.rectLeft;
			        			lineVertices[7] = IntegrationController.rectBottom;
			        		}
			        	}
			        	
			        	// Overlay upload.
			        	gl.glUseProgram(lineProgram);
			        	gl.glBindVertexArray(vertexArrays.get(1));
			        	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        	// Create buffer and upload lineVertices to VBO
			        	FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        	gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        	gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        	gl.glEnableVertexAttribArray(0);
			        	
			        	// Magenta circle or green rectangle.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		gl.glUniform3f(colorUniformAddress, 1.0f, 0.0f, 1.0f);
			        		// Circle, then the two cross-hair segments
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 1000);
			        		// Two-vertex loops draw the cross-hair segments.
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1000, 2);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1002, 2);
			        	}else {
			        		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);
			        	}
			        	// Reset polygon mode
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        }
				}
				// Discards drawing errors before the next frame.
				gl.glGetError();	   
			}
		} else if (glProfileName.equals("isOpenGL2String")) {
			// GL2 frame: same rebuild and upload logic, but the quad and overlays are drawn with
			// immediate-mode glBegin and glEnd and colored with glColor instead of shaders and
			// buffers.
			if (!IntegrationController.paused) {
				GL2 gl = drawable.getGL().getGL2();
				// Earlier errors discarded.
				gl.glGetError();
				  	
			    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
				if (ImageCanvas.currentBuffer != null | active) {
			    	// Rebuild triggers as in the shader paths.
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	updateLayout();
				    	updateProjection(drawable.getGL().getGL2());
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
				        applyTransform(gl);
			    	}
					  
					// Texturing enabled for the quad below; the texture is unbound before the
					// overlay lines.
					gl.glEnable(GL2.GL_TEXTURE_2D);
					// Upload path identical to the shader profiles.
					if (active == false) {
						gl.glDeleteTextures(scrollPosBuffer.capacity(),  scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
						gl.glBindTexture(GL.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						gl.glGetError();

						// For one band the GL2 format code chosen by uploadImageData differs from
						// the GL3/GL4 one, and this profile applies no swizzle.
						gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						// Error handling as before: teardown, then return.
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}

						// Mipmaps for minification.
						gl.glGenerateMipmap(GL.GL_TEXTURE_2D);
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Same filter and wrap settings as the shader paths.
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
						    
						// Upload complete.
						active = true;
						IntegrationController.processingRunning = false;
						IntegrationController.viewChanged = false;
						gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
					}
			        
					// Texture bound on the default unit for the immediate-mode quad.
					gl.glBindTexture(GL.GL_TEXTURE_2D, scrollPosBuffer.get(0));
					
				    // Set texture color (white = full image brightness)
				    gl.glColor3f(1.0f, 1.0f, 1.0f);
					  
				    // Draw the textured image quad
				    gl.glBegin(GL2.GL_QUADS);
				    // Texture coordinates pass through the texture matrix that applyTransform
				    // loaded, so orientation and pan act on them, while the projection from
				    // updateProjection stretches the -1..1 quad by scaleX and scaleY.
				    if (flipVertical) {
				        // Flipped case: t is 0 at the top edge and 1 at the bottom.
				        gl.glTexCoord2d(0.0, 0.0); gl.glVertex2d(-1.0,  1.0);
				        gl.glTexCoord2d(1.0, 0.0); gl.glVertex2d( 1.0,  1.0);
				        gl.glTexCoord2d(1.0, 1.0); gl.glVertex2d( 1.0, -1.0);
				        gl.glTexCoord2d(0.0, 1.0); gl.glVertex2d(-1.0, -1.0);
				    } else {
				        gl.glTexCoord2d(0.0, 0.0); gl.glVertex2d(-1.0, -1.0); // bottom-left
				        gl.glTexCoord2d(1.0, 0.0); gl.glVertex2d( 1.0, -1.0); // bottom-right
				        gl.glTexCoord2d(1.0, 1.0); gl.glVertex2d( 1.0,  1.0); // top-right
				        gl.glTexCoord2d(0.0, 1.0); gl.glVertex2d(-1.0,  1.0); // top-left
				    }
				    gl.glEnd();
				   
				    // Unbound so the overlay lines are drawn untextured in their glColor.
				    gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
					
				    // Live selection rectangle, remembered for later frames
				    if (IntegrationController.referenceMarkers != null & !IntegrationController.matchesMode) {	
				    	// Live selection stored and marked ready, as in the shader paths.
				    	IntegrationController.prevX1 = IntegrationController.selLeft;
				    	IntegrationController.prevX2 = IntegrationController.selRight;
				    	IntegrationController.prevY1 = IntegrationController.selTop;
				    	IntegrationController.prevY2 = IntegrationController.selBottom;
				    	IntegrationController.rectangleReady = true;
				    	
				    	// Image pixels to displayed pixels.
				    	IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);
				    	
				    	// Edge clamp.
				    	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
				    		IntegrationController.rectRight = imageWidth + offsetX - 1;
				    	}
				    	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
				    		IntegrationController.rectBottom = imageHeight + offsetY - 1;
				    	}
				    	
				    	// Pan shift.
				    	if (IntegrationController.zoomFactor > 1.0001) {
				    		float shiftX = 0f, shiftY = 0f;
				    		if (offsetX == 0) {
				    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
				    			IntegrationController.rectLeft -= shiftX;
				    			IntegrationController.rectRight -= shiftX;
				    		}
				    		if (offsetY == 0) {
				    			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    			IntegrationController.rectTop -= shiftY;
				    			IntegrationController.rectBottom -= shiftY;
				    		}
				    	}
				    	
				    	// No scaleX factor here: the projection already spans plus or minus
				    	// 1/scaleX, so mapping the image onto -1..1 puts it under the quad; pixel
				    	// 1500 of 2000 maps to 0.5.
				    	IntegrationController.rectLeft = (float) (2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    	IntegrationController.rectTop = (float) (2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    	IntegrationController.rectRight = (float) (2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    	IntegrationController.rectBottom = (float) (2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    	
				    	// In these coordinates -1..1 is the image extent, so the clamp pins edges
				    	// to the image border rather than the viewport border.
				    	if (IntegrationController.rectLeft < -1.0) {
				    		IntegrationController.rectLeft = -1.0f;
				    	}else if (IntegrationController.rectLeft > 1.0) {
				    		IntegrationController.rectLeft = 1.0f;
				    	}
				    	if (IntegrationController.rectRight > 1.0) {
				    		IntegrationController.rectRight = 1.0f;
				    	}else if (IntegrationController.rectRight < -1.0) {
				    		IntegrationController.rectRight = -1.0f;
				    	}
				    	if (IntegrationController.rectTop < -1.0) {
				    		IntegrationController.rectTop = -1.0f;
				    	}else if (IntegrationController.rectTop > 1.0) {
				    		IntegrationController.rectTop = 1.0f;
				    	}
				    	if (IntegrationController.rectBottom > 1.0) {
				    		IntegrationController.rectBottom = 1.0f;
				    	}else if (IntegrationController.rectBottom < -1.0) {
				    		IntegrationController.rectBottom = -1.0f;
				    	}
				    		    		    		
				    	// Outline via a polygon in line mode with a green color.
				    	gl.glLineWidth(2.0f);
				    	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
				    	gl.glColor3f(0.0f, 1.0f, 0.0f);
				    	// GL_POLYGON in line polygon mode draws the closed outline of the four
				    	// corners.
				    	gl.glBegin(GL2.GL_POLYGON);
				    	// y negated when flipVertical is set.
				    	if (flipVertical) {
				    		gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectBottom);
				    		gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectBottom);
				    		gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectTop);
				    		gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectTop);
				    	}else {
				    		gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectTop);
				    		gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectTop);
				    		gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectBottom);
				    		gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectBottom);
				    	}
				    	gl.glEnd();

				    	// Reset polygon mode
				    	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    	
			        }else if (!IntegrationController.rectangleHidden && !IntegrationController.matchesMode && IntegrationController.rectangleReady
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFrameRow != -1
			        			&& ((String) IntegrationController.frameRows[IntegrationController.selectedFrameRow][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		// Remembered rectangle for a selected row of type frameTypes[0].
			        		IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
			        		
			        		// Edge clamp.
			        		if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        			IntegrationController.rectRight = imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        			IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        		}
			        		
			        		// Pan shift.
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.rectLeft -= shiftX;
			        				IntegrationController.rectRight -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.rectTop -= shiftY;
			        				IntegrationController.rectBottom -= shiftY;
			        			}
			        		}
			        		
			        		// Mapped onto -1..1 without the scale factor, as in the live GL2
			        		// branch.
			        		IntegrationController.rectLeft = (float) (2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectTop = (float) (2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.rectRight = (float) (2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.rectBottom = (float) (2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		// Clamp to the image extent.
			        		if (IntegrationController.rectLeft < -1.0) {
			        			IntegrationController.rectLeft = -1.0f;
			        		}else if (IntegrationController.rectLeft > 1.0) {
			        			IntegrationController.rectLeft = 1.0f;
			        		}
			        		if (IntegrationController.rectRight > 1.0) {
			        			IntegrationController.rectRight = 1.0f;
			        		}else if (IntegrationController.rectRight < -1.0) {
			        			IntegrationController.rectRight = -1.0f;
			        		}
			        		if (IntegrationController.rectTop < -1.0) {
			        			IntegrationController.rectTop = -1.0f;
			        		}else if (IntegrationController.rectTop > 1.0) {
			        			IntegrationController.rectTop = 1.0f;
			        		}
			        		if (IntegrationController.rectBottom > 1.0) {
			        			IntegrationController.rectBottom = 1.0f;
			        		}else if (IntegrationController.rectBottom < -1.0) {
			        			IntegrationController.rectBottom = -1.0f;
			        		}
			        		
			        		// Green outline polygon.
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		gl.glBegin(GL2.GL_POLYGON);
			        		if (flipVertical) {
			        			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectBottom);
			        			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectBottom);
			        			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectTop);
			        			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectTop);
			        		}else {
			        			gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectTop);
			        			gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectTop);
			        			gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectBottom);
			        			gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectBottom);
			        		}
			        		gl.glEnd();
			        		// Reset polygon mode
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        	}
			        }else if (!IntegrationController.circleHighlight && (!IntegrationController.rectangleHidden || IntegrationController.matchesMode || !IntegrationController.rectangleReady)) {
	
			        	// Match mode with markers: each star is drawn at once in its own color,
			        	// then the selection rectangle.
			        	if (IntegrationController.referenceMarkers != null & IntegrationController.matchesMode) {
					    	// Here the list is null-checked before use.
					    	if (IntegrationController.matchList != null) {
						        for (int i = 0; i < IntegrationController.matchList.size(); i++) {
						            double[] star = (double[]) IntegrationController.matchList.get(i);
						            // Truncated displayed pixels.
						            IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		// Edge clamp.
						    		if (IntegrationController.markerRight - offsetX >= imageWidth) {
						    			IntegrationController.markerRight = imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.markerBottom - offsetY >= imageHeight) {
						            	IntegrationController.markerBottom = imageHeight + offsetY - 1;
						            }
						            
						            // Pan shift.
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.markerLeft -= shiftX;
							    			IntegrationController.markerRight -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.markerTop -= shiftY;
						    				IntegrationController.markerBottom -= shiftY;
						    			}
						    		}
									 
						            // Unscaled mapping onto -1..1.
						            IntegrationController.markerLeft = (float) (2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerTop = (float) (2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.markerRight = (float) (2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.markerBottom = (float) (2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									// Clamp.
									if (IntegrationController.markerLeft < -1.0) {
										IntegrationController.markerLeft = -1.0f;
									}else if (IntegrationController.markerLeft > 1.0) {
										IntegrationController.markerLeft = 1.0f;
									}
									if (IntegrationController.markerRight > 1.0) {
										IntegrationController.markerRight = 1.0f;
									}else if (IntegrationController.markerRight < -1.0) {
										IntegrationController.markerRight = -1.0f;
									}
									if (IntegrationController.markerTop < -1.0) {
										IntegrationController.markerTop = -1.0f;
									}else if (IntegrationController.markerTop > 1.0) {	
										IntegrationController.markerTop = 1.0f;
									}
									if (IntegrationController.markerBottom > 1.0) {
										IntegrationController.markerBottom = 1.0f;
									}else if (IntegrationController.markerBottom < -1.0) {
										IntegrationController.markerBottom = -1.0f;
									}
									
									// Box written back into the entry, in this profile's unscaled
									// coordinates.
									star[0] = IntegrationController.markerLeft;
									star[1] = IntegrationController.markerTop;
									star[2] = IntegrationController.markerRight;
									star[3] = IntegrationController.markerBottom;

				        			// Line state set for each star.
				        			gl.glLineWidth(2.0f);
					        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);							
									
									// Red above 2, yellow above 1 up to 2, green at 1 or below; a
									// NaN key sets no color and the previous one carries over.
									if (star[8] > 2.0) {
				        	    		gl.glColor3f(1.0f, 0.0f, 0.0f);							
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										gl.glColor3f(1.0f, 1.0f, 0.0f);
									} else if (star[8] <= 1.0) {							
										gl.glColor3f(0.0f, 1.0f, 0.0f);
									}
									
					        		// Outline polygon per star.
					        		gl.glBegin(GL2.GL_POLYGON);
					        		if (flipVertical) {
						        		gl.glVertex2d(IntegrationController.markerLeft, -IntegrationController.markerBottom);	
						        		gl.glVertex2d(IntegrationController.markerRight, -IntegrationController.markerBottom);	    			
						        		gl.glVertex2d(IntegrationController.markerRight, -IntegrationController.markerTop);	    			
						        		gl.glVertex2d(IntegrationController.markerLeft, -IntegrationController.markerTop);
									}else {
										gl.glVertex2d(IntegrationController.markerLeft, IntegrationController.markerTop);
										gl.glVertex2d(IntegrationController.markerRight, IntegrationController.markerTop);	    			
										gl.glVertex2d(IntegrationController.markerRight, IntegrationController.markerBottom);	    			
										gl.glVertex2d(IntegrationController.markerLeft, IntegrationController.markerBottom);		
									}
									gl.glEnd();
									// Reset polygon mode
					        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
								}
						    }
							
					    	// Selection rectangle after the stars.
					    	IntegrationController.rectLeft = (float) ((float) IntegrationController.selLeft * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.rectRight = (float) ((float) IntegrationController.selRight * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.rectTop = (float) ((float) IntegrationController.selTop * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.rectBottom = (float) ((float) IntegrationController.selBottom * baseScale * IntegrationController.zoomFactor);

					    	// Edge clamp.
					    	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
					    		IntegrationController.rectRight = imageWidth + offsetX - 1;
					    	}
					    	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
					    		IntegrationController.rectBottom = imageHeight + offsetY - 1;
					    	}
				    		
				    		// Pan shift.
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.rectLeft -= shiftX;
					    			IntegrationController.rectRight -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.rectTop -= shiftY;
				    				IntegrationController.rectBottom -= shiftY;
				    			}
				    		}
				    		
				    		// Unscaled mapping.
				    		IntegrationController.rectLeft = (float) (2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectTop = (float) (2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.rectRight = (float) (2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.rectBottom = (float) (2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		// Clamp.
				    		if (IntegrationController.rectLeft < -1.0) {
				    			IntegrationController.rectLeft = -1.0f;
				    		}else if (IntegrationController.rectLeft > 1.0) {
				    			IntegrationController.rectLeft = 1.0f;
				    		}
				    		if (IntegrationController.rectRight > 1.0) {
				    			IntegrationController.rectRight = 1.0f;
				    		}else if (IntegrationController.rectRight < -1.0) {
				    			IntegrationController.rectRight = -1.0f;
				    		}
				    		if (IntegrationController.rectTop < -1.0) {
				    			IntegrationController.rectTop = -1.0f;
				    		}else if (IntegrationController.rectTop > 1.0) {
				    			IntegrationController.rectTop = 1.0f;
				    		}
				    		if (IntegrationController.rectBottom > 1.0) {
				    			IntegrationController.rectBottom = 1.0f;
				    		}else if (IntegrationController.rectBottom < -1.0) {
				    			IntegrationController.rectBottom = -1.0f;
				    		}
							
				        	// Green outline.
				        	gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		gl.glBegin(GL2.GL_POLYGON);
				    		if (flipVertical) {						
				    			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectBottom);
				    			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectBottom);	    			
				    			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectTop);	    			
				    			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectTop);
							}else {
								gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectTop);
								gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectTop);	    			
								gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectBottom);	    			
								gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectBottom);
							}
							gl.glEnd();

				    		// Reset polygon mode
				    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    	}else if (IntegrationController.referenceMarkers == null && IntegrationController.matchesMode && IntegrationController.matchList != null) {
				    		// Match mode without markers: star boxes only; matchList is
				    		// null-checked in the branch condition.
				    		for (int i = 0; i < IntegrationController.matchList.size(); i++) {
				    			double[] star = (double[]) IntegrationController.matchList.get(i);
				    			// Truncated displayed pixels.
				    			IntegrationController.markerLeft = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.markerRight = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.markerTop = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.markerBottom = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
				    			
				    			// Edge clamp.
				    			if (IntegrationController.markerRight - offsetX >= imageWidth) {
				    				IntegrationController.markerRight = imageWidth + offsetX - 1;
				    			}
				    			if (IntegrationController.markerBottom - offsetY >= imageHeight) {
				    				IntegrationController.markerBottom = imageHeight + offsetY - 1;
				    			}
				    			
				    			// Pan shift.
				    			if (IntegrationController.zoomFactor > 1.0001) {
				    				float shiftX = 0f, shiftY = 0f;
				    				if (offsetX == 0) {
				    					shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
				    					IntegrationController.markerLeft -= shiftX;
				    					IntegrationController.markerRight -= shiftX;
				    				}
				    				if (offsetY == 0) {
				    					shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    					IntegrationController.markerTop -= shiftY;
				    					IntegrationController.markerBottom -= shiftY;
				    				}
				    			}
				    			
				    			// Unscaled mapping.
				    			IntegrationController.markerLeft = (float) (2.0 * ((IntegrationController.markerLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    			IntegrationController.markerTop = (float) (2.0 * ((IntegrationController.markerTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    			IntegrationController.markerRight = (float) (2.0 * ((IntegrationController.markerRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    			IntegrationController.markerBottom = (float) (2.0 * ((IntegrationController.markerBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    			
				    			// Clamp.
				    			if (IntegrationController.markerLeft < -1.0) {
				    				IntegrationController.markerLeft = -1.0f;
				    			}else if (IntegrationController.markerLeft > 1.0) {
				    				IntegrationController.markerLeft = 1.0f;
				    			}
				    			if (IntegrationController.markerRight > 1.0) {
				    				IntegrationController.markerRight = 1.0f;
				    			}else if (IntegrationController.markerRight < -1.0) {
				    				IntegrationController.markerRight = -1.0f;
				    			}
				    			if (IntegrationController.markerTop < -1.0) {
				    				IntegrationController.markerTop = -1.0f;
				    			}else if (IntegrationController.markerTop > 1.0) {	
				    				IntegrationController.markerTop = 1.0f;
				    			}
				    			if (IntegrationController.markerBottom > 1.0) {
				    				IntegrationController.markerBottom = 1.0f;
				    			}else if (IntegrationController.markerBottom < -1.0) {
				    				IntegrationController.markerBottom = -1.0f;
				    			}
				    			
				    			// Box stored back into the entry.
				    			star[0] = IntegrationController.markerLeft;
				    			star[1] = IntegrationController.markerTop;
				    			star[2] = IntegrationController.markerRight;
				    			star[3] = IntegrationController.markerBottom;

				    			// Per-star line setup.
				    			gl.glLineWidth(2.0f);
				    			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);

				    			// Color picked by star[8].
				    			if (star[8] > 2.0) {
				    				gl.glColor3f(1.0f, 0.0f, 0.0f);							
				    			} else if (star[8] > 1.0 && star[8] <= 2.0) {							
				    				gl.glColor3f(1.0f, 1.0f, 0.0f);
				    			} else if (star[8] <= 1.0) {							
				    				gl.glColor3f(0.0f, 1.0f, 0.0f);
				    			}
				    			
				    			// Outline polygon.
				    			gl.glBegin(GL2.GL_POLYGON);
				    			if (flipVertical) {
				    				gl.glVertex2d(IntegrationController.markerLeft, -IntegrationController.markerBottom);	
				    				gl.glVertex2d(IntegrationController.markerRight, -IntegrationController.markerBottom);	    			
				    				gl.glVertex2d(IntegrationController.markerRight, -IntegrationController.markerTop);	    			
				    				gl.glVertex2d(IntegrationController.markerLeft, -IntegrationController.markerTop);
				    			}else {
				    				gl.glVertex2d(IntegrationController.markerLeft, IntegrationController.markerTop);	
				    				gl.glVertex2d(IntegrationController.markerRight, IntegrationController.markerTop);	    			
				    				gl.glVertex2d(IntegrationController.markerRight, IntegrationController.markerBottom);	    			
				    				gl.glVertex2d(IntegrationController.markerLeft, IntegrationController.markerBottom);
				    			}
				    			gl.glEnd();
				    			// Reset polygon mode
				    			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    		}
				    	}
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.rectLeft = (float) ((float) IntegrationController.prevX1 * baseScale * IntegrationController.zoomFactor);
			        	// Fallback: remembered rectangle, or circle when both circle flags are
			        	// set.
			        	IntegrationController.rectRight = (float) ((float) IntegrationController.prevX2 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectTop = (float) ((float) IntegrationController.prevY1 * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.rectBottom = (float) ((float) IntegrationController.prevY2 * baseScale * IntegrationController.zoomFactor);
		    		
			        	// Edge clamp.
			        	if ((IntegrationController.rectRight - offsetX) >= imageWidth) {
			        		IntegrationController.rectRight = imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.rectBottom - offsetY) >= imageHeight) {
			        		IntegrationController.rectBottom = imageHeight + offsetY - 1;
			        	}
		    		
			        	// Pan shift.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.rectLeft -= shiftX;
			        			IntegrationController.rectRight -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.rectTop -= shiftY;
			        			IntegrationController.rectBottom -= shiftY;
			        		}
			        	}
	        		
			        	// Radius 0.66 of the rectangle width in displayed pixels.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.rectRight - IntegrationController.rectLeft);
			        	}
			        		
			        	// Unscaled mapping.
			        	IntegrationController.rectLeft = (float) (2.0 * ((IntegrationController.rectLeft - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectTop = (float) (2.0 * ((IntegrationController.rectTop - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.rectRight = (float) (2.0 * ((IntegrationController.rectRight - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.rectBottom = (float) (2.0 * ((IntegrationController.rectBottom - ((0.5) * scaledHeight)) / (float)scaledHeight));
					
			        	// Circle center, points and cross hairs as in the shader paths, without
			        	// the scale factor.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		IntegrationController.circleCenterX = (float) ((float) RegistrationPanel.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circleCenterY = (float) ((float) RegistrationPanel.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circlePoints = new float[2000];
					    	
			        		// 1000 points over a full turn.
			        		for (int i = 0; i < 1000; i++) {
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));

			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
					        
			        			// Point edge clamp.
			        			if ((IntegrationController.circlePoints[i * 2 + 0] - offsetX) >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = imageWidth + offsetX - 1;
			        			}
			        			if ((IntegrationController.circlePoints[i * 2 + 1] - offsetY) >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = imageHeight + offsetY - 1;
			        			}

			        			// Point pan shift.
			        			if (IntegrationController.zoomFactor > 1.0001) {
			        				float shiftX = 0f, shiftY = 0f;
			        				if (offsetX == 0) {
			        					shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        					IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0] - shiftX;
			        				}
			        				if (offsetY == 0) {
			        					shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        					IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1] - shiftY;
			        				}
			        			}
				    		
			        			// Point mapping.
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		
			        			// Point clamp.
			        			if (IntegrationController.circlePoints[i * 2 + 0] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 0] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 0] = 1.0f;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] < -1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = -1.0f;
			        			}else if (IntegrationController.circlePoints[i * 2 + 1] > 1.0) {
			        				IntegrationController.circlePoints[i * 2 + 1] = 1.0f;
			        			}
			        		}
		            	
			        		// Center clamp.
			        		if ((IntegrationController.circleCenterX - offsetX) >= imageWidth) {
			        			IntegrationController.circleCenterX = imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.circleCenterY - offsetY) >= imageHeight) {
			        			IntegrationController.circleCenterY = imageHeight + offsetY - 1;
			        		}
			    		
			        		// Center pan shift.
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.circleCenterX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.circleCenterY -= shiftY;
			        			}
			        		}
				    	
			        		// Center mapping.
			        		IntegrationController.circleCenterX = (float) (2.0 * ((IntegrationController.circleCenterX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.circleCenterY = (float) (2.0 * ((IntegrationController.circleCenterY - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        		// Cross-hair arms reach half the rectangle size beyond each side.
			        		IntegrationController.circleLeft = IntegrationController.rectLeft - (0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft));
			        		IntegrationController.circleRight = IntegrationController.rectRight + (0.5f * (IntegrationController.rectRight - IntegrationController.rectLeft));
			        		IntegrationController.circleTop = IntegrationController.rectTop - (0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop));
			        		IntegrationController.circleBottom = IntegrationController.rectBottom + (0.5f * (IntegrationController.rectBottom - IntegrationController.rectTop));
		            		
			        		// Center and arms clamped.
			        		if (IntegrationController.circleCenterX < -1.0) {
			        			IntegrationController.circleCenterX = -1.0f;
			        		}else if (IntegrationController.circleCenterX > 1.0) {
			        			IntegrationController.circleCenterX = 1.0f;
			        		}
			        		if (IntegrationController.circleCenterY < -1.0) {
			        			IntegrationController.circleCenterY = -1.0f;
			        		}else if (IntegrationController.circleCenterY > 1.0) {
			        			IntegrationController.circleCenterY = 1.0f;
			        		}
			        		if (IntegrationController.circleLeft < -1.0) {
			        			IntegrationController.circleLeft = -1.0f;
			        		}else if (IntegrationController.circleLeft > 1.0) {
			        			IntegrationController.circleLeft = 1.0f;
			        		}
			        		if (IntegrationController.circleRight > 1.0) {
			        			IntegrationController.circleRight = 1.0f;
			        		}else if (IntegrationController.circleRight < -1.0) {
			        			IntegrationController.circleRight = -1.0f;
			        		}
			        		if (IntegrationController.circleTop < -1.0) {
			        			IntegrationController.circleTop = -1.0f;
			        		}else if (IntegrationController.circleTop > 1.0) {
			        			IntegrationController.circleTop = 1.0f;
			        		}
			        		if (IntegrationController.circleBottom > 1.0) {
			        			IntegrationController.circleBottom = 1.0f;
			        		}else if (IntegrationController.circleBottom < -1.0) {
			        			IntegrationController.circleBottom = -1.0f;
			        		}
			        	}

			        	// Rectangle clamp.
			        	if (IntegrationController.rectLeft < -1.0) {
			        		IntegrationController.rectLeft = -1.0f;
			        	}else if (IntegrationController.rectLeft > 1.0) {
			        		IntegrationController.rectLeft = 1.0f;
			        	}
			        	if (IntegrationController.rectRight > 1.0) {
			        		IntegrationController.rectRight = 1.0f;
			        	}else if (IntegrationController.rectRight < -1.0) {
			        		IntegrationController.rectRight = -1.0f;
			        	}
			        	if (IntegrationController.rectTop < -1.0) {
			        		IntegrationController.rectTop = -1.0f;
			        	}else if (IntegrationController.rectTop > 1.0) {
			        		IntegrationController.rectTop = 1.0f;
			        	}
			        	if (IntegrationController.rectBottom > 1.0) {
			        		IntegrationController.rectBottom = 1.0f;
			        	}else if (IntegrationController.rectBottom < -1.0) {
			        		IntegrationController.rectBottom = -1.0f;
			        	}
					
			        	// The polygon is begun before the shape is chosen; the circle's points
			        	// fill it and it is ended before the cross-hair lines.
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	gl.glBegin(GL2.GL_POLYGON);

			        	// Magenta circle followed by two GL_LINES segments.
			        	if (IntegrationController.circleHighlight && IntegrationController.circleOverlay) {
			        		gl.glColor3f(1.0f, 0.0f, 1.0f);
			        		if (flipVertical) {
			        			// 1000 points, y negated.
			        			for (int i = 0; i < 1000; i++) {
			        				gl.glVertex2d(IntegrationController.circlePoints[i * 2 + 0], -IntegrationController.circlePoints[i * 2 + 1]);
			        			}
			        			gl.glEnd();
			        			// Vertical cross hair.
			        			gl.glBegin(GL2.GL_LINES);
			        			gl.glVertex2d(IntegrationController.circleCenterX, -IntegrationController.circleTop);	
			        			gl.glVertex2d(IntegrationController.circleCenterX, -IntegrationController.circleBottom);		
			        			gl.glEnd();
			        			// Horizontal cross hair.
			        			gl.glBegin(GL2.GL_LINES);			        		
			        			gl.glVertex2d(IntegrationController.circleLeft, -IntegrationController.circleCenterY);	
			        			gl.glVertex2d(IntegrationController.circleRight, -IntegrationController.circleCenterY);		
			        			gl.glEnd();
			        		} else {
			        			// Unflipped circle points.
			        			for (int i = 0; i < 1000; i++) {
			        				gl.glVertex2d(IntegrationController.circlePoints[i * 2 + 0], IntegrationController.circlePoints[i * 2 + 1]);
			        			}
			        			gl.glEnd();
			        			gl.glBegin(GL2.GL_LINES);
			        			gl.glVertex2d(IntegrationController.circleCenterX, IntegrationController.circleTop);	
			        			gl.glVertex2d(IntegrationController.circleCenterX, IntegrationController.circleBottom);		
			        			gl.glEnd();
			        			gl.glBegin(GL2.GL_LINES);			        		
			        			gl.glVertex2d(IntegrationController.circleLeft, IntegrationController.circleCenterY);	
			        			gl.glVertex2d(IntegrationController.circleRight, IntegrationController.circleCenterY);		
			        			gl.glEnd();
			        		}
			        	} else {
			        		// Green rectangle corners into the open polygon.
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		if (flipVertical) {
			        			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectBottom);
			        			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectBottom);	    			
			        			gl.glVertex2d(IntegrationController.rectRight, -IntegrationController.rectTop);	    			
			        			gl.glVertex2d(IntegrationController.rectLeft, -IntegrationController.rectTop);
			        		} else {
			        			gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectTop);
			        			gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectTop);	    			
			        			gl.glVertex2d(IntegrationController.rectRight, IntegrationController.rectBottom);	    			
			        			gl.glVertex2d(IntegrationController.rectLeft, IntegrationController.rectBottom);
			        		}
			        	}
			        	
			        	// In the rectangle case this ends the polygon begun above.
			        	gl.glEnd();					
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        }
				}
				// Drawing errors discarded.
				gl.glGetError();			
			}
		}
	}

  /**
   * Queues a GLContextResetTask on the Swing thread; nothing is done on the calling thread.
   */
  public void refresh()
  {
    SwingUtilities.invokeLater(new GLContextResetTask(this));
  }
  
  /**
   * Drops both references without touching active or GL state, so display keeps showing the
   * uploaded texture while active is true and draws nothing once it is false.
   */
  public void releaseImage()
  {
    currentBuffer = null;
    image = null;
  }
  
  /**
   * Builds finalMatrix from transformMatrix: an orientation product chosen by displayOrientation,
   * plus a pan translation when zoomed; xSign, ySign and axesSwapped tell the pan step how the
   * oriented axes relate to the screen. The gl argument only selects the overload.
   */
  private void applyTransform(GL4 gl)
  {
    // Out-of-range codes become 1, and that value is stored back.
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    float xSign = 1.0F;
    float ySign = 1.0F;
    // Orientations 5 to 8 swap the image axes
    int axesSwapped = 0;
    // Each case sets the orientation matrix and the signs used for the pan entries below.
    switch (displayOrientation)
    {
    case 1: 
      // Orientation 1 reuses transformMatrix itself, not a copy.
      currentMatrix = transformMatrix;
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 2: 
      // Flip on x; xSign -1 negates the x pan entry written below.
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 0;
      break;
    case 3: 
      // Both axes flipped, so both pan signs are negated.
      currentMatrix = MatrixOperations.multiplyTransposed(flipXYMatrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 4: 
      // Flip on y, so the y pan sign is negated.
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 0;
      break;
    case 5: 
      // Quarter turn then x flip; axesSwapped makes the pan step feed panStartY into the x entry
      // and panStartX into the y entry.
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipXMatrix, currentMatrix, false, false, false);
      xSign = 1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    case 6: 
      // Quarter turn only, with y sign -1.
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      xSign = 1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 7: 
      // Quarter turn then y flip, with both signs -1.
      currentMatrix = MatrixOperations.multiplyTransposed(rotationMatrix, transformMatrix, false, false, false);
      currentMatrix = MatrixOperations.multiplyTransposed(flipYMatrix, currentMatrix, false, false, false);
      xSign = -1.0F;
      ySign = -1.0F;
      axesSwapped = 1;
      break;
    case 8: 
      // Opposite quarter turn, with x sign -1.
      currentMatrix = MatrixOperations.multiplyTransposed(rotate270Matrix, transformMatrix, false, false, false);
      xSign = -1.0F;
      ySign = 1.0F;
      axesSwapped = 1;
      break;
    default: 
      break;
    }
    // Pan applies only above zoomFactor 1.0001; at fit zoom finalMatrix is the orientation alone.
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      // clipTop converts scroll to pan: value 0 gives -extent, half the range gives 0, the full
      // range gives +extent; with gridWidth 1200, extentX 0.6 and value 900, (900/600 - 1) * 0.6 =
      // 0.3.
      if (clipTop)
      {
        if (offsetX == 0) {
          panStartX = (AstroPixelProcessor.horizontalScrollValue / (0.5D * gridWidth) - 1.0D) * extentX;
        } else {
          // With padding on this axis there is nothing to pan.
          panStartX = 0.0D;
        }
        if (offsetY == 0) {
          panStartY = (AstroPixelProcessor.verticalScrollValue / (0.5D * gridHeight) - 1.0D) * extentY;
        } else {
          panStartY = 0.0D;
        }
        // One-shot: cleared after use.
        clipTop = false;
      }
      else if (clipBottom)
      {
        // clipBottom converts pan to scroll, the inverse of the clipTop formula; pan 0.3 with
        // extent 0.6 and gridWidth 1200 gives 600 + 0.5*600 = 900. It is not cleared here, so it
        // repeats each frame while set.
        if (offsetX == 0)
        {
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          // Both the bar and the cached horizontalScrollValue get the value, keeping them in step
          // for the next clipTop.
          AstroPixelProcessor.glHorizontalBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          // No overflow on this axis, so the scroll value is reset to 0.
          AstroPixelProcessor.glHorizontalBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.glVerticalBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.glVerticalBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      // Translation entries in the model matrix; x uses -panStartX, so a positive pan moves the
      // quad left before signs and axis exchange are applied.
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
      // finalMatrix combines the orientation matrix with the pan matrix; flattenFinalMatrix then
      // sends it to the shader.
      finalMatrix = MatrixOperations.multiplyTransposed(currentMatrix, MatrixOperations.multiplyTransposed(modelMatrix, identityMatrix, false, false, false), false, false, false);
    }
    else
    {
      // At fit zoom the pan left in modelMatrix is ignored, not cleared.
      finalMatrix = currentMatrix;
    }
  }
  




  
  
  
  


  
  /**
   * GL3 twin of the GL4 method: identical orientation matrices, signs, scroll-pan conversion and
   * finalMatrix; only the gl parameter type differs.
   */
  private void applyTransform(GL3 gl)
  {
    // Range clamp as in GL4.
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    float xSign = 1.0F;
    float ySign = 1.0F;
    // Orientations 5 to 8 swap the image axes
    int axesSwapped = 0;
    // Same per-orientation matrices and signs as GL4.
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
      // Quarter turn with y sign -1.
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
    // Pan threshold as in GL4.
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      if (clipTop)
      {
        // Scroll value to pan offset.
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
          // Pan offset back to scroll value.
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          AstroPixelProcessor.glHorizontalBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.glHorizontalBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.glVerticalBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.glVerticalBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      if (axesSwapped == 0)
      {
        // Translation entries with sign and axis exchange.
        modelMatrix[0][3] = ((float)(-panStartX) * xSign);
        modelMatrix[1][3] = ((float)panStartY * ySign);
      }
      else
      {
        modelMatrix[0][3] = ((float)(-panStartY) * xSign);
        modelMatrix[1][3] = ((float)panStartX * ySign);
      }
      // Orientation combined with pan.
      finalMatrix = MatrixOperations.multiplyTransposed(currentMatrix, MatrixOperations.multiplyTransposed(modelMatrix, identityMatrix, false, false, false), false, false, false);
    }
    else
    {
      // Orientation only.
      finalMatrix = currentMatrix;
    }
  }
  
  /**
   * Fixed-function version: orientation is loaded into the texture matrix so it rearranges texture
   * coordinates over the unit square, and the pan is a texture translation; it leaves the texture
   * matrix current.
   */
  private void applyTransform(GL2 gl)
  {
    if ((displayOrientation < 1) || (displayOrientation > 8)) {
      displayOrientation = 1;
    }
    // 5890 is GL_TEXTURE: the orientation is applied to the texture matrix
    switch (displayOrientation)
    {
    // Identity texture matrix.
    case 1: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      break;
    case 2: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // The last call applies first: s becomes s - 1 and is then negated, giving s' = 1 - s, so s
      // = 0.25 samples 0.75.
      gl.glScalef(-1.0F, 1.0F, 1.0F);
      gl.glTranslated(-1.0D, 0.0D, 0.0D);
      break;
    case 3: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // Half turn about the square's center: s' = 1 - s and t' = 1 - t.
      gl.glTranslated(0.5D, 0.5D, 0.0D);
      gl.glRotatef(180.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(-0.5D, -0.5D, 0.0D);
      break;
    case 4: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // Vertical mirror: t' = 1 - t.
      gl.glScalef(1.0F, -1.0F, 1.0F);
      gl.glTranslated(0.0D, -1.0D, 0.0D);
      break;
    case 5: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // The scale applies first, giving (-s, t), then the -90 degree turn gives (t, s): a
      // transpose.
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glScalef(-1.0F, 1.0F, 1.0F);
      break;
    case 6: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // The translation applies first, giving (s - 1, t), then the -90 degree turn gives (t, 1 -
      // s).
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(-1.0D, 0.0D, 0.0D);
      break;
    case 7: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // Working back from the last call: (s - 1, t - 1), then (s - 1, 1 - t), then the turn gives
      // (1 - t, 1 - s).
      gl.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      gl.glScalef(1.0F, -1.0F, 1.0F);
      gl.glTranslated(-1.0D, -1.0D, 0.0D);
      break;
    case 8: 
      gl.glMatrixMode(5890);
      gl.glLoadIdentity();
      // The translation applies first, giving (s, t - 1), then the 90 degree turn gives (1 - t,
      // s).
      gl.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
      gl.glTranslated(0.0D, -1.0D, 0.0D);
      break;
    default: 
      break;
    }
    // Pan threshold and scroll conversion identical to the shader paths, but with this profile's
    // halved extents.
    if (IntegrationController.zoomFactor > 1.000100000000000051D)
    {
      if (clipTop)
      {
        // Scroll value to pan offset.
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
        // Pan offset back to scroll value.
        if (offsetX == 0)
        {
          int k = (int)Math.round(0.5D * gridWidth + panStartX / extentX * 0.5D * gridWidth);
          AstroPixelProcessor.glHorizontalBar.setValue(k);
          AstroPixelProcessor.horizontalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.glHorizontalBar.setValue(0);
          AstroPixelProcessor.horizontalScrollValue = 0;
        }
        if (offsetY == 0)
        {
          int k = (int)Math.round(0.5D * gridHeight + panStartY / extentY * 0.5D * gridHeight);
          AstroPixelProcessor.glVerticalBar.setValue(k);
          AstroPixelProcessor.verticalScrollValue = k;
        }
        else
        {
          AstroPixelProcessor.glVerticalBar.setValue(0);
          AstroPixelProcessor.verticalScrollValue = 0;
        }
      }
      // Pan added to the texture matrix after the orientation; without zoom nothing is added, and
      // glLoadIdentity above has already dropped any earlier pan.
      gl.glTranslated(panStartX, panStartY, 0.0D);
    }
  }
  
  /**
   * Ignored unless an image is active and no processing, run or pause is in progress. In comet
   * mode a click locks a comet box around the cursor and rebuilds the comet panel; otherwise the
   * click goes to MouseButtonZoomTask on the Swing thread.
   */
  @Override
  public void mouseClicked(MouseEvent event)
  {
    if ((active) && (!IntegrationController.processingRunning) && (!IntegrationController.running) && (!IntegrationController.paused)) {
      if (IntegrationController.cometMode)
      {
        // With circleOverlay off, the fallback overlay branch draws the remembered box as a
        // rectangle rather than a circle.
        IntegrationController.circleOverlay = false;
        // The box spans sampleSpacing on each side of the cursor pixel: cursor 500 with spacing 20
        // gives 480 to 520.
        IntegrationController.prevX1 = (cursorX - RegistrationPanel.sampleSpacing);
        IntegrationController.prevX2 = (cursorX + RegistrationPanel.sampleSpacing);
        IntegrationController.prevY1 = (cursorY - RegistrationPanel.sampleSpacing);
        IntegrationController.prevY2 = (cursorY + RegistrationPanel.sampleSpacing);
        // Locks the comet position and resets the registration kernel before the panel is rebuilt.
        IntegrationController.cometLocked = true;
        RegistrationPanel.resetKernel();
        AstroPixelProcessor.cometPanel.removeAll();
        // The status text is padded with spaces to 55 characters; longer text is left as it is.
        RegistrationPanel.statusText = ("COMET: X:" + AstroPixelProcessor.integerFormat.format(cursorX) + " Y: " + AstroPixelProcessor.integerFormat.format(cursorY));
        if (RegistrationPanel.statusText.length() < 55) {
          for (int j = RegistrationPanel.statusText.length(); j < 55; j++) {
            RegistrationPanel.statusText += " ";
          }
        }
        AstroPixelProcessor.cometLabel.setText(RegistrationPanel.statusText);
        // Label and the four controls are re-added after removeAll, then the panel is invalidated
        // and repainted.
        AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometLabel);
        AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlM);
        AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlE);
        AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlT);
        AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlU);
        AstroPixelProcessor.cometPanel.invalidate();
        AstroPixelProcessor.cometPanel.repaint();
        IntegrationController.cometPending = true;
        IntegrationController.circleHighlight = true;
        // display() renders at once on this thread rather than through a queued repaint.
        IntegrationController.imageCanvas.display();
      }
      else
      {
        // Zoom handling runs later on the Swing thread with the original event.
        SwingUtilities.invokeLater(new MouseButtonZoomTask(this, event));
      }
    }
  }
  
  /**
   * Records the drag anchor: current scroll values and pointer position.
   */
  @Override
  public void mousePressed(MouseEvent event)
  {
    // mouseInside is set here too, so a press counts as inside even without an earlier
    // mouseEntered.
    IntegrationController.mouseInside = true;
    dragStartScrollX = AstroPixelProcessor.glHorizontalBar.getValue();
    dragStartScrollY = AstroPixelProcessor.glVerticalBar.getValue();
    dragStartX = event.getX();
    dragStartY = event.getY();
    dragging = true;
  }
  
  /**
   * Ends the drag and re-records the anchor at the release point.
   */
  @Override
  public void mouseReleased(MouseEvent event)
  {
    IntegrationController.mouseInside = true;
    dragStartScrollX = AstroPixelProcessor.glHorizontalBar.getValue();
    dragStartScrollY = AstroPixelProcessor.glVerticalBar.getValue();
    dragStartX = event.getX();
    dragStartY = event.getY();
    dragging = false;
  }
  
  /**
   * Makes displayPane focusable and focuses it, since the canvas itself is not focusable.
   */
  @Override
  public void mouseEntered(MouseEvent event)
  {
    IntegrationController.mouseInside = true;
    AstroPixelProcessor.displayPane.setFocusable(true);
    AstroPixelProcessor.displayPane.grabFocus();
  }
  
  /**
   * Moves focus to the frame table and, for an active image outside comet mode, queues a status
   * reset.
   */
  @Override
  public void mouseExited(MouseEvent event)
  {
    IntegrationController.mouseInside = false;
    AstroPixelProcessor.displayPane.setFocusable(false);
    IntegrationController.frameTable.grabFocus();
    if ((image != null) && (active) && (!IntegrationController.cometMode)) {
      SwingUtilities.invokeLater(new StatusLabelReset(this));
    }
  }
  
  
  /**
   * Pans by moving the scroll bars against the drag and notifying the listener directly.
   */
  @Override
  public void mouseDragged(MouseEvent event)
  {
    // With the mouse handler enabled, the left button is reserved for it
    boolean dragAllowed = (!ImageMouseHandler.enabled) || (!SwingUtilities.isLeftMouseButton(event));
    // Requires an image, an uploaded texture, the pointer inside and a press in progress.
    if ((dragAllowed) && (image != null) && (active) && (IntegrationController.mouseInside) && (dragging))
    {
      int x = event.getX();
      int y = event.getY();
      // Only an axis whose displayed size exceeds the canvas scrolls.
      if (imageWidth > canvas.getWidth())
      {
        // Dragging right lowers the value: starting at 500 and moving 30 pixels right sets 470, so
        // the image follows the pointer.
        AstroPixelProcessor.glHorizontalBar.setValue(dragStartScrollX - (x - dragStartX));
        
        // A synthetic adjustment event carrying the new value lets the listener update the view as
        // if the bar had been moved by the user.
        adjustmentListener.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.glHorizontalBar, 601, 5, AstroPixelProcessor.glHorizontalBar.getValue(), true));
      }
      if (imageHeight > canvas.getHeight())
      {
        // Vertical drag handled the same way.
        AstroPixelProcessor.glVerticalBar.setValue(dragStartScrollY - (y - dragStartY));
        
        adjustmentListener.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.glVerticalBar, 601, 5, AstroPixelProcessor.glVerticalBar.getValue(), true));
      }
    }
  }
  
  
  /**
   * Converts the pointer position to a raw image pixel: removes padding or adds scroll, divides by
   * the on-screen scale, clamps, undoes the display orientation, then reads that pixel's samples
   * into mouseValueText for the status line.
   */
  @Override
  public void mouseMoved(MouseEvent event)
  {
    if ((image != null) && (active) && (IntegrationController.mouseInside))
    {
      lastMousePoint = event.getPoint();
      // x and y start in canvas pixels.
      clipLeftScratch = lastMousePoint.getX();
      clipRightScratch = lastMousePoint.getY();
      // With padding the image starts offsetX pixels in; without padding but with overflow, the
      // scroll value is the number of hidden pixels to the left.
      if (offsetX > 0) {
        clipLeftScratch -= offsetX;
      } else if (scaledWidth > canvasWidth) {
        clipLeftScratch += AstroPixelProcessor.glHorizontalBar.getValue();
      }
      if (offsetY > 0) {
        clipRightScratch -= offsetY;
      } else if (scaledHeight > canvasHeight) {
        clipRightScratch += AstroPixelProcessor.glVerticalBar.getValue();
      }
      // Example: pointer x 100 with scroll 300 gives 400; at 2 screen pixels per image pixel,
      // 400/2 - 0.5 = 199.5, which rounds to 200.
      cursorX = ((int)Math.round(-0.5D + clipLeftScratch / (baseScale * IntegrationController.zoomFactor)));
      cursorY = ((int)Math.round(-0.5D + clipRightScratch / (baseScale * IntegrationController.zoomFactor)));
      // A pointer in the left or top padding gives negative coordinates, which are pinned to 0.
      if (cursorX < 0) {
        cursorX = 0;
      }
      if (cursorY < 0) {
        cursorY = 0;
      }
      // For orientations above 4 the clamp uses the swapped width and height, because the
      // on-screen axes may be exchanged.
      if (IntegrationController.imageCanvas.displayOrientation <= 4)
      {
        // Clamped to the displayed axes: for orientations up to 4 the raw width runs across.
        if (cursorX > imageWidth2 - 1) {
          cursorX = (imageWidth2 - 1);
        }
        if (cursorY > imageHeight2 - 1) {
          cursorY = (imageHeight2 - 1);
        }
      }
      else
      {
        // For 5 to 8 the displayed x axis is the raw height, so x is clamped by imageHeight2 and y
        // by imageWidth2.
        if (cursorX > imageHeight2 - 1) {
          cursorX = (imageHeight2 - 1);
        }
        if (cursorY > imageWidth2 - 1) {
          cursorY = (imageWidth2 - 1);
        }
      }
      // Shown as 1-based display coordinates, before the orientation is undone.
      IntegrationController.cursorText = ("X:" + AstroPixelProcessor.decimalFormat.format(cursorX + 1) + " Y:" + AstroPixelProcessor.decimalFormat.format(cursorY + 1));
      // Map the displayed position back to image coordinates
      if (IntegrationController.imageCanvas.displayOrientation != 1) {
        // Each case inverts the display mapping; orientation 2 mirrors x, so display x 0 on a
        // 100-wide image is raw x 99.
        if (IntegrationController.imageCanvas.displayOrientation == 2)
        {
          cursorX = (imageWidth2 - 1 - cursorX);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 3)
        {
          // Half turn: both axes mirrored.
          cursorX = (imageWidth2 - 1 - cursorX);
          cursorY = (imageHeight2 - 1 - cursorY);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 4)
        {
          // Vertical mirror only.
          cursorY = (imageHeight2 - 1 - cursorY);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 5)
        {
          // Orientation 5 mirrors and then exchanges, ending with raw x = display y and raw y =
          // display x, the transpose.
          cursorX = (imageHeight2 - 1 - cursorX);
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 6)
        {
          // Orientation 6: raw x = display y and raw y = imageHeight2 - 1 - display x.
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 7)
        {
          // Orientation 7: after the mirror and exchange, raw x = imageWidth2 - 1 - display y and
          // raw y = imageHeight2 - 1 - display x.
          cursorY = (imageWidth2 - 1 - cursorY);
          int k = cursorX;
          cursorX = cursorY;
          cursorY = (imageHeight2 - 1 - k);
        }
        else if (IntegrationController.imageCanvas.displayOrientation == 8)
        {
          // Orientation 8: raw y = display x and raw x = imageWidth2 - 1 - display y.
          int k = cursorY;
          cursorY = cursorX;
          cursorX = (imageWidth2 - 1 - k);
        }
      }
      // A final clamp against the raw dimensions keeps getSampleFloat within the raster.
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
      // One band gives a single M value, three bands give R, G and B; data types 1 and 2 share one
      // format, and 4 and above share another.
      if (bandCount == 1)
      {
        if (bufferDataType == 0) {
          // getSampleFloat returns the stored sample widened to float, whatever the data type.
          IntegrationController.mouseValueText = ("M:" + AstroPixelProcessor.valueFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if ((bufferDataType == 1) | (bufferDataType == 2)) {
          IntegrationController.mouseValueText = ("M:" + AstroPixelProcessor.coordinateFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if (bufferDataType == 3) {
          IntegrationController.mouseValueText = ("M:" + AstroPixelProcessor.shortFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        } else if (bufferDataType >= 4) {
          IntegrationController.mouseValueText = ("M:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
        }
      }
      else if (bandCount == 3) {
        if (bufferDataType == 0)
        {
          IntegrationController.mouseValueText = ("R:" + AstroPixelProcessor.valueFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " G:" + AstroPixelProcessor.valueFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " B:" + AstroPixelProcessor.valueFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if ((bufferDataType == 1) | (bufferDataType == 2))
        {
          IntegrationController.mouseValueText = ("R:" + AstroPixelProcessor.coordinateFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " G:" + AstroPixelProcessor.coordinateFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " B:" + AstroPixelProcessor.coordinateFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if (bufferDataType == 3)
        {
          IntegrationController.mouseValueText = ("R:" + AstroPixelProcessor.shortFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " G:" + AstroPixelProcessor.shortFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " B:" + AstroPixelProcessor.shortFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
        else if (bufferDataType >= 4)
        {
          IntegrationController.mouseValueText = ("R:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 0)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " G:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 1)));
          IntegrationController.mouseValueText = (IntegrationController.mouseValueText + " B:" + AstroPixelProcessor.shortPrecisionFormat.format(image.getRaster().getSampleFloat(cursorX, cursorY, 2)));
        }
      }
      // In comet mode the status label is left alone.
      if (!IntegrationController.cometMode) {
        SwingUtilities.invokeLater(new StatusLabelUpdate(this));
      }
    }
  }
  
  /**
   * Accepts one wheel event at a time: clipLeft blocks further events once a MouseWheelZoomTask is
   * queued, and active, processing, running and paused must all allow it.
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent event)
  {
    if ((active) && (!IntegrationController.processingRunning) && (!IntegrationController.running) && (!IntegrationController.paused) && (!clipLeft))
    {
      clipLeft = true;
      SwingUtilities.invokeLater(new MouseWheelZoomTask(this, event));
    }
  }
}
