/*
 * Loads one TIFF frame into the inherited imageData work-state array and runs it through per-frame
 * preprocessing, returning the array, or null once cancelled. Metadata comes from an ImageLoader.
 * Pixels come from ImageIO.read, with a TIFFImageReader as a second attempt; if both fail, a
 * warning is shown and the task cancels itself. When forceCfa is off, or the image has more than
 * one band, it goes through optional calibration and then either normalization or background
 * neutralization. A single-band image with forceCfa set is instead demosaiced to three bands,
 * calibrated, normalized or neutralized, hole-filled and rebuilt by CfaImageCreator. Each stage is
 * a separate worker on a shared executor, polled with one-millisecond sleeps.
 */
package unnamed;

import it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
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
 * Loads a tiff file with ImageIO methods.
 */
public class TiffLoadWorker extends ImageLoaderTask{

    /**
     * Passes every setting unchanged to ImageLoaderTask; prepareResult reads them back as
     * inherited fields such as frameFile, forceCfa, selectedBayerPattern, extraSettings and the
     * calibration flags and files.
     */
    public TiffLoadWorker(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern,
            boolean forceCfa, boolean showPreview, boolean useDark, File darkFile, String darkName,
            boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile,
            String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame,
            Object[][][] frameTable, int frameIndex, Object[] extraSettings, String normalizationMethod, String scaleEstimator,
            boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale,
            double dropSize, String drizzleKernel, boolean seventhOption, String flatBlurMethod, String compositionMode,
            String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent, String frameType,
            boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix,
            double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa,
            boolean hotPixelEnabled, double hotPixelKappa) {

        super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern,
                forceCfa, showPreview, useDark, darkFile, darkName,
                useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile,
                biasName, useFlat, flatFile, flatName, alignFrame,
                frameTable, frameIndex, extraSettings, normalizationMethod, scaleEstimator,
                neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel,
                seventhOption, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource,
                useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors,
                adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled,
                coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa);

    }

    /**
     * Runs on the worker thread. Each stage's result is written into imageData slots or replaces
     * imageData outright, and the next stage reads it from there.
     */
    @Override
    public Object[] prepareResult() {
        if (isCancelled()) {
            return null;
        }

        // Stays true only when both the ImageIO read and the TIFFImageReader read fail; it is the
        // signal for the warning dialog and cancellation below.
        boolean useFallbackReader = false;
        // Holds the percentage last computed. Nothing is reported before the first worker poll or
        // stage end.
        int progress           = 5;

        /* Init new imageloader as a companion class for this method */
        ImageLoader myImageLoader = new ImageLoader();

        /* TIFF companion class methods for metadata */
        myImageLoader.loadImage(frameFile, "TIFF image");

        /* get metadata from companion class */
        imageData[0]  = myImageLoader.getDateTaken();
        // Metadata is copied into fixed slots of imageData before the companion loader is cleared;
        // later code reads slots 17 and 18 as Double values for calibration and replaces slot 21
        // in the CFA branch.
        imageData[2]  = myImageLoader.getBitDepth();
        imageData[17] = myImageLoader.getWidth();
        imageData[18] = myImageLoader.getHeight();
        imageData[19] = myImageLoader.getSourceName();
        imageData[20] = myImageLoader.getCameraModel();
        imageData[21] = myImageLoader.getDimensions();
        imageData[22] = myImageLoader.getLensInfo();

        //clear imageLoader to free up space.
        myImageLoader.clearData();
        // Only the copied values in imageData remain after this point.
        myImageLoader = null;

        /* Load with Java ImageIO methods (TIFF classes) */
        ImageInputStream iis;
        TIFFImageReadParam imageReadParam;
        TIFFImageReader reader;
        try {
            // ImageIO.read returns null rather than throwing when no registered reader accepts the
            // file, so a null image also sets the fallback flag.
            imageData[1] = ImageIO.read(frameFile);
            useFallbackReader = imageData[1] == null;
        } catch (IOException ex) {
            useFallbackReader = true;
        }

        /* if that loading method didn't work, try the fallback method */
        if (!useFallbackReader) {
            /*do nothing*/
        } else {
            // Second attempt, reached when ImageIO.read threw or returned null.
            try {
                /* fallback method -- load the TIFF with a TIFFImageReader */
                iis = ImageIO.createImageInputStream(frameFile);
                // Picks the first registered TIFF reader that is a TIFFImageReader; the cast below
                // needs one to be present.
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("TIFF");
                ImageReader candidate = null;
                while (readers.hasNext()) {
                    candidate = readers.next();
                    if (candidate instanceof TIFFImageReader) {
                        break;
                    }
                }
                reader = (TIFFImageReader) candidate;
                imageReadParam = (TIFFImageReadParam) reader.getDefaultReadParam();
                reader.setInput(iis);

                // Index 0 reads only the first image in the file.
                imageData[1] = reader.read(0, imageReadParam);

                /* release stream, reader and parameters */
                reader.dispose();
                reader  = null;
                imageReadParam = null;
                iis.close();
                iis     = null;

                /* Fallback method worked */
                useFallbackReader = false;
            } catch (IOException ex1) {
                // If this attempt also throws IOException, the flag stays true and the warning
                // path below runs.
                useFallbackReader = true;
            }
        }

        /* We have a problem if neither loading method could load the image */
        if(useFallbackReader){
            /* show a notification to the user, and cancel this image as there is no way to process it */
            JTextArea ta = new JTextArea();
            ta.append("This Tiff file is not yet supported in APP."+System.lineSeparator()+
                    System.lineSeparator()+"Please send it to support@imaging.example so we can investigate");
            // The warning names the frame file so the user knows which frame was skipped.
            new WarningDialog().showFileWarning(ta, frameFile);

            iis       = null;
            imageReadParam = null;

            // Cancelling a running task makes isCancelled true, so this path returns null before
            // any pixel work touches the missing image.
            cancel(true);
            if (isCancelled()) {
                return null;
            }

            frameFile = null;
        }

        /* Color calibration (normalize, background neutralization, etc.) */
        int bandCount2 = ((BufferedImage) imageData[1]).getRaster().getNumBands();
        // Slot 23 takes the value StatisticsUtils.maxPixelValue computes from this array, before
        // any calibration or normalization.
        imageData[23] = StatisticsUtils.maxPixelValue(imageData);

        // The single | evaluates both sides. The branch runs unless the image has one band and
        // forceCfa is set; that remaining case is handled by the else branch.
        if (!forceCfa | bandCount2 > 1) {
            // Four-int work area for slot 15. It is stored again after calibration, so whatever
            // calibration left in slot 15 is replaced by this same array.
            int[] margins = new int[4];
            imageData[15] = margins;

            // light frame calibration
            if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
                // Runs when at least one calibration or defect-correction flag is set. The frame's
                // dimensions go in as slot 18, then slot 17.
                CalibrationWorker2 calibrationWorker = new CalibrationWorker2(imageData, biasFile, biasName,
                        darkFile, darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
                        darkScalingEnabled, darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                        adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
                IntegrationController.calibrationExecutor.submit(calibrationWorker);

                // Interrupts during the sleep are swallowed, so only this task's cancellation ends
                // the wait, and calibration reports no progress here.
                while (!calibrationWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        calibrationWorker.cancel(true);
                        calibrationWorker = null;
                        return null;
                    }
                }

                // Check calibration worker result state, and pull out the data
                try {
                    // get() is called only to surface worker failures. Calibration changes
                    // imageData in place, and only the scale factors are read back.
                    calibrationWorker.get();

                    if (darkScalingEnabled) {
                        // Slot 42 receives the dark scale factors only when dark scaling is
                        // enabled; otherwise it is left as it was.
                        imageData[42] = calibrationWorker.getScaleFactors();
                    }
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                calibrationWorker = null;

                // canceled?
                if (isCancelled()) {
                    return null;
                }
            }

            // canceled?
            if (isCancelled()) {
                return null;
            }
            // Progress 70 marks the end of loading and calibration for multi-band frames.
            progress = 70;
            setProgress(progress);

            imageData[15] = margins;
            margins = null;

            // normalize
            if (extraSettings != null) {
                // Slot 3 of extraSettings must be a Boolean and slot 0 an Object[][]. The normalizer
                // returns a new work-state array that replaces imageData.
                ImageNormalizer img = new ImageNormalizer(imageData, (Boolean) extraSettings[3],
                        (Object[][]) extraSettings[0], frameIndex, normalizationMethod, neutralizeBackground,
                        false, null, null, 0, 0 , 0.0D);
                // The normalizer runs on its own executor, and this thread waits for it.
                IntegrationController.normalizerExecutor.submit(img);

                // wait for worker to finish...
                while (!img.isDone()) {
                    try {
                        Thread.sleep(1); // Thread is interruptable
                    } catch (InterruptedException ie) {
                        img.cancel(true);
                        img = null;
                        return null;
                    }
                    // Maps normalizer progress into 70..87: at 50 percent it reports 70 + 50 *
                    // 0.17 = 78.
                    progress = (int) (70.0 + img.getProgress() * 0.17);
                    setProgress(progress);
                }
                // Check normalizer result state, and pull out the image
                try {
                    // On failure imageData keeps the pre-normalization array, and the cancel makes
                    // the check below return null.
                    imageData = (Object[]) img.get();
                    img = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                img = null;

                // canceled?
                if (isCancelled()) {
                    return null;
                }

                /**
                 * re-do the background neutralization workflow
                 */
            } else if ((extraSettings == null) & (neutralizeBackground)) {
                // process image in the background
                BackgroundNeutralizer imageManipulation = new BackgroundNeutralizer(imageData);
                // The neutralizer gets the whole work-state array and returns a replacement for
                // it.
                IntegrationController.backgroundNeutralizerExecutor.submit(imageManipulation);

                // wait for worker to finish...
                while (!imageManipulation.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    // are we canceled?
                    if (isCancelled()) {
                        imageManipulation.cancel(true);
                        imageManipulation = null;
                        return null;
                    }
                    // Same 70..87 progress band as normalization, since only one of the two runs.
                    progress = (int) (70.0 + imageManipulation.getProgress() * 0.17);
                    setProgress(progress);
                }
                // Check background neutralizer result state, and pull out the image
                try {
                    // As with the normalizer, a failure keeps the previous array and cancels this
                    // task.
                    imageData = (Object[]) imageManipulation.get();
                    imageManipulation = null;
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                imageManipulation = null;

                // canceled?
                if (isCancelled()) {
                    return null;
                }
            }
            // canceled?
            if (isCancelled()) {
                return null;
            }
            // Progress 89 ends the multi-band path, followed by the shared step that stores the
            // file reference.
            progress = 89;
            setProgress(progress);
        } else {
            // forceCfa is set and there is one band: the frame is treated as raw
            // colour-filter-array data.
            if (forceCfa && (bandCount2 == 1)) { //CFA image

                BufferedImage tiffImage = null;
                int nikonOffset = 0;
                // RGGB is the default pattern used when selectedBayerPattern matches none of the
                // four checks.
                String bayerPattern = "RGGB";

                if (forceCfa) {
                    // forceCfa is set on this path, so slot 22, which held lens info from the
                    // loader, becomes the string "yes".
                    imageData[22] = "yes";
                }

                /* select the bayer pattern */
                if (selectedBayerPattern.equals("RGGB")) {
                    // An unrecognised selectedBayerPattern falls back to the RGGB default; selectedBayerPattern must not
                    // be null, or equals throws.
                    bayerPattern = "RGGB";
                } else if (selectedBayerPattern.equals("GBRG")) {
                    bayerPattern = "GBRG";
                } else if (selectedBayerPattern.equals("BGGR")) {
                    bayerPattern = "BGGR";
                } else if (selectedBayerPattern.equals("GRBG")) {
                    bayerPattern = "GRBG";
                }

                int xDimension = ((BufferedImage) imageData[1]).getWidth();
                int yDimension = ((BufferedImage) imageData[1]).getHeight();

                // odd dimensions
                if ((xDimension & 0x01) != 0) {
                    xDimension = xDimension - 1;
                }
                if ((yDimension & 0x01) != 0) {
                    yDimension = yDimension - 1;
                }

                int[] pixel = new int[3];
                // bandCount is 3, the length of the scratch array, and is later handed to
                // CFAHoleFixer.
                int bandCount = pixel.length;
                pixel = null;

                // make a three banded image
                WritableRaster demosaicedWR        = null;
                // Demosaics the single-band raster with the chosen pattern into a new raster,
                // which comes back from get().
                MonochromeCfaConverter workObject = new MonochromeCfaConverter(
                        ((BufferedImage) imageData[1]).getRaster(), bayerPattern);
                // submit the image to the threadpool
                IntegrationController.cfaConverterExecutor.submit(workObject);

                // wait for worker to finish...
                while (!workObject.isDone()) {
                    /* Allow interrupts. Thread is interruptable */
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {

                    }
                    if (isCancelled()) {
                        // must be canceled, give up...
                        workObject.cancel(true);
                        workObject = null;
                        return null;
                    }
                    // Maps demosaicing progress into 25..65: at 50 percent it reports 25 + 50 *
                    // 0.40 = 45.
                    progress = (int) (25 + workObject.getProgress() * 0.40);
                    setProgress(progress);
                }

                // pull out the new image
                try {
                    // On failure demosaicedWR stays null, and the cancel makes the following check
                    // return null before it is used.
                    demosaicedWR = workObject.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                workObject = null;

                // canceled?
                if (isCancelled()) {
                    return null;
                }

                // convert the raster to an image
                imageData[1] = null;
                // The old single-band image is released first, and the demosaiced raster is
                // wrapped as an sRGB image, so later stages work on three bands.
                imageData[1] = ColorImages.createSrgbImage(demosaicedWR);
                imageData[3] = "RGB";   //Debayered images get labeled as RGB, not CFA

                // canceled?
                if (isCancelled()) {
                    return null;
                }
                // set progess
                progress = 65;
                // Progress 65 marks the end of demosaicing.
                setProgress(progress);

                int[] workArea = new int[4];
                // Fresh four-int work area, stored again after calibration.
                imageData[15] = workArea;

                // light frame calibration
                if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {

                    // Calibration runs on the demosaiced three-band image, with the same flags and
                    // slots as the multi-band path.
                    CalibrationWorker2 calibrationWorker = new CalibrationWorker2(imageData, biasFile, biasName,
                            darkFile, darkName, flatFile, flatName, badPixelMapFile, badPixelMapName,
                            darkScalingEnabled, darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
                    IntegrationController.calibrationExecutor.submit(calibrationWorker);

                    // wait for worker to finish...
                    while (!calibrationWorker.isDone()) {
                        try {
                            /* allow interrupts. thread is interruptable.*/
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                        }

                        // are we canceled?
                        if (isCancelled()) {
                            calibrationWorker.cancel(true);
                            calibrationWorker = null;
                            return null;
                        }
                    }

                    // Check calibration worker result state, and pull out the data
                    try {
                        calibrationWorker.get();

                        if (darkScalingEnabled) {
                            // Slot 42 receives the dark scale factors only when dark scaling is
                            // enabled.
                            imageData[42] = calibrationWorker.getScaleFactors();
                        }
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    calibrationWorker = null;

                    // canceled?
                    if (isCancelled()) {
                        return null;
                    }
                }

                // are we canceled?
                if (isCancelled()) {
                    return null;
                }
                // set progress
                progress = 74;
                // Progress 74 marks the end of calibration on the CFA path.
                setProgress(progress);

                imageData[15] = workArea;
                workArea = null;

                int[] dim = new int[2];
                dim[0] = ((BufferedImage) imageData[1]).getWidth();
                dim[1] = ((BufferedImage) imageData[1]).getHeight();
                // Slot 21 becomes an int[2] of the current width and height, for example {6000,
                // 4000}, replacing the loader's dimensions value.
                imageData[21] = dim;
                dim = null;

                /* normalize */
                if (extraSettings != null) {
                    ImageNormalizer img = new ImageNormalizer(imageData, (Boolean) extraSettings[3],
                            (Object[][]) extraSettings[0], frameIndex, normalizationMethod, neutralizeBackground,
                            false, null, null, 0, 0 , 0.0D);
                    // Normalization here sees the demosaiced, calibrated image.
                    IntegrationController.normalizerExecutor.submit(img);

                    // wait for worker to finish...
                    while (!img.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ie) {
                            img.cancel(true);
                            img = null;
                            return null;
                        }
                        // Maps normalizer progress into 74..85: at 50 percent it reports 74 + 5.5,
                        // truncated to 79.
                        progress = (int) (74.0 + img.getProgress() * 0.11);
                        setProgress(progress);
                    }

                    // Check normalizer result state, and pull out the image
                    try {
                        // A failure keeps the previous array and cancels this task.
                        imageData = (Object[]) img.get();
                        img = null;
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    img = null;

                    // canceled?
                    if (isCancelled()) {
                        return null;
                    }

                    /**
                     * re-do the background neutralization workflow
                     */
                } else if ((extraSettings == null) & (neutralizeBackground)) {
                    // process image in the background
                    BackgroundNeutralizer imageManipulation = new BackgroundNeutralizer(imageData);
                    IntegrationController.backgroundNeutralizerExecutor.submit(imageManipulation);

                    // wait for worker to finish...
                    while (!imageManipulation.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {

                        }
                        // are we canceled?
                        if (isCancelled()) {
                            imageManipulation.cancel(true);
                            imageManipulation = null;
                            return null;
                        }
                        // Same 74..85 band as normalization.
                        progress = (int) (74.0 + imageManipulation.getProgress() * 0.11);
                        setProgress(progress);
                    }
                    // Check image manipulation worker result state, and pull out the image
                    try {
                        imageData = (Object[]) imageManipulation.get();
                        imageManipulation = null;
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    imageManipulation = null;

                    // canceled?
                    if (isCancelled()) {
                        return null;
                    }
                }

                CFAHoleFixer task;

                // The hole fixer takes the pattern used for demosaicing, the current three-band
                // image and the band count of 3, and returns the image that replaces slot 1.
                task = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1],
                        bandCount);
                IntegrationController.cfaHoleFixerExecutor.submit(task);

                // An interrupt cancels the hole fixer and ends the load with null. This task's own
                // cancel flag is not checked inside this loop.
                while (!task.isDone()) {
                    // interruptable thread...
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        task.cancel(true);
                        task = null;
                        return null;
                    }
                    // Maps hole-fixer progress into 85..90.
                    progress = (int) (85.0 + 0.05 * task.getProgress());
                    setProgress(progress);
                }

                try {
                    imageData[1] = task.get();

                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                task = null;
                // canceled?
                if (isCancelled()) {
                    return null;
                }
                progress = 90;
                setProgress(progress);

                // Builds a new image from the hole-filled one; its result replaces slot 1.
                CfaImageCreator imageCreator = new CfaImageCreator(
                        (BufferedImage) imageData[1]);
                IntegrationController.cfaImageCreatorExecutor.submit(imageCreator);

                while (!imageCreator.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        imageCreator.cancel(true);
                        imageCreator = null;
                        return null;
                    }

                    // Maps creator progress into 90..98.
                    progress = (int) (90.0 + imageCreator.getProgress() * 0.08);
                    setProgress(progress);
                }

                try {
                    // On failure slot 1 keeps the hole-filled image, and the cancel makes the
                    // check below return null.
                    imageData[1] = imageCreator.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                imageCreator = null;

                // canceled?
                if (isCancelled()) {
                    return null;
                }
            }
        }

        // Both branches end here. frameFile is set to null only on the unreadable-file path, which
        // has already returned after cancelling.
        imageData[16] = frameFile;

        // set progress
        progress = 100;
        setProgress(progress);
        return imageData;
    }

    /**
     * SwingWorker entry point; it only delegates, so the result is prepareResult's array or null.
     */
    @Override
    public Object doInBackground() {
        return prepareResult();
    }
}
