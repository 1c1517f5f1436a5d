/*
 * Shows one image in a Swing panel with zoom, centering, drag scrolling and overlays (selection
 * rectangle, coloured match boxes, or a circle with a crosshair), and reports the pixel under the
 * cursor. A polling thread started by the constructor wakes every 20 ms. On each pass it reads
 * flags in IntegrationController, resamples the source image when an orientation change is
 * pending, recomputes the layout through updateLayout, and submits AlignTask work whose completion
 * it waits for. paintComponent draws with the scaled size and offsets that updateLayout last
 * wrote. Clicks and wheel turns set busy flags and hand zoom work to a single-thread executor.
 * Most layout state is static, so every instance shares it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ImagePanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, Runnable {
	/**
	 * Margin that centres the scaled image when it is smaller than the viewport on that axis, and
	 * zero otherwise. It is static and is rewritten by updateLayout, paintComponent and
	 * mouseMoved.
	 */
	private static int offsetX;
	private static int offsetY;
	
	
	/**
	 * Displayed size in pixels, equal to zoomFit * zoomFactor * image size truncated by the int
	 * cast. updateLayout reads the previous value before writing the new one.
	 */
	public static int scaledWidth;
	public static int scaledHeight;
	
	/**
	 * Full-resolution image whose raster supplies cursor values. The run loop replaces it when
	 * orientation changes. While it is null the loop only repaints and skips every other step.
	 */
	public static BufferedImage sourceImage;
	/**
	 * Image that paintComponent stretches to scaledWidth x scaledHeight. While it is null no image
	 * or overlay is drawn.
	 */
	public BufferedImage renderedImage;
	
	/**
	 * True from mousePressed to mouseReleased; mouseDragged scrolls only while it is set.
	 */
	private boolean dragging;   
	
	/**
	 * Press position minus the scroll bar value at the moment of the press, the reference point
	 * for drag scrolling.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Scroll bar values captured at the press; a drag offsets them by the mouse travel.
	 */
	private int scrollStartX;
	private int scrollStartY;
	
	/**
	 * Both texts are set by setImage. setImage calls equals on subtitleText, so it must not be
	 * null there.
	 */
	public static String titleText;
	public static String subtitleText;
	

	
	/**
	 * Viewport-to-image ratio per axis; zoomFit takes the smaller of the two so that the whole
	 * image fits.
	 */
	double scaleX;
	double scaleY;

	Dimension viewportSize;
	
	/**
	 * Size of the painting area. On an axis where the zoomed image overflows, the scroll bar's
	 * thickness is added to it.
	 */
	public static int viewportWidth;
	public static int viewportHeight;
	
	/**
	 * When set, the run loop arms the delayed realignment with a shorter hold: 51 passes instead
	 * of 101.
	 */
	public boolean refitPending=false;

	/**
	 * Blocks click and wheel handling once a ZoomWorker has been submitted.
	 */
	boolean mouseBusy=false;
	
	/**
	 * lastZoomFit lets the run loop notice that updateLayout produced a new fit factor.
	 */
	public static double zoomFit=1.0;
	public static double lastZoomFit=1.0;
	
	/**
	 * Image size in the current orientation; the run loop swaps the two values for orientations 5
	 * to 8.
	 */
	public static int imageWidth;
	public static int imageHeight;
	
	/**
	 * Passed to buildTransform as its width and height when the source image is resampled.
	 */
	public static int gridX;
	public static int gridY;
	
	int markerX;
	int markerY;
	

	/**
	 * Holds 1 while the image is in normal orientation; otherwise it holds the transformMode that
	 * was applied.
	 */
	public int flipMode;
	/**
	 * Thickness of the horizontal and vertical scroll bars, added to the viewport on an axis that
	 * overflows.
	 */
	public int overlayHeight;
	
	public int overlayWidth;

	private Point lastMousePoint;
	private double mouseImageX, mouseImageY;
	/**
	 * Image pixel under the cursor, clamped to the image bounds; a click in comet mode centres its
	 * box on this pixel.
	 */
	private int pixelX,pixelY;
	
	int zoomMode;
	
	/**
	 * scaleFactor multiplies the sample shown for displayMode 4 and above. channelCount selects
	 * the single-value or the R/G/B text; other counts leave the previous text unchanged.
	 */
	float scaleFactor;
	int channelCount;	
	
	/**
	 * Selects the number format that mouseMoved uses for pixel values: 0, 1 or 2, 3, or 4 and
	 * above.
	 */
	public static int displayMode;
    /**
     * Target orientation code; buildTransform maps any value outside 1 to 8 to 1 (identity).
     */
    public static int transformMode;
	
	/**
	 * Applied to the Graphics2D on every paint. The default is speed-first nearest-neighbour;
	 * setImage can switch it to bilinear.
	 */
	private RenderingHints renderHints;
	
	/**
	 * A single thread, so submitted AlignTasks run one after another and never overlap.
	 */
	private ExecutorService alignExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Most recent alignment task; the run loop polls isDone on it after calling startAlignment.
	 */
	AlignTask alignTask;
	
	/**
	 * The loop in run continues while running is true and sets stopped once it leaves.
	 */
	public boolean running;
	public boolean stopped;
	
	/**
	 * Set when the view needs a delayed realignment; the run loop counts holdProgress up before
	 * acting on it.
	 */
	public boolean repaintPending;
	
	/**
	 * Pass counter for the delayed startTask. taskActive and taskRunning must both be true for it
	 * to advance.
	 */
	int taskProgress=0;
	boolean taskActive=false;
	boolean taskRunning=false;
	
	boolean painting=false;
	boolean skipPaint=false;
	

	boolean wheelBusy;
	
	/**
	 * ZoomWorkers from clicks and wheel turns queue here and run one at a time.
	 */
	private ExecutorService clickExecutor = Executors.newSingleThreadExecutor();	
	
	/**
	 * ImageLoadTasks from setImage queue here and run in submission order.
	 */
	private ExecutorService imageExecutor = Executors.newSingleThreadExecutor();

	
	/**
	 * buffered is passed to JPanel as its double-buffering choice. The polling thread starts as
	 * the last step, so layout fields are set before its first pass.
	 */
	public ImagePanel(boolean buffered) {
		super(buffered);
		setForeground(Color.BLACK);
		setBackground(Color.BLACK);
		setFocusable(false);		
		
		renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		renderHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		renderHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		renderHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);		
		
		wheelBusy=false;
		dragging=false;
		
		running=true;
		stopped=false;
		
		// These are cleared so the first pass of the loop is not held back by a zoom or a pause.
		IntegrationController.zoomIdle=true;
		
		IntegrationController.updatesPaused=false;
		
        // The shared handler gets press and motion events only when it is enabled; mouseDragged
        // then leaves left-button drags to it.
        if (ImageMouseHandler.enabled) {
            addMouseListener(IntegrationController.imageMouseHandler);
            addMouseMotionListener(IntegrationController.imageMouseHandler);
        }
        
		Thread thread = new Thread(this);
		thread.start();
		
	}
	
	
	
	
	/**
	 * Arms the delayed startTask. The run loop starts it on the first pass where the count,
	 * checked before the increment, is above 50. Starting from 50, the check fails once (50) and
	 * passes on the next pass (51). Starting from 25, it fires after 26 passes, about half a
	 * second at 20 ms each.
	 */
	public void startProgress(int inputProgress) {
		taskActive=true;
		taskProgress=inputProgress;
		taskRunning=true;
	}
	
	
	/**
	 * Disarms the countdown so startTask is not called.
	 */
	public void stopProgress() {
		taskActive=false;
		taskProgress=0;
		taskRunning=false;
	}
 



	/**
	 * Keeps running until running is false. A pass is skipped while updates are paused, a zoom is
	 * active or there is no image. Otherwise it applies a pending orientation, recomputes the
	 * layout, runs a requested or pending alignment, debounces zoom changes into a delayed
	 * realignment, repaints, and finally counts down to startTask.
	 */
	@Override
