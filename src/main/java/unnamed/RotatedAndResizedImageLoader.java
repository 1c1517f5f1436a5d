/*
 * Builds a rotated, flipped and zoomed copy of one frame in the background for the batch
 * rotate/resize panel. The source is loaded from a file with GeneralImageLoader or cloned from
 * in-memory data. When aligning to a reference, the first run scales it down to fit the main
 * window and caches it in the owner's cachedData, and later runs start from a clone of that cache.
 * Rotation and flips are then built as a 3x3 matrix plus its inverse and handed to an
 * AlignAndResampleTask, which is polled until done. With showProgress the result goes to the
 * viewer and null is returned; otherwise the transformed frame is returned.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

class RotatedAndResizedImageLoader extends SwingWorker {
    private File file;
    private Object[] data;
    /**
     * When true, a wait dialog may be opened and the result is shown in the viewer instead of
     * being returned.
     */
    private boolean showProgress;
    private WaitDialog progressDialog;
    /**
     * Degrees; turned into radians, with the sign set by rotationDirection, in
     * computeRotatedImage.
     */
    private int angle;
    private String rotationDirection;
    /**
     * Requested scale; when aligning to a reference it is taken relative to the owner's fitScale.
     */
    private float zoom;
    /**
     * Passed to the resampler as its output-name argument.
     */
    private String outputName;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private boolean alignToReference;
    final BatchRotateResizePanel owner;
    
    RotatedAndResizedImageLoader(BatchRotateResizePanel owner, File file, Object[] data, boolean showProgress, int angle, String rotationDirection,
                                    float zoom, String outputName, boolean flipHorizontal, boolean flipVertical, boolean alignToReference){
        super();
        this.owner = owner;
        this.file = file;
        this.data = data;
        this.showProgress = showProgress;
        this.angle = angle;
        this.rotationDirection = rotationDirection;
        this.zoom = zoom;
        this.outputName = outputName;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.alignToReference = alignToReference;
        
        // Same test as in computeRotatedImage: a dialog is shown only when the source has to be
        // prepared, meaning no alignment or no cached reference yet.
        if ((alignToReference && owner.cachedData==null) || !alignToReference){ 
            if (showProgress){
                if (file!=null){
                    String name = file.getName();
                    progressDialog = new WaitDialog("Please wait, creating rotated/resized "+name, AstroPixelProcessor.mainFrame);
                    file = null;                 
                }    
                else {
                    progressDialog = new WaitDialog("Please wait, creating rotated/resized frame ", AstroPixelProcessor.mainFrame);
                }    
            } 
        }       
        PreviewFilterWorker.refreshViewer(false);
    }
    
    
    protected Object[] computeRotatedImage(){
        Object[] linearImageArray = null;
        
        // True unless aligning with a reference frame already cached; only this branch rebuilds
        // the preview area and loads or clones the source.
        if ((alignToReference && owner.cachedData==null) || !alignToReference){
            // A new text area each time; it receives the source's slot 0 text and becomes the log
            // area when the result is shown.
            owner.previewArea = new JTextArea();
            owner.previewArea.setFont(AstroPixelProcessor.textFont);
            owner.previewArea.setBackground(Color.DARK_GRAY);
            owner.previewArea.setForeground(Color.WHITE);
            owner.previewArea.setEditable(false);

            // A file is used only when data is null, and data only when the file is null; with
            // both or neither set, no source is chosen and linearImageArray stays null.
            if (file!=null && data==null){
                // White-balance sliders read as thousandths, for example 1000 gives 1.0.
                double redBalance = (double)IntegrationController.whiteBalancePanel.redSlider.getValue()/1000;
                double greenBalance = (double)IntegrationController.whiteBalancePanel.greenSlider.getValue()/1000;
                double blueBalance = (double)IntegrationController.whiteBalancePanel.blueSlider.getValue()/1000;

                boolean normalize = AstroPixelProcessor.debayerCheckBox.isSelected();
                boolean forceCfa = AstroPixelProcessor.forceCfaCheckBox.isSelected();

                String demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());

                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

                String imageType = ImageFormats.describeFormat(file);

                // Only the white-balance and demosaic settings and the file vary; the remaining
                // arguments are fixed values.
                GeneralImageLoader trd = new GeneralImageLoader(  imageType, "linearImage", false, file, redBalance, greenBalance, blueBalance,
                                                                       normalize, demosaicAlgorithm, bayerPattern, forceCfa,
                                                                       false, false, null,
                                                                       null, false, null, 
                                                                       null, false, null,
                                                                       null, false, null, 
                                                                       null, false, null, 0,
                                                                       null, AstroPixelProcessor.resampleModes[0], null,
                                                                       false, false, false, 1.0, 1.0, null, false, IntegrationController.noFlatBlur,
                                                                       null, null, null, "getComposition", false, 0.0, null, false, null, false,
                                                                       AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, false, 1.0, false, 1.0, false, 1.0
                );
                // Started with execute() rather than on an executor, then polled every
                // millisecond.
                trd.execute();

                while(!trd.isDone()){
                    try{
                        Thread.sleep(1);
                    } catch (InterruptedException exc){
                        trd.cancel(true);
                        trd = null;
                        return null;
                    }
                }

                try {
                    linearImageArray = (Object[])trd.get();
                    owner.previewArea.setText((String)linearImageArray[0]);
                    // With dark scaling on, slot 42 of the loaded frame is stored in column 10 of
                    // the first calibration table row whose file path string equals the loaded
                    // file's path; if no row matches, nothing is stored.
                    if (trd.isDarkScalingEnabled()){ 
                        double[] calibratedModeData = null;
                        double[] storedModeData = (double[])linearImageArray[42];
                        if (storedModeData != null ) calibratedModeData = storedModeData;
                        File frameFile = trd.getFrameFile();
                        String framePath = frameFile.toString();
                        int len = IntegrationController.calibrationDetails.length;
                        // store the mode data in the table row of the loaded frame
                        for (int i=0 ; i<len ; i++){
                            // Rows are matched by File.toString, so two paths written differently
                            // for the same file do not match.
                            File tableFile = (File)IntegrationController.calibrationDetails[i][0];
                            String tablePath = tableFile.toString();
                            if (framePath.equals(tablePath)){
                                IntegrationController.calibrationDetails[i][10] = calibratedModeData;
                                calibratedModeData = null;
                                framePath = null;
                                calibratedModeData = null;
                                break;
                            }
                            tableFile = null;
                            tablePath = null;
                        }
                        frameFile = null;

                    }

                    trd = null;
                } catch (InterruptedException exc) {
                    // At this stage failures end the worker with null instead of cancelling it, as
                    // the later stages do.
                    return null;
                } catch (ExecutionException exc) {
                    WorkerErrorDialog.showWorkerError(exc, new String("GeneralImageLoader"));
                    return null;
                } catch (CancellationException exc){      
                    return null;
                }
                imageType = null; 
    
            } else if (file==null && data!=null){
                linearImageArray = FrameCloner.cloneFrame(data, false);
                owner.previewArea.setText((String)data[0]);
            }    
    

            // First aligned run: the source is fitted to the window and cached for the runs that
            // follow.
            if (alignToReference && owner.cachedData==null){ 
                boolean removeSourceImageData = false;
                String processingHistory = null;
                double sourceStretchFactor = 1;
                double blendFactor = 1;
                boolean flipped = false;
                boolean roiEnabled = false;
                String warpingType = "rectilinearProjection";  
                String alpha = AstroPixelProcessor.resampleModes[0];

                Object[][][] keyStarMatchingArray = new Object[1][1][12];
 
                int[] originalLinearImageDims = new int[2];
                originalLinearImageDims[0] = ((BufferedImage)linearImageArray[1]).getWidth();
                originalLinearImageDims[1] = ((BufferedImage)linearImageArray[1]).getHeight();

                Object[] dstPtsArray2 = new Object[13];
                Object[] srcPtsArray2 = new Object[13];

                double[][] transformationMatrix;      
              
                // The larger of the two ratios wins; for example a 1600x1000 window and a
                // 4000x3000 image give 0.2 and about 0.167, so zoom is 0.2.
                int w1 = AstroPixelProcessor.mainFrame.getWidth();
                int h1 = AstroPixelProcessor.mainFrame.getHeight();
                double widthRatio = w1/(2.0*originalLinearImageDims[0]);
                double heightRatio = h1/(2.0*originalLinearImageDims[1]);
                double zoom = widthRatio;
                if (heightRatio > zoom) zoom = heightRatio;    
                // A ratio above 1 means the image is under half the window in that dimension; it
                // is cached unscaled and fitScale is 1.
                if (zoom > 1.0) {
                    zoom = 1.0;
                    owner.cachedData = FrameCloner.cloneFrame(linearImageArray, true);    
                    owner.fitScale = zoom;
                } else {
                    // fitScale records the scale applied to the cache so later runs can divide by
                    // it.
                    owner.fitScale = zoom;
                    // identity transform, only the scale is applied
                    transformationMatrix = new double[3][3];      
                    transformationMatrix[0][0] = 1;
                    transformationMatrix[0][1] = 0;
                    transformationMatrix[0][2] = 0;
                    transformationMatrix[1][0] = 0;
                    transformationMatrix[1][1] = 1;
                    transformationMatrix[1][2] = 0;
                    transformationMatrix[2][2] = 1;

                    double[][] iMatrix1 = MatrixOperations.inverse(transformationMatrix);

                    // Descriptor layout used in both arrays: slot 0 the model name, 1 width, 2
                    // height, 4 a matrix; the destination gets the forward matrix, the source its
                    // inverse.
                    dstPtsArray2[0] = "projective";
                    dstPtsArray2[1] = originalLinearImageDims[0];
                    dstPtsArray2[2] = originalLinearImageDims[1];
                    dstPtsArray2[4] = transformationMatrix; 
                    transformationMatrix = null;

                    srcPtsArray2[0] = "projective";
                    srcPtsArray2[1] = originalLinearImageDims[0];
                    srcPtsArray2[2] = originalLinearImageDims[1];
                    srcPtsArray2[4] = iMatrix1; 
                    iMatrix1 = null;

                    // Slots 6 and 7 hold the size, 8 and 9 the destination and source descriptors,
                    // 2 the reference label and 4 true.
                    keyStarMatchingArray[0][0][6] = originalLinearImageDims[0];
                    keyStarMatchingArray[0][0][7] = originalLinearImageDims[1];
                    keyStarMatchingArray[0][0][8] = dstPtsArray2;
                    keyStarMatchingArray[0][0][9] = srcPtsArray2;                           
                    keyStarMatchingArray[0][0][2] = "referenceFrameString";  
                    keyStarMatchingArray[0][0][3] = null;
                    keyStarMatchingArray[0][0][4] = true;       
                    keyStarMatchingArray[0][0][5] = null;       
                    dstPtsArray2 = null;
                    srcPtsArray2 = null;
                    // Suffix is the fifth interpolation kernel name followed by "-NUOS".
                    String outputSuffix = AstroPixelProcessor.interpolationKernels[4]+"-NUOS";

                    AlignAndResampleTask arr = new AlignAndResampleTask( linearImageArray, keyStarMatchingArray, 0,  
                                                                         alpha, outputSuffix, removeSourceImageData, blendFactor,
                                                                         processingHistory, flipped, zoom, 
                                                                         roiEnabled, warpingType, "getComposition", false,
                                                                         0.0, 
                                                                         false, -1, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix
                    );
                    IntegrationController.alignResampleExecutor.submit(arr);

                    while(!arr.isDone()){
                        try{
                            Thread.sleep(1);
                        } catch(InterruptedException exc){  
                            arr.cancel(true);
                            arr = null;
                            return null;
                        }                  
                    }    
                    // Any failure cancels this worker, and the isCancelled check below returns
                    // null before the cache is cloned.
                    try {
                         owner.cachedData = (Object[])arr.get();
                    } catch (InterruptedException interruptedException) {
                         cancel(true);
                    } catch (ExecutionException exc) {
                         WorkerErrorDialog.showWorkerError(exc, new String("AlignAndResampler"));
                         cancel(true);
                    } catch(CancellationException exc){
                         cancel(true);
                    }
                    arr = null;
                    keyStarMatchingArray = null;
                    originalLinearImageDims = null;
                
                    if (isCancelled()) return null;
                    // The rotation below starts from a clone of the scaled cache, so cachedData
                    // itself is not handed to the resampler again.
                    linearImageArray = FrameCloner.cloneFrame(owner.cachedData, true); 
                }
            }    
        } else {
            // Reached only when aligning with a cache present, so this test always holds here; the
            // preview area from the earlier run is kept.
            if (alignToReference && owner.cachedData!=null){
                linearImageArray = FrameCloner.cloneFrame(owner.cachedData, true);
            }    
        }    

        // Runs for every call: builds the user's rotation and flips and resamples the working
        // frame.
        boolean removeSourceImageData = false;
        String processingHistory = null;
        double sourceStretchFactor = 1;
        double blendFactor = 1;
        boolean flipped = false;
        boolean roiEnabled = false;
        String warpingType = "rectilinearProjection";  
        String alpha = AstroPixelProcessor.resampleModes[0];
        Object[][][] keyStarMatchingArray = new Object[1][1][12];
        int[] originalLinearImageDims = new int[2];
        originalLinearImageDims[0] = ((BufferedImage)linearImageArray[1]).getWidth();
        originalLinearImageDims[1] = ((BufferedImage)linearImageArray[1]).getHeight();

        Object[] dstPtsArray2 = new Object[13];
        Object[] srcPtsArray2 = new Object[13];
        double[][] transformationMatrix;      
        double angleInRadians;  
            
        // Any value other than "clockwise" counts as counterclockwise; for example 90 clockwise
        // gives -π/2 and 90 otherwise gives π/2.
        if (rotationDirection.equals("clockwise")) {
            angleInRadians = (-1.0f * ((float)angle/180.0f) * Math.PI);  
        }   
        else {
            angleInRadians = (((float)angle/180.0f) * Math.PI);  
        }      
  
        // Mirror matrices x to W−x and y to H−y, so the flipped image stays inside the original
        // bounds.
        double[][] horizontalFlip = new double[3][3];
        double[][] verticalFlip = new double[3][3];
        horizontalFlip[0][0] = -1;
        horizontalFlip[0][1] = 0;
        horizontalFlip[0][2] = originalLinearImageDims[0];
        horizontalFlip[1][0] = 0;
        horizontalFlip[1][1] = 1;
        horizontalFlip[1][2] = 0;
        horizontalFlip[2][0] = 0;
        horizontalFlip[2][1] = 0;
        horizontalFlip[2][2] = 1;
      
        verticalFlip[0][0] = 1;
        verticalFlip[0][1] = 0;
        verticalFlip[0][2] = 0;
        verticalFlip[1][0] = 0;
        verticalFlip[1][1] = -1;
        verticalFlip[1][2] = originalLinearImageDims[1];
        verticalFlip[2][0] = 0;
        verticalFlip[2][1] = 0;   
        verticalFlip[2][2] = 1;

        // when aligned to the reference, the zoom is relative to the scale already applied to the cached image
        double zf;
        if (alignToReference){
            // Example: fitScale 0.2 and zoom 0.1 give zf 0.5; zoom 0.5 gives zf 1.0, so the cached
            // image is never scaled up.
            if (zoom < owner.fitScale) {
                zf = zoom/owner.fitScale;
            } else {
                zf = 1.0;
            }       
        } else {
            zf = zoom;
        }    
        
        transformationMatrix = new double[3][3];      
        // Rotation about the origin; the inverse is computed below and passed alongside it.
        // cos and sin are rounded to 15 decimals: Math.cos(PI/2) is 6e-17, not 0, which puts the
        // border pixels of a quarter turn a hair outside the source, so they came out empty.
        transformationMatrix[0][0] = Math.rint(Math.cos(angleInRadians)*1e15)/1e15;
        transformationMatrix[0][1] = Math.rint(Math.sin(angleInRadians)*1e15)/1e15;
        // Translation is 0, so the rotation is about the origin; [2][0] and [2][1] stay 0 from the
        // default array values.
        transformationMatrix[0][2] = 0;
        transformationMatrix[1][0] = -1.0*transformationMatrix[0][1];
        transformationMatrix[1][1] = transformationMatrix[0][0];
        transformationMatrix[1][2] = 0;
        transformationMatrix[2][2] = 1;

        // True when at least one flip is set; with both, the vertical flip is combined first and
        // the horizontal one second.
        if ((!flipHorizontal & !flipVertical) == false){
            if (flipHorizontal & !flipVertical){
                transformationMatrix = MatrixOperations.multiplyTransposed(horizontalFlip, transformationMatrix, null, false, false, false);
            }    
            else if (!flipHorizontal & flipVertical){
                transformationMatrix = MatrixOperations.multiplyTransposed(verticalFlip, transformationMatrix, null, false, false, false);
            }    
            else {
                transformationMatrix = MatrixOperations.multiplyTransposed(verticalFlip, transformationMatrix, null, false, false, false);
                transformationMatrix = MatrixOperations.multiplyTransposed(horizontalFlip, transformationMatrix, null, false, false, false);
            }
        }    
        horizontalFlip = null;
        verticalFlip = null;
        // Inverted after the flips so the inverse matches the full combined transform.
        double[][] iMatrix1 = MatrixOperations.inverse(transformationMatrix);

        dstPtsArray2[0] = "projective";
        dstPtsArray2[1] = originalLinearImageDims[0];
        dstPtsArray2[2] = originalLinearImageDims[1];
        dstPtsArray2[4] = transformationMatrix; 
        transformationMatrix = null;

        srcPtsArray2[0] = "projective";
        srcPtsArray2[1] = originalLinearImageDims[0];
        srcPtsArray2[2] = originalLinearImageDims[1];
        srcPtsArray2[4] = iMatrix1; 
        iMatrix1 = null;

        keyStarMatchingArray[0][0][6] = originalLinearImageDims[0];
        keyStarMatchingArray[0][0][7] = originalLinearImageDims[1];
        keyStarMatchingArray[0][0][8] = dstPtsArray2;
        keyStarMatchingArray[0][0][9] = srcPtsArray2;                           
        keyStarMatchingArray[0][0][2] = "referenceFrameString";  
        keyStarMatchingArray[0][0][3] = null;
        keyStarMatchingArray[0][0][4] = true;       
        keyStarMatchingArray[0][0][5] = null;       
        dstPtsArray2 = null;
        srcPtsArray2 = null;

        // Unlike the cache step, this pass uses the caller's output name and the scale zf.
        AlignAndResampleTask arr = new AlignAndResampleTask( linearImageArray, keyStarMatchingArray, 0,  
                                                             alpha, outputName, removeSourceImageData, blendFactor,
                                                             processingHistory, flipped, zf, 
                                                             roiEnabled, warpingType, "getComposition", false,
                                                             0.0, 
                                                             false, -1, AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix
        );        
        IntegrationController.alignResampleExecutor.submit(arr);

        while(!arr.isDone()){
            try{
                Thread.sleep(1);
            } catch(InterruptedException exc){    
                arr.cancel(true);
                arr = null;
                return null;
            }                  
        }    
        // Any failure cancels this worker, and the check below turns that into a null result.
        try {
            linearImageArray = (Object[])arr.get();
        } catch (InterruptedException interruptedException) {
            cancel(true);
        } catch (ExecutionException exc) {
            WorkerErrorDialog.showWorkerError(exc, new String("AlignAndResampler"));
            cancel(true);
        } catch(CancellationException exc){
            cancel(true);
        }
        arr = null;
        keyStarMatchingArray = null;
        originalLinearImageDims = null;
         
        if (isCancelled()) return null;
        // In this mode the frame goes to the viewer and null is returned, so a caller that needs
        // the frame must pass showProgress false.
        if (showProgress){
            PreviewFilterWorker.filterDone = false;
            ImageLoaderTask.showResults(linearImageArray);

            // Polls every 10 ms until the preview filter clears the flag reset just above; an
            // interrupt returns null.
            while(!PreviewFilterWorker.filterDone){
                try{
                    Thread.sleep(10);
                } catch(InterruptedException exc){
                    return null;
                }
            }
            IntegrationController.logArea = owner.previewArea;

            if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable){
                // Each listener is removed before being added again because Swing accepts
                // duplicate listeners, so this keeps exactly one registration of each.
                IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);    

                IntegrationController.imageCanvas.display();        
            }    
            else{
                IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.repaint();
            }
        
        return null;}
        
        return linearImageArray;
 
    }
    
    @Override
    public void done(){
        // get() only brings a background failure to the error dialog; the frame returned by
        // computeRotatedImage is not used here.
        try {
        get();
        
        } catch (InterruptedException interruptedException) {
                                                                                          
        } catch (ExecutionException exc) {
            WorkerErrorDialog.showWorkerError(exc, new String("RotatedAndResizedImageLoader"));
        } catch(CancellationException exc){
        }
 
        // Drops references held by the worker after it finishes, whatever the outcome.
        if (file!=null) file = null;
        if (data!=null) data = null;
        
        // The dialog exists only if the constructor created it, hence the extra null check.
        if (showProgress){
            if (progressDialog != null){
                progressDialog.close();
                progressDialog = null;
            }
        }    
        
        if (rotationDirection!=null) rotationDirection = null;
            
        if (outputName!=null) outputName = null;
        
    }
    
    @Override
    protected Object doInBackground() {
        return computeRotatedImage();
    }
}
