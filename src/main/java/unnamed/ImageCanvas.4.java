package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ImageCanvas extends GLCanvas
        implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

	public static Buffer currentBuffer;
	private static final float[] quadVertices = {
		    -1, -1, 0, 0,
		     1, -1, 1, 0,
		    -1,  1, 0, 1,
		     1,  1, 1, 1
		};
	private float[][] transformMatrix = new float[4][4];
	private float[][] mirrorMatrix = {
			{-1.0f, 0.0f, 0.0f, 0.0f},
			{0.0f, 1.0f, 0.0f, 0.0f},
			{0.0f, 0.0f, 1.0f, 0.0f},
			{0.0f, 0.0f, 0.0f, 1.0f}
		};
	private float[][] rotate180Matrix = {
			{-1.0f, 0.0f, 0.0f, 0.0f},
			{0.0f, -1.0f, 0.0f, 0.0f},
			{0.0f, 0.0f, 1.0f, 0.0f},
			{0.0f, 0.0f, 0.0f, 1.0f}
		};
	private float[][] rotationMatrix = {
			{rotationCos, rotationSin, 0.0f, 0.0f},
			{-rotationSin, rotationCos, 0.0f, 0.0f},
			{0.0f, 0.0f, 1.0f, 0.0f},
			{0.0f, 0.0f, 0.0f, 1.0f}
		};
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
	private int textureWidth;
	private int textureHeight;
	private int pixelFormat;
	private int pixelType;
	
	public static boolean active;
	public static double scaledWidth;
	public static double scaledHeight;
	public static int bandCount;
	public static int imageWidth;
	public static int imageHeight;
	public static double baseScale = 1.0;
	static int offsetX;
	static int offsetY;
	private boolean needsRebuild;
	private boolean flipVertical;
	private double scaleX;
	private double scaleY;
	double panStartX;
	double panStartY;
	public static int gridWidth;
	public static int gridHeight;
	private double extentX;
	private double extentY;
	
	@Override
	public void display(GLAutoDrawable drawable) {
		// The renderer is picked by profile name, and the GL4, GL3 and GL2 branches repeat the
		// same overlay logic. A change to one branch has to be copied into the other two, or the
		// overlays will differ by driver.
		if (glProfileName.equals("isOpenGL4String")) {
			// While paused, nothing runs in this frame: no clear, no texture upload and no
			// overlay.
			if (!IntegrationController.paused) {
				GL4 gl = drawable.getGL().getGL4();
				// Drains any error left by earlier calls, so the checks after the texture upload
				// only see errors from this frame.
				gl.glGetError();
				  	
			    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
			    // The non-short-circuit "|" evaluates both sides. Drawing happens when a pixel
			    // buffer is waiting or a texture has already been uploaded.
			    if (ImageCanvas.currentBuffer != null | active) {
			    	
			    	// The full projection is rebuilt on an explicit request, on a texture change,
			    	// or before the first upload (active is false). Otherwise only the cheaper
			    	// dynamic transform is applied.
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	// prepareTransform runs before updateProjection, so the projection is
				    	// built from freshly derived values.
				    	prepareTransform();
				    	updateProjection(gl);
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
				        applyTransform(gl);
			    	}
					  
					// The texture is uploaded once per image. active stays true until something
					// outside this method clears it, so later frames reuse the same texture name.
					if (active == false) {
						// The old names are deleted before new ones are generated, so repeated
						// image loads do not leak textures. Two names are generated because that
						// is the buffer's capacity, but only index 0 is bound.
						gl.glDeleteTextures(scrollPosBuffer.capacity(),scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);

						gl.glBindTexture(GL4.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						
						// Clears the error flag right before the upload, so a nonzero result below
						// belongs to glTexImage2D.
						gl.glGetError();
						// Uploads level 0 straight from currentBuffer. internalFormat,
						// textureWidth, textureHeight, pixelFormat and pixelType must already
						// describe that buffer, or the driver reads the wrong number of bytes.
						gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						if ((glError = gl.glGetError()) != 0) {
							// The message text reports this code as running out of memory. Any
							// other code goes to the generic message. Both cases tear down and
							// return before active is set, so no draw uses a texture that failed
							// to upload.
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Mipmaps are required because the minification filter below samples
						// mipmap levels. Without them the texture is incomplete and samples as
						// black.
						gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
						// Mipmap generation allocates more memory, so it gets its own error check
						// and the same teardown path.
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError + System.lineSeparator());
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						// Trilinear minification keeps a zoomed-out image from aliasing.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
						// Nearest magnification shows individual image pixels as sharp blocks when
						// zoomed in.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
						// Clamping to the edge keeps the opposite border from bleeding into edge
						// pixels under linear filtering.
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

						// GRAYSCALE SWIZZLE in GL4
						if (bandCount == 1) {
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
						}
						
						// This is set only after a fully successful upload, so a failed upload is
						// retried on the next frame.
						active = true;
						// Clears the change flags, because this upload has consumed the new image
						// and view.
						IntegrationController.imageChanged = false;
						IntegrationController.viewChanged = false;
						// Unbinds the texture so the parameter calls above cannot leak into later
						// texture work.
						gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
					}
					  
			        // The image program must be active before its uniforms are set.
			        gl.glUseProgram(imageProgram);
			        // The texture unit and the "tex" sampler uniform both use scrollFactorY. They
			        // must stay equal, or the shader samples an empty unit.
			        gl.glActiveTexture(GL2.GL_TEXTURE0 + scrollFactorY);
			        gl.glBindTexture(GL2.GL_TEXTURE_2D, scrollPosBuffer.get(0));
			        gl.glUniform1i(gl.glGetUniformLocation(imageProgram, "tex"), scrollFactorY);
			        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
			        
			        // The transform matrix is flattened every frame, so pan and zoom changes show
			        // without a rebuild.
			        buildTransformMatrix();
			        // The "false" argument means no transpose, so buildTransformMatrix has to fill
			        // glMatrixFlat in column-major order.
			        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrixFlat, 0);
			    	  
			        gl.glBindVertexArray(vertexArrays.get(0));
			        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
			        // quadVertices interleaves four floats per vertex: x, y, u, v. The stride is 4
			        // * 4 = 16 bytes. Position is attribute 0 at offset 0.
			        gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
			        gl.glEnableVertexAttribArray(0);
			        // Texture coordinates are attribute 1 at byte offset 2 * 4 = 8 in the same
			        // 16-byte vertex.
			        gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
			        gl.glEnableVertexAttribArray(1);
			        				        
			        // The element buffer is expected to hold six unsigned int indices, which make
			        // the quad's two triangles.
			        gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
			        // Six indices give two triangles covering the full quad.
			        gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
			        
			        // Only the location is read here. The line program itself is made current
			        // later, before the uniform is set.
			        int colorUniformAddress = gl.glGetUniformLocation(lineProgram, "inputColor");

			        // DRAW LINE: live selection rectangle, remembered for later frames
			        if (IntegrationController.regionOverlay != null & !IntegrationController.starMode) {	
			        	// The raw bounds are copied into the saved set, so the
			        	// remembered-rectangle branches can redraw them after regionOverlay
			        	// becomes null.
			        	IntegrationController.savedMinX = IntegrationController.rawMinX;
			        	IntegrationController.savedMaxX = IntegrationController.rawMaxX;
			        	IntegrationController.savedMinY = IntegrationController.rawMinY;
			        	IntegrationController.savedMaxY = IntegrationController.rawMaxY;
			        	// Marks the saved bounds as valid. The later branches that redraw the
			        	// remembered rectangle test this flag.
			        	IntegrationController.overlayReady = true;
			        	
			        	// Image pixels become screen pixels through baseScale and zoomFactor. For
			        	// example, rawMinX 100 with baseScale 0.5 and zoom 2 gives 100.
			        	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);
			        	
			        	// Only the end edges are pulled back to the last visible pixel, imageWidth
			        	// + offsetX - 1. The start edges rely on the clamp to [-1, 1] further
			        	// down.
			        	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        	}
			        	
			        	// The threshold 1.0001 instead of 1.0 keeps float noise at unit zoom from
			        	// triggering the pan shift.
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		// The pan shift applies only while offsetX is 0, so the correction is
			        		// not applied twice along an axis that already has an offset.
			        		if (offsetX == 0) {
			        			// shift = panStartX / extentX * 0.5 * gridWidth. For example,
			        			// panStartX 0.2, extentX 1 and gridWidth 800 give a shift of 80
			        			// screen pixels.
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.drawRectangleStartX -= shiftX;
			        			IntegrationController.drawRectangleEndX -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.drawRectangleStartY -= shiftY;
			        			IntegrationController.drawRectangleEndY -= shiftY;
			        		}
			        	}
			        	
			        	// Screen pixels become normalized device coordinates, centered on half of
			        	// scaledWidth and multiplied by scaleX. For example, scaledWidth 1000 and
			        	// x 750 give 2 * 250 / 1000 = 0.5 before scaleX.
			        	IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        	// Each edge is clamped to [-1, 1], so an off-screen rectangle is drawn
			        	// along the viewport border instead of vanishing.
			        	if (IntegrationController.drawRectangleStartX < -1.0) {
			        		IntegrationController.drawRectangleStartX = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        		IntegrationController.drawRectangleStartX = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndX > 1.0) {
			        		IntegrationController.drawRectangleEndX = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        		IntegrationController.drawRectangleEndX = -1.0f;
			        	}
			        	if (IntegrationController.drawRectangleStartY < -1.0) {
			        		IntegrationController.drawRectangleStartY = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        		IntegrationController.drawRectangleStartY = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndY > 1.0) {
			        		IntegrationController.drawRectangleEndY = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        		IntegrationController.drawRectangleEndY = -1.0f;
			        	}
			    		    		    		
			    		// The line width and polygon mode are set per draw because the image pass
			    		// needs filled polygons.
			    		gl.glLineWidth(2.0f);
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			    		lineVertices = new float[8];
			    		// When flipped, Y is negated and the start and end Y values swap places.
			    		// This keeps the corner order of the loop the same as in the unflipped
			    		// case.
			    		if (flipVertical) {
			    			lineVertices[0] = IntegrationController.drawRectangleStartX;
			    			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			    			lineVertices[2] = IntegrationController.drawRectangleEndX;
			    			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			    			lineVertices[4] = IntegrationController.drawRectangleEndX;
			    			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			    			lineVertices[6] = IntegrationController.drawRectangleStartX;
			    			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			    		}else {
			    			lineVertices[0] = IntegrationController.drawRectangleStartX;
			    			lineVertices[1] = IntegrationController.drawRectangleStartY;
			    			lineVertices[2] = IntegrationController.drawRectangleEndX;
			    			lineVertices[3] = IntegrationController.drawRectangleStartY;
			    			lineVertices[4] = IntegrationController.drawRectangleEndX;
			    			lineVertices[5] = IntegrationController.drawRectangleEndY;
			    			lineVertices[6] = IntegrationController.drawRectangleStartX;
			    			lineVertices[7] = IntegrationController.drawRectangleEndY;
						}
			    		
			    		gl.glUseProgram(lineProgram);
			    		// Vertex array 1 and buffer 1 are kept for overlays, so the quad's
			    		// attribute layout in array 0 is never overwritten.
			    		gl.glBindVertexArray(vertexArrays.get(1));
			    		gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			    		// A new direct buffer is made every frame because the vertex count changes
			    		// between overlay modes.
			    		FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			    		// glBufferData reallocates the store to exactly lineVertices.length * 4
			    		// bytes. An 8-float rectangle is 32 bytes.
			    		gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			    		// Overlay vertices are packed xy pairs, so the stride is 2 * 4 = 8 bytes.
			    		// Only attribute 0 is used.
			    		gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			    		gl.glEnableVertexAttribArray(0);

			    		// Set color and draw line
			    		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			    		// GL_LINE_LOOP joins the fourth corner back to the first, so four vertices
			    		// close the rectangle.
			    		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);

			    		// Reset polygon mode
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
			    		
			        }else if (!IntegrationController.overlayHidden && !IntegrationController.starMode && IntegrationController.overlayReady
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFileIndex != -1
			        			&& ((String) IntegrationController.fileTable[IntegrationController.selectedFileIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		// Uses the saved bounds, not the raw ones, because regionOverlay is
			        		// null on this path.
			        		IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
			        		
			        		if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        			IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        			IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        		}
			        		
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.drawRectangleStartX -= shiftX;
			        				IntegrationController.drawRectangleEndX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.drawRectangleStartY -= shiftY;
			        				IntegrationController.drawRectangleEndY -= shiftY;
			        			}
			        		}
			        		
			        		IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		if (IntegrationController.drawRectangleStartX < -1.0) {
			        			IntegrationController.drawRectangleStartX = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        			IntegrationController.drawRectangleStartX = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndX > 1.0) {
			        			IntegrationController.drawRectangleEndX = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        			IntegrationController.drawRectangleEndX = -1.0f;
			        		}
			        		if (IntegrationController.drawRectangleStartY < -1.0) {
			        			IntegrationController.drawRectangleStartY = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        			IntegrationController.drawRectangleStartY = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndY > 1.0) {
			        			IntegrationController.drawRectangleEndY = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        			IntegrationController.drawRectangleEndY = -1.0f;
			        		}
			        		
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			        		}else {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = IntegrationController.drawRectangleStartY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = IntegrationController.drawRectangleStartY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = IntegrationController.drawRectangleEndY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = IntegrationController.drawRectangleEndY;
			        		}
			        		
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
			        }else if (!IntegrationController.circleMode && (!IntegrationController.overlayHidden || IntegrationController.starMode || !IntegrationController.overlayReady)) {
	
			        	// Star mode with a live region: all star boxes plus the selection
			        	// rectangle go into one vertex buffer, with one color per box.
			        	if (IntegrationController.regionOverlay != null & IntegrationController.starMode) {
			        		// Star boxes plus the selection rectangle in one buffer
			        		lineVertices = new float[8 * IntegrationController.starList.size() + 8];
			        		// One color row per star plus one for the rectangle. Java zero-fills
			        		// the array, so a row that is never written stays black.
			        		lineColors = new float[IntegrationController.starList.size() + 1][3];
			        		
			        		int k = 0;
			        		int l = 0;
			        		
					    	// starList.size() is already called above, so this null check only
					    	// guards the loop itself.
					    	if (IntegrationController.starList != null) {
						        for (int i = 0; i < IntegrationController.starList.size(); i++) {
						            // star[4..7] hold the box bounds in image pixels, in the order
						            // x0, x1, y0, y1.
						            double[] star = (double[]) IntegrationController.starList.get(i);
						            // The int cast truncates to whole screen pixels before the pan
						            // shift and the conversion to normalized coordinates.
						            IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		// As with the rectangle, only the far edges (x1, y1) are
						    		// pulled back inside the image.
						    		if (IntegrationController.starX1 - offsetX >= imageWidth) {
						    			IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.starY1 - offsetY >= imageHeight) {
						            	IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.starX0 -= shiftX;
							    			IntegrationController.starX1 -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.starY0 -= shiftY;
						    				IntegrationController.starY1 -= shiftY;
						    			}
						    		}
									 
						            // The star boxes use the same normalization as the rectangle,
						            // so they line up with it.
						            IntegrationController.starX0 = (float) (scaleX * 2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY0 = (float) (scaleY * 2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.starX1 = (float) (scaleX * 2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY1 = (float) (scaleY * 2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.starX0 < -1.0) {
										IntegrationController.starX0 = -1.0f;
									}else if (IntegrationController.starX0 > 1.0) {
										IntegrationController.starX0 = 1.0f;
									}
									if (IntegrationController.starX1 > 1.0) {
										IntegrationController.starX1 = 1.0f;
									}else if (IntegrationController.starX1 < -1.0) {
										IntegrationController.starX1 = -1.0f;
									}
									if (IntegrationController.starY0 < -1.0) {
										IntegrationController.starY0 = -1.0f;
									}else if (IntegrationController.starY0 > 1.0) {	
										IntegrationController.starY0 = 1.0f;
									}
									if (IntegrationController.starY1 > 1.0) {
										IntegrationController.starY1 = 1.0f;
									}else if (IntegrationController.starY1 < -1.0) {
										IntegrationController.starY1 = -1.0f;
									}
									
									// The normalized, clamped bounds are written back into
									// star[0..3], which changes the shared list entries. Whatever
									// reads these slots sees the most recent frame's viewport.
									star[0] = IntegrationController.starX0;
									star[1] = IntegrationController.starY0;
									star[2] = IntegrationController.starX1;
									star[3] = IntegrationController.starY1;

									// When flipped, Y is negated and y0 and y1 swap places,
									// matching the rectangle.
									if (flipVertical) {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY0;
										
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY0;
									}else {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY0;
									
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY0;
									
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY1;
									
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY1;
									}

									// star[8] chooses the box color: above 2 is red, above 1 up to
									// 2 is yellow, and 1 or below is green. A NaN matches none of
									// these, so the row keeps its zero (black) color.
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
									
									// l advances once per star, so color row i always matches
									// vertex block i.
									l++;
								}
						    }
					        
							// The list size is read again after the loop to place the rectangle
							// right after the last star block.
							int currentStarListLength = IntegrationController.starList.size();
							
							IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);

							if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
								IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
							}
							if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
								IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
							}
				    		
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.drawRectangleStartX -= shiftX;
					    			IntegrationController.drawRectangleEndX -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.drawRectangleStartY -= shiftY;
				    				IntegrationController.drawRectangleEndY -= shiftY;
				    			}
				    		}
							
				    		IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		if (IntegrationController.drawRectangleStartX < -1.0) {
				    			IntegrationController.drawRectangleStartX = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartX > 1.0) {
				    			IntegrationController.drawRectangleStartX = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndX > 1.0) {
				    			IntegrationController.drawRectangleEndX = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndX < -1.0) {
				    			IntegrationController.drawRectangleEndX = -1.0f;
				    		}
				    		if (IntegrationController.drawRectangleStartY < -1.0) {
				    			IntegrationController.drawRectangleStartY = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartY > 1.0) {
				    			IntegrationController.drawRectangleStartY = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndY > 1.0) {
				    			IntegrationController.drawRectangleEndY = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndY < -1.0) {
				    			IntegrationController.drawRectangleEndY = -1.0f;
				    		}
							
							// The rectangle fills the final eight floats at index size * 8, with
							// the same flip rule as the star boxes.
							if (flipVertical) {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 1] = -IntegrationController.drawRectangleEndY;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 3] = -IntegrationController.drawRectangleEndY;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 5] = -IntegrationController.drawRectangleStartY;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 7] = -IntegrationController.drawRectangleStartY;
							}else {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 1] = IntegrationController.drawRectangleStartY;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 3] = IntegrationController.drawRectangleStartY;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 5] = IntegrationController.drawRectangleEndY;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 7] = IntegrationController.drawRectangleEndY;
							}
							
							// The selection rectangle is always green, whatever the star colors
							// are.
							lineColors[currentStarListLength][0] = 0;
							lineColors[currentStarListLength][1] = 1;
							lineColors[currentStarListLength][2] = 0;						
				      	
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
					        for (int i = 0; i < IntegrationController.starList.size() + 1; i++) {
					        	// The color uniform is set before each draw, because one buffer
					        	// holds boxes of different colors.
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }else if (IntegrationController.regionOverlay == null && IntegrationController.starMode) {
			        		// starList.size() is called here before the null check on the next
			        		// lines runs.
			        		lineVertices = new float[8 * IntegrationController.starList.size()];
			        		lineColors = new float[IntegrationController.starList.size()][3];
					    	int k = 0;
			        		int l = 0;
					    	if (IntegrationController.starList != null) {
				            	for (int i = 0; i < IntegrationController.starList.size(); i++) {
									double[] star = (double[]) IntegrationController.starList.get(i);
									IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
									
						    		if (IntegrationController.starX1 - offsetX >= imageWidth) {
						    			IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.starY1 - offsetY >= imageHeight) {
						            	IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.starX0 -= shiftX;
							    			IntegrationController.starX1 -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.starY0 -= shiftY;
						    				IntegrationController.starY1 -= shiftY;
						    			}
						    		}
									 
						            IntegrationController.starX0 = (float) (scaleX * 2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY0 = (float) (scaleY * 2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.starX1 = (float) (scaleX * 2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY1 = (float) (scaleY * 2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.starX0 < -1.0) {
										IntegrationController.starX0 = -1.0f;
									}else if (IntegrationController.starX0 > 1.0) {
										IntegrationController.starX0 = 1.0f;
									}
									if (IntegrationController.starX1 > 1.0) {
										IntegrationController.starX1 = 1.0f;
									}else if (IntegrationController.starX1 < -1.0) {
										IntegrationController.starX1 = -1.0f;
									}
									if (IntegrationController.starY0 < -1.0) {
										IntegrationController.starY0 = -1.0f;
									}else if (IntegrationController.starY0 > 1.0) {	
										IntegrationController.starY0 = 1.0f;
									}
									if (IntegrationController.starY1 > 1.0) {
										IntegrationController.starY1 = 1.0f;
									}else if (IntegrationController.starY1 < -1.0) {
										IntegrationController.starY1 = -1.0f;
									}
									
									star[0] = IntegrationController.starX0;
									star[1] = IntegrationController.starY0;
									star[2] = IntegrationController.starX1;
									star[3] = IntegrationController.starY1;

									if (flipVertical) {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY0;
										
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY0;
									}else {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY0;

										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY0;

										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY1;

										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY1;
									}
									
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
					        for (int i = 0; i < IntegrationController.starList.size(); i++) {
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
			        	
			        	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        	}
			        	
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.drawRectangleStartX -= shiftX;
			        			IntegrationController.drawRectangleEndX -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.drawRectangleStartY -= shiftY;
			        			IntegrationController.drawRectangleEndY -= shiftY;
			        		}
			        	}
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// The radius is taken as 0.66 of the rectangle's width in screen
			        		// pixels, before normalization. For example, a width of 100 gives a
			        		// radius of 66.
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        	}
			        	
			        	IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// The circle center comes from the two CircleRegion fields, scaled
			        		// like any other image-pixel position.
			        		IntegrationController.circleCenterX = (float) ((float) CircleRegion.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circleCenterY = (float) ((float) CircleRegion.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		// 1000 points with two floats each make 2000 floats.
			        		IntegrationController.circlePoints = new float[2000];
			        		for (int i = 0; i < 1000; i++) {
			        			// theta steps through a full turn, 2π * i / 1000. The last point
			        			// stops one step short of 2π, and the line loop closes the gap.
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));
			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
			        			
			        			// Every circle point gets the same far-edge clamp, pan shift and
			        			// normalization as the rectangle, so the circle stays aligned with
			        			// the image.
			        			if (IntegrationController.circlePoints[i * 2 + 0] - offsetX >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = (int) imageWidth + offsetX - 1;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] - offsetY >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = (int) imageHeight + offsetY - 1;
			        			}
			        			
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
			        			
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (scaleX * 2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (scaleY * 2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        			
			        			// Clamping each point separately flattens the circle along the
			        			// viewport border where it runs off screen.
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
			        		
			        		// The center is transformed after the points because the points were
			        		// built from its unshifted screen-pixel value.
			        		if (IntegrationController.circleCenterX - offsetX >= imageWidth) {
			        			IntegrationController.circleCenterX = (int) imageWidth + offsetX - 1;
			        		}
			        		if (IntegrationController.circleCenterY - offsetY >= imageHeight) {
			        			IntegrationController.circleCenterY = (int) imageHeight + offsetY - 1;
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
			        		
			        		// The cross-hair arms reach half the rectangle's size past each side.
			        		// They are computed from the normalized rectangle, before that
			        		// rectangle is clamped.
			        		IntegrationController.ringX0 = IntegrationController.drawRectangleStartX - 0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        		IntegrationController.ringX1 = IntegrationController.drawRectangleEndX + 0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        		IntegrationController.ringY0 = IntegrationController.drawRectangleStartY - 0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY);
			        		IntegrationController.ringY1 = IntegrationController.drawRectangleEndY + 0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY);
			        		
			        		// The center and arm ends are clamped only after the arms are
			        		// computed, so clamping the center does not move the arm lengths.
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
			        		if (IntegrationController.ringX0 < -1.0) {
			        			IntegrationController.ringX0 = -1.0f;
			        		}else if (IntegrationController.ringX0 > 1.0) {
			        			IntegrationController.ringX0 = 1.0f;
			        		}
			        		if (IntegrationController.ringX1 > 1.0) {
			        			IntegrationController.ringX1 = 1.0f;
			        		}else if (IntegrationController.ringX1 < -1.0) {
			        			IntegrationController.ringX1 = -1.0f;
			        		}
			        		if (IntegrationController.ringY0 < -1.0) {
			        			IntegrationController.ringY0 = -1.0f;
			        		}else if (IntegrationController.ringY0 > 1.0) {
			        			IntegrationController.ringY0 = 1.0f;
			        		}
			        		if (IntegrationController.ringY1 > 1.0) {
			        			IntegrationController.ringY1 = 1.0f;
			        		}else if (IntegrationController.ringY1 < -1.0) {
			        			IntegrationController.ringY1 = -1.0f;
			        		}
			        	}
			        	
			        	// The rectangle is clamped after the circle work because the arm lengths
			        	// need its unclamped normalized values.
			        	if (IntegrationController.drawRectangleStartX < -1.0) {
			        		IntegrationController.drawRectangleStartX = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        		IntegrationController.drawRectangleStartX = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndX > 1.0) {
			        		IntegrationController.drawRectangleEndX = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        		IntegrationController.drawRectangleEndX = -1.0f;
			        	}
			        	if (IntegrationController.drawRectangleStartY < -1.0) {
			        		IntegrationController.drawRectangleStartY = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        		IntegrationController.drawRectangleStartY = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndY > 1.0) {
			        		IntegrationController.drawRectangleEndY = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        		IntegrationController.drawRectangleEndY = -1.0f;
			        	}
			        	
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// 2000 floats of circle followed by 8 floats, which are the two
			        		// cross-hair segments as four vertices.
			        		lineVertices = new float[2000 + 8]; // circle points + line points
			        		if (flipVertical) {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = -IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			// The vertical arm runs through the center from ringY0 to ringY1.
			        			// The horizontal arm follows from ringX0 to ringX1.
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = -IntegrationController.ringY0;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = -IntegrationController.ringY1;
			        			lineVertices[2004] = IntegrationController.ringX0;
			        			lineVertices[2005] = -IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.ringX1;
			        			lineVertices[2007] = -IntegrationController.circleCenterY;
			        		}else {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = IntegrationController.ringY0;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = IntegrationController.ringY1;
			        			lineVertices[2004] = IntegrationController.ringX0;
			        			lineVertices[2005] = IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.ringX1;
			        			lineVertices[2007] = IntegrationController.circleCenterY;
			        		}
			        	}else {
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			        		}else {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = IntegrationController.drawRectangleStartY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = IntegrationController.drawRectangleStartY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = IntegrationController.drawRectangleEndY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = IntegrationController.drawRectangleEndY;
			        		}
			        	}
			        	
			        	gl.glUseProgram(lineProgram);
			        	gl.glBindVertexArray(vertexArrays.get(1));
			        	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        	// Create buffer and upload lineVertices to VBO
			        	FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        	gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        	gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        	gl.glEnableVertexAttribArray(0);
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// The circle and its cross hairs are drawn in magenta to set them
			        		// apart from the green rectangle.
			        		gl.glUniform3f(colorUniformAddress, 1.0f, 0.0f, 1.0f);
			        		// Circle, then the two cross-hair segments
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 1000);
			        		// A two-vertex loop draws a single segment: vertices 1000 and 1001
			        		// form the vertical arm.
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1000, 2);
			        		// Vertices 1002 and 1003 form the horizontal arm.
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 1002, 2);
			        	}else {
			        		gl.glUniform3f(colorUniformAddress, 0.0f, 1.0f, 0.0f);
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 4);
			        	}
			        	// Reset polygon mode
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        }
			    }
				// Drains any error left from this frame's draws, so it does not show up in the
				// next frame's upload check.
				gl.glGetError();
			}
		} else if (glProfileName.equals("isOpenGL3String")) {
			if (!IntegrationController.paused) {
				GL3 gl = drawable.getGL().getGL3();
				gl.glGetError();
				  
				gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
				if (ImageCanvas.currentBuffer != null | active) {
			    	// Same rebuild conditions as the GL4 path.
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	prepareTransform();
				    	updateProjection(gl);
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
			    		applyTransform(gl);
			    	}

					// Same one-time upload and error handling as in GL4. The log text still says
					// GL4 here.
					if (active == false) {
						gl.glDeleteTextures(scrollPosBuffer.capacity(),scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
						
						gl.glBindTexture(GL4.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						
						gl.glGetError();
						gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						
						gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

						// Grayscale swizzle
						if (bandCount == 1) {
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
						}
						
						active = true;
						IntegrationController.imageChanged = false;
						IntegrationController.viewChanged = false;
						gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
					}

					gl.glUseProgram(imageProgram);
					gl.glActiveTexture(GL2.GL_TEXTURE0 + scrollFactorY);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, scrollPosBuffer.get(0));
					gl.glUniform1i(gl.glGetUniformLocation(imageProgram, "tex"), scrollFactorY);
					int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
					
					buildTransformMatrix();
					gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrixFlat, 0);

					gl.glBindVertexArray(vertexArrays.get(0));
					gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
					gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
					gl.glEnableVertexAttribArray(0);
					gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
					gl.glEnableVertexAttribArray(1);

					// Six indices from the element buffer draw the quad as two triangles.
					gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, dummyBuffer.get(0));
					gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
					
					int colorUniformAddress = gl.glGetUniformLocation(lineProgram, "inputColor");

					// DRAW LINE: live selection rectangle, remembered for later frames
			        if (IntegrationController.regionOverlay != null & !IntegrationController.starMode) {	
			        	IntegrationController.savedMinX = IntegrationController.rawMinX;
			        	IntegrationController.savedMaxX = IntegrationController.rawMaxX;
			        	IntegrationController.savedMinY = IntegrationController.rawMinY;
			        	IntegrationController.savedMaxY = IntegrationController.rawMaxY;
			        	IntegrationController.overlayReady = true;
			        	
			        	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);
			        	
			        	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        	}
			        	
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.drawRectangleStartX -= shiftX;
			        			IntegrationController.drawRectangleEndX -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.drawRectangleStartY -= shiftY;
			        			IntegrationController.drawRectangleEndY -= shiftY;
			        		}
			        	}
			        	
			        	IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        	if (IntegrationController.drawRectangleStartX < -1.0) {
			        		IntegrationController.drawRectangleStartX = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        		IntegrationController.drawRectangleStartX = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndX > 1.0) {
			        		IntegrationController.drawRectangleEndX = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        		IntegrationController.drawRectangleEndX = -1.0f;
			        	}
			        	if (IntegrationController.drawRectangleStartY < -1.0) {
			        		IntegrationController.drawRectangleStartY = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        		IntegrationController.drawRectangleStartY = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndY > 1.0) {
			        		IntegrationController.drawRectangleEndY = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        		IntegrationController.drawRectangleEndY = -1.0f;
			        	}
			    		    		    		
			    		gl.glLineWidth(2.0f);
			    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			    		lineVertices = new float[8];
			    		if (flipVertical) {
			    			lineVertices[0] = IntegrationController.drawRectangleStartX;
			    			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			    			lineVertices[2] = IntegrationController.drawRectangleEndX;
			    			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			    			lineVertices[4] = IntegrationController.drawRectangleEndX;
			    			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			    			lineVertices[6] = IntegrationController.drawRectangleStartX;
			    			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			    		}else {
			    			lineVertices[0] = IntegrationController.drawRectangleStartX;
			    			lineVertices[1] = IntegrationController.drawRectangleStartY;
			    			lineVertices[2] = IntegrationController.drawRectangleEndX;
			    			lineVertices[3] = IntegrationController.drawRectangleStartY;
			    			lineVertices[4] = IntegrationController.drawRectangleEndX;
			    			lineVertices[5] = IntegrationController.drawRectangleEndY;
			    			lineVertices[6] = IntegrationController.drawRectangleStartX;
			    			lineVertices[7] = IntegrationController.drawRectangleEndY;
						}
			    		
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
			    		
			        }else if (!IntegrationController.overlayHidden && !IntegrationController.starMode && IntegrationController.overlayReady
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFileIndex != -1
			        			&& ((String) IntegrationController.fileTable[IntegrationController.selectedFileIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
			        		
			        		if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        			IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        			IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        		}
			        		
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.drawRectangleStartX -= shiftX;
			        				IntegrationController.drawRectangleEndX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.drawRectangleStartY -= shiftY;
			        				IntegrationController.drawRectangleEndY -= shiftY;
			        			}
			        		}
			        		
			        		IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		if (IntegrationController.drawRectangleStartX < -1.0) {
			        			IntegrationController.drawRectangleStartX = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        			IntegrationController.drawRectangleStartX = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndX > 1.0) {
			        			IntegrationController.drawRectangleEndX = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        			IntegrationController.drawRectangleEndX = -1.0f;
			        		}
			        		if (IntegrationController.drawRectangleStartY < -1.0) {
			        			IntegrationController.drawRectangleStartY = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        			IntegrationController.drawRectangleStartY = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndY > 1.0) {
			        			IntegrationController.drawRectangleEndY = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        			IntegrationController.drawRectangleEndY = -1.0f;
			        		}
			        		
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			        		}else {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = IntegrationController.drawRectangleStartY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = IntegrationController.drawRectangleStartY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = IntegrationController.drawRectangleEndY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = IntegrationController.drawRectangleEndY;
			        		}
			        		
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
			        }else if (!IntegrationController.circleMode && (!IntegrationController.overlayHidden || IntegrationController.starMode || !IntegrationController.overlayReady)) {
	
			        	// Star boxes plus the selection rectangle, the same layout as the GL4
			        	// branch: 8 floats per star, then 8 for the rectangle.
			        	if (IntegrationController.regionOverlay != null & IntegrationController.starMode) {
			        		// Star boxes plus the selection rectangle in one buffer
			        		lineVertices = new float[8 * IntegrationController.starList.size() + 8];
			        		lineColors = new float[IntegrationController.starList.size() + 1][3];
			        		
					    	if (IntegrationController.starList != null) {
					    		// Here k and l are declared inside the null check, unlike in the
					    		// GL4 branch. The behavior is the same.
					    		int k = 0;
					    		int l = 0;
					    		
						        for (int i = 0; i < IntegrationController.starList.size(); i++) {
						            double[] star = (double[]) IntegrationController.starList.get(i);
						            IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		if (IntegrationController.starX1 - offsetX >= imageWidth) {
						    			IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.starY1 - offsetY >= imageHeight) {
						            	IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.starX0 -= shiftX;
							    			IntegrationController.starX1 -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.starY0 -= shiftY;
						    				IntegrationController.starY1 -= shiftY;
						    			}
						    		}
									 
						            IntegrationController.starX0 = (float) (scaleX * 2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY0 = (float) (scaleY * 2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.starX1 = (float) (scaleX * 2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY1 = (float) (scaleY * 2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.starX0 < -1.0) {
										IntegrationController.starX0 = -1.0f;
									}else if (IntegrationController.starX0 > 1.0) {
										IntegrationController.starX0 = 1.0f;
									}
									if (IntegrationController.starX1 > 1.0) {
										IntegrationController.starX1 = 1.0f;
									}else if (IntegrationController.starX1 < -1.0) {
										IntegrationController.starX1 = -1.0f;
									}
									if (IntegrationController.starY0 < -1.0) {
										IntegrationController.starY0 = -1.0f;
									}else if (IntegrationController.starY0 > 1.0) {	
										IntegrationController.starY0 = 1.0f;
									}
									if (IntegrationController.starY1 > 1.0) {
										IntegrationController.starY1 = 1.0f;
									}else if (IntegrationController.starY1 < -1.0) {
										IntegrationController.starY1 = -1.0f;
									}
									
									star[0] = IntegrationController.starX0;
									star[1] = IntegrationController.starY0;
									star[2] = IntegrationController.starX1;
									star[3] = IntegrationController.starY1;

									if (flipVertical) {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY0;
										
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY0;
									}else {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY0;
									
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY0;
									
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY1;
									
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY1;
									}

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
					        
							int currentStarListLength = IntegrationController.starList.size();
							
							IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
							IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);

							if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
								IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
							}
							if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
								IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
							}
				    		
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.drawRectangleStartX -= shiftX;
					    			IntegrationController.drawRectangleEndX -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.drawRectangleStartY -= shiftY;
				    				IntegrationController.drawRectangleEndY -= shiftY;
				    			}
				    		}
							
				    		IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		if (IntegrationController.drawRectangleStartX < -1.0) {
				    			IntegrationController.drawRectangleStartX = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartX > 1.0) {
				    			IntegrationController.drawRectangleStartX = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndX > 1.0) {
				    			IntegrationController.drawRectangleEndX = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndX < -1.0) {
				    			IntegrationController.drawRectangleEndX = -1.0f;
				    		}
				    		if (IntegrationController.drawRectangleStartY < -1.0) {
				    			IntegrationController.drawRectangleStartY = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartY > 1.0) {
				    			IntegrationController.drawRectangleStartY = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndY > 1.0) {
				    			IntegrationController.drawRectangleEndY = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndY < -1.0) {
				    			IntegrationController.drawRectangleEndY = -1.0f;
				    		}
							
							if (flipVertical) {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 1] = -IntegrationController.drawRectangleEndY;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 3] = -IntegrationController.drawRectangleEndY;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 5] = -IntegrationController.drawRectangleStartY;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 7] = -IntegrationController.drawRectangleStartY;
							}else {
				    			lineVertices[currentStarListLength * 8 + 0] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 1] = IntegrationController.drawRectangleStartY;
				    			lineVertices[currentStarListLength * 8 + 2] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 3] = IntegrationController.drawRectangleStartY;	
				    			lineVertices[currentStarListLength * 8 + 4] = IntegrationController.drawRectangleEndX;
				    			lineVertices[currentStarListLength * 8 + 5] = IntegrationController.drawRectangleEndY;	
				    			lineVertices[currentStarListLength * 8 + 6] = IntegrationController.drawRectangleStartX;
				    			lineVertices[currentStarListLength * 8 + 7] = IntegrationController.drawRectangleEndY;
							}
							
							lineColors[currentStarListLength][0] = 0;
							lineColors[currentStarListLength][1] = 1;
							lineColors[currentStarListLength][2] = 0;						
				      	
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
					        for (int i = 0; i < IntegrationController.starList.size() + 1; i++) {
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }else if (IntegrationController.regionOverlay == null && IntegrationController.starMode) {
			        		lineVertices = new float[8 * IntegrationController.starList.size()];
			        		lineColors = new float[IntegrationController.starList.size()][3];
					    	
			        		int k = 0;
			        		int l = 0;
			        		
					    	if (IntegrationController.starList != null) {
				            	for (int i = 0; i < IntegrationController.starList.size(); i++) {
									double[] star = (double[]) IntegrationController.starList.get(i);
									IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
									IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
									
						    		if (IntegrationController.starX1 - offsetX >= imageWidth) {
						    			IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.starY1 - offsetY >= imageHeight) {
						            	IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.starX0 -= shiftX;
							    			IntegrationController.starX1 -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.starY0 -= shiftY;
						    				IntegrationController.starY1 -= shiftY;
						    			}
						    		}
									 
						            IntegrationController.starX0 = (float) (scaleX * 2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY0 = (float) (scaleY * 2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.starX1 = (float) (scaleX * 2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY1 = (float) (scaleY * 2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.starX0 < -1.0) {
										IntegrationController.starX0 = -1.0f;
									}else if (IntegrationController.starX0 > 1.0) {
										IntegrationController.starX0 = 1.0f;
									}
									if (IntegrationController.starX1 > 1.0) {
										IntegrationController.starX1 = 1.0f;
									}else if (IntegrationController.starX1 < -1.0) {
										IntegrationController.starX1 = -1.0f;
									}
									if (IntegrationController.starY0 < -1.0) {
										IntegrationController.starY0 = -1.0f;
									}else if (IntegrationController.starY0 > 1.0) {	
										IntegrationController.starY0 = 1.0f;
									}
									if (IntegrationController.starY1 > 1.0) {
										IntegrationController.starY1 = 1.0f;
									}else if (IntegrationController.starY1 < -1.0) {
										IntegrationController.starY1 = -1.0f;
									}
									
									star[0] = IntegrationController.starX0;
									star[1] = IntegrationController.starY0;
									star[2] = IntegrationController.starX1;
									star[3] = IntegrationController.starY1;

									if (flipVertical) {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY1;
										
										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = -IntegrationController.starY0;
										
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = -IntegrationController.starY0;
									}else {
										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY0;

										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY0;

										lineVertices[k++] = IntegrationController.starX1;
										lineVertices[k++] = IntegrationController.starY1;

										lineVertices[k++] = IntegrationController.starX0;
										lineVertices[k++] = IntegrationController.starY1;
									}
									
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
					        for (int i = 0; i < IntegrationController.starList.size(); i++) {
					        	gl.glUniform3f(colorUniformAddress, lineColors[i][0], lineColors[i][1], lineColors[i][2]);	
					        	gl.glDrawArrays(GL.GL_LINE_LOOP, (i*4), 4);
					        }
					        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
					    }
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
			        	
			        	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        	}
			        	
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.drawRectangleStartX -= shiftX;
			        			IntegrationController.drawRectangleEndX -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.drawRectangleStartY -= shiftY;
			        			IntegrationController.drawRectangleEndY -= shiftY;
			        		}
			        	}
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// The radius is 0.66 of the rectangle's width in screen pixels,
			        		// measured before normalization.
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        	}
			        	
			        	IntegrationController.drawRectangleStartX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleStartY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.drawRectangleEndX = (float) (scaleX * 2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleEndY = (float) (scaleY * 2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		IntegrationController.circleCenterX = (float) ((float) CircleRegion.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circleCenterY = (float) ((float) CircleRegion.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circlePoints = new float[2000];
			        		for (int i = 0; i < 1000; i++) {
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));
			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
			        			
			        			if (IntegrationController.circlePoints[i * 2 + 0] - offsetX >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = (int) imageWidth + offsetX - 1;
			        			}
			        			if (IntegrationController.circlePoints[i * 2 + 1] - offsetY >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = (int) imageHeight + offsetY - 1;
			        			}
			        			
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
			        			
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (scaleX * 2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (scaleY * 2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        			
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
			        		
			        		if (IntegrationController.circleCenterX - offsetX >= imageWidth) {
			        			IntegrationController.circleCenterX = (int) imageWidth + offsetX - 1;
			        		}
			        		if (IntegrationController.circleCenterY - offsetY >= imageHeight) {
			        			IntegrationController.circleCenterY = (int) imageHeight + offsetY - 1;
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
			        		
			        		IntegrationController.ringX0 = IntegrationController.drawRectangleStartX - 0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        		IntegrationController.ringX1 = IntegrationController.drawRectangleEndX + 0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        		IntegrationController.ringY0 = IntegrationController.drawRectangleStartY - 0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY);
			        		IntegrationController.ringY1 = IntegrationController.drawRectangleEndY + 0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY);
			        		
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
			        		if (IntegrationController.ringX0 < -1.0) {
			        			IntegrationController.ringX0 = -1.0f;
			        		}else if (IntegrationController.ringX0 > 1.0) {
			        			IntegrationController.ringX0 = 1.0f;
			        		}
			        		if (IntegrationController.ringX1 > 1.0) {
			        			IntegrationController.ringX1 = 1.0f;
			        		}else if (IntegrationController.ringX1 < -1.0) {
			        			IntegrationController.ringX1 = -1.0f;
			        		}
			        		if (IntegrationController.ringY0 < -1.0) {
			        			IntegrationController.ringY0 = -1.0f;
			        		}else if (IntegrationController.ringY0 > 1.0) {
			        			IntegrationController.ringY0 = 1.0f;
			        		}
			        		if (IntegrationController.ringY1 > 1.0) {
			        			IntegrationController.ringY1 = 1.0f;
			        		}else if (IntegrationController.ringY1 < -1.0) {
			        			IntegrationController.ringY1 = -1.0f;
			        		}
			        	}
			        	
			        	if (IntegrationController.drawRectangleStartX < -1.0) {
			        		IntegrationController.drawRectangleStartX = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        		IntegrationController.drawRectangleStartX = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndX > 1.0) {
			        		IntegrationController.drawRectangleEndX = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        		IntegrationController.drawRectangleEndX = -1.0f;
			        	}
			        	if (IntegrationController.drawRectangleStartY < -1.0) {
			        		IntegrationController.drawRectangleStartY = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        		IntegrationController.drawRectangleStartY = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndY > 1.0) {
			        		IntegrationController.drawRectangleEndY = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        		IntegrationController.drawRectangleEndY = -1.0f;
			        	}
			        	
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// Circle vertices followed by four cross-hair vertices.
			        		lineVertices = new float[2000 + 8]; // circle points + line points
			        		if (flipVertical) {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = -IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = -IntegrationController.ringY0;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = -IntegrationController.ringY1;
			        			lineVertices[2004] = IntegrationController.ringX0;
			        			lineVertices[2005] = -IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.ringX1;
			        			lineVertices[2007] = -IntegrationController.circleCenterY;
			        		}else {
			        			for (int i = 0; i < 1000; i++) {
			        				lineVertices[i * 2 + 0] = IntegrationController.circlePoints[i * 2 + 0];
			        				lineVertices[i * 2 + 1] = IntegrationController.circlePoints[i * 2 + 1];
			        			}
			        			lineVertices[2000] = IntegrationController.circleCenterX;
			        			lineVertices[2001] = IntegrationController.ringY0;
			        			lineVertices[2002] = IntegrationController.circleCenterX;
			        			lineVertices[2003] = IntegrationController.ringY1;
			        			lineVertices[2004] = IntegrationController.ringX0;
			        			lineVertices[2005] = IntegrationController.circleCenterY;
			        			lineVertices[2006] = IntegrationController.ringX1;
			        			lineVertices[2007] = IntegrationController.circleCenterY;
			        		}
			        	}else {
			        		lineVertices = new float[8];
			        		if (flipVertical) {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = -IntegrationController.drawRectangleEndY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = -IntegrationController.drawRectangleStartY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = -IntegrationController.drawRectangleStartY;
			        		}else {
			        			lineVertices[0] = IntegrationController.drawRectangleStartX;
			        			lineVertices[1] = IntegrationController.drawRectangleStartY;
			        			lineVertices[2] = IntegrationController.drawRectangleEndX;
			        			lineVertices[3] = IntegrationController.drawRectangleStartY;
			        			lineVertices[4] = IntegrationController.drawRectangleEndX;
			        			lineVertices[5] = IntegrationController.drawRectangleEndY;
			        			lineVertices[6] = IntegrationController.drawRectangleStartX;
			        			lineVertices[7] = IntegrationController.drawRectangleEndY;
			        		}
			        	}
			        	
			        	gl.glUseProgram(lineProgram);
			        	gl.glBindVertexArray(vertexArrays.get(1));
			        	gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
			        	// Create buffer and upload lineVertices to VBO
			        	FloatBuffer posBuffer = Buffers.newDirectFloatBuffer(lineVertices);
			        	gl.glBufferData(GL4.GL_ARRAY_BUFFER, lineVertices.length * Float.BYTES, posBuffer, GL4.GL_STATIC_DRAW);
			        	gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
			        	gl.glEnableVertexAttribArray(0);
			        	
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		gl.glUniform3f(colorUniformAddress, 1.0f, 0.0f, 1.0f);
			        		// Circle, then the two cross-hair segments
			        		gl.glDrawArrays(GL.GL_LINE_LOOP, 0, 1000);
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
				gl.glGetError();	   
			}
		} else if (glProfileName.equals("isOpenGL2String")) {
			if (!IntegrationController.paused) {
				GL2 gl = drawable.getGL().getGL2();
				gl.glGetError();
				  	
			    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
				if (ImageCanvas.currentBuffer != null | active) {
			    	if (needsRebuild | IntegrationController.rebuildRequested | !active | IntegrationController.textureDirty) {
				    	prepareTransform();
				    	// updateProjection receives the GL2 object fetched again from the
				    	// drawable, not the local gl. Both refer to the same context.
				    	updateProjection(drawable.getGL().getGL2());
				    	IntegrationController.textureDirty = false;
				    	needsRebuild = false;
				    	IntegrationController.rebuildRequested = false;
			    	}else {
				        // Dynamic transforms ONLY
				        applyTransform(gl);
			    	}
					  
					// Fixed-function texturing samples only while GL_TEXTURE_2D is enabled.
					gl.glEnable(GL2.GL_TEXTURE_2D);
					if (active == false) {
						gl.glDeleteTextures(scrollPosBuffer.capacity(),  scrollPosBuffer);
						gl.glGenTextures(scrollPosBuffer.capacity(), scrollPosBuffer);
						gl.glBindTexture(GL.GL_TEXTURE_2D, scrollPosBuffer.get(0));
						gl.glGetError();

						// This path sets no swizzle, so how a single-band image looks depends on
						// pixelFormat alone.
						gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, pixelFormat, pixelType, ImageCanvas.currentBuffer);
						int glError;
						if ((glError = gl.glGetError()) != 0) {
							if (glError == 1285) {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + glError);
							}else {
								ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " +  glError);
							}
							teardown(drawable);
							return;
						}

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
						// Same filtering and clamping as the shader paths. Mipmaps are generated
						// above so the mipmap min filter has levels to sample.
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
						    
						active = true;
						IntegrationController.imageChanged = false;
						IntegrationController.viewChanged = false;
						gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
					}
			        
					// The texture is bound every frame because the upload block unbinds it after
					// its first use.
					gl.glBindTexture(GL.GL_TEXTURE_2D, scrollPosBuffer.get(0));
					
				    // Set texture color (white = full image brightness)
				    gl.glColor3f(1.0f, 1.0f, 1.0f);
					  
				    // Draw the textured image quad
				    gl.glBegin(GL2.GL_QUADS);
				    // Flipping here swaps the texture coordinates against the quad's corners
				    // instead of using a matrix.
				    if (flipVertical) {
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
				   
				    // The texture is unbound so the overlay lines below are drawn in flat color,
				    // not textured.
				    gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
					
				    // Live selection rectangle, remembered for later frames
				    if (IntegrationController.regionOverlay != null & !IntegrationController.starMode) {	
				    	IntegrationController.savedMinX = IntegrationController.rawMinX;
				    	IntegrationController.savedMaxX = IntegrationController.rawMaxX;
				    	IntegrationController.savedMinY = IntegrationController.rawMinY;
				    	IntegrationController.savedMaxY = IntegrationController.rawMaxY;
				    	IntegrationController.overlayReady = true;
				    	
				    	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
				    	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);
				    	
				    	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
				    		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
				    	}
				    	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
				    		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
				    	}
				    	
				    	if (IntegrationController.zoomFactor > 1.0001) {
				    		float shiftX = 0f, shiftY = 0f;
				    		if (offsetX == 0) {
				    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
				    			IntegrationController.drawRectangleStartX -= shiftX;
				    			IntegrationController.drawRectangleEndX -= shiftX;
				    		}
				    		if (offsetY == 0) {
				    			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    			IntegrationController.drawRectangleStartY -= shiftY;
				    			IntegrationController.drawRectangleEndY -= shiftY;
				    		}
				    	}
				    	
				    	// This normalization omits the scaleX and scaleY factors that the shader
				    	// paths apply.
				    	IntegrationController.drawRectangleStartX = (float) (2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    	IntegrationController.drawRectangleStartY = (float) (2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    	IntegrationController.drawRectangleEndX = (float) (2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    	IntegrationController.drawRectangleEndY = (float) (2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    	
				    	if (IntegrationController.drawRectangleStartX < -1.0) {
				    		IntegrationController.drawRectangleStartX = -1.0f;
				    	}else if (IntegrationController.drawRectangleStartX > 1.0) {
				    		IntegrationController.drawRectangleStartX = 1.0f;
				    	}
				    	if (IntegrationController.drawRectangleEndX > 1.0) {
				    		IntegrationController.drawRectangleEndX = 1.0f;
				    	}else if (IntegrationController.drawRectangleEndX < -1.0) {
				    		IntegrationController.drawRectangleEndX = -1.0f;
				    	}
				    	if (IntegrationController.drawRectangleStartY < -1.0) {
				    		IntegrationController.drawRectangleStartY = -1.0f;
				    	}else if (IntegrationController.drawRectangleStartY > 1.0) {
				    		IntegrationController.drawRectangleStartY = 1.0f;
				    	}
				    	if (IntegrationController.drawRectangleEndY > 1.0) {
				    		IntegrationController.drawRectangleEndY = 1.0f;
				    	}else if (IntegrationController.drawRectangleEndY < -1.0) {
				    		IntegrationController.drawRectangleEndY = -1.0f;
				    	}
				    		    		    		
				    	gl.glLineWidth(2.0f);
				    	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
				    	// In immediate mode the color is fixed-function state, and it stays
				    	// current until it is changed.
				    	gl.glColor3f(0.0f, 1.0f, 0.0f);
				    	// GL_POLYGON in line mode draws just the outline of the four corners.
				    	gl.glBegin(GL2.GL_POLYGON);
				    	if (flipVertical) {
				    		gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleEndY);
				    		gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleEndY);
				    		gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleStartY);
				    		gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleStartY);
				    	}else {
				    		gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleStartY);
				    		gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleStartY);
				    		gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleEndY);
				    		gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleEndY);
				    	}
				    	gl.glEnd();

				    	// Reset polygon mode
				    	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    	
			        }else if (!IntegrationController.overlayHidden && !IntegrationController.starMode && IntegrationController.overlayReady
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[3])
			        		&& !IntegrationController.modeName.equals(AstroPixelProcessor.modeNames[4])) {
			        	// Redraw the remembered rectangle for the selected file
			        	if (IntegrationController.selectedFileIndex != -1
			        			&& ((String) IntegrationController.fileTable[IntegrationController.selectedFileIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
			        		IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
			        		
			        		if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        			IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        			IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        		}
			        		
			        		if (IntegrationController.zoomFactor > 1.0001) {
			        			float shiftX = 0f, shiftY = 0f;
			        			if (offsetX == 0) {
			        				shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        				IntegrationController.drawRectangleStartX -= shiftX;
			        				IntegrationController.drawRectangleEndX -= shiftX;
			        			}
			        			if (offsetY == 0) {
			        				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        				IntegrationController.drawRectangleStartY -= shiftY;
			        				IntegrationController.drawRectangleEndY -= shiftY;
			        			}
			        		}
			        		
			        		IntegrationController.drawRectangleStartX = (float) (2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleStartY = (float) (2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		IntegrationController.drawRectangleEndX = (float) (2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.drawRectangleEndY = (float) (2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        		
			        		if (IntegrationController.drawRectangleStartX < -1.0) {
			        			IntegrationController.drawRectangleStartX = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        			IntegrationController.drawRectangleStartX = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndX > 1.0) {
			        			IntegrationController.drawRectangleEndX = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        			IntegrationController.drawRectangleEndX = -1.0f;
			        		}
			        		if (IntegrationController.drawRectangleStartY < -1.0) {
			        			IntegrationController.drawRectangleStartY = -1.0f;
			        		}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        			IntegrationController.drawRectangleStartY = 1.0f;
			        		}
			        		if (IntegrationController.drawRectangleEndY > 1.0) {
			        			IntegrationController.drawRectangleEndY = 1.0f;
			        		}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        			IntegrationController.drawRectangleEndY = -1.0f;
			        		}
			        		
			        		gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		gl.glBegin(GL2.GL_POLYGON);
			        		if (flipVertical) {
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleEndY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleEndY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleStartY);
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleStartY);
			        		}else {
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleStartY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleStartY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleEndY);
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleEndY);
			        		}
			        		gl.glEnd();
			        		// Reset polygon mode
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        	}
			        }else if (!IntegrationController.circleMode && (!IntegrationController.overlayHidden || IntegrationController.starMode || !IntegrationController.overlayReady)) {
	
			        	// In the GL2 path each star box gets its own glBegin and glEnd instead of
			        	// one shared buffer.
			        	if (IntegrationController.regionOverlay != null & IntegrationController.starMode) {
					    	if (IntegrationController.starList != null) {
						        for (int i = 0; i < IntegrationController.starList.size(); i++) {
						            double[] star = (double[]) IntegrationController.starList.get(i);
						            IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
						            IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
						           
						    		if (IntegrationController.starX1 - offsetX >= imageWidth) {
						    			IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    				}
						            if (IntegrationController.starY1 - offsetY >= imageHeight) {
						            	IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
						            }
						            
						            if (IntegrationController.zoomFactor > 1.0001) {
						    			float shiftX = 0f, shiftY = 0f;
						    			if (offsetX == 0) {
							    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
							    			IntegrationController.starX0 -= shiftX;
							    			IntegrationController.starX1 -= shiftX;
						    			}
						    			if (offsetY == 0) {
						    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
						    				IntegrationController.starY0 -= shiftY;
						    				IntegrationController.starY1 -= shiftY;
						    			}
						    		}
									 
						            IntegrationController.starX0 = (float) (2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY0 = (float) (2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
						            IntegrationController.starX1 = (float) (2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
						            IntegrationController.starY1 = (float) (2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
									
									if (IntegrationController.starX0 < -1.0) {
										IntegrationController.starX0 = -1.0f;
									}else if (IntegrationController.starX0 > 1.0) {
										IntegrationController.starX0 = 1.0f;
									}
									if (IntegrationController.starX1 > 1.0) {
										IntegrationController.starX1 = 1.0f;
									}else if (IntegrationController.starX1 < -1.0) {
										IntegrationController.starX1 = -1.0f;
									}
									if (IntegrationController.starY0 < -1.0) {
										IntegrationController.starY0 = -1.0f;
									}else if (IntegrationController.starY0 > 1.0) {	
										IntegrationController.starY0 = 1.0f;
									}
									if (IntegrationController.starY1 > 1.0) {
										IntegrationController.starY1 = 1.0f;
									}else if (IntegrationController.starY1 < -1.0) {
										IntegrationController.starY1 = -1.0f;
									}
									
									star[0] = IntegrationController.starX0;
									star[1] = IntegrationController.starY0;
									star[2] = IntegrationController.starX1;
									star[3] = IntegrationController.starY1;

				        			gl.glLineWidth(2.0f);
					        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);							
									
									// Same thresholds as the shader paths. A NaN leaves the
									// previous glColor in effect instead of black.
									if (star[8] > 2.0) {
				        	    		gl.glColor3f(1.0f, 0.0f, 0.0f);							
									} else if (star[8] > 1.0 && star[8] <= 2.0) {							
										gl.glColor3f(1.0f, 1.0f, 0.0f);
									} else if (star[8] <= 1.0) {							
										gl.glColor3f(0.0f, 1.0f, 0.0f);
									}
									
					        		gl.glBegin(GL2.GL_POLYGON);
					        		if (flipVertical) {
						        		gl.glVertex2d(IntegrationController.starX0, -IntegrationController.starY1);	
						        		gl.glVertex2d(IntegrationController.starX1, -IntegrationController.starY1);	    			
						        		gl.glVertex2d(IntegrationController.starX1, -IntegrationController.starY0);	    			
						        		gl.glVertex2d(IntegrationController.starX0, -IntegrationController.starY0);
									}else {
										gl.glVertex2d(IntegrationController.starX0, IntegrationController.starY0);
										gl.glVertex2d(IntegrationController.starX1, IntegrationController.starY0);	    			
										gl.glVertex2d(IntegrationController.starX1, IntegrationController.starY1);	    			
										gl.glVertex2d(IntegrationController.starX0, IntegrationController.starY1);		
									}
									gl.glEnd();
									// Reset polygon mode
					        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
								}
						    }
							
					    	// The selection rectangle is drawn after all the star boxes, so it
					    	// sits on top.
					    	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.rawMinX * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.rawMaxX * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.rawMinY * baseScale * IntegrationController.zoomFactor);
					    	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.rawMaxY * baseScale * IntegrationController.zoomFactor);

					    	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
					    		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
					    	}
					    	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
					    		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
					    	}
				    		
				    		if (IntegrationController.zoomFactor > 1.0001) {
				    			float shiftX = 0f, shiftY = 0f;
				    			if (offsetX == 0) {
					    			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
					    			IntegrationController.drawRectangleStartX -= shiftX;
					    			IntegrationController.drawRectangleEndX -= shiftX;
				    			}
				    			if (offsetY == 0) {
				    				shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    				IntegrationController.drawRectangleStartY -= shiftY;
				    				IntegrationController.drawRectangleEndY -= shiftY;
				    			}
				    		}
				    		
				    		IntegrationController.drawRectangleStartX = (float) (2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleStartY = (float) (2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		IntegrationController.drawRectangleEndX = (float) (2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    		IntegrationController.drawRectangleEndY = (float) (2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));

				    		if (IntegrationController.drawRectangleStartX < -1.0) {
				    			IntegrationController.drawRectangleStartX = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartX > 1.0) {
				    			IntegrationController.drawRectangleStartX = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndX > 1.0) {
				    			IntegrationController.drawRectangleEndX = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndX < -1.0) {
				    			IntegrationController.drawRectangleEndX = -1.0f;
				    		}
				    		if (IntegrationController.drawRectangleStartY < -1.0) {
				    			IntegrationController.drawRectangleStartY = -1.0f;
				    		}else if (IntegrationController.drawRectangleStartY > 1.0) {
				    			IntegrationController.drawRectangleStartY = 1.0f;
				    		}
				    		if (IntegrationController.drawRectangleEndY > 1.0) {
				    			IntegrationController.drawRectangleEndY = 1.0f;
				    		}else if (IntegrationController.drawRectangleEndY < -1.0) {
				    			IntegrationController.drawRectangleEndY = -1.0f;
				    		}
							
				        	gl.glLineWidth(2.0f);
			        		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		gl.glBegin(GL2.GL_POLYGON);
				    		if (flipVertical) {						
				    			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleEndY);
				    			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleEndY);	    			
				    			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleStartY);	    			
				    			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleStartY);
							}else {
								gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleStartY);
								gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleStartY);	    			
								gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleEndY);	    			
								gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleEndY);
							}
							gl.glEnd();

				    		// Reset polygon mode
				    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    	}else if (IntegrationController.regionOverlay == null && IntegrationController.starMode && IntegrationController.starList != null) {
				    		for (int i = 0; i < IntegrationController.starList.size(); i++) {
				    			double[] star = (double[]) IntegrationController.starList.get(i);
				    			IntegrationController.starX0 = (int) (star[4] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.starX1 = (int) (star[5] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.starY0 = (int) (star[6] * baseScale * IntegrationController.zoomFactor);
				    			IntegrationController.starY1 = (int) (star[7] * baseScale * IntegrationController.zoomFactor);
				    			
				    			if (IntegrationController.starX1 - offsetX >= imageWidth) {
				    				IntegrationController.starX1 = (int) imageWidth + offsetX - 1;
				    			}
				    			if (IntegrationController.starY1 - offsetY >= imageHeight) {
				    				IntegrationController.starY1 = (int) imageHeight + offsetY - 1;
				    			}
				    			
				    			if (IntegrationController.zoomFactor > 1.0001) {
				    				float shiftX = 0f, shiftY = 0f;
				    				if (offsetX == 0) {
				    					shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
				    					IntegrationController.starX0 -= shiftX;
				    					IntegrationController.starX1 -= shiftX;
				    				}
				    				if (offsetY == 0) {
				    					shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
				    					IntegrationController.starY0 -= shiftY;
				    					IntegrationController.starY1 -= shiftY;
				    				}
				    			}
				    			
				    			IntegrationController.starX0 = (float) (2.0 * ((IntegrationController.starX0 - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    			IntegrationController.starY0 = (float) (2.0 * ((IntegrationController.starY0 - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    			IntegrationController.starX1 = (float) (2.0 * ((IntegrationController.starX1 - ((0.5) * scaledWidth)) / (float)scaledWidth));
				    			IntegrationController.starY1 = (float) (2.0 * ((IntegrationController.starY1 - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    			
				    			if (IntegrationController.starX0 < -1.0) {
				    				IntegrationController.starX0 = -1.0f;
				    			}else if (IntegrationController.starX0 > 1.0) {
				    				IntegrationController.starX0 = 1.0f;
				    			}
				    			if (IntegrationController.starX1 > 1.0) {
				    				IntegrationController.starX1 = 1.0f;
				    			}else if (IntegrationController.starX1 < -1.0) {
				    				IntegrationController.starX1 = -1.0f;
				    			}
				    			if (IntegrationController.starY0 < -1.0) {
				    				IntegrationController.starY0 = -1.0f;
				    			}else if (IntegrationController.starY0 > 1.0) {	
				    				IntegrationController.starY0 = 1.0f;
				    			}
				    			if (IntegrationController.starY1 > 1.0) {
				    				IntegrationController.starY1 = 1.0f;
				    			}else if (IntegrationController.starY1 < -1.0) {
				    				IntegrationController.starY1 = -1.0f;
				    			}
				    			
				    			star[0] = IntegrationController.starX0;
				    			star[1] = IntegrationController.starY0;
				    			star[2] = IntegrationController.starX1;
				    			star[3] = IntegrationController.starY1;

				    			gl.glLineWidth(2.0f);
				    			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);

				    			if (star[8] > 2.0) {
				    				gl.glColor3f(1.0f, 0.0f, 0.0f);							
				    			} else if (star[8] > 1.0 && star[8] <= 2.0) {							
				    				gl.glColor3f(1.0f, 1.0f, 0.0f);
				    			} else if (star[8] <= 1.0) {							
				    				gl.glColor3f(0.0f, 1.0f, 0.0f);
				    			}
				    			
				    			gl.glBegin(GL2.GL_POLYGON);
				    			if (flipVertical) {
				    				gl.glVertex2d(IntegrationController.starX0, -IntegrationController.starY1);	
				    				gl.glVertex2d(IntegrationController.starX1, -IntegrationController.starY1);	    			
				    				gl.glVertex2d(IntegrationController.starX1, -IntegrationController.starY0);	    			
				    				gl.glVertex2d(IntegrationController.starX0, -IntegrationController.starY0);
				    			}else {
				    				gl.glVertex2d(IntegrationController.starX0, IntegrationController.starY0);	
				    				gl.glVertex2d(IntegrationController.starX1, IntegrationController.starY0);	    			
				    				gl.glVertex2d(IntegrationController.starX1, IntegrationController.starY1);	    			
				    				gl.glVertex2d(IntegrationController.starX0, IntegrationController.starY1);
				    			}
				    			gl.glEnd();
				    			// Reset polygon mode
				    			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL); 
				    		}
				    	}
			        }else {
			        	// Remembered rectangle, or the circle with its cross hairs
			        	IntegrationController.drawRectangleStartX = (float) ((float) IntegrationController.savedMinX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndX = (float) ((float) IntegrationController.savedMaxX * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleStartY = (float) ((float) IntegrationController.savedMinY * baseScale * IntegrationController.zoomFactor);
			        	IntegrationController.drawRectangleEndY = (float) ((float) IntegrationController.savedMaxY * baseScale * IntegrationController.zoomFactor);
		    		
			        	if ((IntegrationController.drawRectangleEndX - offsetX) >= imageWidth) {
			        		IntegrationController.drawRectangleEndX = (int) imageWidth + offsetX - 1;
			        	}
			        	if ((IntegrationController.drawRectangleEndY - offsetY) >= imageHeight) {
			        		IntegrationController.drawRectangleEndY = (int) imageHeight + offsetY - 1;
			        	}
		    		
			        	if (IntegrationController.zoomFactor > 1.0001) {
			        		float shiftX = 0f, shiftY = 0f;
			        		if (offsetX == 0) {
			        			shiftX = (float) (((panStartX / extentX) * 0.5) * gridWidth);
			        			IntegrationController.drawRectangleStartX -= shiftX;
			        			IntegrationController.drawRectangleEndX -= shiftX;
			        		}
			        		if (offsetY == 0) {
			        			shiftY = (float) (((panStartY / extentY) * 0.5) * gridHeight);
			        			IntegrationController.drawRectangleStartY -= shiftY;
			        			IntegrationController.drawRectangleEndY -= shiftY;
			        		}
			        	}
	        		
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// The radius is 0.66 of the rectangle's width in screen pixels,
			        		// measured before normalization.
			        		IntegrationController.circleRadius = 0.66f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX);
			        	}
			        		
			        	IntegrationController.drawRectangleStartX = (float) (2.0 * ((IntegrationController.drawRectangleStartX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleStartY = (float) (2.0 * ((IntegrationController.drawRectangleStartY - ((0.5) * scaledHeight)) / (float)scaledHeight));
			        	IntegrationController.drawRectangleEndX = (float) (2.0 * ((IntegrationController.drawRectangleEndX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        	IntegrationController.drawRectangleEndY = (float) (2.0 * ((IntegrationController.drawRectangleEndY - ((0.5) * scaledHeight)) / (float)scaledHeight));
					
			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		IntegrationController.circleCenterX = (float) ((float) CircleRegion.defaultRadius * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circleCenterY = (float) ((float) CircleRegion.defaultScale * baseScale * IntegrationController.zoomFactor);
			        		IntegrationController.circlePoints = new float[2000];
					    	
			        		for (int i = 0; i < 1000; i++) {
			        			float theta = 6.2831855f * (i / 1000.0f);
			        			float x = (float) (IntegrationController.circleRadius * Math.cos(theta));
			        			float y = (float) (IntegrationController.circleRadius * Math.sin(theta));

			        			IntegrationController.circlePoints[i * 2 + 0] = IntegrationController.circleCenterX + x;
			        			IntegrationController.circlePoints[i * 2 + 1] = IntegrationController.circleCenterY + y;
					        
			        			if ((IntegrationController.circlePoints[i * 2 + 0] - offsetX) >= imageWidth) {
			        				IntegrationController.circlePoints[i * 2 + 0] = (int) imageWidth + offsetX - 1;
			        			}
			        			if ((IntegrationController.circlePoints[i * 2 + 1] - offsetY) >= imageHeight) {
			        				IntegrationController.circlePoints[i * 2 + 1] = (int) imageHeight + offsetY - 1;
			        			}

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
				    		
			        			IntegrationController.circlePoints[i * 2 + 0] = (float) (2.0 * ((IntegrationController.circlePoints[i * 2 + 0] - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        			IntegrationController.circlePoints[i * 2 + 1] = (float) (2.0 * ((IntegrationController.circlePoints[i * 2 + 1] - ((0.5) * scaledHeight)) / (float)scaledHeight));
				    		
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
		            	
			        		if ((IntegrationController.circleCenterX - offsetX) >= imageWidth) {
			        			IntegrationController.circleCenterX = (int) imageWidth + offsetX - 1;
			        		}
			        		if ((IntegrationController.circleCenterY - offsetY) >= imageHeight) {
			        			IntegrationController.circleCenterY = (int) imageHeight + offsetY - 1;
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
				    	
			        		IntegrationController.circleCenterX = (float) (2.0 * ((IntegrationController.circleCenterX - ((0.5) * scaledWidth)) / (float)scaledWidth));
			        		IntegrationController.circleCenterY = (float) (2.0 * ((IntegrationController.circleCenterY - ((0.5) * scaledHeight)) / (float)scaledHeight));

			        		IntegrationController.ringX0 = IntegrationController.drawRectangleStartX - (0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX));
			        		IntegrationController.ringX1 = IntegrationController.drawRectangleEndX + (0.5f * (IntegrationController.drawRectangleEndX - IntegrationController.drawRectangleStartX));
			        		IntegrationController.ringY0 = IntegrationController.drawRectangleStartY - (0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY));
			        		IntegrationController.ringY1 = IntegrationController.drawRectangleEndY + (0.5f * (IntegrationController.drawRectangleEndY - IntegrationController.drawRectangleStartY));
		            		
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
			        		if (IntegrationController.ringX0 < -1.0) {
			        			IntegrationController.ringX0 = -1.0f;
			        		}else if (IntegrationController.ringX0 > 1.0) {
			        			IntegrationController.ringX0 = 1.0f;
			        		}
			        		if (IntegrationController.ringX1 > 1.0) {
			        			IntegrationController.ringX1 = 1.0f;
			        		}else if (IntegrationController.ringX1 < -1.0) {
			        			IntegrationController.ringX1 = -1.0f;
			        		}
			        		if (IntegrationController.ringY0 < -1.0) {
			        			IntegrationController.ringY0 = -1.0f;
			        		}else if (IntegrationController.ringY0 > 1.0) {
			        			IntegrationController.ringY0 = 1.0f;
			        		}
			        		if (IntegrationController.ringY1 > 1.0) {
			        			IntegrationController.ringY1 = 1.0f;
			        		}else if (IntegrationController.ringY1 < -1.0) {
			        			IntegrationController.ringY1 = -1.0f;
			        		}
			        	}

			        	if (IntegrationController.drawRectangleStartX < -1.0) {
			        		IntegrationController.drawRectangleStartX = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartX > 1.0) {
			        		IntegrationController.drawRectangleStartX = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndX > 1.0) {
			        		IntegrationController.drawRectangleEndX = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndX < -1.0) {
			        		IntegrationController.drawRectangleEndX = -1.0f;
			        	}
			        	if (IntegrationController.drawRectangleStartY < -1.0) {
			        		IntegrationController.drawRectangleStartY = -1.0f;
			        	}else if (IntegrationController.drawRectangleStartY > 1.0) {
			        		IntegrationController.drawRectangleStartY = 1.0f;
			        	}
			        	if (IntegrationController.drawRectangleEndY > 1.0) {
			        		IntegrationController.drawRectangleEndY = 1.0f;
			        	}else if (IntegrationController.drawRectangleEndY < -1.0) {
			        		IntegrationController.drawRectangleEndY = -1.0f;
			        	}
					
			        	gl.glLineWidth(2.0f);
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			        	// One glBegin covers either the rectangle outline or the circle outline.
			        	// The circle branch closes it early and opens separate GL_LINES pairs for
			        	// the cross hairs.
			        	gl.glBegin(GL2.GL_POLYGON);

			        	if (IntegrationController.circleMode && IntegrationController.circleArmed) {
			        		// Color set inside glBegin applies to the vertices that follow.
			        		gl.glColor3f(1.0f, 0.0f, 1.0f);
			        		if (flipVertical) {
			        			for (int i = 0; i < 1000; i++) {
			        				gl.glVertex2d(IntegrationController.circlePoints[i * 2 + 0], -IntegrationController.circlePoints[i * 2 + 1]);
			        			}
			        			gl.glEnd();
			        			// GL_LINES takes vertex pairs: the first pair is the vertical arm
			        			// and the second is the horizontal arm.
			        			gl.glBegin(GL2.GL_LINES);
			        			gl.glVertex2d(IntegrationController.circleCenterX, -IntegrationController.ringY0);	
			        			gl.glVertex2d(IntegrationController.circleCenterX, -IntegrationController.ringY1);		
			        			gl.glEnd();
			        			gl.glBegin(GL2.GL_LINES);			        		
			        			gl.glVertex2d(IntegrationController.ringX0, -IntegrationController.circleCenterY);	
			        			gl.glVertex2d(IntegrationController.ringX1, -IntegrationController.circleCenterY);		
			        			gl.glEnd();
			        		} else {
			        			for (int i = 0; i < 1000; i++) {
			        				gl.glVertex2d(IntegrationController.circlePoints[i * 2 + 0], IntegrationController.circlePoints[i * 2 + 1]);
			        			}
			        			gl.glEnd();
			        			gl.glBegin(GL2.GL_LINES);
			        			gl.glVertex2d(IntegrationController.circleCenterX, IntegrationController.ringY0);	
			        			gl.glVertex2d(IntegrationController.circleCenterX, IntegrationController.ringY1);		
			        			gl.glEnd();
			        			gl.glBegin(GL2.GL_LINES);			        		
			        			gl.glVertex2d(IntegrationController.ringX0, IntegrationController.circleCenterY);	
			        			gl.glVertex2d(IntegrationController.ringX1, IntegrationController.circleCenterY);		
			        			gl.glEnd();
			        		}
			        	} else {
			        		gl.glColor3f(0.0f, 1.0f, 0.0f);
			        		if (flipVertical) {
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleEndY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleEndY);	    			
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, -IntegrationController.drawRectangleStartY);	    			
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, -IntegrationController.drawRectangleStartY);
			        		} else {
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleStartY);
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleStartY);	    			
			        			gl.glVertex2d(IntegrationController.drawRectangleEndX, IntegrationController.drawRectangleEndY);	    			
			        			gl.glVertex2d(IntegrationController.drawRectangleStartX, IntegrationController.drawRectangleEndY);
			        		}
			        	}
			        	
			        	gl.glEnd();					
			        	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			        }
				}
				// Drains errors left over from the immediate-mode drawing.
				gl.glGetError();			
			}
		}
	}
}