public void run() {
        // Counts passes since a delayed realignment was armed; realignment runs once the value
        // checked is above 100. Starting at 0 after a zoom change that is 101 passes, about two
        // seconds. Starting at 50 after a refit it is 51 passes. Each new zoom change resets it to
        // 0.
        int holdProgress=0;
        repaintPending=false;

        while (running) {
            try {
                // An interrupt only prints a stack trace; the loop keeps going, and only running
                // set to false ends it.
                Thread.sleep(20L);
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
            // With no image the panel is still repainted each pass, so the background stays drawn.
            if (IntegrationController.updatesPaused||(!(IntegrationController.zoomIdle))||(sourceImage==null)) {
                if (sourceImage==null) {
                    repaint();
                }
                continue;
            }


            if (IntegrationController.transformPending) {
                // Codes 5 to 8 rotate by a quarter turn or transpose in buildTransform, so the
                // image's width and height trade places.
                if (transformMode>4) {
                    final int holdWidth=imageWidth;
                    imageWidth=imageHeight;
                    imageHeight=holdWidth;
                }
                // From the normal orientation the image is mapped forward to transformMode. If it
                // is already in that orientation and the toggle is off, the inverse mapping
                // returns it to 1. In any other case the image is left alone, but the pass still
                // realigns.
                if (flipMode==1 /*normal*/) {
                    //flip to image
                    flipMode=transformMode;
                    sourceImage=resample(sourceImage,transformMode,gridX,gridY,false);
                }
                else if (flipMode==transformMode &&!(AstroPixelProcessor.flipToggleBox.isSelected())) {
                    //reverse to normal
                    flipMode=1;
                    sourceImage=resample(sourceImage,transformMode,gridX,gridY,true);
                }

                // Forces the alignment step further down in this same pass.
                IntegrationController.alignPending=true;

                // resetView puts zoomFactor back to 1 and recomputes the layout with a preview
                // notification.
                if (AstroPixelProcessor.scaleToFitToggle.isSelected()) {
                    resetView();
                }

            }

            updateLayout(false);

            // The crop size is applied on the event thread. The AlignTask gets the scaled display
            // size, and this thread polls every 5 ms until the task is done. The three flags are
            // cleared only afterwards, and mouseClicked and mouseWheelMoved ignore input while any
            // of them is set.
            if ((IntegrationController.alignRequested)|(IntegrationController.alignPending)) {
                SwingUtilities.invokeLater(new CropSizeApplierOne(this));

                startAlignment(sourceImage,scaledWidth,scaledHeight,IntegrationController.alignRequested);

                while (alignTask.isDone()==false) {
                    try {
                        Thread.sleep(5L);
                    }
                    catch (InterruptedException ignored) {
                    }
                }
                // Arms startTask to fire two passes later.
                startProgress(50);
                IntegrationController.alignRequested=false;

                IntegrationController.alignPending=false;

                IntegrationController.transformPending=false;

            }
            // The hold starts at 50, so the delayed realignment runs 51 passes later unless a zoom
            // change resets it.
            if (refitPending) {
                holdProgress=50;

                repaintPending=true;
  
                refitPending=false;

            }

            // Any change in the fit factor, for example after the viewport is resized, restarts
            // the full 101-pass hold.
            if (zoomFit!=lastZoomFit) {

                repaintPending=true;

                holdProgress=0;

                lastZoomFit=zoomFit;
            }
            // Once the hold has expired, the view is realigned unforced at the current scaled
            // size, and startTask is armed 26 passes ahead.
            if (repaintPending) {
                if (holdProgress>100) {
                    SwingUtilities.invokeLater(new CropSizeApplierTwo(this));

                    startAlignment(sourceImage,scaledWidth,scaledHeight,false);
                    while (alignTask.isDone()==false) {
                        try {
                            Thread.sleep(5L);
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                    startProgress(25);
                    repaintPending=false;
                }
                holdProgress++;

            }

            // While repaints are paused the countdown to startTask is not advanced.
            if (IntegrationController.repaintPaused) {
                repaint();         
                continue;
            }
            
            repaint();

            // Once startProgress has armed the countdown, this calls startTask when it runs out
            // and then disarms it.
            if ((taskActive)&&(taskRunning)) {
      
                if (taskProgress>50) {
                    IntegrationController.zoomRedrawPending=false;
                    startTask();
                    taskRunning=false;
                    taskActive=false;
                }
                taskProgress++;

            }

        }
        stopped=true;

    }
    

/**
 * Computes the viewport size, zoomFit, a snapped zoomFactor, the scaled size, the centring offsets
 * and the zoom label, and writes them all to shared fields that paintComponent and mouseMoved
 * read. It may post a detail-status task on the event thread. With notifyPreview true it also
 * posts a preview resize task.
 */
public void updateLayout(boolean notifyPreview) {
//only for getting accurate size including layout (without painting)


    overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
    overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();      

    // At a zoom factor up to 1.001 the raw viewport size is used. Above that, an axis whose
    // previous scaled size overflows the viewport gains the scroll bar's thickness.
    if (IntegrationController.zoomFactor < 1.001)
    {
        viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();        
    }
    else
    {
          if (scaledWidth > AstroPixelProcessor.cpuScrollPane.getViewport().getWidth())
          {
             viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth() + overlayWidth;             
          }
          else
          {
             viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
          }

          if (scaledHeight > AstroPixelProcessor.cpuScrollPane.getViewport().getHeight())
          {
             viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight() + overlayHeight;             
          }
          else
          {
             viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight(); 
          }           
    }

    // Example: a 1000x800 viewport and a 4000x2000 image give 0.25 and 0.4, so zoomFit is 0.25.
    scaleX=(double)viewportWidth/(double)imageWidth;
    scaleY=(double)viewportHeight/(double)imageHeight;
    zoomFit=Math.min(scaleX,scaleY);
    // Outside 0.99..1.01 the zoom factor is snapped so fit * factor equals the nearest zoom level
    // by relative error. Nothing is snapped while a zoom runs or the viewer is being rebuilt.
    if ((IntegrationController.zoomIdle)&(IntegrationController.zoomFactor<0.99||IntegrationController.zoomFactor>1.01))
    {
       // snap to the nearest predefined zoom level
       int matchFit=-1;
       // The strict less-than comparison below keeps the earliest level when two levels are
       // equally close.
       double levelMatch=Double.MAX_VALUE;
       for (int holdCount=0;holdCount<AstroPixelProcessor.zoomLevels.length;holdCount++)
       {
           // Example with assumed levels 0.5 and 0.75: fit 0.25 and factor 2.1 give a target of
           // 0.525. The relative errors are 0.05 and 0.3, so 0.5 wins and the factor becomes 0.5 /
           // 0.25 = 2.0.
           double targetZoom=IntegrationController.zoomFactor*zoomFit;
           double holdMatch=Math.abs((targetZoom-AstroPixelProcessor.zoomLevels[holdCount])/AstroPixelProcessor.zoomLevels[holdCount]);
           if (holdMatch<levelMatch)
           {
               matchFit=holdCount;
               levelMatch=holdMatch;
           }
       }
       
       if (!IntegrationController.viewerRebuilding)
       {
           // matchFit stays -1 only when zoomLevels is empty, and then the factor is kept as it
           // is.
           if (matchFit!=-1)
            
           {
            IntegrationController.zoomFactor=AstroPixelProcessor.zoomLevels[matchFit]/zoomFit;
            }
      }
   }


    // Continuing the example: 0.25 * 2.0 * 4000 gives a scaled width of 2000 pixels.
    scaledWidth=(int)(zoomFit*IntegrationController.zoomFactor*imageWidth);
    scaledHeight=(int)(zoomFit*IntegrationController.zoomFactor*imageHeight);

    // Centring example: a viewport 1000 wide and a scaled width of 800 give offsetX 100. An image
    // wider than the viewport starts at 0.
    if (viewportHeight>scaledHeight)
    {
        offsetY=(int)(0.5*(viewportHeight-scaledHeight));
    }
    else
    {
        offsetY=0;
    }
    if (viewportWidth>scaledWidth)
    {
        offsetX=(int)(0.5*(viewportWidth-scaledWidth));
    }
    else
    {
        offsetX=0;
    }

    // The label shows the real magnification, fit times factor: 0.25 * 2.0 gives 50%.
    IntegrationController.zoomText="ZOOM: "+AstroPixelProcessor.numberFormat.format(zoomFit*IntegrationController.zoomFactor*100.0)+"%";
    
    // Status details are refreshed only while the cursor is inside and comet mode is off, and
    // always on the event thread.
    if ((sourceImage!=null)&& renderedImage!=null& IntegrationController.mouseInside&&!(IntegrationController.cometMode))
    {
       ShowDetailsStatusTask detailsFlagger=new ShowDetailsStatusTask(this);
       SwingUtilities.invokeLater(detailsFlagger);    
       
    }
        
    if (notifyPreview) SwingUtilities.invokeLater(new ResizePreviewTask(this));
    
	}

	/**
	 * Builds the orientation transform and remaps the stored overlay coordinates with
	 * applyTransform. It packs the transform as a 3x3 matrix and its inverse into forward and
	 * inverse model arrays, then runs an AlignAndResampleTask on the shared resample executor. The
	 * calling thread polls every 1 ms until the task is done, and the method returns the image
	 * found in slot 1 of the result array.
	 */
	private BufferedImage resample(final BufferedImage image, final int orientation, final int gridWidth, final int gridHeight, final boolean reverse) {
		
         // gridWidth and gridHeight, not the image's own size, set the translations inside the
         // transform.
         final AffineTransform transform = buildTransform(orientation, gridWidth, gridHeight, reverse);

         updateLayout(false);
                          
         this.applyTransform(orientation, reverse);  
                          		
         // getMatrix fills {m00, m10, m01, m11, m02, m12}, so the copies below rearrange it into
         // the row-major homogeneous matrix [[m00 m01 m02] [m10 m11 m12] [0 0 1]].
         final double[] matrix = new double[6];
         transform.getMatrix(matrix);
         // Only slots 0, 1, 2 and 4 of each 13-slot model are filled; the rest stay null.
         final Object[] forwardModel = new Object[13];
         final Object[] inverseModel = new Object[13];
         final double[][] forwardMatrix = new double[3][3];
         forwardMatrix[0][0] = matrix[0];
         forwardMatrix[0][1] = matrix[2];
         forwardMatrix[0][2] = matrix[4];
         forwardMatrix[1][0] = matrix[1];
         forwardMatrix[1][1] = matrix[3];
         forwardMatrix[1][2] = matrix[5];
         forwardMatrix[2][0] = 0.0;
         forwardMatrix[2][1] = 0.0;
         forwardMatrix[2][2] = 1.0;
         // The result of MatrixOperations.inverse goes into the inverse model.
         final double[][] inverse = MatrixOperations.inverse(forwardMatrix);
         forwardModel[0] = "projective";
         forwardModel[1] = image.getWidth();
         forwardModel[2] = image.getHeight();
         forwardModel[4] = forwardMatrix;
         inverseModel[0] = "projective";
         inverseModel[1] = image.getWidth();
         inverseModel[2] = image.getHeight();
         inverseModel[4] = inverse;
         double sovGain = 1.0;
         double sovBias = 1.0;
         boolean allSky = false;

         // A descriptor for a single frame: its size in slots 6 and 7, the two models in slots 8
         // and 9, and flag values in slots 2 to 5.
         final Object[][][] frameData = new Object[1][1][12];
         frameData[0][0][6] = image.getWidth();
         frameData[0][0][7] = image.getHeight();
         frameData[0][0][8] = forwardModel;
         frameData[0][0][9] = inverseModel;
         frameData[0][0][2] = "referenceFrameString";
         frameData[0][0][3] = null;
         frameData[0][0][4] = true;
         frameData[0][0][5] = null;
         
         boolean verifyAlign = false;                   

         String sovString=null;
         
         boolean draw1Color = false;
         
         String resultPrefix=AstroPixelProcessor.interpolationKernels[0];
         
         String originalPrefix=AstroPixelProcessor.resampleModes[0];
      
         boolean padToSize = false;
         boolean flipSupport = false;
                
         // A 51-slot array; slot 1 carries the input image in and is expected to carry the
         // resampled image out.
         Object[] workerData = new Object[50 + 1];
         workerData[1] = image;

         // The identity matrix fills both trailing matrix arguments.
         double[][] identityMatrix = new double[3][3];
            
         identityMatrix[0][0] = 1.0;
         identityMatrix[1][1] = 1.0;
         identityMatrix[2][2] = 1.0;

         AlignAndResampleTask resampleTask = new AlignAndResampleTask(workerData,frameData,0, originalPrefix,
            resultPrefix, allSky, sovBias, sovString, draw1Color, sovGain, 
            flipSupport,"rectilinearProjection", "getComposition", 
            padToSize, 0.0, verifyAlign, -1, identityMatrix, identityMatrix);
            
         IntegrationController.alignResampleExecutor.submit(resampleTask);
            
         // An interrupt during the wait cancels the task and returns null instead of an image.
         while (resampleTask.isDone()==false) {
            try {
               Thread.sleep(1L);
            }
            catch (InterruptedException interruptedException)
            {                        
               resampleTask.cancel(true);
               return null;
                    }
                }
      
      // If get throws, workerData still refers to the local array, so slot 1 holds the input image
      // and it is returned unchanged. An execution failure is also shown in a dialog.
      try {
          workerData=(Object[]) resampleTask.get();        
      }
      catch (final InterruptedException ignored) {
      }
      catch (final ExecutionException ex) {
         WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
      }
      catch (final CancellationException ignored) {
      }
            
      final BufferedImage returnedImage = (BufferedImage)workerData[1];
                  
                  return returnedImage; 
      }
      
      
/**
 * Maps the match boxes and the current and previous selection boxes into the new orientation. It
 * uses a transform built from the controller's image size. currentTransform records the
 * orientation already applied: a repeated call for the same target, or a reverse when it is
 * already 1, returns early so coordinates are not transformed twice. A zero image size also
 * returns early.
 */
private void applyTransform(final int orientation, final boolean reverse) { 
    if (IntegrationController.imageWidth==0||IntegrationController.imageHeight==0) {
            return;
    }  
    if (reverse) {
             if (IntegrationController.currentTransform==1) {
                    return;
             }
            IntegrationController.currentTransform=1;
    }            
    else {
            if (IntegrationController.currentTransform==orientation) {
                return;
            }
         IntegrationController.currentTransform=orientation;
    }        
         final AffineTransform buildTransform = buildTransform(orientation, IntegrationController.imageWidth, IntegrationController.imageHeight, reverse);
         if (IntegrationController.matchList!=null)
         {
            final double[] matrix = new double[6];
            buildTransform.getMatrix(matrix);
            // Each entry holds two corners, (4,6) and (5,7). After mapping, the corners are
            // re-sorted so that 4 ≤ 5 and 6 ≤ 7. Example with a horizontal mirror at width 100: x
            // 10..30 maps to 90..70, and the swap stores 70..90.
            for (int i = 0; i < IntegrationController.matchList.size(); ++i) {
                final double[] match = (double[]) IntegrationController.matchList.get(i);
                double frameLat = matrix[0] * match[4] + matrix[2] * match[6] + matrix[4];
                double frameLong = matrix[1] * match[4] + matrix[3] * match[6] + matrix[5];
                double latSize = matrix[0] * match[5] + matrix[2] * match[7] + matrix[4];
                double longSize = matrix[1] * match[5] + matrix[3] * match[7] + matrix[5];
                if (latSize < frameLat) {
                    final double latSizeHold = latSize;
                    latSize = frameLat;
                    frameLat = latSizeHold;
                }
                if (longSize < frameLong) {
                    final double temp = longSize;
                    longSize = frameLong;
                    frameLong = temp;
                }
                match[4] = frameLat;
                match[5] = latSize;
                match[6] = frameLong;
                match[7] = longSize;
            }
        }
         // Selection boxes are remapped only outside matches mode, and only once a rectangle has
         // been made ready. Corners are re-sorted the same way and rounded to int.
         if (!(IntegrationController.matchesMode)&&IntegrationController.rectangleReady) { 
            final double[] boxMatrix = new double[6];
            buildTransform.getMatrix(boxMatrix);
            double dx1 = boxMatrix[0] * IntegrationController.selLeft + boxMatrix[2] * IntegrationController.selTop + boxMatrix[4];
            double dy1 = boxMatrix[1] * IntegrationController.selLeft + boxMatrix[3] * IntegrationController.selTop + boxMatrix[5];
            double dx2 = boxMatrix[0] * IntegrationController.selRight + boxMatrix[2] * IntegrationController.selBottom + boxMatrix[4];
            double dy2 = boxMatrix[1] * IntegrationController.selRight + boxMatrix[3] * IntegrationController.selBottom + boxMatrix[5];
            double holdi2;
            if (dx2 < dx1) {
                holdi2 = dx2;
                dx2 = dx1;
                dx1 = holdi2;
            }
            if (dy2 < dy1) {
                holdi2 = dy2;
                dy2 = dy1;
                dy1 = holdi2;
            }
            IntegrationController.selLeft = (int)Math.round(dx1);
            IntegrationController.selRight = (int)Math.round(dx2);
            IntegrationController.selTop = (int)Math.round(dy1);
            IntegrationController.selBottom = (int)Math.round(dy2);
            
               // The previous box goes through the same mapping, so paints that use prev
               // coordinates stay on the same part of the image.
               double prevX1 = boxMatrix[0] * IntegrationController.prevX1 + boxMatrix[2] * IntegrationController.prevY1 + boxMatrix[4];
               double prevY1 = boxMatrix[1] * IntegrationController.prevX1 + boxMatrix[3] * IntegrationController.prevY1 + boxMatrix[5];
               double prevX2 = boxMatrix[0] * IntegrationController.prevX2 + boxMatrix[2] * IntegrationController.prevY2 + boxMatrix[4];
               double prevY2 = boxMatrix[1] * IntegrationController.prevX2 + boxMatrix[3] * IntegrationController.prevY2 + boxMatrix[5];
               double hold2;
               if (prevX2 < prevX1) {
                   hold2 = prevX2;
                   prevX2 = prevX1;
                   prevX1 = hold2;
               }
               
               if (prevY2 < prevY1) {
                   hold2 = prevY2;
                   prevY2 = prevY1;
                   prevY1 = hold2;
               }
                IntegrationController.prevX1 = (int) Math.round(prevX1);
                IntegrationController.prevX2 = (int) Math.round(prevX2);
                IntegrationController.prevY1 = (int) Math.round(prevY1);
                IntegrationController.prevY2 = (int) Math.round(prevY2);
         }
    }


/**
 * Keeps a single current AlignTask. A new task is submitted when none exists or the last one has
 * finished. A running task is cancelled with an interrupt, and its replacement queues behind it on
 * the single-thread executor. Within this method imageWidth and imageHeight are the parameters
 * (the run loop passes the scaled size), not the static fields.
 */
private void startAlignment(BufferedImage inputImage,int imageWidth,int imageHeight,boolean forced)
{
    if (alignTask==null)
    {
       alignTask=new AlignTask(this,inputImage,imageWidth,imageHeight,forced);
       alignExecutor.submit(alignTask);
    }
    else if (alignTask!=null)
    {
       if (alignTask.isDone())
       {
           alignTask=new AlignTask(this,inputImage,imageWidth,imageHeight,forced);
           alignExecutor.submit(alignTask);        
       }
       else
       {
           if (!alignTask.isDone())
           {
             alignTask.cancel(true);
             alignTask=new AlignTask(this,inputImage,imageWidth,imageHeight,forced);
             alignExecutor.submit(alignTask);
           }
       }    
    }
 
}






    /**
     * Clears the background, then returns at once while the viewer is being rebuilt. Otherwise it
     * recentres against the current viewport and draws the image. It then draws one overlay: the
     * selection rectangle, coloured match boxes, or a magenta circle with a crosshair. Last, it
     * applies any pending scroll-position restore.
     */
    @Override
public void paintComponent(final Graphics graphics) {
    super.paintComponent(graphics);
    
    if ((IntegrationController.viewerRebuilding))
    {
        return;
    }
    painting=true;

                      int length;
                      int i;

                      // The image and overlays are drawn only when an image exists and no
                      // orientation change is pending.
                      if (renderedImage!=null && !(IntegrationController.transformPending))
         {
              
                final Graphics2D graphics2D = (Graphics2D)graphics;
                graphics2D.setRenderingHints(renderHints);
             
                
                // Recomputes the viewport size the same way as updateLayout. The scaled size is
                // reused, not recomputed, so only the offsets can change here.
                overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
                overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();       

                if (IntegrationController.zoomFactor < 1.001)
                {
                    viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
                    viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();        
                }
                else
                {
                      if (scaledWidth > AstroPixelProcessor.cpuScrollPane.getViewport().getWidth())
                      {
                         viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth() + overlayWidth;             
                      }
                      else
                      {
                         viewportWidth = AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
                      }

                      if (scaledHeight > AstroPixelProcessor.cpuScrollPane.getViewport().getHeight())
                      {
                         viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight() + overlayHeight;             
                      }
                      else
                      {
                         viewportHeight = AstroPixelProcessor.cpuScrollPane.getViewport().getHeight(); 
                      }           
                }
                   
              if (viewportHeight>scaledHeight)
              {
                  offsetY=(int)(0.5*(viewportHeight-scaledHeight));
              }
              else
              {
                  offsetY=0;
              }
              if (viewportWidth>scaledWidth)
              {
                  offsetX=(int)(0.5*(viewportWidth-scaledWidth));
              }
              else
              {
                  offsetX=0;
              }
              if (renderedImage == null) {
                         return;
              }
              

              // zoomed size
             graphics2D.drawImage(renderedImage, offsetX, offsetY, scaledWidth, scaledHeight, this);
 
              // Reached when reference markers exist outside matches mode. Image coordinates scale
              // by zoomFit * zoomFactor and shift by the offset. Example: selLeft 100 at 0.25 *
              // 2.0 with offsetX 50 gives 100 on screen.
              if ((IntegrationController.referenceMarkers!=null)&&!(IntegrationController.matchesMode)) 
              {

                 IntegrationController.rectLeft=(int)(IntegrationController.selLeft*zoomFit*IntegrationController.zoomFactor)+offsetX;
                 IntegrationController.rectRight=(int)(IntegrationController.selRight*zoomFit*IntegrationController.zoomFactor)+offsetX;
                 IntegrationController.rectTop=(int)(IntegrationController.selTop*zoomFit*IntegrationController.zoomFactor)+offsetY;
                 IntegrationController.rectBottom=(int)(IntegrationController.selBottom*zoomFit*IntegrationController.zoomFactor)+offsetY;

                 if (IntegrationController.rectRight<IntegrationController.rectLeft)
                 {
                        final float rectHolder = IntegrationController.rectRight;
                        IntegrationController.rectRight = IntegrationController.rectLeft;
                        IntegrationController.rectLeft = rectHolder;
                  }
                 if (IntegrationController.rectBottom<IntegrationController.rectTop)
                 {
                    final float rectHolder2 = IntegrationController.rectBottom;
                    IntegrationController.rectBottom = IntegrationController.rectTop;
                    IntegrationController.rectTop = rectHolder2;                           
                 }              
                 // Right and bottom edges are pulled one pixel inside the drawn image; left and
                 // top are not clamped.
                 if (IntegrationController.rectRight - offsetX >= scaledWidth) {
                    IntegrationController.rectRight = scaledWidth + offsetX - 1;
                 }
                 if (IntegrationController.rectBottom - offsetY >= scaledHeight) {
                    IntegrationController.rectBottom = scaledHeight + offsetY - 1;
                 }
                 IntegrationController.rectWidth = IntegrationController.rectRight - IntegrationController.rectLeft;
                 IntegrationController.rectHeight = IntegrationController.rectBottom - IntegrationController.rectTop;
                 
                 // The selection becomes the previous box, which later paints and applyTransform
                 // use.
                 IntegrationController.prevX1=IntegrationController.selLeft;
                 IntegrationController.prevX2=IntegrationController.selRight;
                 
                 IntegrationController.prevY1=IntegrationController.selTop;
                 IntegrationController.prevY2=IntegrationController.selBottom;
                 
                 IntegrationController.rectangleReady=true;
                 
                 graphics2D.setColor(Color.GREEN);
             
                 graphics2D.drawRect((int) IntegrationController.rectLeft,(int) IntegrationController.rectTop,(int)IntegrationController.rectWidth,(int) IntegrationController.rectHeight);
              }
             
             
                else if (!(IntegrationController.rectangleHidden)&&!(IntegrationController.matchesMode)&&(IntegrationController.rectangleReady)&&!(IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3]))&&!(IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4])))
                 {
                     // Draws the previous box only when a frame row is selected and column 1 of
                     // that row contains frameTypes[0]. The -1 test comes first, so the row array
                     // is never indexed with -1.
                     if (IntegrationController.selectedFrameRow != -1 && ((String)IntegrationController.frameRows[IntegrationController.selectedFrameRow][1]).contains(AstroPixelProcessor.frameTypes[0]))
                     {
                         IntegrationController.rectLeft=(int)(IntegrationController.prevX1*zoomFit*IntegrationController.zoomFactor)+offsetX;
                         IntegrationController.rectRight=(int)(IntegrationController.prevX2*zoomFit*IntegrationController.zoomFactor)+offsetX;
                         IntegrationController.rectTop=(int)(IntegrationController.prevY1*zoomFit*IntegrationController.zoomFactor)+offsetY;
                         IntegrationController.rectBottom=(int)(IntegrationController.prevY2*zoomFit*IntegrationController.zoomFactor)+offsetY;
                        
                         if (IntegrationController.rectRight<IntegrationController.rectLeft)
                         {
                                final float rectHolder = IntegrationController.rectRight;
                                IntegrationController.rectRight = IntegrationController.rectLeft;
                                IntegrationController.rectLeft = rectHolder;
                          }
                         if (IntegrationController.rectBottom<IntegrationController.rectTop)
                         {
                            final float rectHolder2 = IntegrationController.rectBottom;
                            IntegrationController.rectBottom = IntegrationController.rectTop;
                            IntegrationController.rectTop = rectHolder2;                           
                         }              
                         if (IntegrationController.rectRight - offsetX >= scaledWidth) {
                            IntegrationController.rectRight = scaledWidth + offsetX - 1;
                         }
                         if (IntegrationController.rectBottom - offsetY >= scaledHeight) {
                            IntegrationController.rectBottom = scaledHeight + offsetY - 1;
                         }
                         IntegrationController.rectWidth = IntegrationController.rectRight - IntegrationController.rectLeft;
                         IntegrationController.rectHeight = IntegrationController.rectBottom - IntegrationController.rectTop;
                         graphics2D.setColor(Color.GREEN);
                         graphics2D.drawRect((int) IntegrationController.rectLeft,(int) IntegrationController.rectTop,(int)IntegrationController.rectWidth,(int) IntegrationController.rectHeight);
                     }
                    
                 }
                 else if (!(IntegrationController.circleHighlight)&&(!(IntegrationController.rectangleHidden)||IntegrationController.matchesMode||!(IntegrationController.rectangleReady)))
                 {                     
                         // With reference markers in matches mode, each match box is drawn,
                         // followed by the selection rectangle. Colour comes from slot 8: above 2
                         // is red, above 1 up to 2 is yellow, and 1 or below is green. A NaN
                         // matches none of these and keeps the previous colour.
                         if (((IntegrationController.referenceMarkers!=null)&IntegrationController.matchesMode))
                        {
                        
                            if (IntegrationController.matchList!=null)
                            {
                                for (i=0;i<IntegrationController.matchList.size();i++)
                                {
                                     double[] matchArray=(double[]) IntegrationController.matchList.get(i);
                                    
                                     if (matchArray[8]>2)
                                     {
                                         graphics2D.setColor(Color.RED);
                                     }
                                     else if (matchArray[8]>1&&matchArray[8]<=2)
                                     {
                                         graphics2D.setColor(Color.YELLOW);                                     
                                     }
                                     else if (matchArray[8]<=1)
                                     {
                                         graphics2D.setColor(Color.GREEN);
                                     }                               
                                                                         
                                     IntegrationController.markerLeft=(int)(matchArray[4]*zoomFit*IntegrationController.zoomFactor)+offsetX;
                                     IntegrationController.markerRight=(int)(matchArray[5]*zoomFit*IntegrationController.zoomFactor)+offsetX;
                                     IntegrationController.markerTop=(int)(matchArray[6]*zoomFit*IntegrationController.zoomFactor)+offsetY;
                                     IntegrationController.markerBottom=(int)(matchArray[7]*zoomFit*IntegrationController.zoomFactor)+offsetY;

                                     // Match boxes are clipped at the right and bottom only, the
                                     // same way as the selection.
                                     if (IntegrationController.markerRight - offsetX >= scaledWidth) {
                                             IntegrationController.markerRight = scaledWidth + offsetX - 1;
                                     }
                                     if (IntegrationController.markerBottom - offsetY >= scaledHeight) {
                                            IntegrationController.markerBottom = scaledHeight + offsetY - 1;
                                     }
                                                                                                          
                                     IntegrationController.markerWidth = IntegrationController.markerRight - IntegrationController.markerLeft;
                                     IntegrationController.markerHeight = IntegrationController.markerBottom - IntegrationController.markerTop;
                     
                                     // The painted screen box is written back into slots 0 to 3,
                                     // so each entry holds both its screen box and its image
                                     // corners in slots 4 to 7.
                                     matchArray[0] = IntegrationController.markerLeft;
                                     matchArray[1] = IntegrationController.markerTop;
                                     matchArray[2] = IntegrationController.markerWidth;
                                     matchArray[3] = IntegrationController.markerHeight; 
                                    
                                     graphics2D.drawRect((int) matchArray[0],(int) matchArray[1],(int) matchArray[2],(int) matchArray[3]);
                                }

                            }
                            IntegrationController.rectLeft=(int)(IntegrationController.selLeft*zoomFit*IntegrationController.zoomFactor)+offsetX;
                            IntegrationController.rectRight=(int)(IntegrationController.selRight*zoomFit*IntegrationController.zoomFactor)+offsetX;
                            IntegrationController.rectTop=(int)(IntegrationController.selTop*zoomFit*IntegrationController.zoomFactor)+offsetY;
                            IntegrationController.rectBottom=(int)(IntegrationController.selBottom*zoomFit*IntegrationController.zoomFactor)+offsetY;
                            if (IntegrationController.rectRight - offsetX >= scaledWidth) {
                               IntegrationController.rectRight = scaledWidth + offsetX - 1;
                        }
                        if (IntegrationController.rectBottom - offsetY >= scaledHeight) {
                               IntegrationController.rectBottom = scaledHeight + offsetY - 1;
                        }
                        IntegrationController.rectWidth = IntegrationController.rectRight - IntegrationController.rectLeft;
                        IntegrationController.rectHeight = IntegrationController.rectBottom - IntegrationController.rectTop;
                        graphics2D.setColor(Color.GREEN);
                        graphics2D.drawRect((int) IntegrationController.rectLeft,(int) IntegrationController.rectTop,(int)IntegrationController.rectWidth,(int) IntegrationController.rectHeight);
                  }
                    else
                     {
                        // With no reference markers in matches mode, only the match boxes are
                        // drawn.
                        if ((IntegrationController.referenceMarkers==null)&IntegrationController.matchesMode)
                        {
                            if (IntegrationController.matchList!=null)
                            {
                                for (i=0;i<IntegrationController.matchList.size();i++)
                                {
                                     double[] matchArray=(double[]) IntegrationController.matchList.get(i);
                                    
                                     if (matchArray[8]>2)
                                     {
                                         graphics2D.setColor(Color.RED);
                                     }
                                     else if (matchArray[8]>1&&matchArray[8]<=2)
                                     {
                                         graphics2D.setColor(Color.YELLOW);                                     
                                     }
                                     else if (matchArray[8]<=1)
                                     {
                                         graphics2D.setColor(Color.GREEN);
                                     }                               
                                                                         
                                     IntegrationController.markerLeft=(int)(matchArray[4]*zoomFit*IntegrationController.zoomFactor)+offsetX;
                                     IntegrationController.markerRight=(int)(matchArray[5]*zoomFit*IntegrationController.zoomFactor)+offsetX;
                                     IntegrationController.markerTop=(int)(matchArray[6]*zoomFit*IntegrationController.zoomFactor)+offsetY;
                                     IntegrationController.markerBottom=(int)(matchArray[7]*zoomFit*IntegrationController.zoomFactor)+offsetY;

                                     if (IntegrationController.markerRight - offsetX >= scaledWidth) {
                                             IntegrationController.markerRight = scaledWidth + offsetX - 1;
                                     }
                                     if (IntegrationController.markerBottom - offsetY >= scaledHeight) {
                                            IntegrationController.markerBottom = scaledHeight + offsetY - 1;
                                     }
                                                                                                          
                                     IntegrationController.markerWidth = IntegrationController.markerRight - IntegrationController.markerLeft;
                                     IntegrationController.markerHeight = IntegrationController.markerBottom - IntegrationController.markerTop;
                     
                                     matchArray[0] = IntegrationController.markerLeft;
                                     matchArray[1] = IntegrationController.markerTop;
                                     matchArray[2] = IntegrationController.markerWidth;
                                     matchArray[3] = IntegrationController.markerHeight; 
                                    
                                     graphics2D.drawRect((int) matchArray[0],(int) matchArray[1],(int) matchArray[2],(int) matchArray[3]);
                                }

                            }
                        }
                     }
                }
                     
                     else 
                    {
                         
                        // Reached when none of the branches above applies: circleHighlight is set,
                        // or the rectangle is hidden while ready outside matches mode. The
                        // previous box is scaled and its corners ordered.
                        IntegrationController.rectLeft=(int)(IntegrationController.prevX1*zoomFit*IntegrationController.zoomFactor)+offsetX;
                        IntegrationController.rectRight=(int)(IntegrationController.prevX2*zoomFit*IntegrationController.zoomFactor)+offsetX;
                        IntegrationController.rectTop=(int)(IntegrationController.prevY1*zoomFit*IntegrationController.zoomFactor)+offsetY;
                        IntegrationController.rectBottom=(int)(IntegrationController.prevY2*zoomFit*IntegrationController.zoomFactor)+offsetY;

                        if (IntegrationController.rectRight<IntegrationController.rectLeft)
                        {
                               final float rectHolder = IntegrationController.rectRight;
                               IntegrationController.rectRight = IntegrationController.rectLeft;
                               IntegrationController.rectLeft = rectHolder;
                         }
                        if (IntegrationController.rectBottom<IntegrationController.rectTop)
                        {
                           final float rectHolder2 = IntegrationController.rectBottom;
                           IntegrationController.rectBottom = IntegrationController.rectTop;
                           IntegrationController.rectTop = rectHolder2;                           
                        }              
      
        
                // Magenta marks the circle overlay, which needs both flags. A comet click clears
                // circleOverlay, so a green rectangle is drawn instead.
                if (IntegrationController.circleHighlight&&IntegrationController.circleOverlay)
                        {
                            graphics2D.setColor(new Color(255, 0, 255));
                        }
                        else
                        {                        
                            graphics2D.setColor(Color.GREEN);
                        }                        
                
                if (IntegrationController.circleHighlight&&IntegrationController.circleOverlay)
                {

                    // The radius is 0.66 times the on-screen box width.
                    IntegrationController.circleRadius=0.66F*(IntegrationController.rectRight-IntegrationController.rectLeft);

                    // The centre comes from RegistrationPanel.defaultRadius and defaultScale,
                    // scaled and offset like image coordinates.
                    IntegrationController.circleCenterX=(float) ((float) RegistrationPanel.defaultRadius*zoomFit*IntegrationController.zoomFactor)+offsetX;
                    IntegrationController.circleCenterY=(float) ((float) RegistrationPanel.defaultScale*zoomFit*IntegrationController.zoomFactor)+offsetY;

                    // 1000 points around the circle, stored as x/y pairs
                    IntegrationController.circlePoints=new float[2000];
  
                    for (int holdCount=0;holdCount<1000;holdCount++)
                    {
                       // Point k lies at angle 2πk/1000. Each point is clamped only at the right
                       // and bottom edges of the drawn image.
                       float angle=6.2831855F*(holdCount/1000.0F);

                       float transformedX1= (float) (IntegrationController.circleRadius*Math.cos(angle));
                       float transformedY1= (float) (IntegrationController.circleRadius*Math.sin(angle));

                        IntegrationController.circlePoints[(holdCount*2)+0] = (IntegrationController.circleCenterX+transformedX1);
                        IntegrationController.circlePoints[(holdCount*2)+1] = (IntegrationController.circleCenterY+transformedY1);

                        if ((IntegrationController.circlePoints[(holdCount*2)+0]) - offsetX >= scaledWidth) {
                                IntegrationController.circlePoints[(holdCount*2)+0] = scaledWidth + offsetX - 1;
                        }
                        if ((IntegrationController.circlePoints[(holdCount*2)+1]) - offsetY >= scaledHeight) {
                                IntegrationController.circlePoints[(holdCount*2)+1] = scaledHeight + offsetY - 1;
                        }
                    }
                    if ((IntegrationController.circleCenterX) - offsetX >= scaledWidth) {
                                    IntegrationController.circleCenterX = scaledWidth + offsetX - 1;
                    }
                    if ((IntegrationController.circleCenterY) - offsetY >= scaledHeight) {
                                    IntegrationController.circleCenterY = scaledHeight + offsetY - 1;
                    }

                    
                    // Each crosshair arm reaches half the box width past its side: a box spanning
                    // 100..140 gives a line from 80 to 160.
                    IntegrationController.circleLeft=IntegrationController.rectLeft-0.5F*(IntegrationController.rectRight-IntegrationController.rectLeft);
                    IntegrationController.circleRight=IntegrationController.rectRight+0.5F*(IntegrationController.rectRight-IntegrationController.rectLeft);
                    
                    if ((IntegrationController.circleLeft) - offsetX >= scaledWidth) {
                            IntegrationController.circleLeft = scaledWidth + offsetX - 1;
                    }
                        if ((IntegrationController.circleRight) - offsetX >= scaledWidth) {
                             IntegrationController.circleRight = scaledWidth + offsetX - 1;
                    }
                    
                    IntegrationController.circleTop=IntegrationController.rectTop-0.5F*(IntegrationController.rectBottom-IntegrationController.rectTop);
                    IntegrationController.circleBottom=IntegrationController.rectBottom+0.5F*(IntegrationController.rectBottom-IntegrationController.rectTop);
                    
                    if ((IntegrationController.circleTop) - offsetY >= scaledHeight) {
                            IntegrationController.circleTop = scaledHeight + offsetY - 1;
                    }
                        if ((IntegrationController.circleBottom) - offsetY >= scaledHeight) {
                             IntegrationController.circleBottom = scaledHeight + offsetY - 1;
                    }

                    // cross hair through the center
                    graphics2D.drawLine((int)IntegrationController.circleLeft, (int)IntegrationController.circleCenterY, (int)IntegrationController.circleRight, (int)IntegrationController.circleCenterY);
                    graphics2D.drawLine((int)IntegrationController.circleCenterX, (int)IntegrationController.circleTop, (int)IntegrationController.circleCenterX, (int)IntegrationController.circleBottom);
            
                    // 999 segments join consecutive points, and the closing segment below joins
                    // point 999 back to point 0.
                    length = 999;
                    i = 0;
                    while (i < length) {
                        final int current = i;
                        graphics2D.drawLine((int) IntegrationController.circlePoints[(i*2)+0],(int) IntegrationController.circlePoints[(i*2)+1],(int) IntegrationController.circlePoints[((i+1)*2)+0],(int) IntegrationController.circlePoints[((i+1)*2)+1]);
                        i = current + 1;
                    }
                //draw the last point back around to the first
                graphics2D.drawLine((int) IntegrationController.circlePoints[1998], (int) IntegrationController.circlePoints[1999], (int) IntegrationController.circlePoints[0], (int) IntegrationController.circlePoints[1]);
                            
            }
            else
            {
                // Rectangle path: clip, derive the size from the ordered corners, and draw in
                // green.
                if ((IntegrationController.rectRight) - offsetX >= scaledWidth) {
                        IntegrationController.rectRight = scaledWidth + offsetX - 1;
                }
                if ((IntegrationController.rectBottom) - offsetY >= scaledHeight) {
                        IntegrationController.rectBottom = scaledHeight + offsetY - 1;
                }
                IntegrationController.rectWidth = IntegrationController.rectRight - IntegrationController.rectLeft;
                IntegrationController.rectHeight = IntegrationController.rectBottom - IntegrationController.rectTop;
                graphics2D.drawRect((int) IntegrationController.rectLeft, (int) IntegrationController.rectTop,(int) IntegrationController.rectWidth,(int) IntegrationController.rectHeight);
            }

               }
          }
          

        // This runs even when the image branch above was skipped, as long as an image exists. It
        // does not run during a viewer rebuild, because the method has already returned.
        if (renderedImage != null && IntegrationController.scrollSyncPending) 
        {        
            // restore the scroll positions from the stored fractions
            final int horizontalValue = (int) (IntegrationController.scrollFractionX * (AstroPixelProcessor.cpuHorizontalBar.getMaximum() - AstroPixelProcessor.cpuHorizontalBar.getVisibleAmount()));
            AstroPixelProcessor.cpuHorizontalBar.setValue(horizontalValue);   
        
            final int verticalValue = (int) (IntegrationController.scrollFractionY * (AstroPixelProcessor.cpuVerticalBar.getMaximum() - AstroPixelProcessor.cpuVerticalBar.getVisibleAmount()));
            AstroPixelProcessor.cpuVerticalBar.setValue(verticalValue);
            
             IntegrationController.scrollSyncPending = false;
        }
        painting=false;

    }


    

