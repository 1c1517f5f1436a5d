/*
 * Integrates a stack of equally sized frames into one image on a SwingWorker thread, and logs a
 * settings summary when it is constructed. runIntegration first reads frame 1 (or stored resume
 * data) to learn the geometry and sample type, then waits until setupConfirmed is set from
 * outside. It sizes a block buffer from frameCount and the memory budget and streams every frame,
 * band by band, into a frame-indexed MemoryFileMapper, with a second mapper for per-pixel weights
 * when they exist. After the optional local normalization and LNC rejection workers,
 * IntegrationWorker2 readers fetch the stored data one block and band at a time, one step ahead,
 * and IntegrationBlockTask threads turn each block into float results. Those results are packed
 * into the result raster and into optional rejection, weight and normalization maps; geometry and
 * mappers live in static fields that the helpers share.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground returns the Object[] built by runIntegration, or null after a
 * cancel or interrupt, and done() logs how the run ended. As a PropertyChangeListener it copies
 * progress events to the controller's progress bar whenever it is registered for them.
 */
public class IntegrationWorker extends SwingWorker implements PropertyChangeListener {

	// ##### CONSTANTS #####

	private static final short MAX_SAMPLE = (short) (int) (Math.pow(2.0, 8.0) - 1.0);

	//----- DEFINITIONS -----

	private GeneralImageLoader[] frameLoaders;

	/**
	 * Re-published through setProgress while waiting on readers and block tasks. Nothing in this
	 * class assigns it, so it keeps its default of 0 unless code that receives this worker sets
	 * it.
	 */
	int progress;

	/**
	 * Per-thread scratch for weighted integration, indexed [thread][frame][2]; allocated only when
	 * hasFrameWeights is true, otherwise the four unweighted arrays below are used instead.
	 * pixelStacksB only gets its thread dimension here. All of them are dropped once the result
	 * image is built.
	 */
	float[][][] channelData;
	float[][][] pixelStacksB;
	float[][][] outputData;
	float[][][] pixelStacksD;
	/**
	 * Per-thread scratch for unweighted integration, indexed [thread][frame]; buffer only gets its
	 * thread dimension here. Allocated only when hasFrameWeights is false.
	 */
	float[][] pixelValues;
	float[][] buffer;
	float[][] columnWeights;
	float[][] rowWeights;
	/**
	 * Per-thread output area sized in slices of valuesPerThread floats: one for the integrated
	 * values, then one each for the rejection, weight and normalization maps that are switched on.
	 * The weight slice is only counted when hasFrameWeights is true.
	 */
	float[][] samples;

	/**
	 * Result of the LNC rejection worker, passed to IntegrationBlockTask.fill. It is set to null
	 * before that step, so it stays null when LNC rejection is off.
	 */
	private Object[] inputs;
	/**
	 * One block task per thread for the current block and band; entries are nulled as each result
	 * is collected, and cancelTasks cancels whatever is left.
	 */
	private IntegrationBlockTask[] frameTasks;
	/**
	 * Pixel readers, one slot per (block, band) step in processing order; the slot after the
	 * current one is filled ahead so the next read overlaps the current integration.
	 */
	private IntegrationWorker2[] segmentLoaders;

	/**
	 * fitData and integratedWeights hold this block's copy of framePixels and frameWeights. The copy is
	 * taken before the block tasks start, so the next reader can refill framePixels and frameWeights
	 * meanwhile.
	 */
	float[][] fitData;
	short[][] integratedWeights;
	/**
	 * Cleared after each copy into fitData; package-visible state that the helpers receiving this
	 * worker can reach.
	 */
	boolean rowPending;
	/**
	 * Target of the current IntegrationWorker2 reader: one block of one band for every frame,
	 * indexed [frame][position] and blockSize wide.
	 */
	float[][] framePixels;
	/**
	 * Per-pixel weights for the same block, [frame][position]; allocated only when
	 * frameWeightFactors is non-null.
	 */
	short[][] frameWeights;

	// MemoryFileMappers
	public static MemoryFileMapper rejectionMap;
	/**
	 * The rejection, weight and normalization maps are static and are closed only when a later run
	 * asking for the same map replaces it; runIntegration and done() never close them at the end,
	 * so they stay open after a run.
	 */
	public static MemoryFileMapper weightMap;
	public static MemoryFileMapper normalizationMap;
	/**
	 * integrationMap holds every frame's samples, one slot per frame with bands as consecutive
	 * planes; secondaryWorkspace holds the matching per-pixel weights as shorts. Both are closed
	 * at the end of a run and in done() unless keepBuffers is set.
	 */
	public static MemoryFileMapper integrationMap;
	public static MemoryFileMapper secondaryWorkspace;

	// image data
	public static int sampleCount = 0;
	/**
	 * Geometry, reset to 0 at the start of runIntegration and then set from frame 1 or the resume
	 * data. sampleCount is pixelCount * bandCount, e.g. 6000 x 4000 x 3 = 72,000,000. Being
	 * static, these are what getFrameCenter, getTotalPixels and matchWithFallback read.
	 */
	public static int imageWidth = 0;
	public static int height = 0;
	/**
	 * imageWidth * height, the size of one band plane; the block loops walk pixel positions 0 to
	 * pixelCount-1.
	 */
	public static int pixelCount;
	public static int bandCount = 0;
	/**
	 * Identity band order 0..bandCount-1, used for every PixelInterleavedSampleModel built here.
	 */
	public static int[] bandIndices;
	public static ColorSpace colorSpace;
	public static boolean hasAlpha;
	public static boolean alphaPremultiplied;
	public static int transparency;
	/**
	 * Colour model for the stored sample type: rebuilt as float when frame 1 holds doubles, or
	 * taken as is from resume data. Result images build their own model from the result raster
	 * instead.
	 */
	public static ColorModel colorModel;

	/**
	 * Frames to integrate: frameLoaders.length on a fresh run, resumeData[2] on a resumed one. It
	 * sizes the mappers, the block buffers and the read-buffer budget.
	 */
	int frameCount;
	/**
	 * Chooses the wider result type: byte data yields 16-bit, int data yields float, 16-bit data
	 * yields float scaled to 0..1; float data always yields float.
	 */
	private boolean higherPrecisionOutput;
	boolean lncRejection;
	private String baseName;
	static String logPrefix;
	/**
	 * One factor per frame, multiplied into that frame's per-pixel weights before they are stored;
	 * null means unweighted. A resumed run replaces it with resumeData[19].
	 */
	short[] frameWeightFactors;
	/**
	 * Chooses between the weighted and unweighted per-thread scratch arrays and gates the
	 * per-frame weight lines of the summary.
	 */
	boolean hasFrameWeights;
	/**
	 * Raised once frame 1's geometry and frameSizeBytes are known; runIntegration then waits for
	 * setupConfirmed to become true from outside before it allocates anything else.
	 */
	public boolean frameInfoReady;
	public boolean setupConfirmed;
	/**
	 * Bytes of one frame by sample width, raised to at least 1 MiB (1,048,576) after sizing; it
	 * drives the read-ahead choice and the RAM left for the block buffer.
	 */
	public long frameSizeBytes;

	// rejection map options
	boolean createRejectionMap;

	//----- EXECUTORS -----

	protected static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Each map flag adds a slice to the per-thread samples buffer and to each block result, and
	 * opens its own single-frame mapper.
	 */
	boolean createWeightMap;
	boolean createNormalizationMap;

	// LNC (local normalization correction) options
	boolean localNormalization;
	/**
	 * Passed with inputs to IntegrationBlockTask.fill; nothing in this class assigns it.
	 */
	double[] referenceValues;
	String lncDegree;
	/**
	 * Largest sample value from StatisticsUtils.maxPixelValue on frame 1, or resumeData[18];
	 * exposed through getMaxPixelValue.
	 */
	double maxPixelValue;

	// integration options
	private boolean keepBuffers;
	/**
	 * Non-null when resuming: loading is skipped and geometry, colour data, weights and frame
	 * centres come from fixed slots of this array.
	 */
	private Object[] resumeData;
	private String integrationSuffix;
	/**
	 * Taken from output[15] of frame 1 or from resumeData[8], and written back into output[15] of
	 * the result; getPixelCounts returns it.
	 */
	private int[] indexMap;
	/**
	 * One row per frame holding centre x, centre y and mean positive-sample count per band, filled
	 * by getFrameCenter when local normalization is on and handed to matchWithFallback and the LNC
	 * worker.
	 */
	private double[][] frameCenters;

	/**
	 * Block-sized scratch allocated at the start of each integration pass and dropped afterwards;
	 * weightRow exists only when frame weights and stored pixel weights are both in use.
	 */
	float[] pixelBuffer;
	short[] weightRow;

	// Disk and RAM buffers
	private boolean directMode;
	/**
	 * directMode and integrationSlots go to the frame mapper's constructor; weightsDirectMode,
	 * taken from the clearCache argument, and extraOptions go to the weights mapper.
	 */
	private Object[][] integrationSlots;
	private boolean weightsDirectMode;
	private Object[][] extraOptions;

	/**
	 * Copied unchanged into output[48] of the result.
	 */
	private double fluxFactor;

	//------------------------------------------------------------------------------------------------------//

	// ##### METHODS #####

    String integrationMode;
    /**
     * Rejection thresholds; this class only logs them.
     */
    float kappaLow;
    float kappaHigh;
    /**
     * 0 when the protection text is "none", otherwise the parsed integer; not read again in this
     * class.
     */
    int diffractionProtection;
    /**
     * Weight-mode text, used only in the lights summary.
     */
    private String integrationWeights;
    String rejectionFilter;
    boolean mbbEnabled;
    /**
     * Stored here but not read in this class.
     */
    int correctionSize;
    int lncIterations;


    /**
     * Stores the options, resolves frameCount and the diffraction protection, and builds a
     * settings summary for the frame type. The summary reads current selections straight from the
     * application's static combo boxes and check boxes, so it shows their state at construction
     * time beside the options passed in. The text is written to the console and mirrored to the
     * progress monitor.
     */
    public IntegrationWorker(GeneralImageLoader[] frameLoaders, boolean keepBuffers, Object[] resumeData, String integrationMode,
                             boolean higherPrecisionOutput, float kappaLow, float kappaHigh,
                             boolean lncRejection, String protectH,
                             String image, String rejectionFilter, String weights, short[] frameWeightFactors,
                             boolean mbbEnabled, boolean createRejectionMap,
                             boolean createWeightMap, boolean createNormalizationMap, boolean localNormalization,
                             int correctionSize, String lncDegree, int lncIterations, String integrationSuffix,
                             boolean directMode, Object[][] integrationSlots, boolean clearCache, Object[][] extraOptions, double fluxFactor) {

        this.keepBuffers = keepBuffers;
        this.resumeData = resumeData;
        this.integrationSuffix = integrationSuffix;

        // No block is pending yet and the setup handshake has not started; runIntegration raises
        // frameInfoReady later.
        rowPending = false;

        frameInfoReady = false;
        setupConfirmed = false;

        // Kept so runIntegration can submit and read each loader; entries are nulled as they are
        // consumed.
        this.frameLoaders = frameLoaders;




        this.integrationMode = integrationMode;

        // without resume data every given frame is counted
        if (this.resumeData == null) {
            this.frameCount = frameLoaders.length;
        } else {
            // A resumed run takes the count stored with the data, which need not match
            // frameLoaders.length.
            this.frameCount = (int) this.resumeData[2];
        }

        this.higherPrecisionOutput = higherPrecisionOutput;
        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        this.lncRejection = lncRejection;


        // Any text other than "none" must parse as an int, otherwise Integer.parseInt throws
        // NumberFormatException; "2" gives 2.
        if (protectH.equals("none")) {
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(protectH);
        }

        // The frame-type text picks the log prefix and summary, names the frame and weight
        // mappers, and gates the lights-only console lines during the run.
        this.baseName = image;

        // logPrefix is static, so each new worker changes the prefix seen by every worker's
        // messages; a frame type other than the five checked leaves the previous prefix in place.
        if(baseName.equals(AstroPixelProcessor.frameTypes[0])){
            logPrefix = "6) INTEGRATE: integrate light frames:";
        }else if(baseName.equals(AstroPixelProcessor.frameTypes[1])){
            logPrefix = "2) CALIBRATE: integrate flat frames:";
        }else if(baseName.equals(AstroPixelProcessor.frameTypes[2])){
            logPrefix = "2) CALIBRATE: integrate dark frames:";
        }else if(baseName.equals(AstroPixelProcessor.frameTypes[3])){
            logPrefix = "2) CALIBRATE: integrate bias frames:";
        }else if(baseName.equals(AstroPixelProcessor.frameTypes[11])){
            logPrefix = "2) CALIBRATE: integrate dark flat frames:";
        }

        this.rejectionFilter = rejectionFilter;
        this.frameWeightFactors = frameWeightFactors;

        if (frameWeightFactors == null) {
            hasFrameWeights = false;
        } else {
            hasFrameWeights = true;
        }


        this.integrationWeights = weights;

        this.mbbEnabled = mbbEnabled;

        this.createRejectionMap = createRejectionMap;
        this.createWeightMap = createWeightMap;
        this.createNormalizationMap = createNormalizationMap;

        this.localNormalization = localNormalization;
        this.correctionSize = correctionSize;

        this.lncDegree = lncDegree;
        this.lncIterations = lncIterations;

        // A null degree becomes "none" before it is logged or handed to matchWithFallback.
        if (this.lncDegree == null) {
            this.lncDegree = "none";
        }

        this.directMode = directMode;
        this.integrationSlots = integrationSlots;
        // The clearCache argument selects the direct mode of the weights mapper.
        this.weightsDirectMode = clearCache;
        this.extraOptions = extraOptions;
        this.fluxFactor = fluxFactor;

        // Stays null when baseName matches none of the five frame types, and the writeLine calls
        // at the end then receive null.
        String metadataString = null;

        // Lights summary: composition, projection, scale, demosaic, integration type, drizzle and
        // normalization selections are read from the UI at this moment.
        if(baseName.equals(AstroPixelProcessor.frameTypes[0])){ //LIGHTS INTEGRATION
            // Every summary line starts with logPrefix and ends with the platform line separator,
            // so the parts can simply be concatenated.
            String minorMetadata = logPrefix + " composition: "+AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex())+System.lineSeparator();

            String minorMetadata2 = logPrefix + " integration weights: "+integrationWeights+System.lineSeparator();

            String minorMetadata3 = null;
            // Only the first projection method is logged plainly; any other gets a note that it is
            // only possible in calibrated projective registration mode.
            String projectionMethod = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
            if(projectionMethod.equals(AstroPixelProcessor.projectionMethods[0])){
                minorMetadata3 = logPrefix + " projection of data: "+projectionMethod+System.lineSeparator();
            }else{
                minorMetadata3 = logPrefix +" projection of data: "+projectionMethod+"(only possible in calibrated projective registration mode)"+System.lineSeparator();
            }

            String minorMetadata4 = null;
            if(AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()){ //checkbox for BG neutralization
                minorMetadata4 = logPrefix + " applying background neutralization in normalization"+System.lineSeparator();
            }else{
                minorMetadata4 = logPrefix + " NOT applying background neutralization in normalization"+System.lineSeparator();
            }

            // scale factor truncated to three decimals
            float scaleThousandths = (int)(AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex())*1000.0F);
            // Worked example: a selected scale of 1.23456 gives 1234 thousandths and 1.234 here;
            // the division stays in float because scaleThousandths is a float.
            float magnification = scaleThousandths/1000;
            String scalingMetadata = null;

