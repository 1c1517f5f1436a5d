/*
 * Loads one image frame on a background thread. It picks a format-specific worker from the load
 * mode and the format name, runs that worker on one of two shared single-thread executors, and
 * waits for its Object[] result. loadFrame builds the worker from this loader's settings and maps
 * the worker's progress into this loader's own progress. It also passes cancellation on to the
 * worker, and turns a worker failure into an error dialog followed by cancelling this loader.
 * doInBackground simply calls loadFrame. done then logs the outcome to the console panel on the
 * event dispatch thread and drops most of the references held in the fields.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so doInBackground and get deal in Object. A successful run yields the worker's
 * Object[], with slots 48 and 49 forced to Double. A SwingWorker runs only once. done also clears
 * most reference fields afterwards, so each load needs a new instance.
 */
public class GeneralImageLoader extends SwingWorker {
    /**
     * Static, so every loader in the process shares this one thread. Workers submitted here run
     * one after another in submission order, and a long load delays every load queued behind it.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A second shared single-thread queue, chosen per loader through useSecondaryExecutor. One
     * stream of loads can proceed here while the primary queue is busy, but within this queue
     * loads still run strictly one at a time.
     */
    public static final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Format label compared with String.equals against fixed names such as "FITS image" or "Canon
     * CR2 image". It must be non-null and match exactly, case included; otherwise no branch in
     * loadFrame builds a worker.
     */
    protected String imageType;
    /**
     * Must be one of "nonLinearImage", "linearImage" or "rawLinearImage"; any other value skips
     * all three branches in loadFrame. It is read a second time when a worker fails, to choose the
     * error label.
     */
    private String loadMode;
    /**
     * False sends the worker to executor and true to secondaryExecutor. The flag is not passed on
     * to the worker itself.
     */
    private boolean useSecondaryExecutor;
    /**
     * loadFrame logs this file's absolute path without a null check, so it must be set before
     * loadFrame runs; done does check for null. done leaves it in place, so getFrameFile still
     * answers after the run.
     */
    protected File frameFile;
    /**
     * Apart from showBusyDialog, this class never interprets the colour balances or any setting
     * declared below. It only stores them and hands them unchanged to whichever worker loadFrame
     * builds.
     */
    protected double redBalance, greenBalance, blueBalance;
    /**
     * showBusyDialog is the one flag in this group that loadFrame also reads itself. When it is
     * true, loadFrame refreshes the viewer and queues an ImageViewerUpdater before starting the
     * worker.
     */
    protected boolean cameraWhiteBalance, forceCfa, showBusyDialog, useDark, useBadPixelMap, useBias,
            useFlat, alignFrame, neutralizeBackground, drizzleIntegration;
    protected String demosaicAlgorithm, selectedBayerPattern;
    /**
     * Held by reference, not copied, so the worker receives the very array the caller passed and a
     * change on either side is visible to the other. done clears only this loader's reference.
     */
    protected Object[][][] frameData;
    protected int frameIndex;
    protected File darkFile, badPixelMapFile, biasFile, flatFile;
    protected String darkName, badPixelMapName, biasName, flatName;
    /**
     * Like frameData, this array is passed to the worker as the same object and is set to null in
     * done.
     */
    protected Object[] frameMetadata;
    /**
     * These setting strings are forwarded as they are and set to null by done. Nothing here checks
     * them against a list of allowed values.
     */
    protected String normalizationMethod, scaleEstimator;
    protected double integrationScale, dropSize;
    protected String flatBlurMethod;
    protected boolean useFlatCorrection, bayerDrizzle;
    /**
     * compositionSource is forwarded like the other strings, but unlike them it is not among the
     * fields done sets to null.
     */
    protected String compositionMode, interpolationKernel, projectionMethod, compositionSource;
    protected boolean useMultiBandBlending;
    protected double multiBandBlendingPercent;
    protected String frameType, drizzleKernel;
    protected boolean darkScalingEnabled;
    /**
     * This array and the two projection matrices below are forwarded by reference. Unlike
     * frameData, done does not clear them, so they stay reachable as long as this loader is.
     */
    protected double[] darkScaleFactors;
    protected boolean adaptivePedestal;
    protected double[][] projectionMatrix, inverseProjectionMatrix;
    protected boolean coldColumnEnabled;
    protected double coldColumnKappa;
    protected boolean hotColumnEnabled;
    protected double hotColumnKappa;
    protected boolean hotPixelEnabled;
    protected double hotPixelKappa;
    /**
     * Stays valid after done, since frameFile is not among the fields cleared there.
     */
    public File getFrameFile() {return frameFile;}
    /**
     * Returns the value given to the constructor; inside this class the flag is otherwise only
     * forwarded to the worker.
     */
    public boolean isDarkScalingEnabled () {return darkScalingEnabled;}
    /**
     * Stores every argument in the field of the same name, without validation or copying. Each
     * worker constructor in loadFrame takes this same list minus the first three parameters, in
     * the same order. Adding or reordering a setting therefore means changing this signature, the
     * fields and all twenty-one worker constructions together.
     */
    public GeneralImageLoader(String imageType, String loadMode, boolean useSecondaryExecutor,
        File frameFile, final double redBalance, final double greenBalance, final double blueBalance,
        final boolean cameraWhiteBalance, final String demosaicAlgorithm, final String selectedBayerPattern,
            final boolean forceCfa, final boolean showBusyDialog, final boolean useDark,
                final File darkFile, final String darkName, final boolean useBadPixelMap,
                    final File badPixelMapFile, String badPixelMapName, final boolean useBias,
                        final File biasFile, final String biasName, final boolean useFlat, 
                            final File flatFile, final String flatName, final boolean alignFrame,
                                final Object[][][] frameData, final int frameIndex,
                                    final Object[] frameMetadata, String normalizationMethod,
                                        String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration,
                                            boolean bayerDrizzle, double integrationScale,
                                                double dropSize, String drizzleKernel,
                                                    boolean useFlatCorrection,
                                                        final String flatBlurMethod,
                                                            final String compositionMode,
                                                                final String interpolationKernel,
                                                                    final String projectionMethod,
                                                                        final String compositionSource,
                                                                            final boolean useMultiBandBlending,
                                                                                final double multiBandBlendingPercent,
                                                                                    final String frameType,
                                                                                        boolean darkScalingEnabled,
                                                                                            double[] darkScaleFactors,
                                                                                                boolean adaptivePedestal,
                                                                                                    double[][] projectionMatrix,
                                                                                                        double[][] inverseProjectionMatrix,
                                                                                                            boolean coldColumnEnabled,
                                                                                                                double coldColumnKappa,
                                                                                                                    boolean hotColumnEnabled,
                                                                                                                        double hotColumnKappa,
                                                                                                                            boolean hotPixelEnabled,
                                                                                                                                double hotPixelKappa) {
        // Nothing here starts a load. Loading begins only when this SwingWorker is run and
        // doInBackground calls loadFrame.
        this.imageType = imageType;
        this.loadMode = loadMode;
        this.useSecondaryExecutor = useSecondaryExecutor;
        this.frameFile = frameFile;
        this.redBalance = redBalance;
        this.greenBalance = greenBalance;
        this.blueBalance = blueBalance;
        this.cameraWhiteBalance = cameraWhiteBalance;
        this.demosaicAlgorithm = demosaicAlgorithm;
        this.selectedBayerPattern = selectedBayerPattern;
        this.forceCfa = forceCfa;
        this.showBusyDialog = showBusyDialog;
        this.useDark = useDark;
        this.useBadPixelMap = useBadPixelMap;
        this.useBias = useBias;
        this.useFlat = useFlat;
        this.darkFile = darkFile;
        this.badPixelMapFile = badPixelMapFile;
        this.biasFile = biasFile;
        this.flatFile = flatFile;
        this.darkName = darkName;
        this.badPixelMapName = badPixelMapName;
        this.biasName = biasName;
        this.flatName = flatName;
        this.alignFrame = alignFrame;
        // The frame arrays are taken as given; a null frameData or frameMetadata is accepted here
        // and simply forwarded.
        this.frameData = frameData;
        this.frameIndex = frameIndex;
        this.frameMetadata = frameMetadata;
        this.normalizationMethod = normalizationMethod;
        this.scaleEstimator = scaleEstimator;
        this.drizzleIntegration = drizzleIntegration;
        this.dropSize = dropSize;
        this.drizzleKernel = drizzleKernel;
        this.integrationScale = integrationScale;
        this.neutralizeBackground = neutralizeBackground;
        this.flatBlurMethod = flatBlurMethod;
        this.useFlatCorrection = useFlatCorrection;
        this.bayerDrizzle = bayerDrizzle;
        this.compositionMode = compositionMode;
        this.interpolationKernel = interpolationKernel;
        this.projectionMethod = projectionMethod;
        this.compositionSource = compositionSource;
        this.useMultiBandBlending = useMultiBandBlending;
        this.multiBandBlendingPercent = multiBandBlendingPercent;
        this.frameType = frameType;
        this.darkScalingEnabled = darkScalingEnabled;
        this.darkScaleFactors = darkScaleFactors;
        this.adaptivePedestal = adaptivePedestal;
        this.projectionMatrix = projectionMatrix;
        this.inverseProjectionMatrix = inverseProjectionMatrix;
        this.coldColumnEnabled = coldColumnEnabled;
        this.coldColumnKappa = coldColumnKappa;
        this.hotColumnEnabled = hotColumnEnabled;
        this.hotColumnKappa = hotColumnKappa;
        this.hotPixelEnabled = hotPixelEnabled;
        this.hotPixelKappa = hotPixelKappa;
    }
    /**
     * Runs on the background thread via doInBackground and blocks that thread until the inner
     * worker reports done, checking about once per millisecond. It returns the worker's Object[],
     * or null when this loader ends up cancelled. Progress goes to 1, then 5, then follows the
     * worker between 5 and 99, and reaches 100 only on success.
     */
    public Object[] loadFrame() {
        // Math.min(1, 100) is simply 1. The min form used at every setProgress call here keeps the
        // value inside the 0 to 100 range that SwingWorker.setProgress accepts.
        setProgress(Math.min(1, 100));
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame "
            + frameFile.getAbsolutePath());
        // Both start as null. result stays null on every failure path, and worker stays null if no
        // branch below matches the mode and format.
        Object[] result = null;
        ImageLoaderTask worker = null;
        //refresh the viewer and schedule the viewer update on the event dispatch thread
        if (showBusyDialog) {
            // Called directly on this background thread before any worker exists; only the
            // ImageViewerUpdater is moved to the event dispatch thread.
            PreviewFilterWorker.refreshViewer(false);
            // invokeLater only queues the updater, so it runs later on the event dispatch thread
            // while this method goes on to build and start the worker. The updater is given this
            // loader, not the worker.
            SwingUtilities.invokeLater(new ImageViewerUpdater(this));
        }
        //begin corresponding type and mode of image loading job
        if (loadMode.equals("nonLinearImage")) {
            // Every construction below passes the same settings in the same order; only the worker
            // class changes from branch to branch.
            if (imageType.equals("FITS image"))
                worker = new FitsImageWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("TIFF image"))
                worker = new TiffImageProcessingWorker(frameFile, redBalance, greenBalance,
                    blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog,
                        useDark, darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName,
                            useBias, biasFile, biasName, useFlat, flatFile, flatName,
                                alignFrame, frameData, frameIndex, frameMetadata, normalizationMethod,
                                    scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle,
                                        integrationScale, dropSize, drizzleKernel, useFlatCorrection,
                                            flatBlurMethod, compositionMode, interpolationKernel, projectionMethod,
                                                compositionSource, useMultiBandBlending, multiBandBlendingPercent, this.frameType,
                                                    darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                worker = new RawConversionWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                worker = new RawImageTaskBasic(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("JPEG image"))
                worker = new ImagePipelineWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("PNG image"))
                worker = new ImageProcessingWorker3(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (AstroPixelProcessor.libLoaded && (imageType.equals("Canon CR2 image")
                    || imageType.equals("Nikon NEF image") || imageType.equals("Sony ARW image")
                        || imageType.equals("Adobe DNG image") || imageType.equals("Canon CR3 image")
                            || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image")
                                    || imageType.equals("Leica RWL image")
                                        || imageType.equals("Panasonic RW2 image")
                                            || imageType.equals("RAW image")
                                                || imageType.equals("Hasselblad FFF image")
                                                    || imageType.equals("Hasselblad 3FR image")
                                                        || imageType.equals("Fujifilm RAF image")))
                worker = new RawImageWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            // The worker is started only if a branch matched. The polling loop after the three
            // mode branches uses worker without a check, so a mode and format that some branch
            // accepts is a precondition of loadFrame.
            if (worker != null) {
                // The worker is registered as a listener on its own property changes. loadFrame
                // removes this registration when cancelling and again after get().
                worker.addPropertyChangeListener(worker);
                // submit only queues the worker. On a shared single-thread executor it may wait
                // behind earlier loads, and meanwhile the polling loop sees it as not done; a
                // worker progress of 0 maps to 5 here.
                if (!useSecondaryExecutor) executor.submit(worker);
                else secondaryExecutor.submit(worker);
            }
        }
        else if (loadMode.equals("linearImage")) {
            // linearImage differs from nonLinearImage only in the camera raw workers. CR2 and NEF
            // without the library, and the library branch, each use a different class here, while
            // FITS, TIFF, JPEG and PNG reuse the non-linear workers.
            if (imageType.equals("FITS image"))
                worker = new FitsImageWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("TIFF image"))
                worker = new TiffImageProcessingWorker(frameFile, redBalance, greenBalance,
                    blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog,
                        useDark, darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName,
                            useBias, biasFile, biasName, useFlat, flatFile, flatName,
                                alignFrame, frameData, frameIndex, frameMetadata, normalizationMethod,
                                    scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle,
                                        integrationScale, dropSize, drizzleKernel, useFlatCorrection,
                                            flatBlurMethod, compositionMode, interpolationKernel, projectionMethod,
                                                compositionSource, useMultiBandBlending, multiBandBlendingPercent, this.frameType,
                                                    darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                worker = new FullPipelineWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                worker = new RawImageTaskWithNeutralizer(frameFile, redBalance, greenBalance,
                    blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog,
                        useDark, darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName,
                            useBias, biasFile, biasName, useFlat, flatFile, flatName,
                                alignFrame, frameData, frameIndex, frameMetadata, normalizationMethod,
                                    scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle,
                                            integrationScale, dropSize, drizzleKernel,
                                                useFlatCorrection, flatBlurMethod, compositionMode,
                                                    interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                        multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                            darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                                inverseProjectionMatrix, coldColumnEnabled,
                                                                    coldColumnKappa, hotColumnEnabled,
                                                                        hotColumnKappa,
                                                                            hotPixelEnabled,
                                                                                hotPixelKappa);
            else if (imageType.equals("JPEG image"))
                worker = new ImagePipelineWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                                biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                    frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                        neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                            dropSize, drizzleKernel, useFlatCorrection,
                                                flatBlurMethod, compositionMode, interpolationKernel, projectionMethod,
                                                    compositionSource, useMultiBandBlending, multiBandBlendingPercent,
                                                        this.frameType, darkScalingEnabled, darkScaleFactors,
                                                            adaptivePedestal, projectionMatrix,
                                                                inverseProjectionMatrix, coldColumnEnabled,
                                                                    coldColumnKappa, hotColumnEnabled,
                                                                        hotColumnKappa,
                                                                            hotPixelEnabled,
                                                                                hotPixelKappa);
            else if (imageType.equals("PNG image"))
                worker = new ImageProcessingWorker3(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (AstroPixelProcessor.libLoaded && (imageType.equals("Canon CR2 image")
                    || imageType.equals("Nikon NEF image") || imageType.equals("Sony ARW image")
                        || imageType.equals("Adobe DNG image") || imageType.equals("Canon CR3 image")
                            || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image")
                                    || imageType.equals("Leica RWL image")
                                        || imageType.equals("Panasonic RW2 image")
                                            || imageType.equals("RAW image")
                                                || imageType.equals("Hasselblad FFF image")
                                                    || imageType.equals("Hasselblad 3FR image")
                                                        || imageType.equals("Fujifilm RAF image")))
                worker = new RawImageWorker2(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            // Same start-up as in the non-linear branch: the worker listens to itself, then goes
            // to the executor chosen by useSecondaryExecutor.
            if (worker != null) {
                worker.addPropertyChangeListener(worker);
                if (!useSecondaryExecutor) executor.submit(worker);
                else secondaryExecutor.submit(worker);
            }
        }
        else if (loadMode.equals("rawLinearImage")) {
            // rawLinearImage uses its own worker class for every format, none shared with the
            // other two modes. The same libLoaded rules still decide which camera raw names get a
            // worker.
            if (imageType.equals("FITS image"))
                worker = new FitsImageLoader(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("TIFF image"))
                worker = new TiffLoadWorker(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance,
                    demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark, darkFile,
                        darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile,
                            biasName, useFlat, flatFile, flatName, alignFrame, frameData,
                                frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                worker = new DrizzlePipelineWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal,  projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                worker = new ImageProcessingWorker2(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("JPEG image"))
                worker = new JpegImageWorker(frameFile, redBalance, greenBalance, blueBalance,
                    cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark,
                        darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                            biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                                frameData, frameIndex, frameMetadata, normalizationMethod, scaleEstimator,
                                    neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale,
                                        dropSize, drizzleKernel, useFlatCorrection, flatBlurMethod,
                                            compositionMode, interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (imageType.equals("PNG image"))
                worker = new LinearImageCalibrationWorker(frameFile, redBalance, greenBalance,
                    blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog,
                        useDark, darkFile, darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName,
                            useBias, biasFile, biasName, useFlat, flatFile, flatName,
                                alignFrame, frameData, frameIndex, frameMetadata, normalizationMethod,
                                    scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle,
                                        integrationScale, dropSize, drizzleKernel, useFlatCorrection,
                                            flatBlurMethod, compositionMode, interpolationKernel, projectionMethod,
                                                compositionSource, useMultiBandBlending, multiBandBlendingPercent, this.frameType,
                                                    darkScalingEnabled, darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            else if (AstroPixelProcessor.libLoaded && (imageType.equals("Canon CR2 image")
                    || imageType.equals("Nikon NEF image") || imageType.equals("Sony ARW image")
                        || imageType.equals("Adobe DNG image") || imageType.equals("Canon CR3 image")
                            || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image")
                                    || imageType.equals("Leica RWL image")
                                        || imageType.equals("Panasonic RW2 image")
                                            || imageType.equals("RAW image")
                                                || imageType.equals("Hasselblad FFF image")
                                                    || imageType.equals("Hasselblad 3FR image")
                                                        || imageType.equals("Fujifilm RAF image")))
                worker = new RawImageTask(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance,
                    demosaicAlgorithm, selectedBayerPattern, forceCfa, showBusyDialog, useDark, darkFile,
                        darkName, this.useBadPixelMap, badPixelMapFile, badPixelMapName, useBias, biasFile,
                            biasName, useFlat, flatFile, flatName, alignFrame, frameData,
                                frameIndex, frameMetadata, normalizationMethod, scaleEstimator, neutralizeBackground,
                                    drizzleIntegration, bayerDrizzle, integrationScale, dropSize,
                                        drizzleKernel, useFlatCorrection, flatBlurMethod, compositionMode,
                                            interpolationKernel, projectionMethod, compositionSource, useMultiBandBlending,
                                                multiBandBlendingPercent, this.frameType, darkScalingEnabled,
                                                    darkScaleFactors, adaptivePedestal, projectionMatrix,
                                                        inverseProjectionMatrix, coldColumnEnabled,
                                                            coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                                                                hotPixelEnabled, hotPixelKappa);
            // Same start-up sequence again. Only one of the three mode branches runs, so exactly
            // one worker is submitted per call when any branch matches.
            if (worker != null) {
                worker.addPropertyChangeListener(worker);
                if (!useSecondaryExecutor) executor.submit(worker);
                else secondaryExecutor.submit(worker);
            }
        }
        // Reached once a worker has been queued. The value 5 marks that point, and the loop below
        // maps the worker's progress onto 5 to 99.
        setProgress(Math.min( 5, 100));
        // Polls instead of blocking in get(), so this loader's own progress and cancellation can
        // be checked on every pass. The loop ends once the worker reports done, whether it
        // finished, threw or was cancelled.
        while (!worker.isDone()) {
            // An interrupt during the sleep, such as the one cancel(true) on this loader sends to
            // its background thread, becomes a cancel of this loader. The isCancelled test below
            // then passes that on to the worker.
            try { Thread.sleep(1); }
            catch (InterruptedException e) { cancel(true); }
            // Scales the worker's progress into 5 to 99. A worker progress of 0 gives 5, 50 gives
            // (int)(47.0 + 5) = 52, and 100 gives (int)(94.0 + 5) = 99, which leaves 100 for a
            // successful finish. Math.min keeps the value legal even if the worker reported more
            // than 100.
            setProgress(Math.min((int) ((worker.getProgress() * .94) + 5), 100));
            // Tested on every pass, so once this loader is cancelled the worker is sent
            // cancel(true) and has its self-listener removed on each pass until it reports done.
            if (isCancelled()) {
                worker.cancel(true);
                worker.removePropertyChangeListener(worker);
            }
        }
        // After the loop the worker is done, so get() returns at once. Every catch below ends by
        // cancelling this loader, and the isCancelled check further down relies on that to return
        // null instead of reading a null result.
        try { result = (Object[]) worker.get(); }
        catch (InterruptedException e) { cancel(true); }
        catch (ExecutionException e) {
            // The dialog label names the failed task by mode and format, tested in the same order
            // as the worker selection. The final raw test needs no libLoaded check, because CR2
            // and NEF without the library are matched by the earlier branches.
            if (loadMode.equals("nonLinearImage")) {
                if (imageType.equals("FITS image"))
                    WorkerErrorDialog.showWorkerError(e, new String("FitsLinearImageLoaderTask"));
                else if (imageType.equals("TIFF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("TiffImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                    WorkerErrorDialog.showWorkerError(e, new String("CR2ImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("NEFImageLoaderTask"));
                else if (imageType.equals("JPEG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("JPEGImageLoaderTask"));
                else if (imageType.equals("PNG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("PNGImageLoaderTask"));
                else if (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image")
                        || imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image")
                            || imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image")
                                    || imageType.equals("Panasonic RW2 image")
                                        || imageType.equals("RAW image")
                                            || imageType.equals("Hasselblad FFF image")
                                                || imageType.equals("Hasselblad 3FR image")
                                                    || imageType.equals("Fujifilm RAF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("LibRawImageLoaderTask"));
            }
            else if (loadMode.equals("linearImage")) {
                // In linear mode, FITS, TIFF, JPEG and PNG use the same labels as non-linear mode,
                // matching their shared worker classes. Only the camera raw labels differ.
                if (imageType.equals("FITS image"))
                    WorkerErrorDialog.showWorkerError(e, new String("FitsLinearImageLoaderTask"));
                else if (imageType.equals("TIFF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("TiffImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                    WorkerErrorDialog.showWorkerError(e, new String("CR2LinearImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("NEFLinearImageLoaderTask"));
                else if (imageType.equals("JPEG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("JPEGImageLoaderTask"));
                else if (imageType.equals("PNG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("PNGImageLoaderTask"));
                else if (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image")
                        || imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image")
                            || imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image")
                                    || imageType.equals("Panasonic RW2 image")
                                        || imageType.equals("RAW image")
                                            || imageType.equals("Hasselblad FFF image")
                                                || imageType.equals("Hasselblad 3FR image")
                                                    || imageType.equals("Fujifilm RAF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("LibRawLinearImageLoaderTask"));
            }                
            else if (loadMode.equals("rawLinearImage")) {
                // Raw-linear labels differ for every format except PNG, which keeps the same label
                // in all three modes.
                if (imageType.equals("FITS image"))
                    WorkerErrorDialog.showWorkerError(e, new String("FitsRawImageLoaderTask"));
                else if (imageType.equals("TIFF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("TiffRawImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Canon CR2 image"))
                    WorkerErrorDialog.showWorkerError(e, new String("CR2RawImageLoaderTask"));
                else if (!AstroPixelProcessor.libLoaded && imageType.equals("Nikon NEF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("NEFRawImageLoaderTask"));
                else if (imageType.equals("JPEG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("JPEGRawImageLoader"));
                else if (imageType.equals("PNG image"))
                    WorkerErrorDialog.showWorkerError(e, new String("PNGImageLoaderTask"));
                else if (imageType.equals("Canon CR2 image") || imageType.equals("Nikon NEF image")
                        || imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image")
                            || imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image")
                                || imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image")
                                    || imageType.equals("Panasonic RW2 image")
                                        || imageType.equals("RAW image")
                                            || imageType.equals("Hasselblad FFF image")
                                                || imageType.equals("Hasselblad 3FR image")
                                                    || imageType.equals("Fujifilm RAF image"))
                    WorkerErrorDialog.showWorkerError(e, new String("LibRawRawImageLoaderTask"));
            }
            // Runs after the dialog in every mode, so a failed worker always leaves this loader
            // cancelled and loadFrame returns null.
            cancel(true);
        }
        catch (CancellationException e) { cancel(true); }
        // Removes the worker's self-registration on every path that reaches here. After a
        // cancellation it was already removed inside the loop.
        worker.removePropertyChangeListener(worker);
        // Clears only the local reference; nothing further is done with the worker object.
        worker = null;
        // Every failure path above called cancel(true), so this exit also covers failed loads, not
        // only cancellation by the user. For those runs, done then sees a CancellationException
        // rather than the worker's error.
        if (isCancelled()) return null;
        else {
            // The result must have at least 50 slots. Slots 48 and 49 are forced to hold a Double:
            // null or any other class becomes 0.0. For example, an Integer 3 here is replaced by
            // 0.0, not converted to 3.0. The exact getClass() comparison always lets a Double
            // through unchanged.
            if (result[48] == null) result[48] = 0.0;
            else if (result[48].getClass() != Double.class) result[48] = 0.0;
            if (result[49] == null) result[49] = 0.0;
            else if (result[49].getClass() != Double.class) result[49] = 0.0;
        }
        // Only a load that was neither cancelled nor failed reaches 100; the null return above
        // leaves progress where the polling last set it.
        setProgress(Math.min(100, 100));
        return result;
    }
    /**
     * SwingWorker calls this on the event dispatch thread after doInBackground ends or when this
     * loader is cancelled. get() rethrows how the run ended, and each outcome is logged to the
     * console panel before the fields are cleared.
     */
    @Override
    public void done() {
        // A failed inner worker does not surface here as an ExecutionException, because loadFrame
        // catches that itself and cancels this loader. Such failures arrive in the
        // CancellationException branch instead.
        try {
            get();
            if (frameFile != null) 
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
                    "GENERAL IMAGE LOADER: frame " + frameFile.getAbsolutePath()
                        + " was loaded successfully");
        }
        catch (InterruptedException e) {
            // Each branch logs only when frameFile is set; this one shows no dialog, unlike the
            // execution branch.
            if (frameFile != null)
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
                    "GENERAL IMAGE LOADER: loading frame " + frameFile.getAbsolutePath()
                        + " was interrupted");
        }
        catch (ExecutionException e) {
            // Reached only when loadFrame itself throws, for example on a null frameFile or a
            // result with fewer than 50 slots. The dialog then carries the GeneralImageLoader
            // label instead of a worker label.
            if (frameFile != null)
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
                    "GENERAL IMAGE LOADER: loading frame " + frameFile.getAbsolutePath()
                        + " encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
        }
        catch (CancellationException e) {
            // Covers both cancellation from outside and every failed load, since loadFrame cancels
            // this loader whenever its worker fails or is cancelled.
            if (frameFile != null)
                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
                    "GENERAL IMAGE LOADER: cancelled loading frame " + frameFile.getAbsolutePath());
        }
        // Runs after every outcome, so this loader no longer keeps the frame arrays, calibration
        // files and setting strings reachable. frameFile, compositionSource, darkScaleFactors and
        // the two projection matrices are not cleared, and primitive settings keep their values.
        imageType = null;
        loadMode = null;
        demosaicAlgorithm = selectedBayerPattern = null;
        darkFile = null;
        badPixelMapFile = null;
        biasFile = null;
        flatFile = null;
        darkName = null;
        badPixelMapName = null;
        biasName = null;
        flatName = null;
        // Drops only this loader's reference; the caller and the worker can still hold the same
        // array.
        frameData = null;
        frameMetadata = null;
        normalizationMethod = null;
        scaleEstimator = null;
        flatBlurMethod = null; 
        compositionMode = null;
        interpolationKernel = projectionMethod = null;
        frameType = null;
        drizzleKernel = null;
    }
    /**
     * The SwingWorker body: the whole load runs here on a background thread, and its return value
     * is what get() and done() see later, or null when the run ended cancelled.
     */
    @Override
    public Object doInBackground() { return loadFrame(); }
}