/**
 * Modes 0 to 4 start a fresh CometSearchTask on the search executor, cancelling any search still
 * running. Mode 5 and unlisted modes do nothing. The run loop calls this when the startProgress
 * countdown runs out.
 */
private void startTask() {   
     
    if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[5])) {          
        return;
    }

    if ((IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[0]))||(IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[1]))||(IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[2]))||
        (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3]))||(IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4]))) {
        
        if (IntegrationController.cometSearchTask==null) {              
            IntegrationController.cometSearchTask = new CometSearchTask();
            IntegrationController.searchExecutor.submit(IntegrationController.cometSearchTask);
            
        } 
            else if (IntegrationController.cometSearchTask!=null) {
                if (IntegrationController.cometSearchTask.isDone()) {
                  IntegrationController.cometSearchTask = new CometSearchTask();
                  IntegrationController.searchExecutor.submit(IntegrationController.cometSearchTask);                  
                } else if (!IntegrationController.cometSearchTask.isDone()) {
                  IntegrationController.cometSearchTask.cancel(true);
                  IntegrationController.cometSearchTask = new CometSearchTask();                  
                  IntegrationController.searchExecutor.submit(IntegrationController.cometSearchTask);
                }             
            }
    }
}


/**
 * The reference is cleared even after a finished task, so the next startTask always creates a new
 * one. Clicks and wheel turns call this before zooming.
 */
