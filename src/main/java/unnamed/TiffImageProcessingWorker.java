/*
 * Decodes one TIFF frame and moves it through a series of processing stages, handing the shared
 * imageData slot array from stage to stage. Each stage is a task submitted to its own executor on
 * IntegrationController. This thread polls it every millisecond and checks for its own
 * cancellation between polls. Some stages change imageData in place, while others return a new
 * array that replaces it. Every failure or cancellation ends the method with null rather than a
 * partial result. The progress value rises through fixed sub-ranges, so each stage owns a slice of
 * the 0 to 100 scale.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

/**
 * Loads one TIFF file into the shared imageData array and runs it through the pipeline. A
 * multi-band image is calibrated, channel-scaled, normalized and aligned. A single-band image with
 * forceCfa set is treated as a mosaic: it is converted to three bands, calibrated, demosaiced,
 * cropped, optionally split into channels, normalized or neutralized, optionally converted back to
 * a CFA image, then aligned.
 */
final class TiffImageProcessingWorker extends ImageLoaderTask {
    
    /**
     * Stores nothing itself and passes every argument unchanged to ImageLoaderTask. frameFile,
     * imageData and all the calibration, demosaic, normalization and alignment settings that
     * prepareResult reads are inherited from there.
     */
    public TiffImageProcessingWorker (File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, 
            String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean showPreview, boolean useDark, 
            File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, 
            String badPixelMapName, boolean useBias, File biasFile, String biasName, boolean useFlat,
            File flatFile, String flatName, boolean alignFrame, Object[][][] frameTable, int frameIndex,
            Object[] extraSettings, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground,
            boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel,
            boolean seventhOption, 
            String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod,
            String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType,
            boolean darkScalingEnabled,
            double[] darkScaleFactors,
            boolean adaptivePedestal,
            double[][] projectionMatrix, double[][] inverseProjectionMatrix, 
            boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled,
            double hotPixelKappa) {

            super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showPreview, 
                useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, 
                biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                frameTable, frameIndex, extraSettings, normalizationMethod, scaleEstimator, neutralizeBackground,  
                drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel,
                seventhOption, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource,
                useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors, adaptivePedestal,
                projectionMatrix, inverseProjectionMatrix, 
                coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);
    
    }

    /**
     * Returns the filled imageData array, or null when the task was cancelled or a stage failed.
     * Callers must treat null as "no frame" and not read the inherited imageData after a null
     * return.
     */
    @Override
    public Object[] prepareResult()
    {
        // An early check lets a task cancelled while it was still queued skip all file I/O.
        if(isCancelled()){
            return null;
        }
            
        if (isCancelled()) {
            return null;
        }

        // Holds the last value passed to setProgress; each stage below maps its own 0 to 100
        // progress into a slice of this scale.
        int progress = 5;
        
        BufferedImage newTiffImage = null;

        // Metadata is read by a separate loader; the pixel data is decoded independently below, so
        // the two reads do not share a stream.
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(frameFile, "TIFF image");
        
        // Metadata fills fixed slots: 0 date taken, 2 bit depth, 17 width, 18 height, 19 source
        // name, 20 camera model, 21 dimensions, 22 lens info. Slots 17 and 18 are later cast to
        // Double for calibration, so the loader must store Double values there or that cast
        // throws.
        imageData[0] = imageLoader.getDateTaken();
        imageData[2] = imageLoader.getBitDepth();
        imageData[17] = imageLoader.getWidth();
        imageData[18] = imageLoader.getHeight();
        imageData[19] = imageLoader.getSourceName();
        imageData[20] = imageLoader.getCameraModel();
        imageData[21] = imageLoader.getDimensions();
        imageData[22] = imageLoader.getLensInfo();
        

        // All metadata has been copied out before the loader is cleared, so clearing it here loses
        // nothing the rest of the method reads.
        imageLoader.clearData();
        imageLoader = null;
  
        // Try to read the image normally
        boolean success = false;
        try {
            // ImageIO.read returns null, without throwing, when no registered reader accepts the
            // file. In that case success stays false and the fallback reader is tried.
            newTiffImage = ImageIO.read(frameFile);
            imageData[1] = newTiffImage;
            success = (newTiffImage != null);  // If success, the image loaded okay
        }
        catch (IOException ex) {
            success = false;
        }

        // If that didn't work, try the alternate query/load method
        if (success == false){

            try
             {

                // This fallback runs only when ImageIO.read threw or returned null. It walks the
                // registered TIFF readers and stops at the first TIFFImageReader, then decodes
                // image index 0 with that reader's default read parameters.
                ImageInputStream  in = ImageIO.createImageInputStream(frameFile);
                
                Iterator it = ImageIO.getImageReadersByFormatName("TIFF"); 

                ImageReader reader = null;
                while(it.hasNext()) { 
                    reader = (ImageReader) it.next(); 
                    if(reader instanceof TIFFImageReader) { 
                        break; 
                    } 
                }

                TIFFImageReader tiffReader = (TIFFImageReader) reader;

                TIFFImageReadParam param = (TIFFImageReadParam) tiffReader.getDefaultReadParam();
                
                // The reader is given the stream before read, then disposed and the stream closed
                // once the image is in imageData[1].
                tiffReader.setInput(in);
                newTiffImage = tiffReader.read(0, param); 
                imageData[1] = newTiffImage;
                tiffReader.dispose();
                tiffReader = null;
                
                in.close();
                success = true;  // If success, the image loaded okay
                in = null;  // Help the garbage collector out a little

                
            } catch (IOException ex) {
                success = false;
             }
            
        }

        // If that didn't work, ask the user to send the file in for investigation
        if (success == false){
            
            // Reached only when both decoding attempts failed, so newTiffImage is still null and
            // the later getRaster call cannot run. The warning is shown with the file, the task
            // cancels itself, and once the cancel has taken effect the following check returns
            // null.
            JTextArea txtField = new JTextArea();
            txtField.append("This Tiff file is not yet supported in APP."
                        + System.lineSeparator() +  System.lineSeparator()
                                + "Please send it to help@vendor.example so we can investigate"
                                );

            WarningDialog exOrImw = new WarningDialog();
            exOrImw.showFileWarning(txtField, frameFile);

            txtField = null;
            cancel(true);
            if(isCancelled()){
                return null;
            }
            frameFile = null;
        }
        
        
        int channels;
        Raster rasTIFCheck; 
        // The band count of the decoded raster decides the branch below. One band together with
        // forceCfa means CFA mosaic data. Anything else is processed as an ordinary image.
        rasTIFCheck = newTiffImage.getRaster();
        channels = rasTIFCheck.getNumBands();
        rasTIFCheck = null;
        // The maximum is taken from the freshly decoded image, before any calibration or scaling,
        // and stored in slot 23 for later stages.
        double maxDensity = StatisticsUtils.maxPixelValue(imageData);
        imageData[23] = maxDensity;

        // The two branches are exact complements: this one runs unless forceCfa is true and the
        // raster has exactly one band, so exactly one of them runs for every decoded image.
        if ((forceCfa == false) | (channels > 1)) {

            // Scale and calibrate the (TIFF) image.

            int[] marginsC = new int[4];
            marginsC[0] = 0;
            marginsC[1] = 0;
            marginsC[2] = 0;
            marginsC[3] = 0;
            // All four margins are zero for non-CFA data, so no border crop is implied. This array
            // is stored again after scaling, because the intervening workers receive imageData
            // and index 15 is re-asserted after they run.
            imageData[15] = marginsC;
            
            // Calibration runs only when at least one of the seven calibration switches is on. The
            // non-short-circuit OR has no side effects here, so it behaves like ||.
            if (useBias | useDark | useFlat | this.useBadPixelMap
                | coldColumnEnabled | this.hotColumnEnabled | hotPixelEnabled) {

                // Calibration receives imageData itself and its get() result is discarded, so its
                // work reaches later stages only through that shared array. Height (slot 18) is
                // passed before width (slot 17).
                CalibrationWorker2 extracted = new CalibrationWorker2(imageData, biasFile, biasName,
                        darkFile, darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
                        darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
                        (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled,
                        coldColumnKappa, this.hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
                
                // In this polling loop an interrupt of the sleep is swallowed and polling
                // continues. Only this task's own cancellation stops the subtask and returns null.
                IntegrationController.calibrationExecutor.submit(extracted); 
                while (!extracted.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e = null;
                    }
                    if (isCancelled()) {
                        extracted.cancel(true);
                        return null;
                    }
                }

                try {
                    // get() is reached only after isDone, so it does not block. It rethrows a
                    // calibration failure as ExecutionException, which shows an error dialog
                    // labelled with the stage name and cancels this task.
                    extracted.get();
                    
                    // Scale factors go into slot 42 only when dark scaling is on; otherwise that
                    // slot keeps whatever it held before.
                    if(darkScalingEnabled){
                       imageData[42] = extracted.getScaleFactors();
                    }
                } catch (InterruptedException ex) {
                    cancel(true);
                    ex = null;
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String ("LightFrameCalibration"));
                    ex = null;
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
                ex = null;
                }
                extracted = null;

                if(isCancelled()){
                    return null;
                }
            }

            
            // greenBalance is passed for both the second and third factors, so the four factors
            // are red, green, green, blue. The scaler works on imageData in place, and its get()
            // result is ignored below.
            ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);                                    
            IntegrationController.channelScaleExecutor.submit(channelScaler);
            while (!channelScaler.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e = null;
                    }
                    if (isCancelled()) {
                        channelScaler.cancel(true);
                        return null;
                    } 
            }

            try {
                channelScaler.get();
            } catch (InterruptedException ex) {
                cancel(true);
                ex = null;
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String ("ImageObjectApplyChannelMultiplerWorker"));
                ex = null;
                cancel(true);
            } catch (java.util.concurrent.CancellationException ex) {
                cancel(true);
                ex = null;
            }
            channelScaler = null;
            
            
            if(isCancelled()){
                return null;
            }
            
            // Loading, calibration and scaling together count as the first 65 percent.
            progress = 65;
            setProgress(progress);
            
            imageData[15] = marginsC;
            
            // extraSettings takes precedence. When normalization data is present, background
            // neutralization is passed to ImageNormalizer as a flag and is not run as a separate
            // step.
            if (extraSettings != null){

                    // extraSettings[3] must hold a Boolean and extraSettings[0] an Object[][]. Otherwise these
                    // casts throw before the worker starts.
                    ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, neutralizeBackground, false, null, null, 0, 0, 0.0d);

                    IntegrationController.normalizerExecutor.submit(normalizer);
                    // Unlike the calibration loop, an interrupt here cancels the normalizer and
                    // returns null at once. Progress maps 0 to 100 onto 65 to 72; a reported 50
                    // gives (int)(50*0.07+65) = 68.
                    while (!normalizer.isDone()) {
                            try {
                                    Thread.sleep(1);
                            } catch (InterruptedException e) {
                                normalizer.cancel(true);
                                e = null;
                                return null;
                            }
                            progress = (int)((normalizer.getProgress()*.07) + 65);
                            setProgress(progress);
                    }

                    try {
                        // The normalizer returns a new result array, which replaces imageData
                        // for all later stages. Any entries written earlier must be carried
                        // through by the worker.
                        imageData = (Object[])normalizer.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                        ex = null;
                    } catch (java.util.concurrent.ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String ("ImageNormalizer"));
                        ex = null;
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                    }
                    normalizer = null;

                    if(isCancelled()){
                        return null;
                }
            }else if(extraSettings == null & neutralizeBackground){

                // BackgroundNeutralizer also returns a new array that replaces imageData, and its
                // progress uses the same 65 to 72 slice as the normalizer.
                BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);

                IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
                while (!neutralizer.isDone()) {
                    try {
                            Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e = null;
                    }
                    if (isCancelled()) {
                        neutralizer.cancel(true);
                        return null;
                    }

                    progress = (int)((neutralizer.getProgress()*.07) + 65);
                    setProgress(progress);
                }

                try {
                    imageData = (Object[])neutralizer.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                    ex = null;
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String ("BackgroundNeutralizerWorker"));
                    ex = null;
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                }
                neutralizer = null;

                if(isCancelled()){
                    return null;
                }
            }
            
            
            
            if(isCancelled()){
                return null;
            }
            
            // Set after normalization whether or not a normalization step ran, so the bar reaches
            // 73 before alignment.
            progress = 73;
            setProgress(progress);
            
            
            
            // Alignment needs both the flag and a frame table. Without either, imageData is
            // returned unaligned, still carrying the source file in slot 16.
            if (alignFrame && frameTable != null) {
                // The aligner receives the current imageData, which may already be a normalizer's
                // array, and returns yet another array that becomes imageData.
                AlignAndResampleTask extracted = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode,
                interpolationKernel, drizzleIntegration, dropSize, this.drizzleKernel, bayerDrizzle,
                integrationScale, seventhOption, 
                projectionMethod,
                compositionSource, useMultiBandBlending, multiBandBlendingPercent, false, -1, projectionMatrix, inverseProjectionMatrix);

                IntegrationController.alignResampleExecutor.submit(extracted);
                while (!extracted.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        extracted.cancel(true);
                        e = null;
                        return null;
                    }
                    // Alignment fills 75 to 99: a reported 50 gives (int)(50*0.24+75) = 87 and a
                    // reported 100 gives 99, leaving the final 100 to the end of the method.
                    progress = (int)((extracted.getProgress()*.24) + 75);
                    setProgress(progress);
                }

                try {
                    imageData = (Object[])extracted.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                    ex = null;
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String ("AlignAndResampler"));
                    ex = null;
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                }
                extracted = null;

                if(isCancelled()){
                    return null;
                }
            }

        }else if((forceCfa == true) && (channels == 1))  {

                // The CFA path forces imageData[22] to "yes" whenever it is reached, because
                // forceCfa is always true here. That overwrites the dimensions stored at index
                // 22 earlier, and the lookup below therefore always picks RGGB.
                boolean isXTRANS = false;

                // convert mono CFA raster to 3 banded RGB image

                String conversion = "RGGB";
                String nTCFAt = null;

                if(forceCfa == true){
                    imageData[22] = "yes";
                }

                    nTCFAt = (String)imageData[22];

                    if (nTCFAt.equals("yes")){
                        forceCfa = true;
                        conversion = "RGGB";
                    }else if (nTCFAt.equals("RGGB")){
                        forceCfa = true;
                        conversion = "RGGB";
                    }else if (nTCFAt.equals("GBRG")){
                        forceCfa = true;
                        conversion = "GBRG";
                    }else if (nTCFAt.equals("BGGR")){
                        forceCfa = true;
                        conversion = "BGGR";
                    }else if (nTCFAt.equals("GRBG")){
                        forceCfa = true;
                        conversion = "GRBG";
                    }else if (nTCFAt.equals("RBGGGGBRGGGGRBGG")){
                        forceCfa = true;
                        conversion = "RBGGGGBRGGGGRBGG";
                        isXTRANS = true;
                    }else if (nTCFAt.equals("GBRGGBGRBGGRGBRG")){
                        forceCfa = true;
                        conversion = "GBRGGBGRBGGRGBRG";
                        isXTRANS = true;
                    }else if (nTCFAt.equals("GGGGBRGGGGRBGGGG")){
                        forceCfa = true;
                        conversion = "GGGGBRGGGGRBGGGG";
                        isXTRANS = true;
                    }

                // The selectedBayerPattern argument overrides whatever the metadata lookup chose. When it
                // matches none of the known patterns, the earlier choice stands. It must not be
                // null, because equals is called on it.
                if (selectedBayerPattern.equals("RGGB")){
                    conversion = "RGGB";
                }else if (selectedBayerPattern.equals("GBRG")){
                    conversion = "GBRG";
                }else if (selectedBayerPattern.equals("BGGR")){
                    conversion = "BGGR";
                }else if (selectedBayerPattern.equals("GRBG")){
                    conversion = "GRBG";
                }else if (selectedBayerPattern.equals("RBGGGGBRGGGGRBGG")){
                    conversion = "RBGGGGBRGGGGRBGG";
                    isXTRANS = true;
                }else if (selectedBayerPattern.equals("GBRGGBGRBGGRGBRG")){
                    conversion = "GBRGGBGRBGGRGBRG";
                    isXTRANS = true;
                }else if (selectedBayerPattern.equals("GGGGBRGGGGRBGGGG")){
                    conversion = "GGGGBRGGGGRBGGGG";
                    isXTRANS = true;
                }

                // Dimensions come from the decoded single-band image, and odd values are rounded
                // down to even, so 6001 becomes 6000 and 4000 stays 4000.
                int width = ((BufferedImage)imageData[1]).getWidth();
                int height = ((BufferedImage)imageData[1]).getHeight();

                if((width & 1) !=0){
                    width--;
                }

                if ((height & 1) !=0) {
                    height--;
                }

                // Three bands, so componentsNo is 3. It is handed to CFAHoleFixer further down.
                int[] bands = {0, 1, 2};

                final int componentsNo = bands.length;

                // getRaster returns the image's own raster, not a copy, so the converter reads the
                // decoded pixel data directly.
                WritableRaster controlSourceRaster = ((BufferedImage)imageData[1]).getRaster();

                // The converter spreads the single-band mosaic into three bands according to the
                // chosen pattern letters and returns a new WritableRaster.
                MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(controlSourceRaster, conversion);

                IntegrationController.cfaConverterExecutor.submit(cfaConverter);
                while (cfaConverter.isDone() == false) {
                    try {
                            Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e = null;
                    }
                    if(isCancelled()){
                        cfaConverter.cancel(true);
                        return null;
                    }

                    // Conversion maps 0 to 100 onto 25 to 65; a reported 50 gives
                    // (int)(25+0.40*50) = 45.
                    progress = (int)(25 + .40 * (cfaConverter.getProgress()));
                    setProgress(progress);
                }

                WritableRaster raster = null;

                try {
                    raster = cfaConverter.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                    ex = null;
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String ("ConvertMonochromeCFAToThreeBandedRaster"));
                    ex = null;
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                }
                cfaConverter = null;

                if(isCancelled()){
                    return null;
                }

                imageData[1] = null;
                // The three-band raster is wrapped as an sRGB image that replaces the mono image
                // in slot 1. Slot 3 records the colour layout as "RGB".
                imageData[1] = ColorImages.createSrgbImage(raster);
                imageData[3] = "RGB";

                if(isCancelled()){
                    return null;
                }

                progress = 45;
                setProgress(progress);
                // Four border widths, later used as crop offsets: elements 0 and 1 are subtracted
                // from the width and elements 2 and 3 from the height.
                int[] multiples = new int[4];

                // isXTRANS decides whether bayerBorders or xTransBorders supplies the widths. The
                // middle branch halves each value with integer division, so a border of 5 becomes
                // 2.
                if (isXTRANS == false){
                    if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])){
                            multiples[0] = AstroPixelProcessor.bayerBorders[0];
                            multiples[1] = AstroPixelProcessor.bayerBorders[1];
                            multiples[2] = AstroPixelProcessor.bayerBorders[2];
                            multiples[3] = AstroPixelProcessor.bayerBorders[3];
                    } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])){
                            multiples[0] = AstroPixelProcessor.bayerBorders[0]/2;
                            multiples[1] = AstroPixelProcessor.bayerBorders[1]/2;
                            multiples[2] = AstroPixelProcessor.bayerBorders[2]/2;
                            multiples[3] = AstroPixelProcessor.bayerBorders[3]/2;
                    } else{
                            multiples[0] = AstroPixelProcessor.bayerBorders[0];
                            multiples[1] = AstroPixelProcessor.bayerBorders[1];
                            multiples[2] = AstroPixelProcessor.bayerBorders[2];
                            multiples[3] = AstroPixelProcessor.bayerBorders[3];
                    }
                }else{
                    if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])){
                            multiples[0] = AstroPixelProcessor.xTransBorders[0];
                            multiples[1] = AstroPixelProcessor.xTransBorders[1];
                            multiples[2] = AstroPixelProcessor.xTransBorders[2];
                            multiples[3] = AstroPixelProcessor.xTransBorders[3];
                    } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])){
                            multiples[0] = AstroPixelProcessor.xTransBorders[0]/2;
                            multiples[1] = AstroPixelProcessor.xTransBorders[1]/2;
                            multiples[2] = AstroPixelProcessor.xTransBorders[2]/2;
                            multiples[3] = AstroPixelProcessor.xTransBorders[3]/2;
                    } else{
                            multiples[0] = AstroPixelProcessor.xTransBorders[0];
                            multiples[1] = AstroPixelProcessor.xTransBorders[1];
                            multiples[2] = AstroPixelProcessor.xTransBorders[2];
                            multiples[3] = AstroPixelProcessor.xTransBorders[3];
                    }
                }

                int multiplestl = multiples[0];
                int multiplesto = multiples[1];
                int multiplestr = multiples[2];
                int multiplestb = multiples[3];
                

                // The border widths are stored in slot 15 before calibration and scaling, which
                // both receive imageData, and are stored again after the crop.
                imageData[15] = multiples;

                if (useBias | useDark | useFlat | this.useBadPixelMap | coldColumnEnabled | this.hotColumnEnabled | hotPixelEnabled) {

                    // On this path calibration runs on the three-band mosaic image, before
                    // demosaicing. The arguments are the same as on the multi-band path, including
                    // height before width.
                    CalibrationWorker2 calibrationWorker = new CalibrationWorker2(imageData, biasFile, biasName,
                            darkFile, darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
                            darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
                            (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled,
                            coldColumnKappa, this.hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);

                    IntegrationController.calibrationExecutor.submit(calibrationWorker);
                    while (!calibrationWorker.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e = null;
                        }

                        if (isCancelled()) {
                            calibrationWorker.cancel(true);
                            return null;
                        }
                    }

                    try {
                        calibrationWorker.get();

                        if(darkScalingEnabled){
                            imageData[42] = calibrationWorker.getScaleFactors();
                        }
                    } catch (InterruptedException ex) {
                        cancel(true);
                        ex = null;
                    } catch (java.util.concurrent.ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String ("LightFrameCalibration"));
                        ex = null;
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                    }
                    calibrationWorker = null;

                    if(isCancelled()){
                        return null;
                    }
                }

                // Channel scaling also comes before demosaicing here, so the factors apply to the
                // mosaic samples spread across the three bands.
                ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);

                    IntegrationController.channelScaleExecutor.submit(channelScaler);
                    while (!channelScaler.isDone()) {
                            try {
                                    Thread.sleep(1);
                            } catch (InterruptedException e) {
                                    e = null;
                            }
                            if (isCancelled()) {
                                channelScaler.cancel(true);
                                return null;
                            }
                    }

                    try {
                        channelScaler.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                        ex = null;
                    } catch (ExecutionException ex) {
                        WorkerErrorDialog.showWorkerError(ex, new String ("ImageObjectApplyChannelMultiplerWorker"));
                        ex = null;
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                        ex = null;
                    }
                    channelScaler = null;

                    if(isCancelled()){
                        return null;
                    }
                
                progress = 65;
                setProgress(progress);

                // Demosaicing reads and writes the three-band raster that was wrapped into
                // imageData[1]. Reassigning raster here does not replace the image stored at
                // index 1.
                DemosaicWorker6 demosaicWorker = new DemosaicWorker6(raster, demosaicAlgorithm, conversion, false, isXTRANS, false);

                // Demosaicing gets no progress mapping; the bar holds at 65 until it completes.
                IntegrationController.demosaicExecutor.submit(demosaicWorker);
                while (demosaicWorker.isDone() == false) {
                    try {
                            Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e = null;
                    }
                    if(isCancelled()){
                        demosaicWorker.cancel(true);
                        return null;
                    }
                }

                try {
                    raster = (WritableRaster) demosaicWorker.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                    ex = null;
                } catch (java.util.concurrent.ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String ("DemosaicRaster"));
                    ex = null;
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                    ex = null;
                }
                demosaicWorker = null;

                if(isCancelled()){
                    return null;
                }

                // Width and height are read again from the stored image, which replaces the
                // even-rounded values computed before conversion.
                width = ((BufferedImage)imageData[1]).getWidth();
                height = ((BufferedImage)imageData[1]).getHeight();

                // Example: with borders {2, 2, 2, 2} and a 6000 by 4000 image, the subimage starts
                // at x = 2, y = 2 and is 5996 by 3996. Negative sizes after subtraction would make
                // getSubimage throw.
                width -= (multiplestl + multiplesto);
                height -= (multiplestr + multiplestb);

                // getSubimage returns an image that shares its raster data with the uncropped
                // image, so later in-place changes write into that shared buffer.
                imageData[1] = ((BufferedImage)imageData[1]).getSubimage(multiplestl, multiplestr, width, height);

                imageData[15] = multiples;

                multiples = null;
                // Slot 21, which held the dimensions from the metadata loader, now holds the
                // cropped size as a two-element array {width, height}.
                multiples = new int[2];
                multiples[0] = width;
                multiples[1] = height;

                // store cropped image dimensions....
                imageData[21] = multiples;
                multiples=null;

                if(isCancelled()){
                    return null;
                }

                // cropped size
                progress = 70;
                setProgress(progress);

                // Certain demosaic algorithms reduce the image to one channel or a channel mix.
                // Band 0 or band 2 is extracted, bands 1 and 2 are combined, or the image is made
                // monochrome, and each helper returns a new array that replaces imageData. Any
                // other algorithm leaves all three bands.
                if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7])| demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])){

                    imageData = ChannelSelector.extractChannel(imageData, 0);
                } else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])){

                    imageData = ChannelSelector.extractChannel(imageData, 2);
                } else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])){

                    imageData = ChannelSelector.combineChannels(imageData, 1, 2);
                } else if(demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])){

                    imageData = ChannelSelector.toMonochrome(imageData);
                }  else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])){

                    imageData = ChannelSelector.extractChannel(imageData, 0);
                }else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])){
                     
                    imageData = ChannelSelector.combineChannels(imageData, 1, 2);
                }

      

                // Same normalization as the multi-band path, but on the cropped, possibly
                // channel-reduced image, with progress squeezed into 70 to 72.
                if (extraSettings != null){

                    ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3],(Object[][]) extraSettings[0], frameIndex, normalizationMethod, neutralizeBackground, false, null, null, 0, 0, 0.0d);

                        IntegrationController.normalizerExecutor.submit(normalizer);
                        while (!normalizer.isDone()) {
                                try {
                                        Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    e = null;
                                    return null;
                                }
                                progress = (int)((normalizer.getProgress()*.02) + 70);
                                setProgress(progress);
                        }

                        try {
                           imageData = (Object[])normalizer.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                            ex = null;
                        } catch (java.util.concurrent.ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String ("ImageNormalizer"));
                            ex = null;
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex){
                        cancel(true);
                        ex = null;
                        }
                        normalizer = null;

                        if(isCancelled()){
                            return null;
                        }

                }else if(extraSettings == null & neutralizeBackground){


                    // Runs only when no normalization data was given and neutralization was
                    // requested. It shares the 70 to 72 slice with the normalizer.
                    BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
                        while (!neutralizer.isDone()) {
                                try {
                                        Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e = null;
                                }
                                if(isCancelled()){
                                    neutralizer.cancel(true);
                                    return null;
                                }
                                progress = (int)((neutralizer.getProgress()*.02) + 70);
                                setProgress(progress);
                        }

                        try {
                            imageData = (Object[])neutralizer.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                            ex = null;
                        } catch (java.util.concurrent.ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String ("BackgroundNeutralizerWorker"));
                            ex = null;
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                        ex = null;
                        }
                        neutralizer = null;
                        
                        if(isCancelled()){
                            return null;
                        }
                        
                }

                // CFAHoleFixer runs for the first listed algorithm and for six named modes. Those
                // modes are matched by literal string, so demosaicAlgorithm must carry exactly
                // these spellings for this block to run.
                if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) || 
                        demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
                        (demosaicAlgorithm.equals("Oxygen III Bayer Drizzle")) ||
                        (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) ||
                        (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) ||
                        (demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")) ||
                        (demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))){

                    // It receives the current slot-1 image, which may already be channel-reduced,
                    // together with the pattern, and returns a new image that replaces slot 1.
                    CFAHoleFixer extracted = new CFAHoleFixer(conversion, (BufferedImage)imageData[1], componentsNo);

                        IntegrationController.cfaHoleFixerExecutor.submit(extracted);
                        while (!extracted.isDone()) {
                                try {
                                        Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    extracted.cancel(true);
                                    e = null;
                                    return null;
                                }

                                // This stage covers 72 to 78; a reported 50 gives
                                // (int)(72+0.06*50) = 75.
                                progress = (int)(72 + .06 * extracted.getProgress());
                                setProgress(progress);
                        }

                        try {
                            imageData[1] = extracted.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                            ex = null;
                        } catch (java.util.concurrent.ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String ("CFAHoleFixxer"));
                            ex = null;
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                        ex = null;
                        }
                        extracted = null;

                        if(isCancelled()){
                            return null;
                        }
                        
                        // Only the first algorithm, and only when seventhOption is false, goes on
                        // to CfaImageCreator. With seventhOption true, that algorithm stops after
                        // CFAHoleFixer, and each named mode instead gets its own channel
                        // extraction below.
                        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {


                            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
                            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
                            while (!cfaCreator.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    cfaCreator.cancel(true);
                                    e = null;
                                    return null;
                                }

                                // CFA image creation covers 78 to 83; a reported 100 gives
                                // (int)(78+0.05*100) = 83.
                                progress = (int)(78 + .05 * (cfaCreator.getProgress()));
                                setProgress(progress);
                            }

                            try {
                                imageData[1] = cfaCreator.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                                ex = null;
                            } catch (java.util.concurrent.ExecutionException ex) {
                                WorkerErrorDialog.showWorkerError(ex, new String ("CFAImageCreator"));
                                ex = null;
                                cancel(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                            ex = null;
                            }
                            cfaCreator = null;

                            if(isCancelled()){
                                return null;
                            }

                        }else if(demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
                            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle")){ 
                            
                            // H-alpha image
                            imageData = ChannelSelector.extractChannel(imageData, 0);
                        }else if(demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
                            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")){ 
                            
                            // Oxygen III  image
                            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
                        }else if(demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")){ 
                            
                            // Hydrogen beta  image
                            imageData = ChannelSelector.extractChannel(imageData, 2);

                        }else if(demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")){ 
                            
                            // Extract a full CFA H-alpha Mono image from the data set
                            imageData = ChannelSelector.toMonochrome(imageData);
                        }
                }

                if (isCancelled()) {

                    return null;
                }

                // Whatever steps ran above, the bar is set to 83 before the optional alignment.
                progress = 83;
                setProgress(progress);
                
                
                // Alignment on the CFA path takes the cropped and possibly channel-reduced
                // imageData and returns a new array that replaces it.
                if (alignFrame && frameTable != null) {
                    AlignAndResampleTask extracted = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode,
                            interpolationKernel, drizzleIntegration, dropSize, this.drizzleKernel, bayerDrizzle,
                            integrationScale, seventhOption, 
                            projectionMethod,
                            compositionSource, useMultiBandBlending, multiBandBlendingPercent, false, -1, projectionMatrix, inverseProjectionMatrix);



                        IntegrationController.alignResampleExecutor.submit(extracted);
                        while (!extracted.isDone()) {
                                try {
                                        Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    extracted.cancel(true);
                                    e = null;
                                    return null;
                                }
                                // Here alignment fills 85 to 99; a reported 50 gives
                                // (int)(50*0.14+85) = 92.
                                progress = (int)((extracted.getProgress()*.14) + 85);
                                setProgress(progress);
                        }

                        try {
                           imageData = (Object[])extracted.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                            ex = null;
                        } catch (java.util.concurrent.ExecutionException ex) {
                            WorkerErrorDialog.showWorkerError(ex, new String ("AlignAndResampler"));
                            ex = null;
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                        ex = null;
                        }
                        extracted = null;

                        if(isCancelled()){
                            return null;
                        }


                }

        }

        // The source file is recorded in slot 16 only once every stage has succeeded, so slot 16
        // is written on every non-null return.
        imageData[16] = frameFile;

        progress = 100;
        setProgress(progress);


        // The returned array may differ from the one the method started with, because
        // normalization, neutralization, channel selection and alignment each swap in a new array.
        return imageData;

    }

    /**
     * Runs prepareResult on the worker thread and returns its array unchanged, including the null
     * that signals cancellation or failure.
     */
    @Override
    public Object doInBackground() {

           return prepareResult();

    }
 }
