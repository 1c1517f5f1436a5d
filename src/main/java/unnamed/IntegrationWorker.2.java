package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

/**
 * Background task that holds the settings for one integration run. The constructor copies them and
 * writes a summary of the run to the console. Everything shown happens in the constructor; the
 * summary reflects the UI selections at the moment of construction.
 */
public class IntegrationWorker extends SwingWorker implements PropertyChangeListener {

    String integrationMode;
    int frameCount;
    float kappaLow;
    float kappaHigh;
    int diffractionProtection;

    private String integrationWeights;
    String rejectionFilter;
    static String logPrefix;
    private String baseName;

    private FrameLoader[] frameLoaders;

    short[] frameWeightFactors;
    boolean hasFrameWeights;
    boolean mbbEnabled;

    public boolean cancelled;
    public boolean finished;

    boolean createRejectionMap;
    boolean createWeightMap;
    boolean createNormalizationMap;

    boolean localNormalization;
    int correctionSize;

    String lncDegree;
    int lncIterations;

    boolean lncRejection;
    private boolean keepBuffers;
    private Object[] resumeData;

    private String integrationSuffix;
    private boolean directMode;

    private Object[][] integrationSlots;
    private boolean clearCache;
    private Object[][] extraOptions;
    private double fluxFactor;
    private boolean rejectionEnabled;

    float[][] fitData;
    boolean rowPending;

    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit sample value. The cast to short keeps it positive,
     * since 255 does not fit a signed byte.
     */
    private static final short MAX_SAMPLE = (short) (Math.pow(2, 8) - 1);