public void cancelTask() {
     
    if (IntegrationController.cometSearchTask!=null) {
        if (!IntegrationController.cometSearchTask.isDone()) {       
            IntegrationController.cometSearchTask.cancel(true);                    
        }
        IntegrationController.cometSearchTask=null;
    }
}

/**
 * Drops the shown image (the CPU counterpart of ImageCanvas.refresh); the panel then paints black.
 */
public void clear() {
    // The static image is cleared, so from now on the run loop skips all work except repainting.
    sourceImage = null;
    renderedImage = null;
    repaint();
}

/**
 * zoomIdle is cleared while the layout is recomputed, so updateLayout does not snap the zoom
 * factor and the run loop stays idle. The factor returns to 1 under scale-to-fit or on an explicit
 * reset request. alignPending makes the next pass realign before zoomIdle is restored.
 */
public void resetView() {
    
    IntegrationController.zoomIdle = false;
   
    if (AstroPixelProcessor.scaleToFitToggle.isSelected()) {
        IntegrationController.zoomFactor=1.0;
                 
    }
    else if (!(AstroPixelProcessor.scaleToFitToggle.isSelected())) {
    }
    
    // The reset request is consumed here so it acts only once.
    if (IntegrationController.resetZoomRequested) {
        IntegrationController.zoomFactor = 1.0;
        IntegrationController.resetZoomRequested = false;
    }    

    updateLayout(true);

    repaint();
   
    IntegrationController.alignPending = true;
    IntegrationController.zoomIdle = true;
        
}


