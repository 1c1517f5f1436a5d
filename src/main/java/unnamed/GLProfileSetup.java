/*
 * Chooses the image viewer at start-up by probing JOGL for the best `GLProfile` and records the
 * result in shared static state. When probing is enabled, it walks a chain of four probes, each
 * falling through to the next when no suitable profile is found. Every probing path ends in
 * exactly one `createGlViewer` or `createCpuViewer` call and sets `openGlAvailable` to match. The
 * disabled path creates the CPU viewer and leaves `openGlAvailable` untouched. Each step appends a
 * line to `logText`, so the log shows how far the chain got.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;

public class GLProfileSetup {

   /**
    * The flag is read as given: when probeOpenGL is false the CPU viewer is always created and OpenGL
    * is never probed; when true the profiles are tried in order of hardware 3/4, software 3/4,
    * hardware 2, software 2.
    */
   public static void setupOpenGL(boolean probeOpenGL) {

      if(!probeOpenGL) {
         AstroPixelProcessor.logText += "IMAGE VIEWER: openGL is permanently disabled in this version." + System.lineSeparator();
         AstroPixelProcessor.glProfile = null;
         ImageViewers.createCpuViewer();
      } else {
         AstroPixelProcessor.logText += "IMAGE VIEWER: profiling system for OpenGL compatibility..." + System.lineSeparator();
         try {
            AstroPixelProcessor.logText += "IMAGE VIEWER: trying to get hardware OpenGL profile" + System.lineSeparator();
            // `getMaxProgrammable(true)` asks JOGL for the highest programmable profile, favouring
            // a hardware rasterizer. A `GLException` is swallowed, so `glProfile` keeps the value
            // it had before this call.
            AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(true);
         } catch (GLException ex) {
         }
   
         // A hardware profile that is neither GL4 nor GL3 counts the same as none: both branches
         // move on to the software probe.
         if(AstroPixelProcessor.glProfile != null) {
            if(AstroPixelProcessor.glProfile.isGL4()) {
               AstroPixelProcessor.logText += "IMAGE VIEWER: found hardware OpenGL 4 profile..." + System.lineSeparator();
               ImageViewers.createGlViewer();
               AstroPixelProcessor.openGlAvailable = true;
            } else if(AstroPixelProcessor.glProfile.isGL3()) {
               AstroPixelProcessor.logText += "IMAGE VIEWER: found hardware OpenGL 3 profile..." + System.lineSeparator();
               ImageViewers.createGlViewer();
               AstroPixelProcessor.openGlAvailable = true;
            } else {
               AstroPixelProcessor.logText += "IMAGE VIEWER: trying software profile" + System.lineSeparator();
               trySoftwareGL3Plus();
            }
         } else {
            AstroPixelProcessor.logText += "IMAGE VIEWER: trying software profile" + System.lineSeparator();
            trySoftwareGL3Plus();
         }
      }
      
   }
   
   /**
    * Second probe: the highest programmable profile without favouring hardware. Like the others,
    * it leaves `glProfile` unchanged if the call throws, so a stale earlier profile can be what
    * gets tested here. Only GL4 or GL3 creates the GL viewer at this stage; anything else falls
    * through to the hardware GL2 probe.
    */
   private static void trySoftwareGL3Plus() {
      try {
         AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(false);
      } catch (GLException ex) {
      }
   
      if(AstroPixelProcessor.glProfile != null) {
         if(AstroPixelProcessor.glProfile.isGL4()) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: found software OpenGL 4 profile..." + System.lineSeparator();
            ImageViewers.createGlViewer();
            AstroPixelProcessor.openGlAvailable = true;
         } else if(AstroPixelProcessor.glProfile.isGL3()) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: found software OpenGL 3 profile..." + System.lineSeparator();
            ImageViewers.createGlViewer();
            AstroPixelProcessor.openGlAvailable = true;
         } else {
            AstroPixelProcessor.logText += "IMAGE VIEWER: trying hardware OpenGL 2 profile..." + System.lineSeparator();
            tryHardwareGL2();
         }
      } else {
         AstroPixelProcessor.logText += "IMAGE VIEWER: trying hardware OpenGL 2 profile..." + System.lineSeparator();
         tryHardwareGL2();
      }
   }
   
   /**
    * Third probe switches to fixed-function profiles via `getMaxFixedFunc(true)`, favouring
    * hardware. At this stage only `isGL2` is accepted.
    */
   private static void tryHardwareGL2() {
      try {
         AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(true);
      } catch (GLException ex) {
      }
   
      if(AstroPixelProcessor.glProfile != null) {
         if(AstroPixelProcessor.glProfile.isGL2()) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: found hardware OpenGL 2 profile..." + System.lineSeparator();
            ImageViewers.createGlViewer();
            AstroPixelProcessor.openGlAvailable = true;
         } else {
            AstroPixelProcessor.logText += "IMAGE VIEWER: trying software OpenGL 2 profile..." + System.lineSeparator();
            trySoftwareGL2();
         }
      } else {
         AstroPixelProcessor.logText += "IMAGE VIEWER: trying software OpenGL 2 profile..." + System.lineSeparator();
         trySoftwareGL2();
      }
   }
   
   /**
    * Last probe: a software fixed-function profile. If it is missing or not GL2, the chain ends
    * with the CPU viewer and `openGlAvailable` set to false, so every probing path still yields a
    * viewer.
    */
   private static void trySoftwareGL2() {
      try {
         AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(false);
      } catch (GLException ex) {
      }
   
      if(AstroPixelProcessor.glProfile != null) {
         if(AstroPixelProcessor.glProfile.isGL2()) {
            AstroPixelProcessor.logText += "IMAGE VIEWER: found software OpenGL 2 profile..." + System.lineSeparator();
            ImageViewers.createGlViewer();
            AstroPixelProcessor.openGlAvailable = true;
         } else {
            AstroPixelProcessor.logText += "IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL" + System.lineSeparator();
            ImageViewers.createCpuViewer();
            AstroPixelProcessor.openGlAvailable = false;
         }
      } else {
         AstroPixelProcessor.logText += "IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL" + System.lineSeparator();
         ImageViewers.createCpuViewer();
         AstroPixelProcessor.openGlAvailable = false;
      }
   }

}