            // Regular and Drizzle integration log these demosaic settings directly; Bayer Drizzle
            // logs its own wording below.
            String debayering = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            String pattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;
            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing demosaicing of frames";
            }else{
                forceCFA = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            String minorMetadata7 = null;
            // The integration type picks the resampling text: entry 0 is regular integration, 1
            // Drizzle and 2 Bayer Drizzle.
            String integrationType = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
            if(integrationType.equals(AstroPixelProcessor.integrationModes[0])){//regular integration
                String resamplingFilter = AstroPixelProcessor.registrationKernelComboBox.getItemAt(AstroPixelProcessor.registrationKernelComboBox.getSelectedIndex());

                String nuosSuffix = "";
                if(AstroPixelProcessor.nuosCheckBox.isSelected()){ //NUOS selected as resampler algo
                    nuosSuffix = "-NUOS";
                }

                // The first two kernels are logged without the suffix even when its check box is
                // on; other kernels get it appended.
                if(resamplingFilter.equals(AstroPixelProcessor.interpolationKernels[0])|resamplingFilter.equals(AstroPixelProcessor.interpolationKernels[1])){
                    minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: "+resamplingFilter+System.lineSeparator();

                }else{
                    minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: "+resamplingFilter+nuosSuffix+System.lineSeparator();
                }
                scalingMetadata = logPrefix + " scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();
                debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                          logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                          logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
            }else{
                // droplet size truncated to three decimals
                float dropSizeThousandths = (int) (AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex()) * 1000.0);
                // Worked example: a droplet size of 0.6547 gives 654 thousandths and 0.654 here.
                float dropSize = dropSizeThousandths/1000;
                // The drizzle kernel is read for both drizzle types but only logged inside their
                // branches.
                String drizzleKernel = AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
                // If the type is neither regular, Drizzle nor Bayer Drizzle, minorMetadata7,
                // scalingMetadata and debayeringEffectiveCalc all stay null. They then appear as "null" in
                // the concatenated summary.
                if(integrationType.equals(AstroPixelProcessor.integrationModes[1])){//Drizzle integration
                    minorMetadata7 = logPrefix + " Drizzle integration: kernel: "+drizzleKernel+System.lineSeparator()+
                                     logPrefix + " Drizzle integration: droplet size: "+dropSize+"x pixel"+System.lineSeparator();
                    scalingMetadata = logPrefix + " Drizzle integration: scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();
                    debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                              logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                              logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
                }else if(integrationType.equals(AstroPixelProcessor.integrationModes[2])){//Bayer Drizzle integration
                    minorMetadata7 = logPrefix + " Bayer Drizzle integration: kernel: "+drizzleKernel+System.lineSeparator()+
                                     logPrefix + " Bayer Drizzle integration: droplet size: "+dropSize+"x pixel"+System.lineSeparator();
                    scalingMetadata = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();

                    // Maps the selected demosaic entry to a fixed Bayer Drizzle label: entries 5,
                    // 7 and 9 share one label, 6, 8, 11, 12 and 13 each have their own, and
                    // anything else is logged as entry 0.
                    String bayerDrizzleAlgo = null;
                    if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[5])| debayering.equals(AstroPixelProcessor.demosaicAlgorithms[7])| debayering.equals(AstroPixelProcessor.demosaicAlgorithms[9])){
                        bayerDrizzleAlgo = "H-alpha SulfurII NitrogenII Bayer Drizzle";
                    }else if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[8])){
                        bayerDrizzleAlgo = "Oxygen III Bayer Drizzle";
                    }else if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[6])){
                        bayerDrizzleAlgo = "Hydrogen Beta Bayer Drizzle";
                    }else if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[11])){
                        bayerDrizzleAlgo = "Ha-OIII Mono Bayer Drizzle";
                    }else if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[12])){
                        bayerDrizzleAlgo = "Ha-OIII Extract H-alpha Bayer Drizzle";
                    }else if(debayering.equals(AstroPixelProcessor.demosaicAlgorithms[13])){
                        bayerDrizzleAlgo = "Ha-OIII Extract OxygenIII Bayer Drizzle";
                    } else{
                        bayerDrizzleAlgo = AstroPixelProcessor.demosaicAlgorithms[0];
                    }

                    String bayerDrizzleForceCFA;
                    if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                        bayerDrizzleForceCFA = "Force CFA enabled: forcing Bayer CFA processing";
                    }else{
                        bayerDrizzleForceCFA = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
                    }

                    debayeringEffectiveCalc = logPrefix + " "+bayerDrizzleForceCFA+System.lineSeparator() +
                                              logPrefix + " NOT demosaicing (Bayer Drizzle)"+System.lineSeparator() +
                                              logPrefix + " demosaic algorithm: "+bayerDrizzleAlgo+System.lineSeparator() +
                                              logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
                }
            }

            // With rejection filter entry 0 only the filter name is logged; any other filter adds
            // LNC rejection, both kappas, diffraction protection and the rejection-map flag.
            String outlierString = null;
            if(rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                outlierString = logPrefix + " outlier rejection filter: "+rejectionFilter+System.lineSeparator();
            }else{
                String protection = protectH;

                // The protection text "0" is shown as "none", the same value that "none" gives
                // diffractionProtection.
                if(protection.equals("0")){
                    protection = "none";
                }

                outlierString = logPrefix + " outlier rejection local normalization: " + this.lncRejection + System.lineSeparator() +
                        logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator() +
                        logPrefix + " outlier rejection kappa low: " + kappaLow + System.lineSeparator() +
                        logPrefix + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() +
                        logPrefix + " outlier rejection diffraction protection: " + protection + System.lineSeparator() +
                        logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            // With LNC on, the degree and iteration count are logged as well; with it off only the
            // flag is.
            String minorMetadata11 = null;
            if(this.localNormalization){ //use local normalization
                minorMetadata11 = logPrefix + " use Local Normalization Correction: "+this.localNormalization+System.lineSeparator()+
                                  logPrefix + " Local Normalization Correction degree: "+this.lncDegree+System.lineSeparator()+
                                  logPrefix + " Local Normalization Correction iterations: "+this.lncIterations+System.lineSeparator();

            }else{ //NOT use local normalization
                minorMetadata11 = logPrefix + " use Local Normalization Correction: "+this.localNormalization+System.lineSeparator();
            }


            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();
            // Any non-regular integration type appends a note that the given mode is forced for
            // drizzle flux conservation; the mode value itself is not changed here.
            if(!integrationType.equals(AstroPixelProcessor.integrationModes[0])){
                metadataInt = logPrefix + " integration mode: "+integrationMode+"("+integrationType+" so forcing "+integrationMode+" integration mode for flux conservation of drizzle integration)"+System.lineSeparator();
            }

            // Normalization mode and method are only logged here.
            String normString = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
            String normMethodString = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
            String metadataInt2 = logPrefix + " normalization mode: "+normString+System.lineSeparator()+
                                  logPrefix + " normalization method: "+normMethodString+System.lineSeparator();

            // Lists each frame's weight factor 1-based, so frameWeightFactors[2] = 120 logs as
            // frame 3 weight 120.
            String minorMetadata10 = null;
            if(hasFrameWeights){
                minorMetadata10 = logPrefix + " integrating with the following weights per frame: "+System.lineSeparator();
                for(int i = 0;i < frameWeightFactors.length;i++){
                    minorMetadata10 = minorMetadata10+logPrefix + " frame: "+(i+1)+" weight: "+frameWeightFactors[i]+System.lineSeparator();
                }
            }else{
                minorMetadata10 = logPrefix + " no integration weights per frame "+System.lineSeparator();
            }

            // Parts are joined in a fixed order: composition, weights, per-frame weights,
            // projection, mode, resampling, scaling, demosaic, normalization, background, frame
            // count and type, rejection, maps and LNC.
            String metadataLights = logPrefix + " starting integration task..." +System.lineSeparator()+
                                    minorMetadata+minorMetadata2+
                                    minorMetadata10+minorMetadata3+metadataInt+minorMetadata7+scalingMetadata+
                                    debayeringEffectiveCalc+metadataInt2+minorMetadata4+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+
                                    logPrefix + " frame type: "+this.baseName+System.lineSeparator()+
                                    outlierString+logPrefix + " create weight map (MBB and/or Drizzle): "+this.createWeightMap+System.lineSeparator()+
                                    logPrefix + " create normalization map: "+this.createNormalizationMap+System.lineSeparator()+
                                    minorMetadata11;

            metadataString = metadataLights;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[1])){ //FLATS INTEGRATION

            // Flats use the passed kappas and filter, fixed regular normalization mode, the flat
            // normalization and blur selections, and resampling logged as not applicable.
            String metadataFlats = null;
            float kappaLow2 = this.kappaLow;
            float kappaHigh2 = this.kappaHigh;
            String rejectionFilter2 = this.rejectionFilter;

            String blurMethod = AstroPixelProcessor.flatBlurComboBox.getItemAt(AstroPixelProcessor.flatBlurComboBox.getSelectedIndex());
            String flatNormalizationMethod =  AstroPixelProcessor.flatNormalizationMethodComboBox.getItemAt(AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedIndex());
            String metadataInt2 = logPrefix + " normalization mode: regular"+System.lineSeparator()+
                    logPrefix + " normalization method: "+flatNormalizationMethod+System.lineSeparator()+
                    logPrefix + " blur method: "+blurMethod+System.lineSeparator();

            // Kappas and the rejection-map flag are only logged when a filter other than entry 0
            // is chosen.
            if(rejectionFilter2.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator();
            }else{
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa low : "+kappaLow2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa high: "+kappaHigh2+System.lineSeparator()+
                        logPrefix + " create rejection map: "+createRejectionMap+System.lineSeparator();
            }

            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();

            String minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable"+System.lineSeparator();

            // Flats log the CFA settings with a note that no demosaicing happens on calibration
            // data.
            String pattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;

            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing Bayer CFA processing of frames";
            }else{
                forceCFA = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                      logPrefix + " NOT demosaicing (calibration on CFA pixels)"+System.lineSeparator() +
                                      logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                      logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();

            // Flats summary order: mode, resampling, CFA handling, normalization and blur, frame
            // count, frame type, rejection.
            String metadataBiases = logPrefix + " starting integration task..."+System.lineSeparator()+
                                     metadataInt+minorMetadata7+debayeringEffectiveCalc+metadataInt2+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataBiases;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[2])){ //DARKS INTEGRATION

            // Darks follow the flat layout without the normalization and blur lines.
            String metadataFlats = null;
            float kappaLow2 = this.kappaLow;
            float kappaHigh2 = this.kappaHigh;
            String rejectionFilter2 = this.rejectionFilter;

            String metadataDarks = null;

            // Same rejection text rule as flats: kappas only with a filter other than entry 0.
            if(rejectionFilter2.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator();
            }else{
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa low : "+kappaLow2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa high: "+kappaHigh2+System.lineSeparator()+
                        logPrefix + " create rejection map: "+createRejectionMap+System.lineSeparator();
            }

            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();

            String minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable"+System.lineSeparator();

            String pattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;

            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing Bayer CFA processing of frames";
            }else{
                forceCFA = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                      logPrefix + " NOT demosaicing (calibration on CFA pixels)"+System.lineSeparator() +
                                      logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                      logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();

            // Darks summary order: mode, resampling, CFA handling, frame count, frame type,
            // rejection.
            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[3])){ //BIASES INTEGRATION

            // Bias summary built exactly like the dark summary.
            String metadataFlats = null;
            float kappaLow2 = this.kappaLow;
            float kappaHigh2 = this.kappaHigh;
            String rejectionFilter2 = this.rejectionFilter;

            String metadataDarks = null;

            if(rejectionFilter2.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator();
            }else{
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa low : "+kappaLow2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa high: "+kappaHigh2+System.lineSeparator()+
                        logPrefix + " create rejection map: "+createRejectionMap+System.lineSeparator();
            }
            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();

            String minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable"+System.lineSeparator();

            String pattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;
            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing Bayer CFA processing of frames";
            }else{
                forceCFA = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                      logPrefix + " NOT demosaicing (calibration on CFA pixels)"+System.lineSeparator() +
                                      logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                      logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();

            // Same concatenation order as darks.
            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[11])){ //DARKFLATS INTEGRATION

            // Dark-flat summary, same layout as darks and biases.
            String metadataFlats = null;
            float kappaLow2 = this.kappaLow;
            float kappaHigh2 = this.kappaHigh;
            String rejectionFilter2 = this.rejectionFilter;

            String metadataDarks = null;

            if(rejectionFilter2.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator();
            }else{
                metadataFlats = logPrefix + " outlier rejection filter: "+rejectionFilter2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa low : "+kappaLow2+System.lineSeparator()+
                        logPrefix + " outlier rejection kappa high: "+kappaHigh2+System.lineSeparator()+
                        logPrefix + " create rejection map: "+createRejectionMap+System.lineSeparator();
            }
            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();

            String minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable"+System.lineSeparator();

            String pattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;
            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing Bayer CFA processing of frames";
            }else{
                forceCFA = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                      logPrefix + " NOT demosaicing (calibration on CFA pixels)"+System.lineSeparator() +
                                      logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                      logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();

            // Same concatenation order as darks and biases.
            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;
        }


        // The same text goes to the in-app console and to the progress monitor's console.
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(metadataString);
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, metadataString, null, 0, 0);
    }


	/**
	 * Runs the whole integration and returns the output array (the last loaded frame's, or a fresh
	 * one on resume) with slot 1 holding the result image, 27 the LNC result, 15 indexMap and 48
	 * fluxFactor; null on cancel or interrupt. It reads frame 1 or resume data, sizes buffers,
	 * creates mappers, then takes one of three sample-type branches (byte; int, float or double;
	 * 16-bit) that store frames, run LNC and LNC rejection, and integrate block by block. Progress
	 * goes 1, up to 25 while loading, 98 after integration, 100 at the end.
	 */
	protected Object[] runIntegration() {

		// Checked before any work so a worker cancelled while queued does nothing; both cancel
		// helpers do nothing for null arrays.
		if (this.isCancelled()) {
			cancelWorkers();
			cancelTasks();
			return null;
		}

		setProgress(1);

		Object[] output = null;

		// Clears the shared geometry left by any previous run before it is read again.
		imageWidth = 0;
		height = 0;
		pixelCount = 0;
		bandCount = 0;
		sampleCount = 0;

		int dataType = 0;
		maxPixelValue = 0.0;
		indexMap = null;

		// The read-ahead limits grow in steps with the maximum heap setting, and memLowLim is
		// always half of memHiLim; a heap value of 8000 gives 1,073,741,823 and 536,870,911.
		long memHiLim, memLowLim;

		if (AstroPixelProcessor.maxHeapMemory < 4000.0) {
			memHiLim = 268435455L;
			memLowLim = 268435455L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 4000.0 && AstroPixelProcessor.maxHeapMemory < 5000.0) {
			memHiLim = 536870911L;
			memLowLim = 536870911L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 5000.0 && AstroPixelProcessor.maxHeapMemory < 6000.0) {
			memHiLim = 671088639L;
			memLowLim = 671088639L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 6000.0 && AstroPixelProcessor.maxHeapMemory < 7000.0) {
			memHiLim = 805306367L;
			memLowLim = 805306367L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 7000.0 && AstroPixelProcessor.maxHeapMemory < 8000.0) {
			memHiLim = 939524095L;
			memLowLim = 939524095L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 8000.0 && AstroPixelProcessor.maxHeapMemory < 10000.0) {
			memHiLim = 1073741823L;
			memLowLim = 1073741823L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 10000.0 && AstroPixelProcessor.maxHeapMemory < 14000.0) {
			memHiLim = 1610612735L;
			memLowLim = 1610612735L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 14000.0 && AstroPixelProcessor.maxHeapMemory < 20000.0) {
			memHiLim = 2147483647L;
			memLowLim = 2147483647L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 20000.0 && AstroPixelProcessor.maxHeapMemory < 30000.0) {
			memHiLim = 2684354558L;
			memLowLim = 2684354558L/2;
		} else if (AstroPixelProcessor.maxHeapMemory >= 30000.0 && AstroPixelProcessor.maxHeapMemory < 40000.0) {
			memHiLim = 3221225470L;
			memLowLim = 3221225470L/2;
		} else {
			memHiLim = 4294967294L;
			memLowLim = 4294967294L/2;
		}

		// 512 MiB (536,870,912) as a start value; both the fresh and resumed paths replace it with
		// a quarter of the memory budget minus one frame.
		long memBuffer = 512*1024*1024; // buffer size in BYTES
		// True when frame 1 has no per-pixel weights (output[10] null) or the resume data says
		// none are used; then no weights mapper is made and no weights are written.
		boolean skipPixelWeights = false;
		// Frames are counted 1-based; the count stays 1 until the loading loop, so the frameNumber
		// == 1 setup blocks below run on every path.
		int frameNumber = 1;
		// At most one of these is set; with neither, each frame is loaded only when its turn
		// comes.
		boolean prefetchTwo = false;
		boolean prefetchFour = false;

		// fill result container
		if (resumeData == null) {
			// Each status line goes to the console and is mirrored to the progress monitor.
			ConsolePanel.writeLine(logPrefix + " loading 1st frame");
			if (baseName.equals(AstroPixelProcessor.frameTypes[0])) IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " loading frames of integration" + integrationSuffix + " ...", null, 0, 0);
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loading 1st frame", null, 0, 0);

			// Frame 1 is loaded alone first because its image fixes the geometry, sample type and
			// memory plan for everything else.
			try {
				// The static single-thread executor runs loaders one at a time in submit order,
				// shared by all workers of this class.
				executor.submit(frameLoaders[0]);
				// Polls every millisecond instead of blocking in get(), so a cancel is noticed
				// while the frame is still loading.
				while (!frameLoaders[0].isDone()) {
					if (this.isCancelled()) {
						cancelWorkers();
						cancelTasks();
						return null;
					}
					Thread.sleep(1);
				}
				// The loader's Object[] holds the frame as a BufferedImage in slot 1; slot 10
				// carries per-pixel weights, 15 the index map and 42 dark scale factors.
				output = (Object[]) frameLoaders[0].get();

				// Dark scale factors from slot 42 are written back to the matching frame
				// entry, matched by path string. A null slot stores null.
				if (frameLoaders[0].isDarkScalingEnabled()) {
					double[] par = null;
					if (output[42] != null) {
						par = (double[]) output[42];
					}
					// The frame file is compared with each calibration entry's path string; the
					// first equal entry gets the factors in column 10, and a frame with no
					// matching entry changes nothing.
					File frameFile = frameLoaders[0].getFrameFile();
					int entryCount = IntegrationController.calibrationDetails.length;
					for (int entry = 0; entry < entryCount; entry++) {
						File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
						if (frameFile.toString().equals(entryFile.toString())) {
							IntegrationController.calibrationDetails[entry][10] = par;
							break;
						}
					}
				}

				// Drops the loader so cancelWorkers skips it and its data can be collected.
				frameLoaders[0] = null;
				System.gc();

			} catch (InterruptedException ignore) {
				// Every failure becomes a cancel and the check below returns null; an
				// ExecutionException also shows an error dialog naming the loader type.
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
				cancel(true);
			} catch (CancellationException ignore) {
				cancel(true);
			}

			if (this.isCancelled()) {
				cancelWorkers();
				cancelTasks();
				return null;
			}
			ConsolePanel.writeLine(logPrefix + " got frame details, setting up integration task...");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " got frame details, setting up integration task...", null, 0, 0);

			// frameNumber is still 1, so this block always runs on the fresh path.
			if (frameNumber == 1) {
				// image attributes
				imageWidth = ((BufferedImage)output[1]).getWidth();
				// All geometry comes from slot 1's raster; every later frame is copied with these
				// dimensions.
				height = ((BufferedImage)output[1]).getHeight();
				pixelCount = imageWidth*height;
				bandCount = ((BufferedImage)output[1]).getRaster().getNumBands();
				// Raw DataBuffer type code, e.g. TYPE_USHORT for 16-bit frames; it decides the
				// frame size, the mapper type and the integration branch.
				dataType = ((BufferedImage)output[1]).getRaster().getDataBuffer().getDataType();
				sampleCount = pixelCount*bandCount;

				// raster properties
				bandIndices = new int[bandCount];
				// Band offsets 0, 1, 2, ... give the plain interleaved order used by every raster
				// built here.
				for (int band = 0; band < bandCount; band++) {
					bandIndices[band] = band;
				}
				colorSpace = ((BufferedImage)output[1]).getColorModel().getColorSpace();
				hasAlpha = ((BufferedImage)output[1]).getColorModel().hasAlpha();
				alphaPremultiplied = ((BufferedImage)output[1]).getColorModel().isAlphaPremultiplied();
				transparency = ((BufferedImage)output[1]).getColorModel().getTransparency();
				// Uses the frame's colour space and alpha settings but the data type read above.
				colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, dataType);

				indexMap = (int[]) output[15];
				// maxPixelValue is derived from the whole loader output of frame 1.
				maxPixelValue = StatisticsUtils.maxPixelValue(output);

				// get frame size in bytes
				if (dataType == DataBuffer.TYPE_BYTE) frameSizeBytes = sampleCount;
				else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) frameSizeBytes = sampleCount * 2L;
				else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) frameSizeBytes = sampleCount * 4L;
				else if (dataType == DataBuffer.TYPE_DOUBLE) frameSizeBytes = sampleCount * 8L;
				else frameSizeBytes = sampleCount * 8L;

				// Double frames are stacked by the float branch below: the file mapper, the colour
				// model and the result take the float type.
				if (dataType == DataBuffer.TYPE_DOUBLE) {
					// frameSizeBytes was already counted at 8 bytes per sample for doubles, so the
					// memory plan keeps the larger size although floats are stored.
					dataType = DataBuffer.TYPE_FLOAT;
					colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, dataType);
				}

				// Example: 6000 x 4000 x 3 16-bit samples give 144,000,000 bytes, left as is;
				// anything under 1,048,576 bytes is raised to that.
				if (frameSizeBytes < 1024*1024) frameSizeBytes = 1024*1024;

				// number of frames loaded ahead
				if (frameSizeBytes < memLowLim) {
					// Below memLowLim the current frame plus three ahead are in flight; strictly
					// between the limits one frame is loaded ahead; otherwise frames load one at a
					// time. Example: 144,000,000 bytes with a heap setting of 8000 (low limit
					// 536,870,911) selects this branch.
					prefetchFour = true;
					prefetchTwo = false;
				} else if (frameSizeBytes > memLowLim && frameSizeBytes < memHiLim) {
					prefetchFour = false;
					prefetchTwo = true;
				} else {
					prefetchTwo = false;
					prefetchFour = false;
				}

				// A quarter of the memory budget minus one frame is what the block buffers may
				// use; when one frame exceeds that quarter memBuffer goes negative and the block
				// size later falls to its floor of threadCount*4096 values.
				memBuffer = (long)(0.25*AstroPixelProcessor.memoryBudget) - frameSizeBytes;
				// Frame 1 decides for the whole run whether per-pixel weights are stored.
				skipPixelWeights = ((byte[][][])output[10] != null) ? false : true;
			}

			// Handshake: publish that frame details are ready, then wait until setupConfirmed
			// becomes true from outside; apart from that only a cancel ends the wait.
			frameInfoReady = true;
			setupConfirmed = false;
			// wait until the setup has been confirmed
			while (!setupConfirmed) {
				// An interrupted sleep cancels the worker, and the check below then leaves with
				// null.
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
					cancel(true);
				}
				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}
			}

		} else {
			// Resume slots: 9 to 12 geometry, 1 data type, 13 to 17 colour data, 8 index map, 18
			// maxPixelValue, 19 frame weights, 20 frame centres, 4 whether pixel weights are used.
			imageWidth = (Integer) resumeData[9];
			height = (Integer) resumeData[10];
			pixelCount = (Integer) resumeData[11];
			bandCount = (Integer) resumeData[12];
			// sampleCount is recomputed from the stored pixel and band counts rather than stored
			// itself.
			sampleCount = pixelCount*bandCount;

			// raster properties
			bandIndices = new int[bandCount];
			// Same identity band order as on the fresh path.
			for (int band = 0; band < bandCount; band++) {
				bandIndices[band] = band;
			}

			// The stored type is used as given; no double-to-float switch happens on this path.
			dataType = (Integer) resumeData[1];
			colorSpace = (ColorSpace) resumeData[13];
			hasAlpha = (Boolean) resumeData[14];
			alphaPremultiplied = (Boolean) resumeData[15];
			transparency = (Integer) resumeData[16];
			colorModel = (ColorModel) resumeData[17];

			// The stored index map is returned unchanged in output[15] at the end.
			indexMap = (int[]) resumeData[8];
			maxPixelValue = (Double) resumeData[18];

			// A stored null turns weighting off even if the constructor received
			// frameWeightFactors.
			if (resumeData[19] == null) {
				frameWeightFactors = null;
				hasFrameWeights = false;
			} else {
				frameWeightFactors = (short[]) resumeData[19];
				hasFrameWeights = true;
			}

			// May be null; a fresh [frameCount][3] array then replaces it before LNC.
			frameCenters = (double[][]) resumeData[20];

			// get frame size in bytes
			if (dataType == DataBuffer.TYPE_BYTE) frameSizeBytes = sampleCount;
			else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) frameSizeBytes = sampleCount * 2L;
			else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) frameSizeBytes = sampleCount * 4L;
			else if (dataType == DataBuffer.TYPE_DOUBLE) frameSizeBytes = sampleCount * 8L;
			else frameSizeBytes = sampleCount * 8L;

			// Same 1 MiB floor as the fresh path.
			if (frameSizeBytes < 1024*1024) frameSizeBytes = 1024*1024;

			// Same budget rule as the fresh path: a quarter of the memory budget minus one frame.
			memBuffer = (long)(0.25*AstroPixelProcessor.memoryBudget) - frameSizeBytes;

			// true keeps per-pixel weights in use, false skips them for the whole run.
			if ((Boolean) resumeData[4]) skipPixelWeights = false;
			else skipPixelWeights = true;

			// Blank array of 51 slots; only slot 1 (when LNC or LNC rejection is on) and the slots
			// filled at the end are set.
			output = new Object[51];

			// create empty BufferedImage to indicate that no frames have to be loaded for integration
			if (localNormalization || lncRejection) {
				// Gives the LNC workers a frame-shaped, all-zero image with the stored geometry
				// and type, built only when LNC or LNC rejection will run.
				if (dataType == DataBuffer.TYPE_BYTE) {
					byte[] data = new byte[sampleCount];
					DataBufferByte db = new DataBufferByte(data, sampleCount);
					// Interleaved layout with pixel stride bandCount and scanline stride
					// imageWidth*bandCount, so sample (x, y, b) sits at (y*imageWidth +
					// x)*bandCount + b.
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				} else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
					short[] data = new short[sampleCount];
					DataBufferUShort db = new DataBufferUShort(data, sampleCount);
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				} else if (dataType == DataBuffer.TYPE_INT) {
					int[] data = new int[sampleCount];
					DataBufferInt db = new DataBufferInt(data, sampleCount);
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				} else if (dataType == DataBuffer.TYPE_FLOAT) {
					float[] data = new float[sampleCount];
					DataBufferFloat db = new DataBufferFloat(data, sampleCount);
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				} else if (dataType == DataBuffer.TYPE_DOUBLE) {
					double[] data = new double[sampleCount];
					DataBufferDouble db = new DataBufferDouble(data, sampleCount);
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				} else {
					// Any other type code gets a float raster.
					float[] data = new float[sampleCount];
					DataBufferFloat db = new DataBufferFloat(data, sampleCount);
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					output[1] = new BufferedImage(colorModel, raster, false, new Properties());
				}
			}
		}

		if (this.isCancelled()) {
			cancelWorkers();
			cancelTasks();
			return null;
		}

		// declare integration buffers

		int threadCount = AstroPixelProcessor.threadCount;
		// Block sizing starts from 65,536 values per block before the memory limits are applied.
		long targetValues = 65536L;
		long availableBuffer = memBuffer;
		// Bytes for framePixels plus fitData (4 bytes per sample for types up to TYPE_FLOAT, 8
		// above), plus frameWeights plus integratedWeights at 2 bytes when weights exist; hence
		// the factor 2.
		long memLims; // [bytes]
		long blockValues;

		if (frameWeightFactors != null) {
			if (dataType <= DataBuffer.TYPE_FLOAT) {
				// Example: 20 weighted frames need 2*(80+40)*65,536 = 15,728,640 bytes; if
				// memBuffer is smaller, the block shrinks in proportion.
				memLims = 2L*(frameCount*4L + frameCount*2L)*targetValues;
				if (memLims > availableBuffer) memLims = availableBuffer;
				// Divides the capped budget by the per-value cost: a budget of 7,864,320 bytes
				// with the same 20 frames gives 32,768 values.
				blockValues = memLims/(2L*(frameCount*4L + frameCount*2L));
			} else {
				memLims = 2L*(frameCount*8L + frameCount*2L)*targetValues;
				if (memLims > availableBuffer) memLims = availableBuffer;
				blockValues = memLims/(2L*(frameCount*8L + frameCount*2L));
			}
		} else if (dataType <= DataBuffer.TYPE_FLOAT) {
			// Example: 20 unweighted frames need 2*80*65,536 = 10,485,760 bytes for 65,536 values.
			memLims = 2L*(frameCount*4L)*targetValues;
			if (memLims > availableBuffer) memLims = availableBuffer;
			blockValues = memLims/(2L*(frameCount*4L));
		} else {
			memLims = 2L*(frameCount*8L)*targetValues;
			if (memLims > availableBuffer) memLims = availableBuffer;
			blockValues = memLims/(2L*(frameCount*8L));
		}
		// Never more values than pixels, never more than 4,194,304, and never fewer than
		// threadCount*4096; the floor is applied last, so a small image gets a block larger than
		// pixelCount.
		if (blockValues > pixelCount) blockValues = pixelCount;
		if (blockValues > 4194304L) blockValues = 4194304L;
		if (blockValues < threadCount*4*1024) blockValues = threadCount*4*1024;
		// Rounds down to a multiple of threadCount*4096 and splits evenly: 8 threads and 65,536
		// values give 2 units, 65,536 values and 8,192 per thread. A 10,000-pixel image hits the
		// floor of 32,768 values, 4,096 per thread.
		int valuesPerThread = (int) (blockValues/(threadCount*4*1024)*(threadCount*4*1024))/threadCount;
		// readBufferSize becomes the block size for the mappers, the reader buffers and each map
		// row, and is always a multiple of threadCount.
		int readBufferSize = valuesPerThread*threadCount;

		// Kilobyte figures are rounded: a 65,536-value buffer logs 64 and a budget of 10,485,760
		// bytes logs 10,240.
		String bufferInfo = logPrefix + " using read buffer of " + (int)Math.round(readBufferSize/1024.0) + " KiloBytes" + System.lineSeparator()
				+ logPrefix + " integration buffer consumes " + (int)Math.round(memLims/1024.0) + " KiloBytes of RAM memory";

		// The read-ahead note only applies when frames are loaded.
		if (resumeData == null) {
			if (prefetchFour) bufferInfo += System.lineSeparator() + logPrefix + " loading 4 frames while writing them to file mapper...";
			else if (prefetchTwo) bufferInfo += System.lineSeparator() + logPrefix + " loading 2 frames while writing them to file mapper...";
			else bufferInfo += System.lineSeparator() + logPrefix + " loading 1 frame at a time and writing it to the file mapper...";
		}

		// Logged both to the console and to the progress monitor.
		ConsolePanel.writeLine(bufferInfo);
		IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , bufferInfo, null, 0, 0);

	//---- Setup integration Buffers/File Mappers ----

		if (frameNumber == 1) {

			// Frame mapper for frameCount slots of sampleCount samples in the stored type, named
			// from the frame type and suffix; readBufferSize is passed as its buffer size.
			integrationMap = new MemoryFileMapper(baseName + integrationSuffix, frameCount, sampleCount, dataType, readBufferSize, this.directMode, integrationSlots);
			// ready false shows a warning dialog and cancels, and the run ends at the cancel check
			// inside.
			if (!integrationMap.ready) {
				WarningDialog wd = new WarningDialog();
				JTextArea textArea = new JTextArea();
				textArea.append("The file system is set to Read-Only or" + System.lineSeparator());
				textArea.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
				textArea.append(System.lineSeparator());
				textArea.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
				textArea.append("Or inform the security manager that file mapping should be allowed");
				wd.showWarning(textArea);

				wd = null;
				textArea = null;

				cancel(true);

				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}
			}

			ConsolePanel.writeLine(logPrefix + " created memory to file mapper for main integration task");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " created memory to file mapper for main integration task", null, 0, 0);

			// The weights mapper exists only when frame weights are given and per-pixel weights
			// are in use; it stores shorts, one slot per frame like the frame mapper.
			if (frameWeightFactors != null & !skipPixelWeights) {

				String str = baseName + "-weights";
				// Named from the frame type plus "-weights" and the suffix, so it does not collide
				// with the frame mapper.
				secondaryWorkspace = new MemoryFileMapper(str + integrationSuffix, frameCount, sampleCount, DataBuffer.TYPE_USHORT, readBufferSize, weightsDirectMode, extraOptions);
				if (!secondaryWorkspace.ready) {
					WarningDialog wd = new WarningDialog();
					JTextArea textArea = new JTextArea();
					textArea.append("The file system is set to Read-Only or" + System.lineSeparator());
					textArea.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
					textArea.append(System.lineSeparator());
					textArea.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
					textArea.append("Or inform the security manager that file mapping should be allowed");
					wd.showWarning(textArea);

					wd = null;
					textArea = null;

					cancel(true);

					if (this.isCancelled()) {
						cancelWorkers();
						cancelTasks();
						return null;
					}
				}

				ConsolePanel.writeLine(logPrefix + " created memory to file mapper for integration with weights per pixel");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " created memory to file mapper for integration with weights per pixel", null, 0, 0);
			}
		}

		if (this.isCancelled()) {
			cancelWorkers();
			cancelTasks();
			return null;
		}

		byte[] rejectionMapRow = null;
		byte[] weightMapRow = null;
		float[] normalizationMapRow = null;

		// Always allocated here unless resume data supplied centres, although only LNC fills and
		// reads them.
		if (resumeData == null || frameCenters == null) frameCenters = new double[frameCount][3];

		// Stays null unless the LNC worker runs; it ends up in output[27].
		Object[] lncResult = null;

		// Rejection map: one byte per sample, written one block at a time from rejectionMapRow,
		// which is interleaved like the result (readBufferSize pixels times bandCount).
		if (createRejectionMap) {

			// close previous file mapper
			if (rejectionMap != null) {
				// The previous run's map is closed before its static reference is replaced.
				rejectionMap.close();
				rejectionMap = null;
			}

			// A single-slot mapper of sampleCount bytes, not in direct mode.
			rejectionMap = new MemoryFileMapper("rejectionMap", 1, sampleCount, DataBuffer.TYPE_BYTE, readBufferSize, false, null);
			// One row covers a whole block for all bands.
			rejectionMapRow = new byte[readBufferSize * bandCount];

			ConsolePanel.writeLine(logPrefix + " created memory to file mapper for rejection map");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " created memory to file mapper for rejection map", null, 0, 0);
		}

		if (createWeightMap) {

			// close previous file mapper
			if (weightMap != null) {
				weightMap.close();
				weightMap = null;
			}

			// The weight map is also one byte per sample; its values pass through scaleToByte.
			weightMap = new MemoryFileMapper("weightMap", 1, sampleCount, DataBuffer.TYPE_BYTE, readBufferSize, false, null);
			weightMapRow = new byte[readBufferSize * bandCount];

			ConsolePanel.writeLine(logPrefix + " created memory to file mapper for drizzle/MBB weight map");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " created memory to file mapper for drizzle/MBB weight map", null, 0, 0);
		}

		if (createNormalizationMap) {

			// close previous file mapper
			if (normalizationMap != null) {
				normalizationMap.close();
				normalizationMap = null;
			}

			// The normalization map keeps full floats and is written with writeFloats.
			normalizationMap = new MemoryFileMapper("normalizationMap", 1, sampleCount, DataBuffer.TYPE_FLOAT, readBufferSize, false, null);
			normalizationMapRow = new float[readBufferSize * bandCount];

			ConsolePanel.writeLine(logPrefix + " created memory to file mapper for normalization map");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " created memory to file mapper for normalization map", null, 0, 0);
		}

		// Byte branch: samples are stored as bytes, and the result is 8-bit, or 16-bit scaled by
		// 256 with higher precision.
		if (dataType == DataBuffer.TYPE_BYTE) {
			frameTasks = new IntegrationBlockTask[threadCount];

			// Scratch shape depends on weighting: weighted tasks get [frame][2] pairs per thread,
			// unweighted ones flat per-frame rows.
			if (hasFrameWeights) {
				channelData = new float[threadCount][frameCount][2];
				pixelStacksB = new float[threadCount][][];
				outputData = new float[threadCount][frameCount][2];
				pixelStacksD = new float[threadCount][frameCount][2];
			} else {
				// Unweighted per-thread rows, one float per frame.
				pixelValues = new float[threadCount][frameCount];
				buffer = new float[threadCount][];
				columnWeights = new float[threadCount][frameCount];
				rowWeights = new float[threadCount][frameCount];
			}

			// samples width per thread: the value slice, plus one for rejection, one for the
			// weight map only with frame weights, and one for normalization. Rejection plus
			// normalization without weights gives 3*valuesPerThread.
			if (!createRejectionMap) {
				if (hasFrameWeights) {
					if (!createWeightMap) {
						if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread];
						} else {
							samples = new float[threadCount][2*valuesPerThread];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*2];
					} else {
						samples = new float[threadCount][valuesPerThread*3];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread];
				} else {
					samples = new float[threadCount][2*valuesPerThread];
				}
			} else if (hasFrameWeights) {
				if (!createWeightMap) {
					if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*2];
					} else {
						samples = new float[threadCount][valuesPerThread*3];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread*3];
				} else {
					// All four slices: values, rejection, weight and normalization.
					samples = new float[threadCount][valuesPerThread*4];
				}
			} else if (!createNormalizationMap) {
				samples = new float[threadCount][valuesPerThread*2];
			} else {
				samples = new float[threadCount][valuesPerThread*3];
			}

			// channel frames
			if (resumeData == null) {
				// Fresh run only; a resumed run skips loading and writing entirely.
				byte[] frameRow = null;
				short[] frameWeightRow = null;
				// Continues from frame 1, whose data is still in output from the setup step, so
				// its pass only starts the read-ahead before writing.
				for (; frameNumber <= frameCount; frameNumber++) {

					// The chosen read-ahead mode stays fixed for all frames.
					if (prefetchFour) {
						// Read-ahead of three: frame 1 submits loaders 1 to 3 (frames 2 to 4);
						// frame n submits loader n+2 and waits for loader n-1. With 5 frames,
						// frame 2 submits loader 4 and frame 3 submits nothing; the bound checks
						// keep indexes below frameCount.
						if (frameNumber == 1) {
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							if (frameNumber+1 < frameCount) executor.submit(frameLoaders[frameNumber + 1]);
							if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
						} else {
							if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
							try {
								// Same millisecond polling as for frame 1 so a cancel is seen
								// during the load.
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								// output now points at this frame's loader result.
								output = (Object[]) frameLoaders[frameNumber-1].get();

								// Dark scale factors are written back exactly as for frame 1.
								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								// Drops the consumed loader so cancelWorkers skips it.
								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}
					} else if (prefetchTwo) {
						// Read-ahead of one: frame 1 submits loader 1; frame n submits loader n
						// (frame n+1) before waiting for loader n-1.
						if (frameNumber == 1) {
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
						} else {
							// The bound check stops the last frame from submitting past the array.
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							try {
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								output = (Object[]) frameLoaders[frameNumber-1].get();

								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}
					} else if (frameNumber != 1) {
						// No read-ahead: the loader for this frame is submitted and waited for.
						try {
							// The bound always holds inside the loop, so this frame's loader is
							// always submitted.
							if (frameNumber <= frameCount) executor.submit(frameLoaders[frameNumber-1]);
							while (!frameLoaders[frameNumber-1].isDone()) {
								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}
								Thread.sleep(1);
							}

							output = (Object[]) frameLoaders[frameNumber-1].get();

							if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
								double[] par = null;
								if (output[42] != null) {
									par = (double[]) output[42];
								}
								File frameFile = frameLoaders[frameNumber-1].getFrameFile();
								int entryCount = IntegrationController.calibrationDetails.length;
								for (int entry = 0; entry < entryCount; entry++) {
									File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
									if (frameFile.toString().equals(entryFile.toString())) {
										IntegrationController.calibrationDetails[entry][10] = par;
										break;
									}
								}
							}

							frameLoaders[frameNumber-1] = null;

							ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

							System.gc();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}
					}

					// Frame centres are only gathered when LNC is on.
					if (localNormalization) {
						// Centre of this frame's positive area, taken before its image is
						// released.
						frameCenters[frameNumber-1] = getFrameCenter(output);
						ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
					}

					if (this.isCancelled()) {
						cancelWorkers();
						cancelTasks();
						return null;
					}

					// The row buffer is created once, on the first pass.
					if (frameNumber == 1) {
						// One band plane reused for every band and frame; the copy walks frame 1's
						// width and height, so a smaller frame makes getSample throw
						// ArrayIndexOutOfBoundsException, which reaches the dialog below.
						frameRow = new byte[pixelCount];
					}

					// write frame to file
					try {
						// Band-major copy: each band is gathered into one plane and written before
						// the next band.
						for (int band = 0; band < bandCount; band++) {
							for (int y = 0; y < height; y++) {
								int rowStart = y * imageWidth;
								for (int x = 0; x < imageWidth; x++) {
									// getSample returns an int and the cast keeps the low 8 bits,
									// so 200 is stored as 0xC8 (byte -56).
									frameRow[x+rowStart] = (byte) ((BufferedImage)output[1]).getRaster().getSample(x, y, band);
								}
							}

							// Band b of this frame goes at offset b*pixelCount in slot
							// frameNumber-1, so each slot holds its bands as consecutive planes.
							integrationMap.writeBytes(band * pixelCount, frameRow, frameNumber - 1);

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}
						}

						ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);

						// write weights to file
						if (frameWeightFactors != null) {
							// Slot 10 holds per-pixel weights as [band][y][x] bytes.
							byte[][][] pixelWeights = (byte[][][]) output[10];

							// Both operands are evaluated; frames without weight data are skipped
							// even when weighting is on.
							if (pixelWeights != null & !skipPixelWeights) {

								// Allocated on frame 1 only; when frame 1 has no weights
								// skipPixelWeights is true and this block never runs.
								if (frameNumber == 1) {
									frameWeightRow = new short[pixelCount];
								}

								for (int band = 0; band < bandCount; band++) {
									for (int y = 0; y < height; y++) {
										int rowStart = y*imageWidth;
										for (int x = 0; x < imageWidth; x++) {
											// Each byte weight times the frame factor, cast to
											// short: 100 * 200 = 20,000; products above 32,767
											// wrap around.
											frameWeightRow[x+rowStart] = (short)(pixelWeights[band][y][x]*frameWeightFactors[frameNumber-1]);
										}
									}

									// Same offset scheme as the frame data, so the weight for
									// (frame, band, pixel) lines up with its sample.
									secondaryWorkspace.writeShorts(band*pixelCount, frameWeightRow, frameNumber - 1);

									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
								}

								ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
							}
						}
					} catch (ArrayIndexOutOfBoundsException ignore) {
						// Any index error during the copy is reported as mismatched dimensions and
						// cancels the run.
						String dialogTitle = "Frames can't be integrated";
						String dialogMessage = "These frames don't have the same image dimensions," + System.lineSeparator()
								+ "so these frames can't and shouldn't be integrated." + System.lineSeparator()
								+ System.lineSeparator() + "APP will cancel this integration task...";
						JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, dialogMessage, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
						cancel(true);
					}

					// After a cancel from the dialog above, the method returns at once.
					if (this.isCancelled()) {
						return null;
					}

					// update progress bar
					setProgress((int) ((double) frameNumber/frameCount*24.0+1.0));

					// Every frame's image is dropped except the last, whose output array stays as
					// the one the LNC workers receive and that carries the result.
					if (frameNumber < frameCount) {
						output[1] = null;
						output = null;
					}
				}

				// All loaders have been consumed at this point.
				frameLoaders = null;
				System.gc();
			}

			if (this.isCancelled()) {
				cancelWorkers();
				cancelTasks();
				return null;
			}

			// Loading moved progress by frameNumber/frameCount*24+1, so frame 10 of 20 gives 13
			// and the last frame 25; this pins 25 also for resumed runs that skipped loading.
			setProgress(25);

		// ---- Local Normalization Correction (LNC) ----

			if (localNormalization) {

				// Progress turns indeterminate while LNC runs, since the worker reports no steps
				// here.
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(true);
				ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);

				// get sample size, scale sample size with degree
				int minSize = matchWithFallback(frameCount, this.lncDegree, frameCenters);

				// -1 means no degree matched before the search reached the first catalog entry;
				// LNC is switched off for the rest of this run and the frame centres dropped.
				if (minSize == -1) {

					localNormalization = false;
					frameCenters = null;
					ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);

				} else {

					// The worker receives this integrator, the last output array and the centres;
					// it runs on the shared pool while this thread polls.
					LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, output, minSize, this.frameCenters);
					IntegrationController.sharedPool.submit(lncWorker);
					while (!lncWorker.isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ignore) {
						}
						// On cancel the LNC worker is cancelled too and null is returned at once.
						if (this.isCancelled()) {
							lncWorker.cancel(true);
							lncWorker = null;
							return null;
						}
					}
					lncResult = null;
					try {
						// The LNC result is only kept here; it is returned in output[27].
						lncResult = lncWorker.get();
					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
						cancel(true);
					} catch (CancellationException ignore) {
						cancel(true);
					}
					lncWorker = null;
					if (this.isCancelled()) {
						return null;
					}
				}

				IntegrationController2.progressMonitor.setIndeterminate(false);
			} // end of LNC

			// A collection is requested after LNC, before LNC rejection allocates.
			System.gc();

			// free memory
			inputs = null;

		// ---- LNC Rejection ----

			if (lncRejection) {

				// The monitor line is announced the same way for every frame type.
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(true);

				// Runs after LNC; its Object[] result becomes inputs for the block tasks.
				LncRejectionWorker lncRejectionWorker = new LncRejectionWorker(this, output);
				IntegrationController.sharedPool.submit(lncRejectionWorker);
				while (!lncRejectionWorker.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignore) {
					}
					if (this.isCancelled()) {
						lncRejectionWorker.cancel(true);
						lncRejectionWorker = null;
						return null;
					}
				}

				try {
					// A failure leaves inputs null and cancels, which the check below turns into a
					// null return.
					inputs = (Object[]) lncRejectionWorker.get();
				} catch (InterruptedException ignore) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
					cancel(true);
				} catch (CancellationException ignore) {
					cancel(true);
				}
				lncRejectionWorker = null;
				if (this.isCancelled()) {
					return null;
				}

				IntegrationController2.progressMonitor.setIndeterminate(false);
			} // end of lncRejection

			// Releases the last frame's image; output itself remains as the result carrier.
			output[1] = null;
			System.gc();

			// declare block buffer
			int blockSize = readBufferSize;
			// framePixels and frameWeights are what the readers fill; fitData and
			// integratedWeights receive the per-block copies.
			framePixels = new float[frameCount][blockSize];
			frameWeights = null;
			if (frameWeightFactors != null) {
				frameWeights = new short[frameCount][blockSize];
			}

			// Same shape as framePixels, so a copy of len values per frame always fits.
			fitData = new float[frameCount][blockSize];
			if (frameWeightFactors != null) {
				integratedWeights = new short[frameCount][blockSize];
			}

			// One slot per (block, band) plus a spare block's worth, so index taskIndex+1 stays in
			// range: 100,000 pixels in blocks of 65,536 with 3 bands give 6 slots for 6 steps.
			segmentLoaders = new IntegrationWorker2[(pixelCount/blockSize + 1) * bandCount];
			// Counts (block, band) steps from 0 in the order the loops visit them.
			int taskIndex = -1;

			if (this.isCancelled()) {
				cancelWorkers();
				cancelTasks();
				return null;
			}

			// Only light-frame runs announce the integration on the monitor line.
			if (baseName.equals(AstroPixelProcessor.frameTypes[0])) IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ", null, 0, 0);
			IntegrationController2.progressMonitor.setIndeterminate(false);

			ConsolePanel.writeLineMarkingStart(logPrefix + " starting actual integration...");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0 , logPrefix + " starting actual integration...", null, 0, 0);

		// ---- Actual Parallel Integration ----

			IntegrationBlockTask.fill(inputs, referenceValues);

			// Length and offsets reported by the current step's reader; len bounds the copy and
			// the offsets are handed to the block tasks.
			int len = 0;
			int xOff = 0;
			int yOff = 0;

			// Byte data: 8-bit result by default, 16-bit with higher precision.
			if (!higherPrecisionOutput) {

				// Interleaved result for the whole image, filled block by block and wrapped into a
				// raster at the end.
				byte[] result = new byte[sampleCount];
				float[] blockResult = null;

				// Allocated for this pass and nulled after it.
				pixelBuffer = new float[blockSize];
				weightRow = null;
				// Only when frame weights and per-pixel weights are both in use.
				if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

				// processing blocks of same size
				for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
					// blockEnd only feeds the console line; a last, partial block reports
					// pixelCount.
					int blockEnd = blockStart+blockSize+1;
					// A block shorter than blockSize only happens at the image end.
					if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

					ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

					// compute block
					for (int band = 0; band < bandCount; band++) {

						// One step per (block, band) pair.
						taskIndex++;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// First step starts both the current reader and the next one; every later
						// step only starts the next, since the current one was started a step
						// earlier.
						if (taskIndex == 0) {
							// preload one pixel vector
							segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
							// Readers run on the pixel pool and receive this worker, the block
							// start, band, block size, weight flag and sample type.
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

							// Next step is the next band of the same block.
							if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								// After the last band the next step is band 0 of the next block;
								// after the last block nothing more is started.
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}
						} else if (band + 1 < bandCount) {
							// Steady state: start the next band's reader before waiting on this
							// one.
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						} else if (blockStart+blockSize < pixelCount) {
							// Last band of a block: pre-start band 0 of the next block if one
							// exists.
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						}

						// Waits for this step's reader, republishing progress and checking for
						// cancellation every millisecond.
						while (!segmentLoaders[taskIndex].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							// Republishes the shared progress value while waiting.
							setProgress(this.progress);
						}

						try {
							setProgress(this.progress);
							// get() surfaces any reader failure as an ExecutionException.
							segmentLoaders[taskIndex].get();
							// Offsets and length of the reader's block for this step.
							len = segmentLoaders[taskIndex].getLength();
							xOff = segmentLoaders[taskIndex].getXOffset();
							yOff = segmentLoaders[taskIndex].getYOffset();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}

						// Slot freed so cancelTasks skips it.
						segmentLoaders[taskIndex] = null;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// The reader's output is copied before the block tasks start, because the
						// next reader overwrites framePixels and frameWeights.
						for (int frame = 0; frame < frameCount; frame++) {
							// Copies only len values per frame, so entries beyond len in fitData
							// keep older data.
							System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
							if (frameWeightFactors != null) {
								System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
							}
						}

						// Marks the copied block as no longer pending before the block tasks are
						// created.
						rowPending = false;

	// ---- Multi-thread Integration ----

						// process row
						for (int thread = 0; thread < threadCount; thread++) {
							// Each task gets this worker, its thread index, valuesPerThread and
							// the reader's offsets; thread t covers block positions
							// t*valuesPerThread to (t+1)*valuesPerThread-1.
							frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
							// Block tasks run on a separate executor from the readers.
							AstroPixelProcessor.executorB.submit(frameTasks[thread]);
						}

						// wait for workers
						for (int thread = 0; thread < threadCount; thread++) {
							// Results are collected in thread order; a later thread that finishes
							// first waits to be read.
							while (!frameTasks[thread].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								// Each task returns its float array laid out as described for
								// samples.
								blockResult = (float[]) frameTasks[thread].get();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException ignore) {
								// A failed block task cancels without a dialog, unlike a failed
								// reader.
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							frameTasks[thread] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							// Unpacks thread t's result: slice 0 holds the integrated values,
							// followed by rejection, weight and normalization slices for the maps
							// that are on, each valuesPerThread long.
							for (int k = 0; k < valuesPerThread; k++) {
								// Position in the block row, interleaved by band: band 2, thread
								// 1, k 5 with 3 bands and 8,192 per thread give 2 + 8,197*3 =
								// 24,593.
								int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
								// Same position in the whole image: with blockStart 65,536 it is 2
								// + 73,733*3 = 221,201.
								int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

								// Positions beyond the image in the last block, or in a block
								// enlarged by the floor, are dropped.
								if (resultIndex < sampleCount) {

									// Float to int, then the low 8 bits: 130.7 gives 130, stored
									// as 0x82.
									result[resultIndex] = (byte) (int) blockResult[k];

									// write rejection map
									if (createRejectionMap) {
										// The rejection value is clamped to 255 and stored as one
										// byte.
										rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
										if (createWeightMap) {
											// With a rejection map present, the weight slice is
											// the third and the normalization slice the fourth.
											weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
											// Normalization values are kept as floats without
											// scaling.
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										}
									} else if (createWeightMap) {
										// Without a rejection map every later slice moves down by
										// one.
										weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
										if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
									} else if (createNormalizationMap) {
										normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
									}
								}
							}
						}
					}

					// write rejection map
					if (createRejectionMap | createWeightMap | createNormalizationMap) {
						// Map rows hold one whole block, interleaved, so they land at element
						// blockStart*bandCount.
						int mapOffset = blockStart * bandCount;
						// Each map is written once per block, after all bands of the block are
						// done.
						if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
						if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
						if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
					}
				}

				// free memory
				weightRow = null;
				// Block buffers are released before the result raster is built.
				pixelBuffer = null;
				framePixels = null;
				frameWeights = null;
				fitData = null;
				integratedWeights = null;

				ConsolePanel.writeLine(logPrefix + " constructing integration result");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

				// create Result
				DataBufferByte db = new DataBufferByte(result, sampleCount);
				// The data buffer now holds the array; the local is dropped.
				result = null;

				// Byte raster with the standard interleaved layout and band order.
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
				WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
				db = null;
				sm = null;

				// Colour model rebuilt from the raster's own type, so it always matches the result
				// rather than colorModel.
				ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
				output[1] = new BufferedImage(cm, raster, false, new Properties());
				// LNC result in slot 27; null when LNC did not run.
				output[27] = lncResult;

				raster = null;
				cm = null;

			} else {

	// ---- Actual Parallel Integration to 16-bit output ----

				float scale = (float) Math.pow(2.0, 8.0);
				// Scale 256 moves 8-bit values into the 16-bit range.
				short[] result = new short[sampleCount];
				float[] blockResult = null;

				pixelBuffer = new float[blockSize];
				weightRow = null;
				if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

				// processing blocks of same size
				for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
					int blockEnd = blockStart+blockSize+1;
					if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

					ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

					// compute block
					for (int band = 0; band < bandCount; band++) {

						taskIndex++;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						if (taskIndex == 0) {
							// preload one pixel vector
							segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

							if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}
						} else if (band + 1 < bandCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						} else if (blockStart+blockSize < pixelCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						}

						while (!segmentLoaders[taskIndex].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							setProgress(this.progress);
						}

						try {
							setProgress(this.progress);
							segmentLoaders[taskIndex].get();
							len = segmentLoaders[taskIndex].getLength();
							xOff = segmentLoaders[taskIndex].getXOffset();
							yOff = segmentLoaders[taskIndex].getYOffset();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}

						segmentLoaders[taskIndex] = null;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						for (int frame = 0; frame < frameCount; frame++) {
							System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
							if (frameWeightFactors != null) {
								System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
							}
						}

						rowPending = false;

	// ---- Multi-thread Integration ----

						// process row
						for (int thread = 0; thread < threadCount; thread++) {
							frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
							AstroPixelProcessor.executorB.submit(frameTasks[thread]);
						}

						// wait for workers
						for (int thread = 0; thread < threadCount; thread++) {
							while (!frameTasks[thread].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								blockResult = (float[]) frameTasks[thread].get();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException ignore) {
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							frameTasks[thread] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							for (int k = 0; k < valuesPerThread; k++) {
								int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
								int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

								if (resultIndex < sampleCount) {

									// Example: 200.5 * 256 = 51,328, cast to short as -14,208,
									// which the UShort buffer reads back as unsigned 51,328.
									result[resultIndex] = (short) (int) (scale * blockResult[k]);

									// write rejection map
									if (createRejectionMap) {
										rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
										if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										}
									} else if (createWeightMap) {
										weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
										if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
									} else if (createNormalizationMap) {
										normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
									}
								}
							}
						}
					}

					// write rejection map
					if (createRejectionMap | createWeightMap | createNormalizationMap) {
						int mapOffset = blockStart * bandCount;
						if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
						if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
						if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
					}
				}

				// free memory
				weightRow = null;
				pixelBuffer = null;
				framePixels = null;
				frameWeights = null;
				fitData = null;
				integratedWeights = null;

				ConsolePanel.writeLine(logPrefix + " constructing integration result");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

				// create Result
				DataBufferUShort db = new DataBufferUShort(result, sampleCount);
				result = null;

				// 16-bit unsigned raster, so higher-precision byte input comes back as
				// TYPE_USHORT.
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
				WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
				db = null;
				sm = null;

				ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
				output[1] = new BufferedImage(cm, raster, false, new Properties());
				output[27] = lncResult;

				raster = null;
				cm = null;
			}

			// Drops the static data handed to IntegrationBlockTask.fill once the last block is
			// done.
			IntegrationBlockTask.clear();

			// free memory
			channelData = null;
			// Per-thread scratch is released after the result exists.
			pixelStacksB = null;
			outputData = null;
			pixelStacksD = null;
			pixelValues = null;
			buffer = null;
			columnWeights = null;
			rowWeights = null;
			samples = null;

			// Thread.interrupted also clears the flag; an interrupt arriving after the loops
			// returns null here.
			if (Thread.interrupted()) return null;

			// Integration is finished; only closing and filling the result slots remain.
			setProgress(98);

		} else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {
			// Int data: the result is int, or float with higher precision; no scaling either way.
			if (dataType == DataBuffer.TYPE_INT) {
				frameTasks = new IntegrationBlockTask[threadCount];

				if (hasFrameWeights) {
					channelData = new float[threadCount][frameCount][2];
					pixelStacksB = new float[threadCount][][];
					outputData = new float[threadCount][frameCount][2];
					pixelStacksD = new float[threadCount][frameCount][2];
				} else {
					pixelValues = new float[threadCount][frameCount];
					buffer = new float[threadCount][];
					columnWeights = new float[threadCount][frameCount];
					rowWeights = new float[threadCount][frameCount];
				}

				// Same slice sizing as the byte branch.
				if (!createRejectionMap) {
					if (hasFrameWeights) {
						if (!createWeightMap) {
							if (!createNormalizationMap) {
								samples = new float[threadCount][valuesPerThread];
							} else {
								samples = new float[threadCount][2*valuesPerThread];
							}
						} else if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread*2];
						} else {
							samples = new float[threadCount][valuesPerThread*3];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread];
					} else {
						samples = new float[threadCount][2*valuesPerThread];
					}
				} else if (hasFrameWeights) {
					if (!createWeightMap) {
						if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread*2];
						} else {
							samples = new float[threadCount][valuesPerThread*3];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*3];
					} else {
						samples = new float[threadCount][valuesPerThread*4];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread*2];
				} else {
					samples = new float[threadCount][valuesPerThread*3];
				}

				// get frames
				if (resumeData == null) {
					// Int rows keep the full 32-bit samples.
					int[] frameRow = null;
					short[] frameWeightRow = null;
					for (; frameNumber <= frameCount; frameNumber++) {

						// Same read-ahead scheme as the byte branch: three ahead, one ahead, or
						// none.
						if (prefetchFour) {
							if (frameNumber == 1) {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
								if (frameNumber+1 < frameCount) executor.submit(frameLoaders[frameNumber + 1]);
								if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
							} else {
								if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
								try {
									while (!frameLoaders[frameNumber-1].isDone()) {
										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
										Thread.sleep(1);
									}

									output = (Object[]) frameLoaders[frameNumber-1].get();

									if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
										double[] par = null;
										if (output[42] != null) {
											par = (double[]) output[42];
										}
										File frameFile = frameLoaders[frameNumber-1].getFrameFile();
										int entryCount = IntegrationController.calibrationDetails.length;
										for (int entry = 0; entry < entryCount; entry++) {
											File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
											if (frameFile.toString().equals(entryFile.toString())) {
												IntegrationController.calibrationDetails[entry][10] = par;
												break;
											}
										}
									}

									frameLoaders[frameNumber-1] = null;

									ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

									System.gc();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}
							}
						} else if (prefetchTwo) {
							if (frameNumber == 1) {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							} else {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
								try {
									while (!frameLoaders[frameNumber-1].isDone()) {
										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
										Thread.sleep(1);
									}

									output = (Object[]) frameLoaders[frameNumber-1].get();

									if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
										double[] par = null;
										if (output[42] != null) {
											par = (double[]) output[42];
										}
										File frameFile = frameLoaders[frameNumber-1].getFrameFile();
										int entryCount = IntegrationController.calibrationDetails.length;
										for (int entry = 0; entry < entryCount; entry++) {
											File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
											if (frameFile.toString().equals(entryFile.toString())) {
												IntegrationController.calibrationDetails[entry][10] = par;
												break;
											}
										}
									}

									frameLoaders[frameNumber-1] = null;

									ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

									System.gc();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}
							}
						} else if (frameNumber != 1) {
							try {
								if (frameNumber <= frameCount) executor.submit(frameLoaders[frameNumber-1]);
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								output = (Object[]) frameLoaders[frameNumber-1].get();

								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}

						// Centres are taken per frame exactly as in the byte branch.
						if (localNormalization) {
							frameCenters[frameNumber-1] = getFrameCenter(output);
							ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
						}

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						if (frameNumber == 1) {
							frameRow = new int[pixelCount];
						}

						// write frame to file
						try {
							for (int band = 0; band < bandCount; band++) {
								for (int y = 0; y < height; y++) {
									int rowStart = y * imageWidth;
									for (int x = 0; x < imageWidth; x++) {
										// getSample gives the int sample unchanged, so no
										// narrowing happens here.
										frameRow[x+rowStart] = ((BufferedImage)output[1]).getRaster().getSample(x, y, band);
									}
								}

								// writeInts stores the plane at the same offsets as the byte
								// branch.
								integrationMap.writeInts(band*pixelCount, frameRow, frameNumber-1);

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}
							}
							ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);

							// write weights to file
							if (frameWeightFactors != null) {
								byte[][][] pixelWeights = (byte[][][]) output[10];

								// Weights are built from the byte weights times the frame factor,
								// as in the byte branch.
								if (pixelWeights != null & !skipPixelWeights) {

									if (frameNumber == 1) {
										frameWeightRow = new short[pixelCount];
									}

									for (int band = 0; band < bandCount; band++) {
										for (int y = 0; y < height; y++) {
											int rowStart = y*imageWidth;
											for (int x = 0; x < imageWidth; x++) {
												// Same short wrap for products above 32,767.
												frameWeightRow[x+rowStart] = (short)(pixelWeights[band][y][x]*frameWeightFactors[frameNumber-1]);
											}
										}

										secondaryWorkspace.writeShorts(band*pixelCount, frameWeightRow, frameNumber - 1);

										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
									}

									ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
								}
							}
						} catch (ArrayIndexOutOfBoundsException ignore) {
							String dialogTitle = "Frames can't be integrated";
							String dialogMessage = "These frames don't have the same image dimensions," + System.lineSeparator()
									+ "so these frames can't and shouldn't be integrated." + System.lineSeparator()
									+ System.lineSeparator() + "APP will cancel this integration task...";
							JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, dialogMessage, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
							cancel(true);
						}

						if (this.isCancelled()) {
							return null;
						}

						// update progress bar
						setProgress((int) ((double) frameNumber/frameCount*24.0+1.0));

						if (frameNumber < frameCount) {
							output[1] = null;
							output = null;
						}
					}

					frameLoaders = null;
					System.gc();
				}

				// Progress is pinned to 25 before the cancel check here; the byte branch pins it
				// after.
				setProgress(25);

				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}

			// ---- Local Normalization Correction (LNC) ----

				if (localNormalization) {

					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...", null, 0, 0);
					IntegrationController2.progressMonitor.setIndeterminate(true);
					ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);

					// get sample size, scale sample size with degree
					int minSize = matchWithFallback(frameCount, this.lncDegree, frameCenters);

					// The LNC step is identical to the byte branch: -1 turns LNC off for this run.
					if (minSize == -1) {

						localNormalization = false;
						frameCenters = null;
						ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);

					} else {

						LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, output, minSize, this.frameCenters);
						IntegrationController.sharedPool.submit(lncWorker);
						while (!lncWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}
							if (this.isCancelled()) {
								lncWorker.cancel(true);
								lncWorker = null;
								return null;
							}
						}
						lncResult = null;
						try {
							lncResult = lncWorker.get();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}
						lncWorker = null;
						if (this.isCancelled()) {
							return null;
						}
					}

					IntegrationController2.progressMonitor.setIndeterminate(false);
				} // end of LNC

				System.gc();

				// free memory
				inputs = null;

			// ---- LNC Rejection ----

				if (lncRejection) {

					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction", null, 0, 0);
					IntegrationController2.progressMonitor.setIndeterminate(true);

					// LNC rejection receives the last output array as in the byte branch.
					LncRejectionWorker lncRejectionWorker = new LncRejectionWorker(this, output);
					IntegrationController.sharedPool.submit(lncRejectionWorker);
					while (!lncRejectionWorker.isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ignore) {
						}
						if (this.isCancelled()) {
							lncRejectionWorker.cancel(true);
							lncRejectionWorker = null;
							return null;
						}
					}

					try {
						inputs = (Object[]) lncRejectionWorker.get();
					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
						cancel(true);
					} catch (CancellationException ignore) {
						cancel(true);
					}
					lncRejectionWorker = null;
					if (this.isCancelled()) {
						return null;
					}

					IntegrationController2.progressMonitor.setIndeterminate(false);
				} // end of lncRejection

				// Releases the last int frame image before the block buffers are allocated.
				output[1] = null;
				System.gc();

				// declare block buffer
				int blockSize = readBufferSize;
				framePixels = new float[frameCount][blockSize];
				frameWeights = null;
				if (frameWeightFactors != null) {
					frameWeights = new short[frameCount][blockSize];
				}

				fitData = new float[frameCount][blockSize];
				if (frameWeightFactors != null) {
					integratedWeights = new short[frameCount][blockSize];
				}

				// Same slot count rule as the byte branch.
				segmentLoaders = new IntegrationWorker2[(pixelCount/blockSize + 1) * bandCount];
				int taskIndex = -1;

				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}

				if (baseName.equals(AstroPixelProcessor.frameTypes[0])) IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(false);

				ConsolePanel.writeLineMarkingStart(logPrefix + " starting actual integration...");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0 , logPrefix + " starting actual integration...", null, 0, 0);

			// ---- Actual Parallel Integration ----

				IntegrationBlockTask.fill(inputs, referenceValues);

				int len = 0;
				int xOff = 0;
				int yOff = 0;

				// Int data without higher precision gives an int result.
				if (!higherPrecisionOutput) {

					// Interleaved int result for the whole image.
					int[] result = new int[sampleCount];
					float[] blockResult = null;

					pixelBuffer = new float[blockSize];
					weightRow = null;
					if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

					// processing blocks of same size
					for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
						int blockEnd = blockStart+blockSize+1;
						if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

						ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
						IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

						// compute block
						for (int band = 0; band < bandCount; band++) {

							taskIndex++;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							// Same one-step-ahead reader scheme as the byte branch.
							if (taskIndex == 0) {
								// preload one pixel vector
								segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

								if (band + 1 < bandCount) {
									segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
									IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
								} else if (blockStart+blockSize < pixelCount) {
									segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
									IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
								}
							} else if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}

							while (!segmentLoaders[taskIndex].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								setProgress(this.progress);
								segmentLoaders[taskIndex].get();
								len = segmentLoaders[taskIndex].getLength();
								xOff = segmentLoaders[taskIndex].getXOffset();
								yOff = segmentLoaders[taskIndex].getYOffset();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							segmentLoaders[taskIndex] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							// Copy before the tasks start, as in the byte branch.
							for (int frame = 0; frame < frameCount; frame++) {
								System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
								if (frameWeightFactors != null) {
									System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
								}
							}

							rowPending = false;

		// ---- Multi-thread Integration ----

							// process row
							for (int thread = 0; thread < threadCount; thread++) {
								frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
								AstroPixelProcessor.executorB.submit(frameTasks[thread]);
							}

							// wait for workers
							for (int thread = 0; thread < threadCount; thread++) {
								while (!frameTasks[thread].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ignore) {
									}

									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}

									setProgress(this.progress);
								}

								try {
									blockResult = (float[]) frameTasks[thread].get();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException ignore) {
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}

								frameTasks[thread] = null;

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								for (int k = 0; k < valuesPerThread; k++) {
									int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
									int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

									if (resultIndex < sampleCount) {

										// Truncates toward zero: 1,234,567.8 is held as a float of
										// 1,234,567.75 and stored as 1,234,567.
										result[resultIndex] = (int) blockResult[k];

										// write rejection map
										if (createRejectionMap) {
											rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
											if (createWeightMap) {
												weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
												if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
											} else if (createNormalizationMap) {
												normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
											}
										} else if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
										}
									}
								}
							}
						}

						// write rejection map
						if (createRejectionMap | createWeightMap | createNormalizationMap) {
							int mapOffset = blockStart * bandCount;
							if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
							if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
							if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
						}
					}

					// free memory
					weightRow = null;
					pixelBuffer = null;
					framePixels = null;
					frameWeights = null;
					fitData = null;
					integratedWeights = null;

					ConsolePanel.writeLine(logPrefix + " constructing integration result");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

					// create Result
					DataBufferInt db = new DataBufferInt(result, sampleCount);
					result = null;

					// Int raster with the interleaved layout.
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					db = null;
					sm = null;

					ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
					output[1] = new BufferedImage(cm, raster, false, new Properties());
					output[27] = lncResult;

					raster = null;
					cm = null;

				} else {

		// ---- Actual Parallel Integration to 32-bit float output ----

					float[] result = new float[sampleCount];
					// Higher-precision int data keeps the float results as they are.
					float[] blockResult = null;
					pixelBuffer = new float[blockSize];
					weightRow = null;
					if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

					// processing blocks of same size
					for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
						int blockEnd = blockStart+blockSize+1;
						if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

						ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
						IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

						// compute block
						for (int band = 0; band < bandCount; band++) {

							taskIndex++;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							if (taskIndex == 0) {
								// preload one pixel vector
								segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

								if (band + 1 < bandCount) {
									segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
									IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
								} else if (blockStart+blockSize < pixelCount) {
									segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
									IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
								}
							} else if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}

							while (!segmentLoaders[taskIndex].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								setProgress(this.progress);
								segmentLoaders[taskIndex].get();
								len = segmentLoaders[taskIndex].getLength();
								xOff = segmentLoaders[taskIndex].getXOffset();
								yOff = segmentLoaders[taskIndex].getYOffset();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							segmentLoaders[taskIndex] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							for (int frame = 0; frame < frameCount; frame++) {
								System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
								if (frameWeightFactors != null) {
									System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
								}
							}

							rowPending = false;

		// ---- Multi-thread Integration ----

							// process row
							for (int thread = 0; thread < threadCount; thread++) {
								frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
								AstroPixelProcessor.executorB.submit(frameTasks[thread]);
							}

							// wait for workers
							for (int thread = 0; thread < threadCount; thread++) {
								while (!frameTasks[thread].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ignore) {
									}

									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}

									setProgress(this.progress);
								}

								try {
									blockResult = (float[]) frameTasks[thread].get();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException ignore) {
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}

								frameTasks[thread] = null;

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								for (int k = 0; k < valuesPerThread; k++) {
									int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
									int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

									if (resultIndex < sampleCount) {

										// Stored unscaled, so the float result keeps the int
										// range.
										result[resultIndex] = blockResult[k];

										// write rejection map
										if (createRejectionMap) {
											rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
											if (createWeightMap) {
												weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
												if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
											} else if (createNormalizationMap) {
												normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
											}
										} else if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
										}
									}
								}
							}
						}

						// write rejection map
						if (createRejectionMap | createWeightMap | createNormalizationMap) {
							int mapOffset = blockStart * bandCount;
							if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
							if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
							if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
						}
					}

					// free memory
					weightRow = null;
					pixelBuffer = null;
					framePixels = null;
					frameWeights = null;
					fitData = null;
					integratedWeights = null;

					ConsolePanel.writeLine(logPrefix + " constructing integration result");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

					// create Result
					DataBufferFloat db = new DataBufferFloat(result, sampleCount);
					result = null;

					// Float raster for the higher-precision int result.
					SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
					WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
					db = null;
					sm = null;

					ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
					output[1] = new BufferedImage(cm, raster, false, new Properties());
					output[27] = lncResult;

					raster = null;
					cm = null;
				}

				IntegrationBlockTask.clear();

				// free memory
				channelData = null;
				pixelStacksB = null;
				outputData = null;
				pixelStacksD = null;
				pixelValues = null;
				buffer = null;
				columnWeights = null;
				rowWeights = null;
				samples = null;

				if (Thread.interrupted()) return null;

				setProgress(98);

			} else if (dataType == DataBuffer.TYPE_FLOAT) {
				// Float data, including doubles switched to float on the fresh path: the result is
				// float whatever higher precision says.
				frameTasks = new IntegrationBlockTask[threadCount];

				if (hasFrameWeights) {
					channelData = new float[threadCount][frameCount][2];
					pixelStacksB = new float[threadCount][][];
					outputData = new float[threadCount][frameCount][2];
					pixelStacksD = new float[threadCount][frameCount][2];
				} else {
					pixelValues = new float[threadCount][frameCount];
					buffer = new float[threadCount][];
					columnWeights = new float[threadCount][frameCount];
					rowWeights = new float[threadCount][frameCount];
				}

				// Same slice sizing rule as the other branches.
				if (!createRejectionMap) {
					if (hasFrameWeights) {
						if (!createWeightMap) {
							if (!createNormalizationMap) {
								samples = new float[threadCount][valuesPerThread];
							} else {
								samples = new float[threadCount][2*valuesPerThread];
							}
						} else if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread*2];
						} else {
							samples = new float[threadCount][valuesPerThread*3];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread];
					} else {
						samples = new float[threadCount][2*valuesPerThread];
					}
				} else if (hasFrameWeights) {
					if (!createWeightMap) {
						if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread*2];
						} else {
							samples = new float[threadCount][valuesPerThread*3];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*3];
					} else {
						samples = new float[threadCount][valuesPerThread*4];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread*2];
				} else {
					samples = new float[threadCount][valuesPerThread*3];
				}

				// get frames
				if (resumeData == null) {
					// Float row buffer for one band plane.
					float[] frameRow = null;
					short[] frameWeightRow = null;
					for (; frameNumber <= frameCount; frameNumber++) {

						if (prefetchFour) {
							if (frameNumber == 1) {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
								if (frameNumber+1 < frameCount) executor.submit(frameLoaders[frameNumber + 1]);
								if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
							} else {
								if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
								try {
									while (!frameLoaders[frameNumber-1].isDone()) {
										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
										Thread.sleep(1);
									}

									output = (Object[]) frameLoaders[frameNumber-1].get();

									if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
										double[] par = null;
										if (output[42] != null) {
											par = (double[]) output[42];
										}
										File frameFile = frameLoaders[frameNumber-1].getFrameFile();
										int entryCount = IntegrationController.calibrationDetails.length;
										for (int entry = 0; entry < entryCount; entry++) {
											File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
											if (frameFile.toString().equals(entryFile.toString())) {
												IntegrationController.calibrationDetails[entry][10] = par;
												break;
											}
										}
									}

									frameLoaders[frameNumber-1] = null;

									ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

									System.gc();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}
							}
						} else if (prefetchTwo) {
							if (frameNumber == 1) {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							} else {
								if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
								try {
									while (!frameLoaders[frameNumber-1].isDone()) {
										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
										Thread.sleep(1);
									}

									output = (Object[]) frameLoaders[frameNumber-1].get();

									if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
										double[] par = null;
										if (output[42] != null) {
											par = (double[]) output[42];
										}
										File frameFile = frameLoaders[frameNumber-1].getFrameFile();
										int entryCount = IntegrationController.calibrationDetails.length;
										for (int entry = 0; entry < entryCount; entry++) {
											File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
											if (frameFile.toString().equals(entryFile.toString())) {
												IntegrationController.calibrationDetails[entry][10] = par;
												break;
											}
										}
									}

									frameLoaders[frameNumber-1] = null;

									ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

									System.gc();
								} catch (InterruptedException ignore) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
									cancel(true);
								} catch (CancellationException ignore) {
									cancel(true);
								}
							}
						} else if (frameNumber != 1) {
							try {
								if (frameNumber <= frameCount) executor.submit(frameLoaders[frameNumber-1]);
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								output = (Object[]) frameLoaders[frameNumber-1].get();

								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}

						if (localNormalization) {
							frameCenters[frameNumber-1] = getFrameCenter(output);
							ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
						}

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						if (frameNumber == 1) {
							frameRow = new float[pixelCount];
						}

						// write frame to file
						try {
							for (int band = 0; band < bandCount; band++) {
								for (int y = 0; y < height; y++) {
									int rowStart = y * imageWidth;
									for (int x = 0; x < imageWidth; x++) {
										// getSampleFloat keeps fractions that getSample would
										// drop.
										frameRow[x+rowStart] = ((BufferedImage)output[1]).getRaster().getSampleFloat(x, y, band);
									}
								}

								// writeFloats stores the plane at offset band*pixelCount in this
								// frame's slot.
								integrationMap.writeFloats(band*pixelCount, frameRow, frameNumber-1);

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}
							}
							ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);

							// write weights to file
							if (frameWeightFactors != null) {
								byte[][][] pixelWeights = (byte[][][]) output[10];

								if (pixelWeights != null & !skipPixelWeights) {

									if (frameNumber == 1) {
										frameWeightRow = new short[pixelCount];
									}

									for (int band = 0; band < bandCount; band++) {
										for (int y = 0; y < height; y++) {
											int rowStart = y*imageWidth;
											for (int x = 0; x < imageWidth; x++) {
												frameWeightRow[x+rowStart] = (short)(pixelWeights[band][y][x]*frameWeightFactors[frameNumber-1]);
											}
										}

										secondaryWorkspace.writeShorts(band*pixelCount, frameWeightRow, frameNumber - 1);

										if (this.isCancelled()) {
											cancelWorkers();
											cancelTasks();
											return null;
										}
									}

									ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
									IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
								}
							}
						} catch (ArrayIndexOutOfBoundsException ignore) {
							String dialogTitle = "Frames can't be integrated";
							String dialogMessage = "These frames don't have the same image dimensions," + System.lineSeparator()
									+ "so these frames can't and shouldn't be integrated." + System.lineSeparator()
									+ System.lineSeparator() + "APP will cancel this integration task...";
							JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, dialogMessage, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
							cancel(true);
						}

						if (this.isCancelled()) {
							return null;
						}

						// update progress bar
						setProgress((int) ((double) frameNumber/frameCount*24.0+1.0));

						if (frameNumber < frameCount) {
							output[1] = null;
							output = null;
						}
					}

					frameLoaders = null;
					System.gc();
				}

				// Loading is complete; progress pinned at 25.
				setProgress(25);

				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}

			// ---- Local Normalization Correction (LNC) ----

				if (localNormalization) {

					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...", null, 0, 0);
					IntegrationController2.progressMonitor.setIndeterminate(true);
					ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);

					// get sample size, scale sample size with degree
					int minSize = matchWithFallback(frameCount, this.lncDegree, frameCenters);

					// Same fallback as the other branches when no sample size is found.
					if (minSize == -1) {

						localNormalization = false;
						frameCenters = null;
						ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);

					} else {

						LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, output, minSize, this.frameCenters);
						IntegrationController.sharedPool.submit(lncWorker);
						while (!lncWorker.isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}
							if (this.isCancelled()) {
								lncWorker.cancel(true);
								lncWorker = null;
								return null;
							}
						}
						lncResult = null;
						try {
							lncResult = lncWorker.get();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}
						lncWorker = null;
						if (this.isCancelled()) {
							return null;
						}
					}

					IntegrationController2.progressMonitor.setIndeterminate(false);
				} // end of LNC

				System.gc();

				// free memory
				inputs = null;

			// ---- LNC Rejection ----

				if (lncRejection) {

					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction", null, 0, 0);
					IntegrationController2.progressMonitor.setIndeterminate(true);

					LncRejectionWorker lncRejectionWorker = new LncRejectionWorker(this, output);
					IntegrationController.sharedPool.submit(lncRejectionWorker);
					while (!lncRejectionWorker.isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ignore) {
						}
						if (this.isCancelled()) {
							lncRejectionWorker.cancel(true);
							lncRejectionWorker = null;
							return null;
						}
					}

					try {
						inputs = (Object[]) lncRejectionWorker.get();
					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
						cancel(true);
					} catch (CancellationException ignore) {
						cancel(true);
					}
					lncRejectionWorker = null;
					if (this.isCancelled()) {
						return null;
					}

					IntegrationController2.progressMonitor.setIndeterminate(false);
				} // end of lncRejection

				// Releases the last float frame image.
				output[1] = null;
				System.gc();

				// declare block buffer
				int blockSize = readBufferSize;
				framePixels = new float[frameCount][blockSize];
				frameWeights = null;
				if (frameWeightFactors != null) {
					frameWeights = new short[frameCount][blockSize];
				}

				fitData = new float[frameCount][blockSize];
				if (frameWeightFactors != null) {
					integratedWeights = new short[frameCount][blockSize];
				}

				segmentLoaders = new IntegrationWorker2[(pixelCount/blockSize + 1) * bandCount];
				int taskIndex = -1;

				if (this.isCancelled()) {
					cancelWorkers();
					cancelTasks();
					return null;
				}

				if (baseName.equals(AstroPixelProcessor.frameTypes[0])) IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(false);

				ConsolePanel.writeLineMarkingStart(logPrefix + " starting actual integration...");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0 , logPrefix + " starting actual integration...", null, 0, 0);

			// ---- Actual Parallel Integration ----

				float[] result = new float[sampleCount];
				// Float data has a single output form, so the result buffers are set up without a
				// precision branch.
				float[] blockResult = null;
				pixelBuffer = new float[blockSize];
				weightRow = null;
				if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

				// Static setup for the block tasks from the rejection data and reference values;
				// IntegrationBlockTask.clear undoes it after the last block.
				IntegrationBlockTask.fill(inputs, referenceValues);

				int len = 0;
				int xOff = 0;
				int yOff = 0;

				// processing blocks of same size
				for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
					int blockEnd = blockStart+blockSize+1;
					if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

					ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

					// compute block
					for (int band = 0; band < bandCount; band++) {

						taskIndex++;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Same one-step-ahead reader scheme as the other branches.
						if (taskIndex == 0) {
							// preload one pixel vector
							segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

							if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}
						} else if (band + 1 < bandCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						} else if (blockStart+blockSize < pixelCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						}

						while (!segmentLoaders[taskIndex].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							setProgress(this.progress);
						}

						try {
							setProgress(this.progress);
							segmentLoaders[taskIndex].get();
							len = segmentLoaders[taskIndex].getLength();
							xOff = segmentLoaders[taskIndex].getXOffset();
							yOff = segmentLoaders[taskIndex].getYOffset();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}

						segmentLoaders[taskIndex] = null;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Copy before the tasks start, as elsewhere.
						for (int frame = 0; frame < frameCount; frame++) {
							System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
							if (frameWeightFactors != null) {
								System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
							}
						}

						rowPending = false;

	// ---- Multi-thread Integration ----

						// process row
						for (int thread = 0; thread < threadCount; thread++) {
							frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
							AstroPixelProcessor.executorB.submit(frameTasks[thread]);
						}

						// wait for workers
						for (int thread = 0; thread < threadCount; thread++) {
							while (!frameTasks[thread].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								blockResult = (float[]) frameTasks[thread].get();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException ignore) {
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							frameTasks[thread] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							for (int k = 0; k < valuesPerThread; k++) {
								int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
								int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

								if (resultIndex < sampleCount) {

									// Float results are copied directly.
									result[resultIndex] = blockResult[k];

									// write rejection map
									if (createRejectionMap) {
										rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
										if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										}
									} else if (createWeightMap) {
										weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
										if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
									} else if (createNormalizationMap) {
										normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
									}
								}
							}
						}
					}

					// write rejection map
					if (createRejectionMap | createWeightMap | createNormalizationMap) {
						int mapOffset = blockStart * bandCount;
						if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
						if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
						if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
					}
				}

				// Here the task statics are cleared before the raster is built; the other branches
				// clear them afterwards.
				IntegrationBlockTask.clear();

				// free memory
				weightRow = null;
				pixelBuffer = null;
				framePixels = null;
				frameWeights = null;
				fitData = null;
				integratedWeights = null;

				ConsolePanel.writeLine(logPrefix + " constructing integration result");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

				// create Result
				DataBufferFloat db = new DataBufferFloat(result, sampleCount);
				result = null;

				// Float raster with the interleaved layout.
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
				WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
				db = null;
				sm = null;

				ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
				output[1] = new BufferedImage(cm, raster, false, new Properties());
				// LNC result in slot 27 as in the other branches.
				output[27] = lncResult;

				raster = null;

				// free memory
				channelData = null;
				pixelStacksB = null;
				outputData = null;
				pixelStacksD = null;
				pixelValues = null;
				buffer = null;
				columnWeights = null;
				rowWeights = null;
				samples = null;

				cm = null;

				if (Thread.interrupted()) return null;

				// Integration finished for float data.
				setProgress(98);
			}

		} else {
			// 16-bit data (unsigned or signed): a short result by default, or float scaled to 0..1
			// with higher precision.
			frameTasks = new IntegrationBlockTask[threadCount];

			if (hasFrameWeights) {
				channelData = new float[threadCount][frameCount][2];
				pixelStacksB = new float[threadCount][][];
				outputData = new float[threadCount][frameCount][2];
				pixelStacksD = new float[threadCount][frameCount][2];
			} else {
				pixelValues = new float[threadCount][frameCount];
				buffer = new float[threadCount][];
				columnWeights = new float[threadCount][frameCount];
				rowWeights = new float[threadCount][frameCount];
			}

			// Same slice sizing rule as the other branches.
			if (!createRejectionMap) {
				if (hasFrameWeights) {
					if (!createWeightMap) {
						if (!createNormalizationMap) {
							samples = new float[threadCount][valuesPerThread];
						} else {
							samples = new float[threadCount][2*valuesPerThread];
						}
					} else if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*2];
					} else {
						samples = new float[threadCount][valuesPerThread*3];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread];
				} else {
					samples = new float[threadCount][2*valuesPerThread];
				}
			} else if (hasFrameWeights) {
				if (!createWeightMap) {
					if (!createNormalizationMap) {
						samples = new float[threadCount][valuesPerThread*2];
					} else {
						samples = new float[threadCount][valuesPerThread*3];
					}
				} else if (!createNormalizationMap) {
					samples = new float[threadCount][valuesPerThread*3];
				} else {
					samples = new float[threadCount][valuesPerThread*4];
				}
			} else if (!createNormalizationMap) {
				samples = new float[threadCount][valuesPerThread*2];
			} else {
				samples = new float[threadCount][valuesPerThread*3];
			}

			// get frames
			if (resumeData == null) {
				// Unlike the other branches, frameRow is reused for the weights below instead of a
				// separate weight row.
				short[] frameRow = null;
				for (; frameNumber <= frameCount; frameNumber++) {

					// Same read-ahead scheme as the other branches.
					if (prefetchFour) {
						if (frameNumber == 1) {
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							if (frameNumber+1 < frameCount) executor.submit(frameLoaders[frameNumber + 1]);
							if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
						} else {
							if (frameNumber+2 < frameCount) executor.submit(frameLoaders[frameNumber + 2]);
							try {
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								output = (Object[]) frameLoaders[frameNumber-1].get();

								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}
					} else if (prefetchTwo) {
						if (frameNumber == 1) {
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
						} else {
							if (frameNumber < frameCount) executor.submit(frameLoaders[frameNumber]);
							try {
								while (!frameLoaders[frameNumber-1].isDone()) {
									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
									Thread.sleep(1);
								}

								output = (Object[]) frameLoaders[frameNumber-1].get();

								if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
									double[] par = null;
									if (output[42] != null) {
										par = (double[]) output[42];
									}
									File frameFile = frameLoaders[frameNumber-1].getFrameFile();
									int entryCount = IntegrationController.calibrationDetails.length;
									for (int entry = 0; entry < entryCount; entry++) {
										File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
										if (frameFile.toString().equals(entryFile.toString())) {
											IntegrationController.calibrationDetails[entry][10] = par;
											break;
										}
									}
								}

								frameLoaders[frameNumber-1] = null;

								ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

								System.gc();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}
						}
					} else if (frameNumber != 1) {
						try {
							if (frameNumber <= frameCount) executor.submit(frameLoaders[frameNumber-1]);
							while (!frameLoaders[frameNumber-1].isDone()) {
								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}
								Thread.sleep(1);
							}

							output = (Object[]) frameLoaders[frameNumber-1].get();

							if (frameLoaders[frameNumber-1].isDarkScalingEnabled()) {
								double[] par = null;
								if (output[42] != null) {
									par = (double[]) output[42];
								}
								File frameFile = frameLoaders[frameNumber-1].getFrameFile();
								int entryCount = IntegrationController.calibrationDetails.length;
								for (int entry = 0; entry < entryCount; entry++) {
									File entryFile = (File) IntegrationController.calibrationDetails[entry][0];
									if (frameFile.toString().equals(entryFile.toString())) {
										IntegrationController.calibrationDetails[entry][10] = par;
										break;
									}
								}
							}

							frameLoaders[frameNumber-1] = null;

							ConsolePanel.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);

							System.gc();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}
					}

					// Centres are collected as in the other branches.
					if (localNormalization) {
						frameCenters[frameNumber-1] = getFrameCenter(output);
						ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
					}

					if (this.isCancelled()) {
						cancelWorkers();
						cancelTasks();
						return null;
					}

					if (frameNumber == 1) {
						frameRow = new short[pixelCount];
					}

					// write frame to file
					try {
						for (int band = 0; band < bandCount; band++) {
							for (int y = 0; y < height; y++) {
								int rowStart = y * imageWidth;
								for (int x = 0; x < imageWidth; x++) {
									// The cast keeps the low 16 bits, so 40,000 becomes short
									// -25,536 with the same bits.
									frameRow[x+rowStart] = (short) ((BufferedImage)output[1]).getRaster().getSample(x, y, band);
								}
							}

							// writeShorts stores the plane at offset band*pixelCount in this
							// frame's slot.
							integrationMap.writeShorts(band*pixelCount, frameRow, frameNumber-1);

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}
						}

						ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);

						// write weights to file
						if (frameWeightFactors != null) {
							byte[][][] pixelWeights = (byte[][][]) output[10];

							// Weights are only written when this frame has them and pixel weights
							// are in use.
							if (pixelWeights != null & !skipPixelWeights) {

								for (int band = 0; band < bandCount; band++) {
									for (int y = 0; y < height; y++) {
										int rowStart = y*imageWidth;
										for (int x = 0; x < imageWidth; x++) {
											// Weights overwrite frameRow only after this frame's
											// samples have been passed to writeShorts.
											frameRow[x+rowStart] = (short)(pixelWeights[band][y][x]*frameWeightFactors[frameNumber-1]);
										}
									}

									// The weights go into the matching slot of the weights mapper.
									secondaryWorkspace.writeShorts(band*pixelCount, frameRow, frameNumber - 1);

									if (this.isCancelled()) {
										cancelWorkers();
										cancelTasks();
										return null;
									}
								}

								ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
							}
						}
					} catch (ArrayIndexOutOfBoundsException ignore) {
						String dialogTitle = "Frames can't be integrated";
						String dialogMessage = "These frames don't have the same image dimensions," + System.lineSeparator()
								+ "so these frames can't and shouldn't be integrated." + System.lineSeparator()
								+ System.lineSeparator() + "APP will cancel this integration task...";
						JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, dialogMessage, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
						cancel(true);
					}

					if (this.isCancelled()) {
						return null;
					}

					// update progress bar
					setProgress((int) ((double) frameNumber/frameCount*24.0+1.0));

					if (frameNumber < frameCount) {
						output[1] = null;
						output = null;
					}
				}

				frameLoaders = null;
				System.gc();
			}

			// Loading is complete; progress pinned at 25.
			setProgress(25);

			if (this.isCancelled()) {
				cancelWorkers();
				cancelTasks();
				return null;
			}

		// ---- Local Normalization Correction (LNC) ----

			if (localNormalization) {

				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(true);
				ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);

				// get sample size, scale sample size with degree
				int minSize = matchWithFallback(frameCount, this.lncDegree, frameCenters);

				// Same fallback as the other branches when no sample size is found.
				if (minSize == -1) {

					localNormalization = false;
					frameCenters = null;
					ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);

				} else {

					LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, output, minSize, this.frameCenters);
					IntegrationController.sharedPool.submit(lncWorker);
					while (!lncWorker.isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ignore) {
						}
						if (this.isCancelled()) {
							lncWorker.cancel(true);
							lncWorker = null;
							return null;
						}
					}
					lncResult = null;
					try {
						lncResult = lncWorker.get();
					} catch (InterruptedException ignore) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
						cancel(true);
					} catch (CancellationException ignore) {
						cancel(true);
					}
					lncWorker = null;
					if (this.isCancelled()) {
						return null;
					}
				}

				IntegrationController2.progressMonitor.setIndeterminate(false);
			} // end of LNC

			System.gc();

			// free memory
			inputs = null;

		// ---- LNC Rejection ----

			if (lncRejection) {

				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction", null, 0, 0);
				IntegrationController2.progressMonitor.setIndeterminate(true);

				LncRejectionWorker lncRejectionWorker = new LncRejectionWorker(this, output);
				IntegrationController.sharedPool.submit(lncRejectionWorker);
				while (!lncRejectionWorker.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignore) {
					}
					if (this.isCancelled()) {
						lncRejectionWorker.cancel(true);
						lncRejectionWorker = null;
						return null;
					}
				}

				try {
					inputs = (Object[]) lncRejectionWorker.get();
				} catch (InterruptedException ignore) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
					cancel(true);
				} catch (CancellationException ignore) {
					cancel(true);
				}
				lncRejectionWorker = null;
				if (this.isCancelled()) {
					return null;
				}

				IntegrationController2.progressMonitor.setIndeterminate(false);
			} // end of lncRejection

			// Releases the last 16-bit frame image.
			output[1] = null;
			System.gc();

			// declare block buffer
			int blockSize = readBufferSize;
			framePixels = new float[frameCount][blockSize];
			frameWeights = null;
			if (frameWeightFactors != null) {
				frameWeights = new short[frameCount][blockSize];
			}

			fitData = new float[frameCount][blockSize];
			if (frameWeightFactors != null) {
				integratedWeights = new short[frameCount][blockSize];
			}

			// Same slot count rule as the other branches.
			segmentLoaders = new IntegrationWorker2[(pixelCount/blockSize + 1) * bandCount];
			int taskIndex = -1;

			if (this.isCancelled()) {
				cancelWorkers();
				cancelTasks();
				return null;
			}

			if (baseName.equals(AstroPixelProcessor.frameTypes[0])) IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ", null, 0, 0);
			IntegrationController2.progressMonitor.setIndeterminate(false);

			ConsolePanel.writeLineMarkingStart(logPrefix + " starting actual integration...");
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0 , logPrefix + " starting actual integration...", null, 0, 0);

		// ---- Actual Parallel Integration ----

			IntegrationBlockTask.fill(inputs, referenceValues);

			int len = 0;
			int xOff = 0;
			int yOff = 0;

			// 16-bit data: a short result by default, normalized float with higher precision.
			if (!higherPrecisionOutput) {

				// Interleaved short result, wrapped as TYPE_USHORT at the end.
				short[] result = new short[sampleCount];
				float[] blockResult = null;

				pixelBuffer = new float[blockSize];
				weightRow = null;
				if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

				// processing blocks of same size
				for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
					int blockEnd = blockStart+blockSize+1;
					if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

					ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

					// compute block
					for (int band = 0; band < bandCount; band++) {

						taskIndex++;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Same one-step-ahead reader scheme as the other branches.
						if (taskIndex == 0) {
							// preload one pixel vector
							segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

							if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}
						} else if (band + 1 < bandCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						} else if (blockStart+blockSize < pixelCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						}

						while (!segmentLoaders[taskIndex].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							setProgress(this.progress);
						}

						try {
							setProgress(this.progress);
							segmentLoaders[taskIndex].get();
							len = segmentLoaders[taskIndex].getLength();
							xOff = segmentLoaders[taskIndex].getXOffset();
							yOff = segmentLoaders[taskIndex].getYOffset();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}

						segmentLoaders[taskIndex] = null;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Copy before the tasks start, as elsewhere.
						for (int frame = 0; frame < frameCount; frame++) {
							System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
							if (frameWeightFactors != null) {
								System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
							}
						}

						rowPending = false;

	// ---- Multi-thread Integration ----

						// process row
						for (int thread = 0; thread < threadCount; thread++) {
							frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
							AstroPixelProcessor.executorB.submit(frameTasks[thread]);
						}

						// wait for workers
						for (int thread = 0; thread < threadCount; thread++) {
							while (!frameTasks[thread].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								blockResult = (float[]) frameTasks[thread].get();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException ignore) {
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							frameTasks[thread] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							for (int k = 0; k < valuesPerThread; k++) {
								int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
								int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

								if (resultIndex < sampleCount) {

									// Example: 40,000.6 becomes 40,000, kept as its 16 bits and
									// read back as unsigned 40,000.
									result[resultIndex] = (short) (int) blockResult[k];

									// write rejection map
									if (createRejectionMap) {
										rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
										if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										}
									} else if (createWeightMap) {
										weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
										if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
									} else if (createNormalizationMap) {
										normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
									}
								}
							}
						}
					}

					// write rejection map
					if (createRejectionMap | createWeightMap | createNormalizationMap) {
						int mapOffset = blockStart * bandCount;
						if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
						if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
						if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
					}
				}

				// free memory
				weightRow = null;
				pixelBuffer = null;
				framePixels = null;
				frameWeights = null;
				fitData = null;
				integratedWeights = null;

				ConsolePanel.writeLine(logPrefix + " constructing integration result");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

				// create Result
				DataBufferUShort db = new DataBufferUShort(result, sampleCount);
				result = null;

				// UShort raster with the interleaved layout.
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
				WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
				db = null;
				sm = null;

				ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
				output[1] = new BufferedImage(cm, raster, false, new Properties());
				output[27] = lncResult;

				raster = null;
				cm = null;

			} else {

	// ---- Actual Parallel Integration to normalized 32-bit float output ----

				float scale = (float) (MathUtils.pow(2.0, 16.0) - 1.0)/1.0F;
				// With the scale of 65,535 set above, a result of 32,767.5 becomes 0.5 and 65,535
				// becomes 1.0.
				float[] result = new float[sampleCount];
				float[] blockResult = null;
				pixelBuffer = new float[blockSize];
				weightRow = null;
				if (frameWeightFactors != null && !skipPixelWeights) weightRow = new short[blockSize];

				// processing blocks of same size
				for (int blockStart = 0; blockStart < pixelCount; blockStart += blockSize) {
					int blockEnd = blockStart+blockSize+1;
					if (pixelCount - blockStart < blockSize) blockEnd = pixelCount;

					ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount);
					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (blockStart+1) + " to " + blockEnd + " of " + pixelCount, null, 0, 0);

					// compute block
					for (int band = 0; band < bandCount; band++) {

						taskIndex++;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Same one-step-ahead reader scheme as the other branches.
						if (taskIndex == 0) {
							// preload one pixel vector
							segmentLoaders[taskIndex] = new IntegrationWorker2(this, blockStart, band, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex]);

							if (band + 1 < bandCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							} else if (blockStart+blockSize < pixelCount) {
								segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
								IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
							}
						} else if (band + 1 < bandCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart, band+1, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						} else if (blockStart+blockSize < pixelCount) {
							segmentLoaders[taskIndex+1] = new IntegrationWorker2(this, blockStart+blockSize, 0, blockSize, skipPixelWeights, dataType);
							IntegrationController.pixelPool.submit(segmentLoaders[taskIndex+1]);
						}

						while (!segmentLoaders[taskIndex].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignore) {
							}

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							setProgress(this.progress);
						}

						try {
							setProgress(this.progress);
							segmentLoaders[taskIndex].get();
							len = segmentLoaders[taskIndex].getLength();
							xOff = segmentLoaders[taskIndex].getXOffset();
							yOff = segmentLoaders[taskIndex].getYOffset();
						} catch (InterruptedException ignore) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
							cancel(true);
						} catch (CancellationException ignore) {
							cancel(true);
						}

						segmentLoaders[taskIndex] = null;

						if (this.isCancelled()) {
							cancelWorkers();
							cancelTasks();
							return null;
						}

						// Copy before the tasks start, as elsewhere.
						for (int frame = 0; frame < frameCount; frame++) {
							System.arraycopy(framePixels[frame], 0, fitData[frame], 0, len);
							if (frameWeightFactors != null) {
								System.arraycopy(frameWeights[frame], 0, integratedWeights[frame], 0, len);
							}
						}

						rowPending = false;

	// ---- Multi-thread Integration ----

						// process row
						for (int thread = 0; thread < threadCount; thread++) {
							frameTasks[thread] = new IntegrationBlockTask(this, thread, valuesPerThread, yOff, xOff);
							AstroPixelProcessor.executorB.submit(frameTasks[thread]);
						}

						// wait for workers
						for (int thread = 0; thread < threadCount; thread++) {
							while (!frameTasks[thread].isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore) {
								}

								if (this.isCancelled()) {
									cancelWorkers();
									cancelTasks();
									return null;
								}

								setProgress(this.progress);
							}

							try {
								blockResult = (float[]) frameTasks[thread].get();
							} catch (InterruptedException ignore) {
								cancel(true);
							} catch (ExecutionException ignore) {
								cancel(true);
							} catch (CancellationException ignore) {
								cancel(true);
							}

							frameTasks[thread] = null;

							if (this.isCancelled()) {
								cancelWorkers();
								cancelTasks();
								return null;
							}

							for (int k = 0; k < valuesPerThread; k++) {
								int mapIndex = band + (thread*valuesPerThread+k)*bandCount;
								int resultIndex = band + (blockStart+thread*valuesPerThread+k)*bandCount;

								if (resultIndex < sampleCount) {

									// Divides by 65,535 to normalize into 0..1.
									result[resultIndex] = blockResult[k]/scale;

									// write rejection map
									if (createRejectionMap) {
										rejectionMapRow[mapIndex] = clampToByte(blockResult[valuesPerThread+k]);
										if (createWeightMap) {
											weightMapRow[mapIndex] = scaleToByte(blockResult[2*valuesPerThread+k]);
											if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[3*valuesPerThread+k];
										} else if (createNormalizationMap) {
											normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
										}
									} else if (createWeightMap) {
										weightMapRow[mapIndex] = scaleToByte(blockResult[valuesPerThread+k]);
										if (createNormalizationMap) normalizationMapRow[mapIndex] = blockResult[2*valuesPerThread+k];
									} else if (createNormalizationMap) {
										normalizationMapRow[mapIndex] = blockResult[valuesPerThread+k];
									}
								}
							}
						}
					}

					// write rejection map
					if (createRejectionMap | createWeightMap | createNormalizationMap) {
						int mapOffset = blockStart * bandCount;
						if (createRejectionMap) rejectionMap.writeBytes(mapOffset, rejectionMapRow, 0);
						if (createWeightMap) weightMap.writeBytes(mapOffset, weightMapRow, 0);
						if (createNormalizationMap) normalizationMap.writeFloats(mapOffset, normalizationMapRow, 0);
					}
				}

				// free memory
				weightRow = null;
				pixelBuffer = null;
				framePixels = null;
				frameWeights = null;
				fitData = null;
				integratedWeights = null;

				ConsolePanel.writeLine(logPrefix + " constructing integration result");
				IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0 , logPrefix + " constructing integration result", null, 0, 0);

				// create Result
				DataBufferFloat db = new DataBufferFloat(result, sampleCount);
				result = null;

				// Float raster for the normalized result.
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, bandCount, imageWidth*bandCount, bandIndices);
				WritableRaster raster = WritableRaster.createWritableRaster(sm, db, null);
				db = null;
				sm = null;

				ComponentColorModel cm = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
				output[1] = new BufferedImage(cm, raster, false, new Properties());
				output[27] = lncResult;

				raster = null;
				cm = null;
			}

			IntegrationBlockTask.clear();

			// free memory
			channelData = null;
			pixelStacksB = null;
			outputData = null;
			pixelStacksD = null;
			pixelValues = null;
			buffer = null;
			columnWeights = null;
			rowWeights = null;
			samples = null;

			if (Thread.interrupted()) return null;

			// Integration finished for 16-bit data.
			setProgress(98);
		}

		// Without keepBuffers the frame and weight mappers are closed and their static references
		// cleared; done() only closes ones still open.
		if (!keepBuffers) {
			integrationMap.close();
			integrationMap = null;

			if (secondaryWorkspace != null) {
				secondaryWorkspace.close();
				secondaryWorkspace = null;
			}
		}

		segmentLoaders = null;
		frameTasks = null;

		// Slot 48 carries the flux factor given to the constructor, and slot 15 the index map from
		// frame 1 or the resume data.
		output[48] = this.fluxFactor;
		output[15] = indexMap;

		// A late interrupt still yields null rather than a finished array.
		if (Thread.interrupted()) return null;

		// Final progress value for a completed run.
		setProgress(100);

		return output;
	}

    /**
     * Frame count as resolved by the constructor: resume data or loader count.
     */
    public int getFrameCount()
    {
        return frameCount;
    }

    /**
     * Index map read from frame 1 or the resume data; null before runIntegration reaches that
     * point.
     */
    public int[] getPixelCounts()
    {
        return indexMap;
    }

    /**
     * Copies each progress change to the controller's progress bar; other property names are
     * ignored.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        if("progress" == event.getPropertyName())
        {
            int i = ((Integer)event.getNewValue()).intValue();
            IntegrationController.progressBar.setValue(i);
        }
    }

    /**
     * Logs the frame size in rounded megabytes and returns it in gigabytes: 144,000,000 bytes log
     * 137 and return about 0.134. Meaningful after frameInfoReady is raised.
     */
    public double getFrameSize()
    {
        ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int)Math.round((double)frameSizeBytes / 1048576D) + " MegaBytes");
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix + " got size of 1 frame: " + (int)Math.round((double)frameSizeBytes / 1048576D) + " MegaBytes", null, 0, 0);
        return (double)frameSizeBytes / 1073741824D;
    }

    /**
     * Same pattern for the sample count: 72,000,000 samples log 69 and return about 0.067 (divided
     * by 2^30).
     */
    public double getMegaPixels()
    {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round((double)sampleCount / 1048576D) + " Mega Pixels");
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round((double)sampleCount / 1048576D) + " Mega Pixels", null, 0, 0);
        return (double)sampleCount / 1073741824D;
    }

    /**
     * Static, so it reports the latest run's sampleCount, which is 0 before any geometry is set.
     */
    public static int getTotalPixels()
    {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + sampleCount + " pixels ");
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + sampleCount + " pixels ", null, 0, 0);
        return sampleCount;
    }

    private static byte clampToByte(double d1)
    {
        // Clamps only from above: 300 gives 255, stored as 0xFF (byte -1); 128.6 gives 0x80;
        // negative inputs such as -3.5 simply cast to -3.
        if(d1 > (double)MAX_SAMPLE)
            d1 = MAX_SAMPLE;
        return (byte)d1;
    }

    // Scales a 16-bit style value down to the 8-bit range before clamping
    private static byte scaleToByte(double d1)
    {
        // Maps 0..10,000 onto 0..255: 10,000*6.5535 = 65,535, divided by 256 is 255.996 and
        // clamped to 255; 5,000 gives 127.998 and stores 127.
        d1 = (d1 * 6.5535D) / 256D;
        if(d1 > (double)MAX_SAMPLE)
            d1 = MAX_SAMPLE;
        return (byte)d1;
    }

    /**
     * Cancels loaders that have not finished, with interruption, and nulls every entry; does
     * nothing when the array is null.
     */
    private void cancelWorkers()
    {
        if(frameLoaders != null)
        {
            for(int i = 0; i < frameLoaders.length; i++)
                if(frameLoaders[i] != null)
                {
                    if(!frameLoaders[i].isDone())
                        frameLoaders[i].cancel(true);
                    frameLoaders[i] = null;
                }

        }
    }

    /**
     * Same for readers and block tasks: unfinished ones are cancelled, all entries nulled, null
     * arrays skipped.
     */
    private void cancelTasks()
    {
        if(segmentLoaders != null)
        {
            for(int i = 0; i < segmentLoaders.length; i++)
                if(segmentLoaders[i] != null)
                {
                    if(!segmentLoaders[i].isDone())
                        segmentLoaders[i].cancel(true);
                    segmentLoaders[i] = null;
                }

        }
        if(frameTasks != null)
        {
            for(int j = 0; j < frameTasks.length; j++)
                if(frameTasks[j] != null)
                {
                    if(!frameTasks[j].isDone())
                        frameTasks[j].cancel(true);
                    frameTasks[j] = null;
                }

        }
    }

    /**
     * Weighted standard deviation of [value, weight] pairs around a given mean: sqrt(sum
     * w*(v-mean)^2 / sum w). Fewer than 4 pairs, or no non-zero weight, gives 0. Values 1, 2, 3, 4
     * with weight 1 and mean 2.5 give sqrt(5/4), about 1.118.
     */
    private static float weightedStdDev(float[][] px, float mean) {
        if (px.length < 4) {
            return 0;
        } else {
            float sum = 0;
            int n = 0;
            for (int i = 0; i < px.length; i++) {
                // Only non-zero weights count toward n and the weight sum.
                if (px[i][1] != 0) {
                    sum = sum + px[i][1];
                    n++;
                }
            }
            if (n > 0) {
                float sse = 0;
                for (int i = 0; i < px.length; i++) {
                    // Zero-weight pairs add nothing because their product is 0.
                    float diff = px[i][0] - mean;
                    sse = sse + (px[i][1] * diff * diff);
                }
                return (float) Math.sqrt(sse / sum);
            } else {
                return 0;
            }
        }
    }

    /**
     * Root-mean-square deviation from a given mean, leaving NaN entries out of the count; fewer
     * than 4 entries, or all NaN, give 0. Values 1, 2, NaN, 3, 4 with mean 2.5 give sqrt(5/4),
     * about 1.118.
     */
    private static float rmsDeviation(float[] px, float mean) {
        if (px.length < 4) {
            return 0;
        } else {
            int n = px.length;
            float sse = 0;
            for (int i = 0; i < px.length; i++) {
                float diff = px[i] - mean;
                // A NaN sample makes diff NaN and is excluded from both sum and count.
                if (!Float.isNaN(diff)) {
                    sse = sse + (diff * diff);
                } else {
                    n--;
                }
            }
            if (n > 0) {
                return (float) Math.sqrt(sse / n);
            } else {
                return 0;
            }
        }
    }

    // Returns the center of the bounding box of non-zero pixels and the mean non-zero pixel count per band
    private static double[] getFrameCenter(Object[] inputs) {
        // Scans every sample of every band of inputs[1] with the static geometry; strictly
        // positive values are counted and widen the bounding box. Positives spanning x 100..899
        // and y 50..649 give the centre (499.5, 349.5).
        long count = 0;
        // With no positive sample, minx and miny stay at Integer.MAX_VALUE, so the centre becomes
        // about 1.07e9 and the count 0.
        double minx = Integer.MAX_VALUE;
        double maxx = 0;
        double miny = Integer.MAX_VALUE;
        double maxy = 0;

        // Reads the static width, height and band count, so it must run after the geometry is set.
        for (int b = 0; b < bandCount; b++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    double value = ((BufferedImage) inputs[1]).getRaster().getSampleDouble(x, y, b);
                    if (value > 0) {
                        count = count + 1;
                        if (x < minx) {
                            minx = x;
                        }
                        if (x > maxx) {
                            maxx = x;
                        }
                        if (y < miny) {
                            miny = y;
                        }
                        if (y > maxy) {
                            maxy = y;
                        }
                    }
                }
            }
        }
        // Midpoint of the box, halfway between the extreme coordinates.
        double centerx = minx + ((maxx - minx) / 2);
        double centery = miny + ((maxy - miny) / 2);
        // The third value is the count over all bands divided by bandCount: 3 bands with 480,000
        // positives each give 480,000.
        return new double[]{centerx, centery, (double) count / (double) bandCount};
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends: get() rethrows how the run
     * ended and each outcome is logged. Mappers are then closed unless keepBuffers is set,
     * leftover loaders and tasks cancelled, and large arrays dropped.
     */
    @Override
    public void done() {
        // A cancelled worker makes get() throw CancellationException, logged as cancelled.
        try {
            get();
            ConsolePanel.writeLine(logPrefix + " integration task has completed");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine(logPrefix + " integration task was interrupted");
        } catch (ExecutionException e) {
            ConsolePanel.writeLine(logPrefix + " integration task encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
        } catch (CancellationException e) {
            ConsolePanel.writeLine(logPrefix + " integration task was cancelled");
        }
        // Closes only mappers runIntegration left open, for instance after a cancel.
        if (!keepBuffers) {
            if (integrationMap != null) {
                integrationMap.close();
                integrationMap = null;
            }
            if (secondaryWorkspace != null) {
                secondaryWorkspace.close();
                secondaryWorkspace = null;
            }
        }
        // Cancels any loaders and tasks left behind by an early return.
        cancelWorkers();
        cancelTasks();
        // Large references are dropped so the worker does not hold them after finishing.
        frameWeightFactors = null;
        fitData = null;
        framePixels = null;
        frameWeights = null;
        integratedWeights = null;
        segmentLoaders = null;
        frameTasks = null;
        ConsolePanel.writeLine(logPrefix + " integration task finished");
        System.gc();
    }

    // Retries the match, stepping back to the preceding catalog entry after each failure
    private static int matchWithFallback(int isSubPlate, String orig, double[][] sipArgs) {
        // Tries Matcher.match with the given catalog entry; on -1 it steps orig back to the
        // previous entry of Catalog.models and tries again, and the loop stops once orig equals
        // the first entry. With entries A, B, C and orig C: C fails, orig becomes B, B succeeds
        // and its value is returned.
        int r = -1;
        while (r == -1) {
            // The match uses the static image width and height with the frame count and frame
            // centres passed in.
            r = Matcher.match(imageWidth, height, isSubPlate, orig, sipArgs);
            if (r == -1) {
                // Finds orig in the catalog and moves one entry back; an entry at index 0 is never
                // stepped past.
                for (int i = 0; i < Catalog.models.length; i++) {
                    if (orig.equals(Catalog.models[i]) && i > 0) {
                        orig = Catalog.models[i - 1];
                        break;
                    }
                }
            }
            // Reaching the first entry ends the search, returning whatever r holds at that point.
            if (orig.equals(Catalog.models[0])) {
                break;
            }
        }
        // The caller treats -1 as no usable sample size and turns LNC off.
        return r;
    }

    /**
     * Runs runIntegration on the worker thread; its Object[] or null is what get() returns in
     * done().
     */
    @Override
    protected Object doInBackground() {
        return runIntegration();
    }


/* GETTERS */

    public double getMaxPixelValue() {
        // 0.0 until runIntegration sets it.
        return maxPixelValue;
    }

    /**
     * Returns frameCenters, which is null after LNC was switched off for lack of a sample size.
     */
    public double[][] getMatrix() {
        return frameCenters;
    }
}