/**
 * The load runs asynchronously on the image executor, so the image fields may still hold the old
 * image when this returns. A subtitle equal to frameTypes[13] switches painting to bilinear and
 * antialiased hints; any other subtitle restores nearest-neighbour. inputSubtitle must not be
 * null.
 */
public void setImage(final BufferedImage inputImage, int orientation, String inputTitle, int dataType, String inputSubtitle) {

    titleText=inputTitle;
    subtitleText=inputSubtitle;
       
    ImageLoadTask loadTask=new ImageLoadTask(this,inputImage,orientation,dataType);
    imageExecutor.submit(loadTask);
    
    if (subtitleText.equals(AstroPixelProcessor.frameTypes[13])) {
        renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        renderHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        renderHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        renderHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    }
    else {
       renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
       renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
       renderHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
       renderHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
       renderHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
   }
   
}

/**
 * Maps (x, y) for codes 1 to 8 of width w and height h. 1 is the identity, 2 gives (w−x, y), 3
 * gives (w−x, h−y), 4 gives (x, h−y). 5 gives (y, x), 6 gives (h−y, x), 7 gives (h−y, w−x), 8
 * gives (y, w−x). Example: code 6 with h 60 maps (10, 20) to (40, 10). With reverseTransform the
 * inverse is returned; every one of these mappings is invertible.
 */
