package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ImageCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

    private boolean flipVertical;
    public static Buffer currentBuffer = null;
    public static BufferedImage image = null;

    /**
     * Same positions as quadVertices with the v texture coordinate inverted, so the image is drawn
     * upside down relative to the unflipped quad.
     */
    private static final float[] flippedQuadVertices = {
            -1, -1, 0, 1,
             1, -1, 1, 1,
            -1,  1, 0, 0,
             1,  1, 1, 0  };

    private static final float[] quadVertices = {
            -1, -1, 0, 0,
             1, -1, 1, 0,
            -1,  1, 0, 1,
             1,  1, 1, 1  };

    /**
     * Two triangles, 0-1-3 and 3-2-0, cover the quad; the indices refer to the four vertices of
     * the quad arrays in order.
     */
    private int[] quadIndices = { 0, 1, 3, 3, 2, 0 };

    private float[][] currentMatrix = new float[4][4];
    private float[][] rotationMatrix = {
            { quarterTurnCos, quarterTurnSin, 0, 0 },
            { -quarterTurnSin, quarterTurnCos, 0, 0 },
            { 0, 0, 1, 0 },
            { 0, 0, 0, 1 } };
    private float cosAngle = (float)Math.cos(negQuarterTurnAngle);

    int imageProgram;
    int lineProgram;
    IntBuffer vertexArrays = IntBuffer.allocate(2);
    IntBuffer dummyBuffer = IntBuffer.allocate(1);
    IntBuffer vertexBuffers = IntBuffer.allocate(2);
    IntBuffer scrollPosBuffer = IntBuffer.allocate(2);
    public static String glProfileName;
    public static ScrollBarListener adjustmentListener;
    public static int imageOrientation;
    public static int displayOrientation;
    public static String imageSource;
    public static String imageName;
    int glMajorVersion = 1;
    int glMinorVersion = 1;

    @Override
    public void init(GLAutoDrawable drawable) {

        // The profile name picks one of three setup paths (GL4, GL3, GL2); any other value matches
        // none and leaves the canvas with no programs, buffers or textures.
        if (glProfileName.equals("isOpenGL4String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();
            GL4 gl4 = drawable.getGL().getGL4();
            String version = gl4.glGetString(GL4.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL Shading Language Version: " + version + System.lineSeparator();
            String err = null;
            // Alignment 1 lets rows of any byte width upload and read back without padding, which
            // matters for widths not divisible by four.
            gl4.glPixelStorei(GL4.GL_UNPACK_ALIGNMENT, 1);
            gl4.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
            gl4.glClear(GL4.GL_STENCIL_BUFFER_BIT | GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            gl4.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            AstroPixelProcessor.logText += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: using GL Shading Language Version: 4.00" + System.lineSeparator();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: create image Vertex and Fragment shaders..." + System.lineSeparator();
            ShaderProgramLoader shaderProgramLoader = new ShaderProgramLoader();

            int textureVertexShader = shaderProgramLoader.compileShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int textureFragmentShader = shaderProgramLoader.compileShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);
            // get Shader log content
            String textureShaderVertexLog = shaderProgramLoader.getShaderLog(gl4, textureVertexShader);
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
            gl4.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glGenBuffers(dummyBuffer.capacity(), dummyBuffer);
            gl4.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
            // The texture names are stored in scrollPosBuffer, so it holds two texture ids;
            // dispose deletes them through the same buffer.
            gl4.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

            // Vertex attribute and element buffer setup below is recorded in this VAO, so it must
            // stay bound until the index buffer is set.
            gl4.glBindVertexArray(vertexArrays.get(0)); // VAO for the image

            gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
            // flipVertical is read only here at init, so changing it later has no effect until the
            // context is initialised again.
            if (flipVertical) {
                FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                // The byte size is 16 floats times 4 bytes, 64 bytes; it must follow the array
                // length or the draw reads past the uploaded data.
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, (flippedQuadVertices.length * Float.BYTES), quadVertexBuffer, GL4.GL_STATIC_DRAW);
            } else {
                FloatBuffer quadVertexBuffer = Buffers.newDirectFloatBuffer(quadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, (quadVertices.length * Float.BYTES), quadVertexBuffer, GL4.GL_STATIC_DRAW);
            }

            // Each vertex holds four floats, position x,y then texture u,v, so the stride is 16
            // bytes; attribute 0 reads the position at offset 0 and attribute 1 the texture
            // coordinate at offset 8.
            gl4.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
            gl4.glEnableVertexAttribArray(0);
            gl4.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
            gl4.glEnableVertexAttribArray(1);

            // The element buffer is bound while the image VAO is bound, so the VAO records it and
            // later draws with that VAO use these indices.
            gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
            IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
            gl4.glBufferData(GL4.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL4.GL_STATIC_DRAW);

            updateRotationMatrix();

            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // The maximum texture size is written into element 0 of
            // IntegrationController.lastRowIndexes, overwriting whatever that array held there.
            gl4.glGetIntegerv(GL4.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL4: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();

        } else if (glProfileName.equals("isOpenGL3String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL3 panel" + System.lineSeparator();
            GL3 gl3 = drawable.getGL().getGL3();

            String version = gl3.glGetString(GL3.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL Shading Language Version: " + version + System.lineSeparator();

            // Major and minor versions are read from the first and third characters of the shading
            // language string, so "3.30 ..." gives 3 and 3; a string shorter than three characters
            // throws here rather than falling back to 1.
            String major = version.trim().substring(0,1);
            try {
                glMajorVersion = Integer.parseInt(major);
            } catch (java.lang.NumberFormatException exc) {
                glMajorVersion = 1; // to be sure it is set as one
            }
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
            // GLSL 3.30 shaders are used from version 3.3 upward, including any major version
            // above 3; anything older falls back to the 1.30 shader set.
            if ((glMajorVersion == 3 && glMinorVersion >= 3) || glMajorVersion > 3) {
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int textureVertexShader = shaderProgramLoader.compileShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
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

                gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
                gl3.glEnableVertexAttribArray(1);

                gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
                IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL3.GL_STATIC_DRAW);

                updateRotationMatrix();

                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();

            } else {
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();
                // compile the Vertex and Fragment shader code
                int textureVertexShader = shaderProgramLoader.compileShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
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
                gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
                gl3.glEnableVertexAttribArray(1);

                gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
                IntBuffer quadIndexBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, (quadIndices.length * Integer.BYTES), quadIndexBuffer, GL3.GL_STATIC_DRAW);

                updateRotationMatrix();

                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
                AstroPixelProcessor.logText += "IMAGE VIEWER: GL3: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();
            }

        } else if (glProfileName.equals("isOpenGL2String")) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: creating GL2 panel" + System.lineSeparator();
            GL2 gl2 = drawable.getGL().getGL2();
            gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            gl2.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

            gl2.glClear(GL2.GL_STENCIL_BUFFER_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl2.glClearColor(0f, 0f, 0f, 1f);
            // The GL2 path uses fixed-function texturing and creates no shader programs, VAOs or
            // vertex buffers; only the textures are generated.
            gl2.glEnable(GL2.GL_TEXTURE_2D);
            gl2.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
            AstroPixelProcessor.logText += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: setting projection matrices..." + System.lineSeparator();
            // Projection, modelview and texture matrices all start as identity so any later
            // transform begins from a known state.
            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glLoadIdentity();
            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glLoadIdentity();
            gl2.glMatrixMode(GL2.GL_TEXTURE);
            gl2.glLoadIdentity();
            updateRotationMatrix();

            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
            gl2.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, IntegrationController.lastRowIndexes, 0);
            AstroPixelProcessor.logText += "IMAGE VIEWER: GL2: maximum texture size: " + IntegrationController.lastRowIndexes[0] + System.lineSeparator();
        }
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        // The shared buffer is cleared before the GL objects go, so nothing static still points at
        // data for a deleted texture.
        ImageCanvas.currentBuffer = null;
        if (glProfileName.equals("isOpenGL4String")) {
            GL4 gl4 = drawable.getGL().getGL4();
            gl4.glClear(GL4.GL_STENCIL_BUFFER_BIT | GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            // Only the objects created in init for the same profile are deleted; the GL2 path
            // deletes textures alone because it made nothing else.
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
            gl2.glClear(GL2.GL_STENCIL_BUFFER_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl2.glDeleteTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
        }
    }

    /**
     * Unhooks this canvas from all its listeners and scroll bars, releases its GL objects, then
     * shows the saved image again through ImageDisplay.
     */
    private static void teardown(GLAutoDrawable drawable){

        // The scroll positions are saved first because the scroll bars are set to null a few lines
        // below.
        AstroPixelProcessor.scrollPosX = AstroPixelProcessor.horizontalScrollBar.getValue();
        AstroPixelProcessor.scrollPosY = AstroPixelProcessor.verticalScrollBar.getValue();
        IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
        IntegrationController.imageCanvas.removeGLEventListener(IntegrationController.imageCanvas);
        // The mouse handler's listeners are removed only when it is enabled, on the assumption
        // that it was added only in that case.
        if (ImageMouseHandler.enabled) {
            IntegrationController.imageCanvas.removeMouseListener(IntegrationController.mouseHandler); // remove listeners.
            IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.mouseHandler); // remove listeners.
        }
        AstroPixelProcessor.horizontalScrollBar.removeAdjustmentListener(adjustmentListener);
        AstroPixelProcessor.verticalScrollBar.removeAdjustmentListener(adjustmentListener);
        AstroPixelProcessor.horizontalScrollBar = null;
        AstroPixelProcessor.verticalScrollBar = null;
        ImageCanvas.adjustmentListener = null;
        // dispose runs before showImage so the old GL objects are released before a new display is
        // set up.
        IntegrationController.imageCanvas.dispose(drawable);
        // The image is held in a local and the static field cleared before showImage, so the call
        // receives the image while the static no longer refers to it.
        BufferedImage tmpImage = ImageCanvas.image;
        ImageCanvas.image = null;
        ImageDisplay.showImage(tmpImage, ImageCanvas.imageOrientation, ImageCanvas.imageName, ImageCanvas.displayOrientation, ImageCanvas.imageSource);
        tmpImage = null;
    }

}
