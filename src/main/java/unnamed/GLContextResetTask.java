/*
 * Runnable that resets the viewer's OpenGL state. When the shared canvas has a GL context, it
 * picks the GL4, GL3 or GL2 interface by the profile name held in ImageCanvas. It then clears the
 * static active flag, current buffer and image, and clears the color, depth and stencil buffers.
 * Finally it deletes GL object names and calls display(). An unrecognized profile name or a null
 * GL does nothing.
 */
package unnamed;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;

class GLContextResetTask implements Runnable {

    final ImageCanvas viewer;

    GLContextResetTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        // The GL context comes from the canvas held by IntegrationController, while the name
        // buffers to delete come from viewer.
        if (IntegrationController.imageCanvas.canvas.getGL() != null) {
            if (ImageCanvas.glProfileName.equals("isOpenGL4String")) {
                GL4 gl4 = IntegrationController.imageCanvas.canvas.getGL().getGL4();
                ImageCanvas.active = false;
                ImageCanvas.currentBuffer = null;
                ImageCanvas.image = null;
                // The black clear color is set after this clear, so it applies only to later
                // clears.
                gl4.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
                gl4.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // Each delete count is the buffer's capacity, so every name slot in
                // scrollPosBuffer, vertexArrays and vertexBuffers is passed to GL.
                gl4.glDeleteTextures(viewer.scrollPosBuffer.capacity(), viewer.scrollPosBuffer);
                gl4.glDeleteVertexArrays(viewer.vertexArrays.capacity(), viewer.vertexArrays);
                gl4.glDeleteBuffers(viewer.vertexBuffers.capacity(), viewer.vertexBuffers);
                IntegrationController.imageCanvas.display();
                gl4 = null;
            } else if (ImageCanvas.glProfileName.equals("isOpenGL3String")) {
                GL3 gl3 = IntegrationController.imageCanvas.canvas.getGL().getGL3();
                ImageCanvas.active = false;
                ImageCanvas.currentBuffer = null;
                ImageCanvas.image = null;
                gl3.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
                gl3.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl3.glDeleteTextures(viewer.scrollPosBuffer.capacity(), viewer.scrollPosBuffer);
                gl3.glDeleteVertexArrays(viewer.vertexArrays.capacity(), viewer.vertexArrays);
                gl3.glDeleteBuffers(viewer.vertexBuffers.capacity(), viewer.vertexBuffers);
                IntegrationController.imageCanvas.display();
                gl3 = null;
            } else if (ImageCanvas.glProfileName.equals("isOpenGL2String")) {
                GL2 gl2 = IntegrationController.imageCanvas.canvas.getGL().getGL2();
                ImageCanvas.active = false;
                ImageCanvas.currentBuffer = null;
                ImageCanvas.image = null;
                gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
                gl2.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // The GL2 branch deletes only the texture names; it leaves vertex arrays and
                // vertex buffers untouched.
                gl2.glDeleteTextures(viewer.scrollPosBuffer.capacity(), viewer.scrollPosBuffer);
                IntegrationController.imageCanvas.display();
                gl2 = null;
            }
        }
    }
}