public static AffineTransform buildTransform(int orientation,int imageWidth,int imageHeight,boolean reverseTransform) {
      AffineTransform affineTransform = new AffineTransform();  
         if (orientation<1||orientation>8) {
              orientation = 1;
         }
         switch (orientation) {
            case 1: {
                break;
            }
            case 2: {
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-imageWidth, 0.0);
                break;
            }
            case 3: {
                affineTransform.translate(imageWidth, imageHeight);
                affineTransform.rotate(3.141592653589793);
                break;
            }
            case 4: {
                affineTransform.scale(1.0, -1.0);
                affineTransform.translate(0.0, -imageHeight);
                break;
            }
            case 5: {
                affineTransform.rotate(-1.5707963267948966);
                affineTransform.scale(-1.0, 1.0);
                break;
            }
            case 6: {
                affineTransform.translate(imageHeight, 0.0);
                affineTransform.rotate(1.5707963267948966);
                break;
            }
            case 7: {
                affineTransform.scale(-1.0, 1.0);
                affineTransform.translate(-imageHeight, 0.0);
                affineTransform.translate(0.0, imageWidth);
                affineTransform.rotate(4.71238898038469);
                break;
            }
            case 8: {
                affineTransform.translate(0.0, imageWidth);
                affineTransform.rotate(4.71238898038469);
                break;
            }
            default:
                break;
        }
        if (reverseTransform) {
            try {
                affineTransform = affineTransform.createInverse();
            }
            catch (NoninvertibleTransformException ex) {}
        }
        
    return affineTransform;
} 

