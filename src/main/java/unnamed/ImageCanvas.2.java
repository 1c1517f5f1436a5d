package unnamed;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ImageCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {
    /**
     * This and the other static image fields are shared by all canvases, so loading an image in
     * one canvas changes them for every other.
     */
    public static Buffer currentBuffer;

    /**
     * Each row holds x, y, u and v for one corner of a full-screen quad, in strip order.
     */
    private static final float[] quadVertices = {
            -1f, -1f, 0, 0,
            1f, -1f, 1, 0,
            -1f,  1f, 0, 1,
            1f, 1f, 1, 1
    };
    private float[][] identityMatrix = {
            {1f, 0f, 0f, 0f},
            {0f, 1f, 0f, 0f},
            {0f, 0f, 1f, 0f},
            {0f, 0f, 0f, 1f}
    };
    private float[][] scaleMatrix = {
            {1f, 0f, 0f, 0f},
            {0f, 1f, 0f, 0f},
            {0f, 0f, 1f, 0f},
            {0f, 0f, 0f, 1f}
    };
    private float[][] transformMatrix = new float[4][4];
    private float[][] currentMatrix = new float[4][4];

    public static String glProfileName;

    private int internalFormat;
    private int dragStartY2;
    private int dragLastX;
    private int pixelFormat;
    private int pixelType;

    public static int bitsPerPixel;
    public static int colorComponentCount;
    public static int bufferDataType;
    public static int bandCount;

    public static int imageWidth2;
    public static int imageHeight2;
    public int canvasWidth;
    public int canvasHeight;
    public int displayOrientation;
    private boolean needsRebuild;

    private double scaleX;
    private double scaleY;
    private float[] glViewportScale;

    private void setViewport(GL3 gl) {
        // The viewport is in device pixels, so the logical canvas size is multiplied by the
        // surface scale. For example, a scale of 2 and a width of 800 give 1600. glViewportScale
        // must be filled by updateSurfaceScale before this runs, or this line throws.
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth),
                          Math.round(glViewportScale[1] * canvasHeight));
        // Orientations above 4 turn the image a quarter turn, so the horizontal and vertical
        // scales trade places.
        if (displayOrientation <= 4) {
            scaleMatrix[0][0] = (float) scaleX;
            scaleMatrix[1][1] = (float) scaleY;
        }
        else {
            scaleMatrix[0][0] = (float) this.scaleY;
            scaleMatrix[1][1] = (float) this.scaleX;
        }
        // The scale is combined with the identity into a fresh transformMatrix, which
        // applyTransform then uses.
        this.transformMatrix = MatrixOperations.multiplyTransposed(
                this.scaleMatrix, this.identityMatrix, false, false, false);
        applyTransform(gl);
    }

    private void setViewport(GL2 gl) {
        gl.glViewport(0, 0, Math.round(glViewportScale[0] * canvasWidth),
                          Math.round(glViewportScale[1] * canvasHeight));
        // The projection is reset before the ortho is set, and the model-view is then cleared, so
        // repeated calls do not stack transforms.
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        // The ortho bounds shrink as the scale grows. A scale of 2 maps -0.5..0.5 onto the
        // viewport, which shows the image at twice the size.
        gl.glOrtho( - 1.0 / this.scaleX,  1.0 / this.scaleX, - 1.0 / this.scaleY,  1.0 / this.scaleY, - 1.0, 1.0);
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();

        applyTransform(gl);
    }

    private void loadImage(BufferedImage image) {
        imageWidth2 = image.getRaster().getWidth();
        imageHeight2 = image.getRaster().getHeight();
        // These two fields get the raster width and height, the same values as imageWidth2 and
        // imageHeight2.
        this.dragStartY2 = image.getRaster().getWidth();
        this.dragLastX = image.getRaster().getHeight();
        bitsPerPixel = image.getColorModel().getPixelSize();
        colorComponentCount = image.getColorModel().getNumColorComponents();
        bufferDataType = image.getRaster().getDataBuffer().getDataType();
        bandCount = image.getRaster().getNumBands();
        // Cleared first so that a data type or band count with no branch below leaves
        // currentBuffer null rather than holding the previous image's pixels.
        currentBuffer = null;
        // Pick the GL texture format and type from the raster's data type and band count
        switch (bufferDataType) {
            case 0:
                if (bandCount == 1) {
                    // A profile name matching none of the three strings leaves the format fields
                    // from the previous image in place.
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
                    // wrap shares the raster's backing array without copying, so later edits to
                    // the image's raster show up in currentBuffer.
                    currentBuffer = ByteBuffer.wrap(
                            ((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "8bits";
                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5121;
                    currentBuffer = ByteBuffer.wrap(
                            ((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "8bits";
                }
                break;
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
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferUShort)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "16bits";
                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5123;
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferUShort)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "16bits";
                }
                break;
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
                    AppState.bitDepthText = "16bits";

                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5122;
                    currentBuffer = ShortBuffer.wrap(
                            ((DataBufferShort)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "16bits";
                }
                break;
            case 3:
                break;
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
                    currentBuffer = FloatBuffer.wrap(
                            ((DataBufferFloat)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "32bits";
                }
                else if (bandCount == 3) {
                    this.internalFormat = 6407;
                    this.pixelFormat = 6407;
                    this.pixelType = 5126;
                    currentBuffer = FloatBuffer.wrap(
                            ((DataBufferFloat)image.getRaster().getDataBuffer()).getData());
                    AppState.bitDepthText = "32bits";
                }
                break;
        }
        // The size prefix is always added, even when no branch above matched. Then the text still
        // holds the previous image's bit depth while currentBuffer stays null.
        AppState.bitDepthText = ImageCanvas.imageWidth2 + "x" + ImageCanvas.imageHeight2 + " " + AppState.bitDepthText;
    }

    /**
     * Only marks the state as stale. The rebuild is left to a later pass, so reshape does no GL
     * work itself.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        this.needsRebuild = true;
    }

    /**
     * Fills glViewportScale in place. The array must already exist before this is called.
     */
    public void updateSurfaceScale() {
        getCurrentSurfaceScale(this.glViewportScale);
    }
}