    public IntegrationWorker(FrameLoader[] frameLoaders, boolean keepBuffers, Object[] resumeData, String integrationMode,
                             boolean rejection, float kappaLow, float kappaHigh,
                             boolean lncRejection, String protectH,
                             String image, String rejectionFilter, String weights, short[] frameWeightFactors,
                             boolean mbbEnabled, boolean createRejectionMap,
                             boolean createWeightMap, boolean createNormalizationMap, boolean localNormalization,
                             int correctionSize, String lncDegree, int lncIterations, String integrationSuffix,
                             boolean directMode, Object[][] integrationSlots, boolean clearCache, Object[][] extraOptions, double fluxFactor) {

        this.keepBuffers = keepBuffers;
        this.resumeData = resumeData;
        this.integrationSuffix = integrationSuffix;

        rowPending = false;

        cancelled = false;
        finished = false;

        this.frameLoaders = frameLoaders;




        this.integrationMode = integrationMode;

        // without resume data every given frame is counted
        if (this.resumeData == null) {
            // frameCount feeds the "number of frames" lines in the summary below, so it must be
            // set before the metadata is built.
            this.frameCount = frameLoaders.length;
        } else {
            // When resuming, the count comes from slot 2 of the resume data rather than from the
            // loader array. That slot must hold an Integer, or the cast throws ClassCastException.
            // The two counts may therefore differ, for example resuming with 10 loaders but a
            // stored count of 7.
            this.frameCount = (int) this.resumeData[2];
        }

        this.rejectionEnabled = rejection;
        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        this.lncRejection = lncRejection;


        // "none" maps to 0. Any other value must be a decimal integer string, or parseInt throws
        // NumberFormatException. A null protectH throws NullPointerException here.
        if (protectH.equals("none")) {
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(protectH);
        }

        this.baseName = image;

        // logPrefix is static, so every worker shares it and the most recently constructed one
        // wins. If baseName matches none of these frame types, logPrefix keeps whatever value an
        // earlier worker left, or null on first use.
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

        // hasFrameWeights only records presence. An empty array still counts as weighted and logs
        // the header line with no frames under it.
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

        // A null degree is replaced by "none" before the local-normalization lines are built, so
        // the log never prints "null" for it.
        if (this.lncDegree == null) {
            this.lncDegree = "none";
        }

        this.directMode = directMode;
        this.integrationSlots = integrationSlots;
        this.clearCache = clearCache;
        this.extraOptions = extraOptions;
        this.fluxFactor = fluxFactor;

        // This stays null if baseName matches none of the five handled frame types. In that case
        // null is what gets written to the console below.
        String metadataString = null;

        // Light frames get the full summary: composition, weights, projection, resampling or
        // drizzle, demosaicing, normalization, rejection and local normalization.
        if(baseName.equals(AstroPixelProcessor.frameTypes[0])){ //LIGHTS INTEGRATION
            String minorMetadata = logPrefix + " composition: "+(String)AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex())+System.lineSeparator();

            String minorMetadata2 = logPrefix + " integration weights: "+integrationWeights+System.lineSeparator();

            String minorMetadata3 = null;
            String temp3 = (String) AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
            // Only the first projection option is logged plainly. Every other choice carries a
            // note that it needs calibrated projective registration mode.
            if(temp3.equals(AstroPixelProcessor.projectionOptions[0])){
                minorMetadata3 = logPrefix + " projection of data: "+temp3+System.lineSeparator();
            }else{
                minorMetadata3 = logPrefix +" projection of data: "+temp3+"(only possible in calibrated projective registration mode)"+System.lineSeparator();
            }

            String minorMetadata4 = null;
            if(AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()){ //checkbox for BG neutralization
                minorMetadata4 = logPrefix + " applying background neutralization in normalization"+System.lineSeparator();
            }else{
                minorMetadata4 = logPrefix + " NOT applying background neutralization in normalization"+System.lineSeparator();
            }

            // scale factor truncated to three decimals
            float temp11 = (int)((Float)AstroPixelProcessor.scaleComboBox.getItemAt(AstroPixelProcessor.scaleComboBox.getSelectedIndex())*1000.0F);
            float magnification = temp11/1000;
            String temp12 = null;

            String debayering = (String)AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
            String pattern = (String)AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;
            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing demosaicing of frames";
            }else{
                forceCFA = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            String minorMetadata7 = null;
            String temp5 = (String) AstroPixelProcessor.integrationTypeComboBox.getItemAt(AstroPixelProcessor.integrationTypeComboBox.getSelectedIndex());
            // Each integration type produces its own resampling line, scaling line and demosaic
            // block, which are assembled further down.
            if(temp5.equals(AstroPixelProcessor.integrationTypes[0])){//regular integration
                String temp6 = (String) AstroPixelProcessor.resamplingFilterComboBox.getItemAt(AstroPixelProcessor.resamplingFilterComboBox.getSelectedIndex());

                String temp13 = "";
                // The NUOS suffix is computed for every filter, but it is appended only when the
                // filter is neither of the first two resampling filters.
                if(AstroPixelProcessor.nuosCheckBox.isSelected()){ //NUOS selected as resampler algo
                    temp13 = "-NUOS";
                }

                // Non-short-circuit | is used here, so both equals calls always run. Neither has
                // side effects, so the outcome matches ||.
                if(temp6.equals(AstroPixelProcessor.resamplingFilters[0])|temp6.equals(AstroPixelProcessor.resamplingFilters[1])){
                    minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: "+temp6+System.lineSeparator();

                }else{
                    minorMetadata7 = logPrefix + " regular integration/no Drizzle: data resampling filter: "+temp6+temp13+System.lineSeparator();
                }
                temp12 = logPrefix + " scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();
                debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                          logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                          logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
            }else{
                // droplet size truncated to three decimals
                float temp7 = (int) ((Double) AstroPixelProcessor.dropletSizeComboBox.getItemAt(AstroPixelProcessor.dropletSizeComboBox.getSelectedIndex()) * 1000.0);
                float temp8 = temp7/1000;
                String temp6 = (String) AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
                // If the type is neither regular, Drizzle nor Bayer Drizzle, minorMetadata7,
                // temp12 and debayeringEffectiveCalc all stay null. They then appear as "null" in
                // the concatenated summary.
                if(temp5.equals(AstroPixelProcessor.integrationTypes[1])){//Drizzle integration
                    minorMetadata7 = logPrefix + " Drizzle integration: kernel: "+temp6+System.lineSeparator()+
                                     logPrefix + " Drizzle integration: droplet size: "+temp8+"x pixel"+System.lineSeparator();
                    temp12 = logPrefix + " Drizzle integration: scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();
                    debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                              logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                              logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
                }else if(temp5.equals(AstroPixelProcessor.integrationTypes[2])){//Bayer Drizzle integration
                    minorMetadata7 = logPrefix + " Bayer Drizzle integration: kernel: "+temp6+System.lineSeparator()+
                                     logPrefix + " Bayer Drizzle integration: droplet size: "+temp8+"x pixel"+System.lineSeparator();
                    temp12 = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: "+magnification+"x"+System.lineSeparator();

                    String bayerDrizzleAlgo = null;
                    // Several demosaic algorithms map to one label. Any algorithm not listed falls
                    // back to the first entry of the algorithm list for display. This only changes
                    // the logged text, not the selection.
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

                    // Bayer Drizzle logs that no demosaicing happens. It still reports the chosen
                    // algorithm label and pattern.
                    debayeringEffectiveCalc = logPrefix + " "+bayerDrizzleForceCFA+System.lineSeparator() +
                                              logPrefix + " NOT demosaicing (Bayer Drizzle)"+System.lineSeparator() +
                                              logPrefix + " demosaic algorithm: "+bayerDrizzleAlgo+System.lineSeparator() +
                                              logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();
                }
            }

            String outlierString = null;
            // With the first rejection filter (none), only the filter name is logged. The kappa
            // values, protection and rejection-map flag are omitted.
            if(rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])){//rejection = none
                outlierString = logPrefix + " outlier rejection filter: "+rejectionFilter+System.lineSeparator();
            }else{
                String protection = protectH;

                // Display only: "0" is shown as "none". diffractionProtection itself is already
                // numeric and is not affected.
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

            String minorMetadata11 = null;
            if(this.localNormalization){ //use local normalization
                minorMetadata11 = logPrefix + " use Local Normalization Correction: "+this.localNormalization+System.lineSeparator()+
                                  logPrefix + " Local Normalization Correction degree: "+this.lncDegree+System.lineSeparator()+
                                  logPrefix + " Local Normalization Correction iterations: "+this.lncIterations+System.lineSeparator();

            }else{ //NOT use local normalization
                minorMetadata11 = logPrefix + " use Local Normalization Correction: "+this.localNormalization+System.lineSeparator();
            }


            String metadataInt = logPrefix + " integration mode: "+integrationMode+System.lineSeparator();
            // Any non-regular integration type appends a note that the mode is being forced for
            // drizzle flux conservation. This is a log message only; integrationMode itself is not
            // changed here.
            if(!temp5.equals(AstroPixelProcessor.integrationTypes[0])){
                metadataInt = logPrefix + " integration mode: "+integrationMode+"("+temp5+" so forcing "+integrationMode+" integration mode for flux conservation of drizzle integration)"+System.lineSeparator();
            }

            String normString = (String) AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
            String normMethodString = (String)AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
            String metadataInt2 = logPrefix + " normalization mode: "+normString+System.lineSeparator()+
                                  logPrefix + " normalization method: "+normMethodString+System.lineSeparator();

            String minorMetadata10 = null;
            // Weights are listed one per line with 1-based frame numbers, so index 0 is logged as
            // "frame: 1".
            if(hasFrameWeights){
                minorMetadata10 = logPrefix + " integrating with the following weights per frame: "+System.lineSeparator();
                for(int i = 0;i < frameWeightFactors.length;i++){
                    minorMetadata10 = minorMetadata10+logPrefix + " frame: "+(i+1)+" weight: "+frameWeightFactors[i]+System.lineSeparator();
                }
            }else{
                minorMetadata10 = logPrefix + " no integration weights per frame "+System.lineSeparator();
            }

            // The order of pieces here fixes the order of lines in the console log. Rearranging
            // them changes the log output that users see.
            String metadataLights = logPrefix + " starting integration task..." +System.lineSeparator()+
                                    minorMetadata+minorMetadata2+
                                    minorMetadata10+minorMetadata3+metadataInt+minorMetadata7+temp12+
                                    debayeringEffectiveCalc+metadataInt2+minorMetadata4+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+
                                    logPrefix + " frame type: "+this.baseName+System.lineSeparator()+
                                    outlierString+logPrefix + " create weight map (MBB and/or Drizzle): "+this.createWeightMap+System.lineSeparator()+
                                    logPrefix + " create normalization map: "+this.createNormalizationMap+System.lineSeparator()+
                                    minorMetadata11;

            metadataString = metadataLights;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[1])){ //FLATS INTEGRATION

            // Despite its name, metadataFlats holds the rejection lines in each calibration
            // branch.
            String metadataFlats = null;
            // Local copies of the kappa values and filter. Only their values are read below.
            float kappaLow2 = this.kappaLow;
            float kappaHigh2 = this.kappaHigh;
            String rejectionFilter2 = this.rejectionFilter;

            String temp3 = (String) AstroPixelProcessor.flatBlurMethodComboBox.getItemAt(AstroPixelProcessor.flatBlurMethodComboBox.getSelectedIndex());
            String temp6 =  (String) AstroPixelProcessor.flatNormalizationMethodComboBox.getItemAt(AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedIndex());
            String metadataInt2 = logPrefix + " normalization mode: regular"+System.lineSeparator()+
                    logPrefix + " normalization method: "+temp6+System.lineSeparator()+
                    logPrefix + " blur method: "+temp3+System.lineSeparator();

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

            String pattern = (String)AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = (String)AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
            String forceCFA =  null;
            String debayeringEffectiveCalc = null;

            if(AstroPixelProcessor.forceCfaCheckBox.isSelected()){
                forceCFA = "Force CFA enabled: forcing Bayer CFA processing of frames";
            }else{
                forceCFA = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            // Calibration frames are never demosaiced. The algorithm and pattern are logged for
            // reference only.
            debayeringEffectiveCalc = logPrefix + " "+forceCFA+System.lineSeparator() +
                                      logPrefix + " NOT demosaicing (calibration on CFA pixels)"+System.lineSeparator() +
                                      logPrefix + " demosaic algorithm: "+debayering+System.lineSeparator() +
                                      logPrefix + " demosaic pattern: "+pattern+System.lineSeparator();

            // This is the flat summary despite the variable name. Unlike darks and biases, it
            // includes the normalization block metadataInt2.
            String metadataBiases = logPrefix + " starting integration task..."+System.lineSeparator()+
                                     metadataInt+minorMetadata7+debayeringEffectiveCalc+metadataInt2+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataBiases;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[2])){ //DARKS INTEGRATION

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

            String pattern = (String)AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = (String)AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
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

            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[3])){ //BIASES INTEGRATION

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

            String pattern = (String)AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = (String)AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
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

            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;

        }else if(baseName.equals(AstroPixelProcessor.frameTypes[11])){ //DARKFLATS INTEGRATION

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

            String pattern = (String)AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            String debayering = (String)AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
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

            metadataDarks = logPrefix + " starting integration task..."+System.lineSeparator()+
                            metadataInt+minorMetadata7+debayeringEffectiveCalc+logPrefix + " number of frames: "+this.frameCount+System.lineSeparator()+logPrefix + " frame type: "+this.baseName+System.lineSeparator()+metadataFlats;

            metadataString = metadataDarks;
        }


        // The same text goes to both the local console panel and the console bridge. A null
        // metadataString is passed to both unchanged.
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(metadataString);
        ConsoleBridge.console.sendCommand("writeLineToConsoleString", 0, 0, metadataString, null, 0, 0);
    }

}