/**
 * Returns the input itself when its colour model already matches the default screen configuration.
 * Otherwise it draws the image into a new compatible image of the same size and transparency.
 */
private static BufferedImage toCompatibleImage(BufferedImage inputImage) {
    final GraphicsConfiguration defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    if (inputImage.getColorModel().equals(defaultConfiguration.getColorModel())) {
        return inputImage;
    }
    final BufferedImage compatibleImage = defaultConfiguration.createCompatibleImage(inputImage.getWidth(), inputImage.getHeight(), inputImage.getTransparency());
    final Graphics2D graphics2D = compatibleImage.createGraphics();
    graphics2D.drawImage(inputImage, 0, 0, null);
    graphics2D.dispose();
    return compatibleImage;
}



    /**
     * Ignored while an alignment or transform is pending or a zoom is busy. In comet mode a click
     * locks the comet at the pixel under the cursor: a box of ± sampleSpacing is set around it,
     * the comet panel is rebuilt and the circle highlight is requested. Any other click cancels
     * the comet search and submits a ZoomWorker with rotation 0.
     */
    @Override
	public void mouseClicked(MouseEvent e) {
	if ((!IntegrationController.alignRequested)&&(!IntegrationController.transformPending)&&(!IntegrationController.alignPending)&&(!mouseBusy)) {
            if (IntegrationController.cometMode) {
                    IntegrationController.circleOverlay=false;
                    IntegrationController.prevX1=pixelX-RegistrationPanel.sampleSpacing;
                    IntegrationController.prevX2=pixelX+RegistrationPanel.sampleSpacing;
                    IntegrationController.prevY1=pixelY-RegistrationPanel.sampleSpacing;
                    IntegrationController.prevY2=pixelY+RegistrationPanel.sampleSpacing;
                    IntegrationController.cometLocked=true;
                    RegistrationPanel.resetKernel();
                    // The panel is emptied and refilled with the label and four controls, then
                    // invalidated and repainted so the new contents are laid out.
                    AstroPixelProcessor.cometPanel.removeAll();
                    RegistrationPanel.statusText = "COMET: X:"+AstroPixelProcessor.numberFormat.format(pixelX)+" Y: "+AstroPixelProcessor.numberFormat.format(pixelY);
                    // The label is padded with spaces to 55 characters: a 17-character text gets
                    // 38 spaces.
                    for (int i=RegistrationPanel.statusText.length();i<55;i++) {
                           RegistrationPanel.statusText=RegistrationPanel.statusText+" ";
                     }
                    
                    AstroPixelProcessor.cometLabel.setText(RegistrationPanel.statusText);
                    AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometLabel);
                    AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlM);
                    AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlE);
                    AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlT);
                    AstroPixelProcessor.cometPanel.add(AstroPixelProcessor.cometControlU);
                    AstroPixelProcessor.cometPanel.invalidate();
                    AstroPixelProcessor.cometPanel.repaint();
                    IntegrationController.cometPending=true;
                    IntegrationController.circleHighlight=true;
                    IntegrationController.imagePanel.repaint();
          }
        else {
            cancelTask();
            mouseBusy=true;
            IntegrationController.zoomIdle=false;
            wheelBusy=false;
            AstroPixelProcessor.mouseX=e.getX();
            AstroPixelProcessor.mouseY=e.getY();               
            // mouseBusy stays set from here on, so later clicks and wheel turns are ignored until
            // it is cleared again.
            ZoomWorker zoomWorker = new ZoomWorker(this,e,0,false,0.0);
            clickExecutor.submit(zoomWorker);

        }           
       }	
    }

 

    @Override
	public void mouseEntered(MouseEvent e) {
       // Focus moves to the display pane while the cursor is over the image.
       IntegrationController.mouseInside=true;
             
       AstroPixelProcessor.displayPane.setFocusable(true);
       AstroPixelProcessor.displayPane.grabFocus();
  }

    @Override
	public void mouseExited(MouseEvent e) {
    // Focus returns to the frame table, and the status message is refreshed on the event thread
    // outside comet mode.
    IntegrationController.mouseInside=false;

    
    AstroPixelProcessor.displayPane.setFocusable(false);
    
    IntegrationController.frameTable.grabFocus(); //to the table

       if ((sourceImage!=null)&&renderedImage!=null&&!(IntegrationController.cometMode)) {
          ShowStatusMessageTask statusMessager=new ShowStatusMessageTask(this);
          SwingUtilities.invokeLater(statusMessager); 
       }

    }

    @Override
	public void mousePressed(MouseEvent e) {   
        IntegrationController.mouseInside=true;
        // The scroll values and the press point relative to them are the fixed reference for the
        // whole drag.
        scrollStartX = AstroPixelProcessor.cpuHorizontalBar.getValue();
        scrollStartY = AstroPixelProcessor.cpuVerticalBar.getValue();
        dragStartX = e.getX() - scrollStartX;
        dragStartY = e.getY() - scrollStartY;
        dragging=true;
    }

    @Override
	public void mouseReleased(MouseEvent e) {
        IntegrationController.mouseInside=true;
        // The reference is recaptured and dragging ends.
        scrollStartX = AstroPixelProcessor.cpuHorizontalBar.getValue();
        scrollStartY = AstroPixelProcessor.cpuVerticalBar.getValue();
        dragStartX = e.getX() - scrollStartX;
        dragStartY = e.getY() - scrollStartY;
        dragging=false;
    }
    @Override
	public void mouseDragged(MouseEvent e) {
      // with the mouse handler installed, left-button drags are left to it
      boolean allowDrag = false;
      if (ImageMouseHandler.enabled) {
          if (!(SwingUtilities.isLeftMouseButton(e))) {
            allowDrag=true;
          }
      }
      else {
          allowDrag=true;
      }

      if (!allowDrag) {
          return;
      }
      
      if ((sourceImage!=null)&&(renderedImage!=null)&&IntegrationController.mouseInside&&dragging) {
          // The new value is scrollStart − (mouseX − dragStartX). Example: a press at x 500 with
          // scroll 200 gives dragStartX 300. At x 540 with the scroll still at 200, mouseX is 340,
          // so the value becomes 160. An axis scrolls only when the scaled image overflows it.
          int mouseX = e.getX() - AstroPixelProcessor.cpuHorizontalBar.getValue();
          int mouseY = e.getY() - AstroPixelProcessor.cpuVerticalBar.getValue();
          
          if (scaledWidth>(AstroPixelProcessor.cpuScrollPane.getViewport().getWidth())) {
          AstroPixelProcessor.cpuHorizontalBar.setValue(scrollStartX - (mouseX - dragStartX));
          }
          if (scaledHeight>(AstroPixelProcessor.cpuScrollPane.getViewport().getHeight())) {
          AstroPixelProcessor.cpuVerticalBar.setValue(scrollStartY - (mouseY - dragStartY));                        
          }                   
      }           
    }

    @Override
	public void mouseMoved(MouseEvent e) {
      // The cursor is converted to an image pixel and the pixel's values are formatted into the
      // shared status texts.
      if (sourceImage!=null&& renderedImage!=null&IntegrationController.mouseInside) {
            lastMousePoint=e.getPoint();
            
            // Offsets are recomputed from the shared viewport size so the conversion below matches
            // what was last painted.
            if (IntegrationController.imagePanel.viewportWidth>scaledWidth) {
               offsetX=(int)(0.5*(IntegrationController.imagePanel.viewportWidth-scaledWidth));
            }
            else {
                offsetX=0;
            }
            if (IntegrationController.imagePanel.viewportHeight>scaledHeight) {
                offsetY=(int)(0.5*(IntegrationController.imagePanel.viewportHeight-scaledHeight));
            }
            else {
                offsetY=0;
            }
                        
            mouseImageX=lastMousePoint.getX()-offsetX;
            mouseImageY=lastMousePoint.getY()-offsetY;
            
            // Pixel = (cursor − offset) / (fit * factor), truncated. Example: cursor x 300, offset
            // 100, fit 0.25, factor 2.0 gives 200 / 0.5 = 400.
            pixelX=(int)(mouseImageX/(zoomFit*IntegrationController.zoomFactor));
            pixelY=(int)(mouseImageY/(zoomFit*IntegrationController.zoomFactor));
            
                // Clamping keeps raster reads in bounds when the cursor is over the margin or past
                // the image edge.
                if(pixelX<0) 
                 {
                     pixelX=0;
                 }
                if(pixelY<0) 
                 {
                     pixelY=0;
                 }
                if(pixelX>imageWidth-1) 
                 {
                     pixelX=imageWidth-1;
                 }
                if(pixelY>imageHeight-1) 
                 {
                     pixelY=imageHeight-1;
                 }
             
    // Coordinates are shown 1-based.
    IntegrationController.cursorText="X:"+AstroPixelProcessor.coordinateFormat.format(pixelX+1)+" Y:"+AstroPixelProcessor.coordinateFormat.format(pixelY+1);
            
    // Raw sample values come from the source raster, one band per channel. Mode 0 uses
    // valueFormat, modes 1 and 2 use coordinateFormat, mode 3 uses shortFormat, and mode 4 and
    // above multiply by scaleFactor.
    if (channelCount==1) {
        if (displayMode==0) {
                IntegrationController.mouseValueText="M:"+AstroPixelProcessor.valueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
        }
        else if (displayMode==1|displayMode==2) {
                IntegrationController.mouseValueText="M:"+AstroPixelProcessor.coordinateFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
        }
        else if (displayMode==3) {
                IntegrationController.mouseValueText="M:"+AstroPixelProcessor.shortFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
        }
        else if (displayMode>=4) {
         IntegrationController.mouseValueText="M:"+AstroPixelProcessor.scaledValueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0)*scaleFactor);
        }
    }
    else if (channelCount==3) {
        if (displayMode==0) {
                IntegrationController.mouseValueText="R:"+AstroPixelProcessor.valueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
                IntegrationController.mouseValueText +=" G:"+AstroPixelProcessor.valueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 1));
                IntegrationController.mouseValueText +=" B:"+AstroPixelProcessor.valueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 2));
        }
        else if (displayMode==1|displayMode==2) {
                IntegrationController.mouseValueText="R:"+AstroPixelProcessor.coordinateFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
                IntegrationController.mouseValueText +=" G:"+AstroPixelProcessor.coordinateFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 1));
                IntegrationController.mouseValueText +=" B:"+AstroPixelProcessor.coordinateFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 2));
         }
        else if (displayMode==3) {
                IntegrationController.mouseValueText="R:"+AstroPixelProcessor.shortFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0));
                IntegrationController.mouseValueText +=" G:"+AstroPixelProcessor.shortFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 1));
                IntegrationController.mouseValueText +=" B:"+AstroPixelProcessor.shortFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 2));
        }
        else if (displayMode>=4) {
                IntegrationController.mouseValueText="R:"+AstroPixelProcessor.scaledValueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 0)*scaleFactor);
                IntegrationController.mouseValueText +=" G:"+AstroPixelProcessor.scaledValueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 1)*scaleFactor);
                IntegrationController.mouseValueText +=" B:"+AstroPixelProcessor.scaledValueFormat.format(sourceImage.getRaster().getSampleFloat(pixelX, pixelY, 2)*scaleFactor);
        }
    }
    // Outside comet mode, the status copy is posted on the event thread.
    if (!(IntegrationController.cometMode)) {
       ShowDetailsStatusCopyTask detailsCopier=new ShowDetailsStatusCopyTask(this);
       SwingUtilities.invokeLater(detailsCopier);
    } 
  }
}

    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
    // Uses the same guards as a click, plus wheelBusy. A zero rotation clears the flags at once.
    // Any other rotation goes to a ZoomWorker, and the flags stay set.
    if ((!IntegrationController.alignRequested)&&(!IntegrationController.transformPending)&&(!IntegrationController.alignPending)&&(!mouseBusy)&&(!wheelBusy)) {
        
        wheelBusy=true;
        cancelTask();
        mouseBusy=true;
        IntegrationController.zoomIdle=false;
        AstroPixelProcessor.mouseX=e.getX();
        AstroPixelProcessor.mouseY=e.getY();
        
        final int wheelRotation = e.getWheelRotation();

            if (wheelRotation!=0) {
                ZoomWorker zoomWorker = new ZoomWorker(this,e,wheelRotation,false,0.0);
                clickExecutor.submit(zoomWorker);
                
            }
            else {
                IntegrationController.zoomIdle=true;
           
                mouseBusy=false;
                wheelBusy=false;
            }         

         }

    }
      

    
}
